/*
 * Builds the exceptions raised for finger vein device and service failures. Each one pairs a fixed
 * English message with a status code from FingerVeinStatusCode and hands both to
 * BiometricHandleException. Both constructors are package-private, so code outside this package
 * can get instances only through the public static factories. Most factories also forward an
 * internal error code supplied by the caller; the two capture-thread factories carry only the
 * message and the status code.
 */
package com.quanetia.android.biometric.module.fingervein.exception;

import com.quanetia.android.biometric.core.exception.BiometricHandleException;
import com.quanetia.android.biometric.module.fingervein.FingerVeinStatusCode;

public class FingerVeinException extends BiometricHandleException {
    /**
     * The message texts are private, and each one is read by exactly one factory below, so
     * changing a constant changes the message of that factory only.
     */
    private static final String OPEN_FINGERVEIN_SENSOR_FAILED = "Open fingervein sensor failed";
    private static final String CLOSE_FINGERVEIN_SENSOR_FAILED = "Close fingervein sensor failed";
    private static final String GET_GPIO_FAILED = "Get GPIO failed";
    private static final String SET_GPIO_FAILED = "Set GPIO failed";
    private static final String READ_EEPROM_FAILED = "Read Eeprom failed";
    private static final String GET_IMAGE_FAILED = "Get Image failed";
    private static final String SET_CORRECT_PARAMS_FAILED = "Set correct parameter failed";
    private static final String CAPTURE_FAILED = "Capture failed";
    private static final String DECRYPT_FAILED = "Decrypt failed";
    private static final String START_CAPTURE_FV_THREAD_FAILED = "Start fingerVein capture thread failed";
    private static final String STOP_CAPTURE_FV_THREAD_FAILED = "Stop fingerVein capture thread failed";
    private static final String INIT_FVSERVICE_FAILED = "Initialize fingervein service failed";
    /**
     * Holds the same text as GET_IMAGE_FAILED, so exceptions from DetIMAGEFail and GetIMAGEFail
     * share a message and differ only in their status code.
     */
    private static final String DET_IMAGE_FAILED = "Get Image failed";

    /**
     * Used by the capture-thread factories, which have no internal error code to report; it leaves
     * any internal code to the two-argument superclass constructor.
     */
    FingerVeinException(String message, int errorCode) {
        super(message, errorCode);
    }

    /**
     * Used by every factory that takes an int argument; that value is passed through unchanged as
     * the internal error code, alongside the status code.
     */
    FingerVeinException(String message, int errorCode, int internalErrorCode) {
        super(message, errorCode, internalErrorCode);
    }

    /**
     * The status code and message are fixed for each factory and only internalErrorCode varies;
     * for example, openFingerVeinSensorFailed(-3) yields status ERROR_OPEN_FV_FAILED with internal
     * code -3.
     */
    public static FingerVeinException openFingerVeinSensorFailed(int internalErrorCode) {
        return new FingerVeinException(OPEN_FINGERVEIN_SENSOR_FAILED, FingerVeinStatusCode.ERROR_OPEN_FV_FAILED, internalErrorCode);
    }

    public static FingerVeinException closeFingerVeinSensorFailed(int internalErrorCode) {
        return new FingerVeinException(CLOSE_FINGERVEIN_SENSOR_FAILED, FingerVeinStatusCode.ERROR_CLOSE_FV_FAILED, internalErrorCode);
    }

    public static FingerVeinException GetGPIOFail(int internalErrorCode) {
        return new FingerVeinException(GET_GPIO_FAILED, FingerVeinStatusCode.ERROR_GET_GPIO_FAILED, internalErrorCode);
    }

    public static FingerVeinException SetGPIOFail(int internalErrorCode) {
        return new FingerVeinException(SET_GPIO_FAILED, FingerVeinStatusCode.ERROR_SET_GPIO_FAILED, internalErrorCode);
    }

    public static FingerVeinException ReadEepromFail(int internalErrorCode) {
        return new FingerVeinException(READ_EEPROM_FAILED, FingerVeinStatusCode.ERROR_READ_EEPROM_FAILED, internalErrorCode);
    }

    public static FingerVeinException GetIMAGEFail(int internalErrorCode) {
        return new FingerVeinException(GET_IMAGE_FAILED, FingerVeinStatusCode.ERROR_GET_MAGE_FAILED, internalErrorCode);
    }
    public static FingerVeinException DetIMAGEFail(int internalErrorCode) {
        return new FingerVeinException(DET_IMAGE_FAILED, FingerVeinStatusCode.ERROR_DET_MAGE_FAILED, internalErrorCode);
    }

    public static FingerVeinException SetCorrectParamsFail(int internalErrorCode) {
        return new FingerVeinException(SET_CORRECT_PARAMS_FAILED, FingerVeinStatusCode.SET_CORRECT_PARAMS_FAIL, internalErrorCode);
    }

    public static FingerVeinException CaptureFail(int internalErrorCode) {
        return new FingerVeinException(CAPTURE_FAILED, FingerVeinStatusCode.CAPTURE_FAIL, internalErrorCode);
    }

    public static FingerVeinException DecryptFail(int internalErrorCode) {
        return new FingerVeinException(DECRYPT_FAILED, FingerVeinStatusCode.DECRYPT_FAIL, internalErrorCode);
    }

    /**
     * Takes no argument and so reaches the two-argument constructor, as stopCaptureThreadFailed
     * does.
     */
    public static FingerVeinException startCaptureThreadFailed() {
        return new FingerVeinException(START_CAPTURE_FV_THREAD_FAILED, FingerVeinStatusCode.ERROR_START_FP_CAPTURE_THREAD_FAILED);
    }

    public static FingerVeinException stopCaptureThreadFailed() {
        return new FingerVeinException(STOP_CAPTURE_FV_THREAD_FAILED, FingerVeinStatusCode.ERROR_STOP_FP_CAPTURE_THREAD_FAILED);
    }
    public static FingerVeinException initFvServiceFailed(int internalErrorCode) {
        return new FingerVeinException(INIT_FVSERVICE_FAILED, FingerVeinStatusCode.ERROR_INIT_FINGERVEIN_SERVICE_FAILED, internalErrorCode);
    }

}
