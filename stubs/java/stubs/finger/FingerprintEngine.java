/*
 * STAND-IN for the fingerprint algorithm library (libzkfinger10crypto), reached through the JNI
 * glue in stubs/native/zkfinger10crypto.c. A template is the ridge orientation field of the print:
 * one byte a 16 x 16 pixel block (0..179 degrees, 255 where the block holds no ridges), after two
 * bytes giving the grid's width and height. Two templates score by how well their fields agree at
 * the best small shift (0 for another finger, up to 100); the store keeps templates by id.
 */
package stubs.finger;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FingerprintEngine {

    static final int BLOCK = 16;
    static final int EMPTY = 255;
    private static final int MAX_TEMPLATE = 2048;
    /** Blocks to shift either way when matching. */
    private static final int SHIFT = 2;

    private static final Map<String, byte[]> store = new LinkedHashMap<>();

    public static synchronized int init(int[] maxTemplateSize) {
        if (maxTemplateSize != null && maxTemplateSize.length > 0) {
            maxTemplateSize[0] = MAX_TEMPLATE;
        }
        return 0;
    }

    public static int version(byte[] out) {
        return put("orientation-field stand-in 1.0", out);
    }

    public static synchronized int clear() {
        store.clear();
        return 0;
    }

    /** Fills template and length[0]; answers the template's length, or -1 when no print is seen. */
    public static int extract(byte[] image, int w, int h, byte[] template, int[] length) {
        int gw = w / BLOCK, gh = h / BLOCK, found = 0;
        if (image == null || image.length < w * h || template.length < 2 + gw * gh) {
            return -1;
        }
        template[0] = (byte) gw;
        template[1] = (byte) gh;
        for (int by = 0; by < gh; by++) {
            for (int bx = 0; bx < gw; bx++) {
                double gxx = 0, gyy = 0, gxy = 0, sum = 0, sq = 0;
                for (int y = by * BLOCK; y < by * BLOCK + BLOCK; y++) {
                    for (int x = bx * BLOCK; x < bx * BLOCK + BLOCK; x++) {
                        int p = image[y * w + x] & 0xff;
                        sum += p;
                        sq += p * p;
                        if (x == 0 || y == 0 || x == w - 1 || y == h - 1) {
                            continue;
                        }
                        double gx = (image[y * w + x + 1] & 0xff) - (image[y * w + x - 1] & 0xff);
                        double gy = (image[(y + 1) * w + x] & 0xff) - (image[(y - 1) * w + x] & 0xff);
                        gxx += gx * gx;
                        gyy += gy * gy;
                        gxy += gx * gy;
                    }
                }
                double n = BLOCK * BLOCK, sd = Math.sqrt(Math.max(0, sq / n - (sum / n) * (sum / n)));
                double coherence = Math.hypot(gxx - gyy, 2 * gxy) / Math.max(1, gxx + gyy);
                int cell = EMPTY;
                if (sd > 20 && coherence > 0.3) {
                    // the ridges run across the main gradient direction
                    double angle = Math.toDegrees(0.5 * Math.atan2(2 * gxy, gxx - gyy)) + 90;
                    cell = ((int) Math.round(angle) % 180 + 180) % 180;
                    found++;
                }
                template[2 + by * gw + bx] = (byte) cell;
            }
        }
        if (found * 4 < gw * gh) {
            return -1;
        }
        length[0] = 2 + gw * gh;
        return length[0];
    }

    /** Joins three prints of one finger into one template (each block's mean orientation). */
    public static int merge(byte[] t1, byte[] t2, byte[] t3, byte[] out) {
        int[] s2 = bestShift(t1, t2), s3 = bestShift(t1, t3);
        if (s2[2] <= 0 || s3[2] <= 0) {
            return 0;
        }
        int gw = t1[0] & 0xff, gh = t1[1] & 0xff;
        byte[][] prints = {t1, t2, t3};
        int[][] shifts = {{0, 0}, s2, s3};
        out[0] = t1[0];
        out[1] = t1[1];
        for (int y = 0; y < gh; y++) {
            for (int x = 0; x < gw; x++) {
                double c = 0, s = 0;
                for (int k = 0; k < 3; k++) {
                    int v = cell(prints[k], x + shifts[k][0], y + shifts[k][1]);
                    if (v != EMPTY) {
                        c += Math.cos(Math.toRadians(2 * v));
                        s += Math.sin(Math.toRadians(2 * v));
                    }
                }
                int v = EMPTY;
                if (c != 0 || s != 0) {
                    v = ((int) Math.round(Math.toDegrees(Math.atan2(s, c)) / 2) + 180) % 180;
                }
                out[2 + y * gw + x] = (byte) v;
            }
        }
        return 2 + gw * gh;
    }

    public static int verify(byte[] t1, byte[] t2) {
        return bestShift(t1, t2)[2];
    }

    /** Writes "id\tscore" lines of the best stored templates scoring at least threshold. */
    public static synchronized int identify(byte[] template, byte[] out, int threshold, int count) {
        List<Object[]> found = new ArrayList<>();
        for (Map.Entry<String, byte[]> e : store.entrySet()) {
            int score = verify(template, e.getValue());
            if (score >= threshold) {
                found.add(new Object[]{e.getKey(), score});
            }
        }
        found.sort((a, b) -> (Integer) b[1] - (Integer) a[1]);
        StringBuilder text = new StringBuilder();
        int n = 0;
        for (; n < found.size() && n < count; n++) {
            text.append(n > 0 ? "\n" : "").append(found.get(n)[0]).append('\t').append(found.get(n)[1]);
        }
        return put(text.toString(), out) < 0 ? -1 : n;
    }

    public static synchronized int save(byte[] template, String id) {
        if (template == null || id == null || (template[0] & 0xff) * (template[1] & 0xff) == 0) {
            return -1;
        }
        store.put(id, template.clone());
        return 0;
    }

    public static synchronized int del(String id) {
        return store.remove(id) != null ? 0 : -1;
    }

    /** The score against the template stored under id, -1 when there is none. */
    public static synchronized int verifyId(byte[] template, String id) {
        byte[] stored = store.get(id);
        return stored == null ? -1 : verify(template, stored);
    }

    /** {dx, dy, score}: where t2's field agrees best with t1's. */
    private static int[] bestShift(byte[] t1, byte[] t2) {
        int gw = t1[0] & 0xff, gh = t1[1] & 0xff;
        int[] best = {0, 0, 0};
        if (gw != (t2[0] & 0xff) || gh != (t2[1] & 0xff)) {
            return best;
        }
        double bestAgreement = -1;
        for (int dy = -SHIFT; dy <= SHIFT; dy++) {
            for (int dx = -SHIFT; dx <= SHIFT; dx++) {
                double sum = 0;
                int n = 0;
                for (int y = 0; y < gh; y++) {
                    for (int x = 0; x < gw; x++) {
                        int a = cell(t1, x, y), b = cell(t2, x + dx, y + dy);
                        if (a != EMPTY && b != EMPTY) {
                            sum += Math.cos(Math.toRadians(2 * (a - b)));
                            n++;
                        }
                    }
                }
                if (n * 3 >= gw * gh && sum / n > bestAgreement) {
                    bestAgreement = sum / n;
                    best = new int[]{dx, dy, 0};
                }
            }
        }
        // agreement of unrelated fields stays well below 0.6; one finger's prints reach 0.9 and more
        best[2] = (int) Math.max(0, Math.min(100, Math.round((bestAgreement - 0.6) / 0.35 * 100)));
        return best;
    }

    private static int cell(byte[] t, int x, int y) {
        int gw = t[0] & 0xff, gh = t[1] & 0xff;
        return x < 0 || y < 0 || x >= gw || y >= gh ? EMPTY : t[2 + y * gw + x] & 0xff;
    }

    /** Copies text into out as bytes with a closing 0 where there is room; -1 when it does not fit. */
    static int put(String text, byte[] out) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (out == null || bytes.length > out.length) {
            return -1;
        }
        System.arraycopy(bytes, 0, out, 0, bytes.length);
        if (bytes.length < out.length) {
            out[bytes.length] = 0;
        }
        return bytes.length;
    }
}
