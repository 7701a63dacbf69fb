/*
 * Records fixed-length video clips from an Android Camera through MediaRecorder, showing a preview
 * on a SurfaceView and reporting events to a RecorderListener. prepareRecording runs prepare on an
 * AsyncTask background thread. There, prepareCamera opens the camera at cameraIndex, picks a frame
 * size and starts the preview, and prepareVideoRecorder then configures a MediaRecorder with a new
 * output file and a maximum duration taken from mVideoLength. start launches the recorder and an
 * observer thread that reports progress. A recording ends through stop, the max-duration callback
 * or flipCamera, and releaseMediaRecorder relocks the camera and interrupts the observer. The
 * camera must be open before prepareVideoRecorder runs, since it unlocks mCamera.
 */
package obdato.co.instantreplay.recordactivity;

import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.SurfaceView;

import obdato.co.instantreplay.utils.CameraHelper;

import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Recorder implementation with MediaRecorder
 *
 */
public class IRRecorder implements Recorder {
    private static final String TAG = "IRRecorder";
    private CamcorderProfile mCamcorderProfile;
    private RecorderListener mListener;
    private MediaRecorder mMediaRecorder;
    private SurfaceView mPreview;
    private Thread mObserverThread;

    private boolean mIsRecording;

    private File mOutputFile;

    /**
     * Maximum clip length in milliseconds. It is cast to int for setMaxDuration, so values above
     * Integer.MAX_VALUE wrap.
     */
    private long mVideoLength = 2000;

    int mVideoWidth;
    Camera mCamera;

    /**
     * Camera id passed to Camera.open. It starts at 1 and flipCamera toggles it between 1 and 0.
     */
    private int cameraIndex = 1;

    /**
     * Set only by the prepare-task callback. start skips preparing again when this is true and a
     * recorder exists.
     */
    boolean mediaRecorderPrepared = false;

    private CountDownTimer countDownTimer;

    private long startTime = 0;

    /**
     * Set by flipCamera so that the next successful preparation completes silently.
     */
    private boolean flippedCamera;

    IRRecorder(SurfaceView preview, RecorderListener listener) {
        mPreview = preview;
        mListener = listener;
    }

    private MediaPrepareTaskListener mMediaPrepareTaskListener = new MediaPrepareTaskListener() {

        @Override
        public void onPrepared() {
            Crashlytics.log("IRRecorder_onPrepared");
            Log.d(TAG, "IRRecorder_onPrepared");
            mediaRecorderPrepared = true;
            // After a flip the flag is consumed and the listener's onPrepared is skipped;
            // otherwise the listener is told the recorder is ready.
            if(flippedCamera){
                flippedCamera = false;
            }else {
                mListener.onPrepared();
            }
        }

        @Override
        public void onError() {

        }
    };

    @Override
    public boolean isRecording() {
        return mIsRecording;
    }

    @Override
    public boolean prepare(SurfaceView preview) {
        Crashlytics.log("IRRecorder_prepare");
        Log.d(TAG, "IRRecorder_prepare");
        // Short-circuits: the recorder is configured only if the camera opened and its preview
        // started, because prepareVideoRecorder uses mCamera and the mCamcorderProfile set by
        // prepareCamera.
        boolean success = prepareCamera(preview) && prepareVideoRecorder(mCamcorderProfile);
        if (!success) {
            // Both are released on failure, so a later prepare starts from a closed camera.
            releaseCamera();
            releaseMediaRecorder();
        }
        return success;
    }

    @Override
    public int getCameraIndex() {
        return cameraIndex;
    }

    @Override
    public void destroy() {
        Crashlytics.log("IRRecorder_destroy");
        Log.d(TAG, "IRRecorder_destroy");
        releaseMediaRecorder();
        releaseCamera();
    }

    @Override
    public void start() {
        Crashlytics.log("IRRecorder_start");
        Log.d(TAG, "IRRecorder_start");
        // Reuses a recorder readied by the prepare task; otherwise prepares one synchronously,
        // which needs mCamera already open. If preparation returns false, nothing starts and the
        // listener hears nothing.
        if ((mMediaRecorder != null && mediaRecorderPrepared) || prepareVideoRecorder(mCamcorderProfile)) {
            mMediaRecorder.start();
            mIsRecording = true;
            mListener.onStart();
            // Each start creates a new observer whose counter begins at 0, so onProgress receives
            // 0, 1, 2 and so on, about every 100 ms.
            mObserverThread = new Thread(new ObserverRunnable());
            mObserverThread.start();
        }

    }

    @Override
    public void stop() {
        Log.d(TAG, "IRRecorder_stop");
        Crashlytics.log("IRRecorder_stop");
        // Cleared first so the observer loop exits the next time it wakes.
        mIsRecording = false;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid data was recorded, for
            // example when stop follows start at once.
            mMediaRecorder.stop();
            Log.d(TAG, "mMediaRecorder.stop();");
            mListener.onStop(mOutputFile == null ? "" : mOutputFile.getAbsolutePath());
        } catch (RuntimeException e) {
            Log.d(TAG, "RuntimeException: stop() is called immediately after start()");
            //since stop() was called immediately after start(), check file size and delete if needed
            if(mOutputFile.length() < 1000L*3*2){
                mOutputFile.delete();
            }
            //regardless send a stop message
            mListener.onStop("");
        }

        // The recorder is released after every stop, so the next start must prepare a fresh one
        // with a new output file.
        releaseMediaRecorder();
    }

    private class ObserverRunnable implements Runnable {
        private int decSeconds;
        private boolean running = true;

        @Override
        public void run() {
            try {
                while (running) {
                    Thread.sleep(100);
                    // Rechecked after the sleep so that a stop during the sleep produces no extra
                    // tick.
                    if (!running || !mIsRecording) {
                        break;
                    }
                    mListener.onProgress(decSeconds);
                    decSeconds++;
                }
            } catch (InterruptedException e) {
                // An interrupt from removeObserverThread ends the loop.
                running = false;
            }
        }

    }

    @Override
    public void flipCamera() {
        Crashlytics.log("IRRecorder_flipCamera");
        // Any value other than 1 becomes 1.
        cameraIndex = cameraIndex == 1 ? 0 : 1;
        if (mCamera != null) {
            // When recording, stop reports the file path first; onStop with an empty path follows
            // in both cases.
            if (mIsRecording) {
                stop();
            }
            mListener.onStop("");
            mIsRecording = false;
        }

        releaseMediaRecorder();
        releaseCamera();
        // Set before prepareRecording, so the asynchronous onPrepared skips the listener call for
        // this preparation.
        flippedCamera = true;
        prepareRecording();
    }

    @Override
    public void addCallback(RecorderListener listener) {
        Crashlytics.log("IRRecorder_addCallback");
        mListener = listener;
    }

    @Override
    public void restartRecording() {
        Crashlytics.log("IRRecorder_restartRecording");
        // Only the recorder is rebuilt, with a new output file, and only when the camera is open;
        // the preview keeps running.
        if (mCamera != null) {
            releaseMediaRecorder();
            prepareVideoRecorder(mCamcorderProfile);
        }
    }

    @Override
    public void setVideoLength(long mSecs) {
        Crashlytics.log("IRRecorder_setVideoLength");
        // Takes effect at the next prepareVideoRecorder call, where it becomes the maximum
        // duration.
        mVideoLength = mSecs;
    }

    @Override
    public long getVideoLength() {
        return mVideoLength;
    }

    private boolean prepareVideoRecorder(CamcorderProfile profile) {
        Crashlytics.log("IRRecorder_prepareVideoRecorder");
        mMediaRecorder = new MediaRecorder();
        // The camera must be unlocked before setCamera so MediaRecorder can use it;
        // releaseMediaRecorder locks it again.
        mCamera.unlock();
        mMediaRecorder.setCamera(mCamera);
        // Sources are set before setProfile, which supplies the output format, encoders and the
        // frame size chosen in prepareCamera.
        mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        mMediaRecorder.setProfile(profile);

        mOutputFile = CameraHelper.getOutputMediaFile(CameraHelper.MEDIA_TYPE_VIDEO);
        // Without an output file the recorder is released, which locks the camera again, and
        // false is returned.
        if (mOutputFile == null) {
            Log.d(TAG, "IRRecorder_mOutputFile == null");
            releaseMediaRecorder();
            return false;
        }
        mMediaRecorder.setOutputFile(mOutputFile.getPath());

        try {
            // Recording stops itself after mVideoLength ms, for example after 2000 ms by default,
            // and the info listener below handles that stop.
            mMediaRecorder.setMaxDuration((int) mVideoLength);
            mMediaRecorder.prepare();
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        // stop notifies onStop and releases the recorder; onFinished then receives
                        // the same path, because stop does not clear mOutputFile.
                        stop();
                        long endTime = System.currentTimeMillis() - startTime;
                        Log.d(TAG,"MEDIA_RECORDER_INFO_MAX_DURATION_REACHED "+mVideoLength + " "+endTime);
                        removeObserverThread();
                        if(mOutputFile != null) {
                            mListener.onFinished(mOutputFile.getPath());
                        }

                    }
                }
            });
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        } catch (IOException e) {
            Log.e(TAG, "IOException preparing MediaRecorder: " + e.getMessage());
            releaseMediaRecorder();
            return false;
        }
        return true;
    }

    private void releaseMediaRecorder() {
        Crashlytics.log("IRRecorder_releaseMediaRecorder");
        Log.d(TAG, "releaseMediaRecorder();");
        if (mMediaRecorder != null) {
            mMediaRecorder.reset();   // clear recorder configuration
            mMediaRecorder.release(); // release the recorder object
            mMediaRecorder = null;
            // In prepare's failure path the camera is already released, so the lock happens only
            // if it is still open.
            if (mCamera != null) {
                mCamera.lock();           // lock camera for later use
            }
            // The progress thread is stopped whenever the recorder goes away.
            removeObserverThread();
        }
    }

    private void removeObserverThread() {
        if(mObserverThread != null) {
            mObserverThread.interrupt();
            mObserverThread = null;
        }
    }

    private void releaseCamera() {
        Crashlytics.log("IRRecorder_releaseCamera");
        Log.d(TAG, "releaseCamera");
        if (mCamera != null) {
            // The preview is stopped and detached from the surface before the camera is released.
            mCamera.stopPreview();
            try {
                mCamera.setPreviewDisplay(null);
            } catch (IOException e) {
                e.printStackTrace();
            }
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }


    @Override
    public void prepareRecording() {
        Crashlytics.log("IRRecorder_prepareRecording");
        Log.d(TAG, "prepareRecording");
        // AsyncTask runs prepare's camera and recorder setup off the main thread, and the result
        // returns on the main thread in onPostExecute.
        new MediaPrepareTask(mMediaPrepareTaskListener).execute(null, null, null);
    }

    class MediaPrepareTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Held weakly; if the listener has been collected, a successful preparation is reported to
         * nobody.
         */
        private WeakReference<MediaPrepareTaskListener> mediaPrepareTaskListenerWeakReference;

        MediaPrepareTask(MediaPrepareTaskListener mediaPrepareTaskListener) {
            mediaPrepareTaskListenerWeakReference = new WeakReference<>(mediaPrepareTaskListener);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return prepare(mPreview);
        }

        @Override
        protected void onPostExecute(Boolean prepared) {
            Log.d(TAG, "IRRecorder_onPostExecute");

            // On failure the RecorderListener gets onError and the recording flag is cleared; the
            // task listener's onError is not called.
            if (!prepared) {
                mListener.onError("could not prepare preview!");
                mIsRecording = false;
            }
            if (prepared && mediaPrepareTaskListenerWeakReference.get() != null) {
                mediaPrepareTaskListenerWeakReference.get().onPrepared();
            }
        }
    }

    interface MediaPrepareTaskListener {
        void onPrepared();

        void onError();
    }

    private boolean prepareCamera(SurfaceView preview) {
        Crashlytics.log("IRRecorder_prepareCamera");
        Log.d(TAG, "IRRecorder_prepareCamera");
        // Stored so that later prepare calls from the task use the same surface.
        mPreview = preview;
        // A camera that is already open is reused rather than opened again.
        if (mCamera == null) {
            try {
                mCamera = Camera.open(cameraIndex);
            } catch (RuntimeException e) {
                // The camera is busy or unavailable; prepare reports this as a failure.
                Log.e(TAG, "Camera " + cameraIndex + " could not be opened: " + e.getMessage());
                return false;
            }
        }

        Camera.Parameters parameters = mCamera.getParameters();

        List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
        List<Camera.Size> videoSizes = parameters.getSupportedVideoSizes();

        // CameraHelper picks the size from the supported video and preview sizes and the preview
        // view's current width and height.
        Camera.Size videoSize = CameraHelper.getOptimalVideoSize(videoSizes, previewSizes, preview.getWidth(), preview.getHeight());
        // A high-quality profile whose frame size is overwritten by the chosen size; the preview
        // uses that same size.
        mCamcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        mCamcorderProfile.videoFrameWidth = videoSize.width;
        mCamcorderProfile.videoFrameHeight = videoSize.height;

        mVideoWidth = videoSize.height;
        parameters.setPreviewSize(mCamcorderProfile.videoFrameWidth, mCamcorderProfile.videoFrameHeight);

        // Tells the camera that this preview is used for video recording.
        parameters.setRecordingHint(true);
        try{
            mCamera.setParameters(parameters);
        }catch(RuntimeException e){
            throw new RuntimeException("what that fuck IRRecorder 292");
        }

        try {
            // An unusable surface raises IOException, which returns false so that prepare releases
            // everything.
            mCamera.setPreviewDisplay(preview.getHolder());
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "Surface texture is unavailable or unsuitable" + e.getMessage());
            return false;
        }
        return true;
    }

}
