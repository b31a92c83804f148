/*
 * Shared base for the app's screens. When a subclass sets its layout, this class makes the toolbar
 * the action bar and builds the navigation drawer; clicks on drawer items open the matching screen
 * or a share, rate, feedback or policy intent. It also loads the device owner's own profile email
 * rows. This happens only while AndroidApp.myContactInfo is still null and contacts permission is
 * already granted. onLoadFinished then stores the result in that static field and rebuilds the
 * drawer. The permission is only checked here, never requested.
 */
package sk.talberel.messenger.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import com.mikepenz.materialdrawer.Drawer;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.DrawableUtil;
import sk.talberel.messenger.helpers.Helper;
import sk.talberel.messenger.models.ContactInfo;

/**
 * Subclasses must call setContentView with a layout that contains R.id.toolbar, because the
 * toolbar, drawer and profile loader are all set up there rather than in onCreate.
 */
public class BaseActivity extends AppCompatActivity implements DrawableUtil.DrawableClickListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Replaced with a new drawer when the profile loader finishes, so a reference taken earlier
     * points at the old one.
     */
    protected Drawer drawer;
    protected Toolbar toolbar;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Built before the profile is known; onLoadFinished builds it again once
        // AndroidApp.myContactInfo has been filled.
        drawer = DrawableUtil.getDrawer(this, toolbar);

        // The field is static, so once any screen has stored the profile, no later screen queries
        // again. Without granted permission nothing is loaded and the field stays null.
        if (AndroidApp.myContactInfo == null) {
            // Check permissions
            int permission = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_CONTACTS);

            if (permission == PackageManager.PERMISSION_GRANTED) {
                // Id 0 is the only loader used here; initLoader reuses an existing loader with
                // that id instead of starting a new query.
                LoaderManager.getInstance(this).initLoader(0, null, this);
            }
        }
    }

    @Override
    public void onDrawableItemClick(int position) {
        // Positions 1 to 5 open a screen, or only close the drawer when this activity already is
        // that screen. FLAG_ACTIVITY_CLEAR_TOP brings an existing instance forward and finishes
        // activities above it. Any other unlisted position just closes the drawer.
        switch (position) {
            case 1: // Chats
                if (this instanceof ChatListActivity) {
                    drawer.closeDrawer();
                } else {
                    Intent intent = new Intent(this, ChatListActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case 2: // Contacts
                if (this instanceof ContactsActivity) {
                    drawer.closeDrawer();
                } else {
                    Intent intent = new Intent(this, ContactsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case 3: // Leaderboard
                if (this instanceof LeaderboardActivity) {
                    drawer.closeDrawer();
                } else {
                    Intent intent = new Intent(this, LeaderboardActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case 4: // Messenger Apps
                if (this instanceof MessengerAppsActivity) {
                    drawer.closeDrawer();
                } else {
                    Intent intent = new Intent(this, MessengerAppsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case 5: // Settings
                if (this instanceof SettingsActivity) {
                    drawer.closeDrawer();
                } else {
                    Intent intent = new Intent(this, SettingsActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
                break;
            case 6: // Share
                // Declared in case 6 but scoped to the whole switch block, so cases 7, 8 and 10
                // assign to this same variable without redeclaring it.
                Intent intent = Helper.createSharingIntent(this);
                startActivity(Intent.createChooser(intent, ""));
                break;
            case 7: // Rate Us
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.play_store_url)));
                startActivity(intent);
                break;
            case 8: // Feedback
                intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.support_email), null));
                intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                startActivity(Intent.createChooser(intent, ""));
                break;
            case 9: // Stickers
                // Static flag read by StickersActivity to tell a launch from the drawer apart from
                // one from a chat, which sets it to true.
                StickersActivity.fromChatActivity = false;
                startActivity(new Intent(this, StickersActivity.class));
                break;
            case 10: // Privacy policy
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
                startActivity(intent);
                break;
            default:
                drawer.closeDrawer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the global night mode on every resume, so a change made on another screen
        // shows when the user comes back here.
        getDelegate().setLocalNightMode(AppCompatDelegate.getDefaultNightMode());
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Reads the data rows of the device owner's own profile contact, keeps only email rows,
        // and sorts primary ones first. For example, a primary and a secondary address return the
        // primary row first.
        Uri profileUri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
        String[] projection = new String[]{
                ContactsContract.CommonDataKinds.Email.IS_PRIMARY,
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.CommonDataKinds.Email.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Email.PHOTO_URI
        };
        String selection = ContactsContract.CommonDataKinds.Email.MIMETYPE + " = ?";
        String[] selectionArgs = new String[]{ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        String sortOrder = ContactsContract.CommonDataKinds.Email.IS_PRIMARY + " DESC";

        return new CursorLoader(this, profileUri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        // With an empty cursor, isAfterLast is true at once and an empty ContactInfo is still
        // stored, so no other screen retries the query.
        ContactInfo contactInfo = new ContactInfo();
        // Rows come primary first; keep the first non-empty email and name
        for (data.moveToFirst(); !data.isAfterLast(); data.moveToNext()) {
            int emailIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.ADDRESS);
            int nameIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME);
            int photoIdx = data.getColumnIndex(ContactsContract.CommonDataKinds.Email.PHOTO_URI);

            if (TextUtils.isEmpty(contactInfo.getEmail())) {
                contactInfo.setEmail(data.getString(emailIdx));
            }

            if (TextUtils.isEmpty(contactInfo.getName())) {
                contactInfo.setName(data.getString(nameIdx));
            }

            // Unlike email and name, the photo is overwritten by every non-empty value, so the
            // last row that has a photo wins.
            String photoUri = data.getString(photoIdx);
            if (!TextUtils.isEmpty(photoUri)) {
                contactInfo.setPhotoUri(Uri.parse(photoUri));
            }
        }

        // Once this is set, every later screen's setContentView skips the profile query.
        AndroidApp.myContactInfo = contactInfo;
        drawer = DrawableUtil.getDrawer(this, toolbar);
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {

    }
}
