/*
 * Wraps one private SharedPreferences file behind a lazily created singleton. getInstance builds
 * it from AndroidApp's static context, so it must not be called before AndroidApp.onCreate has
 * stored that context. Every setter writes through a single shared Editor and commits
 * synchronously, so the value is saved before the call returns. Getters without a default give "",
 * false or 0 for missing keys, JSON arrays are kept as their string form, and the chat-head
 * position is kept under two int keys.
 */
package sk.talberel.messenger.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;

import org.json.JSONArray;
import org.json.JSONException;

public class AppPreferences {
    private SharedPreferences appSharedPrefs;
    private SharedPreferences.Editor prefsEditor;
    private static AppPreferences preferences;

    private static final String APP_SHARED_PREFS = "sk.talberel.messenger2_0";

    private AppPreferences(Context context) {
        this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        // This one editor serves every write; each setter commits straight after its put, so no
        // change waits for a later call.
        this.prefsEditor = appSharedPrefs.edit();
    }

    public static AppPreferences getInstance() {
        if(preferences == null)
            preferences = new AppPreferences(AndroidApp.getContext());

        return preferences;
    }

    public String getString(String key) {
        // A missing key yields the empty string, not null.
        return appSharedPrefs.getString(key, "");
    }

    public String getString(String key, String defValue) {
        return appSharedPrefs.getString(key, defValue);
    }

    public void setString(String key, String value) {
        prefsEditor.putString(key, value);
        prefsEditor.commit();
    }

    /**
     * put, putBoolean and putString are aliases that only forward to the setters, so all writes
     * share the same commit behaviour.
     */
    public void put(String key, boolean value) {
        setBoolean(key, value);
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public void putString(String key, String value) {
        setString(key, value);
    }

    public Boolean getBoolean(String key) {
        return appSharedPrefs.getBoolean(key, false);
    }

    public Boolean getBoolean(String key, boolean defVal) {
        return appSharedPrefs.getBoolean(key, defVal);
    }

    /**
     * The Boolean is unboxed by putBoolean, so passing null throws NullPointerException.
     */
    public void setBoolean(String key, Boolean value) {
        prefsEditor.putBoolean(key, value);
        prefsEditor.commit();
    }

    public void setInt(String key, int value) {
        prefsEditor.putInt(key, value);
        prefsEditor.commit();
    }

    public void setLong(String key, long value) {
        prefsEditor.putLong(key, value);
        prefsEditor.commit();
    }

    /**
     * A missing or empty entry gives a new empty array; text that is not a valid JSON array throws
     * JSONException to the caller.
     */
    public JSONArray getJSONArray(String key) throws JSONException{
        String values = appSharedPrefs.getString(key, "");

        if (values.isEmpty())
            return new JSONArray();
        else return new JSONArray(values);
    }

    public void setJSONArray(String key, JSONArray values) {
        prefsEditor.putString(key, values.toString());
        prefsEditor.commit();
    }

    public SharedPreferences getAppSharedPreferences() {
        return appSharedPrefs;
    }

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        appSharedPrefs.registerOnSharedPreferenceChangeListener(listener);
    }

    public void setFloat(String key, float value) {
        // This chains on the shared editor, so it commits any other pending puts along with the
        // float.
        prefsEditor.putFloat(key, value).commit();
    }

    public float getFloat(String key) {
        return appSharedPrefs.getFloat(key, 0);
    }

    public long getLong(String key) {
        return appSharedPrefs.getLong(key, 0);
    }

    public int getInt(String key) {
        return appSharedPrefs.getInt(key, 0);
    }

    public int getInt(String key, int defVal) {
        return appSharedPrefs.getInt(key, defVal);
    }

    /**
     * Where the chat head (services/ChatBubbleService) stands: its window's x and y.
     */
    public static void saveBubblePosition(int x, int y) {
        getInstance().setInt("bubble_x", x);
        getInstance().setInt("bubble_y", y);
    }

    public static Point getBubblePosition() {
        // Before any save, both keys are missing and the position is (0, 0).
        return new Point(getInstance().getInt("bubble_x"), getInstance().getInt("bubble_y"));
    }
}
