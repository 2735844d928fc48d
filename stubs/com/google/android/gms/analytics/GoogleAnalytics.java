// Stand-in for Google Analytics, which no registry here serves: it only lets the app run and
// hands out trackers that write their hits to Android's log.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;
    private final Logger logger = new Logger();

    /**
     * Ignores the context, which the library's getInstance uses.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Logger getLogger() {
        return logger;
    }

    /** The configuration resource is not read: the stand-in tracks nothing remotely. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
