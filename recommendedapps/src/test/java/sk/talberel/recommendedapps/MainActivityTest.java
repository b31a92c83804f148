/*
 * Each test installs apps through StubServerRule, builds MainActivity and waits until the
 * preference lastUpdate is non-zero, which is taken to mean the app-data answer was handled.
 * Assertions then read the two grid adapters, the header and category views, and stored
 * preferences. Some tests first replace the app-data endpoint, either to send an empty object or
 * to hold back an empty list.
 */
package sk.talberel.recommendedapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static sk.talberel.recommendedapps.StubServerRule.await;
import static sk.talberel.recommendedapps.StubServerRule.install;

import android.view.View;
import android.widget.GridView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.google.android.gms.ads.AdListener;

import sk.talberel.recommendedapps.activities.MainActivity;
import sk.talberel.recommendedapps.helpers.AppPreferences;
import sk.talberel.recommendedapps.models.AppInfo;
import sk.talberel.recommendedapps.models.RecommendedApp;
import stubserver.StubServer;

/** The recommended-apps screen: your apps, the server's recommended apps, the header. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public StubServerRule rule = new StubServerRule();

    /**
     * Returns only once lastUpdate is set, so callers can read adapters without waiting
     * themselves. If no reply ever sets it, await fails with "timed out".
     */
    private static MainActivity start() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> AppPreferences.getInstance().getLong("lastUpdate") != 0);
        return activity;
    }

    private static GridView grid(MainActivity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void showsYourAppsAndTheServersRecommendedAppsNotInstalled() throws Exception {
        install("com.whatsapp", "WhatsApp");
        install("com.wire", "Wire"); // recommended, but installed: one of your apps
        install("com.example.notes", "Notes");
        MainActivity activity = start();

        GridView yours = grid(activity, R.id.gridView_your_apps);
        // Notes is installed too but is not counted, so only some installed packages land in this
        // grid, in the order WhatsApp then Wire.
        assertEquals(2, yours.getAdapter().getCount());
        assertEquals("WhatsApp", ((AppInfo) yours.getAdapter().getItem(0)).getName());
        assertEquals("Wire", ((AppInfo) yours.getAdapter().getItem(1)).getName());
        GridView recommended = grid(activity, R.id.gridView_recommended_apps);
        // Item 0 must be Signal. Its icon is the server's base URL plus the uploads path, so the
        // expected value depends on the port the rule picked.
        assertEquals(2, recommended.getAdapter().getCount());
        RecommendedApp signal = (RecommendedApp) recommended.getAdapter().getItem(0);
        assertEquals("Signal", signal.getAppName());
        assertEquals(rule.server.url() + "uploads/recommendedapps/blue.png", signal.getIcon());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.categoryLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.headerImageLayout).getVisibility());
    }

    @Test
    public void tappingOpensTheAppOrItsStorePage() throws Exception {
        install("com.whatsapp", "WhatsApp");
        MainActivity activity = start();

        GridView recommended = grid(activity, R.id.gridView_recommended_apps);
        recommended.performItemClick(null, 0, 0);
        assertEquals("market://details?id=org.thoughtcrime.securesms",
                shadowOf(activity).getNextStartedActivity().getDataString());

        grid(activity, R.id.gridView_your_apps).performItemClick(null, 0, 0);
        assertEquals("com.whatsapp", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        // Opening one of your apps records a use: usageList is a JSON object mapping package to
        // count, here 1 after one tap.
        assertEquals("{\"com.whatsapp\":1}", AppPreferences.getInstance().getString("usageList"));

        activity.findViewById(R.id.headerImageLayout).performClick();
        assertEquals("https://play.google.com/store/apps/details?id=org.thoughtcrime.securesms",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closingTheHeaderAdOpensTheHeaderLink() throws Exception {
        MainActivity activity = start();
        AppPreferences.getInstance().setBoolean("displayHeaderAd", true); // the server turns header ads on
        activity.findViewById(R.id.headerImageLayout).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity()); // the ad shows first

        // the user closes the ad (the stand-in never fills one, so its close is called here)
        AdListener ad = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "mCenterInterstitialAd"), "adListener");
        // After onAdClosed is called by hand, the main looper runs two seconds of time, so that
        // any step it posted has run before the check.
        ad.onAdClosed();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("https://play.google.com/store/apps/details?id=org.thoughtcrime.securesms",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void listsYourAppsWhenTheServerSendsNoRecommendedList() throws Exception {
        // An app-data answer of {} has no recommendedApp key, and your apps must still be listed.
        rule.server.endpoint(StubServerRule.APP, "app-data", request -> new JSONObject());
        install("com.whatsapp", "WhatsApp");
        MainActivity activity = start();

        GridView yours = grid(activity, R.id.gridView_your_apps);
        assertEquals(1, yours.getAdapter().getCount());
        assertEquals("WhatsApp", ((AppInfo) yours.getAdapter().getItem(0)).getName());
    }

    @Test
    public void theHeaderHidesOnceItsAppIsInstalled() throws Exception {
        // Installing the header's package makes the screen hide the header and store displayHeader
        // as false. The default of true in getBoolean makes the assertion fail if the key was
        // never written.
        install("org.thoughtcrime.securesms", "Signal");
        MainActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.headerImageLayout).getVisibility());
        assertFalse(AppPreferences.getInstance().getBoolean("displayHeader", true));
    }

    @Test
    public void anEmptyListHidesTheRecommendedSection() throws Exception {
        CountDownLatch asked = new CountDownLatch(1);
        rule.server.endpoint(StubServerRule.APP, "app-data", request -> {
            try {
                asked.await(); // answers once the screen has been checked
            } catch (InterruptedException e) {
                throw new StubServer.Failure("500", "stopped");
            }
            return new JSONObject(Collections.singletonMap("recommendedApp", new JSONArray()));
        });
        // an earlier day's list, shown until the server's answer comes
        AppPreferences.getInstance().setString("recommendedApp", "[{\"package\":\"com.wire\",\"name\":\"Wire\",\"icon\":\"\"}]");
        // The activity is built without start(), which would wait on lastUpdate while the server's
        // handler is blocked on the latch.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Before the reply arrives, the stored list holding Wire keeps the category section
        // visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.categoryLayout).getVisibility());
        asked.countDown();
        // Once the latch is released, the empty list arrives and the section hides. No app is
        // installed in this test, so your apps is empty too.
        await(() -> AppPreferences.getInstance().getLong("lastUpdate") != 0);

        assertEquals(View.GONE, activity.findViewById(R.id.categoryLayout).getVisibility());
        assertEquals(0, grid(activity, R.id.gridView_your_apps).getAdapter().getCount());
        assertEquals(0, grid(activity, R.id.gridView_recommended_apps).getAdapter().getCount());
    }
}
