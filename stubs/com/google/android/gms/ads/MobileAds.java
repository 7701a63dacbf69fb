// Stand-in for Google Mobile Ads, which no registry here serves; there is no ad network to reach.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds
{
    public static void initialize(Context context)
    {
    }
}
