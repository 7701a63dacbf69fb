/*
 * Application class that stores itself in a static field when created, so code without a Context
 * can reach it, and holds a playback speed in memory only, starting at 1.
 */
package obdato.co.instantreplay;

import androidx.multidex.MultiDexApplication;

import com.crashlytics.android.Crashlytics;

public class InstantReplay extends MultiDexApplication
{
    private float mSpeed = 1f;

    public static InstantReplay instance;

    @Override
    public void onCreate()
    {
        super.onCreate();
        Crashlytics.log("APP_onCreate");
        // Set in onCreate, so any read of instance before the application is created sees null.
        instance = this;
    }

    public void setSpeed(float speed)
    {
        this.mSpeed = speed;
    }

    public float getSpeed()
    {
        return mSpeed;
    }
}
