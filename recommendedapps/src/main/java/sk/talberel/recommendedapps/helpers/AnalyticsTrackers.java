/*
 * Holds one process-wide set of Google Analytics trackers. initialize must run before getInstance,
 * which returns null until then. get builds a target's tracker on first request and caches it in
 * the map.
 */
package sk.talberel.recommendedapps.helpers;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;

import sk.talberel.recommendedapps.R;

/**
 * The app's Google Analytics trackers, one per target, each made on first use from its
 * configuration in res/xml.
 */
public final class AnalyticsTrackers {

    public enum Target {
        APP
    }

    private static AnalyticsTrackers sInstance;

    public static synchronized void initialize(Context context) {
        sInstance = new AnalyticsTrackers(context);
    }

    public static synchronized AnalyticsTrackers getInstance() {
        return sInstance;
    }

    private final Map<Target, Tracker> mTrackers = new HashMap<>();
    private final Context mContext;

    private AnalyticsTrackers(Context context) {
        // Keeps the application context rather than the caller's, so the holder does not keep a
        // passed-in activity alive.
        mContext = context.getApplicationContext();
    }

    public synchronized Tracker get(Target target) {
        if (!mTrackers.containsKey(target)) {
            // Every target is built from the same app_tracker configuration. Calling initialize
            // again replaces the instance and drops this cache.
            mTrackers.put(target, GoogleAnalytics.getInstance(mContext).newTracker(R.xml.app_tracker));
        }
        return mTrackers.get(target);
    }
}
