// Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served by any registry). The
// ad stand-ins call it as the ad service would.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void onAdClosed() {
    }

    /** The ad failed to load with an AdRequest ERROR_CODE_* value. */
    public void onAdFailedToLoad(int errorCode) {
    }

    /** The ad has loaded. */
    public void onAdLoaded() {
    }

    /** The ad was opened (shown). */
    public void onAdOpened() {
    }
}
