/*
 * Checks how the app takes in messages: SMS delivered by broadcast, free messages and other events
 * pushed to the Firebase messaging service, and send results handed to listeners by the sent
 * receivers and SmsMmsManager. setUp installs a fresh SMS store and creates the notification
 * groups and channels, as after the app's first start. Tests then read posted notifications
 * through the shadow NotificationManager. pdu builds a raw SMS, so that deliver can broadcast
 * SMS_DELIVER as the platform would; push turns key and value pairs into a MESSAGING_EVENT intent
 * and starts the service with it.
 */
package sk.talberel.messenger;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.provider.Telephony;
import android.telephony.SmsManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephony;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sk.talberel.messenger.activities.ContactDetailActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.NotificationUtils;
import sk.talberel.messenger.helpers.SmsMmsManager;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.services.MMSBroadcastReceiver;
import sk.talberel.messenger.services.MmsSentReceiver;
import sk.talberel.messenger.services.MyFirebaseMessagingService;
import sk.talberel.messenger.services.SMSBroadcastReceiver;
import sk.talberel.messenger.services.SmsSentReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.messages;
import static sk.talberel.messenger.SmsStore.until;

@RunWith(RobolectricTestRunner.class)
public class IncomingTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private static final String ANN = "+421900000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);
    private SmsStore sms;

    @Before
    public void setUp() {
        sms = SmsStore.install();
        // as after the first start; Robolectric's channel group list is immutable, unlike a device's
        nm.createNotificationChannelGroup(new NotificationChannelGroup("default_group", "Default"));
        NotificationUtils.createGroupsAndChannels(new JSONArray());
    }

    /** An SMS-DELIVER PDU (3GPP) from an international number, its text in UCS-2. */
    static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The digits without the plus, padded with F when their count is odd, so they pair into
        // whole bytes; +421900000001 has 13 characters and 12 digits, so it gets no pad.
        String digits = from.substring(1) + (from.length() % 2 == 0 ? "F" : "");
        out.write(0);
        out.write(4);
        // The address length counts digits, not bytes: 12 for ANN.
        out.write(from.length() - 1);
        out.write(0x91);
        // Each pair is written in swapped order: the digits 4 and 2 become the byte 0x24.
        for (int i = 0; i < digits.length(); i += 2)
            out.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        byte[] rest = {0, 8, 0x52, 0x21, (byte) 0x81, 0x21, 0x43, 0, 0};
        out.write(rest, 0, rest.length);
        // The text as UCS-2 big-endian bytes after a one-byte length; hello there, 11 characters,
        // gives 22. write keeps only the low 8 bits, so the length is right for texts of up to 127
        // characters.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        out.write(body.length);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private void deliver(String text) {
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)
                .putExtra("pdus", new Object[]{pdu(ANN, text)}).putExtra("format", "3gpp");
        app.sendBroadcast(intent);
    }

    private List<Notification> notifications() {
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Extras come in alternating key and value order; an odd count throws on the last key.
     * startCommand hands the intent to the service's command handling.
     */
    private void push(String... extras) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < extras.length; i += 2)
            intent.putExtra(extras[i], extras[i + 1]);
        Robolectric.buildService(MyFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    /**
     * The first receiver the manifest declares for the intent; an intent matched by none throws
     * here.
     */
    private static String receiver(Intent intent) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryBroadcastReceivers(intent, 0);
        return found.get(0).activityInfo.name;
    }

    // SMS_DELIVER and WAP_PUSH_DELIVER reach the app's declared receivers
    @Test
    public void receiversAreDeclared() {
        assertEquals(SMSBroadcastReceiver.class.getName(), receiver(new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION)));
        // The MMS push is matched only when the WAP MMS MIME type is set.
        Intent mms = new Intent(Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION).setType("application/vnd.wap.mms-message");
        assertEquals(MMSBroadcastReceiver.class.getName(), receiver(mms));
    }

    // default SMS app: an incoming SMS goes into the SMS store and the database, then is notified
    @Test
    public void incomingSmsStoredAndNotified() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        deliver("hello there");
        until(() -> messages().size() == 1);
        // The same text is in the SMS store and in the database, where the SMS id 1 matches the
        // store row.
        assertEquals(ANN + "|hello there|0|1", sms.rows().get(0));
        assertEquals(ANN + "|hello there|0|1|1|0", messages().get(0));
        Notification n = notifications().get(0);
        assertEquals(ANN, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hello there", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("default_channel", n.getChannelId());
        // The content intent holds several intents; the one at index 1 opens the chat for ANN.
        assertEquals(ANN, shadowOf(n.contentIntent).getSavedIntents()[1].getStringExtra("address"));
    }

    // muted: a silent notification; notifications off: none; not the default SMS app: nothing at all
    @Test
    public void mutedOffAndNotDefault() throws Exception {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        AppPreferences.getInstance().setJSONArray("muted_addresses", new JSONArray().put(ANN));
        deliver("muted");
        until(() -> messages().size() == 1);
        // A muted address still gets a notification, but on the muted channel.
        assertEquals("default_channel_muted", notifications().get(0).getChannelId());

        // Cleared so that the count below sees only the next delivery.
        nm.cancelAll();
        AppPreferences.getInstance().setBoolean("notifications", false);
        deliver("quiet");
        until(() -> messages().size() == 2);
        // With notifications off, the message is stored but nothing is posted.
        assertEquals(0, notifications().size());

        // Another package is now default, so the next delivery must change neither the database
        // nor the store.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage("com.android.mms");
        deliver("not mine");
        Thread.sleep(300);
        until(() -> true);
        assertEquals(2, messages().size());
        assertEquals(2, sms.rows().size());
    }

    // push: a free message is kept and notified
    @Test
    public void pushFreeMessage() throws Exception {
        push("type", "free_message", "id", "12", "address", ANN, "body", "free hi", "date", "1000");
        until(() -> messages().size() == 1);
        // Server id 12 in the third field and no SMS id, since a pushed message never enters the
        // SMS store.
        assertEquals(ANN + "|free hi|12|0|1|0", messages().get(0));
        assertEquals("free hi", notifications().get(0).extras.getString(Notification.EXTRA_TEXT));

        // a second sender: each notification opens its own sender's chat
        push("type", "free_message", "id", "13", "address", "+421900000002", "body", "free yo", "date", "2000");
        until(() -> notifications().size() == 2);
        // The last saved intent of each notification opens the chat whose address equals its
        // title.
        for (Notification n : notifications()) {
            Intent[] opened = shadowOf(n.contentIntent).getSavedIntents();
            assertEquals(n.extras.getString(Notification.EXTRA_TITLE), opened[opened.length - 1].getStringExtra("address"));
        }
    }

    // a contact muted in its detail screen gets a silent notification, as one muted in its chat
    @Test
    public void mutedInContactDetail() throws Exception {
        ContactsTest.store(new ContactEntity(1, "Ann", "content://com.android.contacts/contacts/1", ANN, 0, 1, 0));
        ContactDetailActivity d = ContactsTest.detail(new Intent().putExtra("address", ANN));
        until(() -> !ContactsTest.text(d, R.id.mute).isEmpty());
        // Muting in the detail screen; the push that follows must land on the muted channel, as
        // when muted in the chat.
        d.findViewById(R.id.mute).performClick();
        push("type", "free_message", "id", "12", "address", ANN, "body", "free hi", "date", "1000");
        until(() -> messages().size() == 1);
        assertEquals("default_channel_muted", notifications().get(0).getChannelId());
    }

    // push: new stickers, a friend registered, a new token
    @Test
    public void pushStickersFriendAndToken() throws Exception {
        AppPreferences prefs = AppPreferences.getInstance();
        // Set to true first, so that the check below shows the push reset it.
        prefs.setBoolean("stickers_downloaded", true);
        push("type", "new_stickers", "title", "New stickers", "message", "Try them");
        assertEquals("New stickers", notifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // The read defaults to true, so false here means a stored false.
        assertEquals(false, prefs.getBoolean("stickers_downloaded", true));

        // The message is a format string; its %s is filled with phone_number.
        push("type", "friend_registered", "title", "Friend", "message", "%s joined", "phone_number", ANN);
        Notification n = shadowOf(nm).getNotification(0);
        assertEquals(ANN + " joined", n.extras.getString(Notification.EXTRA_TEXT));
        // The last saved intent opens the contact's detail for ANN.
        Intent detail = shadowOf(n.contentIntent).getSavedIntents()[shadowOf(n.contentIntent).getSavedIntents().length - 1];
        assertEquals(ANN, detail.getStringExtra("address"));

        Intent token = new Intent(FirebaseMessagingService.NEW_TOKEN).putExtra("token", "t-1");
        // Start id 2, a new command on a new service instance; the service saves the token as
        // push_token.
        Robolectric.buildService(MyFirebaseMessagingService.class, token).create().startCommand(0, 2);
        assertEquals("t-1", prefs.getString("push_token"));
    }

    // sent status: each receiver hands a successful send's id to its listener
    @Test
    public void sentStatusReachesListeners() throws Exception {
        List<Object> heard = new ArrayList<>();
        // The listener receives the result code; the sent intent is then fired by hand with
        // RESULT_OK, as the platform would fire it.
        SmsMmsManager.sendSMS(app, ANN, "out", heard::add);
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, Activity.RESULT_OK, null);
        until(() -> heard.size() == 1);
        assertEquals(Activity.RESULT_OK, heard.get(0));

        SmsSentReceiver smsSent = new SmsSentReceiver(new SmsSentReceiver.SmsSentListener() {
            public void onSuccess(int id) { heard.add("sms " + id); }
            public void onError(Exception e) { heard.add(e); }
        });
        MmsSentReceiver mmsSent = new MmsSentReceiver(new MmsSentReceiver.MmsSentListener() {
            public void onSuccess(int id) { heard.add("mms " + id); }
            public void onError(Exception e) { heard.add(e); }
        });
        // Registered on test actions, so that the broadcasts below reach only these two receivers.
        app.registerReceiver(smsSent, new IntentFilter("test.SMS_SENT"));
        app.registerReceiver(mmsSent, new IntentFilter("test.MMS_SENT"));
        // A real store row whose id goes into message_uri; the SMS listener is expected to hear
        // that id.
        long id = sms.add(ANN, "out", 1000, 1, 4);
        // The initial result code RESULT_OK of the ordered broadcast is the outcome the receiver
        // reads.
        app.sendOrderedBroadcast(new Intent("test.SMS_SENT").putExtra("message_uri", "content://sms/" + id), null, null, null, Activity.RESULT_OK, null, null);
        // The MMS listener is expected to hear 9, the last segment of content_uri.
        app.sendOrderedBroadcast(new Intent("test.MMS_SENT").putExtra("content_uri", "content://mms/9")
                .putExtra("file_path", app.getCacheDir() + "/mms"), null, null, null, Activity.RESULT_OK, null, null);
        // Three entries: the code from sendSMS and one from each receiver.
        until(() -> heard.size() == 3);
        assertTrue(heard.contains("sms " + id));
        assertTrue(heard.contains("mms 9"));
    }

    // two sends before either result, a failed one among them, and a long text: each listener hears
    // its own send's result, failures included, and the long text goes as parts
    @Test
    public void eachSendHearsItsOwnResultFailuresToo() throws Exception {
        List<Object> first = new ArrayList<>(), second = new ArrayList<>(), failed = new ArrayList<>();
        SmsMmsManager.sendSMS(app, ANN, "one", first::add);
        // Kept so that it can be fired after the second send's result; each send must carry its
        // own sent intent.
        PendingIntent one = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
        SmsMmsManager.sendSMS(app, "+421900000002", "two", second::add);
        // The second send fails first, and only its own listener hears the error code.
        shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent().send(app, SmsManager.RESULT_ERROR_RADIO_OFF, null);
        until(() -> second.size() == 1);
        one.send(app, Activity.RESULT_OK, null);
        until(() -> first.size() == 1);
        assertEquals(Arrays.asList(Activity.RESULT_OK), first);
        assertEquals(Arrays.asList(SmsManager.RESULT_ERROR_RADIO_OFF), second);

        // Appends the 10-character piece until 200 characters, enough for two parts.
        StringBuilder longText = new StringBuilder();
        while (longText.length() < 200)
            longText.append("long text ");
        SmsMmsManager.sendSMS(app, ANN, longText.toString(), first::add);
        assertEquals(2, shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts().size());

        app.registerReceiver(new SmsSentReceiver(new SmsSentReceiver.SmsSentListener() {
            public void onSuccess(int id) { failed.add(id); }
            public void onError(Exception e) { failed.add("sms failed"); }
        }), new IntentFilter("test.SMS_SENT"));
        app.registerReceiver(new MmsSentReceiver(new MmsSentReceiver.MmsSentListener() {
            public void onSuccess(int id) { failed.add(id); }
            public void onError(Exception e) { failed.add("mms failed"); }
        }), new IntentFilter("test.MMS_SENT"));
        // Without URI extras and with failing result codes, both receivers report an error instead
        // of an id.
        app.sendOrderedBroadcast(new Intent("test.SMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_NO_SERVICE, null, null);
        app.sendOrderedBroadcast(new Intent("test.MMS_SENT"), null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        until(() -> failed.size() == 2);
        assertTrue(failed.contains("sms failed") && failed.contains("mms failed"));
    }
}
