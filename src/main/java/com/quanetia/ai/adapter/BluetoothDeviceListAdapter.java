/*
 * Binds a list of Bluetooth devices to recycler rows and shows each device's name. The base
 * adapter uses getLayoutId to inflate each row and getHolder to wrap it. The holder finds the name
 * view once, and setData fills it for the row's position on each bind.
 */
package com.quanetia.ai.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.base.AIBaseHolder;
import com.quanetia.ai.base.AIRecyclerBaseAdapter;

import java.util.List;

public class BluetoothDeviceListAdapter extends AIRecyclerBaseAdapter<BluetoothDevice> {
    private final static String TAG = BluetoothDeviceListAdapter.class.getCanonicalName();

    public BluetoothDeviceListAdapter(Context mContext, List<BluetoothDevice> infos) {
        super(mContext, infos);
    }

    @Override
    public AIBaseHolder<BluetoothDevice> getHolder(View v) {
        return new BluetoothDeviceViewHolder(mContext, v);
    }

    @Override
    public int getLayoutId() {
        return R.layout.adapter_bluetoothdevice_item;
    }

    class BluetoothDeviceViewHolder extends AIBaseHolder<BluetoothDevice> {
        private TextView deviceName;

        public BluetoothDeviceViewHolder(Context mContext, View itemView) {
            super(mContext, itemView);
            // A holder built without an item view keeps deviceName null, and setData then leaves
            // the row untouched.
            if (itemView != null) {
                deviceName = itemView.findViewById(R.id.bluetoothdevice_tv_name);
            }
        }

        /**
         * This constructor never looks up the name view, so rows bound through it show no text.
         */
        public BluetoothDeviceViewHolder(AIRecyclerBaseAdapter mAdapter, View itemView) {
            super(mAdapter, itemView);
        }

        @Override
        public void setData(List<BluetoothDevice> datas, int position) {
            // This skips positions at or beyond the list size rather than throwing. A device whose
            // name cannot be read returns null from getName, and the row is then shown blank.
            if(deviceName != null && datas != null && datas.size() > position){
                deviceName.setText(datas.get(position).getName());
            }
        }
    }
}
