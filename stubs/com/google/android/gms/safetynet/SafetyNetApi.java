// Stand-in for Google Play services SafetyNetApi (not served by any registry): the answer type of
// SafetyNetClient.lookupUri, built from the local threat list.
package com.google.android.gms.safetynet;

import java.util.List;

public interface SafetyNetApi {
    class SafeBrowsingResponse {
        private final List<SafeBrowsingThreat> detectedThreats;

        public SafeBrowsingResponse(List<SafeBrowsingThreat> detectedThreats) {
            this.detectedThreats = detectedThreats;
        }

        public List<SafeBrowsingThreat> getDetectedThreats() {
            return detectedThreats;
        }
    }
}
