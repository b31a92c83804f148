/*
 * Base for the app's settings-style activities that forces the app-chosen language onto each
 * activity and sets a per-screen action bar title. attachBaseContext records the current default
 * language in languageCode and wraps the base context in the locale from LocaleHelper, using
 * createConfigurationContext on API 24 and up and updateConfiguration below that.
 * applyOverrideConfiguration keeps the incoming uiMode but copies everything else from the base
 * context, so the wrapped locale is not overridden. onStart, or a subclass calling refreshTitle,
 * picks a title string by the concrete subclass type and, for ExternalAppsActivity, by
 * externalType.
 */
package sk.talberel.messenger.activities;

import ad.BaseAppActivity;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import androidx.appcompat.app.ActionBar;

import hd.LocaleHelper;

import java.util.Locale;

import sk.talberel.messenger.R;

import sk.talberel.messenger.helpers.AndroidApp;

public abstract class BaseContextActivity extends BaseAppActivity {

    /**
     * Read from Locale.getDefault() just before wrapLocale replaces that default, so after the
     * first activity it holds the language set by the previous wrap.
     */
    public static String languageCode = "";

    /**
     * Picks the external-app title: 0, 1 and 2 map to calls, media and games; -1, the initial
     * value, or any other number gives no title.
     */
    protected int externalType = -1;
    protected boolean titleApplied;

    /**
     * The title is applied at most once per instance. It is skipped while there is no action bar,
     * or its title is null, or no resource matches.
     */
    private void updateTitle() {
        if (titleApplied) return;

        ActionBar actionBar = getSupportActionBar();
        if (null == actionBar || actionBar.getTitle() == null) {
            return;
        }

        Context appContext = getAppContext();
        if (appContext == null) return;

        int resource;

        if (this instanceof CookiesSettingsActivity) {
            resource = R.string.cookies_settings;
        } else if (this instanceof SettingsAppLockActivity) {
            resource = R.string.app_lock;
        } else if (this instanceof PinAttemptsActivity) {
            resource = R.string.invalid_pin_attempts;
        } else if (this instanceof StatisticsActivity) {
            resource = R.string.statistics;
        } else if (this instanceof FavoriteMessagesActivity) {
            resource = R.string.favorite_messages;
        } else if (this instanceof ContactRingtoneActivity) {
            resource = R.string.ringtone;
        } else if (this instanceof ExternalAppsActivity) {
            if (externalType == 0) {
                resource = R.string.video_voice_call;
            } else if (externalType == 1) {
                resource = R.string.music_media;
            } else if (externalType == 2) {
                resource = R.string.games;
            } else {
                resource = 0;
            }
        } else {
            resource = 0;
        }

        if (resource == 0) return;

        // Marked applied only once a resource was found, so a screen whose type or externalType
        // yields no title tries again on each later start.
        titleApplied = true;

        actionBar.setTitle(appContext.getResources().getString(resource));
    }

    private Context wrapLocale(Context context) {
        Locale locale = new Locale(LocaleHelper.getLanguageCode());
        // setDefault changes the process-wide default locale as well, which later
        // Locale.getDefault() calls, including the one in attachBaseContext, will see.
        Locale.setDefault(locale);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return createLocaleContext(context, locale);
        } else {
            return updateLocaleLegacy(context, locale);
        }
    }

    private Context createLocaleContext(Context context, Locale locale) {
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);

        return context.createConfigurationContext(config);
    }

    @SuppressWarnings("deprecation")
    private Context updateLocaleLegacy(Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = locale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());

        return context;
    }

    protected Context getAppContext() {
        // Title strings come from the application's resource context rather than this activity's
        // own resources.
        return ((AndroidApp) getApplication()).getResourceContext();
    }

    protected void refreshTitle() {
        updateTitle();
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        if (overrideConfiguration != null) {
            int uiMode = overrideConfiguration.uiMode;
            // Copying the base configuration over the override keeps the locale set by wrapLocale,
            // while putting uiMode back keeps the night-mode setting the override asked for.
            overrideConfiguration.setTo(getBaseContext().getResources().getConfiguration());
            overrideConfiguration.uiMode = uiMode;
        }
        super.applyOverrideConfiguration(overrideConfiguration);
    }

    @Override
    protected void attachBaseContext(Context base) {
        languageCode = Locale.getDefault().getLanguage();
        super.attachBaseContext(wrapLocale(base));
    }

    @Override
    protected void onStart() {
        super.onStart();
        updateTitle();
    }
}
