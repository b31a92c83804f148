/*
 * Shows a dialog-styled screen offering to unlock features by watching a rewarded video and then
 * passing VerificationActivity. The watch button loads the ad and shows it at once if it is
 * already loaded; otherwise it waits in a disabled loading state until onRewardedVideoAdLoaded
 * shows it. Only a video watched to the end leads to verification, and only a successful
 * verification returns RESULT_OK to the caller. Not now returns RESULT_CANCELED.
 */
package sk.talberel.messenger.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;

public class UnlockFeaturesActivity extends AppCompatActivity implements RewardedVideoAdListener {

    private static final int VERIFICATION_REQUEST_CODE = 1;

    /**
     * True while a show is pending: the button was pressed before the ad loaded, and
     * onRewardedVideoAdLoaded shows the ad and clears the flag.
     */
    public boolean watchRewardedVideoFailed = false;

    private RewardedVideoAd rewardedVideoAd;
    private boolean rewardedVideoFullyWatched;
    private AppCompatButton watchAdBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock_features);

        // Tapping outside finishes the activity without setResult, so the caller receives
        // RESULT_CANCELED, the Activity default.
        setFinishOnTouchOutside(true);

        // full window width, height based on content
        if (getWindow() != null) {
            getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        this.rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        this.rewardedVideoAd.setRewardedVideoAdListener(this);

        watchAdBtn = findViewById(R.id.button_secondary);
        watchAdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ApiClient.isNetworkAvailable()) {
                    Toast.makeText(UnlockFeaturesActivity.this, getText(R.string.no_internet_text), Toast.LENGTH_LONG).show();
                } else {
                    // A load is requested on every press, even when an ad is already loaded and
                    // about to be shown.
                    loadRewardedVideo();

                    if (rewardedVideoAd.isLoaded()) {
                        rewardedVideoAd.show();
                    } else {
                        // show the ad as soon as it is loaded
                        watchAdBtn.setText(R.string.loading);
                        watchAdBtn.setEnabled(false);
                        // The disabled button blocks further presses while the ad loads.
                        watchRewardedVideoFailed = true;
                    }
                }
            }
        });

        findViewById(R.id.button_not_now).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    private void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    @Override
    protected void onResume() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // close dialog when verification activity finished successfully; otherwise the button is
        // reset so the user can try again
        if (requestCode == VERIFICATION_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        } else if (requestCode == VERIFICATION_REQUEST_CODE) {
            watchAdBtn.setText(R.string.watch_ad);
            watchAdBtn.setEnabled(true);
        }
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        rewardedVideoFullyWatched = false;
        // Without a pending press, the loaded ad waits; the next button press then finds it loaded
        // and shows it directly.
        if (watchRewardedVideoFailed) {
            watchRewardedVideoFailed = false;
            rewardedVideoAd.show();
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // A full watch opens verification for a result; closing early resets the button so the
        // user can try again.
        if (rewardedVideoFullyWatched) {
            startActivityForResult(new Intent(UnlockFeaturesActivity.this, VerificationActivity.class), VERIFICATION_REQUEST_CODE);
        } else {
            watchAdBtn.setText(R.string.watch_ad);
            watchAdBtn.setEnabled(true);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The button comes back with a message, so the user can retry.
        watchAdBtn.setText(R.string.watch_ad);
        watchAdBtn.setEnabled(true);

        Toast.makeText(this, getString(R.string.rewarded_video_failed), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewardedVideoCompleted() {
        rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoAdOpened() { /* not needed */ }

    @Override
    public void onRewardedVideoStarted() { /* not needed */ }
}
