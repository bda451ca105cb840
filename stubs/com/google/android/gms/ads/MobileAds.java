// Stand-in for Google Mobile Ads' MobileAds (play-services-ads, not served by any registry): starts
// the local ad service stand-in.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    private static Context context;

    /** Initializes the ad service for the application. */
    public static void a(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
