/*
 * Plays one recorded clip full screen on a TextureView. onCreate reads the path, camera index and
 * caller from the intent extras. When the texture's surface becomes available, a VideoPlayer is
 * built, and its PlayerListener callbacks start playback, apply the stored speed, and drive the
 * time slider and time label. Screen taps and volume-up toggle pause, the slider seeks, the loop
 * button saves a preference, and the speed dialog changes the rate. returnToParent may delete a
 * temporary clip and show an interstitial ad before finishing. shouldStop stops a late onPrepared
 * from starting playback.
 */
package obdato.co.instantreplay.replayactivity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import obdato.co.instantreplay.InstantReplay;
import obdato.co.instantreplay.R;
import obdato.co.instantreplay.SharedPrefsRepo;
import obdato.co.instantreplay.browseractivity.BrowserActivity;
import obdato.co.instantreplay.utils.LocalVideo;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.util.Locale;

/**
 * Activity for replaying a local video.
 */
public class ReplayActivity extends AppCompatActivity implements TextureView.SurfaceTextureListener {
    private static final String TAG = "ReplayActivity";
    private TextureView mTextureView;
    private TextView mDelayTV;
    private ImageButton mLoopBtn;
    private Surface mSurface;
    /**
     * Holds -1 until onCreate reads the extras. A negative value sends the user back, and values
     * above 0 mirror the video.
     */
    private int mCamIndex = -1;
    private float mCurrentTime;
    private float mDuration;
    private Player mPlayer;
    /**
     * Whether the activity believes the player is running. Taps and volume-up flip it, and
     * onPrepared sets it to true.
     */
    private boolean isPlaying;
    private String mFilePath;
    private TimeSliderView mTimeSliderView;
    private boolean mLoop = SharedPrefsRepo.getReplayLoop(); // Loop replay.
    /**
     * Set once leaving has begun, so onPrepared skips starting the player.
     */
    private boolean shouldStop;
    /**
     * When true, the file came from the browser and is kept on exit, not deleted as a temporary
     * clip.
     */
    private boolean mBrowserPlayback; // from browser

    // Analytics
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Created in onCreate. An ad is loaded only when the frequency rule there passes, so isLoaded
     * is often false.
     */
    InterstitialAd mInterstitialAd;

    /**
     * Timeline slider callback.
     */
    private TimeSliderView.TimeSliderListener mTimeSliderListener = new TimeSliderView.TimeSliderListener() {
        @Override
        public void didTouch() {

        }

        @Override
        public void didSetPosition(float time) {
            // The slider reports a fraction from 0 to 1. With time 0.25 and duration 8.0, the
            // player seeks to 2.0.
            mCurrentTime = time * mDuration;
            if(mPlayer != null) {
                mPlayer.seekTo(mCurrentTime);
            }
        }

        @Override
        public void didSetLoopStart(float time) {

        }

        @Override
        public void didSetLoopEnd(float time) {

        }

        @Override
        public void didUpdateWidth(float total, float updated) {

        }
    };

    /**
     * Callback from video player.
     */
    private PlayerListener mPlayerListener = new PlayerListener() {
        @Override
        public void onError(String error) {
            returnToParent();
        }
        @Override
        public void onPosition(float position) {
            updatePosition(position);
        }

        @Override
        public void onDuration(float duration) {
            mDuration = duration;
            Log.d(TAG, "duration " + mDuration);
            // The label shows the total length until position updates replace it with the current
            // time.
            mDelayTV.setText(String.format(Locale.getDefault(), "%.1fs", mDuration));
            updateDuration(duration);
        }

        @Override
        public void onCompletion() {
            // Without looping, playback ends and the screen is left. With looping, the existing
            // player is started again.
            if (!mLoop) {
                isPlaying = false;
                returnToParent();
            } else {
                // If no player exists, it is rebuilt on the current surface, and its onPrepared
                // starts it.
                if (mPlayer == null) {
                    mPlayer = new VideoPlayer();
                    mPlayer.initPlayer(mSurface, mFilePath, mPlayerListener);
                } else {
                    mPlayer.start();
                }
            }
        }

        @Override
        public void onVideoSizeChange(int w, int h) {
            // Mirror the video horizontally for cameras other than the first one.
            if (mCamIndex > 0) {
                Matrix m = mTextureView.getMatrix();
                // Scaling x by -1 flips the image around the left edge onto negative x, and the
                // translate moves it back into view. With width 1080, x 0 maps to 1080 and x 1080
                // maps to 0.
                m.setScale(-1.0f, 1.0f);
                m.postTranslate(mTextureView.getWidth(), 0);
                mTextureView.setTransform(m);
            }
        }

        @Override
        public void onPrepared() {
            // Report duration.
            Bundle duration = new Bundle();
            duration.putFloat("duration", mDuration);
            mFirebaseAnalytics.logEvent("DURATION", duration);
            // The analytics event is logged before this check, so it is recorded even when
            // leaving.
            if (shouldStop) // activity is finishing
                return;
            mPlayer.start();
            float currentSpeed = ((InstantReplay) getApplication()).getSpeed();
            // Speed is applied only when the stored value is not exactly 1.0, so normal-rate
            // playback never calls setSpeed.
            if (currentSpeed < 1.f || currentSpeed > 1.f) {
                mPlayer.setSpeed(currentSpeed);
            }
            isPlaying = true;
        }
    };

    /**
     * Delete dialog callback.
     */
    private BrowserActivity.DeleteDialogFragment.DeleteListener mDeleteListener = new BrowserActivity.DeleteDialogFragment.DeleteListener() {
        @Override
        public void onDelete(LocalVideo video) {
            // The player is destroyed before the file is deleted, and then the screen is left.
            mPlayer.destroy();
            new File(video.filePath).delete();
            returnToParent();
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log("REP_onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_replay);
        // The static setter is used only when the activity is recreated. A fresh delete dialog
        // gets the listener through newInstance in deleteAction.
        if (savedInstanceState != null)
            BrowserActivity.DeleteDialogFragment.setListener(mDeleteListener);

        // The count is read before the increment. The value read here sets ad frequency below,
        // with 0, 3, 6 and so on qualifying.
        int replayCounter = SharedPrefsRepo.getReplayCount();
        SharedPrefsRepo.setReplayCount(replayCounter + 1);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mTextureView = findViewById(R.id.replay_texture_view);
        mTextureView.setSurfaceTextureListener(this);
        mTextureView.setOnTouchListener(new TouchListener());

        mDelayTV = findViewById(R.id.replay_delay_time);
        ImageButton backBtn = findViewById(R.id.replay_back);
        mLoopBtn = findViewById(R.id.replay_loop);
        ImageButton deleteBtn = findViewById(R.id.replay_delete);
        ImageButton speedBtn = findViewById(R.id.replay_speed_btn);

        backBtn.setColorFilter(ContextCompat.getColor(this, R.color.appColor),
                android.graphics.PorterDuff.Mode.SRC_IN);
        mLoopBtn.setColorFilter(ContextCompat.getColor(this, R.color.appColor),
                android.graphics.PorterDuff.Mode.SRC_IN);

        mLoopBtn.setAlpha(mLoop ? 1f : .3f);
        if (!SharedPrefsRepo.getAutoSave()) {
            deleteBtn.setVisibility(View.GONE);
        } else {
            deleteBtn.setColorFilter(ContextCompat.getColor(this, R.color.appColor),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        // The speed button is hidden below API 23.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            speedBtn.setVisibility(View.GONE);
        } else {
            speedBtn.setColorFilter(ContextCompat.getColor(this, R.color.appColor),
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
        Bundle args = getIntent().getExtras();
        // With no extras, the activity finishes and returns before the slider and ad setup.
        if (args == null) {
            finish();
            return;
        }
        shouldStop = false;
        mFilePath = args.getString("path");
        mCamIndex = args.getInt("camIndex");
        String callerActivityName = args.getString("parentActivity");
        mBrowserPlayback = callerActivityName != null && callerActivityName.equals("browser");
        // Bundle.getInt gives 0 for a missing key, so only a missing path or an explicitly
        // negative index lands here. onCreate keeps running after this call.
        if (mFilePath == null || mCamIndex < 0)
            returnToParent();

        mTimeSliderView = findViewById(R.id.replay_time_slider_view);
        mTimeSliderView.setCallback(mTimeSliderListener);
        mTimeSliderView.loop = false;

        Log.d(TAG, "path " + mFilePath);

        MobileAds.initialize(this);
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getResources()
                .getString(R.string.admob_interstitial));

        long displayTime = SharedPrefsRepo.getDisplayAdTime();
        long currentTime = System.currentTimeMillis();
        long elapsed = currentTime - displayTime;
        // An ad is requested only on every third replay and only when more than 240000 ms, which
        // is four minutes, have passed since the last one was shown. Example: count 6 with the
        // last ad five minutes ago loads an ad, while count 7 does not.
        if (replayCounter % 3 == 0 && elapsed > 240000L) {
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    public void backAction(View v) {
        returnToParent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume-up toggles pause and play the same way a screen tap does. Returning true marks
        // the key as handled.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mFirebaseAnalytics.logEvent("BTN_KEYCODE_VOLUME_UP_REPLAY", null);
            if (mPlayer == null) return true;
            if (isPlaying) {
                mPlayer.pause();
                isPlaying = false;
            } else {
                mPlayer.start();
                isPlaying = true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
        }
        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // A new Surface and player are made each time the texture becomes available. The surface
        // is kept for loop restarts.
        mSurface = new Surface(surface);
        mPlayer = new VideoPlayer();
        mPlayer.initPlayer(mSurface, mFilePath, mPlayerListener);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning true tells TextureView that it may release the SurfaceTexture, after the
        // player and the Surface wrapping it are released.
        mPlayer.destroy();
        mSurface.release();
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    public void deleteAction(View v) {
        // Playback pauses while the confirmation dialog is open. The LocalVideo carries only the
        // file path.
        mPlayer.pause();
        LocalVideo video = new LocalVideo();
        video.filePath = mFilePath;
        BrowserActivity.DeleteDialogFragment dialog = BrowserActivity.DeleteDialogFragment.newInstance(video, mDeleteListener);
        dialog.show(getFragmentManager(), "del_dialog");
    }

    /**
     * Return to the calling activity.
     */
    private void returnToParent() {
        setResult(RESULT_OK, new Intent());
        shouldStop = true;
        boolean isSaving = SharedPrefsRepo.getAutoSave();
        // A clip counts as temporary when it did not come from the browser and auto-save is off,
        // and then it is deleted on exit.
        if (!mBrowserPlayback && !isSaving) { // Video file is temporary, remove from device.
            if (mFilePath != null)
                (new File(mFilePath)).delete();
        }
        // When an ad is ready, finishing waits until the ad is closed. A clip that onCreate turns
        // back comes here before the ad exists.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()){
            showAdAndFinish();
        }else {
            finish();
        }
    }

    private void showAdAndFinish(){
        Crashlytics.log("RE_showing ad " +mInterstitialAd.getAdUnitId());
        mInterstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                shouldStop = true;
                finish();
            }
        });
        // The display time is saved so that the four-minute rule in onCreate counts from this ad.
        SharedPrefsRepo.setDisplayAdTime(System.currentTimeMillis());
        mInterstitialAd.show();
    }

    public void stop() {
        // No player exists when the surface never became available, as for a clip turned back.
        if (mPlayer != null)
            mPlayer.destroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log("REP_onResume");
    }

    public void loopAction(View v) {
        // The toggle is saved, so later replays start with the same loop setting. When looping is
        // off, the button is dimmed to 30% alpha.
        mLoop = !mLoop;
        SharedPrefsRepo.setReplayLoop(mLoop);

        mLoopBtn.setAlpha(mLoop ? 1f : .3f);
    }

    public void speedAction(View v) {
        if (mPlayer == null) return;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        // Any open speed dialog is removed before the new one is added, so only one is shown.
        // addToBackStack lets back dismiss it.
        Fragment prev = getFragmentManager().findFragmentByTag("dialog_speed");
        if (prev != null) {
            fragmentTransaction.remove(prev);
        }
        fragmentTransaction.addToBackStack(null);
        DialogSpeed speedPicker = DialogSpeed.newInstance();
        speedPicker.addListener(new DialogSpeed.DialogSpeedListener() {
            @Override
            public void onSpeed(float speed) {
                mPlayer.setSpeed(speed);
                // While isPlaying is false, pause is called again after every speed change,
                // keeping the player in step with that flag.
                if (!isPlaying) {
                    mPlayer.pause();
                }
            }
        });
        speedPicker.show(fragmentTransaction, "dialog_speed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("REP_onPause");
        Log.d(TAG, "onPause " + hasWindowFocus());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Crashlytics.log("REP_onDestroy");
        Log.d(TAG, "onDestroy");
        stop();
    }

    public void updateDuration(float duration) {
        this.mDuration = duration;
        // A new duration resets both slider offsets to 0 and redraws the slider.
        mTimeSliderView.relativeOffset = 0f;
        mTimeSliderView.absoluteOffset = 0f;
        mTimeSliderView.invalidate();
    }

    private synchronized void updatePosition(float time) {
        this.mCurrentTime = time;

        // Example: time 3.0 of duration 6.0 gives 0.5. A duration of 0 gives 0 instead of dividing
        // by zero.
        final float position = mDuration > 0 ? time / mDuration : 0; // Slider position  between 0 - 1.
        mTimeSliderView.setKnobPosition(position);
        // The current time is shown with one decimal, so 2.34 shows as 2.3s.
        mDelayTV.setText(String.format(Locale.getDefault(), "%.1fs", this.mCurrentTime));
    }

    @Override
    public void onBackPressed() {
        // Unlike returnToParent, this path sets no result and deletes no file. It only shows a
        // loaded ad or falls back to the default back handling.
        shouldStop = true;
        if (mInterstitialAd.isLoaded()){
            showAdAndFinish();
        }else {
            super.onBackPressed();
        }
    }

    private class TouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mFirebaseAnalytics.logEvent("BTN_RA_SCREEN", null);
            if (mPlayer == null) {
                mFirebaseAnalytics.logEvent("ERR_RA_SCREEN_NULL", null);
                return false;
            }
            // Each touch event that reaches this listener toggles pause and play. Returning false
            // leaves the event unconsumed.
            if (isPlaying) {
                mPlayer.pause();
                isPlaying = false;
            } else {
                mPlayer.start();
                isPlaying = true;
            }

            return false;
        }
    }
}
