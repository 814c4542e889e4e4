/*
 * Sets the screen's two @BindView fields, the state text and the device list, by id and checks
 * each view's type; a missing id or wrong type makes the lookup throw. The one-argument
 * constructor searches the window's decor view. unbind clears both fields and the target.
 */
package com.quanetia.ai.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.quanetia.ai.R;

public class AIBluetoothDeviceActivity_ViewBinding implements Unbinder {

    private AIBluetoothDeviceActivity target;

    @UiThread
    public AIBluetoothDeviceActivity_ViewBinding(AIBluetoothDeviceActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    @UiThread
    public AIBluetoothDeviceActivity_ViewBinding(AIBluetoothDeviceActivity target, View source) {
        this.target = target;

        target.tvState = Utils.findRequiredViewAsType(source, R.id.bluetooth_tv_state, "field 'tvState'", TextView.class);
        target.rvDevice = Utils.findRequiredViewAsType(source, R.id.bluetooth_rv_device, "field 'rvDevice'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        AIBluetoothDeviceActivity target = this.target;
        // A second unbind throws instead of passing silently, because the first one already
        // cleared the target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvState = null;
        target.rvDevice = null;
    }
}
