package sk.talberel.messenger.models;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.format.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import sk.talberel.messenger.helpers.AndroidApp;

/**
 * A messenger app: its name, package and icon URL, with the number of uses and the time of the
 * last use. It is stored as JSON in the "app_list" preference and comes from the server as the
 * "app" of a leaderboard entry, or is an installed app of a kind (loadApps).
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

    /**
     * The installed apps of a kind, by name: 0 video and voice calls (social apps), 1 music and
     * media (audio and video apps), 2 games. The kinds are the apps' categories, which Android
     * has from 8.0 on; before that none is found.
     */
    public static List<App> loadApps(Context context, int type) {
        List<App> apps = new ArrayList<>();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return apps;

        PackageManager manager = context.getPackageManager();
        for (ApplicationInfo info : manager.getInstalledApplications(0)) {
            int category = info.category;
            if (type == 0 ? category == ApplicationInfo.CATEGORY_SOCIAL
                    : type == 1 ? category == ApplicationInfo.CATEGORY_AUDIO || category == ApplicationInfo.CATEGORY_VIDEO
                    : type == 2 && category == ApplicationInfo.CATEGORY_GAME)
                apps.add(new App(manager.getApplicationLabel(info).toString(), info.packageName, null));
        }
        apps.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return apps;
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

    public void setLastUsed(Long lastUsed) {
        this.lastUsed = lastUsed;
    }
}
