package com.quanetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for tests and starts under Robolectric: camera frames, waiting on the main
 * looper for work done on other threads, the texts on a screen and a PNG of it.
 */
public class Host {

    /**
     * An NV21 frame of a grey scene; with a face, a skin coloured oval of half the frame's height
     * stands in its middle, leaning by tilt degrees.
     */
    public static byte[] faceFrame(int width, int height, boolean face, double tilt) {
        int[] argb = new int[width * height];
        double cx = width / 2.0, cy = height / 2.0, a = height / 6.0, b = height / 4.0;
        double sin = Math.sin(Math.toRadians(tilt)), cos = Math.cos(Math.toRadians(tilt));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double dx = x - cx, dy = y - cy;
                double u = dx * cos + dy * sin, v = -dx * sin + dy * cos;
                boolean inside = face && (u * u) / (a * a) + (v * v) / (b * b) <= 1;
                argb[y * width + x] = inside ? 0xffe0ac8c : 0xff506070;
            }
        }
        return nv21(argb, width, height);
    }

    /** ARGB pixels to an NV21 frame (BT.601, video range). */
    public static byte[] nv21(int[] argb, int width, int height) {
        byte[] out = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int c = argb[y * width + x];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((y & 1) == 0 && (x & 1) == 0) {
                    int i = width * height + (y >> 1) * width + x;
                    out[i] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                    out[i + 1] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    /** Feeds frame to camera's preview callback until done answers true (or 10 s pass). */
    public static boolean feedUntil(Camera camera, byte[] frame, Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame);
            if (waitFor(done, 100)) {
                return true;
            }
        }
        return false;
    }

    /** Runs the main looper until done answers true, for at most millis. */
    public static boolean waitFor(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** The texts shown in the activity's window, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen's texts and writes a PNG of it to target/NAME.png. */
    public static File show(Activity activity, String name) throws IOException {
        for (String text : texts(activity)) {
            System.out.println("[screen] " + text);
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/" + name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("[screen] picture: " + out.getAbsolutePath());
        return out;
    }
}
