/*
 * Sets the fingerprint screen's picture, name and status views by id and checks each view's type;
 * the one-argument constructor searches the window's decor view, and a missing id throws at bind
 * time. unbind clears all three fields and the target.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;

public class AIFingerprintRecognitionActivity_ViewBinding implements Unbinder {
    private AIFingerprintRecognitionActivity target;

    @UiThread
    public AIFingerprintRecognitionActivity_ViewBinding(AIFingerprintRecognitionActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AIFingerprintRecognitionActivity_ViewBinding(AIFingerprintRecognitionActivity target, View source) {
        this.target = target;

        target.ivRecPic = Utils.findRequiredViewAsType(source, R.id.fingerprint_rec_iv_pic, "field 'ivRecPic'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.fingerprint_rec_tv_name, "field 'tvName'", TextView.class);
        target.tvCheckInfo = Utils.findRequiredViewAsType(source, R.id.fingerprint_rec_tv_checkinfo, "field 'tvCheckInfo'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AIFingerprintRecognitionActivity target = this.target;
        // A second unbind throws IllegalStateException because the target was cleared by the
        // first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // After this the screen holds none of the three view references, so using them throws
        // NullPointerException.
        target.ivRecPic = null;
        target.tvName = null;
        target.tvCheckInfo = null;
    }
}
