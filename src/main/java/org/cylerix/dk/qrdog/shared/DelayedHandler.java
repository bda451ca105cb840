package org.cylerix.dk.qrdog.shared;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its runnable on the UI thread once, after the delay of the latest reschedule call.
 */
public class DelayedHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;

    public DelayedHandler(Runnable runnable) {
        this.runnable = runnable;
    }

    public void reschedule(long delayMs) {
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, delayMs);
    }
}
