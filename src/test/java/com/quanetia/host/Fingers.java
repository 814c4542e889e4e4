/*
 * Plays the sensor's side for tests. It lists the USB device and opens the sensor through
 * FingerVeinFactory, so FingerVeinService starts up. press draws a fingerprint and a vein picture,
 * saves both as PNGs, and puts their path prefix into a system property. lift clears it. capture
 * sets a listener, starts capturing, presses, and waits for the extracted templates. Each picture
 * uses two random generators: one seeded by the finger alone, fixing the pattern, and one seeded
 * by finger and capture, fixing the small shift and the noise. So two captures of one finger share
 * a pattern but never match pixel for pixel.
 */
package com.quanetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.quanetia.android.biometric.core.device.TransportType;
import com.quanetia.android.biometric.module.fingervein.FingerVeinCaptureListener;
import com.quanetia.android.biometric.module.fingervein.FingerVeinFactory;
import com.quanetia.android.biometric.module.fingervein.FingerVeinSensor;
import com.quanetia.android.biometric.module.fingervein.exception.FingerVeinException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import stubs.finger.VeinSensor;

/**
 * The finger vein sensor's side for tests and starts: plugs the sensor into the host's USB, and
 * presses fingers on it. Each finger (a seed) has its own ridge and vein pattern; each capture of
 * it is shifted a little and carries its own noise. The pictures go to target/fingers/.
 */
public class Fingers {

    /**
     * The system property that press sets to the pictures' path prefix and that lift clears.
     */
    public static final String FINGER = "stubs.fvsensor.finger";

    /** Lists (or removes) the sensor, vid 6997 / pid 512, in the host's UsbManager. */
    public static void plugSensor(boolean plugged) {
        // Builds a UsbDevice without its constructor and sets its name and ids by reflection; the
        // ids are the same 6997 and 512 that openSensor asks for.
        UsbDevice device = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(device, "mName", "/dev/bus/usb/001/002");
        ReflectionHelpers.setField(device, "mVendorId", 6997);
        ReflectionHelpers.setField(device, "mProductId", 512);
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        if (plugged) {
            // The second argument gives the app permission for the device, so opening it does not
            // wait on a request.
            shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        } else {
            shadowOf(usbManager).removeUsbDevice(device);
        }
    }

    /** Puts capture number capture of finger on the sensor (the sensor takes each press once). */
    public static void press(int finger, int capture) throws IOException {
        press(finger, finger, capture);
    }

    /** A press whose print is not its veins' finger's (as a worn or cut print reads). */
    public static void press(int printFinger, int veinFinger, int capture) throws IOException {
        File dir = new File("target/fingers");
        dir.mkdirs();
        // Names the pair by print finger, vein finger and capture, for example f1-1-2-fp.png and
        // f1-1-2-vein.png for capture 2 of finger 1.
        String prefix = new File(dir, "f" + printFinger + "-" + veinFinger + "-" + capture).getAbsolutePath();
        write(fingerprint(printFinger, capture), VeinSensor.FP_WIDTH, VeinSensor.FP_HEIGHT, prefix + "-fp.png");
        write(vein(veinFinger, capture), VeinSensor.VEIN_WIDTH, VeinSensor.VEIN_HEIGHT, prefix + "-vein.png");
        // Set last, after both pictures are written, so the property never names files that are
        // not there yet.
        System.setProperty(FINGER, prefix);
    }

    public static void lift() {
        System.clearProperty(FINGER);
    }

    /** The templates a capture gives its listener. */
    public static class Templates {
        public byte[] print;
        public String vein;
    }

    /** Plugs the sensor in and opens it as the screens do (which starts FingerVeinService). */
    public static FingerVeinSensor openSensor() throws FingerVeinException {
        // Lists the device first, since the factory looks it up by the vid and pid below.
        plugSensor(true);
        Map<String, Object> params = new HashMap<>();
        params.put("param.key.vid", 6997);
        params.put("param.key.pid", 512);
        FingerVeinSensor sensor = FingerVeinFactory.createFingerprintSensor(RuntimeEnvironment.getApplication(), TransportType.USB, params);
        sensor.open(0);
        return sensor;
    }

    public static void closeSensor(FingerVeinSensor sensor) throws FingerVeinException {
        // Clears any press first, so a later test does not start with a finger still on the
        // sensor.
        lift();
        sensor.close(0);
        FingerVeinFactory.destroy(sensor);
    }

    /** Presses capture number capture of finger on the open sensor and answers its templates. */
    public static Templates capture(FingerVeinSensor sensor, int finger, int capture) throws Exception {
        // A blocking queue hands the templates from the listener to this method, whichever thread
        // the listener is called on.
        final BlockingQueue<Templates> extracted = new LinkedBlockingQueue<>();
        sensor.setFingerVeinCaptureListener(0, new FingerVeinCaptureListener() {
            public void captureOK(byte[] fpImageData, byte[] vpImageData) {
            }

            public void captureError(FingerVeinException e) {
            }

            public void extractOK(byte[] fpTemplate, String vpTemplate) {
                Templates templates = new Templates();
                templates.print = fpTemplate;
                templates.vein = vpTemplate;
                extracted.add(templates);
            }

            public void extractError(int errno) {
            }
        });
        // Capture is started before the press, so the press is already seen by a running capture.
        sensor.startCapture(0);
        try {
            press(finger, capture);
            // Waits at most five seconds and answers null if no templates were extracted by then.
            return extracted.poll(5, TimeUnit.SECONDS);
        } finally {
            // Stops capture even when press throws, so the next capture starts on a stopped
            // sensor.
            sensor.stopCapture(0);
        }
    }

    /** Ridges along the level lines of a warped slope, on an oval pad. */
    static byte[] fingerprint(int finger, int capture) {
        int w = VeinSensor.FP_WIDTH, h = VeinSensor.FP_HEIGHT;
        // Seeded by finger only, so the ridge angle, the period of 8 to 10 pixels and the four
        // warps stay the same for every capture of that finger.
        Random f = new Random(1000 + finger);
        double alpha = f.nextDouble() * Math.PI, period = 8 + f.nextDouble() * 2;
        double[][] warps = new double[4][];
        for (int k = 0; k < warps.length; k++) {
            double direction = f.nextDouble() * Math.PI, wave = 2 * Math.PI / (120 + f.nextDouble() * 140);
            // Each warp holds an amplitude of 15 to 40 pixels, x and y wave numbers for a
            // wavelength of 120 to 260 pixels, and a phase.
            warps[k] = new double[]{15 + f.nextDouble() * 25, wave * Math.cos(direction), wave * Math.sin(direction),
                    f.nextDouble() * 2 * Math.PI};
        }
        Random c = new Random(1000L * finger + capture);
        // Shifts each capture by -3 to 3 pixels on each axis, since nextInt(7) gives 0 to 6.
        int dx = c.nextInt(7) - 3, dy = c.nextInt(7) - 3;
        byte[] image = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // ex and ey place the point on an oval with semi-axes of 45% of the width and 47%
                // of the height; a point is on the pad when ex²+ey² is at most 1.
                double u = x - dx, v = y - dy, ex = (u - w / 2.0) / (w * 0.45), ey = (v - h / 2.0) / (h * 0.47);
                double value = 230;
                if (ex * ex + ey * ey <= 1) {
                    // Ridges follow the level lines of this sloped and warped height, so they
                    // curve the same way in every capture.
                    double level = u * Math.cos(alpha) + v * Math.sin(alpha);
                    for (double[] warp : warps) {
                        level += warp[0] * Math.sin(warp[1] * u + warp[2] * v + warp[3]);
                    }
                    // Ridge brightness ranges from 40 to 200, against the background value of 230.
                    value = 120 + 80 * Math.cos(2 * Math.PI * level / period);
                }
                // Gaussian noise with a deviation of 12, drawn per pixel from the capture's own
                // generator.
                image[y * w + x] = grey(value + c.nextGaussian() * 12);
            }
        }
        return image;
    }

    /** Dark veins running along a bright finger lying across the picture. */
    static byte[] vein(int finger, int capture) {
        int w = VeinSensor.VEIN_WIDTH, h = VeinSensor.VEIN_HEIGHT;
        Random f = new Random(2000 + finger);
        // Four or five veins per finger, since nextInt(2) adds 0 or 1.
        double[][] veins = new double[4 + f.nextInt(2)][];
        for (int k = 0; k < veins.length; k++) {
            double start = f.nextDouble() * w / 2;
            // Per vein: base row 70 to 170, wave amplitude 10 to 40, wavelength 80 to 280, phase,
            // slope of ±0.4, width 2 to 4, then the first and last column it spans.
            veins[k] = new double[]{70 + f.nextDouble() * 100, 10 + f.nextDouble() * 30, 2 * Math.PI / (80 + f.nextDouble() * 200),
                    f.nextDouble() * 2 * Math.PI, (f.nextDouble() - 0.5) * 0.8, 2 + f.nextDouble() * 2, start,
                    start + w / 3.0 + f.nextDouble() * w / 2};
        }
        Random c = new Random(2000L * finger + capture);
        int dx = c.nextInt(7) - 3, dy = c.nextInt(7) - 3;
        byte[] image = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double u = x - dx, v = y - dy, value = 30;
                // The finger is the wavy band between about row 45 and row 195; outside it stays
                // dark at 30, inside bright at 185.
                if (v > 45 + 8 * Math.sin(u / 60.0) && v < 195 + 6 * Math.sin(u / 45.0)) {
                    value = 185;
                    for (double[] vein : veins) {
                        if (u >= vein[6] && u <= vein[7]) {
                            double d = v - (vein[0] + vein[1] * Math.sin(vein[2] * u + vein[3]) + vein[4] * (u - w / 2.0));
                            // Each vein darkens by up to 70 at its centre line, falling off with
                            // the square of the distance over its width; for a width of 2, a point
                            // 2 rows off is darkened by 70/e, about 26.
                            value -= 70 * Math.exp(-d * d / (vein[5] * vein[5]));
                        }
                    }
                }
                image[y * w + x] = grey(value + c.nextGaussian() * 8);
            }
        }
        return image;
    }

    private static byte grey(double value) {
        // Rounds and clamps to 0 to 255 before the cast; 200 is stored as the signed byte -56 but
        // keeps its bits as an unsigned grey level.
        return (byte) Math.max(0, Math.min(255, (int) Math.round(value)));
    }

    private static void write(byte[] grey, int w, int h, String path) throws IOException {
        // One byte per pixel, so the array must hold exactly w times h values, row by row.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
        image.getRaster().setDataElements(0, 0, w, h, grey);
        ImageIO.write(image, "png", new File(path));
    }
}
