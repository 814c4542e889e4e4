/*
 * STAND-IN for the finger vein sensor (libzkfvcap on libzksensorcore, the natives of ZKFVCap),
 * reached through the JNI glue in stubs/native/zkfvcap.c. The finger on the sensor is the system
 * property stubs.fvsensor.finger: a path prefix P naming the grey PNG pictures P-fp.png (the
 * fingerprint, FP_WIDTH x FP_HEIGHT) and P-vein.png (the vein picture, VEIN_WIDTH x VEIN_HEIGHT).
 * Each new value is one press of a finger and gives one capture; while the property is unset or
 * unchanged no finger is on the sensor. The serial number is stubs.fvsensor.serial.
 */
package stubs.finger;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

public class VeinSensor {

    public static final int FP_WIDTH = 256, FP_HEIGHT = 288, VEIN_WIDTH = 320, VEIN_HEIGHT = 240;
    /** captureEx: no (new) finger on the sensor, or its pictures cannot be read. */
    private static final int NO_FINGER = -8, BAD_PICTURE = -9;

    private static long handle;
    private static String lastFinger;

    /** usb is the USB connection the app opened to the sensor; 0 means the open failed. */
    public static synchronized long openDevice(Object usb) {
        if (usb == null) {
            return 0;
        }
        lastFinger = null;
        return ++handle;
    }

    public static synchronized int closeDevice(long device) {
        return device == handle ? 0 : -1;
    }

    public static synchronized int captureEx(long device, byte[] fp, int[] fpLength, byte[] vein, int[] veinLength) {
        String finger = System.getProperty("stubs.fvsensor.finger", "");
        if (device != handle || finger.isEmpty() || finger.equals(lastFinger)) {
            return NO_FINGER;
        }
        lastFinger = finger;
        try {
            fpLength[0] = read(new File(finger + "-fp.png"), FP_WIDTH, FP_HEIGHT, fp);
            veinLength[0] = read(new File(finger + "-vein.png"), VEIN_WIDTH, VEIN_HEIGHT, vein);
            return 0;
        } catch (IOException e) {
            return BAD_PICTURE;
        }
    }

    /** 1: the widths, 2: the heights (fingerprint then vein, 16 bits each, low byte first); 0x44F: the serial. */
    public static synchronized int getParameter(long device, int code, byte[] value, int[] size) {
        if (device != handle) {
            return -1;
        }
        if (code == 1 || code == 2) {
            int fp = code == 1 ? FP_WIDTH : FP_HEIGHT, vein = code == 1 ? VEIN_WIDTH : VEIN_HEIGHT;
            byte[] v = {(byte) fp, (byte) (fp >> 8), (byte) vein, (byte) (vein >> 8)};
            System.arraycopy(v, 0, value, 0, 4);
            size[0] = 4;
            return 0;
        }
        if (code == 0x44F) {
            byte[] serial = System.getProperty("stubs.fvsensor.serial", "FV0000000001").getBytes(StandardCharsets.US_ASCII);
            size[0] = Math.min(serial.length, size[0]);
            System.arraycopy(serial, 0, value, 0, size[0]);
            return 0;
        }
        return -1;
    }

    private static int read(File file, int w, int h, byte[] out) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null || image.getWidth() != w || image.getHeight() != h || out.length < w * h) {
            throw new IOException("not a " + w + "x" + h + " picture: " + file);
        }
        int[] grey = image.getRaster().getSamples(0, 0, w, h, 0, (int[]) null);
        for (int i = 0; i < grey.length; i++) {
            out[i] = (byte) grey[i];
        }
        return w * h;
    }
}
