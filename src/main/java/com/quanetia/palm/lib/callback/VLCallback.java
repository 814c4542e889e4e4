/*
 * Listener with one method receiving a byte array and a brightness flag.
 */
package com.quanetia.palm.lib.callback;

public interface VLCallback {
    void onVLData(byte[] VLData, boolean IsBrightness);
}
