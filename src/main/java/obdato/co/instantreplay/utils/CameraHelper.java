package obdato.co.instantreplay.utils;

import android.hardware.Camera;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CameraHelper
{
    private static final String TAG = "CameraHelper";
    public static final int MEDIA_TYPE_VIDEO = 2;

    /**
     * Returns the app's video folder, made when missing, or null for another type or when the
     * folder can't be made.
     */
    public static String getOutputDirectoryPath(int type)
    {
        if (type != MEDIA_TYPE_VIDEO) return null;
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "InstantReplay");
        if (!dir.exists() && !dir.mkdirs())
        {
            Log.d(TAG, "failed to create directory " + dir);
            return null;
        }
        return dir.getPath();
    }

    /**
     * Reserves a new .mp4 file named after the current time in the video folder, for example
     * VID_20260801_120000.mp4, or VID_20260801_120000_1.mp4 when that name is taken.
     */
    public static File getOutputMediaFile(int type)
    {
        String dir = getOutputDirectoryPath(type);
        if (dir == null) return null;
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        try
        {
            File file = new File(dir, "VID_" + timeStamp + ".mp4");
            for (int i = 1; !file.createNewFile(); i++)
            {
                file = new File(dir, "VID_" + timeStamp + "_" + i + ".mp4");
            }
            return file;
        }
        catch (IOException e)
        {
            Log.d(TAG, "failed to create file " + e.getMessage());
            return null;
        }
    }

    /**
     * Picks the size whose ratio is nearest w / h and, among those, whose height is nearest h.
     * Preview sizes stand in when the camera gives no video sizes.
     */
    public static Camera.Size getOptimalVideoSize(List<Camera.Size> videoSizes, List<Camera.Size> previewSizes, int w, int h)
    {
        List<Camera.Size> sizes = videoSizes != null ? videoSizes : previewSizes;
        double targetRatio = (double) w / h;
        Camera.Size optimalSize = null;
        double minRatioDiff = Double.MAX_VALUE;
        int minHeightDiff = Integer.MAX_VALUE;
        for (Camera.Size size : sizes)
        {
            double ratioDiff = Math.abs((double) size.width / size.height - targetRatio);
            int heightDiff = Math.abs(size.height - h);
            if (optimalSize == null || ratioDiff < minRatioDiff
                    || (ratioDiff == minRatioDiff && heightDiff < minHeightDiff))
            {
                optimalSize = size;
                minRatioDiff = ratioDiff;
                minHeightDiff = heightDiff;
            }
        }
        return optimalSize;
    }
}
