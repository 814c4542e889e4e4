/*
 * Listener with one method receiving each palm frame as a ByteBuffer.
 */
package com.quanetia.palm.lib.callback;

import java.nio.ByteBuffer;

public interface PalmCallback {
    void onPalmFrame(ByteBuffer palmFrame);
}
