// Stand-in for Google Analytics' logger: it keeps the level the app sets and nothing else.
package com.google.android.gms.analytics;

public class Logger {
    private int logLevel;

    public void setLogLevel(int level) {
        logLevel = level;
    }
}
