package com.quanetia.android.biometric.device.utils;

import android.graphics.Bitmap;

/**
 * Conversions of camera frames (YUV 4:2:0 with interleaved V/U, the NV21 layout the camera
 * delivers) and grey images. Every method writes into the buffer the caller gives.
 */
public class ImageUtils {

    /**
     * Rotates an NV21 frame of width x height clockwise by 0, 90, 180 or 270 degrees into dst, and
     * mirrors the result left to right when mirror is set. After 90 or 270 the frame is height
     * wide.
     */
    public static void rotateNV21(byte[] src, byte[] dst, int width, int height, int degrees, boolean mirror) {
        boolean swap = degrees == 90 || degrees == 270;
        int outW = swap ? height : width;
        int outH = swap ? width : height;
        int frameSize = width * height;
        for (int y = 0; y < outH; y++) {
            for (int x = 0; x < outW; x++) {
                int[] s = sourcePoint(mirror ? outW - 1 - x : x, y, width, height, degrees);
                dst[y * outW + x] = src[s[1] * width + s[0]];
            }
        }
        // one V/U pair covers 2x2 pixels: the chroma plane is rotated as a half size image of pairs
        int cw = width / 2, ch = height / 2;
        int outCw = outW / 2, outCh = outH / 2;
        for (int y = 0; y < outCh; y++) {
            for (int x = 0; x < outCw; x++) {
                int[] s = sourcePoint(mirror ? outCw - 1 - x : x, y, cw, ch, degrees);
                int from = frameSize + (s[1] * cw + s[0]) * 2;
                int to = frameSize + (y * outCw + x) * 2;
                dst[to] = src[from];
                dst[to + 1] = src[from + 1];
            }
        }
    }

    /** The point of a width x height source that lands on (x, y) of the rotated output. */
    private static int[] sourcePoint(int x, int y, int width, int height, int degrees) {
        switch (degrees) {
            case 90:
                return new int[]{y, height - 1 - x};
            case 180:
                return new int[]{width - 1 - x, height - 1 - y};
            case 270:
                return new int[]{width - 1 - y, x};
            default:
                return new int[]{x, y};
        }
    }

    /** NV21 to packed BGR, three bytes a pixel. */
    public static void YUV420sp2BGR(byte[] yuv, byte[] bgr, int width, int height) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = nv21ToArgb(yuv, frameSize, width, x, y);
                int i = (y * width + x) * 3;
                bgr[i] = (byte) argb;
                bgr[i + 1] = (byte) (argb >> 8);
                bgr[i + 2] = (byte) (argb >> 16);
            }
        }
    }

    /** The camera's YUV 4:2:0 frame to ARGB_8888 pixels, one int a pixel. */
    public static void YUV420p2RGB8888(byte[] yuv, int[] rgb, int width, int height) {
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                rgb[y * width + x] = nv21ToArgb(yuv, frameSize, width, x, y);
            }
        }
    }

    public static Bitmap yuvImage2Bitmap(byte[] yuv, int width, int height) {
        int[] argb = new int[width * height];
        YUV420p2RGB8888(yuv, argb, width, height);
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    /** Rotates a grey image of width x height 90 degrees clockwise; dst is height wide. */
    public static void luminanceRotate90(byte[] src, byte[] dst, int width, int height) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dst[x * height + (height - 1 - y)] = src[y * width + x];
            }
        }
    }

    /** BT.601 video range YUV of one pixel to opaque ARGB. */
    private static int nv21ToArgb(byte[] yuv, int frameSize, int width, int x, int y) {
        int lum = Math.max((yuv[y * width + x] & 0xff) - 16, 0);
        int uv = frameSize + (y >> 1) * width + (x & ~1);
        int v = (yuv[uv] & 0xff) - 128;
        int u = (yuv[uv + 1] & 0xff) - 128;
        int c = 1192 * lum;
        int r = clamp((c + 1634 * v) >> 10);
        int g = clamp((c - 833 * v - 400 * u) >> 10);
        int b = clamp((c + 2066 * u) >> 10);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
