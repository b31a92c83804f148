package sk.talberel.messenger.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v7.app.AppCompatDelegate;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import hd.LocaleHelper;

import java.util.ArrayList;
import java.util.Locale;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.models.ContactInfo;

/**
 * Application subclass holding the global context, night-mode setup, AdMob init and the shared
 * interstitial/banner helpers.
 */
public class AndroidApp extends MultiDexApplication {

    /**
     * Static so AppPreferences.getInstance() can build itself without a context argument; it is
     * null until onCreate runs.
     */
    private static Context context;
    public InterstitialAd interstitialAd;   // reference to interstitial ad
    public static ContactInfo myContactInfo;
    /**
     * The reward of the last rewarded ad watched on a screen of the other versions
     * (BaseAppActivity.showRewardedAd): 0 until the reward is earned.
     */
    public static int rewardsEarned;
    // the chats waiting as chat heads (services/ChatBubbleService); used on the main thread
    public final ArrayList<Chat> chatBubbles = new ArrayList<>();

    public static Context getContext() {
        return context;
    }

    public static AndroidApp getInstance() {
        return (AndroidApp) context;
    }

    public static boolean hasPermission(String permission) {
        return context.checkSelfPermission(permission) == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Native ads are a flavour's own (GooglePlayApp); this app loads none, so there is none to show.
     */
    public boolean canShowNativeAds() {
        return false;
    }

    /**
     * A context whose resources are in the app's language (hd.LocaleHelper).
     */
    public Context getResourceContext() {
        Configuration config = new Configuration(getResources().getConfiguration());
        config.setLocale(new Locale(LocaleHelper.getLanguageCode()));
        return createConfigurationContext(config);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        try {
            // Set first: AppPreferences reads this context on its first use in the next line.
            context = getApplicationContext();
            changeNightMode(AppPreferences.getInstance().getBoolean(Constants.NIGHT_MODE));
            // Any failure here is swallowed so the app still starts; later ad calls may then run
            // without initialized ads.
            MobileAds.initialize(getApplicationContext(), getString(R.string.mobile_ads_id));   // AdMob init
        } catch (Throwable ignored) {}
    }

    public static void changeNightMode(boolean isEnabled) {
        if (isEnabled)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // The AndroidX screens (BaseContextActivity) follow the same setting.
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.getDefaultNightMode());
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext, before any class from a secondary dex is loaded.
        MultiDex.install(this);
    }

    private InterstitialAd newInterstitialAd() {
        InterstitialAd interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        return interstitialAd;
    }

    /**
     * Listed devices receive test ads instead of live ones.
     */
    public static AdRequest buildAdRequest() {
        return new AdRequest.Builder()
                .addTestDevice("AA396C4F8F2E2F16A74C68DE6BB5918D")
                .addTestDevice("8DAC4496DBDAD682F55173F3D78AC746")
                .addTestDevice("8AD12E579F87F2B1C9D5A1F16D250C68")
                .addTestDevice("43EAD4F136FC5F3B2A10B0402BA6A695")
                .addTestDevice("7F0393BB245FA4B80D0826C1F9276D06")
                .addTestDevice("124388B5F45CCC38C745575143F60621")
                .addTestDevice("9B9737ACA6DF85F783C5983D4A740073")
                .addTestDevice("500E11817E728271920A60B87F57CA32")
                .addTestDevice("A8CEB793E2414C14B093FE2DC42735D0")
                .addTestDevice("41C82502DB93535EAC44377F9093EDBF")
                .addTestDevice("CB35F70F0C9C5651F226A34E4E930494")
                .build();
    }

    // shows AdMob banner only when enabled in preferences
    // the flag selects the setting for default screens
    public static void loadBannerAd(final AdView bannerAd, boolean forDefaultScreens) {
        // Default screens are off unless enabled, other screens are on unless disabled, so the two
        // keys have opposite defaults.
        if (forDefaultScreens
                ? AppPreferences.getInstance().getBoolean(Constants.DISPLAY_BANNER_AD_DEFAULT_SCREENS, false)
                : AppPreferences.getInstance().getBoolean(Constants.DISPLAY_BANNER_AD, true)) {
            bannerAd.setVisibility(View.VISIBLE);
            bannerAd.loadAd(buildAdRequest());

            bannerAd.setAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(int errorCode) {
                    // Hides the empty banner space when no ad arrives.
                    bannerAd.setVisibility(View.GONE);
                }
            });
        } else bannerAd.setVisibility(View.GONE);
    }

    /**
     * Lazily created once and reused, so listeners and loaded state live on one instance.
     */
    public InterstitialAd getInterstitialAd() {
        if(this.interstitialAd == null)
            this.interstitialAd = newInterstitialAd();

        return this.interstitialAd;
    }

    // shows interstitial ad if it is already loaded
    // otherwise builds an AdRequest and loads the ad
    public void loadInterstitialAd(AdListener listener) {
        // Ensures the field is non-null before it is used below.
        getInterstitialAd();
        // The listener is replaced on every call; only the latest caller gets load and close
        // events.
        this.interstitialAd.setAdListener(listener);

        if (this.interstitialAd.isLoaded())
            this.interstitialAd.show();
        else this.interstitialAd.loadAd(buildAdRequest());
    }

    // The same interstitial under the names of the other versions' screens (zc.AppContext and
    // ads.AppContext there): loaded ahead, shown once on leaving a screen.
    public boolean isLoaded() {
        return getInterstitialAd().isLoaded();
    }

    public void preload() {
        getInterstitialAd().loadAd(buildAdRequest());
    }

    /**
     * Shows the loaded interstitial; the callback runs once it is closed.
     */
    public void show(Activity activity, final fd.AdCallback callback) {
        getInterstitialAd().setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                callback.onDone();
            }
        });
        getInterstitialAd().show();
    }

    public boolean isAdReady() {
        return isLoaded();
    }

    public void loadAd() {
        preload();
    }

    public void showAd(Activity activity, final utils.AdCallback callback) {
        show(activity, new fd.AdCallback() {
            @Override
            public void onDone() {
                callback.onAdDismissed();
            }
        });
    }

    // determines if we can show interstitial ad
    // @param toBoot - use boot ad frequency and counter
    public static boolean canShowInterstitialAd(boolean toBoot) {
        if(!ApiClient.isNetworkAvailable())
            return false;

        // check if ad can be shown at all
        AppPreferences pref = AppPreferences.getInstance();

        if(!pref.getBoolean(Constants.DISPLAY_INTERSTITIAL_AD, true))
            return false;

        // ad can always be shown on first app start
        if(pref.getBoolean(Constants.FIRST_APP_START, true))
            return true;

        // ad frequency must be > 0 and frequency <= ad counter
        int adFrequency;
        int adCounter;

        if (toBoot) {
            adFrequency = pref.getInt(Constants.BOOT_INTERSTITIAL_AD_FREQUENCY);
            adCounter = pref.getInt(Constants.BOOT_INTERSTITIAL_AD_COUNTER);
        }
        else {
            adFrequency = pref.getInt(Constants.INTERSTITIAL_AD_FREQUENCY);
            adCounter = pref.getInt(Constants.INTERSTITIAL_AD_COUNTER);
        }

        // Example: frequency 3 allows an ad once the counter reaches 3; frequency 0 (the default
        // when unset) never allows one.
        return (adFrequency > 0 && adFrequency <= adCounter);
    }
}
