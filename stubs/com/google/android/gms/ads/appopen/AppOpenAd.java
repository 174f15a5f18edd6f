package com.google.android.gms.ads.appopen;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

/**
 * Stand-in for the Google Mobile Ads SDK's AppOpenAd (not served): a load answers at once with a
 * placeholder ad, and showing it reports the ad shown and then dismissed.
 */
public class AppOpenAd {

    private AppOpenAd() {
    }

    public static void load(Context context, String adUnitId, AdRequest request, int orientation,
                            AppOpenAdLoadCallback loadCallback) {
        loadCallback.a(new AppOpenAd());
    }

    public void show(Activity activity, FullScreenContentCallback callback) {
        callback.b();
        callback.a();
    }

    public abstract static class AppOpenAdLoadCallback {

        /** The ad was loaded. */
        public void a(AppOpenAd ad) {
        }

        /** The ad failed to load. */
        public void a(LoadAdError loadAdError) {
        }
    }
}
