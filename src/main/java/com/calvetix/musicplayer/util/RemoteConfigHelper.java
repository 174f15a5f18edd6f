package com.calvetix.musicplayer.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings that could be changed from a server. No remote-config service is used: every value is
 * the app's own default below.
 */
public class RemoteConfigHelper {

    /**
     * A key missing here comes back from getRemoteString as an empty string.
     */
    private static final Map<String, String> STRING_DEFAULTS = new HashMap<>();

    static {
        // Ad unit of the interstitial shown after actions.
        STRING_DEFAULTS.put("full_ad_case_a", "ad-unit-placeholder");
    }

    /**
     * Minutes without ads that a watched rewarded ad gives.
     */
    public static long getRemoveAdsTime() {
        return 30;
    }

    /**
     * Least time between two interstitial ads, in seconds.
     */
    public static long getTimeToShowFullAd() {
        return 30;
    }

    /**
     * Returns an empty string for a key that has no default.
     */
    public static String getRemoteString(String key) {
        // A missing key gives "" rather than null, so callers need no null check.
        String value = STRING_DEFAULTS.get(key);
        return value == null ? "" : value;
    }
}
