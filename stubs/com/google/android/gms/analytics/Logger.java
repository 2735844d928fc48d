// Stand-in for Google Analytics' logger: the stand-in writes no logs of its own, so the level
// the app sets changes nothing.
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int level) {
    }
}
