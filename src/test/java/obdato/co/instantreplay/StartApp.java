/*
 * Launches the app the way the launcher does and checks the record screen from first frame to
 * ready camera. Device.give runs before the activity is built so the granted permissions, the two
 * fake cameras and the camcorder profile already exist when the screen starts. The test checks the
 * starting state, presses Start camera, waits until the recorder finishes preparing on its worker
 * thread, prints the labels and checks the controls that should now be live.
 */
package obdato.co.instantreplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does, from the manifest's launcher intent, presses Start camera and
 * prints the record screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // The application object is the manifest's application class.
        assertTrue(app instanceof InstantReplay);
        Device.give();
        // The launcher activity is looked up from the manifest's launch intent rather than named
        // here, so the test follows whatever the manifest declares.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup drives the activity through create, start and resume.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();

        // The screen must run with the full-screen window flag set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        // The screen asks for all three permissions when it starts, even though Device.give has
        // already granted them.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList("android.permission.CAMERA", "android.permission.RECORD_AUDIO",
                        "android.permission.WRITE_EXTERNAL_STORAGE")));
        TextView delay = activity.findViewById(R.id.record_act_delay_tv);
        TextView capture = activity.findViewById(R.id.button_capture);
        TextView mode = activity.findViewById(R.id.record_act_recordmodeTV);
        // The default delay is shown as seconds with one decimal.
        assertEquals("2.0", delay.getText().toString());
        // Until the camera is started, each of these five controls is disabled and dimmed to alpha
        // 0.3.
        for (int id : new int[] {R.id.record_flip_camera, R.id.button_capture, R.id.record_act_delay_tv,
                R.id.record_set_delay, R.id.record_loop})
        {
            assertFalse(activity.findViewById(id).isEnabled());
            assertEquals(0.3f, activity.findViewById(id).getAlpha(), 0.001f);
        }

        activity.findViewById(R.id.record_act_start_camera).performClick();
        // The recorder prepares on another thread; its flag tells when the camera is ready.
        Object recorder = ReflectionHelpers.getField(activity, "mRecorder");
        // waitFor idles the main looper and sleeps between checks so the worker thread can finish;
        // it fails after five seconds.
        Device.waitFor(() -> ReflectionHelpers.<Boolean>getField(recorder, "mediaRecorderPrepared"));

        System.out.println("Record screen after Start camera:");
        System.out.println("  delay label:    " + delay.getText());
        System.out.println("  capture button: " + capture.getText());
        System.out.println("  mode label:     " + mode.getText() + (mode.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        // Prints the id of the camera that was opened last.
        System.out.println("  camera:         " + ShadowCamera.getLastOpenedCameraId() + ", recorder prepared");
        assertEquals("START", capture.getText().toString());
        assertEquals(View.VISIBLE, mode.getVisibility());
        // Advances the main looper's clock three seconds, enough for the mode label to finish
        // fading, as the next assertion checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0f, mode.getAlpha(), 0f);
        // Once the recorder is prepared, capture and loop are enabled.
        assertTrue(capture.isEnabled() && activity.findViewById(R.id.record_loop).isEnabled());
    }
}
