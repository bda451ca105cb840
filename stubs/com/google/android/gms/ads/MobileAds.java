// Stand-in for Google Mobile Ads' MobileAds (play-services-ads, not served by any registry). The
// local ad service stand-in needs no start-up: each load asks the context it is given.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /** Initializes the ad service for the application. */
    public static void initialize(Context appContext) {
    }
}
