/*
 * Error codes for the finger-vein device layer: opening and closing, GPIO, EEPROM reads, image
 * capture and detection, buffers, decryption, the fingerprint capture thread and service init. All
 * codes are negative and run from -20001 to -20015, clear of FingerVeinService's 0 to -10 range.
 */
package com.quanetia.android.biometric.module.fingervein;

public class FingerVeinStatusCode {

    public final static int ERROR_OPEN_FV_FAILED = -20001;//open FP or open GPIO Failed
    public final static int ERROR_CLOSE_FV_FAILED = -20002;
    public final static int ERROR_GET_GPIO_FAILED = -20003;
    public final static int ERROR_SET_GPIO_FAILED = -20004;
    public final static int ERROR_READ_EEPROM_FAILED = -20005;
    public final static int ERROR_GET_MAGE_FAILED = -20006;
    public final static int ERROR_DET_MAGE_FAILED = -20007;
    public final static int BUFFER_NOT_ENOUTH = -20008;
    public final static int READ_DATA_FAIL = -20009;
    public final static int CAPTURE_FAIL = -20010;
    public final static int DECRYPT_FAIL = -20011;
    public final static int ERROR_START_FP_CAPTURE_THREAD_FAILED = -20012; //start Fingerprint capature thread failed
    public final static int ERROR_STOP_FP_CAPTURE_THREAD_FAILED = -20013;
    public final static int ERROR_INIT_FINGERVEIN_SERVICE_FAILED = -20014;
    public final static int SET_CORRECT_PARAMS_FAIL = -20015;     //set correct params fail
}
