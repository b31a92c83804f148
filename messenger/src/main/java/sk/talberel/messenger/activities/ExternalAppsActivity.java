/*
 * Lists the apps of one category and opens the chosen one, or its store page when it cannot be
 * launched. The "type" intent extra, default 0, becomes externalType, which selects both the list
 * from App.loadApps and the title the base class sets in onStart. A native ad is added to the list
 * only when no subscription is active, the display_native_ads_in_apps preference is true and the
 * app reports that native ads can be shown.
 */
package sk.talberel.messenger.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bd.AppListAdapter;

import gd.AppClickListener;

import java.util.List;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;
import sk.talberel.messenger.helpers.AppPreferences;
import sk.talberel.messenger.models.App;

public class ExternalAppsActivity extends BaseContextActivity {

    /**
     * Passed to the adapter so that every list click goes through openApp.
     */
    private final AppClickListener launcher = item -> openApp(item);

    /**
     * Anything that is not an App is ignored.
     */
    private void openApp(Object item) {
        if (!(item instanceof App)) return;

        App appItem = (App) item;
        String packageName = appItem.getPackageName();

        // Null when the package is not installed or has no launcher activity.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);

        if (launchIntent == null) {
            // The market: link opens an installed store app; when nothing handles it, the same
            // page is opened as a web link.
            try {
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + packageName)
                        )
                );
            } catch (ActivityNotFoundException e) {
                startActivity(
                        new Intent(
                                Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)
                        )
                );
            }
        } else {
            startActivity(launchIntent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before the list is loaded, because both the app list and the title set in onStart
        // depend on it.
        externalType = getIntent().getIntExtra("type", 0);

        setContentView(R.layout.activity_external_apps);
        List<App> apps = App.loadApps(this, externalType);
        AppListAdapter adapter = new AppListAdapter(apps, launcher);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setAdapter(adapter);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        AppPreferences appPrefs = AppPreferences.getInstance();

        // Checked in this order: subscription first, then the preference (false when unset), then
        // the app-wide native ad check.
        if (!appPrefs.getBoolean("subscription_active") &&
                appPrefs.getBoolean("display_native_ads_in_apps", false) &&
                AndroidApp.getInstance().canShowNativeAds()
        ) {
            adapter.showNativeAd();
        }
    }
}
