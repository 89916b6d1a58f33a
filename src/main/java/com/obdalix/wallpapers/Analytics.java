/*
 * Gives out analytics trackers, one per TrackerName, each built from Constants.ANALYTICS_ID on the
 * first request and reused after that. getTracker is synchronized, so two first calls from
 * different threads still share one tracker.
 */
package com.obdalix.wallpapers;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class Analytics extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    // One tracker per name, made on first use.
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            mTrackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(Constants.ANALYTICS_ID));
        }
        return mTrackers.get(trackerId);
    }
}
