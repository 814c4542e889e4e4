package com.quanetia.android.biometric.core.device;

import android.content.Context;

import com.quanetia.android.biometric.core.device.usb.ZKUSBHOSTAPIService;

import java.util.Map;

/**
 * Base of the devices: holds the transport the device is reached through, made from the
 * transport type and the parameters ("param.key.vid" and "param.key.pid" for USB).
 */
public abstract class BiometricDevice implements BiometricInterface {

    protected ZKUSBHOSTAPIService transportDevice;

    public BiometricDevice(Context context, TransportType transportType, Map<String, Object> args) {
        if (transportType == TransportType.USB) {
            this.transportDevice = new ZKUSBHOSTAPIService(context, args);
        }
    }
}
