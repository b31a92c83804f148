/*
 * Robolectric tests of ChatListActivity: its drawer, the chat list drawn from the SMS store or,
 * when the app is the default SMS app, from the app's own database, row selection and deletion,
 * permission handling through Dexter, and the first-start notification. setUp installs the
 * SmsStore fixtures and turns first_app_start off, so only the last test runs the first-start
 * path. Rows are found by measuring and laying out the list by hand, and until polls for
 * asynchronous results.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.karumi.dexter.DexterActivity;
import com.mikepenz.materialdrawer.Drawer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;

import java.lang.reflect.Field;
import java.util.Arrays;

import sk.talberel.messenger.activities.BaseActivity;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.ContactsActivity;
import sk.talberel.messenger.activities.LeaderboardActivity;
import sk.talberel.messenger.activities.MessengerAppsActivity;
import sk.talberel.messenger.activities.SettingsActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.MessageEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.messages;
import static sk.talberel.messenger.SmsStore.until;

@RunWith(RobolectricTestRunner.class)
public class ChatListTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private static final String ANN = "+421900000001", BOB = "+421900000002";
    private final Application app = RuntimeEnvironment.getApplication();
    private SmsStore sms;

    @Before
    public void setUp() {
        sms = SmsStore.install();
        SmsStore.NoContacts.install();
        AppPreferences.getInstance().setBoolean("first_app_start", false);
    }

    /**
     * READ_SMS and READ_CONTACTS together; the test that never calls this takes the denied path.
     */
    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS);
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_chat_list);
    }

    private static View row(Activity a, int position) {
        RecyclerView list = list(a);
        // measure(0, 0) passes UNSPECIFIED specs; the layout at 480×800 then places the rows so
        // findViewByPosition can return them.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // drawer: each of its ten items opens its screen or link
    @Test
    public void drawerOpensEachItem() throws Exception {
        grant();
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        // drawer is a private field of BaseActivity, read by reflection to drive selections
        // directly.
        Field field = BaseActivity.class.getDeclaredField("drawer");
        field.setAccessible(true);
        Drawer drawer = (Drawer) field.get(a);
        // Expected result per drawer id, at index id − 1: null means nothing starts, a Class means
        // that activity, and a String is matched against the intent's action or its data, covering
        // the chooser and the links.
        Object[] expected = {null, ContactsActivity.class, LeaderboardActivity.class, MessengerAppsActivity.class,
                SettingsActivity.class, Intent.ACTION_CHOOSER, a.getString(R.string.play_store_url), Intent.ACTION_CHOOSER,
                StickersActivity.class, a.getString(R.string.privacy_policy_link)};
        for (int id = 1; id <= 10; id++) {
            drawer.setSelection(id, true);
            Intent next = shadowOf(a).getNextStartedActivity();
            Object want = expected[id - 1];
            if (want == null) assertNull(next);
            else if (want instanceof Class) assertEquals(((Class<?>) want).getName(), next.getComponent().getClassName());
            else assertTrue(want + " at " + id, want.equals(next.getAction()) || want.equals(next.getDataString()));
        }
    }

    // not the default SMS app: one row per address from the SMS store, newest message; tap and FAB
    @Test
    public void listsSmsStoreAndOpensChat() throws Exception {
        grant();
        // ANN has two messages, at 1000 and 3000, and BOB one at 2000; rows come newest first, so
        // ANN with bye leads and BOB follows.
        sms.add(ANN, "hi", 1000, 1, 1);
        sms.add(BOB, "from bob", 2000, 1, 1);
        sms.add(ANN, "bye", 3000, 0, 1);
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        until(() -> list(a).getAdapter().getItemCount() == 2);
        // No contact matches, so the row's name is the bare number.
        assertEquals(ANN, text(row(a, 0), R.id.name));
        assertEquals("bye", text(row(a, 0), R.id.body));
        assertEquals("from bob", text(row(a, 1), R.id.body));
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());

        row(a, 0).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(ANN, chat.getStringExtra("address"));
        // The create_message button starts a new message through ContactsActivity.
        a.findViewById(R.id.create_message).performClick();
        assertEquals(ContactsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // default SMS app: rows from the app's database; long-press selects, delete asks and removes
    @Test
    public void listsDatabaseAndDeletesSelected() throws Exception {
        grant();
        // Making the app the default SMS package switches the list's source to the app's own
        // database.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        // ANN's two stored messages collapse into one row showing the newer, at 3000, ahead of
        // BOB's at 2000.
        SmsStore.store(new MessageEntity(0, 0, 1, ANN, "old", 1000, 1, 1), new MessageEntity(0, 0, 2, ANN, "new", 3000, 0, 1),
                new MessageEntity(0, 5, 0, BOB, "free one", 2000, 1, 0));
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        until(() -> list(a).getAdapter().getItemCount() == 2);
        assertEquals("new", text(row(a, 0), R.id.body));
        assertEquals("free one", text(row(a, 1), R.id.body));

        // A long press starts selection: the title counts the picks and the delete action appears.
        row(a, 0).performLongClick();
        assertEquals("1 selected", String.valueOf(a.getSupportActionBar().getTitle()));
        assertTrue(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        shadowOf(a).clickMenuItem(R.id.delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After confirming, only BOB's message remains in the store, and the list drops to one
        // row.
        until(() -> messages().size() == 1);
        assertEquals(BOB + "|free one|5|0|1|0", messages().get(0));
        assertEquals(1, list(a).getAdapter().getItemCount());
        // Ending selection restores the chat_list title.
        assertEquals(a.getString(R.string.chat_list), String.valueOf(a.getSupportActionBar().getTitle()));
    }

    // without READ_SMS the notice shows, and tapping it asks again
    @Test
    public void withoutPermissionShowsRetry() throws Exception {
        // Without grant(), setup hands the permission request to Dexter's activity.
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class).setup().get();
        Intent ask = shadowOf(a).getNextStartedActivity();
        assertEquals(DexterActivity.class.getName(), ask.getComponent().getClassName());
        // Dexter's activity is built from that intent and told both permissions were denied.
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, ask).setup().get();
        String[] asked = {Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS};
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        dexter.onRequestPermissionsResult(42, asked, denied);
        // A denial shows the notice and hides the progress bar; a tap on the notice asks again
        // through Dexter.
        until(() -> a.findViewById(R.id.no_sms_permission).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.progress_bar).getVisibility());

        a.findViewById(R.id.no_sms_permission).performClick();
        assertEquals(DexterActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    // first start: channels, the one-time unlock notification a minute later, which opens the unlock screen
    @Test
    public void firstStartSetsUnlockNotification() throws Exception {
        grant();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        // Robolectric's channel group list is immutable, unlike a device's: a group exists already
        nm.createNotificationChannelGroup(new NotificationChannelGroup("default_group", "Default"));
        AppPreferences prefs = AppPreferences.getInstance();
        // first_app_start is turned back on, so this start runs the first-start path.
        prefs.setBoolean("first_app_start", true);
        // The stored unlock data supplies the notification's title checked below.
        prefs.setString("unlock_feature_data", "{\"title\":\"Unlock\",\"message\":\"Free messages\"}");
        // Another app is the default SMS app; first start records it under default_sms_app.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        // Taken before setup so the alarm's trigger time can be bounded: at least now + 60,000 ms,
        // one minute later.
        long now = System.currentTimeMillis();
        Robolectric.buildActivity(ChatListActivity.class).setup();

        assertEquals(Arrays.asList("default_channel", "default_channel_muted"), Arrays.asList(
                nm.getNotificationChannel("default_channel").getId(), nm.getNotificationChannel("default_channel_muted").getId()));
        assertEquals("com.android.mms", prefs.getString("default_sms_app"));
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertTrue(alarm.getTriggerAtMs() >= now + 60000);
        // Sending the alarm's PendingIntent runs what the alarm would, posting the notification.
        alarm.operation.send();
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals("Unlock", n.extras.getString(Notification.EXTRA_TITLE));

        // The content intent carries a back stack; its last intent is the screen the tap lands on.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        Intent open = stack[stack.length - 1];
        ChatListActivity a = Robolectric.buildActivity(ChatListActivity.class, open).setup().get();
        // That screen starts UnlockFeaturesActivity for a result; RESULT_OK from it leads on to
        // StickersActivity.
        Intent unlock = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(UnlockFeaturesActivity.class.getName(), unlock.getComponent().getClassName());
        shadowOf(a).receiveResult(unlock, Activity.RESULT_OK, null);
        assertEquals(StickersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
