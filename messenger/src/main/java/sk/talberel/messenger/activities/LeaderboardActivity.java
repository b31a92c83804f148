/*
 * Shows a contacts leaderboard with three top entries and the user's own position, as ranked by
 * the server. onCreate restores the last cached leaderboard from preferences and may show an
 * interstitial ad first, then calls checkPermissions. Once contacts access is granted, a
 * CursorLoader reads every phone row into contacts, getLeaderboard posts them to
 * "get-leaderboard", and the answer is cached and drawn by initViews. Denial or a failed request
 * draws the cached list instead. An empty answer with nothing cached shows an invite dialog, whose
 * buttons are handled by onPrimaryClicked and onNotNowClicked.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.R;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.api.ApiResponseHandler;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.Contact;

public class LeaderboardActivity extends BaseActivity implements LoaderManager.LoaderCallbacks<Cursor>, CustomDialog.CustomDialogInterface {

    /**
     * Cached leaderboard parsed from the "leaderboard" preference in onCreate; it stays empty if
     * the preference is missing or unparseable, and fresh server results are drawn but never
     * assigned here.
     */
    private ArrayList<Contact> contactList = new ArrayList<>();
    /**
     * Kept as a field so the dialog buttons can dismiss it and the success path can avoid opening
     * a second dialog over one still showing.
     */
    private CustomDialog dialog;
    /**
     * Set from the permission result; initViews shows contact photos only when it is true.
     */
    private boolean hasContactPermissions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);

        try {
            contactList = Contact.parseArray(AppPreferences.getInstance().getJSONArray("leaderboard"));
        } catch (JSONException e) {
            // can't parse list
        }

        // The permission prompt waits until the ad is closed or fails to load, so the two never
        // overlap; after closing, the next interstitial is preloaded with no listener.
        if (AndroidApp.canShowInterstitialAd(false)) {
            final AndroidApp app = (AndroidApp) getApplication();
            app.loadInterstitialAd(new AdListener() {
                @Override
                public void onAdLoaded() {
                    app.interstitialAd.show();
                }

                @Override
                public void onAdClosed() {
                    checkPermissions();
                    app.loadInterstitialAd(null);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    checkPermissions();
                }
            });
        } else {
            checkPermissions();
        }


        FirebaseAnalytics.getInstance(this).logEvent("enter_leaderboard", new Bundle());

        AndroidApp.loadBannerAd((AdView) findViewById(R.id.adView), false);
    }

    /**
     * Each call also bumps the "ad_count" counter, and every path through onCreate calls this
     * exactly once.
     */
    private void checkPermissions() {
        Dexter.withActivity(this)
                .withPermission(Manifest.permission.READ_CONTACTS)
                .withListener(permissionListener)
                .check();
        Helper.incrementInterstitialAdCounter("ad_count");
    }

    private PermissionListener permissionListener = new PermissionListener() {
        @Override
        public void onPermissionGranted(PermissionGrantedResponse response) {
            // get contacts
            LoaderManager.getInstance(LeaderboardActivity.this).initLoader(0, null, LeaderboardActivity.this);
            hasContactPermissions = true;
        }

        @Override
        public void onPermissionDenied(PermissionDeniedResponse response) {
            // Denied: the cached list is drawn, and with hasContactPermissions false every avatar
            // falls back to the default icon.
            hasContactPermissions = false;
            initViews(contactList);
        }

        @Override
        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, final PermissionToken token) {
            // The dialog can't be cancelled, and OK calls continuePermissionRequest on the token
            // so Dexter goes on to show the system prompt.
            new AlertDialog.Builder(LeaderboardActivity.this)
                    .setTitle(R.string.contact_permission_title)
                    .setMessage(R.string.contact_permission_msg)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            token.continuePermissionRequest();
                        }
                    })
                    .show();
        }
    };

    /**
     * Each index i other than 3 is drawn into views named photo_i, name_i, app_i and count_i,
     * looked up by resource name; index 3 is the user's own entry, shown separately in
     * my_position_wrap. Example: a four-item list fills slots 0 to 2 and puts item 3 in the
     * own-position block.
     */
    private void initViews(ArrayList<Contact> contacts) {
        int circleStroke = getResources().getDimensionPixelSize(R.dimen.circle_stroke);
        int dp_1 = getResources().getDimensionPixelSize(R.dimen.dp_1);

        for (int i = 0; i < contacts.size(); i++) {
            if (i == 3) {
                continue;
            }

            final Contact contact = contacts.get(i);

            int photoId = getResources().getIdentifier("photo_" + i, "id", this.getPackageName());
            int nameId = getResources().getIdentifier("name_" + i, "id", this.getPackageName());
            int appId = getResources().getIdentifier("app_" + i, "id", this.getPackageName());
            int countId = getResources().getIdentifier("count_" + i, "id", this.getPackageName());

            ImageView avatar = findViewById(photoId);
            TextView name = findViewById(nameId);
            ImageView app = findViewById(appId);
            TextView count = findViewById(countId);

            Bitmap image = contact.getCircularPhoto(this);
            // A photo is shown only with contacts access and a circular photo. Otherwise the
            // default icon is tinted white with 1dp padding. The transparent filter clears that
            // tint when the same views are redrawn, for example with fresh results after the
            // cached ones.
            if (hasContactPermissions && image != null) {
                Glide.with(this)
                        .load(image)
                        .into(avatar);

                avatar.setColorFilter(ContextCompat.getColor(this, android.R.color.transparent));
                avatar.setPadding(circleStroke, circleStroke, circleStroke, circleStroke);
            } else {
                avatar.setColorFilter(ContextCompat.getColor(this, android.R.color.white));
                avatar.setImageDrawable(getResources().getDrawable(R.drawable.ic_account));
                avatar.setPadding(dp_1, dp_1, dp_1, dp_1);
            }

            name.setText(contact.getName());

            // The installed app's icon is used when available; otherwise the icon is loaded from
            // its URL.
            final Drawable applicationIcon = contact.getMostUsedApp().getApplicationIcon();
            if (applicationIcon == null) {
                Glide.with(this)
                        .load(contact.getMostUsedApp().getIconUrl())
                        .into(app);
            } else {
                Glide.with(this)
                        .load(applicationIcon)
                        .into(app);
            }
            count.setText(String.valueOf(contact.getMostUsedApp().getNumberOfUsage()));


            avatar.setVisibility(View.VISIBLE);
            // Only entries with a phone number and a positive id open the detail screen when
            // tapped; other avatars get no click listener.
            if (!TextUtils.isEmpty(contact.getPhoneNumber()) && contact.getId() > 0) {
                avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(LeaderboardActivity.this, ContactDetailActivity.class);
                        intent.putExtra("address", contact.getPhoneNumber());
                        startActivity(intent);
                    }
                });
            }

            name.setVisibility(View.VISIBLE);
            app.setVisibility(View.VISIBLE);
            count.setVisibility(View.VISIBLE);
        }

        // More than three items means the user's own entry is present; otherwise the block is made
        // INVISIBLE, which keeps its layout space.
        if (contacts.size() > 3) {
            Contact myContact = contacts.get(3);

            findViewById(R.id.my_position_wrap).setVisibility(View.VISIBLE);

            ((TextView) findViewById(R.id.count_4)).setText(String.valueOf(myContact.getMostUsedApp().getNumberOfUsage()));
            ((TextView) findViewById(R.id.my_position)).setText(String.valueOf(myContact.getPosition()));

            // As for the top three, an app not installed here shows the icon from its URL.
            Drawable myAppIcon = myContact.getMostUsedApp().getApplicationIcon();
            Glide.with(this)
                    .load(myAppIcon != null ? myAppIcon : myContact.getMostUsedApp().getIconUrl())
                    .into((ImageView) findViewById(R.id.app_4));
        } else {
            findViewById(R.id.my_position_wrap).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sends the loaded contacts to the server; the answer is cached and drawn, so the next visit
     * starts from it.
     */
    private void getLeaderboard(ArrayList<Contact> contacts) {
        JSONObject requestBody = new JSONObject();

        try {
            requestBody.put("contacts", Contact.toJSONArray(contacts));
        } catch (JSONException e) {
            // can't put contacts
        }

        ApiClient.post("get-leaderboard", requestBody, new ApiResponseHandler() {
            @Override
            public void requestSuccess(String endPoint, String url, JSONObject response) {
                try {
                    // Cached before drawing; if the response lacks "leaderboard", the
                    // JSONException skips both caching and drawing.
                    AppPreferences.getInstance().setJSONArray("leaderboard", response.getJSONArray("leaderboard"));

                    JSONArray leaderboard = new JSONArray(response.getString("leaderboard"));

                    // An empty answer offers the invite dialog only when there is no cached list,
                    // and never over one that is already showing.
                    if (leaderboard.length() > 0) {
                        ArrayList<Contact> contacts = Contact.parseArray(leaderboard);
                        initViews(contacts);
                    } else {
                        if (contactList.size() == 0) {
                            if (dialog == null || !dialog.isShowing()) {
                                dialog = new CustomDialog(LeaderboardActivity.this, true, CustomDialog.TYPE_INVITE);
                                dialog.setResources(R.drawable.dialog_invite, R.drawable.gradient_yellow, R.string.invite_friends, R.string.leaderboard_invite, null, R.string.invite, R.string.not_now);
                                dialog.show();
                            }
                        }
                    }
                } catch (JSONException e) {
                    // no leaderboard in response
                }
            }

            @Override
            public void onFailure(int statusCode, String message) {
                // Any failed request falls back to drawing the cached list.
                initViews(contactList);
            }

            @Override
            public void onNetworkError() {
                // no internet connection or timeout

                if (contactList.size() == 0) {
                    dialog = new CustomDialog(LeaderboardActivity.this, true, CustomDialog.TYPE_INVITE);
                    dialog.show();
                } else {
                    initViews(contactList);
                }
            }
        });
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // onLoadFinished reads these columns by index 0 to 3, so their order here must not change.
        // With no selection, each phone row becomes one entry, so a contact with two numbers
        // appears twice with the same id.
        String[] projection = {
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
        };

        return new CursorLoader(this,
                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                projection,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Contact> contacts = new ArrayList<>();
        // The normalized number is preferred and the raw NUMBER column is used when it is empty.
        while (cursor.moveToNext()) {
            int contactId = cursor.getInt(0);
            String contactName = cursor.getString(1);
            String phoneNumber = cursor.getString(2);

            if (TextUtils.isEmpty(phoneNumber)) {
                // fallback to number column
                phoneNumber = cursor.getString(3);
            }

            contacts.add(new Contact(contactId, contactName, phoneNumber));
        }

        // get leaderboard for contacts
        getLeaderboard(contacts);

        // Destroy loader
        LoaderManager.getInstance(this).destroyLoader(0);
    }

    @Override
    public void onPrimaryClicked() {
        // The invite action opens the contacts list and then closes the dialog if one exists.
        Intent intent = new Intent(this, ContactsActivity.class);
        startActivity(intent);

        if (dialog != null) {
            dialog.dismiss();
        }

    }

    @Override
    public void onNotNowClicked() {
        // dialog can be null here, since it is only created when the server returns nothing or the
        // network fails.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
