// Stand-in for Google Mobile Ads' AdRequest (play-services-ads, not served by any registry): the
// request of the local ad service stand-in.
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NETWORK_ERROR = 2;

    private AdRequest() {
    }

    public static class Builder {
        /**
         * Adds a test device id. The local service serves every device alike (it has no live ads
         * to hold back), so the id changes nothing.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        /** Builds the request. */
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
