/*
 * Callbacks a Recorder sends when it prepares, starts, stops, finishes, fails or reports progress.
 */
package obdato.co.instantreplay.recordactivity;

/**
 * Notifies about recorder state changes.
 */
public interface RecorderListener {
    void onPrepared();
    void onStart();
    void onStop(String localPath);
    void onFinished(String localPath);
    void onError(String error);
    void onProgress(int seconds);
}
