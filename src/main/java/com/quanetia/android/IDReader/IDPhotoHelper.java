package com.quanetia.android.IDReader;

import android.graphics.Bitmap;

/**
 * The ID card photo: WLTService.wlt2Bmp decodes it to 102 x 126 pixels of 3 bytes each, blue,
 * green, red, rows from the top (38556 bytes).
 */
public class IDPhotoHelper {
    public static final int PHOTO_WIDTH = 102;
    public static final int PHOTO_HEIGHT = 126;

    /**
     * null when the buffer is shorter than a whole photo.
     */
    public static Bitmap Bgr2Bitmap(byte[] bgr) {
        if (bgr == null || bgr.length < PHOTO_WIDTH * PHOTO_HEIGHT * 3) {
            return null;
        }
        int[] colors = new int[PHOTO_WIDTH * PHOTO_HEIGHT];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = 0xFF000000 | ((bgr[i * 3 + 2] & 0xFF) << 16) | ((bgr[i * 3 + 1] & 0xFF) << 8) | (bgr[i * 3] & 0xFF);
        }
        return Bitmap.createBitmap(colors, PHOTO_WIDTH, PHOTO_HEIGHT, Bitmap.Config.ARGB_8888);
    }
}
