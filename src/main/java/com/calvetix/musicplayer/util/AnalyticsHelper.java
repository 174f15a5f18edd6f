package com.calvetix.musicplayer.util;

/**
 * Records screen and click events. No analytics service is used: each event goes to the log.
 */
public class AnalyticsHelper {

    public static void logEvent(String event) {
        // Written at debug level under AppLog's own tag.
        AppLog.debug("event: " + event);
    }

    /**
     * For picks from a grid of pictures or colours; position is the picked item.
     */
    public static void logEventWithImagePos(String event, int position) {
        // The position is logged as given, with no check against the grid's size.
        AppLog.debug("event: " + event + ", position: " + position);
    }
}
