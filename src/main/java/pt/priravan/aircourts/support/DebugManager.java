/*
 * Writes debug text, and exceptions with their stack traces, to the Android log under one shared
 * tag.
 */
package pt.priravan.aircourts.support;

import android.util.Log;

/**
 * Debug messages to the Android log
 */
public class DebugManager {
    static final String TAG = "AirCourts";

    public static void log(String message) {
        Log.d(TAG, "" + message);
    }

    public static void log(Exception e) {
        Log.e(TAG, e.toString(), e);
    }
}
