package com.bsoft.core;

import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the maker's ad manager (com.bsoft.core, not served): holds the native ads for list
 * rows, here one placeholder ad.
 */
public class AdManager {

    private static AdManager instance;

    private final List<UnifiedNativeAd> nativeAds = Collections.singletonList(new UnifiedNativeAd());

    private AdManager() {
    }

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    public List<UnifiedNativeAd> getNativeAds() {
        return nativeAds;
    }
}
