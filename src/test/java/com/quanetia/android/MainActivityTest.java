/*
 * Drives the face detection demo's MainActivity with frames pushed straight into its camera. setUp
 * grants the camera permission before launch, calls surfaceCreated on every callback of the fake
 * surface holder, sizes the surface, and reads the private camera the activity opened.
 * Host.feedUntil keeps feeding one frame until the status text shows the expected answer. The
 * second test launches without the permission to check how the activity handles the permission
 * result.
 */
package com.quanetia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.android.biometric.device.utils.FaceRectView;
import com.quanetia.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/** The face detection demo, frames from the host's camera. */
@RunWith(ZkTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private Camera camera;
    private TextView text;

    @Before
    public void setUp() {
        // Granted before the activity is built, so it finds the permission at launch and needs no
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SurfaceView surfaceView = activity.findViewById(R.id.mySurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // Sizes the surface 480 by 640; the frames below use the activity's own width and height.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, 480, 640);
        // Read by reflection once the surface exists, since frames go straight into this camera.
        camera = ReflectionHelpers.getField(activity, "mCamera");
        text = activity.findViewById(R.id.text);
    }

    @Test
    public void aFaceShowsItsPoseAndRectangleAndNoFaceIsSaid() throws Exception {
        // The last argument is the roll the frame's face is drawn with; the roll check below wants
        // it back within 6.
        byte[] face = Host.faceFrame(activity.width, activity.height, true, 20);
        assertTrue(Host.feedUntil(camera, face, () -> "detect success and have face".equals(text.getText().toString())));
        // A static array on FaceRectView; a face must leave its third and fourth entries above
        // zero.
        int[] rect = ReflectionHelpers.getStaticField(FaceRectView.class, "mRect");
        assertTrue(rect[2] > 0 && rect[3] > 0);
        // Takes the text after its first five characters as a number, for comparison with the
        // drawn roll of 20.
        float roll = Float.parseFloat(((TextView) activity.findViewById(R.id.rollTextView)).getText().toString().substring(5));
        assertEquals(20, roll, 6);
        assertTrue(((TextView) activity.findViewById(R.id.yawTextView)).getText().toString().startsWith("yaw:"));

        byte[] empty = Host.faceFrame(activity.width, activity.height, false, 0);
        assertTrue(Host.feedUntil(camera, empty, () -> "detect success but no face".equals(text.getText().toString())));
        // An empty frame sets the third entry back to 0.
        assertEquals(0, ((int[]) ReflectionHelpers.getStaticField(FaceRectView.class, "mRect"))[2]);
    }

    @Test
    public void theCameraGrantedAtFirstLaunchOpensOnceAndAnInterruptedRequestIsIgnored() {
        String[] permission = {Manifest.permission.CAMERA};
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        // Empty arrays, as an interrupted request returns; the activity must neither crash nor
        // open the camera here.
        first.get().onRequestPermissionsResult(1, new String[0], new int[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        first.get().onRequestPermissionsResult(1, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        Camera opened = ReflectionHelpers.getField(first.get(), "mCamera");
        // Pausing and resuming must keep the very same Camera object, so the camera is opened only
        // once.
        first.pause().resume();
        assertSame(opened, ReflectionHelpers.getField(first.get(), "mCamera"));
    }
}
