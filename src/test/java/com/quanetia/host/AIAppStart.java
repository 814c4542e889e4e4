package com.quanetia.host;

import com.quanetia.ai.ZkTestRunner;
import com.quanetia.ai.activity.AIMainActivity;
import com.quanetia.ai.constant.AIConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the AI app under Robolectric (not a test): its launcher activity, with the stand-ins
 * wired as a device would have them: the face server on loopback, the host's cameras, the finger
 * vein sensor and the palm camera on USB, the templates provider and a paired ID card reader.
 * Prints the home screen's texts and writes target/ai-app.png. Run: mvn -B test -Dtest=AIAppStart
 */
@RunWith(ZkTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AIAppStart {

    @Test
    public void start() throws Exception {
        Host.startFaceServer(RuntimeEnvironment.getApplication());
        Host.installCameras();
        Fingers.plugSensor(true);
        Host.palmTemplatesProvider();
        Host.plugPalmCamera();
        Host.plugReader("00:11:22:33:44:55", "ID reader", true);
        AIMainActivity activity = Robolectric.buildActivity(AIMainActivity.class).setup().visible().get();
        Host.waitFor(() -> AIConstant.token != null, 5000);
        Host.show(activity, "ai-app");
    }
}
