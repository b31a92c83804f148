/*
 * Robolectric tests that drive LeaderboardActivity and MessengerAppsActivity against
 * StubServerRule's server and check both what the screens show and what the server recorded. setUp
 * fills a device contacts provider with four contacts and registers the user's number ME; report
 * plays another phone by switching my_phone_number, sending its usage through ApiClient and
 * waiting until the server holds it. Rows are reached by measuring and laying out each tab's
 * RecyclerView by hand, and until polls for results that arrive asynchronously.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.activities.ContactsActivity;
import sk.talberel.messenger.activities.LeaderboardActivity;
import sk.talberel.messenger.activities.MessengerAppsActivity;
import sk.talberel.messenger.adapters.AppsAdapter;
import sk.talberel.messenger.adapters.AppsViewPagerAdapter;
import sk.talberel.messenger.api.ApiClient;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.CustomDialog;
import sk.talberel.messenger.models.App;
import sk.talberel.messenger.room.MessengerAppEntity;
import sk.talberel.messenger.room.MessengerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.until;

/** The leaderboard and the messenger apps screens, against the stub server. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * Fixed numbers for the four device contacts and for ME, the user's own number, which setUp
     * registers with the server.
     */
    private static final String ANN = "+421900000001", BOB = "+421900000002", CYRIL = "+421900000003", DANA = "+421900000004",
            ME = "+421900000009";
    private static final String WHATSAPP = "com.whatsapp", VIBER = "com.viber";

    @Before
    public void setUp() throws Exception {
        // Robolectric.setupContentProvider mounts ContactsTest.DeviceContacts under the contacts
        // authority, so the screens' contact queries read the four rows inserted below.
        ContactsTest.DeviceContacts contacts = Robolectric.setupContentProvider(ContactsTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        String[][] rows = {{"1", "Ann", ANN}, {"2", "Bob", BOB}, {"3", "Cyril", CYRIL}, {"4", "Dana", DANA}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(Phone.CONTACT_ID, row[0]);
            v.put(Phone.DISPLAY_NAME, row[1]);
            v.put(Phone.NUMBER, row[2]);
            contacts.insert(Phone.CONTENT_URI, v);
        }
        // READ_CONTACTS is granted up front, so the screens read contacts without a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        rule.server.registered.add(ME);
    }

    // leaderboard: the three contacts who use their apps most, with app and count, then the user's rank; a tap opens the contact
    @Test
    public void leaderboardRanksContactsAndUser() throws Exception {
        // BOB reports two apps, 9 and 2, and his row shows 9, one app's count. Ranked by count:
        // BOB 9, ANN 5, CYRIL 3, DANA 2, ME 1, so three contacts fill the board and the user is
        // fifth.
        report(ANN, "org.telegram.messenger", 5);
        report(BOB, WHATSAPP, 9);
        report(BOB, VIBER, 2);
        report(CYRIL, VIBER, 3);
        report(DANA, WHATSAPP, 2);
        report(ME, WHATSAPP, 1);

        LeaderboardActivity a = leaderboard();
        until(() -> a.findViewById(R.id.my_position_wrap).getVisibility() == View.VISIBLE);
        assertEquals("Bob 9", text(a, R.id.name_0) + " " + text(a, R.id.count_0));
        assertEquals("Ann 5", text(a, R.id.name_1) + " " + text(a, R.id.count_1));
        assertEquals("Cyril 3", text(a, R.id.name_2) + " " + text(a, R.id.count_2));
        assertEquals("5", text(a, R.id.my_position));
        // count_4 holds the user's own count, 1.
        assertEquals("1", text(a, R.id.count_4));
        // The server's answer is cached in AppPreferences under leaderboard; the test expects four
        // entries there.
        assertEquals(4, AppPreferences.getInstance().getJSONArray("leaderboard").length());

        // A tap on the first photo opens ContactDetailActivity addressed to BOB, the top row.
        a.findViewById(R.id.photo_0).performClick();
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(ContactDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(BOB, open.getStringExtra("address"));
    }

    // no contact on the board and nothing cached: the invite dialog, which opens the contacts
    @Test
    public void emptyLeaderboardOffersInvite() throws Exception {
        // Only the user reports usage, so no contact reaches the board.
        report(ME, WHATSAPP, 4);
        LeaderboardActivity a = leaderboard();
        until(() -> ShadowDialog.getLatestDialog() instanceof CustomDialog);
        // INVISIBLE rather than GONE: the empty slot keeps its place in the layout.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.name_0).getVisibility());
        assertEquals(a.getString(R.string.leaderboard_invite), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.subtitle)).getText().toString());
        // The dialog's primary button opens ContactsActivity and dismisses the dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_primary).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        rule.server.stop(); // no answer: the invite dialog too
        leaderboard();
        until(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(a.getString(R.string.invite_friends), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString());
    }

    // a server error, or no server at all, draws the cached leaderboard
    @Test
    public void failedRequestsDrawCachedLeaderboard() throws Exception {
        // A cached board with one entry, CYRIL at 7 uses, for the screen to fall back to.
        AppPreferences.getInstance().setJSONArray("leaderboard", new JSONArray(
                "[{\"id\":3,\"name\":\"Cyril\",\"phone_number\":\"" + CYRIL + "\",\"position\":1,\"app\":{\"package_name\":\"com.viber\",\"number_of_usage\":7}}]"));
        // The messenger.server property points the app at a path under the stub server that
        // answers with an error, per the test's heading.
        System.setProperty("messenger.server", rule.server.url() + "gone/");
        LeaderboardActivity a = leaderboard();
        until(() -> a.findViewById(R.id.name_0).getVisibility() == View.VISIBLE);
        assertEquals("Cyril 7", text(a, R.id.name_0) + " " + text(a, R.id.count_0));
        // The cache holds no rank for the user, so the position block stays INVISIBLE.
        assertEquals(View.INVISIBLE, a.findViewById(R.id.my_position_wrap).getVisibility());

        // With the server gone the cache is drawn again, and since it is not empty no invite
        // dialog appears.
        rule.server.stop();
        LeaderboardActivity b = leaderboard();
        until(() -> b.findViewById(R.id.name_0).getVisibility() == View.VISIBLE);
        assertEquals("Cyril", text(b, R.id.name_0));
        assertNull(ShadowDialog.getLatestDialog());
    }

    // messenger apps: a tap shows which use this is, opens the app, counts the use and reports the total
    @Test
    public void openingAnAppCountsAndReportsIt() throws Exception {
        // Only WHATSAPP gets a launcher activity; VIBER stays uninstalled.
        install(WHATSAPP);
        MessengerAppsActivity a = apps();
        // Before any use VIBER is first, as seeded, and unused apps show the never_used mark.
        assertEquals("Viber", text(row(a, 0), R.id.name));
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.never_used).getVisibility());

        // The first open says 1st for this week; afterwards WHATSAPP, with 1 use, rises to row 0
        // above the unused VIBER, so the second open taps row 0 and reads 2nd.
        assertEquals(a.getString(R.string.opening, "1st", a.getString(R.string.this_week)), open(a, 1, "WhatsApp"));
        until(() -> usage(ME, WHATSAPP) == 1);
        Intent launch = shadowOf(a).getNextStartedActivity();
        // The launch goes to the installed package's launcher component.
        assertEquals(WHATSAPP, launch.getComponent().getPackageName());
        until(() -> "1".equals(text(row(a, 0), R.id.count)));
        assertEquals("WhatsApp", text(row(a, 0), R.id.name));
        assertEquals(a.getString(R.string.opening, "2nd", a.getString(R.string.this_week)), open(a, 0, "WhatsApp"));
        until(() -> usage(ME, WHATSAPP) == 2);
    }

    // back while the overlay waits cancels the opening; a second back leaves the screen
    @Test
    public void backCancelsTheOpeningThenLeaves() throws Exception {
        install(WHATSAPP);
        MessengerAppsActivity a = apps();
        row(a, 1).performClick();
        a.onBackPressed();
        // Three seconds of idling outlasts the two that open allows for the delayed launch, so a
        // launch still queued would have started.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.opening).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    // the list emptied after it showed apps: a tap on a row still on screen opens nothing
    @Test
    public void tapOnARowOfAnEmptiedListDoesNothing() throws Exception {
        MessengerAppsActivity a = apps();
        // The holder is taken before the list empties, so its click refers to a position the
        // adapter no longer has.
        View stale = row(a, 0);
        ((AppsAdapter) list(a, 0).getAdapter()).setAppList(new ArrayList<>());
        stale.performClick();
        assertEquals(View.GONE, a.findViewById(R.id.opening).getVisibility());
    }

    // an app that can't be opened: its store page, and nothing reported
    @Test
    public void appNotInstalledOpensStorePage() throws Exception {
        // WHATSAPP is not installed in this test, so the tap leads to a market details URI for its
        // package.
        MessengerAppsActivity a = apps();
        open(a, 1, "WhatsApp");
        assertEquals("market://details?id=" + WHATSAPP, shadowOf(a).getNextStartedActivity().getDataString());
        // The local count still rises to 1 and the row moves to the top.
        until(() -> "1".equals(text(row(a, 0), R.id.count)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, a.findViewById(R.id.opening).getVisibility());
        // appUsage stays empty: a use of an app that could not be opened is counted locally but
        // not sent.
        assertTrue(rule.server.appUsage.isEmpty());
    }

    // the menu: reset clears the counts, a suggestion reaches the server and is thanked for
    @Test
    public void menuResetsCountsAndSendsSuggestion() throws Exception {
        install(WHATSAPP);
        MessengerAppsActivity a = apps();
        open(a, 1, "WhatsApp");
        until(() -> "1".equals(text(row(a, 0), R.id.count)));

        // Confirming the reset clears every count, so both rows return to never_used.
        shadowOf(a).clickMenuItem(R.id.action_reset);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> row(a, 0).findViewById(R.id.never_used).getVisibility() == View.VISIBLE
                && row(a, 1).findViewById(R.id.never_used).getVisibility() == View.VISIBLE);

        shadowOf(a).clickMenuItem(R.id.action_add_app);
        AlertDialog suggest = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) suggest.findViewById(R.id.custom)).getChildAt(0)).setText("Threema");
        suggest.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The thanks arrive as a new dialog, so the wait is for the latest dialog to change.
        until(() -> ShadowDialog.getLatestDialog() != suggest);
        assertEquals(a.getString(R.string.suggest_thank), ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("Threema", rule.server.suggestions.get(0));
    }

    // a use ten days ago counts in the month and all tabs, not in the week tab
    @Test
    public void tabsCountTheirPeriodOnly() throws Exception {
        // Ten days is 10 × 86,400,000 = 864,000,000 ms before now: outside any week, inside any
        // month.
        long tenDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(10);
        // The insert runs on its own thread and get() waits for it, since Room rejects queries on
        // the main thread unless told otherwise.
        Executors.newSingleThreadExecutor().submit(() -> MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication())
                .messengerAppDao().insert(new MessengerAppEntity(0, VIBER, tenDaysAgo, 1))).get();
        MessengerAppsActivity a = apps();
        ((ViewPager) a.findViewById(R.id.view_pager)).setCurrentItem(2);
        until(() -> list(a, 2) != null && list(a, 2).getAdapter().getItemCount() == 2);
        // All time shows VIBER first with its one use; the month shows 1 too, while the week marks
        // it never used.
        assertEquals("Viber 1", text(row(a, 2, 0), R.id.name) + " " + text(row(a, 2, 0), R.id.count));
        assertEquals("1", text(row(a, 1, 0), R.id.count));
        assertEquals(View.VISIBLE, row(a, 0, 0).findViewById(R.id.never_used).getVisibility());
    }

    private static LeaderboardActivity leaderboard() throws Exception {
        LeaderboardActivity a = Robolectric.buildActivity(LeaderboardActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); // the interstitial fails, then contacts are read
        return a;
    }

    private MessengerAppsActivity apps() throws Exception {
        // Seeds the app list, VIBER then WHATSAPP, and the user's number, then waits until the
        // week tab shows both rows.
        JSONArray list = new JSONArray().put(new App("Viber", VIBER, "").toJSON()).put(new App("WhatsApp", WHATSAPP, "").toJSON());
        AppPreferences.getInstance().setString("app_list", list.toString());
        AppPreferences.getInstance().setString("my_phone_number", ME);
        MessengerAppsActivity a = Robolectric.buildActivity(MessengerAppsActivity.class).setup().get();
        until(() -> list(a, 0).getAdapter().getItemCount() == 2);
        return a;
    }

    /** Taps a row, checks the overlay names the app, waits out the delay; gives the overlay's text. */
    private static String open(Activity a, int position, String name) throws Exception {
        row(a, position).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.opening).getVisibility());
        assertEquals(name, text(a, R.id.opening_name));
        String shown = text(a, R.id.opening_text);
        // Idles two seconds so the delayed launch and its reporting can run before the caller
        // checks them.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        return shown;
    }

    /** The uses of a messenger app on another phone, as its app reports them. */
    private void report(String number, String pkg, int count) throws Exception {
        // Registers the number with the server and acts as that phone by swapping my_phone_number,
        // restored to ME once the server holds exactly count uses.
        rule.server.registered.add(number);
        AppPreferences.getInstance().setString("my_phone_number", number);
        App app = new App("", pkg, "");
        app.setNumberOfUsage(count);
        ApiClient.updateAppUsage(app);
        until(() -> usage(number, pkg) == count);
        AppPreferences.getInstance().setString("my_phone_number", ME);
    }

    private int usage(String number, String pkg) {
        // Reads appUsage while holding rule.server's lock; a missing number or package gives 0, so
        // until can poll before anything has arrived.
        synchronized (rule.server) {
            return rule.server.appUsage.containsKey(number) && rule.server.appUsage.get(number).containsKey(pkg)
                    ? rule.server.appUsage.get(number).get(pkg).optInt("number_of_usage") : 0;
        }
    }

    private static void install(String pkg) {
        // A MAIN/LAUNCHER filter on a component of the package makes PackageManager return a
        // launch intent for it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).addActivityIfNotPresent(main);
        shadowOf(pm).addIntentFilterForActivity(main, filter);
    }

    private static RecyclerView list(Activity a, int tab) {
        // Each tab fragment's root view is the RecyclerView; getView is null until the fragment
        // has a view.
        return (RecyclerView) ((AppsViewPagerAdapter) ((ViewPager) a.findViewById(R.id.view_pager)).getAdapter()).getFragments().get(tab).getView();
    }

    /** A row of the week tab. */
    private static View row(Activity a, int position) {
        return row(a, 0, position);
    }

    private static View row(Activity a, int tab, int position) {
        RecyclerView list = list(a, tab);
        // An exact 480×800 measure and layout make the RecyclerView bind view holders; without a
        // layout pass findViewHolderForAdapterPosition finds none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
