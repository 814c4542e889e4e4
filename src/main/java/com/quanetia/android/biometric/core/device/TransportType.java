package com.quanetia.android.biometric.core.device;

/**
 * How a biometric device is reached.
 */
public enum TransportType {
    USB
}
