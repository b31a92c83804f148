/*
 * Holds the string keys used with AppPreferences, the fragment identifiers handed to
 * VerificationActivity, and one time interval. Only the string values matter at run time. Changing
 * a value leaves data already stored under the old key unreadable, and the app then falls back to
 * each getter's default. The class is final and has only static constants.
 */
package sk.talberel.messenger.helpers;

public final class Constants {

    public static final String DEFAULT_SMS_APP = "default_sms_app";
    public static final String PHONE_NUMBER = "phone_number";
    public static final String CONTACT_NAME = "contact_name";
    public static final String ID = "id";
    public static final String MUTED_ADDRESSES = "muted_addresses";
    public static final String IS_MUTED = "is_muted";
    public static final String ADDRESS = "address";
    public static final String BODY = "body";
    public static final String MESSAGE = "message";
    public static final String DATE = "date";
    public static final String IS_READ = "is_read";
    public static final String TITLE = "title";
    public static final String DEFAULT = "default";
    public static final String INBOX = "inbox";

    // AdMob constants
    public static final String INTERSTITIAL_AD_FREQUENCY = "interstitial_ad_frequency";
    /**
     * The stored key is "ad_count", not a name derived from the constant. canShowInterstitialAd
     * allows an ad only when 0 < frequency <= counter; for example, frequency 3 with counter 2
     * returns false.
     */
    public static final String INTERSTITIAL_AD_COUNTER = "ad_count";
    public static final String BOOT_INTERSTITIAL_AD_FREQUENCY = "boot_interstitial_ad_frequency";
    public static final String BOOT_INTERSTITIAL_AD_COUNTER = "boot_interstitial_ad_counter";
    /**
     * This is read with default true, so interstitials stay allowed until the preference is
     * written as false.
     */
    public static final String DISPLAY_INTERSTITIAL_AD = "display_interstitial_ad";
    /**
     * In loadBannerAd this defaults to true, while DISPLAY_BANNER_AD_DEFAULT_SCREENS defaults to
     * false, so by default only the non-default screens load a banner.
     */
    public static final String DISPLAY_BANNER_AD = "display_banner_ad";
    public static final String NATURAL_AD_FREQUENCY = "natural_ad_frequency";
    /**
     * A missing value counts as true, and while it is true canShowInterstitialAd allows an ad
     * regardless of frequency and counter.
     */
    public static final String FIRST_APP_START = "first_app_start";
    public static final String DISPLAY_BANNER_AD_DEFAULT_SCREENS = "display_banner_ad_default_screens";

    public static final String PHONE_NUMBERS = "phone_numbers";
    public static final String LEADERBOARD = "leaderboard";
    public static final String STICKERS = "stickers";
    public static final String NOTIFICATIONS = "notifications";
    public static final String SELECTED_STICKER = "selected_sticker";

    public static final String LAST_APP_UPDATE = "last_app_update";
    /**
     * 12 h × 60 min × 60 s × 1000 ms = 43,200,000 ms.
     */
    public static final long APP_UPDATE_TIME_MILLIS = 43200000;         // app update interval 12H in millis
    public static final String NEW_FRIEND_REGISTERED_NOTIFIED = "new_friend_registered_notified";
    public static final String CONTACT_IS_REGISTERED = "contact_is_registered";

    public static final String NOTIFICATION_SEND = "notification_send";
    /**
     * This is read in AndroidApp.onCreate, which applies the night mode before any screen is
     * created.
     */
    public static final String NIGHT_MODE = "night_mode";
    public static final String SEND_SMS = "send_sms";
    public static final String PACKAGE_LIST = "package_list";
    public static final String APP_LIST = "app_list";

    // verification
    public static final String PURCHASE_TOKEN = "purchase_token";
    public static final String PUSH_TOKEN = "push_token";
    public static final String VERIFICATION_CODE = "verification_code";
    public static final String VERIFICATION_SMS_RECEIVED = "verification_sms_received";
    public static final String UNLOCK_FEATURE_DELAY = "unlock_feature_delay";
    public static final String UNLOCK_FEATURE_DATA = "unlock_feature_data";
    public static final String STICKERS_DOWNLOADED = "stickers_downloaded";
    public final static String STICKER_MESSAGES = "sticker_messages";

    // fragments
    public final static String FRAGMENT_ENTER_PHONE_NUMBER = "fragment_enter_phone_number";
    public final static String FRAGMENT_VERIFY_PHONE_NUMBER = "fragment_verify_phone_number";
    public final static String FRAGMENT_VERIFICATION_COMPLETE = "fragment_verification_complete";
    public final static String FRAGMENT_VERIFICATION = "fragment_verification";
    /**
     * The fragment values act as identifiers for VerificationActivity.changeFragment and
     * VerificationActivity.nextFragment.
     */
    public final static String FRAGMENT_ENTER_CODE = "fragment_enter_code";
    public final static String FRAGMENT_DOWNLOAD_STICKERS = "fragment_download_stickers";
    public final static String FRAGMENT_DOWNLOADING_STICKERS = "fragment_downloading_stickers";
    public final static String FRAGMENT_DOWNLOAD_COMPLETE = "fragment_download_complete";
    public final static String FRAGMENT_DEFAULT_SMS_APP = "fragment_default_sms_app";
    public final static String FRAGMENT_STICKER_MESSAGE = "fragment_sticker_message";
    public final static String FRAGMENT_STICKERS = "fragment_stickers";

    public final static String MY_PHONE_NUMBER = "my_phone_number";
    public final static String DEVICE_PAIRED = "device_paired";

    public static final String SHOW_UNLOCK_FEATURE = "show_unlock_feature";
    public static final String SHOW_AD_AFTER_VERIFY_STEP_1 = "show_ad_after_verify_step_1";
    /**
     * This is read with default true, so until something stores false the second verification step
     * shows a rewarded ad.
     */
    public static final String SHOW_AD_AFTER_VERIFY_STEP_2 = "show_ad_after_verify_step_2";
    public static final String SHOW_AD_AFTER_VERIFY_STEP_3 = "show_ad_after_verify_step_3";
}
