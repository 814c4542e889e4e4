/*
 * STAND-IN for the UVC camera library's USB monitor (com.serenegiant.usb). It watches the USB
 * cameras (video or composite class devices) that the host's UsbManager lists: each one it may
 * open is attached and connected (onAttach, onConnect); an attach or detach broadcast later
 * connects or disconnects it (onDisconnect, onDettach). A camera without permission is cancelled.
 */
package com.serenegiant.usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

public class USBMonitor {

    public interface OnDeviceConnectListener {
        void onAttach(UsbDevice device);

        void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);

        void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);

        void onDettach(UsbDevice device);

        void onCancel();
    }

    /** An open connection to one device. */
    public static class UsbControlBlock {
        private final UsbDevice mDevice;
        private UsbDeviceConnection mConnection;

        UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
            mDevice = device;
            mConnection = connection;
        }

        public UsbDevice getDevice() {
            return mDevice;
        }

        public synchronized void close() {
            if (mConnection != null) {
                mConnection.close();
                mConnection = null;
            }
        }
    }

    private final Context mContext;
    private final UsbManager mUsbManager;
    private final OnDeviceConnectListener mListener;
    private final Map<String, UsbControlBlock> mBlocks = new HashMap<>();
    private boolean mRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) {
                return;
            }
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                attach(device);
            } else {
                detach(device);
            }
        }
    };

    public USBMonitor(Context context, OnDeviceConnectListener listener) {
        mContext = context;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mListener = listener;
    }

    public synchronized void registerUSB() {
        if (mRegistered) {
            return;
        }
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        mContext.registerReceiver(mReceiver, filter);
        mRegistered = true;
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            attach(device);
        }
    }

    public synchronized void unregisterUSB() {
        if (mRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mRegistered = false;
        }
    }

    public synchronized void destroyUSB() {
        unregisterUSB();
        for (UsbControlBlock block : mBlocks.values()) {
            block.close();
        }
        mBlocks.clear();
    }

    private static boolean isCamera(UsbDevice device) {
        int deviceClass = device.getDeviceClass();
        return deviceClass == UsbConstants.USB_CLASS_VIDEO || deviceClass == UsbConstants.USB_CLASS_MISC;
    }

    private synchronized void attach(UsbDevice device) {
        if (!isCamera(device) || mBlocks.containsKey(device.getDeviceName())) {
            return;
        }
        mListener.onAttach(device);
        // This stub opens a camera at once if the app already holds USB permission for it, and
        // otherwise only calls onCancel. It never asks the user for permission. In the UVC camera
        // library, the app calls requestPermission, which asks the user and calls onConnect only
        // once permission is granted.
        UsbDeviceConnection connection = mUsbManager.hasPermission(device) ? mUsbManager.openDevice(device) : null;
        if (connection == null) {
            mListener.onCancel();
            return;
        }
        UsbControlBlock block = new UsbControlBlock(device, connection);
        mBlocks.put(device.getDeviceName(), block);
        mListener.onConnect(device, block, true);
    }

    private synchronized void detach(UsbDevice device) {
        UsbControlBlock block = mBlocks.remove(device.getDeviceName());
        if (block != null) {
            mListener.onDisconnect(device, block);
            block.close();
        }
        if (isCamera(device)) {
            mListener.onDettach(device);
        }
    }
}
