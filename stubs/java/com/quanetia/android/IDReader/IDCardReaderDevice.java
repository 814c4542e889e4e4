package com.quanetia.android.IDReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Stand-in for the Bluetooth ID card reader, a device. run() answers, on the serial link it is
 * given, the frames that com.quanetia.id3xx.IDCardReader sends: wake-up and sleep (no answer),
 * SAM id, find, select and read a card (base data, or with the fingerprint), firmware version,
 * fingerprint upload and verify. It checks each frame's length and checksums as the device does; a
 * bad frame gets an error answer. Settings, read at each command:
 * <ul>
 * <li>stubs.idcard.card: the card lying on the reader, a card file (see README: UTF-8 properties
 * name, sex, nation, birth, address, id, depart, validity, and optional photo, a P6 PPM picture,
 * and finger, 512 or 1024 bytes, both paths relative to the card file). Unset or missing: no card.
 * A card is found once; after it is read, find answers "no card" until another card file (or a
 * rewritten one) is put down.</li>
 * <li>stubs.idcard.finger: the finger on the reader's sensor at a verify: "match" (the card
 * holder's finger), "mismatch" (another finger); unset: no finger.</li>
 * </ul>
 */
public class IDCardReaderDevice implements Runnable {
    static final int SW_OK = 0x90, SW_FOUND = 0x9F, SW_NO_CARD = 0x80, SW_NOT_SELECTED = 0x81,
            SW_READ_FAIL = 0x41, SW_CHECKSUM = 0x10, SW_UNKNOWN = 0x21;
    static final int FP_OK = 0x61, FP_NO_MATCH = 0x63, FP_ERROR = 0x6A;
    static final int MF_OK = 0, MF_CHECKSUM = 1, MF_UNKNOWN = 2;
    static final int PHOTO_FIELD = 1024, PHOTO_W = 51, PHOTO_H = 63;
    /** The SAM module in the device: four small numbers, then three little-endian ones. */
    static final byte[] SAM_ID = {1, 5, 0, 1, (byte) 0xBB, (byte) 0xD7, 0x34, 0x01, 0x39, 0x30, 0, 0, 0, 0, 0, 0};
    static final String FIRMWARE = "IDR stand-in 1.0";

    private final InputStream in;
    private final OutputStream out;
    private boolean asleep;
    private byte[] finger;
    private String lastRead;

    /** in: the bytes the app sends; out: the bytes the app receives. */
    public IDCardReaderDevice(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Serves until the link ends. */
    @Override
    public void run() {
        byte[] pending = new byte[0];
        byte[] buf = new byte[4096];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                byte[] all = new byte[pending.length + n];
                System.arraycopy(pending, 0, all, 0, pending.length);
                System.arraycopy(buf, 0, all, pending.length, n);
                int off = 0, used;
                while ((used = frame(all, off, all.length - off)) > 0) {
                    off += used;
                }
                pending = new byte[all.length - off];
                System.arraycopy(all, off, pending, 0, pending.length);
            }
        } catch (IOException e) {
            // the link is gone
        }
    }

    /** Handles the frame at off; the bytes it used, 0 while the frame is incomplete. */
    private int frame(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (b[off] == 0x70) {
            if (len < 13) {
                return 0;
            }
            int total = 13 + ((b[off + 6] & 0xFF) | (b[off + 7] & 0xFF) << 8);
            if (len < total) {
                return 0;
            }
            if (!asleep) {
                finger(b, off, total);
            }
            return total;
        }
        byte[] preamble = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};
        for (int i = 0; i < preamble.length; i++) {
            if (i >= len) {
                return 0;
            }
            if (b[off + i] != preamble[i]) {
                return 1;
            }
        }
        if (len < 7) {
            return 0;
        }
        int total = (((b[off + 5] & 0xFF) << 8) | (b[off + 6] & 0xFF)) + 7;
        if (total < 9 || len < total) {
            return total < 9 ? 1 : 0;
        }
        byte cs = 0;
        for (int i = off + 5; i < off + total - 1; i++) {
            cs ^= b[i];
        }
        boolean good = cs == b[off + total - 1];
        if (total == 9) {
            if (good) {
                asleep = b[off + 7] == 0;
            }
        } else if (!asleep) {
            command(b[off + 7] & 0xFF, b[off + 8] & 0xFF, good);
        }
        return total;
    }

    private void command(int cmd, int para, boolean good) throws IOException {
        if (cmd == 0x00) {
            // reader command: station id 0, then the command
            if (good && para == 0x86) {
                send(new byte[]{MF_OK}, FIRMWARE.getBytes(StandardCharsets.US_ASCII));
            } else {
                send(new byte[]{(byte) (good ? MF_UNKNOWN : MF_CHECKSUM)}, new byte[0]);
            }
            return;
        }
        if (!good) {
            reply(SW_CHECKSUM, new byte[0]);
            return;
        }
        Card card = cmd == 0x20 || cmd == 0x30 ? card() : null;
        if (cmd == 0x12 && para == 0xFF) {
            reply(SW_OK, SAM_ID);
        } else if (cmd == 0x20 && para == 0x01) {
            reply(card != null && !card.key.equals(lastRead) ? SW_FOUND : SW_NO_CARD, new byte[0]);
        } else if (cmd == 0x20 && para == 0x02) {
            reply(card != null ? SW_OK : SW_NOT_SELECTED, new byte[0]);
        } else if (cmd == 0x30 && (para == 0x01 || para == 0x10)) {
            if (card == null) {
                reply(SW_READ_FAIL, new byte[0]);
                return;
            }
            lastRead = card.key;
            boolean withFinger = para == 0x10;
            int head = withFinger ? 6 : 4;
            byte[] fp = withFinger ? card.finger : new byte[0];
            byte[] data = new byte[head + card.text.length + card.photo.length + fp.length];
            int[] lengths = {card.text.length, card.photo.length, fp.length};
            for (int i = 0; i < head / 2; i++) {
                data[i * 2] = (byte) (lengths[i] >> 8);
                data[i * 2 + 1] = (byte) lengths[i];
            }
            System.arraycopy(card.text, 0, data, head, card.text.length);
            System.arraycopy(card.photo, 0, data, head + card.text.length, card.photo.length);
            System.arraycopy(fp, 0, data, head + card.text.length + card.photo.length, fp.length);
            reply(SW_OK, data);
        } else {
            reply(SW_UNKNOWN, new byte[0]);
        }
    }

    /** Card answer: 00 00 SW3 and the data. */
    private void reply(int sw3, byte[] data) throws IOException {
        send(new byte[]{0, 0, (byte) sw3}, data);
    }

    /** Sends AA AA AA 96 69 LEN1 LEN2, head, data and the XOR checksum from LEN1 on. */
    private void send(byte[] head, byte[] data) throws IOException {
        int len = head.length + data.length + 1;
        byte[] frame = new byte[len + 7];
        frame[0] = frame[1] = frame[2] = (byte) 0xAA;
        frame[3] = (byte) 0x96;
        frame[4] = 0x69;
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        System.arraycopy(head, 0, frame, 7, head.length);
        System.arraycopy(data, 0, frame, 7 + head.length, data.length);
        for (int i = 5; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        out.write(frame);
        out.flush();
    }

    /** Fingerprint frames: 13 header bytes, then for an upload the data and its 4-byte sum. */
    private void finger(byte[] b, int off, int total) throws IOException {
        int cmd = b[off + 1] & 0xFF, para = b[off + 2];
        byte sum = 0;
        for (int i = off; i < off + 10; i++) {
            sum += b[i];
        }
        int result = FP_ERROR;
        if (sum == b[off + 11] && b[off + 12] == 0x0A) {
            if (cmd == 0x93 && total > 17) {
                int n = total - 17, dataSum = 0, given = 0;
                for (int i = 0; i < n; i++) {
                    dataSum += b[off + 13 + i] & 0xFF;
                }
                for (int i = 3; i >= 0; i--) {
                    given = given << 8 | (b[off + 13 + n + i] & 0xFF);
                }
                if (dataSum == given && n == para * 512) {
                    finger = new byte[n];
                    System.arraycopy(b, off + 13, finger, 0, n);
                    result = FP_OK;
                }
            } else if (cmd == 0x90 && finger != null) {
                String onSensor = System.getProperty("stubs.idcard.finger", "");
                result = "match".equals(onSensor) ? FP_OK : "mismatch".equals(onSensor) ? FP_NO_MATCH : FP_ERROR;
            }
        }
        byte[] frame = {0x70, (byte) cmd, (byte) result, 0, 0, 0, 0, 0, 0, 0, 0x0A};
        for (int i = 0; i < 9; i++) {
            frame[9] += frame[i];
        }
        out.write(frame);
        out.flush();
    }

    /** The card on the reader, null when there is none. */
    private Card card() {
        String path = System.getProperty("stubs.idcard.card", "");
        File file = new File(path);
        if (path.isEmpty() || !file.isFile()) {
            return null;
        }
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            Properties p = new Properties();
            p.load(reader);
            Card card = new Card();
            card.key = file.getAbsolutePath() + "@" + file.lastModified();
            String text = field(p, "name", 15) + field(p, "sex", 1) + field(p, "nation", 2)
                    + field(p, "birth", 8) + field(p, "address", 35) + field(p, "id", 18)
                    + field(p, "depart", 15) + field(p, "validity", 16);
            card.text = String.format("%-128s", text).getBytes(StandardCharsets.UTF_16LE);
            String photo = p.getProperty("photo", "");
            card.photo = photo.isEmpty() ? new byte[0] : encodePhoto(new File(file.getParentFile(), photo));
            String finger = p.getProperty("finger", "");
            card.finger = finger.isEmpty() ? new byte[0]
                    : Files.readAllBytes(new File(file.getParentFile(), finger).toPath());
            return card;
        } catch (IOException e) {
            return null;
        }
    }

    private static String field(Properties p, String key, int width) {
        String value = p.getProperty(key, "");
        return String.format("%-" + width + "s", value.length() > width ? value.substring(0, width) : value);
    }

    /** A P6 PPM picture in the photo field's encoding (see WLTService). */
    static byte[] encodePhoto(File ppm) throws IOException {
        byte[] b = Files.readAllBytes(ppm.toPath());
        int[] header = new int[4];
        int pos = 0;
        for (int t = 0; t < 4; t++) {
            while (Character.isWhitespace(b[pos])) {
                pos++;
            }
            int start = pos;
            while (!Character.isWhitespace(b[pos])) {
                pos++;
            }
            String token = new String(b, start, pos - start, StandardCharsets.US_ASCII);
            header[t] = t == 0 ? (token.equals("P6") ? 0 : -1) : Integer.parseInt(token);
        }
        if (header[0] != 0 || header[3] != 255) {
            throw new IOException("not a P6 picture: " + ppm);
        }
        int w = header[1], h = header[2];
        pos++;
        int[] pixels = new int[PHOTO_W * PHOTO_H];
        Map<Integer, Integer> counts = new HashMap<>();
        for (int i = 0; i < pixels.length; i++) {
            int p = pos + ((i / PHOTO_W) * h / PHOTO_H * w + (i % PHOTO_W) * w / PHOTO_W) * 3;
            pixels[i] = (b[p] & 0xFF) << 16 | (b[p + 1] & 0xFF) << 8 | (b[p + 2] & 0xFF);
            counts.merge(pixels[i], 1, Integer::sum);
        }
        List<Integer> palette = new ArrayList<>(counts.keySet());
        palette.sort((x, y) -> counts.get(y) - counts.get(x));
        byte[] field = new byte[PHOTO_FIELD];
        field[0] = PHOTO_W;
        field[1] = PHOTO_H;
        for (int k = 0; k < 4 && k < palette.size(); k++) {
            int c = palette.get(k);
            field[WLTService.PALETTE + k * 3] = (byte) c;
            field[WLTService.PALETTE + k * 3 + 1] = (byte) (c >> 8);
            field[WLTService.PALETTE + k * 3 + 2] = (byte) (c >> 16);
        }
        for (int i = 0; i < pixels.length; i++) {
            int best = 0, bestDistance = Integer.MAX_VALUE;
            for (int k = 0; k < 4 && k < palette.size(); k++) {
                int c = palette.get(k), d = 0;
                for (int s = 0; s < 24; s += 8) {
                    int diff = (c >> s & 0xFF) - (pixels[i] >> s & 0xFF);
                    d += diff * diff;
                }
                if (d < bestDistance) {
                    best = k;
                    bestDistance = d;
                }
            }
            field[WLTService.PIXELS + i / 4] |= (byte) (best << (6 - i % 4 * 2));
        }
        return field;
    }

    private static class Card {
        String key;
        byte[] text;
        byte[] photo;
        byte[] finger;
    }
}
