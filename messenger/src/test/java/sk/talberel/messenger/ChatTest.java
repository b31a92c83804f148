/*
 * Drives ChatActivity under Robolectric against the stub server and a fresh SMS store, to check
 * three things: how a conversation is shown, how a message goes out (as a free server message or
 * as a real SMS), and how mute and delete act. setUp installs the store, grants READ_SMS and saves
 * the device's own number before each test. Helpers open the chat, type and send, and lay out the
 * message list so that bubbles exist as views. Most checks wait with until for background work,
 * then compare pipe-joined rows from messages() for the app database and sms.rows() for the SMS
 * store.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.room.ContactEntity;
import sk.talberel.messenger.room.MessageEntity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.messages;
import static sk.talberel.messenger.SmsStore.until;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * Tests add to and remove from server.registered to decide whom the server accepts, and read
     * server.messages to see what it kept per address.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * ME is saved as the device's own number in setUp and comes back as the from field of a free
     * message.
     */
    private static final String ANN = "+421900000001", BOB = "+421900000002", ME = "+421900000009";
    private final Application app = RuntimeEnvironment.getApplication();
    private SmsStore sms;

    @Before
    public void setUp() {
        // A new store for each test; sms.add and sms.rows act on this instance.
        sms = SmsStore.install();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS);
        AppPreferences.getInstance().setString("my_phone_number", ME);
        // Clears the last sent params, so that assertNull on them reflects only sends made in this
        // test.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
    }

    /**
     * Makes this app the default SMS package; the tests below send real SMS and mark store rows
     * read only after this call.
     */
    private void beDefault() {
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
    }

    /**
     * sendSms fills the send_sms extra, which puts the chat in SMS mode when true.
     */
    private ChatActivity open(boolean sendSms) {
        Intent intent = new Intent(app, ChatActivity.class).putExtra("address", ANN).putExtra("send_sms", sendSms);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // the network receiver hears of the connection, as from the sticky broadcast on a device
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return a;
    }

    /**
     * Types into the input and clicks send, as a user would; after a successful free send the
     * input is expected to be empty.
     */
    private static void send(ChatActivity a, String text) {
        ((EditText) a.findViewById(R.id.message)).setText(text);
        a.findViewById(R.id.send_message).performClick();
    }

    /**
     * Text under the send button: R.string.free once the recipient is confirmed registered,
     * R.string.sms otherwise.
     */
    private static String label(Activity a) {
        return ((TextView) a.findViewById(R.id.send_message_text)).getText().toString();
    }

    private static RecyclerView list(Activity a) {
        return a.findViewById(R.id.recycler_chat_messages);
    }

    /**
     * The RecyclerView binds rows only after a measure and a layout, here in a 480 by 800 box;
     * findViewByPosition returns null for a position that is not laid out.
     */
    private static View bubble(Activity a, int position) {
        RecyclerView list = list(a);
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The latest dialog is taken to be the delete confirmation shown after a long press.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    // default SMS app: the address's messages from the database, newest at the bottom, all marked read
    @Test
    public void showsConversationAndMarksRead() throws Exception {
        beDefault();
        // Added unread (read 0), so the last check can see the chat mark the SMS store row read
        // too.
        sms.add(ANN, "hi", 1000, 0, 1);
        // Two rows for ANN and one for BOB; BOB's row must neither be listed nor marked read.
        SmsStore.store(new MessageEntity(0, 0, 1, ANN, "hi", 1000, 1, 0), new MessageEntity(0, 0, 2, ANN, "yo", 2000, 0, 1),
                new MessageEntity(0, 0, 3, BOB, "other", 3000, 1, 0));
        ChatActivity a = open(false);
        until(() -> list(a).getAdapter().getItemCount() == 2);
        // Position 0 holds yo, the newer of the two, so the adapter order starts from the newest
        // message.
        assertEquals("yo", ((TextView) bubble(a, 0).findViewById(R.id.body)).getText().toString());
        assertEquals(ANN, String.valueOf(a.getSupportActionBar().getTitle()));
        // Marking read runs in the background; only ANN's two rows must end in 1, while the row
        // still ending in 0 is expected to be BOB's.
        until(() -> messages().get(2).endsWith("|1") && messages().get(1).endsWith("|1"));
        assertTrue(messages().get(0).endsWith("|0"));
        // The row was added with read 0 and now reads 1.
        assertEquals(ANN + "|hi|1|1", sms.rows().get(0));
    }

    // registered recipient: the free message goes to the server and is kept with the server's id
    @Test
    public void sendsFreeMessageToRegistered() throws Exception {
        rule.server.registered.add(ANN);
        ChatActivity a = open(false);
        // Sending before the label turns free would not exercise the server path.
        until(() -> label(a).equals(a.getString(R.string.free)));
        send(a, "hello");
        until(() -> messages().size() == 1);
        List<JSONObject> kept = rule.server.messages.get(ANN);
        assertEquals("hello", kept.get(0).getString("body"));
        assertEquals(ME, kept.get(0).getString("from"));
        // The third field is the server's id; the SMS id that follows stays 0, since no SMS was
        // written.
        assertEquals(ANN + "|hello|" + kept.get(0).getInt("id") + "|0|0|1", messages().get(0));
        assertEquals("", ((EditText) a.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    // the server refuses (recipient no longer registered): nothing is kept
    @Test
    public void serverErrorKeepsNothing() throws Exception {
        rule.server.registered.add(ANN);
        ChatActivity a = open(false);
        until(() -> label(a).equals(a.getString(R.string.free)));
        // The label still says free, so the chat sends to the server, which now refuses ANN.
        rule.server.registered.remove(ANN);
        send(a, "lost");
        // With no change to wait for, a fixed sleep gives background work time before checking
        // that nothing was kept.
        Thread.sleep(500);
        until(() -> true);
        assertEquals(0, messages().size());
        assertNull(rule.server.messages.get(ANN));
    }

    // default SMS app and an unregistered recipient: a real SMS, kept in the SMS store and the database
    @Test
    public void sendsSmsAsDefault() throws Exception {
        beDefault();
        ChatActivity a = open(false);
        send(a, "by sms");
        until(() -> messages().size() == 1);
        assertEquals(ANN, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("by sms", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        // This store row's id, 1, reappears as the SMS id in the database row below, with server
        // id 0.
        assertEquals(Collections.singletonList(ANN + "|by sms|1|0"), sms.rows());
        assertEquals(ANN + "|by sms|0|1|0|1", messages().get(0));

        // a text longer than one SMS goes in parts, and is kept whole
        String longText = new String(new char[200]).replace('\0', 'x');
        send(a, longText);
        until(() -> messages().size() == 2);
        // 200 characters go out as 153 plus 47, and the database row keeps the whole text.
        assertEquals(Arrays.asList(longText.substring(0, 153), longText.substring(153)),
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams().getParts());
    }

    // not the default SMS app: SMS mode asks to become it, and nothing is sent either way
    @Test
    public void notDefaultSendsNoSms() throws Exception {
        ChatActivity a = open(true);
        send(a, "text");
        // In SMS mode the send only shows the set-as-default toast.
        assertEquals(a.getString(R.string.set_as_default), ShadowToast.getTextOfLatestToast());
        // A second chat without SMS mode: ANN is not registered here, so the button shows the sms
        // label, yet the send still does nothing.
        ChatActivity b = open(false);
        send(b, "text");
        Thread.sleep(500);
        until(() -> true);
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertEquals(0, messages().size());
        assertEquals(a.getString(R.string.sms), label(b));
    }

    // a registered contact the server can't confirm, after the invite was shown and closed: the
    // no-internet dialog's button checks again and closes, and no invite is offered
    @Test
    public void noInternetRetryAfterAnInvite() throws Exception {
        // ANN is stored as registered, but the stub server's registered set is empty in this test.
        ContactsTest.store(new ContactEntity(1, "Ann", "content://com.android.contacts/contacts/1", ANN, 0, 1, 0));
        Intent intent = new Intent(app, ChatActivity.class).putExtra("address", ANN).putExtra("selected_sticker", "laugh_1");
        // Built directly rather than through open, so no connectivity broadcast is sent.
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        // The latest dialog after setup is expected to be the invite; not now closes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_not_now).performClick();
        Thread.sleep(300);
        until(() -> true);
        // Asking for SMS mode from the menu brings up the no-internet dialog.
        shadowOf(a).clickMenuItem(R.id.send_sms);
        Dialog noInternet = ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.no_internet), ((TextView) noInternet.findViewById(R.id.title)).getText().toString());
        noInternet.findViewById(R.id.button_primary).performClick();
        assertFalse(noInternet.isShowing());
        // The primary button only closes the dialog; no activity, such as an invite share, is
        // started.
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    // mute from the menu, then unmute: the muted list and the bubbles' icon follow
    @Test
    public void mutesAndUnmutes() throws Exception {
        beDefault();
        SmsStore.store(new MessageEntity(0, 0, 1, ANN, "hi", 1000, 1, 0));
        ChatActivity a = open(false);
        until(() -> list(a).getAdapter().getItemCount() == 1);
        shadowOf(a).clickMenuItem(R.id.mute);
        // Mute adds the address to the muted_addresses JSON array in preferences; unmute leaves
        // the array empty rather than removing the key.
        assertEquals(ANN, AppPreferences.getInstance().getJSONArray("muted_addresses").getString(0));
        // bubble lays the list out again, so the icon reflects the rebind after the change.
        assertEquals(View.VISIBLE, bubble(a, 0).findViewById(R.id.mute).getVisibility());
        shadowOf(a).clickMenuItem(R.id.mute);
        assertEquals(0, AppPreferences.getInstance().getJSONArray("muted_addresses").length());
        assertEquals(View.INVISIBLE, bubble(a, 0).findViewById(R.id.mute).getVisibility());
    }

    // long-press deletes: an SMS from the store, a free message on the server; both from the database
    @Test
    public void deletesSmsAndFreeMessage() throws Exception {
        beDefault();
        // The id that add returns is used as the database row's SMS id, so that the two rows can
        // be matched.
        long smsId = sms.add(ANN, "sms one", 1000, 1, 1);
        // The server holds one free message with id 7, the same as the server id of the second
        // database row.
        rule.server.messages.put(ANN, new ArrayList<>(Arrays.asList(new JSONObject().put("id", 7).put("address", ANN).put("from", ME))));
        SmsStore.store(new MessageEntity(0, 0, (int) smsId, ANN, "sms one", 1000, 1, 1), new MessageEntity(0, 7, 0, ANN, "free one", 2000, 0, 1));
        ChatActivity a = open(false);
        until(() -> list(a).getAdapter().getItemCount() == 2);

        // Position 1 is the older SMS, since position 0 is the newest.
        bubble(a, 1).performLongClick();
        confirm();
        // Deleting the SMS removes it from both the database and the SMS store.
        until(() -> messages().size() == 1 && sms.rows().isEmpty());
        bubble(a, 0).performLongClick();
        confirm();
        // The free message leaves the database and the server's list for ANN.
        until(() -> messages().isEmpty() && rule.server.messages.get(ANN).isEmpty());
    }
}
