package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;

import com.cjt2325.cameralibrary.CameraInterface;
import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.service.AITokenService;
import com.quanetia.ai.utils.bluetooth.BluetoothManager;
import com.quanetia.biometric.ZKFaceDetectService;
import com.quanetia.host.Host;
import com.quanetia.stubs.FaceServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** Cards read through the reader stand-in, fingers verified on it, live faces compared with the card photo. */
@RunWith(ZkTestRunner.class)
public class AIIDCardRecognizeActivityTest {

    private static final Host.Person ANNA = new Host.Person(3), BORIS = new Host.Person(1);
    private final Context app = RuntimeEnvironment.getApplication();
    private int port;
    private ActivityController<AIIDCardRecognizeActivity> screen;

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        BluetoothManager.disconnectDevice();
        FaceServer.stop(port);
        System.clearProperty("stubs.idcard.card");
        System.clearProperty("stubs.idcard.finger");
    }

    /** Lays the card on the reader and waits until the screen shows it. */
    private void putCard(Host.Person holder, String name, String id, boolean finger) throws Exception {
        System.setProperty("stubs.idcard.card", Host.idCard(holder, name, id, finger).getPath());
        assertTrue(Host.waitFor(() -> id.equals(screen.get().tvIdnumber.getText().toString()), 5000));
        assertEquals(name, screen.get().tvName.getText().toString());
    }

    /** Waits until the check state says text. */
    private boolean says(int text) throws Exception {
        return Host.waitFor(() -> app.getString(text).equals(screen.get().tvCheckState.getText().toString()), 15000);
    }

    /** Shows person to the camera until the compare's mark appears. */
    private void face(Host.Person person) throws Exception {
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        assertTrue(Host.feedUntil(camera, person.frame(640, 480), () -> screen.get().llCheckResult.getVisibility() == View.VISIBLE));
    }

    private static int resId(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    /** The result stays 5 s, then the card's data goes and the next card is read. */
    private void next() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, screen.get().faPersonInfo.getVisibility());
        assertEquals(View.INVISIBLE, screen.get().llCheckResult.getVisibility());
    }

    /** The face server and its token, the reader connected (as reader selection leaves it), the screen open. */
    private AIIDCardRecognizeActivity open() throws Exception {
        Host.installCameras();
        port = Host.startFaceServer(app);
        AIConstant.token = null;
        new AITokenService().getToken(null);
        assertTrue(Host.waitFor(() -> AIConstant.token != null, 5000));
        assertTrue(BluetoothManager.connectDevice(Host.plugReader("20:16:03:15:00:04", "ID reader", true)));
        screen = Robolectric.buildActivity(AIIDCardRecognizeActivity.class).setup();
        Host.createSurfaces(screen.get().jCameraView);
        return screen.get();
    }

    @Test
    public void readsCardsVerifiesTheirFingersAndComparesTheFaceInFrontOfTheCamera() throws Exception {
        AIIDCardRecognizeActivity activity = open();

        // a card without a fingerprint, its holder in front of the camera
        putCard(ANNA, "李娜", "110101199003150021", false);
        assertTrue(Host.texts(activity).containsAll(Arrays.asList("男 汉", "1990年03月15日",
                "110101199003150021", "北京市东城区示例街1号", "2015.01.01-2035.01.01")));
        assertEquals(102, ((BitmapDrawable) activity.ivPhoto.getDrawable()).getBitmap().getWidth());
        assertTrue(says(R.string.str_idcard_comparing));
        face(ANNA);
        assertTrue(says(R.string.str_idcard_check_suc));
        assertEquals(R.drawable.con_image_check_correct, resId(activity.ivCheckResult));
        next();

        // a card with a fingerprint: another finger on the reader, three tries
        System.setProperty("stubs.idcard.finger", "mismatch");
        putCard(BORIS, "王波", "110101199003150031", true);
        assertTrue(says(R.string.str_idcard_finger_fail));
        assertEquals(R.drawable.ica_ic_finger_red, resId(activity.ivVerifyState));
        next();

        // the holder's finger, but another person in front of the camera
        System.setProperty("stubs.idcard.finger", "match");
        putCard(BORIS, "王波", "110101199003150032", true);
        assertTrue(says(R.string.str_idcard_finger_suc));
        assertEquals(R.drawable.ica_ic_finger_green, resId(activity.ivVerifyState));
        face(ANNA);
        assertTrue(says(R.string.str_idcard_check_fail));
        assertEquals(R.drawable.con_image_check_error, resId(activity.ivCheckResult));

        activity.findViewById(R.id.lly_toolbar_right).performClick();
        assertEquals(AIBluetoothDeviceActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // leaving the screen releases its face detector
        long detector = ReflectionHelpers.getField(activity, "mContext");
        screen.pause().stop().destroy();
        screen = null;
        assertEquals(-1, ZKFaceDetectService.closeContext(detector));
    }

    @Test
    public void verifyTimeLimitAnyOfTheThreeFacesAndARefusedCompare() throws Exception {
        AIIDCardRecognizeActivity activity = open();
        // no finger on the reader: only the 10 s limit ends the verify
        putCard(ANNA, "李娜", "110101199003150022", true);
        long shown = System.currentTimeMillis();
        assertTrue(says(R.string.str_idcard_finger_fail));
        assertTrue(System.currentTimeMillis() - shown >= 9000);
        next();

        // one of the three faces taken is the holder's, the last ones another person's: a match
        putCard(ANNA, "李娜", "110101199003150023", false);
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        List<?> taken = ReflectionHelpers.getField(activity, "capturePicList");
        assertTrue(Host.feedUntil(camera, ANNA.frame(640, 480), () -> !taken.isEmpty()));
        face(BORIS);
        assertTrue(says(R.string.str_idcard_check_suc));
        next();

        // the face service refuses the compare: a failed check
        AIConstant.token = "expired";
        putCard(ANNA, "李娜", "110101199003150024", false);
        face(ANNA);
        assertTrue(says(R.string.str_idcard_check_fail));
    }
}
