/*
 * Wires the ID card recognition screen's views into the activity's fields and clears them again.
 * The constructor looks up each view by resource id under a root view and casts it to the field's
 * type. unbind nulls every field and drops the activity reference, so the screen's views are not
 * kept alive after teardown. An instance can be unbound once; a second call throws.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.cjt2325.cameralibrary.JCameraView;
import com.quanetia.ai.R;
import com.quanetia.ai.view.FadeAnimationLayout;
import com.quanetia.android.biometric.device.utils.FaceRectView;

public class AIIDCardRecognizeActivity_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity until unbind; it is null afterwards, and that null is how a repeated
   * unbind is detected.
   */
  private AIIDCardRecognizeActivity target;

  @UiThread
  public AIIDCardRecognizeActivity_ViewBinding(AIIDCardRecognizeActivity target) {
    // Uses the window's decor view as the search root, so every id below must exist somewhere in
    // the activity's inflated window content.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AIIDCardRecognizeActivity_ViewBinding(AIIDCardRecognizeActivity target, View source) {
    this.target = target;

    // Each lookup throws with the quoted field description when the id is missing or the view has
    // another type. A layout change that drops or retypes one of these ids therefore breaks the
    // screen at bind time, not later during use.
    target.ivPhoto = Utils.findRequiredViewAsType(source, R.id.idcard_iv_photo, "field 'ivPhoto'", ImageView.class);
    target.tvCheckState = Utils.findRequiredViewAsType(source, R.id.idcard_tv_checkstate, "field 'tvCheckState'", TextView.class);
    target.tvName = Utils.findRequiredViewAsType(source, R.id.idcard_tv_name, "field 'tvName'", TextView.class);
    target.tvSexAndNation = Utils.findRequiredViewAsType(source, R.id.idcard_tv_sexandnation, "field 'tvSexAndNation'", TextView.class);
    target.tvBirth = Utils.findRequiredViewAsType(source, R.id.idcard_tv_birth, "field 'tvBirth'", TextView.class);
    target.tvIdnumber = Utils.findRequiredViewAsType(source, R.id.idcard_tv_idnumber, "field 'tvIdnumber'", TextView.class);
    target.tvAddress = Utils.findRequiredViewAsType(source, R.id.idcard_tv_address, "field 'tvAddress'", TextView.class);
    target.tvValidTime = Utils.findRequiredViewAsType(source, R.id.idcard_tv_validtime, "field 'tvValidTime'", TextView.class);
    target.ivVerifyState = Utils.findRequiredViewAsType(source, R.id.idcard_iv_verifystate, "field 'ivVerifyState'", ImageView.class);
    target.faPersonInfo = Utils.findRequiredViewAsType(source, R.id.idcard_personinfo, "field 'faPersonInfo'", FadeAnimationLayout.class);
    target.jCameraView = Utils.findRequiredViewAsType(source, R.id.jcameraview, "field 'jCameraView'", JCameraView.class);
    target.ivDetectRect = Utils.findRequiredViewAsType(source, R.id.idcard_iv_detect_rect, "field 'ivDetectRect'", ImageView.class);
    target.llCheckResult = Utils.findRequiredViewAsType(source, R.id.idcard_iv_check_rect, "field 'llCheckResult'", LinearLayout.class);
    target.ivCheckResult = Utils.findRequiredViewAsType(source, R.id.idcard_iv_check, "field 'ivCheckResult'", ImageView.class);
    target.llyToolbarRight = Utils.findRequiredViewAsType(source, R.id.lly_toolbar_right, "field 'llyToolbarRight'", LinearLayout.class);
    target.ivToolbarRight = Utils.findRequiredViewAsType(source, R.id.iv_toolbar_right, "field 'ivToolbarRight'", ImageView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.frvDetect = Utils.findRequiredViewAsType(source, R.id.frv_detect, "field 'frvDetect'", FaceRectView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AIIDCardRecognizeActivity target = this.target;
    // The field is read into a local and cleared before any view is nulled, so a second call finds
    // null and throws instead of silently repeating.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields lets the views, including the camera view and the face rectangle view, be
    // collected even while the activity object itself is still reachable.
    target.ivPhoto = null;
    target.tvCheckState = null;
    target.tvName = null;
    target.tvSexAndNation = null;
    target.tvBirth = null;
    target.tvIdnumber = null;
    target.tvAddress = null;
    target.tvValidTime = null;
    target.ivVerifyState = null;
    target.faPersonInfo = null;
    target.jCameraView = null;
    target.ivDetectRect = null;
    target.llCheckResult = null;
    target.ivCheckResult = null;
    target.llyToolbarRight = null;
    target.ivToolbarRight = null;
    target.toolbar = null;
    target.frvDetect = null;
  }
}
