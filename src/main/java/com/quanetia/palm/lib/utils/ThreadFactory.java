/*
 * Starts named threads at normal priority, appending a hex counter to each name. The counter is
 * shared static state, and the synchronized three-argument method is the only place it changes.
 */
package com.quanetia.palm.lib.utils;

public final class ThreadFactory {
    public static final String TAG = ThreadFactory.class.getName();
    /**
     * Starts at Integer.MAX_VALUE, so the first increment wraps to Integer.MIN_VALUE and the first
     * suffix is 80000000, then 80000001.
     */
    private static int curThreadId = Integer.MAX_VALUE;

    private ThreadFactory() {
    }

    public static void startNewThread(String name, Runnable runnable) {
        startNewThread(name, runnable, Thread.NORM_PRIORITY);
    }

    private static synchronized void startNewThread(String name, Runnable runnable, int priority) {
        Thread thread = new Thread(runnable);
        name += "-" + Integer.toHexString(++curThreadId);
        thread.setName(name);
        thread.setPriority(priority);
        thread.start();
    }
}
