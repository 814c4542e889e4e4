/*
 * Tests the palm activity against a running UsbCameraService, reading frames from the files named
 * in the UVCCamera.FRAMES_PROPERTY system property. A separate ZKBioPalmVein engine builds
 * templates to store as fixtures and to score what the screen enrolls. setUp stores template "7"
 * and points the frames at an off-window palm before the service and the screen start, so their
 * first frames are that capture. The first test then switches the property to three usable
 * captures and waits for all three enroll templates. The second calls the private doValidateRoi
 * directly with square corners.
 */
package com.quanetia.ai.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.quanetia.ai.R;
import com.quanetia.ai.ZkTestRunner;
import com.quanetia.biometric.ZKBioPalmVein;
import com.quanetia.host.Host;
import com.quanetia.palm.lib.EnrollController;
import com.quanetia.palm.lib.service.UsbCameraService;
import com.serenegiant.usb.UVCCamera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;

/** The palm screen with UsbCameraService, frames from the palm camera stand-in. */
@RunWith(ZkTestRunner.class)
public class AIPalmActivityTest {

    /**
     * Separate from the service's own engine; used only to extract and verify templates in the
     * test.
     */
    private final ZKBioPalmVein engine = new ZKBioPalmVein();
    private ServiceController<UsbCameraService> service;
    private ActivityController<AIPalmActivity> screen;

    @Before
    public void setUp() throws Exception {
        engine.init(480, 640, ":memory:");
        Host.palmTemplatesProvider();
        // Stored before plugPalmCamera, and the first test expects the service's engine to hold
        // exactly this one entry under "7".
        Host.storePalmTemplate("7", engine.extract(Host.palm(2, 0, 0, 1), 0));
        // palm 1 too far right: the ROI leaves the capture window
        System.setProperty(UVCCamera.FRAMES_PROPERTY, Host.palmFile("palm1-right", Host.palm(1, 100, 0, 1)).getPath());
        service = Host.plugPalmCamera();
        screen = Robolectric.buildActivity(AIPalmActivity.class).setup();
    }

    @After
    public void tearDown() {
        // The screen is destroyed before the service it uses.
        screen.destroy();
        service.destroy();
        engine.finish();
        // Cleared so a later test does not read this test's frame files.
        System.clearProperty(UVCCamera.FRAMES_PROPERTY);
    }

    @Test
    public void ninePalmCapturesGiveTheThreeEnrollTemplates() throws Exception {
        UsbCameraService usb = service.get();
        assertEquals(1, usb.getPalmEngine().dbGet("7").length);
        AIPalmActivity activity = screen.get();
        ImageView palmView = activity.findViewById(R.id.palm_view);
        // The preview has been drawn once the view holds a BitmapDrawable.
        assertTrue(Host.waitFor(() -> palmView.getDrawable() instanceof BitmapDrawable, 5000));
        Bitmap shown = ((BitmapDrawable) palmView.getDrawable()).getBitmap();
        // The shown bitmap is checked for a bright red pixel at (340, 420) and a dark one at the
        // corner.
        assertTrue(Color.red(shown.getPixel(340, 420)) > 150);
        assertTrue(Color.red(shown.getPixel(10, 10)) < 50);
        Thread.sleep(1000);
        EnrollController enroll = ReflectionHelpers.getField(activity, "mEnrollController");
        // A second of off-window frames leaves the enroll cache empty.
        assertEquals(0, enroll.getCacheCount());

        // Three files joined with the path separator: palm1, palm1-low and palm1-far.
        System.setProperty(UVCCamera.FRAMES_PROPERTY, Host.palmFile("palm1", Host.palm(1, 0, 0, 1)) + File.pathSeparator
                + Host.palmFile("palm1-low", Host.palm(1, -15, 10, 1)) + File.pathSeparator
                + Host.palmFile("palm1-far", Host.palm(1, 0, 0, 0.7)));
        String[] templates = ReflectionHelpers.getField(activity, "mPalmTemplates");
        // The third slot filled means enrollment has produced all three templates; 30 s is allowed
        // for it.
        assertTrue(Host.waitFor(() -> templates[2] != null, 30000));
        // The probes use different last three arguments than any enrolled frame, so a passing
        // verify comes from matching and not from identical input.
        String palm1 = engine.extract(Host.palm(1, 5, 5, 1.1), 0), palm2 = engine.extract(Host.palm(2, 5, 5, 1.1), 0);
        for (String template : templates) {
            assertTrue(engine.verify(template, palm1) >= enroll.getDefaultEnrollScore());
            // Every template must score at least the enroll score against palm 1 and below 65
            // against palm 2.
            assertTrue(engine.verify(template, palm2) < 65);
        }

        Host.storePalmTemplate("8", palm2);
        // After updatePalmTemplate, the service's engine holds exactly the newly stored template
        // under "8".
        usb.updatePalmTemplate();
        assertArrayEquals(new String[]{palm2}, usb.getPalmEngine().dbGet("8"));
    }

    @Test
    public void theRoiMustSitInTheWindowAtAUsableDistance() {
        // A square at left 110, top 290 with side 260 spans x 110 to 370 and y 290 to 550 and is
        // accepted.
        assertTrue(roi(110, 290, 260));
        assertTrue(roi(150, 330, 180)); // too far: told to come nearer, still taken
        assertFalse(roi(50, 230, 380)); // too near
        assertFalse(roi(80, 230, 380)); // too near, on the window's right edge
        // Moving the same square to left 210 pushes its right edge to 470, and it is refused.
        assertFalse(roi(210, 290, 260)); // right of the window
        // Moving it to top 140 puts it at y 140 to 400, and it is refused.
        assertFalse(roi(110, 140, 260)); // above the window
    }

    private boolean roi(int left, int top, int side) {
        // Corners run top-left, top-right, bottom-right, bottom-left, so x and y pair index by
        // index.
        int[] x = {left, left + side, left + side, left}, y = {top, top, top + side, top + side};
        return ReflectionHelpers.callInstanceMethod(screen.get(), "doValidateRoi", ClassParameter.from(boolean.class, true),
                ClassParameter.from(int[].class, x), ClassParameter.from(int[].class, y));
    }
}
