/*
 * Wraps one private SharedPreferences file behind a lazily created singleton with typed getters
 * and setters. getInstance builds it from AndroidApp.getAppContext, so it must not be called
 * before the application's onCreate has stored that context. Each setter writes through one shared
 * editor and commits at once, so the value is on disk when the call returns; commit's success
 * result is discarded.
 */
package sk.talberel.recommendedapps.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
	private SharedPreferences appSharedPrefs;
	private SharedPreferences.Editor prefsEditor;
	private static AppPreferences preferences;
	private static final String APP_SHARED_PREFS = "com.scandealapp.scandeal";
	
	private AppPreferences(Context context){
		this.appSharedPrefs = context.getSharedPreferences(APP_SHARED_PREFS, Context.MODE_PRIVATE);
        this.prefsEditor = appSharedPrefs.edit();
    }
	
	/**
	 * The first call fixes the instance for the life of the process, and later calls return that
	 * same instance.
	 */
	public static AppPreferences getInstance(){
		if(preferences==null){
			preferences=new AppPreferences(AndroidApp.getAppContext());
		}
		return preferences;
	}
	
	/**
	 * A missing key reads as "" here, and as false, 0 or 0.0 in the other one-argument getters;
	 * the two-argument overloads use the caller's default instead.
	 */
	public String getString(String key){
		return appSharedPrefs.getString(key, "");
	}
	
	public void setString(String key, String text){
		prefsEditor.putString(key, text);
        prefsEditor.commit();
	}
	
	public Boolean getBoolean(String key){
		return appSharedPrefs.getBoolean(key, false);
	}
	public Boolean getBoolean(String key,boolean default_val){
		return appSharedPrefs.getBoolean(key, default_val);
	}
	public void setBoolean(String key, Boolean bool){
		prefsEditor.putBoolean(key, bool);
        prefsEditor.commit();
	}
	
	public void setInt(String key, int value){
		prefsEditor.putInt(key, value);
		prefsEditor.commit();
	}
	
	public void setLong(String key, long value){
		prefsEditor.putLong(key, value);
		prefsEditor.commit();
	}
	
	public SharedPreferences getAppSharedPreferences(){
		return appSharedPrefs;
	}

    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener changeListener)  {
        appSharedPrefs.registerOnSharedPreferenceChangeListener(changeListener);
    }

    public void setFloat(String key, float value) {
        prefsEditor.putFloat(key, value);
        prefsEditor.commit();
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
    public int getInt(String key, int defaultValue) {
        return appSharedPrefs.getInt(key, defaultValue);
    }
}
