/*
 * STAND-IN for the face detection engine (a native library the app does not ship here). It finds
 * faces as skin coloured regions of the BGR picture it is given: each large enough connected
 * region is a face, its bounding box the face rectangle, and its pose is read off the region's
 * shape (yaw and pitch from where its mass leans inside the box, roll from its main axis).
 */
package com.quanetia.biometric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public class ZKFaceDetectService {

    /** Regions smaller than this share of the picture are not faces. */
    private static final double MIN_FACE_SHARE = 0.01;
    /** The picture is examined on a grid of this step, in pixels. */
    private static final int STEP = 2;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, List<Face>> contexts = new HashMap<>();
    private static final Map<Long, Face> faces = new HashMap<>();

    private static class Face {
        int[] rect;
        float yaw, pitch, roll;
    }

    public static synchronized long createContext() {
        long handle = nextHandle.getAndIncrement();
        contexts.put(handle, new ArrayList<Face>());
        return handle;
    }

    public static synchronized int closeContext(long context) {
        List<Face> list = contexts.remove(context);
        if (list == null) {
            return -1;
        }
        faces.values().removeAll(list);
        return 0;
    }

    /**
     * Finds the faces of a width x height BGR picture; faceCount[0] gets their number. Returns 0,
     * or a negative code for an unknown context or a picture of the wrong size.
     */
    public static synchronized int detect(long context, byte[] bgr, int width, int height, Object reserved, int[] faceCount) {
        List<Face> found = contexts.get(context);
        if (found == null) {
            return -1;
        }
        if (bgr == null || width <= 0 || height <= 0 || bgr.length < width * height * 3) {
            return -2;
        }
        faces.values().removeAll(found);
        found.clear();

        int gw = width / STEP, gh = height / STEP;
        boolean[] skin = new boolean[gw * gh];
        for (int gy = 0; gy < gh; gy++) {
            for (int gx = 0; gx < gw; gx++) {
                int i = ((gy * STEP) * width + gx * STEP) * 3;
                skin[gy * gw + gx] = isSkin(bgr[i + 2] & 0xff, bgr[i + 1] & 0xff, bgr[i] & 0xff);
            }
        }
        boolean[] seen = new boolean[gw * gh];
        int[] stack = new int[gw * gh];
        int minCells = (int) (gw * gh * MIN_FACE_SHARE);
        for (int start = 0; start < skin.length; start++) {
            if (!skin[start] || seen[start]) {
                continue;
            }
            // flood fill one region, gathering its moments
            long n = 0, sx = 0, sy = 0, sxx = 0, syy = 0, sxy = 0;
            int minX = gw, minY = gh, maxX = -1, maxY = -1;
            int top = 0;
            stack[top++] = start;
            seen[start] = true;
            while (top > 0) {
                int c = stack[--top];
                int x = c % gw, y = c / gw;
                n++;
                sx += x;
                sy += y;
                sxx += (long) x * x;
                syy += (long) y * y;
                sxy += (long) x * y;
                minX = Math.min(minX, x);
                maxX = Math.max(maxX, x);
                minY = Math.min(minY, y);
                maxY = Math.max(maxY, y);
                int[] next = {x > 0 ? c - 1 : -1, x < gw - 1 ? c + 1 : -1, y > 0 ? c - gw : -1, y < gh - 1 ? c + gw : -1};
                for (int k : next) {
                    if (k >= 0 && skin[k] && !seen[k]) {
                        seen[k] = true;
                        stack[top++] = k;
                    }
                }
            }
            if (n < minCells || n < 4) {
                continue;
            }
            Face face = new Face();
            face.rect = new int[]{minX * STEP, minY * STEP, (maxX - minX + 1) * STEP, (maxY - minY + 1) * STEP};
            double cx = (double) sx / n, cy = (double) sy / n;
            double halfW = (maxX - minX + 1) / 2.0, halfH = (maxY - minY + 1) / 2.0;
            face.yaw = (float) (45.0 * (cx - (minX + maxX) / 2.0) / halfW);
            face.pitch = (float) (45.0 * (cy - (minY + maxY) / 2.0) / halfH);
            double mu20 = (double) sxx / n - cx * cx;
            double mu02 = (double) syy / n - cy * cy;
            double mu11 = (double) sxy / n - cx * cy;
            // angle of the main axis from the vertical, clockwise positive
            face.roll = (float) Math.toDegrees(0.5 * Math.atan2(-2 * mu11, mu02 - mu20));
            found.add(face);
        }
        faceCount[0] = found.size();
        return 0;
    }

    /** The face at index of the last detect of context, or 0 when there is none. */
    public static synchronized long getFaceContext(long context, int index) {
        List<Face> found = contexts.get(context);
        if (found == null || index < 0 || index >= found.size()) {
            return 0;
        }
        long handle = nextHandle.getAndIncrement();
        faces.put(handle, found.get(index));
        return handle;
    }

    public static synchronized int getFacePose(long faceContext, float[] yaw, float[] pitch, float[] roll) {
        Face face = faces.get(faceContext);
        if (face == null) {
            return -1;
        }
        yaw[0] = face.yaw;
        pitch[0] = face.pitch;
        roll[0] = face.roll;
        return 0;
    }

    /** x, y, width and height of the face in the detected picture. */
    public static synchronized int getFaceRect(long faceContext, int[] rect) {
        Face face = faces.get(faceContext);
        if (face == null) {
            return -1;
        }
        System.arraycopy(face.rect, 0, rect, 0, 4);
        return 0;
    }

    /** Skin tones in YCbCr (a common chrominance box), with enough light to see them. */
    private static boolean isSkin(int r, int g, int b) {
        double y = 0.299 * r + 0.587 * g + 0.114 * b;
        double cb = 128 - 0.168736 * r - 0.331264 * g + 0.5 * b;
        double cr = 128 + 0.5 * r - 0.418688 * g - 0.081312 * b;
        return y > 60 && cb >= 77 && cb <= 127 && cr >= 133 && cr <= 173;
    }
}
