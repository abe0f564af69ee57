// Stand-in for Google Analytics (see GoogleAnalytics): a tracker that records its hits in the
// device log under the tag "GAv4".
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    public static final String LOG_TAG = "GAv4";

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private String screenName;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    /** Stays set for later hits. */
    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (analytics.appOptOut) {
            return;
        }
        Map<String, String> params = new TreeMap<>(hit);
        if (screenName != null) {
            params.put("screen", screenName);
        }
        Log.i(LOG_TAG, trackingId + " " + params);
    }
}
