/*
 * Robolectric tests drive the chat-head service and the mark-as-read, SMS and MMS receivers
 * directly, with the stub server, an SmsStore and a fake MMS provider behind them, and then check
 * stored messages, chat heads, notifications and opened activities. A shadow of TaskStackBuilder
 * keeps every intent a task stack starts in one static list, which setUp empties and opened()
 * takes from at its end, so each test sees only the screens it opened itself. The receivers store
 * messages off the calling thread, so the tests read the database on executor threads and poll
 * with until before asserting.
 */
package sk.talberel.messenger;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.TaskStackBuilder;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Telephony;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import fd.ChatUtils;
import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.models.Chat;
import sk.talberel.messenger.room.MessageEntity;
import sk.talberel.messenger.room.MessengerDatabase;
import sk.talberel.messenger.services.ChatBubbleService;
import sk.talberel.messenger.services.MmsReceivedReceiver;
import sk.talberel.messenger.services.NotificationBroadcastReceiver;
import sk.talberel.messenger.services.SMSBroadcastReceiver;
import sk.talberel.messenger.services.SmsBroadcastReceiver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.messages;
import static sk.talberel.messenger.SmsStore.until;

/** The Kotlin service and receivers of another version: chat heads, mark as read, SMS by explicit intent, MMS. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OtherServicesTest.StartedStack.class)
public class OtherServicesTest {

    /** Keeps the activities a task stack starts: Robolectric records no startActivities of SDK 35. */
    @Implements(TaskStackBuilder.class)
    public static class StartedStack {
        /**
         * Static, so every builder's shadow adds to this one list; it outlives a test, which is
         * why setUp clears it.
         */
        static final List<Intent> started = new ArrayList<>();
        /**
         * The shadowed builder itself, needed to read the intents it was given.
         */
        @RealObject
        private TaskStackBuilder real;

        /**
         * Replaces the real call: nothing is started, the whole stack is appended in its order, so
         * the last element is the top screen.
         */
        @Implementation
        protected void startActivities(Bundle options) {
            // Arrays.asList keeps the stack's order, which opened() relies on to take the top
            // screen from the end.
            started.addAll(java.util.Arrays.asList(real.getIntents()));
        }
    }

    /**
     * Takes out the newest started intent, or null when nothing was started since setUp or since
     * the last call; a null result is how a test shows that a tap opened nothing.
     */
    private static Intent opened() {
        return StartedStack.started.isEmpty() ? null : StartedStack.started.remove(StartedStack.started.size() - 1);
    }

    @Rule
    public StubServerRule rule = new StubServerRule();

    private static final String ANN = "+421900000001";
    private static final String BOB = "+421900000002";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private SmsStore sms;

    @Before
    public void setUp() {
        // A fresh SmsStore for each test, used by sms.add and sms.rows below.
        sms = SmsStore.install();
        StartedStack.started.clear();
        // The later notifications are posted on "default_channel"; the group is registered first,
        // then createGroupsAndChannels runs with an empty list.
        nm.createNotificationChannelGroup(new NotificationChannelGroup("default_group", "Default"));
        NotificationUtils.createGroupsAndChannels(new JSONArray());
    }

    /**
     * Only address and id are set, which is what the chat-head tests put into the app-wide
     * chatBubbles list.
     */
    private static Chat chat(String address, long id) {
        Chat chat = new Chat();
        chat.setAddress(address);
        chat.setId(id);
        return chat;
    }

    /**
     * Creates the service and runs one onStartCommand with start id 1; the controller lets a test
     * take the service or check whether it stopped itself.
     */
    private ServiceController<ChatBubbleService> bubble(String action, long chatId) {
        Intent intent = new Intent(app, ChatBubbleService.class).setAction(action).putExtra(ChatBubbleService.EXTRA_CHAT_ID, chatId);
        return Robolectric.buildService(ChatBubbleService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The newest view added to the shadowed window manager is taken as the chat head.
     */
    private static View head(ChatBubbleService service) {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1);
    }

    /**
     * The event has x equal to rawX and y fixed at 100; it is recycled after dispatch because
     * obtained events come from a pool.
     */
    private static void touch(View view, int action, float rawX, long time) {
        MotionEvent event = MotionEvent.obtain(0, time, action, rawX, 100, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    // the first waiting chat shows as a chat head counting all chats; a tap opens it and clears the list
    @Test
    public void chatHeadOpensFirstChat() {
        AndroidApp.getInstance().chatBubbles.add(chat(ANN, 1));
        AndroidApp.getInstance().chatBubbles.add(chat(BOB, 2));
        // ACTION_UPDATE_VIEWS with chat id 0 shows the first waiting chat, and its badge counts
        // both waiting chats, so it reads "2".
        ChatBubbleService service = bubble(ChatBubbleService.ACTION_UPDATE_VIEWS, 0).get();
        View head = head(service);
        assertEquals("2", ((TextView) head.findViewById(R.id.badge)).getText().toString());
        // the system's restart of the sticky service brings no intent
        service.onStartCommand(null, 0, 2);

        // The click opens ChatActivity for ANN, the first chat added, empties chatBubbles and
        // stops the service.
        head.performClick();
        Intent opened = opened();
        assertEquals(ChatActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ANN, opened.getStringExtra("address"));
        assertTrue(AndroidApp.getInstance().chatBubbles.isEmpty());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    // a new message shows only its chat; a chat not waiting stops the service
    @Test
    public void newMessageShowsItsChat() {
        AndroidApp.getInstance().chatBubbles.add(chat(ANN, 1));
        AndroidApp.getInstance().chatBubbles.add(chat(BOB, 2));
        // ACTION_NEW_MESSAGE with id 2 picks BOB's chat alone, so the badge counts 1.
        View head = head(bubble(ChatBubbleService.ACTION_NEW_MESSAGE, 2).get());
        assertEquals("1", ((TextView) head.findViewById(R.id.badge)).getText().toString());
        head.performClick();
        assertEquals(BOB, opened().getStringExtra("address"));

        // Id 3 matches no waiting chat, so the service stops itself at once.
        assertTrue(shadowOf(bubble(ChatBubbleService.ACTION_NEW_MESSAGE, 3).get()).isStoppedBySelf());
    }

    // a drag moves the head, the release snaps it to the nearer edge and keeps that place; the tap ending a drag opens nothing
    @Test
    public void dragSnapsToEdgeAndIsKept() {
        AndroidApp.getInstance().chatBubbles.add(chat(ANN, 1));
        ChatBubbleService service = bubble(ChatBubbleService.ACTION_UPDATE_VIEWS, 0).get();
        View head = head(service);
        // The drag starts 20 px inside the right edge, passes the middle and ends at x 10.
        int width = service.getSystemService(WindowManager.class).getCurrentWindowMetrics().getBounds().width();
        long t = SystemClock.uptimeMillis();
        touch(head, MotionEvent.ACTION_DOWN, width - 20, t);
        touch(head, MotionEvent.ACTION_MOVE, width / 2f, t + 100);
        touch(head, MotionEvent.ACTION_MOVE, 10, t + 200);
        // The release comes 1800 ms after the last move.
        touch(head, MotionEvent.ACTION_UP, 10, t + 2000);
        // A laid-out head is needed, else width minus 0 would make the position check below
        // meaningless.
        assertTrue(head.getWidth() > 0);
        assertEquals(width - head.getWidth(), AppPreferences.getBubblePosition().x);
        ConstraintLayout.LayoutParams badge = (ConstraintLayout.LayoutParams) head.findViewById(R.id.badge).getLayoutParams();
        assertEquals(ConstraintLayout.LayoutParams.PARENT_ID, badge.rightToRight);
        assertEquals(ConstraintLayout.LayoutParams.UNSET, badge.leftToLeft);

        // A click after the drag opens nothing and leaves the one waiting chat in place.
        head.performClick();
        assertNull(opened());
        assertEquals(1, AndroidApp.getInstance().chatBubbles.size());
    }

    /**
     * Room queries are run on a single-thread executor and awaited, since Room rejects database
     * access on the main thread by default.
     */
    private long storedChat(String address) throws Exception {
        return Executors.newSingleThreadExecutor().submit(() ->
                ChatUtils.findOrCreateChat(MessengerDatabase.getInstance(app), address).getId()).get();
    }

    /**
     * Sets action "mark_as_read" on the caller's intent and calls the receiver directly, without a
     * broadcast.
     */
    private void markAsRead(Intent extras) {
        new NotificationBroadcastReceiver().onReceive(app, extras.setAction("mark_as_read"));
    }

    // mark as read: the chat's SMS and stored messages are read, its chat head goes, its notification is cancelled
    @Test
    public void markAsReadFromNotification() throws Exception {
        sms.add(ANN, "hi", 1000, 0, 1);
        SmsStore.store(new MessageEntity(0, 0, 1, ANN, "hi", 1000, 1, 0), new MessageEntity(0, 0, 2, BOB, "yo", 900, 1, 0));
        // ANN's stored chat id goes into the extras; BOB's head gets id + 1, so only ANN's head
        // may be removed.
        long id = storedChat(ANN);
        AndroidApp.getInstance().chatBubbles.add(chat(ANN, id));
        AndroidApp.getInstance().chatBubbles.add(chat(BOB, id + 1));
        Notification n = new Notification.Builder(app, "default_channel").setSmallIcon(R.drawable.ic_notification).build();
        // Notification 7 is cancelled through the extras; notification 0 is the one the receiver
        // cancels when the intent has no extras.
        nm.notify(7, n);
        nm.notify(0, n);

        markAsRead(new Intent().putExtra("extra_phone_number", ANN).putExtra("extra_chat_id", id).putExtra("extra_notification_id", 7));
        // Polled, because the receiver updates rows asynchronously; ANN's stored row gains a
        // trailing 1 while BOB's row keeps its trailing 0.
        until(() -> messages().contains(ANN + "|hi|0|1|1|1"));
        assertEquals(ANN + "|hi|1|1", sms.rows().get(0));
        assertEquals(BOB + "|yo|0|2|1|0", messages().get(1));
        assertEquals(1, AndroidApp.getInstance().chatBubbles.size());
        assertNull(shadowOf(nm).getNotification(7));

        // without a chat id: no chat head goes, notification 0 is cancelled
        markAsRead(new Intent());
        assertEquals(1, AndroidApp.getInstance().chatBubbles.size());
        assertNull(shadowOf(nm).getNotification(0));
    }

    private void deliver(String text) {
        // One PDU built by IncomingTest.pdu, in "3gpp" format, as a delivered SMS brings it.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{IncomingTest.pdu(ANN, text)}).putExtra("format", "3gpp");
        // The receiver is called directly, because the manifest check at the end shows the
        // platform would not route this action to it.
        new SmsBroadcastReceiver().onReceive(app, intent);
    }

    // the Kotlin SMS receiver stores an SMS by its inbox id, writing it there when missing, and notifies; incoming SMS reach only the Java one
    @Test
    public void smsFoundInInboxIsStored() throws Exception {
        // The inbox row exists before delivery, so the receiver finds it and stores the message
        // with that row's id.
        long id = sms.add(ANN, "hello", 1000, 0, 1);
        deliver("hello");
        until(() -> messages().size() == 1);
        assertEquals(ANN + "|hello|0|" + id + "|1|0", messages().get(0));
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("hello", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // not in the inbox: it is written there, and stored with its own row's id
        deliver("other");
        until(() -> messages().size() == 2);
        // The new inbox row comes first in sms.rows, and the stored message takes id + 1, the id
        // of that new row.
        assertEquals(ANN + "|other|0|1", sms.rows().get(0));
        assertTrue(messages().contains(ANN + "|other|0|" + (id + 1) + "|1|0"));

        // The manifest has exactly one receiver for SMS_DELIVER, SMSBroadcastReceiver, so the
        // directly called SmsBroadcastReceiver never gets incoming SMS.
        List<?> receivers = app.getPackageManager().queryBroadcastReceivers(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION), 0);
        assertEquals(1, receivers.size());
        assertEquals(SMSBroadcastReceiver.class.getName(), ((android.content.pm.ResolveInfo) receivers.get(0)).activityInfo.name);
    }

    /**
     * Bytes served as the content of image part 12; the copied file must equal them byte for byte.
     */
    private static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};

    /** The device's MMS store: MMS 5 from ANN, a text part and an image part (12). */
    public static class MmsStore extends SmsStore.NoContacts {
        /**
         * Answers by path: no segments is the MMS table, "part" is the parts table, anything else
         * is the address table, which always gives ANN.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            List<String> path = uri.getPathSegments();
            if (path.isEmpty()) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "thread_id", "date", "msg_box", "read"});
                // Only a query whose first selection argument is "5" finds a row; ids 6 and -1 get
                // an empty cursor.
                if (args[0].equals("5"))
                    c.addRow(new Object[]{5, 1, 1000, 1, 0});
                return c;
            }
            if (path.get(0).equals("part")) {
                MatrixCursor c = new MatrixCursor(new String[]{"_id", "ct", "_data", "text"});
                c.addRow(new Object[]{"11", "text/plain", null, "see this"});
                c.addRow(new Object[]{"12", "image/png", "/data/part12", null});
                return c;
            }
            MatrixCursor c = new MatrixCursor(new String[]{"address"});
            c.addRow(new Object[]{ANN});
            return c;
        }
    }

    /**
     * Pairs each attachment's file name with its message's body through the message_id join, read
     * off the main thread.
     */
    private static List<String> attachments() throws Exception {
        return Executors.newSingleThreadExecutor().submit(() -> {
            List<String> rows = new ArrayList<>();
            try (Cursor c = MessengerDatabase.getInstance(RuntimeEnvironment.getApplication())
                    .query("SELECT a.file_name, m.body FROM attachment a JOIN message m ON m.id = a.message_id", null)) {
                while (c.moveToNext())
                    rows.add(c.getString(0) + "|" + c.getString(1));
            }
            return rows;
        }).get();
    }

    // a downloaded MMS is stored with its text and its image, which is kept in the app's files, and notified
    @Test
    public void receivedMmsStoredWithAttachment() throws Exception {
        Robolectric.setupContentProvider(MmsStore.class, "mms");
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://mms/part/12"), new ByteArrayInputStream(IMAGE));
        MmsReceivedReceiver receiver = new MmsReceivedReceiver();
        receiver.onMessageReceived(app, Uri.parse("content://mms/6"));
        receiver.onMessageReceived(app, Uri.parse("content://mms/-1"));
        // Ids 6 and -1 find no MMS row; the pause lets any background work run before checking
        // that nothing was stored.
        Thread.sleep(300);
        assertEquals(0, messages().size());

        receiver.onMessageReceived(app, Uri.parse("content://mms/5"));
        until(() -> attachments().size() == 1);
        assertEquals(ANN + "|see this|0|0|1|0", messages().get(0));
        // The file name is "mms_" followed by the part id, 12.
        assertEquals("mms_12|see this", attachments().get(0));
        // The image is copied under the app's external "Documents" files directory.
        assertArrayEquals(IMAGE, Files.readAllBytes(new File(app.getExternalFilesDir("Documents"), "mms_12").toPath()));
        until(() -> shadowOf(nm).getAllNotifications().size() == 1);
        assertEquals("see this", shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
