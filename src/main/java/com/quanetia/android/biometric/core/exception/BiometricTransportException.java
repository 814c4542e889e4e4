package com.quanetia.android.biometric.core.exception;

/**
 * The transport (USB) failed; the internal code is the system's error number, negated.
 */
public class BiometricTransportException extends BiometricHandleException {

    public BiometricTransportException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }
}
