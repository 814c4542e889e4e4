/*
 * Assigns jCameraView from the layout, using the window's decor view when no source view is given;
 * unbind nulls the field and the target.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cjt2325.cameralibrary.JCameraView;
import com.quanetia.ai.R;

/**
 * Binds the scanner's camera view; a missing capture_jcameraview throws at bind time.
 */
public class AICaptureActivity_ViewBinding implements Unbinder {
  private AICaptureActivity target;

  @UiThread
  public AICaptureActivity_ViewBinding(AICaptureActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AICaptureActivity_ViewBinding(AICaptureActivity target, View source) {
    this.target = target;

    target.jCameraView = Utils.findRequiredViewAsType(source, R.id.capture_jcameraview, "field 'jCameraView'", JCameraView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AICaptureActivity target = this.target;
    // Calling unbind twice throws, since the first call clears the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.jCameraView = null;
  }
}
