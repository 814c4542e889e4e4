/*
 * Tests the face detect, analysis, register, recognition and setting screens. They use cameras
 * installed by Host and a face server started on a loopback port. setUp clears AIConstant.token
 * and fetches a fresh one, so every test begins with a valid token. Camera frames go to the Camera
 * object held in CameraInterface's mCamera field until the countdown image shows. Then the main
 * looper is advanced 3 s, which completes the capture. Results appear as ZKCustomDialogUtils
 * dialogs, and confirm presses the dialog button. Only one screen is tracked, so open destroys the
 * previous screen before building the next.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cjt2325.cameralibrary.CameraInterface;
import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.constant.AIConstant;
import com.quanetia.ai.http.bean.AISetAddfaceRep;
import com.quanetia.ai.http.callback.AIBaseCallback;
import com.quanetia.ai.http.service.AIFaceDetectService;
import com.quanetia.ai.http.service.AITokenService;
import com.quanetia.ai.utils.AICommonUtils;
import com.quanetia.ai.utils.AISharedPreferencesUtils;
import com.quanetia.ai.view.SettingItemSwitch;
import com.quanetia.ai.view.dialog.CommonLoadingDialog;
import com.quanetia.ai.view.dialog.ZKCustomDialogUtils;
import com.quanetia.biometric.ZKFaceDetectService;
import com.quanetia.host.Host;
import com.quanetia.stubs.FaceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** The face screens, frames from the host's camera, the face server stand-in on loopback. */
@RunWith(ZkTestRunner.class)
public class AIFaceActivitiesTest {

    /**
     * Two people, each giving camera frames and pictures. Tests read each person's man and glasses
     * flags to know which analysis results to expect.
     */
    private static final Host.Person ANNA = new Host.Person(3), BORIS = new Host.Person(1);
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The port returned by Host.startFaceServer, kept so tearDown can stop that server.
     */
    private int port;
    /**
     * The screen currently open, of any type, or null. open and close are the only code that
     * changes it.
     */
    private ActivityController<?> screen;

    @Before
    public void setUp() throws Exception {
        Host.installCameras();
        port = Host.startFaceServer(app);
        // the home screen asks for the token at start
        AIConstant.token = null;
        // Called with a null callback. Completion is seen only through AIConstant.token becoming
        // non-null.
        new AITokenService().getToken(null);
        assertTrue(Host.waitFor(() -> AIConstant.token != null, 5000));
    }

    @After
    public void tearDown() {
        // The screen is closed before the server stops.
        close();
        FaceServer.stop(port);
    }

    /** Closes the screen open before, as the dialog's button did, and opens a screen of type. */
    private <T extends AIFaceDetectActivity> T open(Class<T> type) {
        close();
        ActivityController<T> controller = Robolectric.buildActivity(type).setup();
        // Recorded before returning, so the next open or tearDown can destroy it.
        screen = controller;
        // Surfaces are created after setup, once the activity's jCameraView exists.
        Host.createSurfaces(controller.get().jCameraView);
        return controller.get();
    }

    private void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
            screen = null;
        }
    }

    /** Shows frame to the camera until the countdown starts, then lets the 3 s pass: the capture. */
    private void capture(AIFaceDetectActivity activity, byte[] frame) throws Exception {
        // Read from the private field on each call, so after a camera switch it is the camera now
        // in use.
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        assertTrue(Host.feedUntil(camera, frame, () -> activity.ivNO.getVisibility() == View.VISIBLE));
        // Three one-second countdown steps, shown as 3, 2, 1 in the first test, end in the
        // capture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static boolean dialogSays(String message) {
        // False when no dialog was ever made or it is not showing. Otherwise the message must
        // match exactly.
        return ZKCustomDialogUtils.dialog != null && ZKCustomDialogUtils.dialog.isShowing() && message.equals(
                ((TextView) ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_tv_message)).getText().toString());
    }

    private static void confirm() {
        ZKCustomDialogUtils.dialog.findViewById(R.id.dialog_button_single).performClick();
    }

    private static int resId(ImageView view) {
        // The drawable's source resource is how the tests tell which countdown digit or result
        // icon is shown.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void faceInTheFrameCountsDownAndCapturesAndTheToolbarSwitchesCamera() throws Exception {
        AIFaceDetectActivity activity = open(AIFaceDetectActivity.class);
        Camera camera = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        assertTrue(Host.feedUntil(camera, ANNA.frame(640, 480), () -> activity.ivNO.getVisibility() == View.VISIBLE));
        // Countdown trace: digit 3 shows at once, digit 2 after 1 s and digit 1 after 2 s. At 3 s
        // the digit hides, the detect rectangle goes away and mBase64 holds the captured image.
        assertEquals(R.drawable.ai_image_no_3, resId(activity.ivNO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ai_image_no_2, resId(activity.ivNO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(R.drawable.ai_image_no_1, resId(activity.ivNO));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.INVISIBLE, activity.ivNO.getVisibility());
        assertEquals(View.GONE, activity.ivDetectRect.getVisibility());
        // Over 1000 characters means a real image was encoded, not just an empty string.
        assertTrue(activity.mBase64.length() > 1000);

        activity.llyToolbarRight.performClick();
        assertTrue(activity.jCameraView.isFrontCamera());
        // The looper runs the first switch to completion before the second click switches back to
        // the back camera.
        shadowOf(Looper.getMainLooper()).idle();
        activity.llyToolbarRight.performClick();
        assertFalse(activity.jCameraView.isFrontCamera());
    }

    @Test
    public void aCameraOfAnotherPreviewSizeIsDetectedAndLeavingReleasesTheDetector() throws Exception {
        AIFaceDetectActivity activity = open(AIFaceDetectActivity.class);
        Camera back = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        // A face-free frame is fed until the screen's bgr field is set, which shows frames are
        // being processed at 640x480.
        assertTrue(Host.feedUntil(back, Host.faceFrame(640, 480, false, 0), () -> ReflectionHelpers.getField(activity, "bgr") != null));
        activity.llyToolbarRight.performClick();
        Camera front = ReflectionHelpers.getField(CameraInterface.getInstance(), "mCamera");
        Camera.Parameters parameters = front.getParameters();
        // The front camera is given a smaller preview size, so the screen must handle frames of a
        // size it has not seen.
        parameters.setPreviewSize(320, 240);
        front.setParameters(parameters);
        assertTrue(Host.feedUntil(front, ANNA.frame(320, 240), () -> activity.ivNO.getVisibility() == View.VISIBLE));
        // The size is set back before switching away from this camera.
        parameters.setPreviewSize(640, 480);
        front.setParameters(parameters);
        activity.llyToolbarRight.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // The detector handle is read before close, while the activity still holds it.
        long detector = ReflectionHelpers.getField(activity, "mContext");
        close();
        // A -1 from closing the handle again shows the screen already released it when it was
        // destroyed.
        assertEquals(-1, ZKFaceDetectService.closeContext(detector));
    }

    @Test
    public void analysisShowsGenderAgeAndGlassesThenDetectsAgain() throws Exception {
        AIFaceAnalysisActivity activity = open(AIFaceAnalysisActivity.class);
        capture(activity, ANNA.frame(640, 480));
        // Analysis goes to the server, hence the 10000 wait.
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.lly_info).getVisibility() == View.VISIBLE, 10000));
        assertEquals(app.getString(ANNA.man ? R.string.str_man : R.string.str_woman), text(activity, R.id.tv_gender));
        assertEquals(app.getString(ANNA.glasses ? R.string.str_glasses : R.string.str_none_galsses), text(activity, R.id.tv_glasses));
        assertTrue(text(activity, R.id.tv_age).matches("\\d+"));
        // After 4 s the results hide and the detect rectangle returns, so a second face can be
        // captured.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.lly_info).getVisibility());
        assertEquals(View.VISIBLE, activity.ivDetectRect.getVisibility());
        capture(activity, BORIS.frame(640, 480));
        // The wait checks the gender text as well as visibility, so Anna's results still on screen
        // do not satisfy it.
        assertTrue(Host.waitFor(() -> text(activity, R.id.tv_gender).equals(app.getString(BORIS.man ? R.string.str_man : R.string.str_woman))
                && activity.findViewById(R.id.lly_info).getVisibility() == View.VISIBLE, 10000));
    }

    @Test
    public void analysisErrorsShowTheirDialogWhoseButtonClosesTheScreen() throws Exception {
        // a plain skin oval: a face for the camera's detector, none for the service (no eyes, no mouth)
        AIFaceAnalysisActivity activity = open(AIFaceAnalysisActivity.class);
        capture(activity, Host.faceFrame(640, 480, true, 0));
        // For each error case, confirming the dialog finishes that screen.
        assertTrue(Host.waitFor(() -> dialogSays(app.getString(R.string.str_face_analysis_fail)), 10000));
        confirm();
        assertTrue(activity.isFinishing());

        // This token is set after setUp, so the next request is sent with it and answered with the
        // "invalid token" message.
        AIConstant.token = "expired";
        AIFaceAnalysisActivity refused = open(AIFaceAnalysisActivity.class);
        capture(refused, ANNA.frame(640, 480));
        assertTrue(Host.waitFor(() -> dialogSays("invalid token"), 10000));
        confirm();
        assertTrue(refused.isFinishing());

        // With no active network, the third capture shows the network error dialog instead.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AIFaceAnalysisActivity offline = open(AIFaceAnalysisActivity.class);
        capture(offline, ANNA.frame(640, 480));
        assertTrue(Host.waitFor(() -> dialogSays(app.getString(R.string.str_error_network)), 10000));
        confirm();
        assertTrue(offline.isFinishing());
    }

    @Test
    public void registerTellsUnknownFromRegisteredFacesAndChecksTheForm() throws Exception {
        // offline mode: the services call the offline address
        AISharedPreferencesUtils.setOfflineAddress(app, AISharedPreferencesUtils.getOnlineAddress(app));
        // The online address is cleared, so only the offline address, copied from it, reaches the
        // server.
        AISharedPreferencesUtils.setOnlineAddress(app, "");
        AISharedPreferencesUtils.setOfflineState(app, true);
        AIFaceRegisterActivity activity = open(AIFaceRegisterActivity.class);
        capture(activity, ANNA.frame(640, 480));
        assertTrue(Host.waitFor(() -> dialogSays(app.getString(R.string.str_face_un_register)), 10000));
        confirm();
        // Unlike the error dialogs, confirming this one keeps the screen open so the form can be
        // filled in.
        assertFalse(activity.isFinishing());
        EditText name = activity.findViewById(R.id.et_name), id = activity.findViewById(R.id.et_id);
        View save = activity.findViewById(R.id.btn_save);
        // Validation trace: a blank name is refused first, then a blank id. An 11-digit id gets
        // the id error. A 10-digit id is accepted and shows the success dialog.
        save.performClick();
        assertEquals(app.getString(R.string.str_input_name), ShadowToast.getTextOfLatestToast());
        name.setText("Anna");
        save.performClick();
        assertEquals(app.getString(R.string.str_input_id2), ShadowToast.getTextOfLatestToast());
        id.setText("12345678901");
        save.performClick();
        assertEquals(app.getString(R.string.str_error_id), ShadowToast.getTextOfLatestToast());
        id.setText("1234567890");
        save.performClick();
        assertTrue(Host.waitFor(() -> dialogSays(app.getString(R.string.str_face_register_success_content)), 10000));
        confirm();
        assertTrue(activity.isFinishing());

        AIFaceRegisterActivity again = open(AIFaceRegisterActivity.class);
        capture(again, ANNA.frame(640, 480));
        // The same face again is already in the face set, so the existence dialog shows and
        // confirming it closes the screen.
        assertTrue(Host.waitFor(() -> dialogSays(app.getString(R.string.str_face_existence)), 10000));
        confirm();
        assertTrue(again.isFinishing());

        // another face, while the face set holds Anna's: no dialog, the form stays
        AIFaceRegisterActivity other = open(AIFaceRegisterActivity.class);
        capture(other, BORIS.frame(640, 480));
        // The condition never holds, so this is a fixed 2 s wait and its result is ignored.
        Host.waitFor(() -> false, 2000);
        assertTrue(ZKCustomDialogUtils.dialog == null || !ZKCustomDialogUtils.dialog.isShowing());
        assertEquals(View.VISIBLE, other.findViewById(R.id.btn_save).getVisibility());
    }

    @Test
    public void recognitionNamesARegisteredFaceAndFailsAnotherThenDetectsAgain() throws Exception {
        // ANNA.picture gives pixels for a 480x640 ARGB bitmap, which is Base64-encoded and added
        // to the face set under "Anna".
        String anna = AICommonUtils.bitmapToBase64(Bitmap.createBitmap(ANNA.picture(480, 640), 480, 640, Bitmap.Config.ARGB_8888));
        // A one-element array, because the anonymous callback can only change captured state
        // through a final reference.
        boolean[] added = new boolean[1];
        new AIFaceDetectService().faceDetect1(anna, "Anna", new AIBaseCallback<AISetAddfaceRep>() {
            @Override
            public void onResponse(AISetAddfaceRep rep) {
                added[0] = true;
            }

            @Override
            public void onFail(String msg, String code) {
            }
        });
        assertTrue(Host.waitFor(() -> added[0], 5000));

        AIFaceRecognitionActivity activity = open(AIFaceRecognitionActivity.class);
        capture(activity, ANNA.frame(640, 480));
        assertTrue(Host.waitFor(() -> "Anna".equals(text(activity, R.id.tv_name)), 10000));
        assertEquals(app.getString(R.string.str_identity_success), text(activity, R.id.tv_result));
        // Success shows the success icon, and failure below shows the fail icon.
        assertEquals(R.drawable.ai_ic_success, resId(activity.findViewById(R.id.iv_result)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, activity.findViewById(R.id.lly_result).getVisibility());
        assertEquals(View.VISIBLE, activity.ivDetectRect.getVisibility());

        capture(activity, BORIS.frame(640, 480));
        assertTrue(Host.waitFor(() -> activity.findViewById(R.id.lly_result).getVisibility() == View.VISIBLE, 10000));
        assertEquals(app.getString(R.string.str_identity_fail), text(activity, R.id.tv_result));
        assertEquals(R.drawable.ai_ic_fail, resId(activity.findViewById(R.id.iv_result)));
        // No view on the screen still shows Anna's name after the failed match.
        assertFalse(Host.texts(activity).contains("Anna"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, activity.ivDetectRect.getVisibility());
    }

    @Test
    public void theOfflineServerAnswersOnceScannedAndLeavingItFetchesAnOnlineToken() throws Exception {
        // A second server with its own port, stopped in finally even when an assertion fails.
        int offlinePort = Host.startOfflineFaceServer();
        try {
            // started online: offline mode switched on, the offline server's address scanned
            ActivityController<AISettingActivity> settings = Robolectric.buildActivity(AISettingActivity.class).setup();
            SettingItemSwitch offline = settings.get().findViewById(R.id.setting_sis_server);
            // Turns offline mode on. The scan button then opens the QR screen for a result.
            offline.performClick();
            settings.get().findViewById(R.id.setting_iv_scan).performClick();
            Intent scan = shadowOf(settings.get()).getNextStartedActivityForResult().intent;
            // The scan result is fed back with the qrcode_result extra pointing at the offline
            // server's loopback port.
            shadowOf(settings.get()).receiveResult(scan, Activity.RESULT_OK,
                    new Intent().putExtra("qrcode_result", "http://127.0.0.1:" + offlinePort));
            AIFaceAnalysisActivity activity = open(AIFaceAnalysisActivity.class);
            capture(activity, ANNA.frame(640, 480));
            assertTrue(Host.waitFor(() -> activity.findViewById(R.id.lly_info).getVisibility() == View.VISIBLE, 10000));

            // a start in offline mode gets the offline token; switching off fetches an online one
            AIConstant.token = null;
            new AITokenService().getToken(null);
            // Compared with the exact token the offline server returns.
            assertTrue(Host.waitFor(() -> "123zk456".equals(AIConstant.token), 5000));
            offline.performClick();
            // Switching offline mode off shows a loading dialog while it works.
            assertTrue(ShadowDialog.getLatestDialog() instanceof CommonLoadingDialog && ShadowDialog.getLatestDialog().isShowing());
            assertTrue(Host.waitFor(() -> !offline.getSwitchState(), 5000));
            // Once the switch is off, the token has been replaced.
            assertFalse("123zk456".equals(AIConstant.token));
            AIFaceAnalysisActivity online = open(AIFaceAnalysisActivity.class);
            capture(online, ANNA.frame(640, 480));
            assertTrue(Host.waitFor(() -> online.findViewById(R.id.lly_info).getVisibility() == View.VISIBLE, 10000));
            // The settings screen is not tracked by open and close, so it is destroyed here.
            settings.pause().stop().destroy();
        } finally {
            FaceServer.stop(offlinePort);
        }
    }

    private static String text(Activity activity, int id) {
        // Reads the text of a TextView by id, as a String.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
