/*
 * Shows the face detection demo on the host screen, first with an empty scene and then with a
 * face. It wires the surface exactly as MainActivityTest does, but sizes the surface from the
 * view's own laid-out size, so the frames match what is drawn. Between scenes it keeps feeding
 * frames until the status text changes, so each picture shows the answer for that scene.
 */
package com.quanetia.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.android.MainActivity;
import com.quanetia.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the face detection demo under Robolectric (not a test): its launcher activity with the
 * camera granted, the host camera showing a face, then an empty scene. Prints the screen's texts
 * and writes target/face-demo.png. Run: mvn -B test -Dtest=FaceDemoStart
 */
@RunWith(ZkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FaceDemoStart {

    @Test
    public void start() throws Exception {
        // Granted before launch, so the camera opens without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        SurfaceView surfaceView = activity.findViewById(R.id.mySurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surfaceView).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, surfaceView.getWidth(), surfaceView.getHeight());
        Camera camera = ReflectionHelpers.getField(activity, "mCamera");
        TextView text = activity.findViewById(R.id.text);

        byte[] empty = Host.faceFrame(activity.width, activity.height, false, 0);
        // Waits only for any text, since an empty scene is a valid answer to show.
        Host.feedUntil(camera, empty, () -> text.getText().length() > 0);
        // Saved before the face frames start, so this picture shows the no-face screen.
        Host.show(activity, "face-demo-no-face");
        // A face drawn with a roll of 10, fed until the text reports a face.
        byte[] face = Host.faceFrame(activity.width, activity.height, true, 10);
        Host.feedUntil(camera, face, () -> text.getText().toString().contains("have face"));
        Host.show(activity, "face-demo");
    }
}
