package com.quanetia.android.IDReader;

/**
 * Stand-in for the ID card photo codec (a native library on a real device). It decodes the photo
 * field in the plain encoding that the reader stand-in IDCardReaderDevice writes: width and height
 * (one byte each), a palette of 4 colours (blue, green, red), then one 2-bit palette index a pixel,
 * four to a byte, high bits first, rows from the top. The picture is scaled to the 102 x 126 BGR
 * buffer that IDPhotoHelper.Bgr2Bitmap turns into a Bitmap.
 */
public class WLTService {
    public static final int imgLength = IDPhotoHelper.PHOTO_WIDTH * IDPhotoHelper.PHOTO_HEIGHT * 3;
    static final int PALETTE = 2;
    static final int PIXELS = PALETTE + 4 * 3;

    /** 1 on success, 0 when the photo field is not one this codec wrote or bmp is too short. */
    public static int wlt2Bmp(byte[] wlt, byte[] bmp) {
        if (wlt == null || bmp == null || bmp.length < imgLength || wlt.length < PIXELS) {
            return 0;
        }
        int w = wlt[0] & 0xFF, h = wlt[1] & 0xFF;
        if (w == 0 || h == 0 || wlt.length < PIXELS + (w * h + 3) / 4) {
            return 0;
        }
        for (int y = 0; y < IDPhotoHelper.PHOTO_HEIGHT; y++) {
            for (int x = 0; x < IDPhotoHelper.PHOTO_WIDTH; x++) {
                int i = (y * h / IDPhotoHelper.PHOTO_HEIGHT) * w + x * w / IDPhotoHelper.PHOTO_WIDTH;
                int index = (wlt[PIXELS + i / 4] >> (6 - i % 4 * 2)) & 3;
                System.arraycopy(wlt, PALETTE + index * 3, bmp, (y * IDPhotoHelper.PHOTO_WIDTH + x) * 3, 3);
            }
        }
        return 1;
    }
}
