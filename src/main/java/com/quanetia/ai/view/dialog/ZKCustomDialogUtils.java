/*
 * Builds the app's message dialog from a DialogInfo and keeps the latest one built in the static
 * dialog field. show first dismisses whatever that field holds, then builds and shows the new
 * dialog. createContentDialog can also be called directly, and it too replaces the field, so a
 * later cancel dismisses the dialog it returned.
 */
package com.quanetia.ai.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.view.dialog.entity.DialogCallback;
import com.quanetia.ai.view.dialog.entity.DialogInfo;

/**
 * The app's message dialog: one shared instance in {@link #dialog}. A dialog made by
 * {@link #show(Activity, DialogInfo)} leaves its button to the layout's android:onClick, which
 * reaches the activity's public onClick(View) with the id dialog_button_single; one made with a
 * callback calls it instead.
 */
public class ZKCustomDialogUtils {

    public static Dialog dialog;

    public static void show(Activity activity, DialogInfo dialogInfo) {
        // Dismissing first keeps a dialog from show from being stacked over the previous one.
        cancel();
        dialog = createContentDialog(activity, dialogInfo, null);
        dialog.show();
    }

    public static void cancel() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the button has already dismissed the dialog, which leaves the field
        // set but no longer showing.
        dialog = null;
    }

    public static Dialog createContentDialog(Activity activity, DialogInfo dialogInfo, final DialogCallback callback) {
        final Dialog contentDialog = new Dialog(activity, R.style.customDialog);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_content, null);
        TextView titleView = view.findViewById(R.id.dialog_tv_title);
        TextView messageView = view.findViewById(R.id.dialog_tv_message);
        ImageView imageView = view.findViewById(R.id.dialog_iv_pic);
        Button singleButton = view.findViewById(R.id.dialog_button_single);

        setText(titleView, dialogInfo.getmDialogTitle());
        setText(messageView, dialogInfo.getmDialogMessage());
        setText(singleButton, dialogInfo.getmSingleText());
        // 0 means no picture; any other id is set on the image view and made visible.
        if (dialogInfo.getmDrawable() != 0) {
            imageView.setImageResource(dialogInfo.getmDrawable());
            imageView.setVisibility(View.VISIBLE);
        }
        if (callback != null) {
            singleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismissed before the callback runs, so the callback can show another dialog
                    // without this one left on top.
                    contentDialog.dismiss();
                    callback.onSingle();
                }
            });
        }
        contentDialog.setContentView(view);
        // The back key and touches outside do not close it; closing is left to the button's
        // handler or to cancel.
        contentDialog.setCancelable(false);
        dialog = contentDialog;
        return contentDialog;
    }

    private static void setText(TextView view, String text) {
        // Null or empty text hides the view with GONE so it takes no space, e.g. a DialogInfo
        // without a title shows only the message and the button.
        if (TextUtils.isEmpty(text)) {
            view.setVisibility(View.GONE);
        } else {
            view.setText(text);
        }
    }
}
