/*
 * Tests the settings activity: the offline switch in both directions, the address field it
 * reveals, the contact, update and about entries, and setting the offline address from a scanned
 * QR code. setUp starts a face server, saves its URL as the offline address, clears the token and
 * opens the screen. The switch needs a token to turn offline mode off, and the test stops the
 * server midway so a fetch fails. The QR test builds a camera frame holding a code, runs the
 * capture activity on it, and passes its result, or hand-made results, back to the settings
 * screen.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cjt2325.cameralibrary.CameraInterface;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.utils.AISharedPreferencesUtils;
import com.quanetia.ai.view.SettingItemSwitch;
import com.quanetia.host.Host;
import com.quanetia.stubs.FaceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The settings screen, the offline switch both ways and the QR scan of the offline address. */
@RunWith(ZkTestRunner.class)
public class AISettingActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private int port;
    private ActivityController<AISettingActivity> screen;
    private AISettingActivity activity;
    private SettingItemSwitch offline;

    @Before
    public void setUp() throws Exception {
        port = Host.startFaceServer(app);
        // This is the address the switch later reveals in the field.
        AISharedPreferencesUtils.setOfflineAddress(app, "http://127.0.0.1:" + port);
        // Cleared so the token fetched when the screen opens can be observed.
        AIConstant.token = null;
        screen = Robolectric.buildActivity(AISettingActivity.class).setup();
        activity = screen.get();
        offline = activity.findViewById(R.id.setting_sis_server);
    }

    @After
    public void tearDown() {
        FaceServer.stop(port);
    }

    private String opened() {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void theOfflineSwitchShowsTheAddressAndLeavingItNeedsAToken() throws Exception {
        // offline mode is off: the screen fetches a token behind the loading dialog
        assertTrue(Host.waitFor(() -> AIConstant.token != null, 5000));
        View address = activity.findViewById(R.id.setting_ll_address);
        assertFalse(offline.getSwitchState());
        assertEquals(View.GONE, address.getVisibility());

        // Turning on needs no token: the address row appears at once with the saved URL, and
        // offline mode is stored.
        offline.performClick();
        EditText addressText = activity.findViewById(R.id.setting_et_address);
        assertTrue(offline.getSwitchState());
        assertEquals(View.VISIBLE, address.getVisibility());
        assertEquals("http://127.0.0.1:" + port, addressText.getText().toString());
        // The cursor is placed at the end of the address.
        assertEquals(addressText.length(), addressText.getSelectionStart());
        assertTrue(AISharedPreferencesUtils.getOfflineState(app));

        // no token and no server: the switch stays on with a toast
        AIConstant.token = null;
        FaceServer.stop(port);
        // Turning off needs a token; with the token cleared and the server stopped the fetch
        // fails, so the switch and the stored state stay on.
        offline.performClick();
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertEquals(activity.getString(R.string.str_get_token_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(offline.getSwitchState());
        assertTrue(AISharedPreferencesUtils.getOfflineState(app));

        // a typed address is kept when the screen is left
        addressText.setText("http://127.0.0.1:9");
        // Pausing the screen writes the typed address to preferences; resume brings it back so the
        // test can continue.
        screen.pause();
        assertEquals("http://127.0.0.1:9", AISharedPreferencesUtils.getOfflineAddress(app));
        screen.resume();

        // with a token it turns off at once
        AIConstant.token = "token";
        // With a token present it turns off without a fetch, hiding the row and clearing the
        // stored state.
        offline.performClick();
        assertFalse(offline.getSwitchState());
        assertEquals(View.GONE, address.getVisibility());
        assertFalse(AISharedPreferencesUtils.getOfflineState(app));

        // opened with offline mode off and no server for the token: it stays off, shown and saved
        AIConstant.token = null;
        ShadowToast.reset();
        // A second screen, opened with offline mode off, fetches a token that fails because the
        // server is stopped.
        SettingItemSwitch reopened = Robolectric.buildActivity(AISettingActivity.class).setup().get().findViewById(R.id.setting_sis_server);
        assertTrue(Host.waitFor(() -> ShadowToast.getLatestToast() != null, 5000));
        assertFalse(reopened.getSwitchState());
        assertFalse(AISharedPreferencesUtils.getOfflineState(app));
    }

    @Test
    public void aboutContactAndUpdate() {
        activity.findViewById(R.id.setting_rl_contact).performClick();
        assertEquals(AIContactUsActivity.class.getName(), opened());
        activity.findViewById(R.id.setting_rl_update).performClick();
        // The update entry answers with a toast instead of opening a screen.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No newer version"));

        activity.findViewById(R.id.setting_rl_about).performClick();
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about screen is built from the intent the settings screen started, so it sees the
        // same extras.
        Activity aboutScreen = Robolectric.buildActivity(AIAboutUsActivity.class, about).setup().get();
        assertEquals("Version 1.0", ((TextView) aboutScreen.findViewById(R.id.about_tv_version)).getText().toString());
    }

    /** A frame of the host camera showing a QR code of text. */
    private static byte[] qrFrame(String text) throws Exception {
        // The code is encoded as a 300 by 300 bit matrix.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        int width = 640, height = 480;
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // The code is offset by 170 and 90, which centres it in 640 by 480: 170 + 300 +
                // 170 = 640 and 90 + 300 + 90 = 480.
                int cx = x - 170, cy = y - 90;
                boolean dark = cx >= 0 && cy >= 0 && cx < 300 && cy < 300 && code.get(cx, cy);
                // Dark modules become opaque black and everything else opaque white, so the frame
                // holds only the code.
                argb[y * width + x] = dark ? 0xff000000 : 0xffffffff;
            }
        }
        // Converted to NV21, the camera's preview byte format.
        return Host.nv21(argb, width, height);
    }

    @Test
    public void aScannedAddressIsSavedAndAnEmptyOrNotHttpOneIsRefused() throws Exception {
        activity.findViewById(R.id.setting_iv_scan).performClick();
        // The same intent is reused to start the capture screen and to deliver the result, so the
        // request matches.
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cameras must be installed before the capture screen opens its camera.
        Host.installCameras();
        ActivityController<AICaptureActivity> capture = Robolectric.buildActivity(AICaptureActivity.class, scan).setup();
        Host.createSurfaces(capture.get().jCameraView);
        // The open camera is taken from the CameraInterface singleton's private field so frames
        // can be fed to it.
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        assertTrue(Host.feedUntil(camera, qrFrame("http://127.0.0.1:8080"), () -> capture.get().isFinishing()));
        // The result intent is read before the capture screen is destroyed.
        Intent result = shadowOf(capture.get()).getResultIntent();
        capture.pause().stop().destroy();

        // A valid http address is saved, shown in the field and confirmed with a toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, result);
        assertEquals("http://127.0.0.1:8080", AISharedPreferencesUtils.getOfflineAddress(app));
        assertEquals("http://127.0.0.1:8080", ((EditText) activity.findViewById(R.id.setting_et_address)).getText().toString());
        assertEquals(activity.getString(R.string.error_get_address_suc), ShadowToast.getTextOfLatestToast());

        // An empty result is refused with its own toast.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", ""));
        assertEquals(activity.getString(R.string.error_get_address_null), ShadowToast.getTextOfLatestToast());
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("qrcode_result", "ftp://host"));
        assertEquals(activity.getString(R.string.error_get_address, "ftp://host"), ShadowToast.getTextOfLatestToast());
        // A refused ftp address leaves the previously saved address unchanged.
        assertEquals("http://127.0.0.1:8080", AISharedPreferencesUtils.getOfflineAddress(app));
    }
}
