/*
 * Application subclass that starts the ad SDKs and keeps one native ad and one rewarded ad ready
 * for the rest of the app. initSdks configures and starts the SDKs, and when Mobile Ads reports
 * ready, onMobileAdsInitialized marks the app initialized, runs the startup hooks, requests both
 * ad kinds and then runs the caller's completion. The rewarded ad cycles through load, show and
 * reload: loadRewardedAd fills rewardedAd, and showRewardedAd clears it once the ad appears and
 * requests a new one when it is dismissed. The inherited amount field is reset to 0 on each show
 * and set from the reward item when a reward is earned.
 */
package sk.talberel.messenger;

import android.app.Activity;

import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;

import fd.AdCallback;
import fd.AppStore;

import java.util.ArrayList;
import java.util.List;

import zc.AppContext;

public final class GooglePlayApp extends AppContext {

    /**
     * Last native ad delivered by the loader; each load replaces it, and getNativeAd and
     * isInterstitialReady read it.
     */
    private NativeAd nativeAd;
    /**
     * Rewarded ad waiting to be shown; null before the first load completes, after a load fails
     * and once an ad has been shown.
     */
    private RewardedAd rewardedAd;
    /**
     * Set while a rewarded load is in flight so that overlapping loadRewardedAd calls do not start
     * a second request; both load callbacks clear it.
     */
    private boolean loadingRewarded;

    /**
     * Order matters: initialized is set and the startup hooks run before any ad is requested, and
     * the completion runs last, after both loads have been started but not necessarily finished.
     */
    private static void onMobileAdsInitialized(GooglePlayApp app, Runnable onCompletion, InitializationStatus status) {
        app.initialized = true;
        app.onStartup();
        app.onPostInit();
        app.loadNativeAd();
        // Passing null means nobody is told the outcome; the ad is only cached in rewardedAd.
        app.loadRewardedAd(null);
        onCompletion.run();
    }

    private void loadNativeAd() {
        new AdLoader.Builder(
                this,
                getString(R.string.native_ad_id)
        )
                .forNativeAd(ad -> onNativeAdLoaded(this, ad))
                .withNativeAdOptions(new y5.a_2.a_3().c(1).a())
                .build()
                .loadAd(new AdRequest.Builder().build());
    }

    private static void onNativeAdLoaded(GooglePlayApp app, NativeAd ad) {
        app.nativeAd = ad;
    }

    /**
     * Stores the earned amount in the shared field that showRewardedAd reset to 0 when the ad
     * appeared, so amount stays 0 if the user leaves before earning.
     */
    private static void onRewardEarned(RewardItem rewardItem) {
        amount = rewardItem.getAmount();
    }


    @Override
    public boolean isRewardedAdReady() {
        return rewardedAd != null;
    }

    @Override
    public void loadRewardedAd(AdCallback callback) {
        // An ad that is already cached answers the callback at once without a new request.
        if (isRewardedAdReady()
        ) {
            if (callback != null) {
                callback.onAdReady();
            }
            return;
        }

        // While a load is in progress a second caller returns here and its callback is never
        // invoked; only the first caller's callback hears the result.
        if (loadingRewarded) return;

        loadingRewarded = true;

        RewardedAd.load(
                this,
                getString(R.string.rewarded_ad_id),
                new AdRequest.Builder().build(),
                new RewardedAdLoadCallback() {
                    @Override
                    public void onAdLoaded(RewardedAd ad) {
                        rewardedAd = ad;
                        loadingRewarded = false;

                        if (callback != null) {
                            callback.onAdReady();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Clearing on failure keeps isRewardedAdReady false, so the next
                        // loadRewardedAd call tries again.
                        rewardedAd = null;
                        loadingRewarded = false;
                        if (callback != null) {
                            callback.onAdFailed();
                        }
                    }
                }
        );
    }

    @Override
    public void showRewardedAd(Activity activity, AdCallback callback) {
        // Local copy, so the show call below still targets this ad after the field is cleared in
        // onAdShowedFullScreenContent.
        RewardedAd rewardedAd = this.rewardedAd;

        // With no cached ad nothing is shown and the callback is not invoked.
        if (rewardedAd != null) {
            rewardedAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Clearing the field as soon as the ad appears makes isRewardedAdReady
                            // false, so the same ad cannot be shown twice.
                            GooglePlayApp.this.rewardedAd = null;
                            amount = 0;
                        }

                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // The next rewarded ad is requested before control goes back to the
                            // caller.
                            loadRewardedAd(null);
                            callback.onAdDismissed();
                        }
                    }
            );

            rewardedAd.show(
                    activity,
                    rewardItem -> onRewardEarned(rewardItem)
            );
        }
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public boolean isInterstitialReady() {
        // Ready only when the inherited interstitialEnabled flag is set and a native ad has been
        // loaded.
        return interstitialEnabled && nativeAd != null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appStore = new AppStore();
    }

    @Override
    public void initSdks(Runnable onCompletion) {
        // MoPub is configured with the ad unit id from resources and started without an init
        // listener; AppLovin is started alongside it.
        SdkConfiguration.Builder builder = new SdkConfiguration.Builder(
                getString(R.string.mopub_interstitial_ad_unit_id)
        );

        SdkConfiguration sdkConfiguration = builder.build();
        MoPub.initializeSdk(this, sdkConfiguration, null);
        AppLovinSdk.initializeSdk(this);

        // Devices in this list get test ads from Mobile Ads; the configuration is set before
        // MobileAds.initialize so it is in place for the requests made from the init callback.
        List<String> testDeviceIds = new ArrayList<>();
        testDeviceIds.add("7F4D3AD88250BE0DD126722415131745");
        testDeviceIds.add("266FD77ED3278CEF2EC9334BF89AF784");
        testDeviceIds.add("4FA3346CE4073F61A962F591C9B09478");
        testDeviceIds.add("5552CAA2DF106771AD8B937D1F076226");
        testDeviceIds.add("B3EEABB8EE11C2BE770B684D95219ECB");
        testDeviceIds.add("5552CAA2DF106771AD8B937D1F076226");
        testDeviceIds.add("22127F75B8E07C6832EDA37E123FE19B");
        testDeviceIds.add("8D9F656034E2E27DC9B6EB63E6178957");

        RequestConfiguration.Builder requestConfigurationBuilder = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds);

        RequestConfiguration config = requestConfigurationBuilder.build();
        MobileAds.setRequestConfiguration(config);

        // The caller's completion runs only from this callback, after both ad requests have been
        // issued.
        MobileAds.initialize(
                this,
                status -> onMobileAdsInitialized(this, onCompletion, status)
        );
    }
}
