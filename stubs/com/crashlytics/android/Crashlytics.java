// Stand-in for Crashlytics, which no registry here serves: only the call the app makes, writing to Logcat.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics
{
    private static final String TAG = "Crashlytics";

    public static void log(String msg)
    {
        Log.d(TAG, msg);
    }
}
