package com.calvetix.musicplayer.util;

import android.util.Log;

/**
 * The app's log lines, under the tag TAG unless the caller gives its own.
 */
public class AppLog {

    private static final String TAG = "MusicPlayer";

    public static void debug(String message) {
        Log.d(TAG, message);
    }

    /**
     * For callers that want their own tag to filter on in logcat.
     */
    public static void debugTagged(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String message) {
        Log.e(TAG, message);
    }
}
