/*
 * Screen that unlocks one feature, chosen by the static mode field, after the user watches a
 * rewarded ad. Mode 0 covers street mode, 1 dark mode and 2 chat heads; any other value keeps the
 * layout's default texts but unlocks chat heads. Unlock either shows a loaded rewarded ad or
 * requests one and waits for onRewardedAdLoaded. When the ad closes with rewards earned, the
 * feature's preference flag is stored and the button becomes an OK that returns RESULT_OK. Leaving
 * through Not now or Back may first show the app's other ad.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;

import utils.AdCallback;

public class UnlockActivity extends BaseContextActivity {

    /**
     * Static, so callers set it before starting the activity; onCreate and showUnlockedState both
     * read it.
     */
    public static int mode = -1;

    private AppCompatButton unlockButton;
    private AppCompatButton notNowButton;
    private AppCompatTextView descriptionText;
    /**
     * Set once a reward has been earned; after that Unlock only returns RESULT_OK.
     */
    private boolean alreadyUnlocked;

    /**
     * Set when Unlock is pressed before a rewarded ad is ready, so onRewardedAdLoaded shows the ad
     * as soon as it loads.
     */
    public boolean pendingUnlock;

    private AndroidApp app = AndroidApp.getInstance();

    // Shows the ad once before leaving, if one is ready
    private void finishOrConfirm() {
        if (app != null && app.isAdReady()) {
            app.showAd(this, new AdCallback() {
                @Override
                public void onAdDismissed() {
                    // The activity finishes only after the ad is dismissed.
                    UnlockActivity.this.finish();
                }
            });
            // Dropping the reference makes any later exit finish straight away instead of showing
            // an ad again.
            app = null;
        } else {
            finish();
        }
    }

    private void onUnlockClicked(View view) {
        if (alreadyUnlocked) {
            setResult(RESULT_OK);
            finish();
        } else if (!ApiClient.isNetworkAvailable()) {
            Toast.makeText(this, getText(R.string.no_internet_text), Toast.LENGTH_LONG).show();
        } else if (isRewardedAdLoaded()) {
            showRewardedAd();
        } else {
            // The button stays disabled until the ad loads and closes, or fails to load.
            pendingUnlock = true;
            loadRewardedAd();
            unlockButton.setText(R.string.loading);
            unlockButton.setEnabled(false);
        }
    }

    private void onNotNowClicked(View view) {
        finishOrConfirm();
    }

    private void onConfirmClicked(View view) {
        setResult(RESULT_OK);
        finish();
    }

    private void showUnlockedState() {
        String unlockedText = null;
        switch (mode) {
            case 0:
                AppPreferences.getInstance().put("street_mode_unlocked", Boolean.TRUE);
                unlockedText = getString(R.string.street_mode_title);
                break;
            case 1:
                AppPreferences.getInstance().put("dark_mode_unlocked", Boolean.TRUE);
                unlockedText = getString(R.string.dark_mode);
                break;
            default:
                AppPreferences.getInstance().put("chat_heads_unlocked", Boolean.TRUE);
                unlockedText = getString(R.string.chat_heads);
                break;
        }
        descriptionText.setText(String.format(getString(R.string.has_been_unlocked), unlockedText));
        unlockButton.setText(R.string.ok);
        unlockButton.setEnabled(true);
        // The Unlock button is repurposed as OK, which returns RESULT_OK.
        unlockButton.setOnClickListener(v -> onConfirmClicked(v));
        // INVISIBLE keeps the hidden button's space in the layout.
        notNowButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onRewardedAdClosed() {
        // rewardsEarned is a static counter on AndroidApp; zero means the ad closed without a
        // reward, so the Unlock button is restored.
        if (AndroidApp.rewardsEarned > 0) {
            alreadyUnlocked = true;
            showUnlockedState();
        } else {
            unlockButton.setText(R.string.unlock);
            unlockButton.setEnabled(true);
        }
    }

    @Override
    protected void onRewardedAdFailedToLoad() {
        unlockButton.setText(R.string.unlock);
        unlockButton.setEnabled(true);
    }

    @Override
    protected void onRewardedAdLoaded() {
        // Without a pending click, a loaded ad is not shown here.
        if (pendingUnlock) {
            pendingUnlock = false;
            showRewardedAd();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // It has to be requested before setContentView.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_unlock_mode);
        // Makes the window full width with content height.
        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        descriptionText = findViewById(R.id.desc);

        switch (mode) {
            case 0:
                AppCompatTextView title = findViewById(R.id.title);
                title.setText(R.string.street_mode_title);

                descriptionText.setText(R.string.street_mode_desc);
                AppCompatImageView imageView = findViewById(R.id.image);
                imageView.setImageResource(R.drawable.street_mode);
                break;
            case 1:
                AppCompatTextView title2 = findViewById(R.id.title);
                title2.setText(R.string.dark_mode);

                descriptionText.setText(R.string.dark_mode_desc);
                AppCompatImageView imageView2 = findViewById(R.id.image);
                imageView2.setImageResource(R.drawable.dark_mode);
                break;
            case 2:
                AppCompatTextView title3 = findViewById(R.id.title);
                title3.setText(R.string.chat_heads);

                descriptionText.setText(R.string.chat_heads_unlok_desc);
                AppCompatImageView imageView3 = findViewById(R.id.image);
                imageView3.setImageResource(R.drawable.chat_heads);
                break;
        }

        // Both ads are requested at start so they may be ready by the time they are needed.
        app.loadAd();
        loadRewardedAd();

        unlockButton = findViewById(R.id.button_unlock);
        unlockButton.setOnClickListener(v -> onUnlockClicked(v));
        notNowButton = findViewById(R.id.button_not_now);
        notNowButton.setOnClickListener(v -> onNotNowClicked(v));

        // Back takes the same path as Not now.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finishOrConfirm();
            }
        });
    }
}
