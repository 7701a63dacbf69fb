/*
 * Wraps an Android MediaPlayer behind the Player interface, turning its millisecond times into
 * seconds for the listener and taking seconds in seekTo. initPlayer must run first: it creates the
 * player, routes the prepared, completion and error callbacks to the listener, and starts
 * preparing in the background. The other methods use mMediaPlayer without a null check, so they
 * need initPlayer before them and nothing after destroy. While playing, a self-reposting runnable
 * on a main-thread Handler reports the position every 50 ms; start posts it, and pause, stop,
 * completion, error and destroy remove it.
 */
package obdato.co.instantreplay.replayactivity;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

/**
 * Player over MediaPlayer. Times reach the listener in seconds, and seekTo takes seconds too.
 */
public class VideoPlayer implements Player {
    private static final String TAG = "VideoPlayer";
    /**
     * How often the position is reported while playing, in milliseconds.
     */
    private static final long POSITION_INTERVAL = 50;

    /**
     * Null until initPlayer and again after destroy; the position runnable checks for null before
     * each report.
     */
    private MediaPlayer mMediaPlayer;
    private PlayerListener mListener;
    /**
     * Bound to the main looper, so position reports reach the listener on the main thread
     * whichever thread calls start.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Reposts itself only while the player is playing, so the chain ends on its own once playback
     * halts, even if no one removes it.
     */
    private final Runnable mPositionRunnable = new Runnable() {
        @Override
        public void run() {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                // Milliseconds to seconds, for example 1250 ms becomes 1.25.
                mListener.onPosition(mMediaPlayer.getCurrentPosition() / 1000f);
                mHandler.postDelayed(this, POSITION_INTERVAL);
            }
        }
    };

    @Override
    public void initPlayer(Surface surface, String filePath, PlayerListener listener) {
        // Set before the callbacks are registered, since each of them calls the listener.
        mListener = listener;
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setSurface(surface);
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Duration in seconds, for example 4000 ms becomes 4.0.
                mListener.onDuration(mp.getDuration() / 1000f);
                // The video's size is known once it is prepared.
                mListener.onVideoSizeChange(mp.getVideoWidth(), mp.getVideoHeight());
                // Called last, so the listener already has the duration and size when it is told
                // the player is ready.
                mListener.onPrepared();
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mHandler.removeCallbacks(mPositionRunnable);
                mListener.onCompletion();
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mHandler.removeCallbacks(mPositionRunnable);
                mListener.onError("MediaPlayer error " + what + " " + extra);
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener as well.
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(filePath);
            // Returns at once; onPrepared above fires later, and start should not be called before
            // it.
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "can't open " + filePath + ": " + e);
            // On failure the player is left unprepared and the listener gets only this message; no
            // callback above will fire for it.
            mListener.onError("can't open " + filePath);
        }
    }

    @Override
    public void start() {
        mMediaPlayer.start();
        // Removed before posting so that calling start twice does not run two report chains at
        // once.
        mHandler.removeCallbacks(mPositionRunnable);
        mHandler.postDelayed(mPositionRunnable, POSITION_INTERVAL);
    }

    @Override
    public void setSpeed(float speed) {
        mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
    }

    @Override
    public void pause() {
        mHandler.removeCallbacks(mPositionRunnable);
        mMediaPlayer.pause();
    }

    @Override
    public void stop() {
        mHandler.removeCallbacks(mPositionRunnable);
        mMediaPlayer.stop();
    }

    @Override
    public void seekTo(float time) {
        // Seconds to whole milliseconds, truncated: 1.2345 s seeks to 1234 ms.
        mMediaPlayer.seekTo((int) (time * 1000));
    }

    /**
     * Releases the MediaPlayer; calling it again does nothing.
     */
    @Override
    public void destroy() {
        // Runs even when the player is already gone, so a pending report is dropped on every call.
        mHandler.removeCallbacks(mPositionRunnable);
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
