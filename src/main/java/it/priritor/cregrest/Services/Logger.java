/*
 * Sends log lines to Android's Log at a level chosen by tag, gated by a DEBUG switch.
 */
package it.priritor.cregrest.Services;

import android.util.Log;

public class Logger {
    private static final boolean DEBUG = false;
    public static final String TAG_ERROR = "QTError";
    public static final String TAG_MESSAGE = "QTMessage";
    public static final String TAG_WARNING = "QTWarning";

    /**
     * With DEBUG on, writes the description to Android's log under the level tag.
     */
    public static void printLog(String level, String description) {
        // With DEBUG false as set here, every call returns at this point and nothing is logged.
        if (!DEBUG) {
            return;
        }
        // Any level other than the error or warning tag logs at info level.
        if (TAG_ERROR.equals(level)) {
            Log.e(level, String.valueOf(description));
        } else if (TAG_WARNING.equals(level)) {
            Log.w(level, String.valueOf(description));
        } else {
            Log.i(level, String.valueOf(description));
        }
    }
}
