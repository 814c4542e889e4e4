/*
 * Binds the main screen's expandable list and toolbar navigation container into AIMainActivity,
 * and clears them on unbind, which may be called once. Both ids must be present in the window's
 * content, because each lookup throws when its view is missing or of another type.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;

public class AIMainActivity_ViewBinding implements Unbinder {
  private AIMainActivity target;

  @UiThread
  public AIMainActivity_ViewBinding(AIMainActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public AIMainActivity_ViewBinding(AIMainActivity target, View source) {
    this.target = target;

    target.elvMain = Utils.findRequiredViewAsType(source, R.id.elv_main, "field 'elvMain'", ExpandableListView.class);
    target.toolbarNavigation = Utils.findRequiredViewAsType(source, R.id.toolbar_navigation, "field 'toolbarNavigation'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    AIMainActivity target = this.target;
    // After the first unbind the target is already null, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.elvMain = null;
    target.toolbarNavigation = null;
  }
}
