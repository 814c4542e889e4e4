/*
 * Reaches a USB biometric device by vendor and product id through Android's UsbManager. Calls go
 * in the order constructor, init, open, then close or destroy: init fetches the UsbManager that
 * open needs, and open looks up the device and keeps its connection. close drops only the
 * connection, free only the device, and destroy both. Each failure throws a
 * BiometricTransportException carrying one of the public ERROR_ codes and a negated system error
 * number.
 */
package com.quanetia.android.biometric.core.device.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.exception.BiometricTransportException;

import java.util.Map;

/**
 * The USB transport of a device: finds it in the host's UsbManager by the parameters
 * "param.key.vid" and "param.key.pid" (the index-th such device) and opens a connection to it.
 * The device's native library is handed this service to reach the device through.
 */
public class ZKUSBHOSTAPIService {

    public static final int ERROR_NO_USB_HOST = -1;
    public static final int ERROR_NO_DEVICE = -2;
    public static final int ERROR_OPEN_FAILED = -3;
    // the system's error numbers the internal codes carry
    private static final int ENODEV = 19;
    private static final int EIO = 5;

    private final Context context;
    private final int vid;
    private final int pid;
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbDeviceConnection connection;

    public ZKUSBHOSTAPIService(Context context, Map<String, Object> args) {
        this.context = context;
        // The values must be Integer objects; a missing key unboxes null and throws
        // NullPointerException here.
        this.vid = (Integer) args.get("param.key.vid");
        this.pid = (Integer) args.get("param.key.pid");
    }

    public void init() throws BiometricTransportException {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        if (usbManager == null) {
            throw new BiometricTransportException("No USB host", ERROR_NO_USB_HOST, -ENODEV);
        }
    }

    public void open(int index) throws BiometricTransportException {
        // Reset first so a failed lookup leaves no device from an earlier open.
        device = null;
        int found = 0;
        for (UsbDevice usbDevice : usbManager.getDeviceList().values()) {
            // found counts matching devices in the map's iteration order, so index 0 takes the
            // first match and index 1 the second; with two matches, index 2 finds none and throws
            // ERROR_NO_DEVICE.
            if (usbDevice.getVendorId() == vid && usbDevice.getProductId() == pid && found++ == index) {
                device = usbDevice;
            }
        }
        if (device == null) {
            throw new BiometricTransportException("USB device " + vid + ":" + pid + " not found", ERROR_NO_DEVICE, -ENODEV);
        }
        connection = usbManager.openDevice(device);
        if (connection == null) {
            throw new BiometricTransportException("USB device " + vid + ":" + pid + " cannot be opened", ERROR_OPEN_FAILED, -EIO);
        }
    }

    public Object getConnectionService() {
        return this;
    }

    public void close(int index) throws BiometricTransportException {
        if (connection != null) {
            connection.close();
            connection = null;
        }
    }

    public void free(int index) {
        device = null;
    }

    public void destroy() {
        if (connection != null) {
            connection.close();
            connection = null;
        }
        device = null;
    }
}
