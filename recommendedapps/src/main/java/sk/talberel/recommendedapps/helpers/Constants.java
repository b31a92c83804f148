/*
 * Gathers string key names and one time span as public static constants; the class holds no other
 * state or behaviour.
 */
package sk.talberel.recommendedapps.helpers;

public final class Constants {
    public final static String APP_USES_LIST="usageList";
    public final static String APP_UPDATE_STRING="lastUpdate";
    /**
     * This is evaluated in int arithmetic: 24*60*60*1000 = 86,400,000 milliseconds, or one day.
     * That fits below the int limit of 2,147,483,647 before the value widens to long.
     */
    public final static long APP_UPDATE_TIME_MILIS=24*60*60*1000;
    public final static String APP_RECOMMENDED_APP="recommendedApp";
    public final static String APP_DISPLAY_HEADER_AD="displayHeaderAd";
    public final static String APP_DISPLAY_HEADER="displayHeader";

    public final static String AD_FREQUENCY="adFrequency";
    public final static String AD_FREQUENCY_BOOT="adFrequency_boot";
    public final static String AD_FREQUENCY_BOOT_COUNTER="adFrequency_boot_counter";

    public final static String APP_HEADER_IMAGE_LINK="headerImageLink";
    public final static String APP_DISPLAY_AD="displayAd";
    public final static String APP_DISPLAY_MY_APP_AD="displayMyAppAd";
    public final static String APP_DISPLAY_INTERSTITIAL_AD="displayInterstitialAd";
    public final static String APP_HEADER_AD_LINK="headerAdLink";
    public static String APP_HEADER_COLOR ="headerColor";
    public final static String APP_IGNORED_APP="ignoredApp";
    public final static String APP_YOUR_APP="yourApp";
}
