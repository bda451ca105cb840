package org.cylerix.dk.qrdog.shared;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import org.cylerix.dk.qrdog.CaptureFragment;

/**
 * Closes the capture screen (as the back key does) when nothing happened on it for five
 * minutes. It only runs while the screen is resumed.
 */
public final class CloseTimer {

    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final CaptureFragment fragment;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    private final Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            FragmentActivity activity = fragment.getActivity();
            if (running && activity != null && fragment.isResumed()) {
                activity.onBackPressed();
            }
        }
    };

    public CloseTimer(CaptureFragment fragment) {
        this.fragment = fragment;
    }

    /** Something happened: the five minutes start again. */
    public void onActivity() {
        handler.removeCallbacks(closeTask);
        if (running) {
            handler.postDelayed(closeTask, INACTIVITY_DELAY_MS);
        }
    }

    public void onPause() {
        running = false;
        handler.removeCallbacks(closeTask);
    }

    public void onResume() {
        running = true;
        onActivity();
    }

    public void shutdown() {
        onPause();
    }
}
