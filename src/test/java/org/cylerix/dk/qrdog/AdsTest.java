/*
 * Robolectric tests of MainActivity's advertising, with billing leaving the user unpaid. The first
 * test checks that the banner in the ad container loads. It also checks that the interstitial is
 * skipped when its last-shown time is seven hours old and shown again at nine hours. The second
 * test checks that a failed interstitial load, recorded offline, is cleared once a network
 * callback reports a connection. Both tests steer the activity only through the default shared
 * preferences it reads, under the keys "a_i_interval" and "a_i_failed", so these keys must match
 * the ones the activity uses.
 */
package org.cylerix.dk.qrdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.FrameLayout;

import androidx.preference.PreferenceManager;

import com.google.android.gms.ads.AdView;

import org.cylerix.dk.barkcode.R;
import org.cylerix.dk.qrdog.shared.Defaults;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Ads through the ad service stand-in; the billing stand-in leaves the user unpaid. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Reads the application's default preferences, the same store the activity reads, so an edit
     * committed here changes what the next showInterstitialIfDue call sees.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void bannerLoadsAndTheInterstitialShowsAtMostOnceInEightHours() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the callbacks the ad loads posted to the main looper, so the banner's loaded state
        // is settled before it is checked.
        ShadowLooper.idleMainLooper();
        // Precondition: with an ad-free user the banner would not be expected, so the rest of the
        // test only holds while this is false.
        assertFalse(Defaults.isAdFree());
        FrameLayout container = activity.findViewById(R.id.activity_main_content_fl_adview);
        assertTrue(((AdView) container.getChildAt(0)).isLoaded());

        activity.showInterstitialIfDue();
        ShadowLooper.idleMainLooper();
        // The first due interstitial stores the time it was shown; a positive value proves it ran.
        long shownAt = prefs().getLong("a_i_interval", 0);
        assertTrue(shownAt > 0);
        // Moves the last showing back 7 × 3,600,000 = 25,200,000 ms; this is not yet due, so the
        // stored time must stay exactly as written.
        prefs().edit().putLong("a_i_interval", shownAt - 7 * 3600000L).commit();
        activity.showInterstitialIfDue();
        ShadowLooper.idleMainLooper();
        assertEquals(shownAt - 7 * 3600000L, prefs().getLong("a_i_interval", 0));
        // Moves it back nine hours instead; now the interstitial is due, shows, and stores the
        // current time, which is at least the first shownAt.
        prefs().edit().putLong("a_i_interval", shownAt - 9 * 3600000L).commit();
        activity.showInterstitialIfDue();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getLong("a_i_interval", 0) >= shownAt);
    }

    @Test
    public void aNetworkErrorIsRetriedWhenTheNetworkReturns() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the interstitial load fails during activity setup, which sets the
        // failure flag checked below.
        shadowOf(cm).setActiveNetworkInfo(null);
        prefs().edit().putLong("a_i_interval", System.currentTimeMillis()).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs().getBoolean("a_i_failed", false));

        // Reports a connected Wi-Fi network, then calls onAvailable on every registered network
        // callback. The activity's callback must therefore have been registered during setup for
        // the retry to start.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        // Lets the retried load finish on the main looper before the flag is read.
        ShadowLooper.idleMainLooper();
        assertFalse(prefs().getBoolean("a_i_failed", false));
    }
}
