/*
 * Builds the MaterialDrawer navigation drawer for an activity and sends item clicks back to that
 * activity. Each entry carries one of the integer ids declared below, and the activity receives
 * that id through DrawableClickListener. The account header shows the user's own contact info from
 * AndroidApp.myContactInfo when there is any. The entry matching the calling activity's class is
 * preselected. An activity passed to getDrawer must implement DrawableClickListener.
 */
package sk.talberel.messenger.helpers;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import sk.talberel.messenger.R;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.ContactsActivity;
import sk.talberel.messenger.activities.LeaderboardActivity;
import sk.talberel.messenger.activities.MessengerAppsActivity;
import sk.talberel.messenger.activities.SettingsActivity;
import sk.talberel.messenger.models.ContactInfo;

/**
 * Static-only helper that holds no drawer instances; every call to getDrawer builds a fresh
 * drawer.
 */
public class DrawableUtil {
    /**
     * The most recent activity passed to getDrawer; each drawer's clicks go to its own activity.
     */
    private static DrawableClickListener listener;

    /**
     * These ids serve both as the drawer item identifiers and as the values passed to
     * onDrawableItemClick. They must stay distinct and must never equal -1, which getDrawer uses
     * for "no matching item".
     */
    public static final int CHAT_LIST = 1;
    public static final int CONTACT_LIST = 2;
    public static final int LEADERBOARD = 3;
    public static final int MESSENGER_APPS = 4;
    public static final int SETTINGS = 5;
    public static final int INVITE_FRIENDS = 6;
    public static final int RATE_US = 7;
    public static final int SUPPORT = 8;
    public static final int LIVE_STICKERS = 9;
    public static final int PRIVACY_POLICY = 10;

    /**
     * The toolbar is used for the animated hamburger toggle. The activity must implement
     * DrawableClickListener, or the cast on the first line throws ClassCastException before
     * anything is built.
     */
    public static Drawer getDrawer(final AppCompatActivity activity, Toolbar toolbar) {
        listener = (DrawableClickListener) activity;

        // Most items share one styling chain: a grey tinted icon, received_text labels, and the
        // drawer_selected colours when selected. A new item should copy this chain to match.
        PrimaryDrawerItem chatList = new PrimaryDrawerItem().withIdentifier(CHAT_LIST).withName(R.string.chat_list)
                .withIcon(R.drawable.ic_sms).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem contactList = new PrimaryDrawerItem().withIdentifier(CONTACT_LIST).withName(R.string.contact_list)
                .withIcon(R.drawable.ic_add_circle).withIconColorRes(R.color.grey).withTextColorRes(R.color.received_text).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem leaderboard = new PrimaryDrawerItem().withIdentifier(LEADERBOARD).withName(R.string.leaderboard)
                .withIcon(R.drawable.ic_poll).withIconColorRes(R.color.grey).withTextColorRes(R.color.received_text).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem messengerApps = new PrimaryDrawerItem().withIdentifier(MESSENGER_APPS).withName(R.string.messenger_apps)
                .withIcon(R.drawable.ic_apps).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem settings = new PrimaryDrawerItem().withIdentifier(SETTINGS).withName(R.string.settings)
                .withIcon(R.drawable.ic_settings).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem inviteFriends = new PrimaryDrawerItem().withIdentifier(INVITE_FRIENDS).withName(R.string.invite_friends)
                .withIcon(R.drawable.ic_people).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem rateUs = new PrimaryDrawerItem().withIdentifier(RATE_US).withName(R.string.rate_us)
                .withIcon(R.drawable.ic_star).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem support = new PrimaryDrawerItem().withIdentifier(SUPPORT).withName(R.string.support)
                .withIcon(R.drawable.ic_help).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        // Unlike the other items, this one sets no icon colour or tinting. Its box drawable is
        // therefore shown in its own colours, even when the item is selected.
        PrimaryDrawerItem liveStickers = new PrimaryDrawerItem().withIdentifier(LIVE_STICKERS).withName(R.string.live_stickers)
                .withTextColorRes(R.color.received_text).withTextColorRes(R.color.received_text).withIcon(R.drawable.box)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        PrimaryDrawerItem privacyPolicy = new PrimaryDrawerItem().withIdentifier(PRIVACY_POLICY).withName(R.string.privacy_policy)
                .withIcon(R.drawable.ic_info).withTextColorRes(R.color.received_text).withIconColorRes(R.color.grey).withIconTintingEnabled(true)
                .withSelectedTextColorRes(R.color.drawer_selected_text).withSelectedIconColorRes(R.color.drawer_selected_text).withSelectedColorRes(R.color.drawer_selected_item);

        // A profile is added only when contact info exists and has a name or an email. For
        // example, an empty name with a non-empty email still adds a profile. Otherwise the header
        // shows only its background image.
        ContactInfo contactInfo = AndroidApp.myContactInfo;
        AccountHeaderBuilder accountHeader = new AccountHeaderBuilder().withActivity(activity).withHeaderBackground(R.drawable.bg_menu_header)
                .withSelectionListEnabledForSingleProfile(false);

        if (contactInfo != null && ((!TextUtils.isEmpty(contactInfo.getName())) || (!TextUtils.isEmpty(contactInfo.getEmail())))) {
            ProfileDrawerItem drawerItem = new ProfileDrawerItem().withName(contactInfo.getName()).withEmail(contactInfo.getEmail());
            // The contact's photo URI is used when present; otherwise the bundled menu header logo
            // is used as the avatar.
            if (contactInfo.getPhotoUri() != null) {
                drawerItem.withIcon(contactInfo.getPhotoUri());
            } else {
                drawerItem.withIcon(activity.getResources().getDrawable(R.drawable.menu_header_logo));
            }
            accountHeader.addProfiles(drawerItem);
        }

        // -1 matches none of the identifiers above, so an activity outside these five classes gets
        // no preselected entry. The checks run in order, and the first instanceof match wins.
        int selectedItem = -1;
        if (activity instanceof ChatListActivity) {
            selectedItem = CHAT_LIST;
        } else if (activity instanceof ContactsActivity) {
            selectedItem = CONTACT_LIST;
        } else if (activity instanceof LeaderboardActivity) {
            selectedItem = LEADERBOARD;
        } else if (activity instanceof MessengerAppsActivity) {
            selectedItem = MESSENGER_APPS;
        } else if (activity instanceof SettingsActivity) {
            selectedItem = SETTINGS;
        }

        // Live stickers sits in the first group, with dividers before settings and before invite
        // friends. Because the dividers shift the click positions, the handler relies on
        // identifiers rather than positions.
        Drawer drawer = new DrawerBuilder().withActivity(activity).withToolbar(toolbar)
                .withActionBarDrawerToggle(true).withActionBarDrawerToggleAnimated(true).withCloseOnClick(true).withSelectedItem(selectedItem)
                .withAccountHeader(accountHeader.build()).withSliderBackgroundColorRes(R.color.color_background)
                .addDrawerItems(chatList, contactList, leaderboard, messengerApps, liveStickers, new DividerDrawerItem(), settings, new DividerDrawerItem(), inviteFriends, rateUs, support, privacyPolicy)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // The id is sent to the activity captured by this drawer, not to the
                        // static field. The static field only gates whether dispatch happens at
                        // all.
                        if (listener != null) {
                            // The library stores identifiers as long. intValue is exact here,
                            // because every id is between 1 and 10.
                            Long identifier = drawerItem.getIdentifier();
                            ((DrawableClickListener) activity).onDrawableItemClick(identifier.intValue());
                        }
                        return true;
                    }
                }).build();

        return drawer;
    }

    /**
     * The int received is one of the constants above, such as SETTINGS (5) when the settings entry
     * is tapped.
     */
    public interface DrawableClickListener {
        void onDrawableItemClick(int item);
    }
}
