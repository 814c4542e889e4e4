package com.quanetia.host;

import android.widget.TextView;

import com.example.scarx.zkfvdemo.MainActivity;
import com.example.scarx.zkfvdemo.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the finger vein demo under Robolectric (not a test): its launcher activity with the
 * sensor plugged in; Begin, Register and three presses of one finger, then Verify and a fourth
 * press. Prints the screen's texts and writes target/fingervein-demo.png.
 * Run: mvn -B test -Dtest=FingerVeinDemoStart
 */
@RunWith(FvDemoRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FingerVeinDemoStart {

    @Test
    public void start() throws Exception {
        Fingers.plugSensor(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        TextView text = activity.findViewById(R.id.textView);
        activity.findViewById(R.id.btnBegin).performClick();
        activity.findViewById(R.id.btnRegister).performClick();
        String[] answers = {"finger(2)", "finger(1)", "enroll succ"};
        for (int capture = 1; capture <= 3; capture++) {
            Fingers.press(1, capture);
            String answer = answers[capture - 1];
            Host.waitFor(() -> text.getText().toString().contains(answer), 5000);
            System.out.println("[screen] " + text.getText());
        }
        activity.findViewById(R.id.btnVerify).performClick();
        Fingers.press(1, 4);
        Host.waitFor(() -> text.getText().toString().contains("Fingervein"), 5000);
        Host.show(activity, "fingervein-demo");
        Fingers.lift();
        activity.findViewById(R.id.btnStop).performClick();
    }
}
