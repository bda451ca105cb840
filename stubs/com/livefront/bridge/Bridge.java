// Stand-in for com.livefront:bridge (not served by any registry): routes saving and restoring
// of a target's state to the SavedStateHandler given at start-up. Written from the app's callers.
package com.livefront.bridge;

import android.content.Context;
import android.os.Bundle;

public class Bridge {
    private static SavedStateHandler handler;

    /** Initialises Bridge with the handler that does the saving and restoring. */
    public static void initialize(Context context, SavedStateHandler savedStateHandler) {
        handler = savedStateHandler;
    }

    public static void saveInstanceState(Object target, Bundle state) {
        if (handler != null && state != null) {
            handler.saveInstanceState(target, state);
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (handler != null && state != null) {
            handler.restoreInstanceState(target, state);
        }
    }
}
