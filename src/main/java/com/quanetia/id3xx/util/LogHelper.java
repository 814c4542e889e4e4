/*
 * Routes log messages to android.util.Log under one tag, letting each call through only when the
 * static level is below a threshold chosen per method.
 */
package com.quanetia.id3xx.util;

public class LogHelper {

    private static final String TAG = "id300";
    private static int level = android.util.Log.DEBUG;

    public static void v(String msg) {
        // With level fixed at DEBUG this test is never true, so verbose messages are dropped while
        // d, i, w and e all pass.
        if (level < android.util.Log.DEBUG) {
            android.util.Log.v(TAG, msg);
        }
    }

    public static void d(String msg) {
        if (level < android.util.Log.INFO) {
            android.util.Log.d(TAG, msg);
        }
    }

    public static void e(String msg) {
        if (level < android.util.Log.ASSERT) {
            android.util.Log.e(TAG, msg);
        }
    }

    public static void w(String msg) {
        if (level < android.util.Log.WARN) {
            android.util.Log.w(TAG, msg);
        }
    }

    public static void i(String msg) {
        if (level < android.util.Log.WARN) {
            android.util.Log.i(TAG, msg);
        }
    }

    /**
     * Logs with no level check.
     */
    public static void printStackTrace(Throwable tr) {
        android.util.Log.e(TAG, android.util.Log.getStackTraceString(tr));
    }

    public static int getLevel() {
        return level;
    }

    // the level is fixed; calls are ignored
    public static void setLevel(int level) {
    }

}
