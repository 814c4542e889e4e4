package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.core.device.BiometricInterface;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

/**
 * Device operations are addressed by index.
 */
interface FingerVeinInterface extends BiometricInterface {

    /**
     * Open.
     *
     * @param index the index
     * @throws FingerVeinException FingerVeinException
     * @see BiometricInterface#open(int)
     */
    void open(int index) throws FingerVeinException;

    /**
     * Close.
     *
     * @param index the index
     * @throws FingerVeinException FingerVeinException
     * @see BiometricInterface#close(int)
     */
    void close(int index) throws FingerVeinException;

    /**
     * Destroy.
     * @see BiometricInterface#destroy()
     */
    void destroy();

    /**
     * Sets the FingerVeinCaptureListener listener.
     *
     * @param index the index
     * @param listener the listener
     */
    void setFingerVeinCaptureListener(int index, final FingerVeinCaptureListener listener);

    /**
     * Start capture.
     *
     * @param index the index
     * @throws FingerVeinException the finger vein exception
     */
    void startCapture(int index) throws FingerVeinException;

    /**
     * Stop capture.
     *
     * @param index the index
     * @throws FingerVeinException the finger vein exception
     */
    void stopCapture(int index) throws FingerVeinException;

}
