package yc;

import android.app.Activity;

import ed.UnlockCallback;

import fd.AdCallback;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * The ad shown on leaving the unlock screen (UnlockModeActivity), which is the app's interstitial
 * (AndroidApp), and the reward of the last rewarded ad watched there.
 */
public class UnlockManager {

    /**
     * Set by BaseAppActivity.showRewardedAd: 0 until the reward of the ad on screen is earned.
     */
    public static int unlockedCount;

    private static UnlockManager instance;

    public static UnlockManager getInstance() {
        if (instance == null) {
            instance = new UnlockManager();
        }

        return instance;
    }

    public void load() {
        AndroidApp.getInstance().preload();
    }

    /**
     * True while a loaded ad waits to be shown.
     */
    public boolean hasPendingUnlock() {
        return AndroidApp.getInstance().isLoaded();
    }

    public void requestUnlock(Activity activity, final UnlockCallback callback) {
        AndroidApp.getInstance().show(activity, new AdCallback() {
            @Override
            public void onDone() {
                callback.onResult();
            }
        });
    }
}
