/*
 * Pairs with a Bluetooth device when needed and opens an ID card reader on it from a background
 * thread, reporting progress to one listener through a Handler. startConnect starts a
 * ConnectThread, which pairs through bindDevice if the device is not bonded and then opens the
 * reader with connectDevice. Connection state, device, reader, adapter and listener are static, so
 * all instances and the static helpers share them. startConnect, the thread and the discovery
 * methods use the adapter directly, so the constructor, getDefaultAdapter or checkConnect must set
 * it first.
 */
package com.quanetia.ai.utils.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.quanetia.id3xx.IDCardReader;

import java.util.UUID;

public class BluetoothManager {
    private final static String TAG = BluetoothManager.class.getName();

    /**
     * The order of these values matters: startConnect treats anything below STATE_BT_CONNECTED as
     * not yet connected. The Handler also uses 0, 2 and 3 as message codes.
     */
    public final static int STATE_BT_NONE = 0;
    public final static int STATE_BT_CONNECTING = 1;
    public final static int STATE_BT_CONNECTED = 2;
    public final static int STATE_BT_HAVE_CONNECTED = 3;

    public final static UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public static final int ERROR_CODE_CONNECT_LOST = -2;
    /**
     * bindDevice counts this down by 150 per poll, so it allows at most 100 checks.
     */
    public static final int BIND_WAIT_TIME = 15000;  //蓝牙配对等待时间15秒
    /**
     * Set by connectDevice and cleared by disconnectDevice or a failed open that throws;
     * checkConnect needs both this and mIDCardReader to be non-null.
     */
    public static BluetoothDevice mCurrentDevice = null;
    public static IDCardReader mIDCardReader = null;
    public static int mBtConnectState = STATE_BT_NONE;

    private ConnectThread mConnectThread;
    private static ConnectThreadListener mConnectThreadListener;
    private static BluetoothAdapter mBluetoothAdapter;
    private static final int MSG_BOND_START = 10;
    private static final int MSG_BOND_OVER = 11;
    /**
     * bindDevice waits on this flag, and nothing in this class sets it true, so pairing succeeds
     * only if setBondState(true) is called during the wait.
     */
    private static boolean mbBonded = false;

    public BluetoothManager() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * Fills the shared adapter lazily; Android gives null here on hardware without Bluetooth.
     */
    public BluetoothAdapter getDefaultAdapter() {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }
        return mBluetoothAdapter;
    }

    public interface ConnectThreadListener {
        void bindStart();

        void bindFinish();

        void connectSuccess();

        void connectFailed();

        void haveConnect();
    }

    public static void setBondState(boolean state) {
        mbBonded = state;
    }

    public static void upDataState(int state) {
        Log.d(TAG, "setState() " + mBtConnectState + " -> " + state);
        mBtConnectState = state;
    }

    /**
     * Blocks the connect thread for up to BIND_WAIT_TIME. It returns true only if mbBonded turned
     * true while waitCount was still positive. If createBond throws, it returns false before
     * MSG_BOND_OVER, so the listener gets bindStart without bindFinish.
     */
    private boolean bindDevice(BluetoothDevice bluetoothDevice) {
        int waitCount = BIND_WAIT_TIME;

        mHandler.obtainMessage(MSG_BOND_START).sendToTarget();
        try {
            // Cleared before the bond starts, so a pairing that completes at once is not lost.
            mbBonded = false;
            BluetoothCtrl.createBond(bluetoothDevice);
        } catch (Exception e) {
            Log.e(TAG, "create Bond failed!", e);
            return false;
        }

        while (!mbBonded && waitCount > 0) {
            SystemClock.sleep(150);
            waitCount -= 150;
        }

        mHandler.obtainMessage(MSG_BOND_OVER).sendToTarget();
        return waitCount > 0;
    }

    /**
     * Stores the device and a fresh reader before opening so checkConnect can see them. A null
     * device returns false with state untouched. On success the state is STATE_BT_CONNECTED. A
     * non-success code keeps both references but drops the state to STATE_BT_NONE, and an
     * exception clears them.
     */
    public static boolean connectDevice(BluetoothDevice device) {
        boolean ret = false;
        int connectRet = 0;

        if (device == null) {
            Log.e(TAG, "connectDevice device is null");
            return ret;
        }
        try {
            mCurrentDevice = device;
            mIDCardReader = new IDCardReader();
            mIDCardReader.setDevice(device.getAddress());
            connectRet = mIDCardReader.openDevice();
            Log.d(TAG, "connectDevice ret : " + connectRet);
            if (connectRet == IDCardReader.ERROR_SUCC) {
                upDataState(BluetoothManager.STATE_BT_CONNECTED);
                return true;
            }
        } catch (Exception e) {
            mCurrentDevice = null;
            mIDCardReader = null;
            ret = false;
            upDataState(BluetoothManager.STATE_BT_NONE);
            Log.e(TAG, "connectDevice Exception : " + e.getMessage());
        }
        upDataState(BluetoothManager.STATE_BT_NONE);
        return ret;
    }

    /**
     * Close errors are logged and ignored, and the state and both references are cleared either
     * way.
     */
    public static void disconnectDevice() {
        if (mIDCardReader != null) {
            try {
                mIDCardReader.closeDevice();
            } catch (Exception e) {
                Log.e(TAG, " disconnectDevice Exception : " + e.getMessage());
            }
        }
        upDataState(BluetoothManager.STATE_BT_NONE);
        mCurrentDevice = null;
        mIDCardReader = null;
    }

    public void startConnect(BluetoothDevice device) {
        BluetoothDevice sppDevice;
        // Only a thread whose state is still below connected is cancelled, and cancel only resets
        // the shared state.
        if (mBtConnectState < STATE_BT_CONNECTED) {
            if (mConnectThread != null) {
                mConnectThread.cancel();
                mConnectThread = null;
            }
        }
        sppDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());
        mConnectThread = new ConnectThread(sppDevice);
        mConnectThread.start();
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mmDevice;

        public ConnectThread(BluetoothDevice device) {
            mmDevice = device;
        }

        public void run() {
            Log.d(TAG, "start BT connect");
            // Discovery is stopped first because a running scan slows Bluetooth connections.
            mBluetoothAdapter.cancelDiscovery();

            if (mBtConnectState == BluetoothManager.STATE_BT_CONNECTED) {
                mHandler.obtainMessage(STATE_BT_HAVE_CONNECTED).sendToTarget();
            } else {
                // Reset before pairing; STATE_BT_CONNECTING is set only once pairing is done or
                // not needed.
                upDataState(BluetoothManager.STATE_BT_NONE);

                if (mmDevice.getBondState() != BluetoothDevice.BOND_BONDED) {
                    if (!bindDevice(mmDevice)) {
                        mHandler.obtainMessage(BluetoothManager.STATE_BT_NONE).sendToTarget();
                        return;
                    }
                }

                upDataState(BluetoothManager.STATE_BT_CONNECTING);
                if (connectDevice(mmDevice)) {
                    mHandler.obtainMessage(BluetoothManager.STATE_BT_CONNECTED).sendToTarget();
                } else {
                    mHandler.obtainMessage(BluetoothManager.STATE_BT_NONE).sendToTarget();
                }
            }
        }

        public void cancel() {
            upDataState(BluetoothManager.STATE_BT_NONE);
        }
    }

    public void setConnectThreadListener(ConnectThreadListener connectThreadListener) {
        mConnectThreadListener = connectThreadListener;
    }

    /**
     * Bound to the looper of the thread that constructs the manager, so listener callbacks run
     * there and not on the connect thread. Messages are dropped when no listener is set.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (mConnectThreadListener != null) {
                switch (msg.what) {
                    case STATE_BT_CONNECTED:
                        mConnectThreadListener.connectSuccess();
                        break;
                    case STATE_BT_NONE:
                        mConnectThreadListener.connectFailed();
                        break;
                    case STATE_BT_HAVE_CONNECTED:
                        mConnectThreadListener.haveConnect();
                        break;
                    case MSG_BOND_START:
                        mConnectThreadListener.bindStart();
                        break;
                    case MSG_BOND_OVER:
                        mConnectThreadListener.bindFinish();
                        break;
                }
            }
        }
    };

    public void startDiscovery() {
        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();
    }

    public void cancelDiscovery() {
        mBluetoothAdapter.cancelDiscovery();
    }

    /**
     * Returns true only when the adapter is enabled, the device and reader are set, and the state
     * is STATE_BT_CONNECTED. Any failed check also forces the state to STATE_BT_NONE.
     */
    public static boolean checkConnect() {
        boolean ret = false;

        Log.d(TAG, "start check bluetooth connect");
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        }

        if (mBluetoothAdapter.isEnabled() == false) {
            Log.d(TAG, "mBluetoothAdapter not Enabled");
            mBtConnectState = STATE_BT_NONE;
        } else if (mCurrentDevice == null || mIDCardReader == null) {
            Log.d(TAG, "mCurrentDevice or mIDCardReader = null");
            mBtConnectState = STATE_BT_NONE;
        } else if (mBtConnectState != BluetoothManager.STATE_BT_CONNECTED) {
            Log.d(TAG, "mBtConnectState != STATE_BT_CONNECTED");
            mBtConnectState = STATE_BT_NONE;
        } else {
            ret = true;
        }
        return ret;
    }
}
