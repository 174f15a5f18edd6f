package com.google.android.gms.ads.f0;

import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's rewarded ad load callback (not served).
 */
public abstract class e {

    /** The ad was loaded. */
    public void a() {
    }

    /** The ad failed to load. */
    public void a(LoadAdError loadAdError) {
    }
}
