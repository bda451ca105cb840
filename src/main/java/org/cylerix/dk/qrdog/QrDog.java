/*
 * Application object that sets up shared state when the process starts and offers a one-shot idle
 * timer that raises a flag after five seconds.
 */
package org.cylerix.dk.qrdog;

import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import com.livefront.bridge.Bridge;
import com.livefront.bridge.SavedStateHandler;

import icepick.Icepick;

import java.util.Timer;
import java.util.TimerTask;

import org.cylerix.dk.qrdog.shared.Defaults;
import org.cylerix.dk.qrdog.shared.ThemeAlertDialog;

public class QrDog extends MultiDexApplication {
    private Timer timer;
    /**
     * Only the timer task writes this, setting it to true on the timer's own thread; volatile
     * makes that write visible to other threads that read it.
     */
    public volatile boolean timeoutExpired;
    private TimerTask timerTask;

    /**
     * Each call makes a new Timer whose background thread sets timeoutExpired after 5000 ms,
     * unless cancelIdleTimer runs first.
     */
    public void startIdleTimer() {
        timer = new Timer();

         timerTask = new TimerTask() {
            @Override
            public void run() {
               timeoutExpired = true;
            }
        };

        timer.schedule(timerTask, 5000);
    }

    public void cancelIdleTimer() {
        // The null checks let this run safely before any start; cancelling the Timer also ends its
        // thread.
        if (timerTask != null) timerTask.cancel();
        if (timer != null) timer.cancel();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Defaults gets the application context, and the dark theme colours are resolved before
        // any dialog uses them.
        Defaults.setContext(this);
        ThemeAlertDialog.DARK_THEME_COLORS.resolveColors(this);

        // Bridge delegates the saving and restoring of each target's state to Icepick.
        Bridge.initialize(getApplicationContext(), new SavedStateHandler() {
            @Override
            public void saveInstanceState(Object target, Bundle state) {
                Icepick.saveInstanceState(target, state);
            }

            @Override
            public void restoreInstanceState(Object target, Bundle state) {
                Icepick.restoreInstanceState(target, state);
            }
        });
    }
}
