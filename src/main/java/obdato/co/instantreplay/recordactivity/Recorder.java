/*
 * Declares what a video recorder provides: a camera index that can be flipped, a clip length,
 * preview setup on a SurfaceView, recording control, and RecorderListener callbacks.
 */
package obdato.co.instantreplay.recordactivity;

import android.view.SurfaceView;

/**
 * Abstracts a single method of video recording.
 */
public interface Recorder {

    int getCameraIndex();

    long getVideoLength();
    void setVideoLength(long length);

    void flipCamera();

    boolean prepare(SurfaceView previewSurface);

    void destroy();

    void addCallback(RecorderListener listener);

    void prepareRecording();

    void restartRecording();

    void stop();

    void start();

    boolean isRecording();

}
