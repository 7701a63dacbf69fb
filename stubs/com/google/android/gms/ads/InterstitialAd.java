// Stand-in for Google Mobile Ads, which no registry here serves. No ad network exists: a load marks
// the ad loaded, and show() displays nothing and closes the ad at once.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd
{
    private String mAdUnitId;
    private boolean mLoaded;
    private AdListener mAdListener;

    public InterstitialAd(Context context)
    {
    }

    public void setAdUnitId(String adUnitId)
    {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId()
    {
        return mAdUnitId;
    }

    public void loadAd(AdRequest request)
    {
        mLoaded = true;
    }

    public boolean isLoaded()
    {
        return mLoaded;
    }

    public void setAdListener(AdListener listener)
    {
        mAdListener = listener;
    }

    public void show()
    {
        mLoaded = false;
        if (mAdListener != null)
        {
            mAdListener.onAdClosed();
        }
    }
}
