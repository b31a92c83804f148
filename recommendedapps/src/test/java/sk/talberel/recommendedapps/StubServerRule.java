package sk.talberel.recommendedapps;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import sk.talberel.recommendedapps.helpers.AppPreferences;
import stubserver.StubServer;

/**
 * Runs the stub server on this machine for one test and points the app's server setting at it.
 * It also clears the app's static state, which would otherwise outlive Robolectric's application
 * from one test to the next, and installs the apps that a test's phone has.
 */
public class StubServerRule extends ExternalResource {

    public static final String APP = "sk.talberel.recommendedapps";

    public StubServer server;

    @Override
    protected void before() throws Throwable {
        server = new StubServer(0).start();
        System.setProperty("recommendedapps.server", server.url());
        Field f = AppPreferences.class.getDeclaredField("preferences");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Override
    protected void after() {
        server.stop();
    }

    /** Installs an app with a launcher activity, under the given label. */
    public static void install(String packageName, String label) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
    }

    /** Runs the main looper until the condition holds (server replies arrive from other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
