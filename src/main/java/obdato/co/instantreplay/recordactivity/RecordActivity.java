/*
 * Runs the camera recording screen: a SurfaceView preview feeds an IRRecorder, and buttons drive
 * start/stop, delay choice, record mode, camera flip, autosave, the file browser and a black
 * overlay. Recorder callbacks in mRecorderListener update labels, lock or unlock controls and open
 * ReplayActivity for finished clips. The result of the replay or browser screen is kept in mResult
 * and decides what initSession does next. Controls stay disabled until startCameraAction; after
 * that each surfaceCreated re-runs initSession, while surfaceDestroyed and onPause destroy the
 * recorder. The record mode lives in SharedPrefsRepo as 0 auto, 1 start, 2 manual, and
 * mVideoLength holds the chosen delay in milliseconds.
 */
package obdato.co.instantreplay.recordactivity;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import obdato.co.instantreplay.R;
import obdato.co.instantreplay.SharedPrefsRepo;
import obdato.co.instantreplay.browseractivity.BrowserActivity;
import obdato.co.instantreplay.replayactivity.ReplayActivity;
import obdato.co.instantreplay.utils.Utils;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.GINGERBREAD)
public class RecordActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        SurfaceHolder.Callback
{
    private static final String TAG = "RecordActivity";
    /**
     * Request code matched in onRequestPermissionsResult; the three permissions below are asked
     * for together from onCreate, and only a result with exactly three entries is checked one by
     * one.
     */
    private static final int  REQUEST_VIDEO_PERMISSIONS = 1;
    private static final String[] VIDEO_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
    };

    private SurfaceView mPreview;
    private SurfaceHolder mSurfaceHolder;
    private Button mStartStopBtn;
    private Recorder mRecorder;

    /**
     * Chosen delay in milliseconds; 2000 shows as "2.0". In modes 0 and 1 the recorder uses it as
     * the clip length, while in mode 2 it is kept but the recorder gets 10000000 instead.
     */
    private long mVideoLength = 2000;

    private ImageButton mSetDelayBtn;
    private Button mDelayTimeTV;
    private Button mAutoSaveBtn;
    private ImageButton mFlipCameraBtn;
    private ImageButton mLoopBtn;
    private TextView mModeTV;
    private ImageButton mStartCameraBtn;
    private ImageButton mBrowserBtn;
    private ImageButton mBrightnessBtn;
    private LinearLayout mOverlayLayout;
    /**
     * These three codes serve both as startActivityForResult request codes and as the values of
     * mResult, which records which screen last returned; RESULT_NONE means none did, or it did not
     * return RESULT_OK.
     */
    private static final int RESULT_NONE = 99;
    private static final int RESULT_REPLAY = 100;
    private static final int RESULT_BROWSER = 101;

    public static float ALPHA_DISABLED = 0.3f;

    /**
     * Button labels; startStopActionHelper compares the button's current text with these to choose
     * the analytics event, so the labels and the comparison must stay in step.
     */
    private String START   = "START";
    private String STOP    = "STOP";
    private String CANCEL  = "CANCEL";

    private Thread mDelayRecordingThread;
    /**
     * Milliseconds DelayRunnable sleeps before preparing the recorder when no camera is open yet.
     */
    private static final long DELAYCAMERA = 100;
    private static final long EXTRA_START_TIME = 500;
    /**
     * Stays true until startCameraAction, so surfaceCreated does not bring up the camera before
     * the user taps the start-camera button.
     */
    private boolean mJustCreated = true;


    /**
     * Toggled by brightnessAction; true paints the overlay layout black over the preview.
     */
    private boolean shouldOverlay;

    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private boolean flippedCamera;
    private MediaSession mMediaSession;

    private SetDelayDialog.SetDelayDialogListener mSetDelayDialogListener = new SetDelayDialog.SetDelayDialogListener() {
        @Override
        public void didChooseDelay(float delay) {
            Log.d(TAG, "didChooseDelay");
            // Example: a delay of 2.5 gives 2500 ms and the label "2.5"; this label has no "s"
            // suffix, unlike the ones set by setLoopBtns and onStop.
            mVideoLength = (long)(1000 * delay);
            // Manual mode (2) stays open-ended and keeps its "0s" label; the delay is used once
            // another mode is chosen.
            boolean manual = SharedPrefsRepo.getRecordMode() == 2;
            mRecorder.setVideoLength(manual ? 10000000 : mVideoLength);
            if (!manual)
                mDelayTimeTV.setText(String.format(Locale.getDefault(), "%.1f", delay));
            ((IRRecorder)mRecorder).mediaRecorderPrepared = false;
            mRecorder.restartRecording();
            ((IRRecorder)mRecorder).mediaRecorderPrepared = true;
        }
    };

    /**
     * Hides the start-camera button, lets surfaceCreated re-initialise from now on, brings the
     * recorder up through initSession and unlocks the main controls; the browser button is
     * unlocked by initSession on its non-browser paths.
     */
    public void startCameraAction(View v) {
        mStartCameraBtn.setVisibility(View.GONE);
        mJustCreated = false;
        initSession();
        Utils.enableView(mFlipCameraBtn);
        Utils.enableView(mStartStopBtn);
        Utils.enableView(mDelayTimeTV);
        Utils.enableView(mSetDelayBtn);
        Utils.enableView(mLoopBtn);
        mModeTV.setVisibility(View.VISIBLE);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private MediaSession.Callback mediaSessionCallback = new MediaSession.Callback() {
        @Override
        public void onCommand(String command, Bundle args, ResultReceiver cb) {
            super.onCommand(command, args, cb);
            Log.d(TAG, "onCommane " + command);
        }

        @Override
        public void onPlay() {
            super.onPlay();
            Log.d(TAG, "onPlay");
        }

        @Override
        public void onPause() {
            super.onPause();
            Log.d(TAG, "onPause");
        }

        @Override
        public void onFastForward() {
            super.onFastForward();
            Log.d(TAG, "onFastForward");
        }

        @Override
        public void onRewind() {
            super.onRewind();
            Log.d(TAG, "onRewind");
        }

        @Override
        public void onStop() {
            super.onStop();
            Log.d(TAG, "onStop");
        }
    };

    /**
     * onProgress posts its label change through runOnUiThread, while the other callbacks touch
     * views directly and so have to be called on the UI thread.
     */
    private RecorderListener mRecorderListener = new RecorderListener() {
        @Override public void onError(String error_msg) {
            // Any recorder error closes the screen; the message is not shown.
            finish();
        }
        @Override
        public void onProgress(int counter) {
            // Cycles through the first three entries of Utils.PROGRESS: counter 4 gives index 1,
            // counter 5 index 2, counter 6 index 0.
            final String updateTime = Utils.PROGRESS[counter % 3];
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RecordActivity.this.mDelayTimeTV.setText(updateTime);
                }
            });

        }
        @Override public void onStart() {
            int mode = SharedPrefsRepo.getRecordMode();
            // Auto mode (0) labels the button CANCEL, the other modes STOP; flip, mode, browser
            // and delay controls are locked while recording.
            setCaptureButtonText(mode == 0 ? CANCEL : STOP);
            Utils.disableView(mFlipCameraBtn);
            Utils.disableView(mLoopBtn);
            Utils.disableView(mBrowserBtn);
            Utils.disableView(mSetDelayBtn);
        }
        @Override public void onStop(String file_path) {
            int mode = SharedPrefsRepo.getRecordMode();
            setCaptureButtonText(START);
            // Restores the delay label, e.g. 2000 ms shows "2.0s"; in manual mode this replaces
            // the "0s" that setLoopBtns set.
            mDelayTimeTV.setText(String.format(Locale.getDefault(), "%.1fs", mVideoLength / 1000f));
            Utils.rescanFiles(file_path, getApplicationContext());
            Utils.enableView(mFlipCameraBtn);
            Utils.enableView(mLoopBtn);
            Utils.enableView(mBrowserBtn);
            Utils.enableView(mSetDelayBtn);
            // file_path must be non-null here; the empty path passed by onFinished skips the
            // replay. Only manual mode (2) opens the replay directly from a stop.
            if (mode == 2 && !file_path.equals("")) {
                startReplayActivity(file_path);
            }
        }
        @Override
        public void onFinished(String file_path) {
            // A finished clip with a path goes to the replay in any mode; a null path just resets
            // the UI through onStop("").
            if (file_path != null)
                startReplayActivity(file_path);
            else {
                this.onStop("");
            }
        }
        @Override public void onPrepared() {
            // The start button becomes usable once the recorder is ready. After a flip
            // (flippedCamera set) the flag is only cleared; otherwise, in auto mode after a
            // RESULT_OK return from the replay, recording starts again by itself, giving the
            // record-and-replay loop.
            mStartStopBtn.setEnabled(true);
            if (flippedCamera) {
                flippedCamera = false;
                return;
            }
            int mode = SharedPrefsRepo.getRecordMode();
            if (mResult == RESULT_REPLAY && mode == 0) {
                mRecorder.start();
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Crashlytics.log("RA_onCreate");
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // When launched with parent "Main", the delay dialog opens first so a delay can be chosen
        // before the camera is started.
        String parent = getIntent().getStringExtra("parent");
        if (parent != null && parent.equals("Main"))
            showDelayDialog();
        setContentView(R.layout.activity_record);
        mPreview = findViewById(R.id.surface_view);
        mSurfaceHolder = mPreview.getHolder();
        // The recorder draws into this preview and reports through mRecorderListener; every later
        // cast to IRRecorder relies on this being the instance assigned to mRecorder.
        mRecorder = new IRRecorder(this.mPreview, this.mRecorderListener);
        mRecorder.setVideoLength(mVideoLength);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mBrightnessBtn = findViewById(R.id.record_brightness);
        mBrightnessBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
        mOverlayLayout = findViewById(R.id.record_overlay_layout);

        mStartStopBtn = findViewById(R.id.button_capture);
        mDelayTimeTV = findViewById(R.id.record_act_delay_tv);
        mSetDelayBtn = findViewById(R.id.record_set_delay);
        // Label built from the recorder's length, i.e. mVideoLength: 2000 gives "2.0".
        String delayTV = String.format(Locale.getDefault(), "%.1f", mRecorder.getVideoLength() / 1000f);
        mDelayTimeTV.setText(delayTV);


        // Camera, audio and storage are requested at once; a denial leads to
        // showNoPermissionsDialog, which ends the activity.
        requestVideoPermissions();

        Log.d(TAG, "onCreate");

        mFlipCameraBtn = findViewById(R.id.record_flip_camera);
        mLoopBtn = findViewById(R.id.record_loop);
        mStartCameraBtn = findViewById(R.id.record_act_start_camera);
        mStartCameraBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
        mBrowserBtn = findViewById(R.id.record_browser);
        mBrowserBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
        mAutoSaveBtn = findViewById(R.id.record_autosave);
        mModeTV = findViewById(R.id.record_act_recordmodeTV);
        mModeTV.setVisibility(View.INVISIBLE);

        // These controls stay disabled until startCameraAction enables them.
        Utils.disableView(mFlipCameraBtn);
        Utils.disableView(mStartStopBtn);
        Utils.disableView(mDelayTimeTV);
        Utils.disableView(mSetDelayBtn);
        Utils.disableView(mLoopBtn);

        SharedPreferences prefs = getSharedPreferences("instant_replay_prefs", MODE_PRIVATE);
        // Stores the first launch time once, in seconds since the epoch; later launches find a
        // non-zero value and keep it.
        if (prefs.getLong("firstOpenTime", 0) == 0) {

            prefs.edit().putLong("firstOpenTime", System.currentTimeMillis() / 1000).apply();
        }

    }

    private FirebaseAnalytics mFirebaseAnalytics;
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so keys other than volume up and back are consumed with no
        // action; volume up behaves like the start/stop button.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            mFirebaseAnalytics.logEvent("BTN_KEYCODE_VOLUME_UP", null);
            startStopActionHelper();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            super.onBackPressed();
        }
        return true;
    }

    public void browserAction(View v) {
        mFirebaseAnalytics.logEvent("BTN_BROWSER", null);
        // The recorder is destroyed before the browser opens; RESULT_BROWSER is then stored by
        // onActivityResult and makes the next initSession only prepare the recorder.
        closeSession();
        startActivityForResult(new Intent(this, BrowserActivity.class), RESULT_BROWSER);
    }

    /**
     * Redraws the mode button, mode label and delay label for mode 0, 1 or 2; any other value only
     * resets the delay label and fades the mode label. Mode 2 shows "0s" and locks the delay
     * button because its length is open-ended.
     */
    private void setLoopBtns(int mode) {

        mDelayTimeTV.setAlpha(1f);
        String time = String.format(Locale.getDefault(), "%.1fs", mVideoLength / 1000f);
        mDelayTimeTV.setText(time);
        Utils.enableView(mDelayTimeTV);

        if (mode == 0) { //auto
            mFirebaseAnalytics.logEvent("BTN_RECMODE_AUTO", null);
            mLoopBtn.setImageResource(R.drawable.ic_loop_08c3e7_24dp);
            mLoopBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
            mLoopBtn.setAlpha(1f);
            mModeTV.setText(R.string.auto_mode);
            Utils.enableView(mSetDelayBtn);
        }
        else if (mode == 1) { //start
            mFirebaseAnalytics.logEvent("BTN_RECMODE_MAN_START", null);
            mLoopBtn.setImageResource(R.drawable.ic_replay_black_24dp);
            mLoopBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
            mLoopBtn.setAlpha(1f);
            mModeTV.setText(R.string.start_mode);
            Utils.enableView(mSetDelayBtn);
        }
        else if (mode == 2) { //manual
            mFirebaseAnalytics.logEvent("BTN_RECMODE_MANUAL", null);
            mLoopBtn.setImageResource(R.drawable.ic_play_arrow_black_24dp);
            mLoopBtn.setColorFilter(getResources().getColor(R.color.appColor), android.graphics.PorterDuff.Mode.SRC_IN);
            mLoopBtn.setAlpha(1f);
            mDelayTimeTV.setText("0s");
            Utils.disableView(mSetDelayBtn);
            mModeTV.setText(R.string.manual_mode);
        }

        Utils.fadeOutView(this, mModeTV);
    }

    public void loopAction(View v) {
        int mode = SharedPrefsRepo.getRecordMode();
        // Cycles the stored mode 0 to 1 to 2 and back, e.g. 2 gives (2 + 1) % 3 = 0; the matching
        // length is then applied and recording restarted so the change takes effect.
        mode = (mode + 1) % 3;
        SharedPrefsRepo.setRecordMode(mode);

        setLoopBtns(mode);

        if (mode == 2)
            mRecorder.setVideoLength(10000000);
        else
            mRecorder.setVideoLength(mVideoLength);

        mRecorder.restartRecording();

    }

    public void setDelayTime(View v) {
        mFirebaseAnalytics.logEvent("BTN_CLOCK", null);
        showDelayDialog();
    }

    public void flipCameraAction(View v) {
        flipCamera();
    }
    private void flipCamera() {
        Crashlytics.log("RA_flipCamera");
        mRecorder.flipCamera();

    }
    public void delayTVAction(View v) {
        mFirebaseAnalytics.logEvent("BTN_DELAY_TV", null);
        showDelayDialog();
    }
    private void showDelayDialog() {

        // Removes any dialog still tagged "set_delay_dialog" before showing a fresh one on the
        // back stack; the chosen value comes back through mSetDelayDialogListener.
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("set_delay_dialog");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        SetDelayDialog dialog = SetDelayDialog.newInstance();
        dialog.setCallback(this.mSetDelayDialogListener);
        dialog.show(ft, "set_delay_dialog");
    }

    public void startStopAction(View v) {
        startStopActionHelper();
    }

    private void startStopActionHelper() {
        // The label only selects the analytics event. The action depends on the recorder: an
        // ongoing recording stops, otherwise start is called only once mediaRecorderPrepared is
        // true, so a tap before preparation does nothing.
        String startStopText = (String) mStartStopBtn.getText();
        if (startStopText.equals(CANCEL))
            this.mFirebaseAnalytics.logEvent("BTN_CANCEL", null);
        else if (startStopText.equals(START))
            this.mFirebaseAnalytics.logEvent("BTN_START", null);
        else
            this.mFirebaseAnalytics.logEvent("BTN_STOP", null);
        if (mRecorder.isRecording())
            mRecorder.stop();
        else if (((IRRecorder)mRecorder).mediaRecorderPrepared)
            mRecorder.start();
    }

    private void setCaptureButtonText(final String title) {
        mStartStopBtn.setText(title);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        Log.d(TAG, "onPause onAttachedToWindow(): " + hasWindowFocus());
    }
    /**
     * Serialised on the activity's monitor; both surfaceDestroyed and onPause reach it.
     */
    private synchronized void closeSession(){
        mRecorder.destroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(TAG, "surfaceCreated");
        // Before startCameraAction a new surface does nothing; afterwards every new surface, such
        // as after a resume, re-initialises the recorder.
        if (!mJustCreated)
            initSession();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        Log.d(TAG, "surfaceChanged");

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Crashlytics.log("RA_surfaceDestroyed");
        Log.d(TAG, "surfaceDestroyed");
        // Losing the preview surface destroys the recorder; initSession rebuilds it when
        // surfaceCreated fires again.
        closeSession();
    }

    private void requestsPermissions() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                !=
                PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
                ActivityCompat.requestPermissions(this,
                        new String[] {
                                Manifest.permission.RECORD_AUDIO
                        },
                        REQUEST_RECORD_AUDIO_PERMISSION
                );
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Crashlytics.log("RA_onResume");
        // The autosave label is refreshed on each resume from SharedPrefsRepo, where saveAction
        // stores the toggled value.
        boolean autosave = SharedPrefsRepo.getAutoSave();
        mAutoSaveBtn.setText(getResources().getText(autosave ? R.string.save_on : R.string.save_off));
        // Registering here on each resume is what makes surfaceCreated, and so initSession, run
        // after returning from another screen.
        mSurfaceHolder.addCallback(this);
        setupMediaSession();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void setupMediaSession() {
        // MediaSession needs Lollipop or later. A new session is created and activated on every
        // resume, and released on pause, so media buttons reach this activity. The callback only
        // logs.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            MediaSession session = new MediaSession(this, "MediaSession");
            // The session takes media buttons and transport controls, advertises stop, play,
            // pause, fast forward and rewind, and reports state NONE at position 0 with speed 1.
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            session.setCallback(mediaSessionCallback);
            session.setPlaybackState(new PlaybackState.Builder()
                    .setActions(
                            PlaybackState.ACTION_STOP
                                    | PlaybackState.ACTION_PLAY
                                    | PlaybackState.ACTION_PAUSE
                                    | PlaybackState.ACTION_FAST_FORWARD
                                    | PlaybackState.ACTION_REWIND).setState(PlaybackState.STATE_NONE, 0L, 1f)
                    .build());
            session.setActive(true);
            mMediaSession = session;
        }
    }



    @Override
    protected void onDestroy() {
        super.onDestroy();

        Crashlytics.log("RA_onDestroy");
    }

    private void initSession() {

        // A browser return only prepares the recorder and leaves labels and controls as they were.
        if (mResult == RESULT_BROWSER) {
            mRecorder.prepareRecording();
            return;
        }
        int mode = SharedPrefsRepo.getRecordMode();
        setLoopBtns(mode);
        // The stored mode sets the length as loopAction does: mode 2 is open-ended.
        mRecorder.setVideoLength(mode == 2 ? 10000000 : mVideoLength);
        setCaptureButtonText(START);
        Log.d(TAG, "onResume + powerManager.isScreenOn()  hasWindowFocus() " + hasWindowFocus());

        // mResult is changed only by onActivityResult, so the same value also applies to later
        // surface re-creations. For a replay return in auto mode the button reads STOP because
        // onPrepared will start recording; other modes unlock the controls instead.
        if (mResult != RESULT_NONE) {

            if (mode == 0){
                setCaptureButtonText(STOP);
            }
            else {
                Utils.enableView(mSetDelayBtn);
                Utils.enableView(mFlipCameraBtn);
                Utils.enableView(mLoopBtn);
                Utils.enableView(mBrowserBtn);
            }

            mRecorder.prepareRecording();
        }
        else if (((IRRecorder)mRecorder).mCamera != null){
            Utils.enableView(mSetDelayBtn);
            Utils.enableView(mFlipCameraBtn);
            Utils.enableView(mLoopBtn);
            Utils.enableView(mBrowserBtn);
            mRecorder.prepareRecording();
        }
        else {
            Utils.enableView(mSetDelayBtn);
            Utils.enableView(mFlipCameraBtn);
            Utils.enableView(mLoopBtn);
            Utils.enableView(mBrowserBtn);
            Utils.fadeOutView(this, mModeTV);
            // The thread is kept in a field so onPause can interrupt the wait.
            mDelayRecordingThread = new Thread(new DelayRunnable(this));
            mDelayRecordingThread.start();
        }
    }

    // Waits briefly, then prepares recording on the UI thread if the activity is still alive.
    private class DelayRunnable implements  Runnable {
        /**
         * Held weakly so the check below can see whether the activity is gone; destroyed or
         * finishing activities are skipped.
         */
        private WeakReference<RecordActivity> weakActivity;
        DelayRunnable(RecordActivity activity) {
            this.weakActivity = new WeakReference<RecordActivity>(activity);
        }
        @Override
        public void run() {
            try {
                Thread.sleep(DELAYCAMERA);
                RecordActivity ra = weakActivity.get();
                if (ra == null || ra.isDestroyed() || ra.isFinishing()) {
                    Log.d(TAG, "ra fail");
                    return;
                }
                // Preparation is posted to the UI thread rather than run on this background
                // thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mRecorder.prepareRecording();
                    }
                });
            } catch (InterruptedException e) {
                // Reached when onPause interrupts the sleep; the recorder is then not prepared.
                Log.d(TAG, "interrupted");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Crashlytics.log("RA_onPause");
        // Releases the session created in onResume; a new one is made on the next resume.
        if (mMediaSession != null)
            mMediaSession.release();

        // A pending delayed preparation is stopped before the recorder is destroyed.
        if (mDelayRecordingThread != null) {
            mDelayRecordingThread.interrupt();
        }
        else {
            closeSession();
        }
        closeSession();

    }

    public void saveAction(View v) {
        // Flips the stored autosave flag and shows the new state on its button.
        boolean autosave = !SharedPrefsRepo.getAutoSave();
        SharedPrefsRepo.setAutoSave(autosave);
        mAutoSaveBtn.setText(getResources().getText(autosave ? R.string.save_on : R.string.save_off));
    }

    public void brightnessAction(View v) {
        // Icon and overlay switch together: true gives a black overlay, false a transparent one.
        this.shouldOverlay = !shouldOverlay;
        mBrightnessBtn.setImageResource(shouldOverlay ? R.drawable.ic_brightness_high_black_24dp : R.drawable.ic_brightness_3_black_24dp);

        mOverlayLayout.setBackgroundColor(getResources().getColor(shouldOverlay ? R.color.black : R.color.transparent));
    }

    public void showNoPermissionsDialog() {
        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Any earlier dialog with the same tag is removed first so only one is shown.
        Fragment prev = getFragmentManager().findFragmentByTag("nopermissions_dialog");

        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        NoPermissionsDialog dialog = new NoPermissionsDialog();
        dialog.setListener(new NoPermissionsDialog.NoPermissionsDialogListener() {
            @Override
            public void onDismiss() {
                finish();
            }
        });
        // Cannot be cancelled by back or touching outside; its onDismiss listener finishes the
        // activity.
        dialog.setCancelable(false);
        dialog.show(ft, "nopermissions_dialog");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d(TAG, "onRequestPermissionsResult");
        if (requestCode == REQUEST_VIDEO_PERMISSIONS) {
            // Passes only when exactly three results are all granted; any denial shows the
            // no-permissions dialog, a result of another length is only logged, and other request
            // codes go to the superclass.
            if (grantResults.length == VIDEO_PERMISSIONS.length) {
                for (int result : grantResults) {
                    if (result != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "ERROR gettint permissions!");
                        showNoPermissionsDialog();
                        return;
                    }
                }
            } else {
                Log.d(TAG, "ERROR gettint permissions!");
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void requestVideoPermissions() {
        ActivityCompat.requestPermissions(this, VIDEO_PERMISSIONS, REQUEST_VIDEO_PERMISSIONS);
    }

    private void startReplayActivity(String filePath) {
        // Passes the path, video width and camera index to ReplayActivity; the RESULT_REPLAY
        // request code marks the return in onActivityResult, which drives the auto restart through
        // initSession and onPrepared.
        Intent  replayIntent = new Intent(this, ReplayActivity.class);
        replayIntent.putExtra("path", filePath);
        replayIntent.putExtra("video_width", ((IRRecorder)mRecorder).mVideoWidth);
        replayIntent.putExtra("camIndex", mRecorder.getCameraIndex());

        startActivityForResult(replayIntent, RESULT_REPLAY);
    }

    /**
     * Starts as RESULT_NONE so the first initSession takes the fresh-start path.
     */
    private int mResult = RESULT_NONE;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as RESULT_CANCELED after back is pressed, resets
        // mResult to RESULT_NONE; RESULT_OK with an unknown request code leaves it unchanged.
        if (resultCode != RESULT_OK) {
            Log.d(TAG, "onActivityResult NO RESULT");
            mResult = RESULT_NONE;
        }
        else {
            if (requestCode == RESULT_REPLAY) {
                Log.d(TAG, "onActivityResult from REPLAY");
                mResult = RESULT_REPLAY;
            } else if (requestCode == RESULT_BROWSER) {
                mResult = RESULT_BROWSER;
            }
        }
    }

}
