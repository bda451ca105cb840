// Stand-in for com.livefront:bridge's SavedStateHandler (not served by any registry); member
// names as the app's callers use them.
package com.livefront.bridge;

import android.os.Bundle;

public interface SavedStateHandler {
    /** Saves the target's state into the bundle. */
    void a(Object target, Bundle state);

    /** Restores the target's state from the bundle. */
    void b(Object target, Bundle state);
}
