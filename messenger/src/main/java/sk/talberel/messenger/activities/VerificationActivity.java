/*
 * Runs phone-number verification as a series of fragments swapped into one container, with the
 * current step named by the public static nextFragment string. A fresh start prepares a rewarded
 * video ad, shows that step and loads a banner. The rewarded-ad callbacks gate progress. Closing
 * the ad moves to nextFragment only if the video earned its reward or played to the end, and a new
 * ad is loaded after every close or failed load. finishPhoneVerification stores the number and a
 * paired flag, sends the number to the server and finishes with RESULT_OK.
 */
package sk.talberel.messenger.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.Locale;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.fragments.EnterCodeFragment;
import sk.talberel.messenger.fragments.EnterPhoneNumberFragment;
import sk.talberel.messenger.fragments.VerificationCompleteFragment;
import sk.talberel.messenger.fragments.VerifyPhoneNumberFragment;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Region;

public class VerificationActivity extends AppCompatActivity implements OnFragmentInteractionListener, RewardedVideoAdListener {

    /**
     * Static, so the step to show survives this activity being recreated and is shared with the
     * fragments; it is also the first fragment shown on a fresh start, and is back at the phone
     * number step once this activity is done.
     */
    public static String nextFragment = "fragment_enter_phone_number";

    /**
     * Filled lazily by getRegion from the device locale, or replaced by setRegion.
     * finishPhoneVerification reads the field directly, so one of them must run before it.
     */
    private Region region;
    /**
     * Created by getRewardedVideoAd. loadRewardedVideoAd dereferences it without a check, so the
     * getter has to run first, as onCreate does.
     */
    private RewardedVideoAd rewardedVideoAd;

    /**
     * When true, the next successful ad load shows the ad at once. Within this class only
     * onRewardedVideoAdLoaded reads it, and it clears it there.
     */
    public boolean watchRewardedVideoFailed = false;
    /**
     * Set by onRewarded or onRewardedVideoCompleted. Cleared on every load and when the ad sends
     * the user out of the app. Read when the ad closes.
     */
    private boolean rewardedVideoFullyWatched;
    /**
     * True from onStart until onDestroy. onStop does not clear it, so it stays true while the
     * screen is only stopped.
     */
    public static boolean isActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verification);

        // After recreation the fragment manager restores the shown fragment by itself. The ad
        // setup, the first fragment and the banner happen only on a fresh start.
        if (savedInstanceState == null) {
            // Must come before loadRewardedVideoAd, which uses the field this creates.
            getRewardedVideoAd();
            loadRewardedVideoAd();
            changeFragment(nextFragment);

            AdView adView = findViewById(R.id.adView);
            AndroidApp.loadBannerAd(adView, false);
        }
    }

    public void loadRewardedVideoAd() {
        this.rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    public RewardedVideoAd getRewardedVideoAd() {
        if (this.rewardedVideoAd == null) {
            this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        }

        // The listener is re-attached on every call, even for an existing instance, so callbacks
        // reach this activity.
        this.rewardedVideoAd.setRewardedVideoAdListener(this);

        return this.rewardedVideoAd;
    }

    public Region getRegion() {
        if (region == null) {
            // For example, a locale of Slovak in Slovakia gives the country code "SK".
            region = new Region(Locale.getDefault().getCountry());
        }

        return region;
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    @Override
    public void changeFragment(String fragmentName) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // A name matching no case falls through and leaves the screen unchanged.
        // commitAllowingStateLoss lets a step change run after state is saved, such as from an ad
        // callback, at the cost of that change being lost if the activity is recreated.
        switch (fragmentName) {
            case "fragment_enter_phone_number":
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, EnterPhoneNumberFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
            case "fragment_verify_phone_number":
                // This is the only step added to the back stack, so Back returns to the previous
                // step. The second animation pair plays on that pop.
                fragmentManager.beginTransaction()
                        .setCustomAnimations(
                                R.animator.slide_in_left, R.animator.slide_out_right,
                                R.animator.slide_out_left, R.animator.slide_in_right)
                        .replace(R.id.fragment_container, VerifyPhoneNumberFragment.newInstance())
                        .addToBackStack(null)
                        .commitAllowingStateLoss();
                break;
            case "fragment_enter_code":
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, EnterCodeFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
            case "fragment_verification_complete":
                fragmentManager.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, VerificationCompleteFragment.newInstance())
                        .commitAllowingStateLoss();
                break;
        }
    }

    public void finishPhoneVerification() {
        // Order matters: the preferences and the server call both read the region before finish
        // ends the activity.
        AppPreferences.getInstance().setString("my_phone_number", region.getPhoneNumber());
        AppPreferences.getInstance().setBoolean("device_paired", true);
        ApiClient.savePhoneNumber(region);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow acts like Back, including being ignored on the code step. Every item
        // returns true, so every selection counts as handled.
        if(id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        VerificationActivity.isActive = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        VerificationActivity.isActive = false;
        if (isFinishing()) nextFragment = "fragment_enter_phone_number";
        // The ad instance is shared by the process, so it lets go of this screen.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);

        // Back is ignored while the code-entry fragment is shown. On other steps it pops the back
        // stack, or finishes the activity when the stack is empty.
        if (!(currentFragment instanceof EnterCodeFragment)) {
            super.onBackPressed();
        }
    }

    /// REWARDED ADS
    @Override
    public void onRewarded(RewardItem rewardItem) {
        this.rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // A newly loaded ad starts unwatched.
        this.rewardedVideoFullyWatched = false;

        if (this.watchRewardedVideoFailed) {
            // Cleared before show, so the next load does not show an ad again by itself.
            this.watchRewardedVideoFailed = false;
            this.rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if (this.rewardedVideoFullyWatched) {
            // Closing early leaves the current step in place. Only an earned or completed video
            // moves on.
            changeFragment(nextFragment);
        }

        // Runs whether or not the reward was earned, so an ad is prepared for the next attempt.
        loadRewardedVideoAd();
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // A later close then does not advance the step.
        this.rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        // Retries at once on every failure, with no delay or limit.
        loadRewardedVideoAd();
    }

    @Override public void onRewardedVideoAdOpened() {}

    @Override public void onRewardedVideoStarted() {}

    @Override
    public void onRewardedVideoCompleted() {
        this.rewardedVideoFullyWatched = true;
    }
}
