/*
 * Hosts SettingsFragment for the app-lock settings, loads a banner and preloads AppContext. On the
 * first back press, if AppContext reports it is loaded, its show runs first and closing waits for
 * the callback.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.MenuItem;

import ed.SettingsFragment;

import fd.AdBanner;
import fd.AdCallback;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AndroidApp;

public class SettingsAppLockActivity extends BaseContextActivity {

    /**
     * Set to null after its first show, so it is shown at most once per screen instance.
     */
    private AndroidApp appContext = AndroidApp.getInstance();

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
        }

        // Returns true for every item, including items that are not home.
        return true;
    }

    @Override
    public void onBackPressed() {
        if (appContext != null && appContext.isLoaded()) {
            appContext.show(this, new AdCallback() {
                @Override
                public void onDone() {
                    // Re-enters onBackPressed; appContext is null by then, so this call reaches
                    // super and closes the screen.
                    onBackPressed();
                }
            });

            appContext = null;
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_lock_app);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }

        AdBanner.loadBanner(findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
        appContext.preload();
    }
}
