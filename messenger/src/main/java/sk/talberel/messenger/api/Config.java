package sk.talberel.messenger.api;

/**
 * Where the app's server lives. The address is a setting, the system property "messenger.server"
 * (README), so that runs and tests point it at a server on this machine.
 */
public class Config {

    public static final String SERVER_URL = "http://localhost:8080/";

    public static String getServerUrl() {
        return System.getProperty("messenger.server", SERVER_URL);
    }

    public static String getApiUrl() {
        return getServerUrl() + "api/";
    }
}
