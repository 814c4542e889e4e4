/*
 * STAND-IN for the finger vein algorithm library (libzkfv, the natives of ZKBioFV), reached
 * through the JNI glue in stubs/native/zkfv.c. A template is the vein map of the picture: pixels
 * darker than their neighbourhood inside the finger, counted on an 8 x 8 pixel grid (one hex digit
 * a cell). Two templates score by the correlation of their maps at the best small shift (0..100);
 * the template library keeps each user's templates in memory.
 */
package stubs.finger;

import com.quanetia.biometric.ZKBioFV;

import java.util.LinkedHashMap;
import java.util.Map;

public class VeinEngine {

    private static final int CELL = 8;
    /** Cells to shift either way when matching. */
    private static final int SHIFT = 2;

    private static int width, height;
    /** ZKBioFV.PARAM_MATCH_THRESHOLD, PARAM_MAX_IDENTIFY_THRESHOLD, PARAM_IDENTIFY_THRESHOLD */
    private static final int[] DEFAULT_PARAMS = {0, 50, 100, 60};
    private static int[] params = DEFAULT_PARAMS.clone();
    private static final Map<String, String[]> library = new LinkedHashMap<>();

    public static synchronized long init(ZKBioFV fv, int w, int h, String dbFile) {
        if (w <= 0 || h <= 0) {
            return 0;
        }
        width = w;
        height = h;
        params = DEFAULT_PARAMS.clone();
        return 1;
    }

    /** The picture's template, or null (lastError set) when it shows no finger or no veins. */
    public static String extract(ZKBioFV fv, byte[] image) {
        int w = width, h = height;
        if (image == null || image.length < w * h) {
            fv.lastError = -2;
            return null;
        }
        // sums over the picture for 15 x 15 neighbourhood means
        long[] sums = new long[(w + 1) * (h + 1)];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                sums[(y + 1) * (w + 1) + x + 1] = (image[y * w + x] & 0xff) + sums[y * (w + 1) + x + 1]
                        + sums[(y + 1) * (w + 1) + x] - sums[y * (w + 1) + x];
            }
        }
        int gw = w / CELL, gh = h / CELL, finger = 0, veins = 0;
        int[] counts = new int[gw * gh];
        for (int y = 0; y < gh * CELL; y++) {
            for (int x = 0; x < gw * CELL; x++) {
                int p = image[y * w + x] & 0xff;
                if (p < 90) {
                    continue;
                }
                finger++;
                int x0 = Math.max(0, x - 7), y0 = Math.max(0, y - 7), x1 = Math.min(w, x + 8), y1 = Math.min(h, y + 8);
                long sum = sums[y1 * (w + 1) + x1] - sums[y0 * (w + 1) + x1] - sums[y1 * (w + 1) + x0] + sums[y0 * (w + 1) + x0];
                if (p < sum / ((x1 - x0) * (y1 - y0)) - 12) {
                    // each cell counts the vein pixels of its own and half its neighbours' area
                    for (int cy = (y - CELL / 2) / CELL; cy <= (y + CELL / 2) / CELL; cy++) {
                        for (int cx = (x - CELL / 2) / CELL; cx <= (x + CELL / 2) / CELL; cx++) {
                            if (cx >= 0 && cy >= 0 && cx < gw && cy < gh) {
                                counts[cy * gw + cx]++;
                            }
                        }
                    }
                    veins++;
                }
            }
        }
        if (finger * 5 < w * h || veins * 100 < finger) {
            fv.lastError = -1;
            return null;
        }
        StringBuilder template = new StringBuilder().append(gw).append('x').append(gh).append(':');
        for (int count : counts) {
            template.append(Character.forDigit(Math.min(15, count * 16 / (4 * CELL * CELL)), 16));
        }
        fv.quality = Math.min(100, veins * 400 / finger);
        return template.toString();
    }

    public static int verify(ZKBioFV fv, String t1, String t2) {
        int[] a = cells(t1), b = cells(t2);
        if (a == null || b == null || a.length != b.length || a[0] != b[0]) {
            return 0;
        }
        int gw = a[0], gh = (a.length - 1) / gw;
        double best = 0;
        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                double sa = 0, sb = 0, saa = 0, sbb = 0, sab = 0;
                int n = 0;
                for (int y = Math.max(0, -dy); y < Math.min(gh, gh - dy); y++) {
                    for (int x = Math.max(0, -dx); x < Math.min(gw, gw - dx); x++) {
                        int p = a[1 + y * gw + x], q = b[1 + (y + dy) * gw + x + dx];
                        sa += p;
                        sb += q;
                        saa += p * p;
                        sbb += q * q;
                        sab += p * q;
                        n++;
                    }
                }
                double cov = sab - sa * sb / n, va = saa - sa * sa / n, vb = sbb - sb * sb / n;
                if (va > 0 && vb > 0) {
                    best = Math.max(best, cov / Math.sqrt(va * vb));
                }
            }
        }
        // unrelated vein maps correlate up to about 0.6 at their best shift; one finger's reach 0.8 and more
        return (int) Math.max(0, Math.round((best - 0.3) / 0.7 * 100));
    }

    public static synchronized int dbReset(ZKBioFV fv) {
        library.clear();
        return 0;
    }

    public static synchronized int dbDel(ZKBioFV fv, String name) {
        library.remove(name);
        return library.size();
    }

    /** 1 when the user's templates are kept, 0 when they are not usable. */
    public static synchronized int dbSet(ZKBioFV fv, String name, String[] templates) {
        for (String template : templates) {
            if (cells(template) == null) {
                return 0;
            }
        }
        library.put(name, templates.clone());
        return 1;
    }

    public static synchronized String[] dbGet(ZKBioFV fv, String name) {
        String[] templates = library.get(name);
        return templates == null ? null : templates.clone();
    }

    /** The user whose templates score best, when that score reaches baseScore (identify_score set). */
    public static synchronized String dbIdentify(ZKBioFV fv, String template, int baseScore, int maxCount) {
        String best = null;
        int bestScore = 0;
        for (Map.Entry<String, String[]> user : library.entrySet()) {
            for (String stored : user.getValue()) {
                int score = verify(fv, template, stored);
                if (score > bestScore) {
                    best = user.getKey();
                    bestScore = score;
                }
            }
        }
        fv.identify_score = bestScore;
        return bestScore >= baseScore ? best : null;
    }

    public static synchronized int getParem(ZKBioFV fv, int i) {
        return i > 0 && i < params.length ? params[i] : -1;
    }

    public static synchronized int setParam(ZKBioFV fv, int i, int value) {
        if (i <= 0 || i >= params.length) {
            return -1;
        }
        params[i] = value;
        return 0;
    }

    /** {grid width, cell values...}, or null when text is no template. */
    private static int[] cells(String text) {
        int x = text == null ? -1 : text.indexOf('x'), colon = text == null ? -1 : text.indexOf(':');
        if (x <= 0 || colon <= x) {
            return null;
        }
        int gw = Integer.parseInt(text.substring(0, x)), gh = Integer.parseInt(text.substring(x + 1, colon));
        if (text.length() != colon + 1 + gw * gh) {
            return null;
        }
        int[] cells = new int[1 + gw * gh];
        cells[0] = gw;
        for (int i = 0; i < gw * gh; i++) {
            cells[1 + i] = Character.digit(text.charAt(colon + 1 + i), 16);
        }
        return cells;
    }
}
