package hd;

import android.content.res.Resources;

import sk.talberel.messenger.helpers.AppPreferences;

/**
 * The app's language: the one chosen in the preferences ("language"), else the device's.
 */
public class LocaleHelper {

    @SuppressWarnings("deprecation")
    public static String getLanguageCode() {
        return AppPreferences.getInstance().getString("language",
                Resources.getSystem().getConfiguration().locale.getLanguage());
    }
}
