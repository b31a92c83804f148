/*
 * Hosts the sticker screens in one fragment container and switches between them by tag: download
 * offer, download in progress, download complete, sticker grid, and compose screen for a chosen
 * sticker. Which screen opens first depends on whether stickers are marked downloaded and whether
 * a sticker key arrived in the intent. Public static fields carry the recipient, the chosen
 * sticker and the opener between this activity, its fragments and ContactsActivity. A rewarded
 * video is shown before the downloading screen, which also opens if the video fails to load. A
 * connectivity receiver, registered from onStart to onStop, rechecks whether the contact can
 * receive a free message.
 */
package sk.talberel.messenger.activities;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import sk.talberel.messenger.R;
import sk.talberel.messenger.adapters.StickersAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.fragments.DownloadCompleteFragment;
import sk.talberel.messenger.fragments.DownloadStickersFragment;
import sk.talberel.messenger.fragments.DownloadingStickersFragment;
import sk.talberel.messenger.fragments.StickerMessageFragment;
import sk.talberel.messenger.fragments.StickersFragment;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.interfaces.OnFragmentInteractionListener;
import sk.talberel.messenger.models.Sticker;
import sk.talberel.messenger.services.NetworkBroadcastReceiver;

public class StickersActivity extends AppCompatActivity implements OnFragmentInteractionListener, CustomDialog.CustomDialogInterface,
        StickersAdapter.OnStickerClickListener, NetworkBroadcastReceiver.NetworkReceiverInterface, RewardedVideoAdListener {

    /**
     * Static, so the value set by the opener persists across instances; onStickerClick reads it to
     * choose between composing here and picking a contact.
     */
    public static boolean fromChatActivity;         // was activity opened from ChatActivity?
    public static String selectedSticker;           // sticker selected from ContactsActivity screen
    /**
     * Recipient taken from the intent; passed to StickerMessageFragment and used for the
     * registration check.
     */
    public static String address;
    public static String stickerKey;                // sent to Fragment
    /**
     * Refreshed by checkIsUserRegistered, which then asks a visible StickerMessageFragment to
     * update its send button.
     */
    public boolean canSendFreeMessage = false;
    public boolean contactIsRegistered = false;
    /**
     * Must be assigned before its buttons can call onPrimaryClicked or onNotNowClicked, which use
     * it without a null check.
     */
    public CustomDialog dialog;
    private NetworkBroadcastReceiver networkBroadcastReceiver;
    /**
     * Cleared when an ad loads or the user leaves the app, set on completion or reward; it decides
     * whether closing the ad opens the downloading screen.
     */
    private boolean rewardedVideoFullyWatched;
    private OnFragmentInteractionListener listener;
    private ArrayList<Sticker> stickers = new ArrayList<>();
    private ActionBar actionBar;
    private RewardedVideoAd rewardedVideoAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        // selectedSticker and address are overwritten on each creation, and a missing extra sets
        // them to null; fromChatActivity and stickerKey keep whatever was last assigned.
        selectedSticker = getIntent().getStringExtra("selected_sticker");
        address = getIntent().getStringExtra("address");
        contactIsRegistered = getIntent().getBooleanExtra("contact_is_registered", false);

        // set stickers to display data
        try {
            // If the stored stickers cannot be parsed, the catch below skips all fragment
            // selection and the container stays empty.
            JSONArray data = AppPreferences.getInstance().getJSONArray("stickers");
            stickers = Sticker.parseArray(data);

            // Not downloaded leads to the download offer even when a sticker was preselected;
            // downloaded with no preselection leads to the grid; otherwise the compose screen
            // opens for that sticker.
            if (!AppPreferences.getInstance().getBoolean("stickers_downloaded")) {
                changeFragment("fragment_download_stickers");
            } else {
                if (selectedSticker == null) {
                    changeFragment("fragment_stickers");
                } else {
                    stickerKey = selectedSticker;
                    changeFragment("fragment_sticker_message");
                }
            }
        } catch (JSONException e) {
            // do nothing
        }
    }

    /**
     * Only requests the ad; onRewardedVideoAdLoaded shows it as soon as it arrives.
     */
    public void loadRewardedVideo() {
        rewardedVideoAd.loadAd(getString(R.string.rewarded_ad_id), AndroidApp.buildAdRequest());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The ad object follows this activity through resume, pause and destroy.
        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is created once and reused. Registration here must stay paired with
        // unregistration in onStop, because unregistering a receiver that is not registered
        // throws.
        if (networkBroadcastReceiver == null) {
            networkBroadcastReceiver = new NetworkBroadcastReceiver(this);
        }
        registerReceiver(networkBroadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(networkBroadcastReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item returns true, so only the home arrow has any effect here.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        Helper.hideSoftKeyboard(this);

        // With a preselected sticker, Back reopens ContactsActivity carrying it. If this activity
        // is the task root, ChatListActivity is opened instead of leaving the app.
        if (selectedSticker != null) {
            Intent intent = new Intent(StickersActivity.this, ContactsActivity.class);
            intent.putExtra("selected_sticker", selectedSticker);
            startActivity(intent);
            finish();
        } else if (isTaskRoot()) {
            startActivity(new Intent(StickersActivity.this, ChatListActivity.class));
            finish();
        } else {
            // Default handling pops the compose screen off the back stack when it was added.
            super.onBackPressed();
        }
    }

    @Override
    public void changeFragment(String tag) {
        FragmentManager fm = getSupportFragmentManager();

        // Only the compose screen goes onto the back stack, so default Back from it returns to the
        // previous fragment; the other screens replace the container outright. An unknown tag
        // changes nothing in the container but still hides the Up arrow.
        switch (tag) {
            case "fragment_download_stickers":
                fm.beginTransaction()
                        .replace(R.id.fragment_container, DownloadStickersFragment.newInstance())
                        .commit();
                break;

            case "fragment_downloading_stickers":
                fm.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.fragment_container, DownloadingStickersFragment.newInstance())
                        .commit();
                break;

            case "fragment_download_complete":
                fm.beginTransaction()
                        .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.fragment_container, DownloadCompleteFragment.newInstance())
                        .commit();
                break;

            case "fragment_stickers":
                fm.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right)
                        .replace(R.id.fragment_container, StickersFragment.newInstance())
                        .commit();
                break;

            case "fragment_sticker_message":
                fm.beginTransaction()
                        .setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right, R.animator.slide_out_left, R.animator.slide_in_right)
                        .replace(R.id.fragment_container, StickerMessageFragment.newInstance(address, stickerKey))
                        .addToBackStack(null)
                        .commit();
                break;

            default:
                break;
        }

        // Up is shown on the offer, grid and compose screens, and hidden while downloading and on
        // the completion screen.
        if (tag.equals("fragment_download_stickers") || tag.equals("fragment_stickers")
                || tag.equals("fragment_sticker_message")) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
        }
    }

    public ArrayList<Sticker> getStickers() {
        return stickers;
    }

    public OnFragmentInteractionListener getListener() {
        // Lazily assigned and always resolves to this activity.
        if (listener == null) {
            listener = this;
        }

        return listener;
    }

    private void checkIsUserRegistered() {
        // Without a paired device no request is made, and free messages stay disabled.
        if (AppPreferences.getInstance().getBoolean("device_paired")) {
            ApiClient.isUserRegistered(address, new ApiClient.ApiClientListener() {
                @Override
                public void onComplete(boolean success) {
                    // The callback's success flag alone decides whether a free message can be
                    // sent.
                    canSendFreeMessage = success;

                    // The fragment may have been replaced before the async reply arrives, so a
                    // screen other than the message screen is skipped.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
                    if (fragment instanceof StickerMessageFragment) {
                        ((StickerMessageFragment) fragment).changeSendMessageBtn();
                    }
                }
            });
        } else {
            canSendFreeMessage = false;
        }
    }

    @Override
    public void onPrimaryClicked() {
        // The no-internet dialog rechecks registration and the invite dialog opens the share
        // chooser; any other type leaves the dialog open.
        switch (dialog.getType()) {
            case CustomDialog.TYPE_NO_INTERNET:
                checkIsUserRegistered();
                dialog.dismiss();
                break;

            case CustomDialog.TYPE_INVITE:
                Intent intent = Helper.createSharingIntent(StickersActivity.this);
                startActivity(Intent.createChooser(intent, ""));
                dialog.dismiss();
                break;

            default:
                break;
        }
    }

    @Override
    public void onNotNowClicked() {
        dialog.dismiss();
    }

    @Override
    public void onStickerClick(Sticker sticker) {
        // Inside a chat, the sticker opens the compose screen here; otherwise ContactsActivity is
        // started to pick a recipient, and this activity stays on the stack.
        if (fromChatActivity) {
            stickerKey = sticker.getKey();
            changeFragment("fragment_sticker_message");
        } else {
            Intent intent = new Intent(StickersActivity.this, ContactsActivity.class);
            intent.putExtra("selected_sticker", sticker.getKey());
            startActivity(intent);
        }
    }

    @Override
    public void onNetworkStatusChange(boolean connected) {
        // Any connectivity change, on or off, repeats the registration check.
        checkIsUserRegistered();
    }

    // rewarded video ad

    @Override
    public void onRewarded(RewardItem rewardItem) {
        rewardedVideoFullyWatched = true;
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        // A freshly loaded ad starts as unwatched and is shown at once.
        rewardedVideoFullyWatched = false;
        rewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Closing early keeps the current screen; the downloading screen appears only after a full
        // watch.
        if (rewardedVideoFullyWatched) {
            changeFragment("fragment_downloading_stickers");
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Leaving the app through the ad cancels any watched state set earlier.
        rewardedVideoFullyWatched = false;
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // A failed load does not block the download: the downloading screen opens anyway.
        changeFragment("fragment_downloading_stickers");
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
