package sk.talberel.recommendedapps.comunication;

public class Config {

    public static final String VERSION = "1.0";

    /**
     * These flags are not read by this class; only DEVELOPMENT picks the URLs.
     */
    public static final Boolean SSL = true;
    public static final Boolean _DEVELOPMENT = true;
    public static final Boolean DEVELOPMENT = false;

    public static final String SERVER_URL = "https://media-service.example:443/";
    public static final String SERVER_URL_DEVELOPMENT = "http://192.168.144.5/~demo/musicandvideospot/web/";

    public static final String BASE_URL = SERVER_URL + "api/";
    public static final String BASE_URL_DEVELOPMENT = SERVER_URL_DEVELOPMENT + "api/";

    public static final Alert.AlertType DefaultAlertType = Alert.AlertType.None;

    public static String getApiUrl() {
        // With DEVELOPMENT false, requests go to the server that the setting names.
        return DEVELOPMENT ? BASE_URL_DEVELOPMENT : getServerUrl() + "api/";
    }

    public static String getServerUrl() {
        // The setting "recommendedapps.server" (a system property, see README) points it at this machine.
        return DEVELOPMENT ? SERVER_URL_DEVELOPMENT : System.getProperty("recommendedapps.server", SERVER_URL);
    }

    public static String YoukeboxApp = "com.youkeboxapp.youkebox";
}
