/*
 * Tests the record screen by pressing its buttons, answering its callbacks and reading its
 * IRRecorder and that recorder's MediaRecorder through reflection. launch builds the screen with
 * an optional "parent" extra after Device.give; startCamera also presses Start camera and waits
 * until the recorder's prepared flag is set by its worker thread. After each test, leave ends the
 * screen's lifecycle. The two shadow classes, switched on per test with @Config, make
 * MediaRecorder.stop and Camera.open throw so the empty-clip and busy-camera paths can run. Some
 * tests store a record mode in SharedPrefsRepo before starting the camera.
 */
package obdato.co.instantreplay.recordactivity;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

import obdato.co.instantreplay.Device;
import obdato.co.instantreplay.R;
import obdato.co.instantreplay.SharedPrefsRepo;
import obdato.co.instantreplay.replayactivity.ReplayActivity;
import obdato.co.instantreplay.utils.CameraHelper;
import obdato.co.instantreplay.utils.Utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest
{
    /**
     * Controls that stay disabled until the camera is ready and are enabled after it.
     */
    private static final int[] CONTROLS = {R.id.record_flip_camera, R.id.button_capture, R.id.record_act_delay_tv,
            R.id.record_set_delay, R.id.record_loop};
    private ActivityController<RecordActivity> controller;
    private RecordActivity activity;

    /** The device refuses to stop a recorder that has recorded nothing yet. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyRecorder extends ShadowMediaRecorder
    {
        @Implementation
        protected void stop()
        {
            // Every stop throws, as a device does when nothing was recorded yet.
            throw new RuntimeException("stop failed");
        }
    }

    /** Another app holds the camera. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera
    {
        @Implementation
        protected static Camera open(int cameraId)
        {
            // Every camera open throws, as when another app holds the camera.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    private void launch(String parent)
    {
        Device.give();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordActivity.class);
        // A parent of "Main" opens the delay dialog at start; null leaves it shut.
        intent.putExtra("parent", parent);
        controller = Robolectric.buildActivity(RecordActivity.class, intent).setup();
        activity = controller.get();
        // Clears the activities started during launch, so getNextStartedActivity later returns
        // only those a test step started.
        shadowOf(activity).clearNextStartedActivities();
    }

    /** Leaves the screen, which releases the recorder, so no recording thread outlives the test. */
    @After
    public void leave()
    {
        controller.pause().stop().destroy();
    }

    private IRRecorder startCamera() throws Exception
    {
        launch(null);
        click(R.id.record_act_start_camera);
        IRRecorder recorder = ReflectionHelpers.getField(activity, "mRecorder");
        // The prepared flag is set from the worker thread; waitFor keeps the main looper turning
        // until it is.
        Device.waitFor(() -> recorder.mediaRecorderPrepared);
        return recorder;
    }

    private MediaRecorder mediaRecorder()
    {
        // Reads the field each time, so callers see the recorder currently in use; it may be null
        // before the worker has built one.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mRecorder"), "mMediaRecorder");
    }

    /** The other thread has set the recorder up to its last step. */
    private boolean prepared()
    {
        MediaRecorder mediaRecorder = mediaRecorder();
        // A non-null info listener means the worker has finished setting up the recorder.
        return mediaRecorder != null && shadowOf(mediaRecorder).getInfoListener() != null;
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Runs the main-thread work the click posted before the test reads the screen.
        shadowOf(getMainLooper()).idle();
    }

    private String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Intent nextReplay()
    {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReplayActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void refusedPermissionShowsDialogWhoseDismissalFinishes()
    {
        launch(null);
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int granted = PackageManager.PERMISSION_GRANTED;
        // Neither an all-granted result nor a one-entry denial opens the dialog, as the null check
        // below shows.
        activity.onRequestPermissionsResult(1, permissions, new int[] {granted, granted, granted});
        activity.onRequestPermissionsResult(1, permissions, new int[] {PackageManager.PERMISSION_DENIED});
        shadowOf(getMainLooper()).idle();
        assertNull(activity.getFragmentManager().findFragmentByTag("nopermissions_dialog"));

        // A three-entry result with the second permission denied opens the no-permissions dialog.
        activity.onRequestPermissionsResult(1, permissions, new int[] {granted, PackageManager.PERMISSION_DENIED, granted});
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("nopermissions_dialog");
        assertTrue(dialog.getDialog().isShowing());
        assertFalse(activity.isFinishing());
        dialog.getView().findViewById(R.id.dialog_nopermissions_button).performClick();
        shadowOf(getMainLooper()).idle();
        // The dialog's button finishes the screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startCameraPreviewsAndPreparesRecorder() throws Exception
    {
        IRRecorder recorder = startCamera();
        // The screen opens camera 1, the front camera in Device.give, first.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        ShadowCamera camera = shadowOf(recorder.mCamera);
        assertTrue(camera.isPreviewing());
        // The preview draws on the screen's surface view.
        assertSame(((SurfaceView) activity.findViewById(R.id.surface_view)).getHolder(), camera.getPreviewDisplay());
        ShadowMediaRecorder mediaRecorder = shadowOf(mediaRecorder());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, mediaRecorder.getState());
        // The default 2.0 s delay becomes a 2000 ms recording limit.
        assertEquals(2000, mediaRecorder.getMaxDuration());
        assertEquals(640, mediaRecorder.getVideoWidth());
        File output = new File(mediaRecorder.getOutputPath());
        // Output goes to a new .mp4 in the app's video folder.
        assertEquals(CameraHelper.getOutputDirectoryPath(CameraHelper.MEDIA_TYPE_VIDEO), output.getParent());
        assertTrue(output.getName().endsWith(".mp4"));
        for (int id : CONTROLS)
        {
            assertTrue(activity.findViewById(id).isEnabled());
        }
    }

    @Test
    public void recordingOpensReplayAtMaxDuration() throws Exception
    {
        IRRecorder recorder = startCamera();
        click(R.id.button_capture);
        assertTrue(recorder.isRecording());
        assertEquals("CANCEL", text(R.id.button_capture));
        // While recording, the delay label shows one of the progress dots.
        Device.waitFor(() -> Arrays.asList(Utils.PROGRESS).contains(text(R.id.record_act_delay_tv)));

        MediaRecorder mediaRecorder = mediaRecorder();
        String path = shadowOf(mediaRecorder).getOutputPath();
        // Fires the max-duration callback by hand, as the recorder would when the limit is hit.
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        Intent replay = nextReplay();
        assertEquals(path, replay.getStringExtra("path"));
        // Replay receives the clip path, width 480 and camera index 1.
        assertEquals(480, replay.getIntExtra("video_width", 0));
        assertEquals(1, replay.getIntExtra("camIndex", -1));
        assertFalse(recorder.isRecording());
        assertEquals("START", text(R.id.button_capture));

        // One loop press moves to the start mode, where a running capture shows STOP instead of
        // CANCEL.
        click(R.id.record_loop);
        click(R.id.button_capture);
        assertEquals("STOP", text(R.id.button_capture));
    }

    @Test
    @Config(shadows = ShadowEmptyRecorder.class)
    public void stopRightAfterStartDeletesTheEmptyClip() throws Exception
    {
        // Mode 2 is the manual mode.
        SharedPrefsRepo.setRecordMode(2);
        IRRecorder recorder = startCamera();
        click(R.id.button_capture);
        File output = new File(shadowOf(mediaRecorder()).getOutputPath());
        // The output file exists as soon as recording starts.
        assertTrue(output.exists());
        click(R.id.button_capture);
        assertFalse(recorder.isRecording());
        // With stop throwing, the screen deletes the empty clip, opens no replay and goes back to
        // START.
        assertFalse(output.exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("START", text(R.id.button_capture));
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void busyCameraEndsTheScreen() throws Exception
    {
        launch(null);
        click(R.id.record_act_start_camera);
        // The camera opens off the main thread, so the test waits for the screen to finish.
        Device.waitFor(activity::isFinishing);
    }

    @Test
    public void delayDialogSetsLabelAndRecorderLength() throws Exception
    {
        IRRecorder recorder = startCamera();
        click(R.id.record_set_delay);
        View dialog = activity.getFragmentManager().findFragmentByTag("set_delay_dialog").getView();
        ((NumberPicker) dialog.findViewById(R.id.secondsPicker)).setValue(3);
        ((NumberPicker) dialog.findViewById(R.id.decPicker)).setValue(7);
        dialog.findViewById(R.id.delayOKBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("3.7", text(R.id.record_act_delay_tv));
        assertEquals(3700, recorder.getVideoLength());
        assertEquals(3700, shadowOf(mediaRecorder()).getMaxDuration());
        // The recorder is prepared again with the new limit.
        assertTrue(recorder.mediaRecorderPrepared);

        // Manual mode stays open-ended when a delay is chosen from the label.
        click(R.id.record_loop);
        // Two presses from mode 0 reach manual mode 2.
        click(R.id.record_loop);
        click(R.id.record_act_delay_tv);
        dialog = activity.getFragmentManager().findFragmentByTag("set_delay_dialog").getView();
        dialog.findViewById(R.id.delayOKBtn).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("0s", text(R.id.record_act_delay_tv));
        // In manual mode OK leaves the label at "0s" and the limit at 10000000 ms.
        assertEquals(10000000, shadowOf(mediaRecorder()).getMaxDuration());
    }

    @Test
    public void delayDialogOpensAtOnceFromMainWithinItsRange()
    {
        // Opening from "Main" shows the delay dialog at once.
        launch("Main");
        shadowOf(getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("set_delay_dialog");
        assertTrue(dialog.getDialog().isShowing());
        NumberPicker seconds = dialog.getView().findViewById(R.id.secondsPicker);
        // Its seconds picker spans 2 to 1500.
        assertEquals(2, seconds.getMinValue());
        assertEquals(1500, seconds.getMaxValue());
    }

    @Test
    public void loopButtonCyclesModesAndManualOpensStoppedClip() throws Exception
    {
        IRRecorder recorder = startCamera();
        click(R.id.record_loop);
        // Modes cycle 0 (auto), 1 (start), 2 (manual).
        assertEquals(1, SharedPrefsRepo.getRecordMode());
        assertEquals(activity.getString(R.string.start_mode), text(R.id.record_act_recordmodeTV));
        click(R.id.record_loop);
        assertEquals(2, SharedPrefsRepo.getRecordMode());
        assertEquals("0s", text(R.id.record_act_delay_tv));
        // In manual mode the delay button is disabled and the limit is 10000000 ms.
        assertFalse(activity.findViewById(R.id.record_set_delay).isEnabled());
        assertEquals(10000000, shadowOf(mediaRecorder()).getMaxDuration());

        click(R.id.button_capture);
        String path = shadowOf(mediaRecorder()).getOutputPath();
        // In manual mode the second press stops and opens replay with that clip.
        click(R.id.button_capture);
        assertEquals(path, nextReplay().getStringExtra("path"));

        // A third press wraps to auto: 2000 ms limit, delay button enabled.
        click(R.id.record_loop);
        assertEquals(0, SharedPrefsRepo.getRecordMode());
        assertEquals(activity.getString(R.string.auto_mode), text(R.id.record_act_recordmodeTV));
        assertEquals(2000, recorder.getVideoLength());
        assertTrue(activity.findViewById(R.id.record_set_delay).isEnabled());
    }

    @Test
    public void storedManualModeStaysOpenEndedAfterStart() throws Exception
    {
        SharedPrefsRepo.setRecordMode(2);
        startCamera();
        // A mode stored before start is applied on start, so manual stays at 10000000 ms.
        assertEquals(10000000, shadowOf(mediaRecorder()).getMaxDuration());
        click(R.id.button_capture);
        String path = shadowOf(mediaRecorder()).getOutputPath();
        click(R.id.button_capture);
        assertEquals(path, nextReplay().getStringExtra("path"));
    }

    @Test
    public void autoModeRecordsAgainAfterReplay() throws Exception
    {
        IRRecorder recorder = startCamera();
        click(R.id.button_capture);
        MediaRecorder mediaRecorder = mediaRecorder();
        shadowOf(mediaRecorder).getInfoListener().onInfo(mediaRecorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        Intent replay = nextReplay();
        controller.pause().stop();
        // Leaving the screen releases the camera.
        assertTrue(recorder.mCamera == null);

        // Delivers replay's OK result as the screen returns.
        shadowOf(activity).receiveResult(replay, Activity.RESULT_OK, new Intent());
        controller.restart().resume();
        SurfaceView preview = activity.findViewById(R.id.surface_view);
        // The surface is created by hand, as Robolectric does not create it on resume.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
        {
            callback.surfaceCreated(preview.getHolder());
        }
        // In auto mode the screen starts recording again by itself.
        Device.waitFor(recorder::isRecording);
        assertEquals("CANCEL", text(R.id.button_capture));
    }

    @Test
    public void flipSwitchesCamerasAndStopsRecording() throws Exception
    {
        IRRecorder recorder = startCamera();
        click(R.id.button_capture);
        // Flipping while recording stops it and puts the capture button back to START.
        click(R.id.record_flip_camera);
        assertFalse(recorder.isRecording());
        assertEquals("START", text(R.id.button_capture));
        // Switching to camera 0 finishes on the worker, so the test waits for the open and for a
        // prepared recorder.
        Device.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 0 && prepared());
        assertEquals(0, recorder.getCameraIndex());
        click(R.id.record_flip_camera);
        Device.waitFor(() -> ShadowCamera.getLastOpenedCameraId() == 1 && prepared());
        // Flipping again returns to camera 1 with its preview running.
        assertTrue(shadowOf(recorder.mCamera).isPreviewing());
    }

    @Test
    public void saveButtonTogglesAutosave()
    {
        launch(null);
        // Autosave starts on; each press toggles the label and the stored setting.
        assertEquals("save on", text(R.id.record_autosave));
        click(R.id.record_autosave);
        assertEquals("save off", text(R.id.record_autosave));
        assertFalse(SharedPrefsRepo.getAutoSave());
        click(R.id.record_autosave);
        assertEquals("save on", text(R.id.record_autosave));
        assertTrue(SharedPrefsRepo.getAutoSave());
    }

    @Test
    public void brightnessTogglesOverlayAndIcon()
    {
        launch(null);
        View overlay = activity.findViewById(R.id.record_overlay_layout);
        ImageButton button = activity.findViewById(R.id.record_brightness);
        click(R.id.record_brightness);
        // The first press covers the screen with opaque black and swaps the icon.
        assertEquals(0xff000000, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(R.drawable.ic_brightness_high_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
        click(R.id.record_brightness);
        // The second press makes the overlay transparent and restores the icon.
        assertEquals(0, ((ColorDrawable) overlay.getBackground()).getColor());
        assertEquals(R.drawable.ic_brightness_3_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());
    }
}
