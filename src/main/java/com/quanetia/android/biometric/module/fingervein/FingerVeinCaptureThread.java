/*
 * Runs a per-index capture loop against a FingerVeinSensor until cancelled. Each round sleeps 100
 * ms and captures fingerprint and vein images into fresh buffers. It sends them to the listener
 * registered for that index, then extracts templates through FingerVeinService and reports either
 * the templates or the error code. cancel sets a volatile flag and waits on a latch that the loop
 * counts down when it exits.
 */
package com.quanetia.android.biometric.module.fingervein;

import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class FingerVeinCaptureThread implements Runnable {

    private FingerVeinSensor fingerVeinSensor = null;

    private FingerVeinCaptureListener fingerVeinCaptureListener = null;
    private int index;
    /**
     * Written by the thread that calls cancel and read by the loop thread, so it is volatile and
     * each check sees the latest value.
     */
    private volatile boolean isCancel = false;
    /**
     * Count of one. It is released once, after the loop ends, which ends the wait in cancel.
     */
    private CountDownLatch countdownLatch = new CountDownLatch(1);

    public FingerVeinCaptureThread(FingerVeinSensor fingerVeinSensor, int index) {

        this.fingerVeinSensor = fingerVeinSensor;
        this.index = index;

        // The listener is looked up once, here. It must be registered under the same index before
        // this object is built; later registrations are not seen.
        this.fingerVeinCaptureListener = this.fingerVeinSensor
                .getFingerprintCaptureListenerList().get(
                        FingerVeinSensor.KEY_CAPTURE_LISTENER_PREFIX + index);
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public void run() {

        while (!this.isCancel) {

            // sleep the capture interval before each capture
            try {
                // An interrupt is only printed. The loop keeps going, and only isCancel ends it.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            try {
                // Buffers are sized from the dimensions read at open; for example, 256×360 gives
                // 92160 bytes. They are new each round, so listeners may keep them.
                byte[] fpImageData = new byte[this.fingerVeinSensor.getFpImgWidth() *
                    this.fingerVeinSensor.getFpImgHeight()];
                byte[] vpImageData = new byte[this.fingerVeinSensor.getVeinImgWidth() *
                        this.fingerVeinSensor.getVeinImgHeight()];

                // start capture image from fvsensor
                this.fingerVeinSensor.capture(this.index, fpImageData, vpImageData);

                // getFPSize is the size recorded by this round's capture, which resets it to 0
                // first.
                boolean bFPCaptured = false;
                if (this.fingerVeinSensor.getFPSize() > 0) {
                    bFPCaptured = true;
                }

                this.fingerVeinCaptureListener.captureOK(
                        (bFPCaptured) ? fpImageData : null, vpImageData);

                // The fingerprint template buffer holds 2048 bytes. The extracted length comes
                // back in fpTemplateLen, and listeners get only that many bytes.
                byte[] fpTemplate = new byte[2048];
                String[] vpTemplate = new String[1];
                int[] fpTemplateLen = new int[1];
                int[] vpQuality = new int[1];
                int ret = FingerVeinService.extractFvTemplate((bFPCaptured) ? fpImageData : null, vpImageData,
                        fpTemplate, fpTemplateLen, vpTemplate, vpQuality);

                // A nonzero code goes to extractError. The images were already delivered by
                // captureOK.
                if (ret != 0) {
                    this.fingerVeinCaptureListener.extractError(ret);
                } else {
                    this.fingerVeinCaptureListener.extractOK((bFPCaptured) ? Arrays.copyOf(fpTemplate, fpTemplateLen[0]) : null, vpTemplate[0]);
                }

            } catch (FingerVeinException e) {
                // A failed capture skips extraction for this round, and the loop continues.
                this.fingerVeinCaptureListener.captureError(e);
            }

        }
        countdownLatch.countDown();
    }

    public void cancel() {

        this.isCancel = true;
        try {
            // The wait is capped at 2 seconds. If run never started, or a capture takes longer,
            // cancel returns anyway.
            countdownLatch.await(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public boolean isCancel(){

        return isCancel;
    }
}
