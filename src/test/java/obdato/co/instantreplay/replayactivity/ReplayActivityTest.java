/*
 * Runs ReplayActivity under Robolectric from the intent that play() builds, which carries a clip
 * path, a camera index and a parent name. play() then fires the texture's surface-available
 * callback itself, and the tests advance the main looper's virtual clock to move playback and the
 * UI forward. The player is read by reflection through the activity's mPlayer field and its
 * mMediaPlayer. Settings go through SharedPrefsRepo and stay set across later play() calls in the
 * same test. Each play() call replaces controller, activity and clip, so later assertions refer to
 * the newest clip.
 */
package obdato.co.instantreplay.replayactivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import obdato.co.instantreplay.InstantReplay;
import obdato.co.instantreplay.R;
import obdato.co.instantreplay.SharedPrefsRepo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The class-level shadow swaps MediaPlayer's speed methods in every test here, so a speed change
 * can start a prepared player.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReplayActivityTest.ShadowSpeedPlayer.class)
public class ReplayActivityTest
{
    /**
     * One minute in milliseconds, used to back-date the stored time of the last ad.
     */
    private static final long MINUTE = 60000;
    /**
     * Set by play() and by the tests that build the activity themselves; destroy() is called on it
     * where a test ends the activity.
     */
    private ActivityController<ReplayActivity> controller;
    private ReplayActivity activity;
    private File clip;

    /** The device's playback speed: a non-zero speed on a prepared player plays, as Android documents. */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer
    {
        /**
         * Null until setPlaybackParams runs, so getPlaybackParams returns null before any speed is
         * set.
         */
        private PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams params)
        {
            this.params = params;
            // A speed of zero, or a player that is not yet prepared, leaves the playing state
            // unchanged.
            if (params.getSpeed() != 0 && isPrepared()) start();
        }

        @Implementation
        protected PlaybackParams getPlaybackParams()
        {
            return params;
        }
    }

    /** Starts the replay of an 8 s clip as the record screen does and lets its surface appear. */
    private void play(int camIndex, String parent) throws Exception
    {
        // A real empty file on disk, so the delete and back tests can check whether the activity
        // removes it.
        clip = File.createTempFile("clip", ".mp4");
        // Registers an 8000 ms duration and a preparation delay of 0 for this path, so the shadow
        // player can prepare the clip at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip.getPath()), new ShadowMediaPlayer.MediaInfo(8000, 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
                .putExtra("path", clip.getPath()).putExtra("video_width", 480).putExtra("camIndex", camIndex)
                .putExtra("parentActivity", parent);
        // setup() takes the activity through create, start and resume before the surface exists.
        controller = Robolectric.buildActivity(ReplayActivity.class, intent).setup();
        activity = controller.get();
        TextureView texture = activity.findViewById(R.id.replay_texture_view);
        // Robolectric makes no real surface, so the test fires the callback with a 640 by 480
        // size. Playback only starts after this.
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        // Runs the tasks already posted without moving the clock.
        shadowOf(getMainLooper()).idle();
    }

    private MediaPlayer player()
    {
        // Two reflective reads: the activity's player wrapper, then the MediaPlayer inside it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mPlayer"), "mMediaPlayer");
    }

    private String label()
    {
        // The label shows the position in seconds with one decimal. At start it shows the clip
        // length, for example "8.0s".
        return ((TextView) activity.findViewById(R.id.replay_delay_time)).getText().toString();
    }

    private void advance(long ms)
    {
        // Moves the looper's virtual clock and runs every task due within that span. The shadow
        // player's position follows the same clock, so 2000 ms yields "2.0s".
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void tap()
    {
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same point, sent through the activity. The tests use
        // it to toggle pause and play.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 100, 100, 0));
    }

    private void click(int id)
    {
        activity.findViewById(id).performClick();
        // Lets handlers posted by the click run before the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void playsShowsPositionPausesAndReturnsAtTheEnd() throws Exception
    {
        play(0, null);
        // Before any time passes, the label holds the 8000 ms duration.
        assertEquals("8.0s", label());
        assertTrue(player().isPlaying());
        TimeSliderView slider = activity.findViewById(R.id.replay_time_slider_view);
        advance(2000);
        assertEquals("2.0s", label());
        // The knob's x at 2 s, compared after 2 more seconds to show that the knob moves right as
        // playback goes on.
        float knobAt2s = ReflectionHelpers.getField(slider, "knobPosition");
        advance(2000);
        assertEquals("4.0s", label());
        assertTrue((float) ReflectionHelpers.getField(slider, "knobPosition") > knobAt2s);

        tap();
        assertFalse(player().isPlaying());
        // While paused, a second of clock time leaves the label at 4.0s.
        advance(1000);
        assertEquals("4.0s", label());
        tap();
        assertTrue(player().isPlaying());
        // The volume-up key toggles pause the same way a tap does. A null event is passed because
        // only the key code is used here.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);
        assertFalse(player().isPlaying());
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, null);

        // From 4 s, 4000 ms more reaches the 8000 ms end. Without looping, the activity finishes
        // with RESULT_OK.
        advance(4000);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        controller.destroy();
    }

    /** A touch on the slider with one finger per x, all at the same time. */
    private void touch(TimeSliderView slider, int action, float... xs)
    {
        // One property and one coordinate per finger. Ids run 0 to n-1, so pointer index 1 is
        // always the second finger.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++)
        {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = 50;
        }
        long now = SystemClock.uptimeMillis();
        // The arguments after the coordinates are metaState 0, buttonState 0, x and y precision 1,
        // deviceId 0 and edgeFlags 0, then a touchscreen source and flags 0. The advance(10) after
        // it puts 10 ms between events.
        slider.dispatchTouchEvent(MotionEvent.obtain(now, now, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0));
        advance(10);
    }

    private float field(TimeSliderView slider, String name)
    {
        // Reads a private float field of the slider by name.
        return ReflectionHelpers.getField(slider, name);
    }

    /**
     * The qualifiers fix the screen at 640 by 360 dp at xxxhdpi, so the slider's width, and every
     * x below, is the same on each run.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-xxxhdpi")
    public void sliderSeeksZoomsPansAndResets() throws Exception
    {
        play(0, null);
        advance(100);
        // Pauses playback so it does not move the position while the seek is checked.
        tap();
        TimeSliderView slider = activity.findViewById(R.id.replay_time_slider_view);
        // At scale 1 and offset 0, relative position 0.25 of the 8000 ms clip is 2000 ms. The
        // assertion allows 20 ms either way.
        float quarter = TimeSliderView.relativePositionToAbsoluteHelper(0.25f, slider.getWidth(), field(slider, "MARGIN"), 1, 0);
        // The drag begins on the knob's current x so that the knob is grabbed.
        touch(slider, MotionEvent.ACTION_DOWN, field(slider, "knobPosition"));
        touch(slider, MotionEvent.ACTION_MOVE, quarter);
        touch(slider, MotionEvent.ACTION_UP, quarter);
        assertEquals(2000, player().getCurrentPosition(), 20);
        advance(1000);

        // Puts pointer index 1 into the action's index bits, marking the second finger going down
        // or up.
        int secondDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        int secondUp = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        // Pinch: the first finger stays at x 1000 while the second starts 800 px away and then
        // spreads.
        touch(slider, MotionEvent.ACTION_DOWN, 1000);
        touch(slider, secondDown, 1000, 1800);
        touch(slider, MotionEvent.ACTION_MOVE, 1000, 2600);
        touch(slider, MotionEvent.ACTION_MOVE, 1000, 9000);
        assertEquals(5f, slider.scaleFactor, 0.01f);
        // A stretch far past the screen still ends at exactly 55, so the scale is held at that
        // bound.
        touch(slider, MotionEvent.ACTION_MOVE, 1000, 900000);
        touch(slider, secondUp, 1000, 900000);
        touch(slider, MotionEvent.ACTION_UP, 1000);
        assertEquals(55f, slider.scaleFactor, 0f);
        advance(1000);

        float offset = slider.relativeOffset;
        // The track is the width less a margin on each side. A drag of a tenth of it to the left
        // is expected to lower relativeOffset by 0.1.
        float track = slider.getWidth() - 2 * field(slider, "MARGIN");
        touch(slider, MotionEvent.ACTION_DOWN, 10);
        touch(slider, MotionEvent.ACTION_MOVE, 10 - track / 10f);
        touch(slider, MotionEvent.ACTION_UP, 10 - track / 10f);
        assertEquals(offset - 0.1f, slider.relativeOffset, 0.001f);
        advance(1000);

        // Two quick taps 50 ms apart at x 10 reset the zoom and the pan.
        for (int i = 0; i < 2; i++)
        {
            touch(slider, MotionEvent.ACTION_DOWN, 10);
            touch(slider, MotionEvent.ACTION_UP, 10);
            advance(50);
        }
        assertEquals(1f, slider.scaleFactor, 0f);
        assertEquals(0f, slider.relativeOffset, 0f);
    }

    @Test
    public void loopPlaysAgainAndFrontCameraIsMirrored() throws Exception
    {
        // Looping is stored before play(). Camera index 1 is the one the test expects to be
        // mirrored.
        SharedPrefsRepo.setReplayLoop(true);
        play(1, null);
        float[] values = new float[9];
        ((TextureView) activity.findViewById(R.id.replay_texture_view)).getTransform(new Matrix()).getValues(values);
        // A scale of -1 on x means the texture is flipped left to right.
        assertEquals(-1f, values[Matrix.MSCALE_X], 0f);
        // 9000 ms runs past the 8000 ms end. With looping the clip starts again, so the player is
        // 1000 ms into its second pass.
        advance(9000);
        assertFalse(activity.isFinishing());
        assertTrue(player().isPlaying());
        assertEquals("1.0s", label());
    }

    @Test
    public void returnsAtOnceWithoutClipOrCamera() throws Exception
    {
        // No media info is registered for this path, so the activity finishes once the surface
        // appears.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ReplayActivity.class)
                .putExtra("path", "/no/such.mp4").putExtra("camIndex", 0);
        controller = Robolectric.buildActivity(ReplayActivity.class, unknown).setup();
        activity = controller.get();
        ((TextureView) activity.findViewById(R.id.replay_texture_view)).getSurfaceTextureListener()
                .onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 480);
        assertTrue(activity.isFinishing());
        controller.destroy();

        // With camera index -1, setup() alone finishes the activity, with no surface callback.
        Intent noCamera = new Intent(unknown).putExtra("camIndex", -1);
        controller = Robolectric.buildActivity(ReplayActivity.class, noCamera).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();

        // An intent with no extras at all also finishes the activity.
        controller = Robolectric.buildActivity(ReplayActivity.class, new Intent(unknown).replaceExtras((Bundle) null)).setup();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    @Test
    public void loopButtonFlipsStoredFlag() throws Exception
    {
        play(0, null);
        View loop = activity.findViewById(R.id.replay_loop);
        // An alpha of 0.3 marks looping off and 1 marks it on, matching the stored flag after each
        // click.
        assertEquals(0.3f, loop.getAlpha(), 0f);
        click(R.id.replay_loop);
        assertTrue(SharedPrefsRepo.getReplayLoop());
        assertEquals(1f, loop.getAlpha(), 0f);
        click(R.id.replay_loop);
        assertFalse(SharedPrefsRepo.getReplayLoop());
        assertEquals(0.3f, loop.getAlpha(), 0f);
    }

    @Test
    public void speedDialogSetsSpeedAndKeepsPauseWhilePaused() throws Exception
    {
        play(0, null);
        InstantReplay app = (InstantReplay) activity.getApplication();
        click(R.id.replay_speed_btn);
        // The speed dialog is a fragment tagged "dialog_speed". Its seek bar holds the speed in
        // percent, so 100 is 1.0 and 150 is 1.5.
        View dialog = activity.getFragmentManager().findFragmentByTag("dialog_speed").getView();
        SeekBar speed = dialog.findViewById(R.id.speed_seekbar);
        assertEquals(100, speed.getProgress());
        speed.setProgress(150);
        assertEquals(1.5f, app.getSpeed(), 0f);
        assertEquals(1.5f, player().getPlaybackParams().getSpeed(), 0f);
        assertTrue(player().isPlaying());

        // Pause first: a new speed and a reset both reach the player's params, yet the player
        // stays paused.
        tap();
        speed.setProgress(50);
        assertEquals(0.5f, player().getPlaybackParams().getSpeed(), 0f);
        assertFalse(player().isPlaying());
        dialog.findViewById(R.id.speed_reset).performClick();
        assertEquals(1f, app.getSpeed(), 0f);
        assertEquals(1f, player().getPlaybackParams().getSpeed(), 0f);
        assertFalse(player().isPlaying());
    }

    @Test
    public void deleteAsksThenReleasesPlayerAndDeletesClip() throws Exception
    {
        play(0, null);
        MediaPlayer player = player();
        click(R.id.replay_delete);
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // END is the shadow player's state once it has been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertFalse(clip.exists());
        assertTrue(activity.isFinishing());
        controller.destroy();
    }

    @Test
    public void backKeepsOrDeletesClipByAutosaveAndParent() throws Exception
    {
        // With parent "browser" and autosave at its default, back keeps the clip.
        play(0, "browser");
        click(R.id.replay_back);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(clip.exists());

        // Autosave off with parent "browser": the delete button is hidden and back still keeps the
        // clip. The next step keeps autosave off but has no parent, and back deletes the clip.
        SharedPrefsRepo.setAutoSave(false);
        play(0, "browser");
        assertEquals(View.GONE, activity.findViewById(R.id.replay_delete).getVisibility());
        click(R.id.replay_back);
        assertTrue(clip.exists());

        play(0, null);
        click(R.id.replay_back);
        assertFalse(clip.exists());
    }

    @Test
    public void everyThirdReplayShowsAnAdAfterFourMinutes() throws Exception
    {
        long now = System.currentTimeMillis();
        // Each case is {stored replay count, minutes since the last ad, 1 if an ad is expected}.
        // Counts 0, 3 and 6 with 5 minutes expect an ad. Count 1, or an ad only 3 minutes ago,
        // expect none.
        int[][] cases = {{0, 5, 1}, {3, 5, 1}, {6, 5, 1}, {1, 5, 0}, {3, 3, 0}};
        for (int[] c : cases)
        {
            SharedPrefsRepo.setReplayCount(c[0]);
            SharedPrefsRepo.setDisplayAdTime(now - c[1] * MINUTE);
            play(0, null);
            assertEquals(c[0] + 1, SharedPrefsRepo.getReplayCount());
            // In this build loadAd just marks the ad loaded, so isLoaded shows whether the
            // activity asked for one.
            assertEquals(c[2] == 1, activity.mInterstitialAd.isLoaded());
            // Back with a loaded ad calls show(), which closes the ad at once through its
            // listener. The activity still finishes, and the stored ad time is refreshed to now or
            // later.
            click(R.id.replay_back);
            assertTrue(activity.isFinishing());
            assertEquals(c[2] == 1, SharedPrefsRepo.getDisplayAdTime() >= now);
        }
    }
}
