// Stand-in for Google Play services SafeBrowsingThreat (not served by any registry): one threat
// that the local threat list holds for a looked-up URL.
package com.google.android.gms.safetynet;

public class SafeBrowsingThreat {
    private final int threatType;

    public SafeBrowsingThreat(int threatType) {
        this.threatType = threatType;
    }

    public int getThreatType() {
        return threatType;
    }
}
