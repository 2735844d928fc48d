// Stand-in for Google Analytics' tracker: send writes each hit, with the current screen name,
// to Android's log instead of reporting it.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    public static final String TAG = "Analytics";
    private String screenName;

    /** Nothing is collected here, so there is nothing to turn off. */
    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** Only the hits the app sends are logged, so there is nothing to turn off. */
    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void setScreenName(String name) {
        screenName = name;
    }

    public void send(Map<String, String> hit) {
        // Before any setScreenName call, the hit is logged with screen=null.
        Log.i(TAG, "screen=" + screenName + " " + hit);
    }
}
