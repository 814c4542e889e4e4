/*
 * Java entry points into the two native libraries that drive the sensor, loaded once when the
 * class is first used, zksensorcore before zkfvcap. The other methods work on the handle that
 * openDevice returns, and a handle of 0 means the open failed.
 */
package com.quanetia.android.biometric;

public class ZKFVCap {
    static {
        System.loadLibrary("zksensorcore");
        System.loadLibrary("zkfvcap");
    }

    public static native long openDevice(Object  objUSBHOSTAPI);

    public static native int closeDevice(long hDevice);

    public static native int capture(long hDevice, byte[] arrCapturedImg, int maxLen);

    /**
     * pFPImgLen and pFVImgLen are one-element arrays that the caller fills with the buffer lengths
     * and then reads back as the captured sizes.
     */
    public static native int captureEx(long hDevice, byte[] arrFPImgData, int[] pFPImgLen,
                                       byte[] arrFVImgData, int[] pFVImgLen);

    public static native int setParameter(long hDevice, int nParamCode, byte[] paramValue,
                                          int size);

    public static native int getParameter(long hDevice, int nParamCode, byte[] paramValue, int[] pSize);
}
