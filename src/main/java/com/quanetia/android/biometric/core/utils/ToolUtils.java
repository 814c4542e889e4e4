package com.quanetia.android.biometric.core.utils;

import android.graphics.Bitmap;

/**
 * Picture helpers of the device modules.
 */
public class ToolUtils {

    /**
     * A bitmap of the first width x height bytes of a grey picture (one byte a pixel, row by row).
     */
    public static Bitmap renderCroppedGreyScaleBitmap(byte[] data, int width, int height) {
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int grey = data[i] & 0xff;
            pixels[i] = 0xff000000 | (grey << 16) | (grey << 8) | grey;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
