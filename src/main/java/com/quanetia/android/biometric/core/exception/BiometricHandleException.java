package com.quanetia.android.biometric.core.exception;

/**
 * A failed device operation: its error code and the lower layer's code behind it.
 */
public class BiometricHandleException extends Exception {

    private final int errorCode;
    private final int internalErrorCode;

    public BiometricHandleException(String message, int errorCode) {
        this(message, errorCode, 0);
    }

    public BiometricHandleException(String message, int errorCode, int internalErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.internalErrorCode = internalErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getInternalErrorCode() {
        return internalErrorCode;
    }
}
