package ad;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;

import yc.UnlockManager;

/**
 * AndroidX base of the screens of the other versions (BaseContextActivity extends it).
 * It also holds the rewarded ad of the unlock screens: UnlockActivity overrides the
 * onRewardedAd* hooks, UnlockModeActivity the same hooks under its own names (the second group).
 */
public abstract class BaseAppActivity extends AppCompatActivity {

    private RewardedAd rewardedAd;
    private boolean loadingRewardedAd;

    protected boolean isRewardedAdLoaded() {
        return rewardedAd != null;
    }

    /**
     * At most one load at a time; it ends in onRewardedAdLoaded or onRewardedAdFailedToLoad.
     */
    protected void loadRewardedAd() {
        if (rewardedAd != null || loadingRewardedAd) {
            return;
        }

        loadingRewardedAd = true;
        RewardedAd.load(this, getString(R.string.rewarded_ad_id), new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
            @Override
            public void onAdLoaded(RewardedAd ad) {
                loadingRewardedAd = false;
                rewardedAd = ad;
                onRewardedAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                loadingRewardedAd = false;
                onRewardedAdFailedToLoad();
            }
        });
    }

    /**
     * Shows the loaded ad once; the reward it gives is kept in AndroidApp.rewardsEarned and
     * UnlockManager.unlockedCount, which the screens read in onRewardedAdClosed.
     */
    protected void showRewardedAd() {
        RewardedAd ad = rewardedAd;

        if (ad == null) {
            return;
        }

        rewardedAd = null;
        ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                AndroidApp.rewardsEarned = UnlockManager.unlockedCount = 0;
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                onRewardedAdClosed();
            }
        });
        ad.show(this, reward -> AndroidApp.rewardsEarned = UnlockManager.unlockedCount = reward.getAmount());
    }

    protected void onRewardedAdLoaded() {
        resumePendingUnlock();
    }

    protected void onRewardedAdFailedToLoad() {
        showUnlockButton();
    }

    protected void onRewardedAdClosed() {
        refreshUnlockState();
    }

    protected void configureLayout(int feature) {
        supportRequestWindowFeature(feature);
    }

    protected boolean isUnlockReady() {
        return isRewardedAdLoaded();
    }

    protected void startLoading() {
        loadRewardedAd();
    }

    protected void startUnlockFlow() {
        showRewardedAd();
    }

    protected void resumePendingUnlock() {
    }

    protected void showUnlockButton() {
    }

    protected void refreshUnlockState() {
    }
}
