/*
 * Robolectric tests of the start screen: start() builds SplashActivity and advances the main
 * looper's clock until the splash finishes, then returns the intent of the screen it opened. The
 * next screen and the values stored in AppPreferences depend on several things: the stub server's
 * app-data reply, last_app_update, first_app_start and whether this app is the default SMS
 * package. installLauncherApp registers an installed app that launcher queries will find, to check
 * the stored app list.
 */
package sk.talberel.messenger;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTelephony;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import sk.talberel.messenger.activities.ChatListActivity;
import sk.talberel.messenger.activities.SetupAppActivity;
import sk.talberel.messenger.activities.SplashActivity;
import sk.talberel.messenger.helpers.AppPreferences;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start: SplashActivity with the stub server (issue 2). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * The rule's server answers app-data; one test replaces that endpoint with a failure.
     */
    @Rule
    public StubServerRule rule = new StubServerRule();

    /** Runs the main looper, its clock going on, until the condition holds. */
    static void advanceUntil(Callable<Boolean> condition) throws Exception {
        // Unlike a plain idle, each poll moves the main looper's clock on by 100 ms, so delayed
        // posts run. A wait of one second takes about ten polls, still within until's 30-second
        // wall-clock limit.
        SmsStore.until(() -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** Starts the splash and runs it (server reply, the boot ad's failure a second later) until it opens the next screen. */
    static Intent start() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes only after it has started the next screen, so finishing is the end
        // signal.
        advanceUntil(splash::isFinishing);
        return shadowOf(splash).getNextStartedActivity();
    }

    /**
     * Both steps are needed: the package must be installed for its label, and the resolve entry
     * makes a launcher query return it.
     */
    private static void installLauncherApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Main";
        // Links the activity to the package's ApplicationInfo, so a label read through the
        // activity finds the same label.
        ri.activityInfo.applicationInfo = info.applicationInfo;
        // Only intents with ACTION_MAIN and CATEGORY_LAUNCHER match this entry.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launcher, ri);
    }

    /**
     * On a first start the splash fetches app-data and stores its values. Of the two launcher apps
     * only the first ends up in app_list, and the boot ad counter reads 1 after this one start.
     */
    @Test
    public void startStoresServerSettingsBuildsAppListAndOpensSetup() throws Exception {
        installLauncherApp("org.telegram.messenger", "Telegram");
        installLauncherApp("com.example.notes", "Notes");

        Intent next = start();

        AppPreferences prefs = AppPreferences.getInstance();
        assertEquals(SetupAppActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(3, prefs.getInt("boot_interstitial_ad_frequency"));
        assertEquals(false, prefs.getBoolean("show_ad_after_verify_step_2", true));
        assertEquals("Unlock free messages", new org.json.JSONObject(prefs.getString("unlock_feature_data")).getString("title"));
        JSONArray apps = prefs.getJSONArray("app_list");
        assertEquals(1, apps.length());
        String app = apps.getJSONObject(0).toString();
        assertTrue(app, app.contains("org.telegram.messenger") && app.contains("Telegram"));
        assertEquals(1, prefs.getInt("boot_interstitial_ad_counter"));
    }

    /**
     * A last update of just now, first_app_start false and this app as default SMS make the splash
     * go straight to the chat list.
     */
    @Test
    public void freshDataAndDefaultSmsAppOpenChatList() throws Exception {
        AppPreferences.getInstance().setLong("last_app_update", System.currentTimeMillis());
        AppPreferences.getInstance().setBoolean("first_app_start", false);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(RuntimeEnvironment.getApplication().getPackageName());

        Intent next = start();

        assertEquals(ChatListActivity.class.getName(), next.getComponent().getClassName());
        // no server call: the stored settings stay as they were
        assertEquals(0, AppPreferences.getInstance().getInt("boot_interstitial_ad_frequency"));
    }

    /**
     * The first start gets a 500 error and the second cannot connect, yet both still go to setup.
     * The stored frequency of 7 stays, and last_app_update stays 0 because no fetch succeeded.
     */
    @Test
    public void serverErrorOrDownStillLeavesSplashWithStoredSettings() throws Exception {
        AppPreferences.getInstance().setInt("boot_interstitial_ad_frequency", 7);
        rule.server.endpoint(StubServer.MESSENGER, "app-data", request -> {
            throw new StubServer.Failure("500", "maintenance");
        });
        assertEquals(SetupAppActivity.class.getName(), start().getComponent().getClassName());

        // The second start sends its request to this address, so it fails to connect instead of
        // getting an error reply.
        System.setProperty("messenger.server", "http://127.0.0.1:1/");   // nothing listens there
        assertEquals(SetupAppActivity.class.getName(), start().getComponent().getClassName());
        assertEquals(7, AppPreferences.getInstance().getInt("boot_interstitial_ad_frequency"));
        assertEquals(0, AppPreferences.getInstance().getLong("last_app_update"));
    }
}
