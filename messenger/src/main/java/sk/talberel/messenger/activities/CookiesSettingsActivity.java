/*
 * Settings screen with two switches for analytical and marketing consent, stored in AppPreferences
 * and passed on to Firebase Analytics. onCreate reads both flags into fields, attaches the click
 * handlers and sets the switches to the stored values. The two handlers keep one rule between
 * them: turning marketing on turns analytical on, and turning analytical off turns marketing off.
 * Each such change updates the switch, the field, the preference and the allow_personalized_ads
 * user property together.
 */
package sk.talberel.messenger.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.analytics.FirebaseAnalytics;

import fd.AdBanner;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

public class CookiesSettingsActivity extends BaseContextActivity {

    /**
     * Mirrors the stored preference; each click flips it rather than reading the switch, so
     * onCreate has to load the stored value before any click.
     */
    private boolean analyticalCookies;
    private boolean marketingCookies;

    private void onAnalyticalToggled(AppPreferences appPrefs, SwitchCompat analyticalSwitch, SwitchCompat marketingSwitch, View view) {
        analyticalCookies = !analyticalCookies;

        appPrefs.put("analytical_cookies_enabled", analyticalCookies);

        // Turning analytics off also withdraws marketing consent, because marketing here requires
        // analytics.
        if (!analyticalSwitch.isChecked()) {
            marketingSwitch.setChecked(false);
            marketingCookies = false;
            appPrefs.put("marketing_cookies_enabled", false);
            FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "false");
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Collection follows the flipped field, so after the rule above it is on exactly when
        // analytical consent is on.
        firebaseAnalytics.setAnalyticsCollectionEnabled(analyticalCookies);
    }

    private void onMarketingToggled(AppPreferences appPrefs, SwitchCompat marketingSwitch, SwitchCompat analyticalSwitch, View view) {
        marketingCookies = !marketingCookies;

        appPrefs.put("marketing_cookies_enabled", marketingCookies);

        // Enabling marketing also turns analytics collection and the analytical switch on; turning
        // marketing off leaves analytics as it was.
        if (marketingSwitch.isChecked()) {
            FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "true");
            FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
            analyticalSwitch.setChecked(true);
            analyticalCookies = true;
            appPrefs.put("analytical_cookies_enabled", true);
        } else {
            FirebaseAnalytics.getInstance(this).setUserProperty("allow_personalized_ads", "false");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cookies_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        AppPreferences prefs = AppPreferences.getInstance();

        SwitchCompat analyticalSwitch = (SwitchCompat) findViewById(R.id.analytical_cookies);
        SwitchCompat marketingSwitch = (SwitchCompat) findViewById(R.id.marketing_cookies);

        // setChecked does not fire click listeners, so applying the stored state after the
        // listeners are attached does not flip the fields.
        this.analyticalCookies = prefs.getBoolean("analytical_cookies_enabled");

        analyticalSwitch.setOnClickListener(
                v -> {
                    onAnalyticalToggled(prefs, analyticalSwitch, marketingSwitch, v);
                }
        );

        analyticalSwitch.setChecked(this.analyticalCookies);

        this.marketingCookies = prefs.getBoolean("marketing_cookies_enabled");

        marketingSwitch.setOnClickListener(
                v -> {
                    onMarketingToggled(prefs, marketingSwitch, analyticalSwitch, v);
                }
        );

        marketingSwitch.setChecked(this.marketingCookies);

        AdBanner.loadBanner((ViewGroup) findViewById(R.id.ad_view_container), getWindowManager().getDefaultDisplay());
    }
}
