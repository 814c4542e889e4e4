/*
 * STAND-IN for the UVC camera library's camera (com.serenegiant.usb). It opens the connected
 * device with the vendor and product ids asked for and, once capture starts, hands a grey frame
 * of 640x480 bytes (480 columns by 640 rows: the camera stands on its side) to the frame
 * callback every FRAME_MILLIS. Each frame is a picture seen through the camera's lens (a slight
 * barrel distortion, which ZKBioPalmVeinDistort takes out again): the pictures are the image
 * files (binary PGM, any size, stretched to the frame) that the system property
 * stubs.palm.frames names, separated by the path separator, taken in turn and read again when
 * they change. With no file named the camera sees darkness.
 */
package com.serenegiant.usb;

import android.hardware.usb.UsbDevice;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class UVCCamera {

    public static final String FRAMES_PROPERTY = "stubs.palm.frames";
    /** The frame: 640x480 pixels, stored as 480 columns by 640 rows. */
    private static final int COLUMNS = 480, ROWS = 640;
    private static final long FRAME_MILLIS = 50;
    /** Barrel distortion of the lens: a point at radius r (1 = half the diagonal) shows at r(1 - K r^2). */
    private static final double LENS_K = 0.04;

    private static final Map<String, Picture> pictures = new HashMap<>();

    private USBMonitor.UsbControlBlock mCtrlBlock;
    private IFrameCallback mCallback;
    private boolean mSized;
    private Thread mCapture;

    private static class Picture {
        long modified;
        int width, height;
        byte[] pixels;
    }

    /** Returns the index of the opened camera, or -1 when the device is not the one asked for. */
    public synchronized int open(USBMonitor.UsbControlBlock ctrlBlock, int productId, int vendorId) {
        UsbDevice device = ctrlBlock.getDevice();
        if (device.getVendorId() != vendorId || device.getProductId() != productId) {
            return -1;
        }
        mCtrlBlock = ctrlBlock;
        return 0;
    }

    public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mCallback = callback;
    }

    /** The camera offers 640x480 only. */
    public synchronized void setPictureSize(int width, int height, int index) {
        if (mCtrlBlock == null || index != 0 || width != ROWS || height != COLUMNS) {
            throw new IllegalArgumentException("unsupported picture size " + width + "x" + height);
        }
        mSized = true;
    }

    public synchronized void startCapture(int index) {
        if (mCtrlBlock == null || !mSized || index != 0 || mCapture != null) {
            return;
        }
        mCapture = new Thread(new Runnable() {
            @Override
            public void run() {
                capture();
            }
        }, "UVCCamera");
        mCapture.start();
    }

    public void stopCapture(int index) {
        Thread capture;
        synchronized (this) {
            capture = mCapture;
            mCapture = null;
        }
        if (capture != null && capture != Thread.currentThread()) {
            capture.interrupt();
            try {
                capture.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void close(int index) {
        stopCapture(index);
        synchronized (this) {
            mCtrlBlock = null;
            mSized = false;
        }
    }

    public void destroy() {
        close(0);
        synchronized (this) {
            mCallback = null;
        }
    }

    public synchronized int irDetctionInit() {
        return mCtrlBlock != null ? 0 : -1;
    }

    /** The infrared presence detection light; the frames do not depend on it. */
    public synchronized int setInfrared(int on) {
        return mCtrlBlock != null ? 0 : -1;
    }

    private void capture() {
        ByteBuffer frame = ByteBuffer.allocateDirect(COLUMNS * ROWS);
        byte[] pixels = new byte[COLUMNS * ROWS];
        for (int n = 0; ; n++) {
            String setting = System.getProperty(FRAMES_PROPERTY, "");
            String[] files = setting.isEmpty() ? new String[0] : setting.split(File.pathSeparator);
            Picture picture = files.length == 0 ? null : picture(files[n % files.length]);
            look(picture, pixels);
            IFrameCallback callback;
            synchronized (this) {
                if (mCapture != Thread.currentThread()) {
                    return;
                }
                callback = mCallback;
            }
            if (callback != null) {
                frame.clear();
                frame.put(pixels);
                frame.flip();
                callback.onFrame(frame);
            }
            try {
                Thread.sleep(FRAME_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The frame the lens makes of picture (darkness for none). */
    private static void look(Picture picture, byte[] frame) {
        double cx = (COLUMNS - 1) / 2.0, cy = (ROWS - 1) / 2.0, half = Math.hypot(cx, cy);
        for (int y = 0, i = 0; y < ROWS; y++) {
            for (int x = 0; x < COLUMNS; x++, i++) {
                byte value = 0;
                if (picture != null) {
                    double dx = (x - cx) / half, dy = (y - cy) / half, f = 1 + LENS_K * (dx * dx + dy * dy);
                    int px = (int) Math.round((cx + dx * f * half) * picture.width / COLUMNS);
                    int py = (int) Math.round((cy + dy * f * half) * picture.height / ROWS);
                    if (px >= 0 && px < picture.width && py >= 0 && py < picture.height) {
                        value = picture.pixels[py * picture.width + px];
                    }
                }
                frame[i] = value;
            }
        }
    }

    /** The picture in a binary PGM file (P5, 8 bits), read again when the file changes; null when unreadable. */
    private static Picture picture(String path) {
        File file = new File(path);
        synchronized (pictures) {
            Picture picture = pictures.get(path);
            if (picture != null && picture.modified == file.lastModified()) {
                return picture;
            }
            try (InputStream in = new FileInputStream(file)) {
                DataInputStream data = new DataInputStream(in);
                picture = new Picture();
                picture.modified = file.lastModified();
                if (!"P5".equals(token(data))) {
                    return null;
                }
                picture.width = Integer.parseInt(token(data));
                picture.height = Integer.parseInt(token(data));
                token(data);
                picture.pixels = new byte[picture.width * picture.height];
                data.readFully(picture.pixels);
                pictures.put(path, picture);
                return picture;
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }
    }

    private static String token(InputStream in) throws IOException {
        StringBuilder token = new StringBuilder();
        for (int c = in.read(); c >= 0; c = in.read()) {
            if (!Character.isWhitespace(c)) {
                token.append((char) c);
            } else if (token.length() > 0) {
                break;
            }
        }
        return token.toString();
    }
}
