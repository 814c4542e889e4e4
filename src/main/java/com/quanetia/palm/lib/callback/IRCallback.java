/*
 * Listener with one method receiving a byte array and a brightness flag.
 */
package com.quanetia.palm.lib.callback;

public interface IRCallback {
    void onIRData(byte[] IRData, boolean IsBrightness);
}
