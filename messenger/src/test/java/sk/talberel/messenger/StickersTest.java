/*
 * Drives StickersActivity under Robolectric against the stub server that StubServerRule starts for
 * each test, covering the sticker download, the sticker grid, picking a sticker and sending a
 * sticker message. Every test sets the static StickersActivity.fromChatActivity and then calls
 * start, which replaces the shared controller field with a freshly built activity. The helpers
 * screen, download, pick and send all act on whatever fragment currently sits in
 * R.id.fragment_container. downloaded() seeds the preferences directly so a test can skip the
 * network download, and waitFor polls the main looper while work on other threads finishes.
 */
package sk.talberel.messenger;

import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import sk.talberel.messenger.activities.ChatActivity;
import sk.talberel.messenger.activities.ContactsActivity;
import sk.talberel.messenger.activities.StickersActivity;
import sk.talberel.messenger.activities.UnlockFeaturesActivity;
import sk.talberel.messenger.fragments.DownloadingStickersFragment;
import sk.talberel.messenger.fragments.StickerMessageFragment;
import sk.talberel.messenger.fragments.StickersFragment;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.helpers.Helper;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.messages;
import static sk.talberel.messenger.SmsStore.until;

/** Live stickers: download, pick and send, through StickersActivity and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    /**
     * Recipient address; the stub server keys the messages it receives by it, and it must come
     * back unchanged as the address extra of the started ChatActivity.
     */
    private static final String FRIEND = "+421900000002";

    /**
     * The rule starts a new stub server for each test and resets static state such as the
     * preferences singleton, so stored stickers never leak between tests.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Replaced on every start call; screen, pick and send always work on the latest activity.
     */
    private ActivityController<StickersActivity> controller;

    @Before
    public void setUp() {
        // as after the first start; Robolectric's channel group list is immutable, unlike a device's
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // Only the groups are created here; the per-sticker channel checked later, such as
        // "hello", must come from the download itself.
        notifications.createNotificationChannelGroup(new NotificationChannelGroup("default_group", "Default"));
        notifications.createNotificationChannelGroup(new NotificationChannelGroup("stickers_group", "Live stickers"));
    }

    @Test
    public void downloadSavesFilesAndChannelsThenShowsGrid() throws Exception {
        // The flag is static and the rule does not reset it, so every test sets it before start,
        // or a value left by an earlier test would choose the flow.
        StickersActivity.fromChatActivity = false;
        start(new Intent());
        download();
        waitFor(() -> screen() instanceof StickersFragment);

        assertTrue(AppPreferences.getInstance().getBoolean("stickers_downloaded"));
        // Three stored entries, matching the three grid items asserted below.
        assertEquals(3, AppPreferences.getInstance().getJSONArray("stickers").length());
        // Each sticker's image goes to the pictures directory and its sound to the notifications
        // directory; a length above zero shows bytes were written, not just an empty file created.
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "hello_1.png").length() > 0);
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "hello_1.wav").length() > 0);
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // The channel id is the sticker key, here "hello".
        assertNotNull(notifications.getNotificationChannel("hello"));
        RecyclerView grid = screen().getView().findViewById(R.id.recycler_view);
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void downloadFromChatOpensTheChat() throws Exception {
        StickersActivity.fromChatActivity = true;
        start(new Intent().putExtra("address", FRIEND));
        download();
        // Opened from a chat, the activity finishes after the download instead of waiting on the
        // grid fragment.
        waitFor(() -> controller.get().isFinishing());

        Intent chat = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra("address"));
    }

    @Test
    public void pickFromChatSendsStickerMessage() throws Exception {
        // Seeds the finished-download state so the grid shows at once without going to the server.
        downloaded();
        rule.server.registered.add(FRIEND);
        StickersActivity.fromChatActivity = true;
        start(new Intent().putExtra("address", FRIEND).putExtra("contact_is_registered", true));
        // Position 0 is the "hello" sticker, as the body asserted below shows.
        pick(0);
        send("Hi there", true);
        waitFor(() -> controller.get().isFinishing());

        List<JSONObject> sent = rule.server.messages.get(FRIEND);
        // The body is "!s:" + key + ":e!" + text, so key "hello" and text "Hi there" give
        // "!s:hello:e!Hi there".
        assertEquals("!s:hello:e!Hi there", sent.get(0).getString("body"));
        // The typed text is also kept per sticker key.
        assertEquals("Hi there", Helper.getStickerMessage("hello"));
        until(() -> !messages().isEmpty());
        // The stored SMS line begins with address, body and the id the server gave the message,
        // separated by "|".
        assertTrue(messages().get(0).startsWith(FRIEND + "|!s:hello:e!Hi there|" + sent.get(0).getInt("id") + "|"));
        Intent chat = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra("address"));
    }

    @Test
    public void pickFromDrawerGoesThroughContactPicker() throws Exception {
        downloaded();
        StickersActivity.fromChatActivity = false;
        start(new Intent());
        // Position 1 is "laugh"; with no chat behind it, the sticker goes to the contact picker as
        // the selected_sticker extra.
        pick(1);

        Intent picker = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ContactsActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals("laugh", picker.getStringExtra("selected_sticker"));

        // the picker comes back with the contact: the message screen for that sticker
        start(new Intent().putExtra("selected_sticker", "laugh").putExtra("address", FRIEND));
        assertTrue(screen() instanceof StickerMessageFragment);
        // The key is held in a static field, set from the selected_sticker extra.
        assertEquals("laugh", StickersActivity.stickerKey);
    }

    @Test
    public void serverErrorStoresNothing() throws Exception {
        // Set on the server's thread and read by waitFor on the test thread, hence an
        // AtomicBoolean.
        AtomicBoolean asked = new AtomicBoolean();
        rule.server.endpoint(StubServer.MESSENGER, "get-stickers", request -> {
            asked.set(true);
            throw new StubServer.Failure("500", "down");
        });
        StickersActivity.fromChatActivity = false;
        start(new Intent());
        download();
        waitFor(asked::get);
        // Five extra seconds of looper time let any delayed work run, so a late switch away from
        // the downloading screen would still fail the asserts below.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        assertTrue(screen() instanceof DownloadingStickersFragment);
        assertFalse(AppPreferences.getInstance().getBoolean("stickers_downloaded"));
        assertEquals(0, AppPreferences.getInstance().getJSONArray("stickers").length());
    }

    @Test
    public void missingFileIsSkipped() throws Exception {
        JSONArray list = new JSONArray(StubServer.data("stickers.json"));
        // The first sticker now names an image the stub server cannot serve.
        list.getJSONObject(0).put("image", "gone.png");
        JSONObject reply = new JSONObject().put("stickers", list);
        rule.server.endpoint(StubServer.MESSENGER, "get-stickers", request -> reply);
        StickersActivity.fromChatActivity = false;
        start(new Intent());
        download();
        waitFor(() -> screen() instanceof StickersFragment);

        assertFalse(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "gone.png").exists());
        // The same sticker's sound is still saved, so only the failing file is skipped.
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_NOTIFICATIONS), "hello_1.wav").exists());
        // Stickers after the failing one still download.
        assertTrue(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "laugh_1.png").exists());
    }

    @Test
    public void unregisteredContactGetsInvite() throws Exception {
        downloaded();
        StickersActivity.fromChatActivity = true;
        start(new Intent().putExtra("address", FRIEND).putExtra("contact_is_registered", false));
        pick(0);
        send("Hi", false);
        // Runs the click's posted work so the dialog is showing before it is checked.
        ShadowLooper.idleMainLooper();

        assertTrue(controller.get().dialog.isShowing());
        assertEquals(Integer.valueOf(1), controller.get().dialog.getType());
        // Null rather than an empty list: nothing was ever sent to this contact.
        assertNull(rule.server.messages.get(FRIEND));
    }

    @Test
    public void unverifiedDeviceIsSentToUnlock() throws Exception {
        downloaded();
        // Overrides the paired flag that downloaded() just set.
        AppPreferences.getInstance().setBoolean("device_paired", false);
        rule.server.registered.add(FRIEND);
        StickersActivity.fromChatActivity = true;
        start(new Intent().putExtra("address", FRIEND).putExtra("contact_is_registered", true));
        pick(0);
        send("Hi", false);

        Intent unlock = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(UnlockFeaturesActivity.class.getName(), unlock.getComponent().getClassName());
        assertNull(rule.server.messages.get(FRIEND));
    }

    /** The stickers as a finished download leaves them, on a verified device. */
    private void downloaded() throws Exception {
        // The same list the stub server serves, so keys and files match a real download.
        AppPreferences.getInstance().setJSONArray("stickers", new JSONArray(StubServer.data("stickers.json")));
        AppPreferences.getInstance().setBoolean("stickers_downloaded", true);
        AppPreferences.getInstance().setBoolean("device_paired", true);
        AppPreferences.getInstance().setString("my_phone_number", "+421900000001");
    }

    private void start(Intent intent) {
        // setClass makes every intent target StickersActivity; setup runs create, start and
        // resume.
        controller = Robolectric.buildActivity(StickersActivity.class, intent.setClass(context, StickersActivity.class)).setup();
    }

    private Fragment screen() {
        // Null until a fragment transaction has run.
        return controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Taps download; the ad stand-in fails to fill, so the download starts. */
    private void download() throws Exception {
        Button button = screen().getView().findViewById(R.id.download_button);
        button.performClick();
        // The button disables at once, before the download begins, which guards against a second
        // tap.
        assertFalse(button.isEnabled());
        waitFor(() -> screen() instanceof DownloadingStickersFragment);
    }

    private void pick(int position) {
        RecyclerView grid = screen().getView().findViewById(R.id.recycler_view);
        // findViewHolderForAdapterPosition returns null for an item not laid out; setup has laid
        // out the grid.
        grid.findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The system's network broadcast has the screen ask the server about the contact; then type and send. */
    private void send(String text, boolean registered) throws Exception {
        // Stands in for the network change the system sends; the screen reacts by asking the
        // server about the contact.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        if (registered)
            waitFor(() -> controller.get().canSendFreeMessage);
        ShadowLooper.idleMainLooper();
        ((EditText) screen().getView().findViewById(R.id.message)).setText(text);
        screen().getView().findViewById(R.id.send_message).performClick();
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 300 rounds, each advancing the looper by 100 ms and sleeping 20 ms of real time,
        // so roughly six seconds of wall time before giving up.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Checked once more so a timeout fails the test instead of passing silently.
        assertTrue(done.getAsBoolean());
    }
}
