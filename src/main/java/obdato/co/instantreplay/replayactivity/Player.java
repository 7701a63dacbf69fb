/*
 * Controls playback of one video file drawn to a Surface and reports back through the
 * PlayerListener passed to initPlayer.
 */
package obdato.co.instantreplay.replayactivity;

import android.view.Surface;

public interface Player {
    void initPlayer(Surface surface, String filePath, PlayerListener listener);
    void start();

    void setSpeed(float speed);

    void pause();
    void stop();
    void seekTo(float time);
    void destroy();
}
