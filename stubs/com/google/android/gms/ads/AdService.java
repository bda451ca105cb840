// Part of the Google Mobile Ads stand-in (play-services-ads, not served by any registry): there is
// no ad server, so an ad "loads" when the device has a network connection and fails with a network
// error when it has none, and the listener hears of it on the main thread as with the real service.
package com.google.android.gms.ads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

final class AdService {
    interface Result {
        void onResult(int errorCode);
    }

    static final int LOADED = -1;

    private AdService() {
    }

    static void load(Context context, final Result result) {
        final int code = isOnline(context) ? LOADED : AdRequest.ERROR_CODE_NETWORK_ERROR;
        post(new Runnable() {
            @Override
            public void run() {
                result.onResult(code);
            }
        });
    }

    /** Tells the listener, if any, that the ad loaded or failed with the error code. */
    static void report(AdListener listener, int code) {
        if (listener == null) {
            return;
        }
        if (code == LOADED) {
            listener.onAdLoaded();
        } else {
            listener.onAdFailedToLoad(code);
        }
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
