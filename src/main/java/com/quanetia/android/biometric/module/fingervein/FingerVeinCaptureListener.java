/*
 * Receives each capture round's results: images first, then templates or failures. The fingerprint
 * arguments are null when no fingerprint was captured.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

public interface FingerVeinCaptureListener {


    void captureOK(byte[] fpImageData,  byte[] vpImageData);

    void captureError(FingerVeinException e);

    void extractOK(byte[] fpTemplate, String vpTemplate);

    void extractError(int errno);
}
