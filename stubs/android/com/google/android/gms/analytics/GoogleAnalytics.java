/*
 * Stand-in for Google Analytics (play-services-analytics, whose implementation no registry here
 * serves): see README, "Stand-ins". Nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics();
        return instance;
    }

    /** A tracker configured by an XML resource (its tracking id and options). */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
