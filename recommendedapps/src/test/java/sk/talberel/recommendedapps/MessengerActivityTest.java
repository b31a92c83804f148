/*
 * Each test seeds installed apps and preferences, builds MessengerActivity and reads rows by child
 * index. Menu actions go through clickMenuItem followed by a main-looper idle, and the dialog
 * checked is the latest one shown. Some tests replace the app-data endpoint so that it fails or
 * sends an empty object.
 */
package sk.talberel.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.recommendedapps.StubServerRule.await;
import static sk.talberel.recommendedapps.StubServerRule.install;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import sk.talberel.recommendedapps.activities.MessengerActivity;
import sk.talberel.recommendedapps.helpers.AppPreferences;
import stubserver.StubServer;

/** The launcher: the list of installed messengers, opening one, the menu. */
@RunWith(RobolectricTestRunner.class)
public class MessengerActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    private MessengerActivity start(int rows) throws InterruptedException {
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        // Both counts are needed: text() reads laid-out children, and the adapter can report rows
        // before the RecyclerView has added them as children.
        await(() -> list(activity).getAdapter().getItemCount() == rows && list(activity).getChildCount() == rows);
        return activity;
    }

    private static RecyclerView list(MessengerActivity activity) {
        return activity.findViewById(R.id.app_list);
    }

    private static String text(MessengerActivity activity, int row, int id) {
        // Throws NullPointerException for a row that has not been laid out, so call it only after
        // start or await.
        return ((TextView) list(activity).getChildAt(row).findViewById(id)).getText().toString();
    }

    private static AppPreferences prefs() {
        return AppPreferences.getInstance();
    }

    @Test
    public void listsInstalledMessengersByUseWithTheServersPackageLists() throws Exception {
        install("com.whatsapp", "WhatsApp");
        install("org.telegram.messenger", "Telegram");
        install("com.discord", "Discord");          // the server's yourApp
        install("im.vector.app", "Element");        // one of the server's recommended apps
        install("com.facebook.katana", "Facebook"); // built in, but the server's ignoredApp
        install("com.example.notes", "Notes");
        prefs().setString("usageList", "{\"org.telegram.messenger\":2}");
        prefs().setString("last_used_org.telegram.messenger", "2024-01-01 10:00");

        MessengerActivity activity = start(4);

        // Telegram comes first with its stored count of 2. The rest, all at 0 uses, must follow as
        // Discord, Element, WhatsApp.
        String[] names = {"Telegram", "Discord", "Element", "WhatsApp"};
        for (int i = 0; i < 4; i++)
            assertEquals(names[i], text(activity, i, R.id.messenger_label));
        assertEquals("2", text(activity, 0, R.id.count));
        // The row shows last_used_<package> as stored. An app with no such key shows an empty
        // string.
        assertEquals("2024-01-01 10:00", text(activity, 0, R.id.last_used));
        assertEquals("0", text(activity, 1, R.id.count));
        assertEquals("", text(activity, 1, R.id.last_used));
    }

    @Test
    public void tappingAMessengerOpensItAndCountsTheUse() throws Exception {
        install("com.whatsapp", "WhatsApp");
        MessengerActivity activity = start(1);

        // The tap first shows the opening overlay, with an ordinal taken from the new count ("1st"
        // for the first use). The launch is checked only after two seconds of looper time.
        list(activity).getChildAt(0).performClick();
        View opening = activity.findViewById(R.id.opening);
        assertEquals(View.VISIBLE, opening.getVisibility());
        assertEquals("Opening your messenger for the 1st time…", ((TextView) activity.findViewById(R.id.opening_text)).getText().toString());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);

        Intent launched = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp", launched.getComponent().getPackageName());
        // After the launch, the count is stored and the overlay is hidden. The row's count and
        // last-used text refresh later, hence the await.
        assertEquals("{\"com.whatsapp\":1}", prefs().getString("usageList"));
        assertEquals(View.GONE, opening.getVisibility());
        await(() -> text(activity, 0, R.id.count).equals("1"));
        assertEquals(prefs().getString("last_used_com.whatsapp"), text(activity, 0, R.id.last_used));
    }

    @Test
    public void adsNeverFillAndTheAppOpensAnyway() throws Exception {
        install("com.whatsapp", "WhatsApp");
        prefs().setInt("ad_count", 2); // the server's adFrequency is 3: this tap is due for an ad
        MessengerActivity activity = start(1);

        list(activity).getChildAt(0).performClick();
        // The counter resets to 0 on the tap that is due an ad. No ad ever loads, yet the app must
        // open within eight seconds of looper time, and the progress view must be gone.
        assertEquals(0, prefs().getInt("ad_count"));
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
    }

    private static Dialog menu(MessengerActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        // Idles the main looper so that any work posted by the menu click has run before the
        // latest dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the platform message TextView, where the dialog's message text is shown.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void aboutShowsTheAboutText() throws Exception {
        MessengerActivity activity = start(0);
        assertEquals(activity.getString(R.string.about_text), message(menu(activity, R.id.action_about)));
    }

    @Test
    public void suggestingAnAppSendsItToTheServer() throws Exception {
        MessengerActivity activity = start(0);
        AlertDialog dialog = (AlertDialog) menu(activity, R.id.action_add_app);
        // The text field is found by type: the first EditText met in a depth-first walk of the
        // dialog window.
        find(dialog.getWindow().getDecorView(), EditText.class).setText("Wire");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Waits until the stub server has recorded the guess, then expects the thank-you message
        // in the newest dialog.
        await(() -> rule.server.appGuesses.contains("Wire"));
        assertEquals(activity.getString(R.string.thank), message(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void resetSetsAllCountsToZero() throws Exception {
        install("com.whatsapp", "WhatsApp");
        prefs().setString("usageList", "{\"com.whatsapp\":5}");
        MessengerActivity activity = start(1);
        assertEquals("5", text(activity, 0, R.id.count));

        ((AlertDialog) menu(activity, R.id.action_reset)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming reset stores usageList as an empty object. The row refreshes to 0 only later,
        // hence the await.
        await(() -> text(activity, 0, R.id.count).equals("0"));
        assertEquals("{}", prefs().getString("usageList"));
    }

    @Test
    public void aServerErrorKeepsTheStoredSettings() throws Exception {
        AtomicBoolean asked = new AtomicBoolean();
        rule.server.endpoint(StubServerRule.APP, "app-data", request -> {
            asked.set(true);
            throw new StubServer.Failure("500", "down");
        });
        install("com.whatsapp", "WhatsApp");
        install("com.discord", "Discord");
        prefs().setString("recommendedApp", "[]"); // from an earlier day's answer

        MessengerActivity activity = start(1);
        // The sleep and the idle give the app time to handle the failed request before the checks.
        await(asked::get);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getChildCount());
        assertEquals(0, prefs().getLong("lastUpdate")); // asked again on the next start
        // yourApp was never stored, so getString gives its empty default. With one row only,
        // Discord is not listed without the server's list.
        assertEquals("", prefs().getString("yourApp"));
    }

    @Test
    public void listsInstalledMessengersWhenTheServerSendsNoRecommendedList() throws Exception {
        rule.server.endpoint(StubServerRule.APP, "app-data", request -> new JSONObject());
        install("com.whatsapp", "WhatsApp");

        // Built directly instead of with start, because the wait here is first on lastUpdate and
        // then on the row appearing.
        MessengerActivity activity = Robolectric.buildActivity(MessengerActivity.class).setup().get();
        await(() -> prefs().getLong("lastUpdate") != 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list(activity).getAdapter().getItemCount());
        await(() -> list(activity).getChildCount() == 1);
        assertEquals("WhatsApp", text(activity, 0, R.id.messenger_label));
    }

    /**
     * A depth-first search that returns the first view of the type, or null when there is none. A
     * matching group is returned without looking inside it.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view))
            return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null)
                    return found;
            }
        return null;
    }
}
