// Stand-in for Google Play services SafetyNet (not served by any registry): Safe Browsing is a
// Google server, so SafetyNetClient answers lookupUri from a local threat list instead.
package com.google.android.gms.safetynet;

import android.content.Context;

public final class SafetyNet {
    private SafetyNet() {
    }

    public static SafetyNetClient getClient(Context context) {
        return new SafetyNetClient(context);
    }
}
