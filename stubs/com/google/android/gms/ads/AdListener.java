// Stand-in for Google Mobile Ads' AdListener (play-services-ads, not served by any registry). The
// ad stand-ins call it as the ad service would; member names are the ones the app overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
    /** The ad was closed. */
    public void f() {
    }

    /** The ad failed to load with an AdRequest ERROR_CODE_* value. */
    public void g(int errorCode) {
    }

    /** The ad has loaded. */
    public void j() {
    }

    /** The ad was opened (shown). */
    public void o() {
    }
}
