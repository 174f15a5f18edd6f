package com.google.android.gms.ads.f0;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the Google Mobile Ads SDK's rewarded ad (not served): a load answers at once, and
 * showing the loaded ad reports it opened, grants its reward and reports it closed. An ad is
 * shown once.
 */
public class c {

    private boolean loaded;

    public c(Context context, String adUnitId) {
    }

    /** Loads the ad. */
    public void a(AdRequest request, e loadCallback) {
        loaded = true;
        loadCallback.a();
    }

    /** Whether the ad is loaded. */
    public boolean e() {
        return loaded;
    }

    /** Shows the ad. */
    public void a(Activity activity, d callback) {
        loaded = false;
        callback.b();
        callback.a(new b_2());
        callback.a();
    }
}
