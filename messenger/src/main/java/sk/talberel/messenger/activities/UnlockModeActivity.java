/*
 * Shows an offer to unlock either street mode or dark mode, picked by the "mode_type" intent
 * extra, and returns RESULT_OK or RESULT_CANCELED to the caller. onCreate fills in the title,
 * description and image, loads the shared UnlockManager and starts loading. The overridden hooks
 * then enable the unlock button or switch to the unlocked state. A tap on unlock finishes at once
 * if already unlocked, warns when offline, defers through pendingUnlock until ready, or starts the
 * flow. Once unlocked, a mode-specific preference flag is saved and the button becomes an OK that
 * returns RESULT_OK.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import ed.UnlockCallback;
import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AppPreferences;
import yc.UnlockManager;

public class UnlockModeActivity extends BaseContextActivity {

    /**
     * Set when unlock is tapped before isUnlockReady is true; resumePendingUnlock clears it before
     * starting the flow, so a deferred tap runs at most once.
     */
    public boolean pendingUnlock;
    /**
     * alreadyUnlocked makes the unlock button only return RESULT_OK; streetMode picks which mode's
     * texts and preference key are used.
     */
    private boolean alreadyUnlocked, streetMode;

    private AppCompatTextView descView;
    private AppCompatButton unlockButton, notNowButton;

    private UnlockManager unlockManager = UnlockManager.getInstance();

    private void onUnlockClicked(View v) {
        // Set by refreshUnlockState when an unlock has been counted, so the tap just confirms and
        // closes.
        if (alreadyUnlocked) {
            setResult(RESULT_OK);
            finish();
            return;
        }

        if (!ApiClient.isNetworkAvailable()) {
            Toast.makeText(this, getText(R.string.no_internet_text), Toast.LENGTH_LONG).show();
            return;
        }

        // If the unlock isn't ready yet, defer: resumePendingUnlock starts the flow once the
        // base class reports readiness, and the button stays disabled so it can't be tapped twice.
        if (!isUnlockReady()) {
            pendingUnlock = true;
            startLoading();
            unlockButton.setText(R.string.loading);
            unlockButton.setEnabled(false);
        } else {
            startUnlockFlow();
        }
    }

    private void onNotNowClicked(View v) {
        // With an unlock pending, leaving goes through the manager first, and ExitCallback cancels
        // and finishes when it reports back.
        if (unlockManager.hasPendingUnlock()) {
            unlockManager.requestUnlock(this, new ExitCallback(this));
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void onOkClicked(View v) {
        setResult(RESULT_OK);
        finish();
    }

    private void showUnlockedState() {
        // The key depends on the mode, so unlocking street mode does not mark dark mode as
        // unlocked.
        if (streetMode) {
            AppPreferences.getInstance().put("street_mode_unlocked", Boolean.TRUE);
        } else {
            AppPreferences.getInstance().put("dark_mode_unlocked", Boolean.TRUE);
        }

        // has_been_unlocked serves as a format string, with the mode's title as its argument.
        String message = String.format(getString(R.string.has_been_unlocked), getString(streetMode ? R.string.street_mode_title : R.string.dark_mode));
        descView.setText(message);

        unlockButton.setText(R.string.ok);
        unlockButton.setEnabled(true);
        // Replacing onUnlockClicked as the listener makes the next tap return RESULT_OK rather
        // than start another unlock.
        unlockButton.setOnClickListener(this::onOkClicked);

        notNowButton.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void refreshUnlockState() {
        // Any count above zero switches the screen to its unlocked state; at zero the button is
        // reset to unlock and enabled.
        if (UnlockManager.unlockedCount > 0) {
            alreadyUnlocked = true;
            showUnlockedState();
        } else {
            unlockButton.setText(R.string.unlock);
            unlockButton.setEnabled(true);
        }
    }

    @Override
    protected void showUnlockButton() {
        unlockButton.setText(R.string.unlock);
        unlockButton.setEnabled(true);
    }

    @Override
    protected void resumePendingUnlock() {
        if (pendingUnlock) {
            pendingUnlock = false;
            startUnlockFlow();
        }
    }

    @Override
    public void onBackPressed() {
        if (unlockManager != null && unlockManager.hasPendingUnlock()) {
            unlockManager.requestUnlock(this, new UnlockCallback() {
                @Override
                public void onResult() {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
            // Clearing the field makes the null check above send a second back press straight to
            // the default handling instead of requesting another unlock.
            unlockManager = null;
        } else {
            // With an unlock pending, the callback sets RESULT_CANCELED and closes the screen.
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        configureLayout(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_unlock_mode);

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        descView = (AppCompatTextView) findViewById(R.id.desc);
        // A missing mode_type extra reads as 0, so street mode is the default; any other value,
        // such as 1, shows dark mode.
        this.streetMode = getIntent().getIntExtra("mode_type", 0) == 0;

        if (streetMode) {
            ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.street_mode_title);
            descView.setText(R.string.street_mode_desc);
            ((AppCompatImageView) findViewById(R.id.image)).setImageResource(R.drawable.street_mode);
        } else {
            ((AppCompatTextView) findViewById(R.id.title)).setText(R.string.dark_mode);
            descView.setText(R.string.dark_mode_desc);
            ((AppCompatImageView) findViewById(R.id.image)).setImageResource(R.drawable.dark_mode);
        }

        // Loading starts here, and the button text and enabled state are left for
        // refreshUnlockState or showUnlockButton to set afterwards.
        unlockManager.load();

        startLoading();

        unlockButton = (AppCompatButton) findViewById(R.id.button_unlock);
        unlockButton.setOnClickListener(this::onUnlockClicked);
        notNowButton = (AppCompatButton) findViewById(R.id.button_not_now);
        notNowButton.setOnClickListener(this::onNotNowClicked);
    }
}
