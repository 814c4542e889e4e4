/*
 * initData creates the BluetoothManager, the list adapter and the broadcast receiver, then fills
 * the list with bonded devices and starts discovery. The receiver adds each found device and
 * reports a completed bond through the static BluetoothManager.setBondState. A tap starts the
 * connection, and the ConnectThreadListener callbacks either update the state line or, on
 * connectSuccess or haveConnect, open the ID card screen and finish this one. mDevices backs the
 * adapter and changes only through addDevice. onDestroy unregisters the receiver and stops
 * discovery.
 */
package com.quanetia.ai.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.quanetia.ai.R;
import com.quanetia.ai.adapter.BluetoothDeviceListAdapter;
import com.quanetia.ai.base.AIBaseActivity;
import com.quanetia.ai.base.AIRecyclerBaseAdapter;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Card reader selection. Lists the bonded Bluetooth devices and those that discovery finds; a tap
 * pairs the device when needed, connects the reader through BluetoothManager and opens the ID card
 * screen.
 */
public class AIBluetoothDeviceActivity extends AIBaseActivity implements BluetoothManager.ConnectThreadListener {

    @BindView(R.id.bluetooth_tv_state)
    TextView tvState;
    @BindView(R.id.bluetooth_rv_device)
    RecyclerView rvDevice;

    /**
     * The same list the adapter displays; addDevice keeps it free of duplicate hardware addresses.
     */
    private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
    private BluetoothDeviceListAdapter mAdapter;
    private BluetoothManager mBluetoothManager;

    /**
     * Adds each device that discovery finds, and ends BluetoothManager's wait for pairing once the
     * device is bonded.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device extra may be missing; addDevice ignores null.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                addDevice(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE) == BluetoothDevice.BOND_BONDED) {
                // Only the change to BOND_BONDED ends the wait; changes to bonding or to none are
                // ignored.
                BluetoothManager.setBondState(true);
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.activity_bluetooth_device;
    }

    @Override
    protected void initData() {
        mBluetoothManager = new BluetoothManager();
        mBluetoothManager.setConnectThreadListener(this);
        mAdapter = new BluetoothDeviceListAdapter(this, mDevices);
        rvDevice.setLayoutManager(new LinearLayoutManager(this));
        rvDevice.setAdapter(mAdapter);

        // Registered before the adapter check so that onDestroy, which always unregisters, never
        // unregisters a receiver that was not registered.
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        BluetoothAdapter adapter = mBluetoothManager.getDefaultAdapter();
        // Without Bluetooth hardware the screen only shows the message and never starts discovery,
        // which is why onDestroy checks the adapter again.
        if (adapter == null) {
            tvState.setText(R.string.str_bluetooth_unsupported);
            return;
        }
        if (!adapter.isEnabled()) {
            // enable() returns before the radio is on, and getBondedDevices returns an empty set
            // until then, so the list can start empty.
            adapter.enable();
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            addDevice(device);
        }
        // Devices that discovery finds arrive later as ACTION_FOUND broadcasts in mReceiver.
        mBluetoothManager.startDiscovery();
    }

    @Override
    protected void setListener() {
        mAdapter.setOnItemClickListener(new AIRecyclerBaseAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Ignores any position outside the list, such as -1.
                if (position < 0 || position >= mDevices.size()) {
                    return;
                }
                tvState.setText(R.string.str_bluetooth_connecting);
                // Another reader than the connected one: the connect thread would answer "already
                // connected", so the old connection is closed first.
                if (!mDevices.get(position).equals(BluetoothManager.mCurrentDevice)) {
                    BluetoothManager.disconnectDevice();
                }
                // The outcome arrives through the ConnectThreadListener callbacks below, not as a
                // return value.
                mBluetoothManager.startConnect(mDevices.get(position));
            }
        });
    }

    private void addDevice(BluetoothDevice device) {
        if (device == null) {
            return;
        }
        // Compared by hardware address because a bonded reader already listed can be found again
        // by discovery; its ACTION_FOUND then adds nothing.
        for (BluetoothDevice listed : mDevices) {
            if (listed.getAddress().equals(device.getAddress())) {
                return;
            }
        }
        mDevices.add(device);
        // Only the new last row is announced to the adapter.
        mAdapter.notifyItemInserted(mDevices.size() - 1);
    }

    private void openIDCard() {
        // An ID card screen below this one is brought back rather than opened twice.
        Intent intent = new Intent(this, AIIDCardRecognizeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        // This screen closes, so going back from the ID card screen does not return to the device
        // list.
        finish();
    }

    @Override
    public void bindStart() {
        // This callback and bindFinish track pairing on the state line; after bindFinish the
        // connection attempt continues.
        tvState.setText(R.string.str_bluetooth_bonding);
    }

    @Override
    public void bindFinish() {
        tvState.setText(R.string.str_bluetooth_connecting);
    }

    @Override
    public void connectSuccess() {
        openIDCard();
    }

    @Override
    public void connectFailed() {
        // The state line keeps the failure, and the toast repeats it; the list stays so another
        // device can be tapped.
        tvState.setText(R.string.str_bluetooth_connect_failed);
        Toast.makeText(this, R.string.str_bluetooth_connect_failed, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void haveConnect() {
        // A tap on the reader that is already connected is handled like a fresh connection.
        openIDCard();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        if (mBluetoothManager.getDefaultAdapter() != null) {
            // Discovery is cancelled only when an adapter exists, matching the early return in
            // initData.
            mBluetoothManager.cancelDiscovery();
        }
        super.onDestroy();
    }
}
