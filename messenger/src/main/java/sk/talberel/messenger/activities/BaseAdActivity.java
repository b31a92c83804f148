package sk.talberel.messenger.activities;

import fd.AdBanner;

import sk.talberel.messenger.R;
import sk.talberel.messenger.helpers.AppPreferences;

/**
 * A screen of the other versions with an ad among its content, in native_ad_container.
 */
public abstract class BaseAdActivity extends BaseContextActivity {

    /**
     * No ad with an active subscription. The container is shown by the screen with its content.
     */
    protected void loadAds() {
        if (!AppPreferences.getInstance().getBoolean("subscription_active")) {
            AdBanner.loadBanner(findViewById(R.id.native_ad_container), getWindowManager().getDefaultDisplay());
        }
    }
}
