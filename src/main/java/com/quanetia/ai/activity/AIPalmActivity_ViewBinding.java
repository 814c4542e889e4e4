/*
 * Binds the palm capture screen's four views into AIPalmActivity fields: the camera preview, the
 * container and image for the palm picture, and the mask overlay. unbind releases them again.
 * Lookups search the given root, by default the window decor view, and throw if an id is missing
 * or of the wrong type; unbind works only once.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;
import com.quanetia.palm.lib.widget.CameraPreview;
import com.quanetia.palm.lib.widget.MaskView;

public class AIPalmActivity_ViewBinding implements Unbinder {
  private AIPalmActivity target;

  @UiThread
  public AIPalmActivity_ViewBinding(AIPalmActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AIPalmActivity_ViewBinding(AIPalmActivity target, View source) {
    this.target = target;

    target.mCameraPreview = Utils.findRequiredViewAsType(source, R.id.cameraPreview, "field 'mCameraPreview'", CameraPreview.class);
    target.mPalmViewContainer = Utils.findRequiredViewAsType(source, R.id.palm_view_container, "field 'mPalmViewContainer'", FrameLayout.class);
    target.mPalmView = Utils.findRequiredViewAsType(source, R.id.palm_view, "field 'mPalmView'", ImageView.class);
    target.mPalmVeinMaskView = Utils.findRequiredViewAsType(source, R.id.mask_view, "field 'mPalmVeinMaskView'", MaskView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AIPalmActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the target first marks the binding as released, so a repeated call throws rather
    // than nulling the fields again.
    this.target = null;

    target.mCameraPreview = null;
    target.mPalmViewContainer = null;
    target.mPalmView = null;
    target.mPalmVeinMaskView = null;
  }
}
