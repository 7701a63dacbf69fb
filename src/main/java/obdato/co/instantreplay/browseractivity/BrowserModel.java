/*
 * Builds the video list for the browser and reads single video durations. getDirectory scans one
 * directory without recursion, keeps files with the extension "mp4", deletes from disk any such
 * file under 6000 bytes, sorts the rest newest first and numbers them in that order.
 * getVideoDuration is static and used by the adapter's background task; it returns milliseconds,
 * or 0 when the file cannot be read.
 */
package obdato.co.instantreplay.browseractivity;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.util.Log;

import obdato.co.instantreplay.utils.LocalVideo;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class BrowserModel
{
    private static final String TAG = "BrowserModel";

    // Newest first
    private Comparator<LocalVideo> mSortByDate = new Comparator<LocalVideo>()
    {
        @Override public int compare(LocalVideo s1, LocalVideo s2)
        {
            return Long.compare(s2.fileDate, s1.fileDate);
        }
    };

    public ArrayList<LocalVideo> getDirectory(String path, Context context)
    {
        // Returns null, not an empty list, when there is no path or the directory cannot be
        // listed.
        if (path == null) return null;
        ArrayList<LocalVideo> list = new ArrayList<>();
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files == null) return null;
        int index = 0;

        for (File file : files)
        {
            // A LocalVideo is created for every entry, but only kept for MP4 files of 6000 bytes
            // or more.
            LocalVideo localVideo = new LocalVideo();
            localVideo.filePath = file.getPath();
            if (!file.isDirectory())
            {
                String name = file.getName();
                if (isVideo(name))
                {
                    // Listing therefore removes small MP4 files from disk as a side effect; for
                    // example, a 5999-byte file is deleted and a 6000-byte file is kept.
                    if (file.length() < 6000)
                    {
                        boolean deleted = file.delete();
                        Log.d(TAG, "file deleted " + deleted);
                    }
                    else
                    {
                        localVideo.fileName = name;
                        localVideo.isDirectory = false;
                        localVideo.isMovie = true;
                        localVideo.filePath = file.getPath();
                        localVideo.fileDate = file.lastModified();

                        list.add(localVideo);
                    }
                }
            }
        }
        // Sorting comes before numbering, so index follows the display order and the newest file
        // gets 0.
        Collections.sort(list, mSortByDate);

        for (LocalVideo lv: list){
            lv.index = index++;
        }
        Log.d(TAG, "number of videos: " + list.size());
        return list;

    }

    private static String getFileExt(String fileName)
    {
        // With no dot, lastIndexOf returns -1, so the whole name becomes the extension; "clip.mp4"
        // gives "mp4".
        return fileName.substring(fileName.lastIndexOf(".") + 1, fileName.length());
    }

    private static boolean isVideo(String name)
    {
        String ext = getFileExt(name);
        // The match is case-sensitive, so a file named "clip.MP4" is not treated as a video.
        return ext.equals("mp4");
    }

    public static long getVideoDuration(Context context, File file)
    {
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        Log.d(TAG, file.getName());
        try
        {
            metadataRetriever.setDataSource(context, Uri.fromFile(file));
            String dur = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            metadataRetriever.release();
            // A missing or non-numeric duration makes parseLong throw NumberFormatException, which
            // the catch below handles before the method returns 0.
            return Long.parseLong(dur);
        }
        catch (RuntimeException | IOException ex)
        {
            Log.d(TAG, "Exception!!! " + file.getAbsolutePath());
        }
        // release() declares IOException since Android 10.
        try
        {
            metadataRetriever.release();
        }
        catch (IOException ex)
        {
            Log.d(TAG, "release failed " + file.getAbsolutePath());
        }
        // Callers get 0 for any file whose duration could not be read.
        return 0;
    }
}
