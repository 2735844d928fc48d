package it.priritor.cregrest.Services;

public class Logger {
    private static final boolean DEBUG = false;
    public static final String TAG_ERROR = "QTError";
    public static final String TAG_MESSAGE = "QTMessage";
    public static final String TAG_WARNING = "QTWarning";

    /**
     * The body is empty, so every logging call has no effect.
     */
    public static void printLog(String level, String description) {
    }
}
