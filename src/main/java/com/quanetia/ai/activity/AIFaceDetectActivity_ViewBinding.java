/*
 * Connects AIFaceDetectActivity's annotated view fields to the views in its layout and wires the
 * toolbar's right button to onViewClicked. The constructor looks up each view by id in a source
 * view and fails if a required view is absent or of the wrong type. unbind later clears every
 * field and detaches the listener. Binding must happen before the activity touches these fields,
 * and unbind may run only once.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.cjt2325.cameralibrary.JCameraView;
import com.quanetia.ai.R;
import com.quanetia.android.biometric.device.utils.FaceRectView;

public class AIFaceDetectActivity_ViewBinding implements Unbinder {
  private AIFaceDetectActivity target;

  /**
   * Holds the view that carries the click listener, so unbind can detach it.
   */
  private View view2131689768;

  @UiThread
  public AIFaceDetectActivity_ViewBinding(AIFaceDetectActivity target) {
    // With no source given, the search covers the window's decor view, which holds all of the
    // activity's content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AIFaceDetectActivity_ViewBinding(final AIFaceDetectActivity target, View source) {
    this.target = target;

    View view;
    target.jCameraView = Utils.findRequiredViewAsType(source, R.id.jcameraview, "field 'jCameraView'", JCameraView.class);
    target.ivDetectRect = Utils.findRequiredViewAsType(source, R.id.iv_detect_rect, "field 'ivDetectRect'", ImageView.class);
    target.vsInfo = Utils.findRequiredViewAsType(source, R.id.vs_info, "field 'vsInfo'", ViewStub.class);
    target.tvWran = Utils.findRequiredViewAsType(source, R.id.tv_wran, "field 'tvWran'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.rlyParent = Utils.findRequiredViewAsType(source, R.id.rly_parent, "field 'rlyParent'", RelativeLayout.class);
    target.frvDetect = Utils.findRequiredViewAsType(source, R.id.frv_detect, "field 'frvDetect'", FaceRectView.class);
    // lly_toolbar_right is looked up once and serves both as the field and as the click target.
    view = Utils.findRequiredView(source, R.id.lly_toolbar_right, "field 'llyToolbarRight' and method 'onViewClicked'");
    target.llyToolbarRight = Utils.castView(view, R.id.lly_toolbar_right, "field 'llyToolbarRight'", LinearLayout.class);
    view2131689768 = view;
    // DebouncingOnClickListener collapses quick repeated taps into a single call to onViewClicked.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
    target.ivToolbarRight = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_right, "field 'ivToolbarRight'", ImageView.class);
    target.ivNO = Utils.findRequiredViewAsType(source, R.id.iv_no, "field 'ivNO'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AIFaceDetectActivity target = this.target;
    // A second unbind throws, because the first one clears target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.jCameraView = null;
    target.ivDetectRect = null;
    target.vsInfo = null;
    target.tvWran = null;
    target.toolbar = null;
    target.rlyParent = null;
    target.frvDetect = null;
    target.llyToolbarRight = null;
    target.ivToolbarRight = null;
    target.ivNO = null;

    // Detaching the listener drops its reference to the activity.
    view2131689768.setOnClickListener(null);
    view2131689768 = null;
  }
}
