package obdato.co.instantreplay.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.view.View;

import obdato.co.instantreplay.R;
import obdato.co.instantreplay.recordactivity.RecordActivity;

public class Utils
{
    /**
     * Shown in turn in the delay label while recording.
     */
    public static final String[] PROGRESS = {".", "..", "..."};
    public static final int APP_COLOR = R.color.appColor;
    private static final long FADE_OUT_DELAY = 1000;

    public static void enableView(View view)
    {
        view.setEnabled(true);
        view.setAlpha(1f);
    }

    public static void disableView(View view)
    {
        view.setEnabled(false);
        view.setAlpha(RecordActivity.ALPHA_DISABLED);
    }

    /**
     * Shows the view, then fades it out to alpha 0 after a second.
     */
    public static void fadeOutView(Context context, View view)
    {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        view.animate()
                .alpha(0f)
                .setStartDelay(FADE_OUT_DELAY)
                .setDuration(context.getResources().getInteger(android.R.integer.config_longAnimTime));
    }

    /**
     * Hands the file to the media scanner so that other apps see it.
     */
    public static void rescanFiles(String path, Context context)
    {
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }
}
