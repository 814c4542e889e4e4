/*
 * A loading dialog that shows itself as soon as it is constructed. It cannot be dismissed by
 * touching outside, and it is centered at 60% of the screen width. setLoadingInfo changes its
 * message text.
 */
package com.quanetia.ai.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.quanetia.ai.R;

public class CommonLoadingDialog extends Dialog {
    private Context context = null;
    private View view;
    private TextView tvLoadingInfo;

    public CommonLoadingDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        view = LayoutInflater.from(context).inflate(R.layout.view_customdialog_recordloading, null);
        //自定义布局set到Dialog里面
        setContentView(view);
        tvLoadingInfo = view.findViewById(R.id.loading_tv_info);
        // Shown from the constructor, so callers need not call show. The window attributes are
        // adjusted afterwards.
        show();
        setCanceledOnTouchOutside(false);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams p = dialogWindow.getAttributes();
        DisplayMetrics dis = context.getResources().getDisplayMetrics();
        p.gravity = Gravity.CENTER;//对话框居中
        // For example, a screen 1080 pixels wide gives a dialog 648 pixels wide.
        p.width = (int) ((double) dis.widthPixels * 0.6);
        dialogWindow.setAttributes(p);
    }

    public void setLoadingInfo(String info){
        // Guards against a layout that lacks the loading_tv_info view.
        if(tvLoadingInfo != null){
            tvLoadingInfo.setText(info);
        }
    }
}
