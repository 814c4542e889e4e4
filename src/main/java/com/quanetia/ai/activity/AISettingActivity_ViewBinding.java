/*
 * Binds the settings screen's seven views into AISettingActivity fields: the about, update and
 * contact rows, the offline switch, the address panel, the address field and the scan icon. unbind
 * releases them again. Each id is looked up under the given root, by default the window decor
 * view, and a missing or mistyped view throws with the field's name; unbind may run only once.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;
import com.quanetia.ai.view.SettingItemSwitch;

public class AISettingActivity_ViewBinding implements Unbinder {
  private AISettingActivity target;

  @UiThread
  public AISettingActivity_ViewBinding(AISettingActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AISettingActivity_ViewBinding(AISettingActivity target, View source) {
    this.target = target;

    target.rlAbout = Utils.findRequiredViewAsType(source, R.id.setting_rl_about, "field 'rlAbout'", RelativeLayout.class);
    target.rlUpdate = Utils.findRequiredViewAsType(source, R.id.setting_rl_update, "field 'rlUpdate'", RelativeLayout.class);
    target.rlContact = Utils.findRequiredViewAsType(source, R.id.setting_rl_contact, "field 'rlContact'", RelativeLayout.class);
    // The layout must supply a SettingItemSwitch here, because the activity reads and sets its
    // switch state directly.
    target.sisServer = Utils.findRequiredViewAsType(source, R.id.setting_sis_server, "field 'sisServer'", SettingItemSwitch.class);
    target.llAddress = Utils.findRequiredViewAsType(source, R.id.setting_ll_address, "field 'llAddress'", LinearLayout.class);
    target.etAddress = Utils.findRequiredViewAsType(source, R.id.setting_et_address, "field 'etAddress'", EditText.class);
    target.ivScan = Utils.findRequiredViewAsType(source, R.id.setting_iv_scan, "field 'ivScan'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AISettingActivity target = this.target;
    // After the first unbind the target is null, so a second call throws instead of clearing the
    // fields twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rlAbout = null;
    target.rlUpdate = null;
    target.rlContact = null;
    target.sisServer = null;
    target.llAddress = null;
    target.etAddress = null;
    target.ivScan = null;
  }
}
