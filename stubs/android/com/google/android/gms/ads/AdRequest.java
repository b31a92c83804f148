/*
 * Stand-in for Google Mobile Ads (old API), which no registry here serves: see README, "Stand-ins".
 * No ad ever fills: every load ends in onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
