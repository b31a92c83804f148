/*
 * Stand-in for Google Mobile Ads (old API), which no registry here serves: see README, "Stand-ins".
 * No ad ever fills: isLoaded() stays false and every load ends in onAdFailedToLoad.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private AdListener adListener;

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void loadAd(AdRequest request) {
        NoFill.later(new Runnable() {
            @Override
            public void run() {
                if (adListener != null)
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {}
}
