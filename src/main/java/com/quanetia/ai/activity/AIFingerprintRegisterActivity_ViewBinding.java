/*
 * Binds the register activity's view fields to the views in its layout and clears them again. The
 * one-argument constructor looks the views up in the activity's window, and unbind sets each field
 * back to null.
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

public class AIFingerprintRegisterActivity_ViewBinding implements Unbinder {
    private AIFingerprintRegisterActivity target;

    @UiThread
    public AIFingerprintRegisterActivity_ViewBinding(AIFingerprintRegisterActivity target) {
        // Views are looked up under the activity window's decor view, so setContentView must have
        // run before this constructor.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AIFingerprintRegisterActivity_ViewBinding(AIFingerprintRegisterActivity target, View source) {
        this.target = target;

        // Each lookup fails with an exception naming the field if the ID is absent or the view has
        // another type, so a layout change surfaces here rather than as a later null field.
        target.ivFingerPic = Utils.findRequiredViewAsType(source, R.id.fingerprint_iv_pic, "field 'ivFingerPic'", ImageView.class);
        target.llSaveInfo = Utils.findRequiredViewAsType(source, R.id.fingerprint_ll_save, "field 'llSaveInfo'", LinearLayout.class);
        target.etName = Utils.findRequiredViewAsType(source, R.id.fingerprint_et_name, "field 'etName'", EditText.class);
        target.etID = Utils.findRequiredViewAsType(source, R.id.fingerprint_et_id, "field 'etID'", EditText.class);
        target.btnSave = Utils.findRequiredViewAsType(source, R.id.fingerprint_btn_save, "field 'btnSave'", Button.class);
        target.llEnroll = Utils.findRequiredViewAsType(source, R.id.fingerprint_ll_enroll, "field 'llEnroll'", LinearLayout.class);
        target.tvEnroll = Utils.findRequiredViewAsType(source, R.id.fingerprint_tv_enroll, "field 'tvEnroll'", TextView.class);
        target.pbEnroll = Utils.findRequiredViewAsType(source, R.id.fingerprint_pb, "field 'pbEnroll'", ProgressBar.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AIFingerprintRegisterActivity target = this.target;
        // Allowed once: target is cleared first, so a second unbind finds null and throws.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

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
