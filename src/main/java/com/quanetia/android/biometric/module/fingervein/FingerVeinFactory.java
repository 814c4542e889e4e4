/*
 * Creates FingerVeinSensor objects from a transport type and its parameters, and destroys them.
 */
package com.quanetia.android.biometric.module.fingervein;

import android.content.Context;

import com.quanetia.android.biometric.core.device.TransportType;

import java.util.Map;

/**
 * Makes and disposes of finger vein sensors.
 */
public class FingerVeinFactory {

    public static FingerVeinSensor createFingerprintSensor(Context context, TransportType transportType, Map<String, Object> args) {
        return new FingerVeinSensor(context, transportType, args);
    }

    public static void destroy(FingerVeinSensor fingerVeinSensor) {
        // A null sensor is ignored, so callers need not check before destroying.
        if (fingerVeinSensor != null) {
            fingerVeinSensor.destroy();
        }
    }
}
