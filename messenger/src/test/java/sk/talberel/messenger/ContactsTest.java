/*
 * Exercises ContactsActivity and ContactDetailActivity under Robolectric, with a test
 * ContentProvider as the device's contacts and the stub server deciding who is registered. setUp
 * registers the provider under the ContactsContract authority, fills it with two phone rows (Ann
 * and Žofia) and marks only ANN as registered on the server. Tests cover several paths: the merged
 * list, search, taps that start other screens, the detail screen's buttons, and what reaches the
 * app's Room database. The database is read and written on a separate thread with a blocking get.
 * The static helpers detail, text and store are package-visible and also serve ChatTest and
 * IncomingTest.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Executors;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.activities.ContactsActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessengerDatabase;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.until;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private static final String ANN = "+421900000001", ZOFIA = "+421900000002", ME = "+421900000009";

    /** The device's contacts: ContactsContract's phone rows, in a table with their column names. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Created in memory by create(null), so each provider starts empty; its columns carry the
         * raw names behind Phone's constants: contact_id, display_name, data1 for NUMBER and data4
         * for NORMALIZED_NUMBER.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE phone (contact_id INTEGER, display_name TEXT, data1 TEXT, data4 TEXT)");
            return true;
        }

        /**
         * Projection, selection, args and order pass straight to SQLite, so the app's own WHERE
         * and ORDER BY clauses run as written against the phone table.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // other tables of the provider (profile, photos) are there and empty
            return uri.equals(Phone.CONTENT_URI) ? db.query("phone", projection, selection, args, null, null, order)
                    : new MatrixCursor(projection == null ? new String[0] : projection);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every insert lands in phone whatever the URI, and the URI passed in is returned
            // instead of a row URI.
            db.insert("phone", null, values);
            return uri;
        }

        /**
         * The remaining operations do nothing; the tests only query and insert.
         */
        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Before
    public void setUp() {
        // Creates the provider and registers it, so the app's contacts queries reach it.
        DeviceContacts contacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // Each row holds contact id, name and number; the number is written both as NUMBER and as
        // NORMALIZED_NUMBER.
        String[][] rows = {{"1", "Ann", ANN}, {"2", "Žofia", ZOFIA}};
        for (String[] row : rows) {
            ContentValues v = new ContentValues();
            v.put(Phone.CONTACT_ID, row[0]);
            v.put(Phone.DISPLAY_NAME, row[1]);
            v.put(Phone.NUMBER, row[2]);
            v.put(Phone.NORMALIZED_NUMBER, row[2]);
            contacts.insert(Phone.CONTENT_URI, v);
        }
        // Only ANN is registered; Žofia stays unregistered unless a test adds her.
        rule.server.registered.add(ANN);
    }

    // jobs 1 and 3: device and stored contacts merged, registered ones marked, all saved; new friend told once
    @Test
    public void listsMarksAndSavesContacts() throws Exception {
        grant();
        // Žofia is stored beforehand under an old name with flags 1, 0, 1; the checks below expect
        // the device's name to replace it while her mute and invite flags survive the merge.
        store(new ContactEntity(2, "Old name", "content://com.android.contacts/contacts/2", ZOFIA, 1, 0, 1));
        // ME registered and saved as my_phone_number, so that new_friend_registered_notified gets
        // set, which the wait below needs.
        rule.server.registered.add(ME);
        AppPreferences.getInstance().setString("my_phone_number", ME);

        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // Both the saving and the notice flag come from background work, hence one wait for both.
        until(() -> stored().size() == 2 && AppPreferences.getInstance().getBoolean("new_friend_registered_notified"));
        assertEquals(2, list(a).getAdapter().getItemCount());
        ContactEntity ann = stored(ANN), zofia = stored(ZOFIA);
        assertEquals(1, ann.getIsRegistered());
        assertEquals("Žofia", zofia.getName());
        assertEquals(0, zofia.getIsRegistered());
        assertEquals(1, zofia.getIsMuted());
        assertEquals(1, zofia.getInviteSent());
    }

    // job 1: search ignores accents; a tap opens the detail, whose back hands the changed contact to the list
    @Test
    public void searchTapAndBackFromDetail() throws Exception {
        grant();
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        until(() -> stored().size() == 2);
        ((SearchView) a.findViewById(R.id.search_view)).setQuery("zof", false);
        assertEquals(1, list(a).getAdapter().getItemCount());
        row(a, 0).performClick();

        // Started for result, so that the detail's answer can be fed back below.
        Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(ZOFIA, open.getStringExtra("address"));
        ContactDetailActivity d = detail(open);
        // The mute label is set once the detail has loaded the contact; the click waits for it.
        until(() -> !text(d, R.id.mute).isEmpty());
        d.findViewById(R.id.mute).performClick();
        // Not the task root, so back behaves as when the detail was opened from the list.
        shadowOf(d).setIsTaskRoot(false);
        d.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
        // The two activities were built separately, so the result is handed to the list by hand.
        shadowOf(a).receiveResult(open, Activity.RESULT_OK, shadowOf(d).getResultIntent());
        // The row shows the mute icon at once from the result, while the stored flag arrives
        // later, hence the wait.
        assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.mute).getVisibility());
        until(() -> stored(ZOFIA) != null && stored(ZOFIA).getIsMuted() == 1);
    }

    // job 1: from the sticker picker a tap returns the address to the stickers screen
    @Test
    public void stickerPickerReturnsAddress() throws Exception {
        grant();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ContactsActivity.class).putExtra("selected_sticker", "heart");
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class, intent).setup().get();
        until(() -> list(a).getAdapter().getItemCount() == 2);
        row(a, 0).performClick();
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(StickersActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("heart", next.getStringExtra("selected_sticker"));
        assertEquals(ANN, next.getStringExtra("address"));
        // The list finishes after handing the address to the stickers screen.
        assertTrue(a.isFinishing());
    }

    // job 2 for a registered contact on a verified device: dial, free chat, SMS chat, mute, edit
    @Test
    public void detailOfRegisteredContact() throws Exception {
        store(new ContactEntity(1, "Ann", "content://com.android.contacts/contacts/1", ANN, 0, 1, 0));
        // With device_paired set, the free button offers a message; without it, the button leads
        // to unlocking, as a later test shows.
        AppPreferences.getInstance().setBoolean("device_paired", true);
        ContactDetailActivity d = detail(new Intent().putExtra("address", ANN));
        until(() -> "Ann".equals(String.valueOf(((Toolbar) d.findViewById(R.id.toolbar)).getTitle())));

        d.findViewById(R.id.phone_number).performClick();
        Intent dial = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial URI carries the number grouped with spaces: +421900000001 becomes +421 900 000
        // 001.
        assertEquals("+421 900 000 001", dial.getData().getSchemeSpecificPart());
        assertEquals(d.getString(R.string.send_FREE_message), text(d, R.id.free));
        d.findViewById(R.id.free).performClick();
        assertChat(shadowOf(d).getNextStartedActivity(), false);
        d.findViewById(R.id.send_sms).performClick();
        assertChat(shadowOf(d).getNextStartedActivity(), true);

        d.findViewById(R.id.mute).performClick();
        // The label turns to unmute only after the stored flag changes, so the assertion after the
        // wait reads the saved value.
        until(() -> d.getString(R.string.unmute_notifications).equals(text(d, R.id.mute)));
        assertEquals(1, stored(ANN).getIsMuted());
        shadowOf(d).clickMenuItem(android.R.id.edit);
        // Edit opens the contact's URI exactly as stored.
        assertEquals("content://com.android.contacts/contacts/1", shadowOf(d).getNextStartedActivity().getDataString());
    }

    // an unregistered contact is invited by a share
    @Test
    public void detailInvitesUnregisteredContact() throws Exception {
        AppPreferences.getInstance().setBoolean("device_paired", true);
        ContactDetailActivity d = detail(new Intent().putExtra("address", ZOFIA));
        assertEquals(d.getString(R.string.invite_to_send_free), text(d, R.id.free));
        d.findViewById(R.id.free).performClick();
        // The free button first shows a dialog; its primary button starts the share chooser.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_primary).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(d).getNextStartedActivity().getAction());
    }

    // an unverified device is led to unlocking first
    @Test
    public void detailOnUnverifiedDeviceLeadsToUnlock() throws Exception {
        ContactDetailActivity d = detail(new Intent().putExtra("address", ANN));
        assertEquals(d.getString(R.string.unlock_FREE_message), text(d, R.id.free));
        d.findViewById(R.id.free).performClick();
        assertEquals(UnlockFeaturesActivity.class.getName(), shadowOf(d).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    // a number that the device does not know shows an empty screen, also when told it is registered
    @Test
    public void detailOfUnknownNumber() throws Exception {
        // Even with contact_is_registered true, an unknown number leaves the number field empty.
        ContactDetailActivity d = detail(new Intent().putExtra("address", "+421999999999").putExtra("contact_is_registered", true));
        assertEquals("", text(d, R.id.phone_number));
        // back to a caller: the screen closes with nothing to hand back
        shadowOf(d).setIsTaskRoot(false);
        d.onBackPressed();
        assertTrue(d.isFinishing());
    }

    // without contacts access nothing is read or saved, and access is asked for
    @Test
    public void withoutPermissionAsksAndListsNothing() throws Exception {
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // idle rather than until, as nothing is expected to arrive.
        idle();
        assertEquals(0, list(a).getAdapter().getItemCount());
        // Access is asked for through a started activity whose class name contains Dexter.
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().contains("Dexter"));
        assertTrue(stored().isEmpty());
    }

    // a server error, or no server at all, still lists and saves the contacts, unmarked
    @Test
    public void serverErrorStillSaves() throws Exception {
        // get-registered-users answers with a failure carrying 500 and down.
        rule.server.endpoint(StubServer.MESSENGER, "get-registered-users", r -> { throw new StubServer.Failure("500", "down"); });
        savesUnmarked();
    }

    @Test
    public void noServerStillSaves() throws Exception {
        // Nothing is listening on port 1 of the loopback address, so every server call fails to
        // connect.
        System.setProperty("messenger.server", "http://127.0.0.1:1/");
        savesUnmarked();
    }

    /**
     * Shared by both failure tests: both contacts are still listed and saved, and ANN stays 0 for
     * registered.
     */
    private void savesUnmarked() throws Exception {
        grant();
        ContactsActivity a = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        until(() -> stored().size() == 2);
        assertEquals(2, list(a).getAdapter().getItemCount());
        assertEquals(0, stored(ANN).getIsRegistered());
    }

    private static void assertChat(Intent intent, boolean sms) {
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ANN, intent.getStringExtra("address"));
        // The default is the opposite of the expected value, so a missing send_sms extra fails
        // either way.
        assertEquals(sms, intent.getBooleanExtra("send_sms", !sms));
    }

    private static void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    /**
     * Sets the class on the given intent, so callers pass only extras; it runs setup and then
     * idles so loaded data reaches the views.
     */
    static ContactDetailActivity detail(Intent intent) throws Exception {
        intent.setClass(RuntimeEnvironment.getApplication(), ContactDetailActivity.class);
        ContactDetailActivity d = Robolectric.buildActivity(ContactDetailActivity.class, intent).setup().get();
        idle();
        return d;
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_contacts);
    }

    /**
     * Exact 480 by 800 specs and a layout make the RecyclerView bind its visible rows;
     * findViewHolderForAdapterPosition gives null for a row that is not bound.
     */
    private static View row(Activity a, int position) {
        RecyclerView list = list(a);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Inserts on a new single thread and blocks on get, so the row is saved before the test goes
     * on, and an insert error surfaces here wrapped in ExecutionException.
     */
    static void store(ContactEntity entity) throws Exception {
        Executors.newSingleThreadExecutor().submit(() -> MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).contactDao().insert(entity)).get();
    }

    private static List<ContactEntity> stored() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> MessengerDatabase.getDatabase(RuntimeEnvironment.getApplication()).contactDao().getAllContacts()).get();
    }

    /**
     * Linear scan by exact phone number; null when no stored contact has it.
     */
    private static ContactEntity stored(String number) throws Exception {
        for (ContactEntity e : stored())
            if (e.getPhoneNumber().equals(number))
                return e;
        return null;
    }

    /**
     * Runs the main looper ten times, 20 ms apart (about 200 ms in all), so main-thread work
     * posted by background threads in that window also runs.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
