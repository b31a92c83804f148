/*
 * Exercises the statistics, favourite messages, group chat info, group member picker, ringtone
 * picker and account deactivation screens against the app's Room database and the stub server.
 * Seed rows are written through the DAOs with io(), which blocks until the write is done, so the
 * data is in place before an activity is built. The screens load their data asynchronously, so the
 * tests poll with until() and lay out RecyclerViews by hand to reach bound rows. The nested Sounds
 * provider is registered under the MediaStore authority and serves two notification sounds to the
 * ringtone screen.
 */
package sk.talberel.messenger;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import data.ChatContact;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ContactRingtoneActivity;
import sk.talberel.messenger.activities.DeactivateAccountActivity;
import sk.talberel.messenger.activities.FavoriteMessagesActivity;
import sk.talberel.messenger.activities.GroupChatContactsActivity;
import sk.talberel.messenger.activities.GroupChatInfoActivity;
import sk.talberel.messenger.activities.StatisticsActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.ChatEntity;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessengerDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.until;

/** Other versions 3 (issue 11): group chats, statistics, favourites, ringtone, deactivation. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersions3Test {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * ME is the user's own number; the deactivation tests type it in national form as "650 253
     * 0000". CID is never registered on the server.
     */
    private static final String ME = "+16502530000", ANN = "+421905111111", BOB = "+421905222222", CID = "+421905333333";
    private final Application app = RuntimeEnvironment.getApplication();

    private MessengerDatabase db() {
        return MessengerDatabase.getDatabase(app);
    }

    /**
     * Room by default rejects queries on the main thread, which the test runs on, so the work runs
     * on a fresh single-thread executor. get() blocks until it is done and rethrows any failure
     * wrapped in an ExecutionException.
     */
    private static <T> T io(Callable<T> work) throws Exception {
        return Executors.newSingleThreadExecutor().submit(work).get();
    }

    private static View row(RecyclerView list, int position) {
        // Exact 480 by 4000 specs make the list bind as many rows as fit. A position that has not
        // been laid out has no view holder, so the call then fails with a NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Writes one message per address, with body "hi <i>" and time 1000 + i, and returns the chat
     * id of the last address. For example, insertMessages(ANN, ANN, ANN, BOB) stores "hi 0" to "hi
     * 3" and returns BOB's chat id.
     */
    private long insertMessages(String... addresses) throws Exception {
        MessageEntity[] rows = new MessageEntity[addresses.length];
        for (int i = 0; i < addresses.length; i++)
            rows[i] = new MessageEntity(0, 0, 0, addresses[i], "hi " + i, 1000L + i, 1, 1);
        return io(() -> {
            db().messageDao().insert(rows);
            // findOrCreate gives back the chat for the address, creating it if needed, so the
            // caller gets an id it can pass as "chat_id".
            return db().chatDao().findOrCreate(addresses[addresses.length - 1]).getId();
        });
    }

    /** A group named Family (server id 7) of the user, its admin, with the given other members. */
    private long group(String... members) throws Exception {
        return io(() -> {
            ChatEntity chat = new ChatEntity();
            chat.setName("Family");
            chat.setServerId(7);
            // The row id returned by insert becomes the chat id that every member row refers to.
            long id = db().chatDao().insert(chat);
            List<ChatContact> users = new ArrayList<>();
            // The user goes in first, flagged as the admin named in the comment above; the other
            // members are not flagged.
            users.add(new ChatContact(id, ME, "Me", true));
            for (String member : members)
                users.add(new ChatContact(id, member, member, false));
            db().chatDao().insertContacts(users);
            return id;
        });
    }

    /**
     * Lists each member's address, adding " left" for inactive ones, in the order getContacts
     * returns them.
     */
    private List<String> participants(long chatId) throws Exception {
        return io(() -> {
            List<String> list = new ArrayList<>();
            for (ChatContact c : db().chatDao().getContacts(chatId))
                list.add(c.getAddress() + (c.isActive() ? "" : " left"));
            return list;
        });
    }

    @Test
    public void statisticsCountMessagesPerChatAndATapOpensTheChat() throws Exception {
        // Three messages go to ANN's chat and one to BOB's, and the screen is opened from BOB's
        // chat.
        long bob = insertMessages(ANN, ANN, ANN, BOB);
        StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class,
                new Intent(app, StatisticsActivity.class).putExtra("chat_id", bob)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // The adapter fills in the background, so the test waits for both chat rows.
        until(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("Statistics", a.getSupportActionBar().getTitle().toString());
        Menu menu = shadowOf(a).getOptionsMenu();
        // The first menu item shows the total across all chats: 3 + 1 = 4.
        assertEquals("Total: 4", menu.getItem(0).getTitle().toString());
        // Row 0 is ANN's chat with 3 messages, and BOB's chat with 1 follows, so rows are ordered
        // by count.
        assertEquals("3", text(row(list, 0), R.id.message_count));
        assertEquals(BOB, text(row(list, 1), R.id.chat_name));

        // Tapping a row opens ChatActivity for that chat's address.
        row(list, 0).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ANN, chat.getStringExtra("address"));
    }

    @Test
    public void statisticsOfNoMessagesTotalZero() throws Exception {
        // Opened with no chat id and an empty database, the total still appears once loading ends,
        // as 0.
        StatisticsActivity a = Robolectric.buildActivity(StatisticsActivity.class).setup().get();
        until(() -> shadowOf(a).getOptionsMenu().size() == 1);
        assertEquals("Total: 0", shadowOf(a).getOptionsMenu().getItem(0).getTitle().toString());
    }

    @Test
    public void favoriteMessagesListTheKeptMessagesOrShowTheEmptyView() throws Exception {
        // The two messages get ids 1 and 2, with bodies "hi 0" and "hi 1".
        insertMessages(ANN, BOB);
        FavoriteMessagesActivity empty = Robolectric.buildActivity(FavoriteMessagesActivity.class).setup().get();
        // No favourites are stored yet, so the count reads 0 and the empty view shows.
        until(() -> text(empty, R.id.title).equals("0 favorite messages"));
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_messages).getVisibility());

        // favorite_messages holds message ids; id 2 is the second insert, whose body is "hi 1".
        AppPreferences.getInstance().setJSONArray("favorite_messages", new JSONArray(Arrays.asList(2)));
        FavoriteMessagesActivity a = Robolectric.buildActivity(FavoriteMessagesActivity.class).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        until(() -> list.getAdapter().getItemCount() == 1);
        // The title uses the singular form for a count of one.
        assertEquals("1 favorite message", text(a, R.id.title));
        assertEquals(View.GONE, a.findViewById(R.id.no_messages).getVisibility());
        assertEquals("hi 1", text(row(list, 0), R.id.message_body));
    }

    /**
     * Same as text(View, int), but for reading a view straight from an activity.
     */
    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search that returns the first view, the root included, that is an instance of
     * type, or null if there is none. The instanceof test in the loop condition skips leaf views.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view))
            return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            View found = find(((android.view.ViewGroup) view).getChildAt(i), type);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * alertTitle is the id of the title view inside the latest dialog, so this reads the title
     * whichever screen showed it.
     */
    private static String dialogTitle() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString();
    }

    @Test
    public void groupInfoShowsActiveParticipantsAddsAndRenames() throws Exception {
        // The user's number is set to ME, the admin member that group() creates.
        AppPreferences.getInstance().setString("my_phone_number", ME);
        long chatId = group(ANN, BOB);
        io(() -> {
            // Marks the second stored member inactive and writes it back. The participant count of
            // 2 below shows that this updates the row rather than adding one.
            ChatContact left = db().chatDao().getContacts(chatId).get(1);
            left.setActive(false);
            db().chatDao().insertContacts(Arrays.asList(left));
            return null;
        });
        GroupChatInfoActivity a = Robolectric.buildActivity(GroupChatInfoActivity.class,
                new Intent(app, GroupChatInfoActivity.class).putExtra("chat_id", chatId)).setup().get();
        until(() -> text(a, R.id.participant_count).equals("2 participants"));
        assertEquals("Family", a.getTitle().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.add_participants).getVisibility());

        a.findViewById(R.id.add_participants).performClick();
        Intent add = shadowOf(a).getNextStartedActivity();
        assertEquals(GroupChatContactsActivity.class.getName(), add.getComponent().getClassName());
        // The server id 7 given by group() is passed on, so new members are added to that server
        // chat.
        assertEquals(7, add.getIntExtra("server_chat_id", 0));

        shadowOf(a).clickMenuItem(R.id.rename);
        // Idling the main looper lets the menu action show the rename dialog before it is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        AlertDialog rename = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(rename.getWindow().getDecorView(), EditText.class)).setText("Friends");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The rename is applied asynchronously, so the test waits for the new title.
        until(() -> a.getTitle().toString().equals("Friends"));
    }

    @Test
    public void groupContactsAddChosenUsersThroughTheServer() throws Exception {
        AppPreferences.getInstance().setString("my_phone_number", ME);
        // ANN and BOB are registered on the server; CID, the third contact, is not.
        rule.server.registered.addAll(Arrays.asList(ME, ANN, BOB));
        // A group with only the user, so the counter starts at 1 of the 25-member limit.
        long chatId = group();
        io(() -> {
            // The two contacts differ in one flag. Tapping Cid's row opens a share chooser instead
            // of selecting the contact.
            db().contactDao().insert(new ContactEntity(1, "Ann", null, ANN, 0, 1, 0), new ContactEntity(2, "Cid", null, CID, 0, 0, 0));
            return null;
        });
        GroupChatContactsActivity a = Robolectric.buildActivity(GroupChatContactsActivity.class,
                new Intent(app, GroupChatContactsActivity.class).putExtra("chat_id", chatId)).setup().get();
        RecyclerView list = a.findViewById(R.id.contacts_list);
        until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals("1 / 25", text(a, R.id.counter));

        // Pressing add with nothing selected only shows a toast.
        a.findViewById(R.id.add_button).performClick();
        assertEquals(a.getString(R.string.select_contact), ShadowToast.getTextOfLatestToast());

        row(list, 2).performClick();
        // Tapping Cid's row opens a chooser and leaves the selection empty.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(a).getNextStartedActivity().getAction());
        assertTrue(a.getSelectedContacts().isEmpty());

        row(list, 1).performClick();
        // Selecting Ann raises the counter from 1 to 2.
        assertEquals("2 / 25", text(a, R.id.counter));
        a.findViewById(R.id.add_button).performClick();
        // After a successful server request the screen closes, and the local participants become
        // ANN and ME.
        until(a::isFinishing);
        until(() -> participants(chatId).equals(Arrays.asList(ANN, ME)));
        assertTrue(rule.server.groupChats.get(1).contains(ANN));
    }

    @Test
    public void groupContactsStopAtTheLimitAndKeepAFailedRequestOpen() throws Exception {
        AppPreferences.getInstance().setString("my_phone_number", ME);
        // 23 members plus the user make 24, one below the limit of 25. Their numbers run from
        // "+421905000010" to "+421905000032".
        String[] members = new String[23];
        for (int i = 0; i < members.length; i++)
            members[i] = "+4219050000" + (10 + i);
        long chatId = group(members);
        io(() -> {
            db().contactDao().insert(new ContactEntity(1, "Ann", null, ANN, 0, 1, 0), new ContactEntity(2, "Bob", null, BOB, 0, 1, 0));
            return null;
        });
        GroupChatContactsActivity a = Robolectric.buildActivity(GroupChatContactsActivity.class,
                new Intent(app, GroupChatContactsActivity.class).putExtra("chat_id", chatId)).setup().get();
        RecyclerView list = a.findViewById(R.id.contacts_list);
        // The test waits for all 26 rows to load.
        until(() -> list.getAdapter().getItemCount() == 26);
        assertEquals("24 / 25", text(a, R.id.counter));
        row(list, 24).performClick();
        assertEquals("25 / 25", text(a, R.id.counter));
        // At 25 of 25 the counter turns red.
        assertEquals(a.getColor(R.color.md_red_400), ((TextView) a.findViewById(R.id.counter)).getCurrentTextColor());
        row(list, 25).performClick();
        // Once the limit is reached, a further tap is refused with a toast, and the selection
        // keeps its single contact.
        assertEquals(a.getString(R.string.group_limit_reached), ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.getSelectedContacts().size());

        // the user is not registered on the server: the request fails and nothing is saved
        a.findViewById(R.id.add_button).performClick();
        // None of these numbers is registered on the server. The failure is reported as a toast,
        // the screen stays open with add enabled again, and the member list still has 24 entries.
        until(() -> a.getString(R.string.error_chat_user).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());
        assertTrue(a.findViewById(R.id.add_button).isEnabled());
        assertEquals(24, participants(chatId).size());
    }

    /** The device's notification sounds, two of them. */
    public static class Sounds extends ContentProvider {
        /**
         * Adds rows only for URIs that contain "internal": ids 1 and 2, with the _ID column
         * holding the id and every other requested column "Sound <id>". Any other URI gets an
         * empty cursor with the requested columns.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (int id = 1; uri.toString().contains("internal") && id <= 2; id++) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++)
                    row[i] = projection[i].equals(MediaStore.Audio.Media._ID) ? id : "Sound " + id;
                cursor.addRow(row);
            }
            return cursor;
        }

        /**
         * onCreate returns true so the provider counts as loaded. The other operations change
         * nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void ringtoneChosenIsKeptForTheChat() throws Exception {
        // Registering Sounds under the MediaStore authority routes the screen's media queries to
        // it.
        Robolectric.setupContentProvider(Sounds.class, MediaStore.AUTHORITY);
        long chatId = insertMessages(ANN);
        ContactRingtoneActivity a = Robolectric.buildActivity(ContactRingtoneActivity.class,
                new Intent(app, ContactRingtoneActivity.class).putExtra("chat_id", chatId)).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Three rows: the default sound first, then the two provider sounds.
        until(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(a.getString(R.string.default_notification_sound), ((TextView) row(list, 0)).getText().toString());
        // Row 2 is the second sound, id 2.
        row(list, 2).performClick();
        // Lets pending main-looper work from the click run before back is pressed.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        a.onBackPressed();
        // The choice is saved on back and asynchronously, so the test polls until the stored URI
        // ends in the chosen id.
        until(() -> io(() -> db().chatDao().getChat(chatId).getRingtoneUri()).endsWith("/2"));
    }

    // back before the chat has loaded, and back with nothing chosen: the saved ringtone stays
    @Test
    public void ringtoneKeptWhenNothingIsChosen() throws Exception {
        Robolectric.setupContentProvider(Sounds.class, MediaStore.AUTHORITY);
        long chatId = insertMessages(ANN);
        io(() -> {
            ChatEntity chat = db().chatDao().getChat(chatId);
            // Seeds a saved ringtone so the test can show it stays unchanged.
            chat.setRingtoneUri("content://media/internal/audio/media/1");
            db().chatDao().update(chat);
            return null;
        });
        Intent intent = new Intent(app, ContactRingtoneActivity.class).putExtra("chat_id", chatId);
        // The first instance backs out right after setup, before its chat has loaded.
        Robolectric.buildActivity(ContactRingtoneActivity.class, intent).setup().get().onBackPressed();
        ContactRingtoneActivity a = Robolectric.buildActivity(ContactRingtoneActivity.class, intent).setup().get();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        until(() -> list.getAdapter().getItemCount() == 3);
        // The second instance loads fully and backs out with nothing chosen.
        a.onBackPressed();
        // Waits real time so that any asynchronous save has run before the stored value is
        // checked.
        Thread.sleep(300);
        assertEquals("content://media/internal/audio/media/1", io(() -> db().chatDao().getChat(chatId).getRingtoneUri()));
    }

    private DeactivateAccountActivity typeNumber(String number) {
        DeactivateAccountActivity a = Robolectric.buildActivity(DeactivateAccountActivity.class).setup().get();
        // Idling the main looper runs the work posted during setup before the number is typed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) a.findViewById(R.id.edit_phone_number)).setText(number);
        a.findViewById(R.id.button_deactivate).performClick();
        return a;
    }

    @Test
    public void deactivationRemovesTheOwnNumberFromTheServerAndTheApp() throws Exception {
        AppPreferences.getInstance().setString("my_phone_number", ME);
        AppPreferences.getInstance().setBoolean("device_paired", true);
        rule.server.registered.add(ME);
        DeactivateAccountActivity a = typeNumber("650 253 0000");
        // The test waits for both the result dialog and the number's removal from the server.
        until(() -> ShadowDialog.getLatestDialog() != null && !rule.server.registered.contains(ME));
        until(() -> AppPreferences.getInstance().getString("my_phone_number").isEmpty());
        // Deactivation also clears the paired flag.
        assertFalse(AppPreferences.getInstance().getBoolean("device_paired"));
        assertEquals(a.getString(R.string.deactivation_success), dialogTitle());
    }

    @Test
    public void deactivationOfAnotherNumberIsRefused() throws Exception {
        AppPreferences.getInstance().setString("my_phone_number", ME);
        rule.server.registered.add(ME);
        // The typed number differs from ME in its last digit, so the request is refused locally
        // and the server is left untouched.
        DeactivateAccountActivity a = typeNumber("650 253 0001");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(a.getString(R.string.incorrect_number), dialogTitle());
        assertTrue(rule.server.registered.contains(ME));
        assertEquals(ME, AppPreferences.getInstance().getString("my_phone_number"));
    }

    // the server answers with an error (the number is not registered there): nothing is cleared
    @Test
    public void deactivationRefusedByTheServerKeepsTheNumber() throws Exception {
        AppPreferences.getInstance().setString("my_phone_number", ME);
        AppPreferences.getInstance().setBoolean("device_paired", true);
        // ME is not registered on the server this time, so the server answers with an error.
        DeactivateAccountActivity a = typeNumber("650 253 0000");
        until(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(a.getString(R.string.deactivation_failed), dialogTitle());
        assertEquals(ME, AppPreferences.getInstance().getString("my_phone_number"));
        assertTrue(AppPreferences.getInstance().getBoolean("device_paired"));
    }
}
