/*
 * Events a Player reports: errors, duration, video size, position, preparation and completion.
 */
package obdato.co.instantreplay.replayactivity;

public interface PlayerListener {
    void onError(String error);
    void onDuration(float duration);
    void onVideoSizeChange(int width, int height);
    void onCompletion();

    void onPrepared();

    void onPosition(float time);
}
