package com.google.android.gms.ads.f0;

import com.google.android.gms.ads.AdError;

/**
 * Stand-in for the Google Mobile Ads SDK's rewarded ad show callback (not served).
 */
public abstract class d {

    /** The ad was closed. */
    public void a() {
    }

    /** The user earned the reward. */
    public void a(b_2 rewardItem) {
    }

    /** The ad failed to show. */
    public void a(AdError adError) {
    }

    /** The ad was opened. */
    public void b() {
    }
}
