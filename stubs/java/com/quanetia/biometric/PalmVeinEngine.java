/*
 * STAND-IN for the palm vein engine (native library zkpalmvein, whose JNI glue
 * stubs/native/zkpalmvein.c forwards ZKBioPalmVein's natives here). It reads grey pictures of a
 * palm lit from below: the hand bright, the background dark, the veins darker than the skin.
 * - extract: the hand is what is brighter than Otsu's threshold. The palm's centre is where the
 *   hand is widest (the peak of the distance to the background) and the ROI the square of that
 *   width around it (roi_x/roi_y: top left, top right, bottom right, bottom left). The 15 cut
 *   points (x/y) are where rays from the centre leave the hand, outside the picture where the hand
 *   runs out of it. The template is the vein map of the ROI: the cells of a GRID x GRID grid that
 *   are darker than the cells around them, Base64 coded. quality is the share of vein cells
 *   (100 from 15% up); below the detect quality threshold there is no template.
 * - verify: the share of the vein cells of both maps that lie on or beside a vein cell of the
 *   other, in percent, at the best shift of up to two cells.
 * - a template library per handle, in memory: dbSet, dbGet, dbReset, dbCount; dbIdentify gives the
 *   user whose templates score highest (identify_score) when the score reaches the base score.
 */
package com.quanetia.biometric;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PalmVeinEngine {

    private static final int GRID = 48;
    private static final int SHIFT = 2;
    private static final int MIN_PALM_RADIUS = 40;
    private static final int[] PARAMS = {
            ZKBioPalmVein.PARAM_MATCH_THRESHOLD, 65,
            ZKBioPalmVein.PARAM_MAX_IDENTIFY_THRESHOLD, 120,
            ZKBioPalmVein.PARAM_IDENTIFY_THRESHOLD, 82,
            ZKBioPalmVein.PARAM_DETECT_QUALITY_THRESHOLD, 30};

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, PalmVeinEngine> engines = new ConcurrentHashMap<>();

    private final int width, height;
    private final Map<String, String[]> library = new LinkedHashMap<>();

    private PalmVeinEngine(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static long init(int width, int height, String dbFile) {
        if (width <= 0 || height <= 0) {
            return 0;
        }
        long handle = nextHandle.getAndIncrement();
        engines.put(handle, new PalmVeinEngine(width, height));
        return handle;
    }

    public static void finish(long handle) {
        engines.remove(handle);
    }

    public static int getParem(long handle, int id) {
        for (int i = 0; i < PARAMS.length; i += 2) {
            if (PARAMS[i] == id) {
                return PARAMS[i + 1];
            }
        }
        return -1;
    }

    public static String extract(long handle, ZKBioPalmVein out, byte[] image, int flag) {
        PalmVeinEngine engine = engines.get(handle);
        return engine == null || image == null || image.length < engine.width * engine.height
                ? null : engine.extract(out, image);
    }

    public static int verify(long handle, String template1, String template2) {
        boolean[] a = decode(template1), b = decode(template2);
        return engines.containsKey(handle) && a != null && b != null ? score(a, b) : 0;
    }

    public static int dbCount(long handle) {
        PalmVeinEngine engine = engines.get(handle);
        if (engine == null) {
            return -1;
        }
        synchronized (engine.library) {
            int count = 0;
            for (String[] templates : engine.library.values()) {
                count += templates.length;
            }
            return count;
        }
    }

    public static int dbReset(long handle) {
        PalmVeinEngine engine = engines.get(handle);
        if (engine == null) {
            return -1;
        }
        synchronized (engine.library) {
            engine.library.clear();
        }
        return 0;
    }

    public static int dbSet(long handle, String name, String[] templates) {
        PalmVeinEngine engine = engines.get(handle);
        if (engine == null || name == null || templates == null) {
            return -1;
        }
        for (String template : templates) {
            if (decode(template) == null) {
                return -1;
            }
        }
        synchronized (engine.library) {
            engine.library.put(name, templates.clone());
        }
        return dbCount(handle);
    }

    public static String[] dbGet(long handle, String name) {
        PalmVeinEngine engine = engines.get(handle);
        if (engine == null) {
            return null;
        }
        synchronized (engine.library) {
            String[] templates = engine.library.get(name);
            return templates == null ? null : templates.clone();
        }
    }

    /** nMaxCount does not matter here: one user is answered at most. */
    public static String dbIdentify(long handle, ZKBioPalmVein out, String template, int baseScore, int maxCount) {
        PalmVeinEngine engine = engines.get(handle);
        boolean[] probe = decode(template);
        out.identify_score = 0;
        if (engine == null || probe == null) {
            return null;
        }
        String best = null;
        synchronized (engine.library) {
            for (Map.Entry<String, String[]> user : engine.library.entrySet()) {
                for (String stored : user.getValue()) {
                    int score = score(probe, decode(stored));
                    if (score > out.identify_score) {
                        out.identify_score = score;
                        best = user.getKey();
                    }
                }
            }
        }
        return out.identify_score >= baseScore ? best : null;
    }

    private String extract(ZKBioPalmVein out, byte[] image) {
        int w = width, h = height, n = w * h;
        int threshold = otsu(image, n);
        // chamfer distance to the background (3 a step, 4 a diagonal step); beyond the picture is background
        int[] dist = new int[n];
        for (int i = 0; i < n; i++) {
            dist[i] = (image[i] & 0xff) > threshold ? Integer.MAX_VALUE / 2 : 0;
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                if (dist[i] > 0) {
                    int d = Math.min(dist[i], (x > 0 ? dist[i - 1] : 0) + 3);
                    d = Math.min(d, (y > 0 ? dist[i - w] : 0) + 3);
                    d = Math.min(d, (x > 0 && y > 0 ? dist[i - w - 1] : 0) + 4);
                    dist[i] = Math.min(d, (x < w - 1 && y > 0 ? dist[i - w + 1] : 0) + 4);
                }
            }
        }
        int peak = 0;
        for (int y = h - 1; y >= 0; y--) {
            for (int x = w - 1; x >= 0; x--) {
                int i = y * w + x;
                if (dist[i] > 0) {
                    int d = Math.min(dist[i], (x < w - 1 ? dist[i + 1] : 0) + 3);
                    d = Math.min(d, (y < h - 1 ? dist[i + w] : 0) + 3);
                    d = Math.min(d, (x < w - 1 && y < h - 1 ? dist[i + w + 1] : 0) + 4);
                    dist[i] = Math.min(d, (x > 0 && y < h - 1 ? dist[i + w - 1] : 0) + 4);
                    peak = Math.max(peak, dist[i]);
                }
            }
        }
        if (peak < 3 * MIN_PALM_RADIUS) {
            return null;
        }
        long sumX = 0, sumY = 0, count = 0;
        for (int i = 0; i < n; i++) {
            if (dist[i] * 20L >= peak * 19L) {
                sumX += i % w;
                sumY += i / w;
                count++;
            }
        }
        int cx = (int) (sumX / count), cy = (int) (sumY / count), r = peak / 3;
        set(out.roi_x, cx - r, cx + r, cx + r, cx - r);
        set(out.roi_y, cy - r, cy - r, cy + r, cy + r);
        for (int k = 0; k < out.x.length && k < out.y.length; k++) {
            double a = 2 * Math.PI * k / out.x.length, dx = Math.sin(a), dy = -Math.cos(a);
            int px = cx, py = cy;
            for (int s = 1; ; s++) {
                int qx = (int) Math.round(cx + dx * s), qy = (int) Math.round(cy + dy * s);
                boolean inside = qx >= 0 && qx < w && qy >= 0 && qy < h;
                if (inside && dist[qy * w + qx] == 0) {
                    break;
                }
                px = qx;
                py = qy;
                if (!inside) {
                    break;
                }
            }
            out.x[k] = px;
            out.y[k] = py;
        }
        // the ROI's cells: the mean of their hand pixels (NaN: none)
        float[] cells = new float[GRID * GRID];
        double size = 2.0 * r / GRID;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                int x0 = (int) (cx - r + gx * size), x1 = (int) (cx - r + (gx + 1) * size);
                int y0 = (int) (cy - r + gy * size), y1 = (int) (cy - r + (gy + 1) * size);
                long sum = 0;
                int pixels = 0;
                for (int y = Math.max(y0, 0); y < Math.min(y1, h); y++) {
                    for (int x = Math.max(x0, 0); x < Math.min(x1, w); x++) {
                        if (dist[y * w + x] > 0) {
                            sum += image[y * w + x] & 0xff;
                            pixels++;
                        }
                    }
                }
                cells[gy * GRID + gx] = pixels == 0 ? Float.NaN : (float) sum / pixels;
            }
        }
        boolean[] veins = new boolean[GRID * GRID];
        int veinCells = 0, handCells = 0;
        for (int gy = 0; gy < GRID; gy++) {
            for (int gx = 0; gx < GRID; gx++) {
                float value = cells[gy * GRID + gx];
                if (Float.isNaN(value)) {
                    continue;
                }
                double sum = 0;
                int around = 0;
                for (int y = Math.max(gy - 3, 0); y <= Math.min(gy + 3, GRID - 1); y++) {
                    for (int x = Math.max(gx - 3, 0); x <= Math.min(gx + 3, GRID - 1); x++) {
                        if (!Float.isNaN(cells[y * GRID + x])) {
                            sum += cells[y * GRID + x];
                            around++;
                        }
                    }
                }
                handCells++;
                if (value < 0.9 * sum / around) {
                    veins[gy * GRID + gx] = true;
                    veinCells++;
                }
            }
        }
        out.quality = (int) Math.min(100, veinCells * 100L * 100 / (15L * handCells));
        if (out.quality < getParem(0, ZKBioPalmVein.PARAM_DETECT_QUALITY_THRESHOLD)) {
            return null;
        }
        byte[] bits = new byte[GRID * GRID / 8];
        for (int i = 0; i < veins.length; i++) {
            if (veins[i]) {
                bits[i >> 3] |= 1 << (i & 7);
            }
        }
        return Base64.getEncoder().encodeToString(bits);
    }

    private static void set(int[] array, int... values) {
        System.arraycopy(values, 0, array, 0, Math.min(values.length, array.length));
    }

    /** The grey level that best splits the picture into two classes (Otsu). */
    private static int otsu(byte[] image, int n) {
        long[] histogram = new long[256];
        long total = 0;
        for (int i = 0; i < n; i++) {
            histogram[image[i] & 0xff]++;
            total += image[i] & 0xff;
        }
        long below = 0, belowSum = 0;
        double best = -1;
        int threshold = 0;
        for (int t = 0; t < 255; t++) {
            below += histogram[t];
            belowSum += t * histogram[t];
            if (below == 0 || below == n) {
                continue;
            }
            double m0 = (double) belowSum / below, m1 = (double) (total - belowSum) / (n - below);
            double between = (double) below * (n - below) * (m0 - m1) * (m0 - m1);
            if (between > best) {
                best = between;
                threshold = t;
            }
        }
        return threshold;
    }

    private static boolean[] decode(String template) {
        try {
            byte[] bits = template == null ? null : Base64.getDecoder().decode(template);
            if (bits == null || bits.length != GRID * GRID / 8) {
                return null;
            }
            boolean[] veins = new boolean[GRID * GRID];
            for (int i = 0; i < veins.length; i++) {
                veins[i] = (bits[i >> 3] & (1 << (i & 7))) != 0;
            }
            return veins;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static int score(boolean[] a, boolean[] b) {
        boolean[] nearA = widen(a), nearB = widen(b);
        int total = 0;
        for (int i = 0; i < a.length; i++) {
            total += (a[i] ? 1 : 0) + (b[i] ? 1 : 0);
        }
        if (total == 0) {
            return 0;
        }
        int best = 0;
        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                int hits = 0;
                for (int y = Math.max(0, -dy); y < Math.min(GRID, GRID - dy); y++) {
                    for (int x = Math.max(0, -dx); x < Math.min(GRID, GRID - dx); x++) {
                        int i = y * GRID + x, j = (y + dy) * GRID + x + dx;
                        hits += (a[i] && nearB[j] ? 1 : 0) + (b[j] && nearA[i] ? 1 : 0);
                    }
                }
                best = Math.max(best, hits);
            }
        }
        return 100 * best / total;
    }

    /** The cells on or beside a vein cell. */
    private static boolean[] widen(boolean[] veins) {
        boolean[] near = new boolean[veins.length];
        for (int y = 0; y < GRID; y++) {
            for (int x = 0; x < GRID; x++) {
                if (veins[y * GRID + x]) {
                    for (int v = Math.max(y - 1, 0); v <= Math.min(y + 1, GRID - 1); v++) {
                        Arrays.fill(near, v * GRID + Math.max(x - 1, 0), v * GRID + Math.min(x + 1, GRID - 1) + 1, true);
                    }
                }
            }
        }
        return near;
    }
}
