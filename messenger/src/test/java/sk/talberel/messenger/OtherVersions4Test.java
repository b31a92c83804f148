/*
 * Robolectric tests start the direct share, external apps, games and subscription screens and
 * check what each shows and which intent it starts next. The screens run against the rule's stub
 * server and shadowed Bluetooth, package manager and toasts. Small helpers set up each case: text
 * reads a label, tap lays out a list and clicks one row, pairedPhone bonds one device, and install
 * adds a package. Waits on server replies or connections go through SmsStore.until, which idles
 * the main looper in a loop for up to 30 seconds; a single click only needs one idle of the main
 * looper.
 */
package sk.talberel.messenger;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import data.CategoriesViewModel;
import sk.talberel.messenger.activities.DirectShareActivity;
import sk.talberel.messenger.activities.ExternalAppsActivity;
import sk.talberel.messenger.activities.GamezopCategoriesActivity;
import sk.talberel.messenger.activities.GamezopGamesActivity;
import sk.talberel.messenger.activities.GamezopWebviewActivity;
import sk.talberel.messenger.activities.SubscriptionActivity;
import sk.talberel.messenger.helpers.AppPreferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.messenger.SmsStore.until;

/** Other versions 4 (issue 12): direct share, installed apps, games and the subscription. */
@RunWith(RobolectricTestRunner.class)
public class OtherVersions4Test {

    /**
     * The rule provides rule.server; its url is part of the expected game link, and one test stops
     * it to leave the screens with no answer.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * Used to grant permissions, build launch intents and reach the shadow package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Casts without checking, so an id that is missing or is not a TextView fails the test with an
     * exception rather than an assertion.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Drives a list: lays it out and taps the item at the position. */
    private static void tap(RecyclerView list, int position) {
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these two calls the lookup below gives null. The width is exactly 1080 and the height at
        // most 1920, so only rows that fit in that height can be tapped.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Throws NullPointerException if the position was not laid out, for example if it lies
        // beyond the 1920-pixel height.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Gives one named device and turns the default adapter on, so the screen sees Bluetooth as
     * enabled.
     */
    private static BluetoothDevice pairedPhone() {
        BluetoothDevice phone = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(phone).setName("Anna's phone");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The bonded set holds only this device, which is why the count reads "1 device nearby".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(phone));
        return phone;
    }

    /**
     * Walks the whole flow: count screen, device list, connecting to the one device, then back
     * twice to the count screen without the activity finishing.
     */
    @Test
    public void directShareFindsConnectsToAndLeavesANearbyDevice() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        pairedPhone();
        DirectShareActivity activity = Robolectric.buildActivity(DirectShareActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 device nearby", text(activity, R.id.count));

        activity.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView devices = activity.findViewById(R.id.devices);
        assertEquals("Anna's phone", devices.getAdapter().getItem(0));

        shadowOf(devices).performItemClick(0);
        shadowOf(Looper.getMainLooper()).idle();
        // Polls instead of asserting at once, because one idle of the main looper is not enough
        // for the status line to reach its connected text.
        until(() -> text(activity, R.id.status).equals("Connected to Anna's phone"));

        // The first back press leaves the connection and returns to the device list, so that list
        // is still present; only the second press returns to the count.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.findViewById(R.id.devices) != null);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1 device nearby", text(activity, R.id.count));
        assertFalse(activity.isFinishing());
    }

    /**
     * No Bluetooth permission is granted here, so even with a bonded device the screen opens the
     * permission request activity and counts zero devices.
     */
    @Test
    public void directShareWithoutTheBluetoothPermissionAsksForItAndListsNothing() {
        pairedPhone();
        DirectShareActivity activity = Robolectric.buildActivity(DirectShareActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.karumi.dexter.DexterActivity", shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("0 devices nearby", text(activity, R.id.count));
    }

    /**
     * The type extra 2 selects the games list, titled "Games". Of the two installed packages only
     * the one in the game category is listed, and tapping it opens its store page.
     */
    @Test
    public void externalAppsListsTheInstalledAppsOfItsKindAndOpensTheStorePage() {
        install("com.example.chess", "Chess", ApplicationInfo.CATEGORY_GAME);
        install("com.example.calls", "Calls", ApplicationInfo.CATEGORY_SOCIAL);
        ExternalAppsActivity activity = Robolectric.buildActivity(ExternalAppsActivity.class,
                new Intent(app, ExternalAppsActivity.class).putExtra("type", 2)).setup().get();
        assertEquals("Games", activity.getSupportActionBar().getTitle().toString());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(1, list.getAdapter().getItemCount());

        tap(list, 0);
        // The row text is read after tap, because tap's layout is what creates the row views.
        assertEquals("Chess", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.chess", opened.getDataString());
    }

    /**
     * Sets both name and nonLocalizedLabel to the label, and the category decides which list the
     * package belongs to.
     */
    private void install(String packageName, String label, int category) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.category = category;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * The server's categories fill two lists, two rows in the upper and one in the lower. Tapping
     * upper row 1 opens that category's games, and tapping game row 1 starts the web view with a
     * link built from the server url.
     */
    @Test
    public void gamesShowTheServersCategoriesThenACategorysGamesThenPlayOne() throws Exception {
        GamezopCategoriesActivity categories = Robolectric.buildActivity(GamezopCategoriesActivity.class).setup().get();
        // The scroll view only becomes visible after the server's categories arrive, and the
        // progress bar is hidden at the same point.
        until(() -> categories.findViewById(R.id.scroll_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, categories.findViewById(R.id.progress_bar).getVisibility());
        RecyclerView upper = categories.findViewById(R.id.recycler_view_1);
        assertEquals(2, upper.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) categories.findViewById(R.id.recycler_view_2)).getAdapter().getItemCount());

        tap(upper, 1);
        Intent puzzles = shadowOf(categories).getNextStartedActivity();
        assertEquals("Puzzle", puzzles.getStringExtra("category_name"));

        // Building the games screen from the captured intent passes on exactly the extras the
        // categories screen set.
        GamezopGamesActivity games = Robolectric.buildActivity(GamezopGamesActivity.class, puzzles).setup().get();
        assertEquals("Puzzle", games.getSupportActionBar().getTitle().toString());
        RecyclerView grid = games.findViewById(R.id.recycler_view_1);
        until(() -> grid.getAdapter().getItemCount() == 2);

        tap(grid, 1);
        Intent play = shadowOf(games).getNextStartedActivity();
        assertEquals(GamezopWebviewActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(rule.server.url() + "uploads/games/play.html?game=word-grid", play.getStringExtra("game_url"));
    }

    /**
     * Category id 99 is not in the server's data: the ad container appears but the grid stays
     * empty. After the server stops, the categories model does get a pages value, yet the screen
     * still shows loading.
     */
    @Test
    public void gamesWithoutAnAnswerKeepLoadingAndAnUnknownCategoryShowsNoGames() throws Exception {
        GamezopGamesActivity games = Robolectric.buildActivity(GamezopGamesActivity.class,
                new Intent(app, GamezopGamesActivity.class).putExtra("category_id", 99L)).setup().get();
        until(() -> games.findViewById(R.id.native_ad_container).getVisibility() == View.VISIBLE);
        assertEquals(0, ((RecyclerView) games.findViewById(R.id.recycler_view_1)).getAdapter().getItemCount());

        rule.server.stop();
        GamezopCategoriesActivity categories = Robolectric.buildActivity(GamezopCategoriesActivity.class).setup().get();
        // A ViewModelProvider on the same activity returns the instance the activity already
        // holds, so the test watches the same pages LiveData the screen uses.
        CategoriesViewModel viewModel = new ViewModelProvider(categories).get(CategoriesViewModel.class);
        until(() -> viewModel.getPages().getValue() != null);
        assertEquals(View.VISIBLE, categories.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.GONE, categories.findViewById(R.id.scroll_view).getVisibility());
    }

    /**
     * The two offers are added as child views once loading ends: a yearly trial first, then a
     * monthly price. Tapping the monthly offer gets a refusal toast, subscription_active stays
     * false and the screen stays open.
     */
    @Test
    public void subscriptionShowsTwoOffersAndAPurchaseEndsUnpaid() throws Exception {
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        ViewGroup buttons = activity.findViewById(R.id.button_container);
        // Polls until both offer views exist, because they are added only after the store details
        // arrive.
        until(() -> buttons.getChildCount() == 2);
        assertEquals("7 days free, then €19.99 a year", ((TextView) buttons.getChildAt(0).findViewById(R.id.trial_days)).getText().toString());
        View monthly = buttons.getChildAt(1);
        assertEquals("1 month", ((TextView) monthly.findViewById(R.id.period)).getText().toString());
        assertEquals("€2.99", ((TextView) monthly.findViewById(R.id.price)).getText().toString());
        // restore found nothing
        assertEquals(View.GONE, activity.findViewById(R.id.restore).getVisibility());

        monthly.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("The store cannot take this purchase now.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppPreferences.getInstance().getBoolean("subscription_active"));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void subscriptionWithProductsTheStoreDoesNotSellShowsNoOffer() {
        // Replaces the product ids with ones the store has no details for, so loading fails with a
        // toast and no offer view is added.
        AppPreferences.getInstance().setString("subscription_ids", "gold_year, gold_month");
        SubscriptionActivity activity = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to load subscriptions details.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.button_container)).getChildCount());
    }
}
