/*
 * Stand-in for Google Analytics (play-services-analytics, whose implementation no registry here
 * serves): see README, "Stand-ins". A tracker that records nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
