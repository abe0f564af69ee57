// Stand-in for Google Analytics (play-services-analytics). The served 8.4.0 cannot run here: it
// needs play-services-basement internals that the served basement 18.x no longer has. This one
// sends nothing off the device: each hit is recorded in the device log under the tag "GAv4".
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {
    private static GoogleAnalytics instance;

    boolean appOptOut;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /** While opted out, hits are dropped. */
    public void setAppOptOut(boolean optOut) {
        appOptOut = optOut;
    }
}
