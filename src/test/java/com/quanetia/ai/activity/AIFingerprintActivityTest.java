/*
 * Drives the fingerprint register and recognition activities under Robolectric by pressing
 * numbered fingers with Fingers.press and polling the screen's prompt label until it shows the
 * expected string. The controller field always holds the screen opened last. tearDown lifts the
 * finger, takes that screen through pause, stop and destroy, and closes the database. setUp plugs
 * the sensor in before each test, so tests that exercise a late plug must unplug it before opening
 * their screen. register enrolls a finger and destroys its own screen, so the test that calls it
 * can open a fresh one that tearDown then cleans up.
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
import com.quanetia.ai.db.dao.FingerprintDao;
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

/** The fingerprint register and recognition screens, with the sensor stand-in's fingers. */
@RunWith(ZkTestRunner.class)
public class AIFingerprintActivityTest {

    /**
     * Reassigned by every open call, so after register opens and destroys a screen, only the
     * screen opened afterwards reaches tearDown.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() {
        // With the sensor present from the start, a screen opened without unplugging can take
        // presses right away.
        Fingers.plugSensor(true);
    }

    @After
    public void tearDown() {
        Fingers.lift();
        controller.pause().stop().destroy();
        // The database is closed last, after the screen has finished pause, stop and destroy.
        Host.closeDatabase();
    }

    private Activity open(Class<? extends Activity> screen) {
        // setup() runs create, start and resume, so the returned activity is already showing its
        // first prompt.
        controller = Robolectric.buildActivity(screen).setup();
        return controller.get();
    }

    private static String text(Activity activity, int id) {
        // The cast requires id to name a TextView; the label is compared as a plain string.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Unplugged, the screen shows "connect device"; plugged in, it opens the sensor a second later. */
    private static void plugInLate(Activity activity, int id) {
        // idleFor advances Robolectric's main-looper clock instead of sleeping, so the one-second
        // delays elapse at once and in a fixed order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(activity.getString(R.string.str_connect_device), text(activity, id));
        Fingers.plugSensor(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static boolean pressShows(Activity activity, int finger, int capture, int id, int text) throws Exception {
        // finger selects which finger touches the sensor and capture selects which capture of it,
        // so one finger can give distinct captures 1, 2, 3 and onward.
        Fingers.press(finger, capture);
        // Returns false rather than failing when the label does not reach the wanted string within
        // the 5000 ms limit passed to Host.waitFor, so callers wrap it in assertTrue.
        return Host.waitFor(() -> text(activity, id).equals(activity.getString(text)), 5000);
    }

    private static boolean threePressesShowTheForm(Activity activity, int finger, int capture) throws Exception {
        // The && short-circuits: if the first press never shows enroll2, the second press is
        // skipped, but the third press below still happens.
        boolean shown = pressShows(activity, finger, capture, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll2)
                && pressShows(activity, finger, capture + 1, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll3);
        // The third capture is checked only by the save form appearing, not by a prompt text; with
        // capture 4 the captures used are 4, 5 and 6.
        Fingers.press(finger, capture + 2);
        return shown && Host.waitFor(() -> activity.findViewById(R.id.fingerprint_ll_save).getVisibility() == View.VISIBLE, 5000);
    }

    private static void save(Activity activity, String name, String id) {
        ((EditText) activity.findViewById(R.id.fingerprint_et_name)).setText(name);
        ((EditText) activity.findViewById(R.id.fingerprint_et_id)).setText(id);
        // The outcome of a save is read afterwards from the latest toast or from the database;
        // nothing here checks it.
        activity.findViewById(R.id.fingerprint_btn_save).performClick();
    }

    private static String toast() {
        // Only the newest toast is read, so each assertion must follow directly after the save it
        // belongs to.
        return ShadowToast.getTextOfLatestToast();
    }

    private void register(int finger, String name, String id) throws Exception {
        Activity activity = open(AIFingerprintRegisterActivity.class);
        // Captures 1, 2 and 3 are always used, so later tests press capture 4 or higher to present
        // the same finger again.
        assertTrue(threePressesShowTheForm(activity, finger, 1));
        save(activity, name, id);
        // The confirmation dialog is reached through the static ZKCustomDialogUtils.dialog field,
        // which must already hold the dialog raised by the save.
        ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_button_single).performClick();
        // Destroying here lets the caller open another screen into controller without leaving this
        // one alive.
        controller.pause().stop().destroy();
    }

    @Test
    public void threeCapturesOfOneFingerAreRegisteredUnderANameAndId() throws Exception {
        Activity activity = open(AIFingerprintRegisterActivity.class);
        // Before any press the screen asks for the first capture.
        assertEquals(activity.getString(R.string.str_vein_enroll1), text(activity, R.id.fingerprint_tv_enroll));
        // the second capture must be the first's finger, the third the second's
        assertTrue(pressShows(activity, 1, 1, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll2));
        // A different finger at the second step shows the mismatch prompt.
        assertTrue(pressShows(activity, 2, 2, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll_different));
        // Finger 1 then continues at enroll2, so the first capture was kept.
        assertTrue(pressShows(activity, 1, 2, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll2));
        assertTrue(pressShows(activity, 1, 3, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll3));
        // A different finger at the third step; the next call expects capture 4 to prompt enroll2
        // again, so the enrollment starts over.
        assertTrue(pressShows(activity, 2, 1, R.id.fingerprint_tv_enroll, R.string.str_vein_enroll_different));
        assertTrue(threePressesShowTheForm(activity, 1, 4));

        // Each invalid save is checked by its toast: an empty name, then an empty id, then an
        // 11-digit id.
        save(activity, "", "1001");
        assertEquals(activity.getString(R.string.str_input_name), toast());
        save(activity, "Alice", "");
        assertEquals(activity.getString(R.string.str_input_id2), toast());
        save(activity, "Alice", "12345678901");
        assertEquals(activity.getString(R.string.str_error_id), toast());
        save(activity, "Alice", "1001");
        // The valid save is confirmed by reading the record back by uid, not from the screen.
        assertEquals("Alice", new FingerprintDao(activity).filterByUid("1001").getName());
        ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_button_single).performClick();
        // Dismissing the success dialog finishes the register screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withTheSensorPluggedInLateARegisteredFingerAndIdAreRefused() throws Exception {
        register(1, "Alice", "1001");
        // Unplugging before open is what makes plugInLate see the connect-device prompt.
        Fingers.plugSensor(false);
        Activity activity = open(AIFingerprintRegisterActivity.class);
        plugInLate(activity, R.id.fingerprint_tv_enroll);
        // Capture 4 of the already registered finger is refused as existing before it counts
        // toward enrollment.
        assertTrue(pressShows(activity, 1, 4, R.id.fingerprint_tv_enroll, R.string.str_fingervein_exist));
        // Finger 2 enrolls normally; only the reused id 1001 is refused at save.
        assertTrue(threePressesShowTheForm(activity, 2, 1));
        save(activity, "Bob", "1001");
        assertEquals(activity.getString(R.string.str_fingervein_idnum_exist), toast());
    }

    @Test
    public void aRegisteredFingerShowsItsNameAndAnUnknownOneFails() throws Exception {
        register(1, "Alice", "1001");
        Fingers.plugSensor(false);
        Activity activity = open(AIFingerprintRecognitionActivity.class);
        plugInLate(activity, R.id.fingerprint_rec_tv_checkinfo);
        // Recognition reuses capture 4 of the registered finger and must show the success text and
        // Alice's name.
        assertTrue(pressShows(activity, 1, 4, R.id.fingerprint_rec_tv_checkinfo, R.string.str_vein_recognize_success));
        assertEquals("Alice", text(activity, R.id.fingerprint_rec_tv_name));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fingerprint_rec_tv_name).getVisibility());
        assertTrue(pressShows(activity, 2, 1, R.id.fingerprint_rec_tv_checkinfo, R.string.str_vein_recognize_failed));
        // After a failed match the name view is hidden with INVISIBLE, not GONE, so it keeps its
        // space.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.fingerprint_rec_tv_name).getVisibility());
    }
}
