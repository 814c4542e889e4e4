package com.quanetia.ai.utils.bluetooth;

import android.bluetooth.BluetoothDevice;

/**
 * Bluetooth calls for BluetoothManager.
 */
public class BluetoothCtrl {

    /**
     * Starts pairing with the device. The result arrives later as an
     * ACTION_BOND_STATE_CHANGED broadcast.
     */
    public static boolean createBond(BluetoothDevice device) {
        return device.createBond();
    }
}
