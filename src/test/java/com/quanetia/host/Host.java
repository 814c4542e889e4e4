package com.quanetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetia.ai.utils.AISharedPreferencesUtils;
import com.quanetia.stubs.FaceServer;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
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

    /**
     * A person in front of the camera: a face whose eyes, brows, mouth, moles and skin tone are
     * drawn from the seed, with a moustache (men), glasses, and forehead lines that come with age.
     */
    public static class Person {
        public final boolean man, glasses;
        public final int lines;
        private final double eyeX, eyeY, eyeR, brow, mouthY, mouthW;
        private final int skin;
        private final double[] moles = new double[28];

        public Person(long seed) {
            Random r = new Random(seed * 0x9E3779B97F4A7C15L);
            man = r.nextBoolean();
            glasses = r.nextBoolean();
            lines = r.nextInt(4);
            eyeX = 0.15 + 0.09 * r.nextDouble();
            eyeY = 0.35 + 0.13 * r.nextDouble();
            eyeR = 0.035 + 0.02 * r.nextDouble();
            brow = 0.01 + 0.02 * r.nextDouble();
            mouthY = 0.70 + 0.15 * r.nextDouble();
            mouthW = 0.08 + 0.14 * r.nextDouble();
            skin = 0xff000000 | (205 + r.nextInt(30)) << 16 | (150 + r.nextInt(30)) << 8 | (120 + r.nextInt(25));
            for (int i = 0; i < moles.length; i += 2) {
                do {
                    moles[i] = 0.1 + 0.8 * r.nextDouble();
                    moles[i + 1] = 0.1 + 0.8 * r.nextDouble();
                } while (Math.abs(moles[i] - 0.5) < 0.12 || Math.hypot(moles[i] - 0.5, moles[i + 1] - 0.5) > 0.38);
            }
        }

        /** The face upright in the middle of a grey w x h scene, ARGB; the face is 0.42 w wide. */
        public int[] picture(int w, int h) {
            int[] argb = new int[w * h];
            double a = 0.21 * w, b = 0.21 * h;
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    double dx = (x - w / 2.0) / a, dy = (y - h / 2.0) / b;
                    // u, v: place in the face's box, 0 to 1
                    double u = (dx + 1) / 2, v = (dy + 1) / 2, c = Math.abs(u - 0.5);
                    int colour = 0xff506070;
                    if (dx * dx + dy * dy <= 1) {
                        double e = Math.hypot(c - eyeX, (v - eyeY) * 1.3);
                        boolean dark = e < eyeR
                                || Math.abs(v - (eyeY - 0.07)) < brow && Math.abs(c - eyeX) < 0.06
                                || Math.abs(v - mouthY) < 0.02 && c < mouthW
                                || man && Math.abs(v - (mouthY - 0.07)) < 0.015 && c < 0.07
                                || glasses && (Math.abs(e - eyeR - 0.03) < 0.008 || Math.abs(v - eyeY) < 0.008 && c < eyeX)
                                || v > 0.08 && v < 0.26 && (v - 0.08) % 0.06 < 0.015 && (v - 0.08) / 0.06 < lines && c < 0.15;
                        for (int i = 0; i < moles.length; i += 2) {
                            dark |= Math.hypot(u - moles[i], v - moles[i + 1]) < 0.03;
                        }
                        colour = dark ? 0xff302020 : skin;
                    }
                    argb[y * w + x] = colour;
                }
            }
            return argb;
        }

        /** A back camera frame of the person (NV21, landscape): turned 90 degrees it shows them upright. */
        public byte[] frame(int width, int height) {
            int[] upright = picture(height, width);
            int[] raw = new int[width * height];
            for (int sy = 0; sy < height; sy++) {
                for (int sx = 0; sx < width; sx++) {
                    raw[sy * width + sx] = upright[sx * height + height - 1 - sy];
                }
            }
            return nv21(raw, width, height);
        }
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

    /** Gives the host a back camera (id 0) and a front camera (id 1). */
    public static void installCameras() {
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Creates the surface of each SurfaceView under view, as a window does when it shows them. */
    public static void createSurfaces(View view) {
        if (view instanceof SurfaceView) {
            ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) view).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
                callback.surfaceCreated(holder);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Starts the face server stand-in on a free port and points the app's online address at it. */
    public static int startFaceServer(Context context) throws IOException {
        int port = FaceServer.start(0);
        AISharedPreferencesUtils.setOnlineAddress(context, "http://127.0.0.1:" + port);
        return port;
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
