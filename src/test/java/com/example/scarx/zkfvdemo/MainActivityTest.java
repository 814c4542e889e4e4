/*
 * Drives the finger vein demo screen through its buttons and checks the one status text view it
 * writes to. setUp plugs the sensor through Fingers before the activity is built. Each test
 * simulates a finger with Fingers.press(finger, capture) and then polls the text with
 * Host.waitFor, because capture results arrive later. Register and verify need Begin to have run
 * first. Registration needs repeated presses of one finger. tearDown lifts the finger and takes
 * the activity through pause, stop and destroy.
 */
package com.example.scarx.zkfvdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanetia.host.Fingers;
import com.quanetia.host.FvDemoRunner;
import com.quanetia.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The finger vein demo, its buttons and the sensor stand-in's fingers. */
@RunWith(FvDemoRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * The status view every assertion reads. It is looked up once per test in setUp.
     */
    private TextView text;

    @Before
    public void setUp() {
        Fingers.plugSensor(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        text = activity.findViewById(R.id.textView);
    }

    @After
    public void tearDown() {
        Fingers.lift();
        // Lifting comes before destroy, so the pressed finger is released while the activity still
        // exists.
        controller.pause().stop().destroy();
    }

    private boolean shows(final String part) throws Exception {
        // Uses contains rather than equals, because the verify messages carry extra lines and a
        // score. Returns false once the 5000 limit passes.
        return Host.waitFor(() -> text.getText().toString().contains(part), 5000);
    }

    private boolean pressShows(int finger, int capture, String part) throws Exception {
        Fingers.press(finger, capture);
        return shows(part);
    }

    @Test
    public void registersThreePressesOfOneFingerAndIdentifiesEachCapture() throws Exception {
        // Begin answers at once, so its text is compared with assertEquals and no wait is needed.
        activity.findViewById(R.id.btnBegin).performClick();
        assertEquals("start capture succ", text.getText().toString());
        activity.findViewById(R.id.btnRegister).performClick();
        // The number in the message is how many presses are still needed. Three are wanted, so
        // after capture 1 of finger 1 two remain.
        assertTrue(pressShows(1, 1, "Please press your finger(2)."));
        // After the first accepted capture, both image views hold a drawable.
        assertTrue(((ImageView) activity.findViewById(R.id.imageView)).getDrawable() != null);
        assertTrue(((ImageView) activity.findViewById(R.id.imageView2)).getDrawable() != null);
        // the second sample is another finger's
        assertTrue(pressShows(2, 1, "Please press the same finger while registering"));
        // The number is back at 2, not 1. The mismatched press restarted registration, so capture
        // 2 counts as the first sample: 2 left, then 1 after capture 3, then "enroll succ" after
        // capture 4.
        assertTrue(pressShows(1, 2, "Please press your finger(2)."));
        assertTrue(pressShows(1, 3, "Please press your finger(1)."));
        assertTrue(pressShows(1, 4, "enroll succ"));

        activity.findViewById(R.id.btnVerify).performClick();
        // Capture 5 was never enrolled, so a match here comes from matching and not from a stored
        // copy of the same capture.
        assertTrue(pressShows(1, 5, "Identify Fingervein Succ, id=test0"));
        assertTrue(text.getText().toString().startsWith("Identify Fingerprint Succ, id=test0,score="));
        // Finger 2 was never enrolled, and both the fingerprint and the vein match report failure.
        assertTrue(pressShows(2, 2, "Identify Fingerprint fail\n Identify Fingervein Fail"));

        activity.findViewById(R.id.btnStop).performClick();
        assertEquals("stop capture succ", text.getText().toString());
        // A second Stop reports "already stop", so the screen tracks whether capture is running.
        activity.findViewById(R.id.btnStop).performClick();
        assertEquals("already stop", text.getText().toString());
    }

    @Test
    public void buttonsWantACaptureStartedAndBeginFailsWithoutTheSensor() throws Exception {
        // With capture never begun, Register and Verify give the same refusal text.
        activity.findViewById(R.id.btnRegister).performClick();
        assertEquals("please start capture first", text.getText().toString());
        activity.findViewById(R.id.btnVerify).performClick();
        assertEquals("please start capture first", text.getText().toString());
        MenuItem settings = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_settings);
        // The settings item is handled, so onOptionsItemSelected returns true.
        assertTrue(activity.onOptionsItemSelected(settings));

        // Unplugged only now, after setup, so the activity itself was built normally and just
        // Begin fails.
        Fingers.plugSensor(false);
        activity.findViewById(R.id.btnBegin).performClick();
        // The whole error text is compared exactly, including the code values and the spacing as
        // written.
        assertEquals("begin capture fail.errorcode:-20001err message:Open fingervein sensor failedinner code:-19",
                text.getText().toString());
    }
}
