package com.quanetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.example.com.usbcamera2.UserPunchProvider;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quanetia.ai.db.OrmLiteDatabaseHelper;
import com.quanetia.ai.utils.AISharedPreferencesUtils;
import com.quanetia.android.IDReader.IDCardReaderDevice;
import com.quanetia.id3xx.IDCardReader;
import com.quanetia.palm.lib.dao.TemplatesDao;
import com.quanetia.palm.lib.service.UsbCameraService;
import com.quanetia.palm.lib.utils.SettingUtils;
import com.quanetia.stubs.FaceServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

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
        return nv21(faceArgb(width, height, face, tilt), width, height);
    }

    /** The ARGB pixels of faceFrame's scene. */
    public static int[] faceArgb(int width, int height, boolean face, double tilt) {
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
        return argb;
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

    /**
     * Starts the face server stand-in in the offline server's role on a free port and returns it;
     * the app gets its address from the settings (scan, or AISharedPreferencesUtils.setOfflineAddress).
     */
    public static int startOfflineFaceServer() throws IOException {
        return FaceServer.start(0, true);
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

    /** Closes the app's database helper, a process singleton, so that the next test opens its own. */
    public static void closeDatabase() {
        OrmLiteDatabaseHelper.getHelper(RuntimeEnvironment.getApplication()).close();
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

    private static Thread reader;

    /**
     * Writes an ID card for the reader stand-in, target/idcard/ID.txt (format in the README): the
     * name and number given, a man of the Han nation born 1990-03-15, valid 2015-01-01 to
     * 2035-01-01, the holder's face as its 102x126 photo (the middle of a 160x200 picture) and,
     * with finger, 1024 bytes of fingerprint data seeded by the number. Lay it on the reader:
     * System.setProperty("stubs.idcard.card", path).
     */
    public static File idCard(Person holder, String name, String id, boolean finger) throws IOException {
        File dir = new File("target/idcard");
        dir.mkdirs();
        int w = 102, h = 126;
        int[] argb = holder.picture(160, 200);
        byte[] ppm = new byte[w * h * 3];
        for (int i = 0; i < w * h; i++) {
            int c = argb[(i / w + 37) * 160 + i % w + 29];
            ppm[i * 3] = (byte) (c >> 16);
            ppm[i * 3 + 1] = (byte) (c >> 8);
            ppm[i * 3 + 2] = (byte) c;
        }
        try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".ppm"))) {
            out.write(("P6\n" + w + " " + h + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(ppm);
        }
        String text = "name=" + name + "\nsex=1\nnation=01\nbirth=19900315\naddress=北京市东城区示例街1号\nid=" + id
                + "\ndepart=北京市公安局东城分局\nvalidity=2015010120350101\nphoto=" + id + ".ppm\n";
        if (finger) {
            byte[] fp = new byte[1024];
            new Random(id.hashCode()).nextBytes(fp);
            try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".fp"))) {
                out.write(fp);
            }
            text += "finger=" + id + ".fp\n";
        }
        File card = new File(dir, id + ".txt");
        try (FileOutputStream out = new FileOutputStream(card)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return card;
    }

    /**
     * Plugs the ID card reader stand-in in: a Bluetooth device with this address and name on the
     * enabled adapter, bonded or else accepting a pairing (see pair), and IDCardReaderDevice
     * answering on the socket that the app opens to it. Robolectric gives one socket to every
     * device and a closed socket does not open again: plug again for each new connection.
     */
    public static BluetoothDevice plugReader(String address, String name, boolean bonded) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadowOf(device).setCreatedBond(true);
        Set<BluetoothDevice> bondedDevices = new HashSet<>(adapter.getBondedDevices());
        if (bonded) {
            bondedDevices.add(device);
        }
        shadowOf(adapter).setBondedDevices(bondedDevices);
        if (reader != null) {
            reader.interrupt();
        }
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        reader = new Thread(new IDCardReaderDevice(fromApp(socket), toApp(socket)), "ID card reader");
        reader.setDaemon(true);
        reader.start();
        return device;
    }

    /*
     * The reader's end of the socket. Robolectric's pipes fail a blocking read once the thread that
     * last wrote has ended, and wake a writer blocked on a full pipe only when the reader waits
     * itself; the app polls with available(). So this end polls too, wakes the app when it has
     * made room, and sends no more than the app's pipe has room for.
     */
    private static InputStream fromApp(final BluetoothSocket socket) {
        final PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
        return new InputStream() {
            private boolean connected;

            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                return read(b, 0, 1) < 0 ? -1 : b[0] & 0xFF;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                while (sink.available() == 0) {
                    connected |= socket.isConnected();
                    if (connected && !socket.isConnected()) {
                        return -1;
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        throw new InterruptedIOException();
                    }
                }
                int n = sink.read(b, off, Math.min(len, sink.available()));
                synchronized (sink) {
                    sink.notifyAll();
                }
                return n;
            }
        };
    }

    private static OutputStream toApp(final BluetoothSocket socket) throws IOException {
        final PipedOutputStream feeder = shadowOf(socket).getInputStreamFeeder();
        final InputStream app = socket.getInputStream();
        return new OutputStream() {
            @Override
            public void write(int b) throws IOException {
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                for (int done = 0; done < len; done += 1024) {
                    while (app.available() > 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            throw new InterruptedIOException();
                        }
                    }
                    try {
                        feeder.write(b, off + done, Math.min(1024, len - done));
                    } catch (IOException e) {
                        if (!"Read end dead".equals(e.getMessage())) {
                            throw e;
                        }
                        takeReadEnd(app);
                        feeder.write(b, off + done, Math.min(1024, len - done));
                    }
                }
            }
        };
    }

    /*
     * The pipe refuses data while the thread that last read it has ended (the app reads on a new
     * thread): a keeper thread becomes its reader, waiting on the empty pipe until it is
     * interrupted, and lives on until the app has read the data.
     */
    private static void takeReadEnd(final InputStream app) throws IOException {
        final CountDownLatch waited = new CountDownLatch(1);
        Thread keeper = new Thread(() -> {
            try {
                app.read();
            } catch (IOException e) {
                // interrupted while the pipe was empty: nothing taken
            }
            waited.countDown();
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // ends
            }
        });
        keeper.setDaemon(true);
        keeper.start();
        while (keeper.getState() != Thread.State.TIMED_WAITING) {
            Thread.yield();
        }
        keeper.interrupt();
        try {
            waited.await();
        } catch (InterruptedException e) {
            throw new InterruptedIOException();
        }
    }

    /** Discovery finds device; false when the adapter is not discovering. */
    public static boolean found(BluetoothDevice device) {
        if (!BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
            return false;
        }
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return true;
    }

    /** Completes the pairing that the app asked for (createBond); false when it asked none. */
    public static boolean pair(BluetoothDevice device) {
        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
            return false;
        }
        Set<BluetoothDevice> bondedDevices = new HashSet<>(BluetoothAdapter.getDefaultAdapter().getBondedDevices());
        bondedDevices.add(device);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(bondedDevices);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));
        return true;
    }

    /**
     * A grey picture of 480x640 from the palm camera: a palm with four fingers, lit, over a dark
     * background, with the vein pattern of palm seed. The palm's centre stands at (240 + dx,
     * 420 + dy); scale above 1 brings it nearer (wider), below 1 farther.
     */
    public static byte[] palm(long seed, int dx, int dy, double scale) {
        int w = 480, h = 640;
        double cx = 240 + dx, cy = 420 + dy, hw = 130 * scale, hh = 140 * scale;
        byte[] picture = new byte[w * h];
        Random noise = new Random(seed ^ (dx * 31 + dy) ^ Double.doubleToLongBits(scale));
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean hand = inRoundRect(x - cx, y - cy, hw, hh, 40 * scale);
                double[] fingers = {-97, 105, -32, 125, 32, 120, 97, 95};
                for (int f = 0; f < fingers.length && !hand; f += 2) {
                    double length = fingers[f + 1] * scale;
                    hand = inRoundRect(x - cx - fingers[f] * scale, y - (cy - hh - length / 2), 26 * scale,
                            length / 2, 26 * scale);
                }
                picture[y * w + x] = (byte) ((hand ? 185 : 20) + noise.nextInt(9) - 4);
            }
        }
        Random veins = new Random(seed);
        for (int v = 0; v < 9; v++) {
            double u = veins.nextDouble() * 1.6 - 0.8, t = veins.nextDouble() * 1.6 - 0.8;
            double angle = veins.nextDouble() * 2 * Math.PI;
            for (int step = 0; step < 90 && Math.abs(u) < 1 && Math.abs(t) < 1; step++) {
                int px = (int) (cx + u * hw), py = (int) (cy + t * hh), radius = (int) Math.ceil(2.5 * scale);
                for (int y = py - radius; y <= py + radius; y++) {
                    for (int x = px - radius; x <= px + radius; x++) {
                        if (x >= 0 && x < w && y >= 0 && y < h && (x - px) * (x - px) + (y - py) * (y - py) <= 6.25 * scale * scale
                                && inRoundRect(x - cx, y - cy, hw, hh, 40 * scale)) {
                            picture[y * w + x] = (byte) (130 + noise.nextInt(9) - 4);
                        }
                    }
                }
                angle += veins.nextGaussian() * 0.15;
                u += Math.cos(angle) * 0.02;
                t += Math.sin(angle) * 0.02;
            }
        }
        return picture;
    }

    private static boolean inRoundRect(double x, double y, double halfWidth, double halfHeight, double round) {
        double ox = Math.max(Math.abs(x) - (halfWidth - round), 0), oy = Math.max(Math.abs(y) - (halfHeight - round), 0);
        return Math.abs(x) <= halfWidth && Math.abs(y) <= halfHeight && ox * ox + oy * oy <= round * round;
    }

    /** Writes a picture of 480x640 grey pixels to target/palm/NAME.pgm (binary PGM) for the palm camera. */
    public static File palmFile(String name, byte[] picture) throws IOException {
        File file = new File("target/palm/" + name + ".pgm");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("P5\n480 640\n255\n".getBytes());
            out.write(picture);
        }
        return file;
    }

    /** Registers the stand-in of the other app's templates provider, which UsbCameraService reads. */
    public static void palmTemplatesProvider() {
        Robolectric.setupContentProvider(UserPunchProvider.class, SettingUtils.AUTHORITY);
    }

    /** Stores a palm template of user pin in the templates provider, as the other app does. */
    public static void storePalmTemplate(String pin, String template) {
        ContentValues row = new ContentValues();
        row.put("user_pin", pin);
        row.put("template_type", TemplatesDao.TEMPLATE_TYPE_PALM);
        row.put("template_data", template.getBytes());
        RuntimeEnvironment.getApplication().getContentResolver().insert(SettingUtils.CONTENT_URI, row);
    }

    /**
     * Plugs the palm camera (vendor 6997, product 13616) into the host's USB with permission to
     * use it and starts UsbCameraService, as the system does for the first bind; binding to it then
     * connects to this service. Register the templates provider first.
     */
    public static ServiceController<UsbCameraService> plugPalmCamera() {
        Application app = RuntimeEnvironment.getApplication();
        UsbDevice camera = new UsbDevice.Builder("/dev/bus/usb/001/002", 6997, 13616, UsbConstants.USB_CLASS_MISC,
                2, 1, "palm", "palm vein camera", "1.0", new UsbConfiguration[0], "1", false, false, false, false, true)
                .build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
        ServiceController<UsbCameraService> service = Robolectric.buildService(UsbCameraService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbCameraService.class),
                service.get().onBind(null));
        return service;
    }
}
