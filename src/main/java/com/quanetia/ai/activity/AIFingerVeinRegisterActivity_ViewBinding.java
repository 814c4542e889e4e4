/*
 * Assigns the activity's view fields by looking up each layout ID in the given view, which
 * defaults to the window's decor view. Each lookup must find a view of the stated type or it fails
 * with the field's description. unbind clears every field and may run only once.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;

public class AIFingerVeinRegisterActivity_ViewBinding implements Unbinder {
    private AIFingerVeinRegisterActivity target;

    @UiThread
    public AIFingerVeinRegisterActivity_ViewBinding(AIFingerVeinRegisterActivity target) {
        // The whole window is the search root, so every bound view must already be in the content
        // view.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AIFingerVeinRegisterActivity_ViewBinding(AIFingerVeinRegisterActivity target, View source) {
        this.target = target;

        // The string names the field in the error raised when the view is missing or of another
        // type.
        target.llFingerPic = Utils.findRequiredViewAsType(source, R.id.fingervein_ll_pic, "field 'llFingerPic'", LinearLayout.class);
        target.ivFingerPic = Utils.findRequiredViewAsType(source, R.id.fingervein_iv_pic, "field 'ivFingerPic'", ImageView.class);
        target.llSaveInfo = Utils.findRequiredViewAsType(source, R.id.fingervein_ll_save, "field 'llSaveInfo'", LinearLayout.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.fingervein_et_name, "field 'etName'", EditText.class);
        target.etID = Utils.findRequiredViewAsType(source, R.id.fingervein_et_id, "field 'etID'", EditText.class);
        target.btnSave = Utils.findRequiredViewAsType(source, R.id.fingervein_btn_save, "field 'btnSave'", Button.class);
        target.llEnroll = Utils.findRequiredViewAsType(source, R.id.fingervein_ll_enroll, "field 'llEnroll'", LinearLayout.class);
        target.tvEnroll = Utils.findRequiredViewAsType(source, R.id.fingervein_tv_enroll, "field 'tvEnroll'", TextView.class);
        target.pbEnroll = Utils.findRequiredViewAsType(source, R.id.fingervein_pb, "field 'pbEnroll'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AIFingerVeinRegisterActivity target = this.target;
        // A second unbind finds target already null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Clearing target before the fields marks the binding as used even if a later step fails.
        this.target = null;

        // Nulling the fields drops the activity's references to its views.
        target.llFingerPic = null;
        target.ivFingerPic = null;
        target.llSaveInfo = null;
        target.etName = null;
        target.etID = null;
        target.btnSave = null;
        target.llEnroll = null;
        target.tvEnroll = null;
        target.pbEnroll = null;
    }
}
