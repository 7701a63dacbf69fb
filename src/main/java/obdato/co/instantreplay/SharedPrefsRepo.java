/*
 * Stores five user settings in one private SharedPreferences file, each through a static getter
 * and setter pair with a fixed key and default. Every call reaches the file through the
 * application instance, so it works only after InstantReplay.onCreate has run.
 */
package obdato.co.instantreplay;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefsRepo
{
    private static final SharedPrefsRepo ourInstance = new SharedPrefsRepo();

    /**
     * All accessors are static, so the instance returned here carries no state of its own.
     */
    public static synchronized SharedPrefsRepo getInstance()
    {
        return ourInstance;
    }

    private SharedPrefsRepo() { }

    private static Context getContext()
    {
        // Throws NullPointerException if called before InstantReplay.onCreate has set the
        // instance.
        return InstantReplay.instance.getApplicationContext();
    }

    private static SharedPreferences getPreferences()
    {
        // The file is looked up again on every get and set, and no handle is cached.
        return getContext().getSharedPreferences("instant_replay_prefs", Context.MODE_PRIVATE);
    }

    private static final String KEY_REPLAY_LOOP = "KEY_REPLAY_LOOP";
    public static boolean getReplayLoop()
    {
        return getPreferences().getBoolean(KEY_REPLAY_LOOP, false);
    }
    public static void setReplayLoop(boolean replayLoop)
    {
        // apply() updates memory at once and writes to disk in the background, so a get right
        // after this call already sees the new value.
        getPreferences().edit().putBoolean(KEY_REPLAY_LOOP, replayLoop).apply();
    }

    private static final String KEY_REPLAY_COUNT = "KEY_REPLAY_COUNT";
    public static int getReplayCount()
    {
        return getPreferences().getInt(KEY_REPLAY_COUNT, 0);
    }
    public static void setReplayCount(int replayCount)
    {
        getPreferences().edit().putInt(KEY_REPLAY_COUNT, replayCount).apply();
    }

    private static final String KEY_DISPLAY_AD_TIME = "KEY_DISPLAY_AD_TIME";

    public static long getDisplayAdTime()
    {
        // 0 means no time has been stored yet.
        return getPreferences().getLong(KEY_DISPLAY_AD_TIME, 0);
    }
    public static void setDisplayAdTime(long displayAdTime)
    {
        getPreferences().edit().putLong(KEY_DISPLAY_AD_TIME, displayAdTime).apply();
    }

    private static final String KEY_AUTOSAVE = "KEY_AUTOSAVE";

    public static void setAutoSave(boolean b)
    {
        getPreferences().edit().putBoolean(KEY_AUTOSAVE, b).apply();
    }

    public static boolean getAutoSave()
    {
        // Autosave is on by default; the other boolean setting here defaults to false.
        return getPreferences().getBoolean(KEY_AUTOSAVE, true);
    }

    private static final String KEY_RECORD_MODE = "KEY_RECORD_MODE";
    public static int getRecordMode(){
        // Mode 0 is returned until a mode has been saved.
        return getPreferences().getInt(KEY_RECORD_MODE,0);
    }
    public static void setRecordMode(int recordMode)
    {
        getPreferences().edit().putInt(KEY_RECORD_MODE, recordMode).apply();
    }
}
