package obdato.co.instantreplay.utils;

import android.graphics.Bitmap;

/**
 * One saved clip as the browser lists it.
 */
public class LocalVideo
{
    public String filePath;
    public String fileName;
    public boolean isDirectory;
    public boolean isMovie;
    /**
     * Last-modified time in milliseconds.
     */
    public long fileDate;
    public int index;
    public int adapterPosition;
    public Bitmap thumb;
    /**
     * Duration in milliseconds.
     */
    public long duration;
}
