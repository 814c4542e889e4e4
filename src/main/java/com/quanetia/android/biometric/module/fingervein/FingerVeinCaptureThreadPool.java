package com.quanetia.android.biometric.module.fingervein;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The running capture threads, one for each sensor and index.
 */
public class FingerVeinCaptureThreadPool {

    private static final Map<String, FingerVeinCaptureThread> threads = new HashMap<>();

    private static String key(FingerVeinSensor fingerVeinSensor, int index) {
        return System.identityHashCode(fingerVeinSensor) + "." + index;
    }

    /** Starts capturing on the sensor's index, unless it already is. */
    public static synchronized void start(FingerVeinSensor fingerVeinSensor, int index) {
        String key = key(fingerVeinSensor, index);
        if (!threads.containsKey(key)) {
            FingerVeinCaptureThread captureThread = new FingerVeinCaptureThread(fingerVeinSensor, index);
            threads.put(key, captureThread);
            Thread thread = new Thread(captureThread, "FingerVeinCapture-" + key);
            thread.setDaemon(true);
            thread.start();
        }
    }

    /** Stops capturing on the sensor's index and waits for the thread to end. */
    public static synchronized void cancel(FingerVeinSensor fingerVeinSensor, int index) {
        FingerVeinCaptureThread captureThread = threads.remove(key(fingerVeinSensor, index));
        if (captureThread != null) {
            captureThread.cancel();
        }
    }

    /** Stops every capture thread. */
    public static synchronized void destroy() {
        for (Iterator<FingerVeinCaptureThread> it = threads.values().iterator(); it.hasNext(); ) {
            it.next().cancel();
            it.remove();
        }
    }
}
