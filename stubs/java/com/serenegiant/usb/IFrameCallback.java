/*
 * STAND-IN for the UVC camera library (com.serenegiant.usb): receives the frames of a started
 * UVCCamera.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    /** One frame, from position 0 to its limit; the camera fills the same buffer again later. */
    void onFrame(ByteBuffer frame);
}
