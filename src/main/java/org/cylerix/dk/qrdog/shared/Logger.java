package org.cylerix.dk.qrdog.shared;

import android.app.Activity;
import android.util.Log;

/**
 * Writes screen starts/stops and user events to the Android log.
 */
public class Logger {
    private static final String TAG = "QrDog";

    public static void activityStarted(Activity activity) {
        Log.i(TAG, "start " + activity.getClass().getSimpleName());
    }

    public static void activityStopped(Activity activity) {
        Log.i(TAG, "stop " + activity.getClass().getSimpleName());
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Log.i(TAG, "event " + category + " / " + action + " / " + label + " / " + value);
    }
}
