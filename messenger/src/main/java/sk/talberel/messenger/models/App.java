package sk.talberel.messenger.models;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * A messenger app: its name, package and icon URL, with the number of uses and the time of the
 * last use. It is stored as JSON in the "app_list" preference and comes from the server as the
 * "app" of a leaderboard entry.
 */
public class App {
    private int id;
    private String name;
    private String packageName;
    private String iconUrl;
    private int numberOfUsage = 0;
    private Long lastUsed = 0L;

    public App(String name, String packageName, String iconUrl) {
        this.name = name;
        this.packageName = packageName;
        this.iconUrl = iconUrl;
    }

    public JSONObject toJSON() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("name", this.name);
        jsonObject.put("package_name", this.packageName);
        jsonObject.put("icon_url", this.iconUrl);
        jsonObject.put("number_of_usage", this.numberOfUsage);

        return jsonObject;
    }

    public static App parse(JSONObject jsonObject) throws JSONException {
        App app = new App(
                jsonObject.optString("name"),
                jsonObject.getString("package_name"),
                jsonObject.optString("icon_url")
        );
        app.setNumberOfUsage(jsonObject.optInt("number_of_usage"));

        return app;
    }

    /**
     * The installed app's icon, or null when the package is not installed.
     */
    public Drawable getApplicationIcon() {
        try {
            return AndroidApp.getContext().getPackageManager().getApplicationIcon(this.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * How long ago the app was last used, for example "5 minutes ago".
     */
    public String getFormattedLastUsed() {
        return DateUtils.getRelativeTimeSpanString(this.lastUsed, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getNumberOfUsage() {
        return numberOfUsage;
    }

    public void setNumberOfUsage(int numberOfUsage) {
        this.numberOfUsage = numberOfUsage;
    }

    public Long getLastUsed() {
        return lastUsed;
    }

    public void setLastused(Long lastUsed) {
        this.lastUsed = lastUsed;
    }
}
