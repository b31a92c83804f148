/*
 * Application subclass that stores the application context in a static field at process start, so
 * code without a Context can reach it through getAppContext; it also starts analytics tracking.
 */
package sk.talberel.recommendedapps.helpers;

import android.app.Application;
import android.content.Context;

public class AndroidApp extends Application {

    private static Context context;

    /**
     * Returns null until onCreate has stored the context.
     */
    public static Context getAppContext() {
        return AndroidApp.context;
    }

    public void onCreate() {
        try {
            super.onCreate();
            AndroidApp.context = getApplicationContext();
            AnalyticsTrackers.initialize(this);
            AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP);
        }
        catch (Throwable e) {}
    }
}
