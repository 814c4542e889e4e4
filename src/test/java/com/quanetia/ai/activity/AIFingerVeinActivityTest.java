/*
 * Tests the finger vein register and recognize screens, driven by Fingers presses. setUp plugs the
 * sensor. Some tests unplug it to check that a screen shows the connect-device text and tries
 * again after a second. The register helper enrolls finger captures 1..3 through the full screen
 * and destroys it. This leaves stored data for the recognition and duplicate checks, which then
 * press capture 4 so they do not repeat an enrolled capture. open replaces controller, so tearDown
 * destroys only the last screen. It also lifts the finger and closes the database through Host, so
 * stored fingers do not leak into the next test.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.db.dao.FingerVeinDao;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.host.Fingers;
import com.quanetia.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The finger vein register and recognition screens, with the sensor stand-in's fingers. */
@RunWith(ZkTestRunner.class)
public class AIFingerVeinActivityTest {

    /**
     * The last opened screen. register destroys its own screen before the test opens another.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        Fingers.plugSensor(true);
    }

    @After
    public void tearDown() {
        Fingers.lift();
        controller.pause().stop().destroy();
        // Closed after the screen is destroyed.
        Host.closeDatabase();
    }

    private Activity open(Class<? extends Activity> screen) {
        controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The screens try the absent sensor again after a second. */
    private static void aSecondPasses() {
        // Advancing the main looper clock by 1 s lets the screen's retry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean until(Callable<Boolean> done) throws Exception {
        return Host.waitFor(done, 5000);
    }

    private static boolean pressShows(Activity activity, int finger, int capture, int id, int text) throws Exception {
        Fingers.press(finger, capture);
        // Compares with the exact string resource, waiting up to 5000.
        return until(() -> text(activity, id).equals(activity.getString(text)));
    }

    private static boolean formShown(Activity activity) throws Exception {
        // The name and id form appears only after enrollment has three accepted captures.
        return until(() -> activity.findViewById(R.id.fingervein_ll_save).getVisibility() == View.VISIBLE);
    }

    private static void save(Activity activity, String name, String id) {
        ((EditText) activity.findViewById(R.id.fingervein_et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.fingervein_et_id)).setText(id);
        activity.findViewById(R.id.fingervein_btn_save).performClick();
    }

    /**
     * Uses captures capture, capture+1 and capture+2 of one finger. The first two must show
     * enroll2 then enroll3, and the third is judged by the form appearing.
     */
    private static boolean threePressesShowTheForm(Activity activity, int finger, int capture) throws Exception {
        boolean shown = pressShows(activity, finger, capture, R.id.fingervein_tv_enroll, R.string.str_vein_enroll2)
                && pressShows(activity, finger, capture + 1, R.id.fingervein_tv_enroll, R.string.str_vein_enroll3);
        Fingers.press(finger, capture + 2);
        return shown && formShown(activity);
    }

    /** Registers captures 1..3 of finger through the register screen, and leaves it. */
    private void register(int finger, String name, String id) throws Exception {
        Activity activity = open(AIFingerVeinRegisterActivity.class);
        assertTrue(threePressesShowTheForm(activity, finger, 1));
        save(activity, name, id);
        // Confirms the success dialog after saving.
        ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_button_single).performClick();
        // Destroyed here, so the test's own open can take over controller.
        controller.pause().stop().destroy();
    }

    @Test
    public void threeCapturesOfOneFingerAreRegisteredUnderANameAndId() throws Exception {
        Activity activity = open(AIFingerVeinRegisterActivity.class);
        // The screen asks for the first press as soon as it opens.
        assertEquals(activity.getString(R.string.str_vein_enroll1), text(activity, R.id.fingervein_tv_enroll));
        // the second capture must be the first's finger, the third the second's
        assertTrue(pressShows(activity, 1, 1, R.id.fingervein_tv_enroll, R.string.str_vein_enroll2));
        assertTrue(pressShows(activity, 2, 2, R.id.fingervein_tv_enroll, R.string.str_vein_enroll_different));
        assertTrue(pressShows(activity, 1, 2, R.id.fingervein_tv_enroll, R.string.str_vein_enroll2));
        assertTrue(pressShows(activity, 1, 3, R.id.fingervein_tv_enroll, R.string.str_vein_enroll3));
        assertTrue(pressShows(activity, 2, 1, R.id.fingervein_tv_enroll, R.string.str_vein_enroll_different));
        assertTrue(threePressesShowTheForm(activity, 1, 4));

        // Validation trace: a blank name is refused first, then a blank id, then an 11-digit id.
        // "1001" is accepted.
        save(activity, "", "1001");
        assertEquals(activity.getString(R.string.str_input_name), ShadowToast.getTextOfLatestToast());
        save(activity, "Alice", "");
        assertEquals(activity.getString(R.string.str_input_id2), ShadowToast.getTextOfLatestToast());
        save(activity, "Alice", "12345678901");
        assertEquals(activity.getString(R.string.str_error_id), ShadowToast.getTextOfLatestToast());
        save(activity, "Alice", "1001");
        // The record is read back through FingerVeinDao by id number, so the save reached the
        // database.
        assertEquals("Alice", new FingerVeinDao(activity).getFingerVeinByIdNum("1001").getName());
        TextView title = ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_tv_title);
        assertEquals(activity.getString(R.string.str_register_success), title.getText().toString());
        ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_button_single).performClick();
        // Confirming the success dialog finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheSensorPluggedInLateARegisteredFingerAndIdAreRefused() throws Exception {
        register(1, "Alice", "1001");
        Fingers.plugSensor(false);
        Activity activity = open(AIFingerVeinRegisterActivity.class);
        // With no sensor, the screen shows the connect-device text after a second.
        aSecondPasses();
        assertEquals(activity.getString(R.string.str_connect_device), text(activity, R.id.fingervein_tv_enroll));
        Fingers.plugSensor(true);
        aSecondPasses();
        // Once plugged in, the next retry finds the sensor and asks for the first press.
        assertEquals(activity.getString(R.string.str_vein_enroll1), text(activity, R.id.fingervein_tv_enroll));

        // Capture 4 of enrolled finger 1 is refused at the first press as already registered.
        assertTrue(pressShows(activity, 1, 4, R.id.fingervein_tv_enroll, R.string.str_fingervein_exist));
        assertTrue(pressShows(activity, 2, 1, R.id.fingervein_tv_enroll, R.string.str_vein_enroll2));
        // a print that does not identify, on the veins of a registered finger
        Fingers.press(3, 1, 5);
        // The press with three arguments is refused as already registered too.
        assertTrue(until(() -> text(activity, R.id.fingervein_tv_enroll).equals(activity.getString(R.string.str_fingervein_exist))));

        assertTrue(threePressesShowTheForm(activity, 2, 2));
        // The finger is new but id 1001 is already taken by Alice, so saving shows a toast.
        save(activity, "Bob", "1001");
        assertEquals(activity.getString(R.string.str_fingervein_idnum_exist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRegisteredFingerShowsItsNameAndAnotherFails() throws Exception {
        register(1, "Alice", "1001");
        Activity activity = open(AIFingerVeinRecognizeActivity.class);
        // Capture 4 was not enrolled, yet it matches Alice's stored finger.
        assertTrue(pressShows(activity, 1, 4, R.id.fingervein_rec_tv_checkinfo, R.string.str_vein_recognize_success));
        assertEquals("Alice", text(activity, R.id.fingervein_rec_tv_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingervein_rec_tv_name).getVisibility());
        assertTrue(pressShows(activity, 2, 1, R.id.fingervein_rec_tv_checkinfo, R.string.str_vein_recognize_failed));
        // After a failed match the name view is hidden but keeps its space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fingervein_rec_tv_name).getVisibility());
    }

    @Test
    public void recognitionWaitsForTheSensorAndThenKnowsTheStoredFingers() throws Exception {
        register(1, "Alice", "1001");
        Fingers.plugSensor(false);
        Activity activity = open(AIFingerVeinRecognizeActivity.class);
        aSecondPasses();
        // The recognize screen shows the connect-device text in its check-info view while the
        // sensor is missing.
        assertEquals(activity.getString(R.string.str_connect_device), text(activity, R.id.fingervein_rec_tv_checkinfo));
        Fingers.plugSensor(true);
        aSecondPasses();
        // After the sensor is plugged in and the retry runs, the stored finger is recognized.
        assertTrue(pressShows(activity, 1, 4, R.id.fingervein_rec_tv_checkinfo, R.string.str_vein_recognize_success));
        assertEquals("Alice", text(activity, R.id.fingervein_rec_tv_name));
    }
}
