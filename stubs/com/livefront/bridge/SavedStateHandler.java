// Stand-in for com.livefront:bridge's SavedStateHandler (not served by any registry).
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
    /** Saves the target's state into the bundle. */
    void saveInstanceState(Object target, Bundle state);

    /** Restores the target's state from the bundle. */
    void restoreInstanceState(Object target, Bundle state);
}
