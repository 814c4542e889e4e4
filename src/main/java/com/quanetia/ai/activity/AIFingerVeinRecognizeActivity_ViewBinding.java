/*
 * Binds the four views of the finger vein recognition screen to the activity's annotated fields
 * and clears them again on unbind. Lookups start from the window's decor view unless another root
 * is given, and each lookup must find a view of the stated type.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;

public class AIFingerVeinRecognizeActivity_ViewBinding implements Unbinder {

    private AIFingerVeinRecognizeActivity target;

    @UiThread
    public AIFingerVeinRecognizeActivity_ViewBinding(AIFingerVeinRecognizeActivity target) {
        // Uses the whole window's decor view as the search root for the IDs.
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AIFingerVeinRecognizeActivity_ViewBinding(AIFingerVeinRecognizeActivity target, View source) {
        this.target = target;

        // Utils.findRequiredViewAsType throws if an ID is missing or has the wrong type, naming
        // the field in its message.
        target.llRecPic = Utils.findRequiredViewAsType(source, R.id.fingervein_rec_ll_pic, "field 'llRecPic'", LinearLayout.class);
        target.ivRecPic = Utils.findRequiredViewAsType(source, R.id.fingervein_rec_iv_pic, "field 'ivRecPic'", ImageView.class);
        target.tvName = Utils.findRequiredViewAsType(source, R.id.fingervein_rec_tv_name, "field 'tvName'", TextView.class);
        target.tvCheckInfo = Utils.findRequiredViewAsType(source, R.id.fingervein_rec_tv_checkinfo, "field 'tvCheckInfo'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AIFingerVeinRecognizeActivity target = this.target;
        // A second unbind throws, since target is nulled on the first.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulls the bound fields so the activity does not keep references to views after
        // unbinding.
        target.llRecPic = null;
        target.ivRecPic = null;
        target.tvName = null;
        target.tvCheckInfo = null;
    }
}
