// Stand-in for Google Mobile Ads' InterstitialAd (play-services-ads, not served by any registry):
// loads through the local ad service stand-in and, when shown, reports opened and then closed, as a
// full-screen ad the user dismisses.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        AdService.load(context, new AdService.Result() {
            @Override
            public void onResult(int errorCode) {
                loaded = errorCode == AdService.LOADED;
                AdService.report(listener, errorCode);
            }
        });
    }

    /** Whether an ad is loaded and not yet shown. */
    public boolean isLoaded() {
        return loaded;
    }

    /** Shows the loaded ad; without one nothing happens. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        if (listener != null) {
            listener.onAdOpened();
        }
        AdService.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdClosed();
                }
            }
        });
    }
}
