/*
 * Loads and shows a full-screen app-open ad each time the app process comes back to the
 * foreground. The constructor subscribes to both activity callbacks and the process lifecycle: the
 * activity callbacks keep track of the activity the ad is shown over, and the process ON_START
 * event drives onStart. onStart skips ads while the ad-free window is running; otherwise
 * showAdIfAvailable either shows a cached ad that is under four hours old or starts a load. After
 * the ad is dismissed or fails to show, the cached ad is cleared, a new one is loaded and the
 * optional listener is notified.
 */
package com.calvetix.musicplayer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.calvetix.musicplayer.util.AppLog;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.RemoteConfigHelper;

import java.util.Date;

public class AppOpenManager implements Application.ActivityLifecycleCallbacks, LifecycleObserver {
    private static final String TAG = "AppOpenManager";
    private String adUnitId;
    private Activity currentActivity;

    private AppOpenAd appOpenAd = null;
    /**
     * Static, so any code can check whether an app-open ad is on screen; it is set true only once
     * the SDK reports the ad as shown.
     */
    public static boolean isShowingAd = false;

    /**
     * Epoch milliseconds of the last successful load; the initial 0 makes any age check fail.
     */
    private long loadTime = 0;
    private final MyApplication application;
    private OnShowAdCompleteListener onShowAdCompleteListener;

    private boolean adLoaded;
    public interface OnShowAdCompleteListener {
        void onShowAdComplete();
    }

    public AppOpenManager(MyApplication application, String adUnitId) {
        this.adUnitId = adUnitId;
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);

        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    /**
     * An ad is usable only if one is cached and its age is under 4 hours (4 × 3,600,000 =
     * 14,400,000 ms).
     */
    public boolean isAdAvailable() {
        return appOpenAd != null && wasLoadedWithinHours(4);
    }

    public void showAdIfAvailable() {
        // The isShowingAd guard stops a second show from starting while one ad is already on
        // screen, such as on a quick background and foreground cycle.
        if (!isShowingAd && isAdAvailable()) {
            AppLog.debugTagged(TAG, "Will show ad.");

            FullScreenContentCallback fullScreenContentCallback =
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the ad before loadAd() is required, because loadAd()
                            // returns early while isAdAvailable() still sees a cached ad.
                            appOpenAd = null;
                            isShowingAd = false;
                            loadAd();
                            if (onShowAdCompleteListener != null) onShowAdCompleteListener.onShowAdComplete();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            // As after a dismissal: the ad that failed is dropped for a fresh one
                            onAdDismissedFullScreenContent();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            isShowingAd = true;
                        }
                    };

            // The ad is shown over the activity last recorded by the start, resume and destroy
            // callbacks.
            appOpenAd.show(currentActivity, fullScreenContentCallback);

        } else {
            AppLog.debugTagged(TAG, "Can not show ad.");
            // When nothing can be shown, a load begins so that the next foreground event has an ad
            // ready.
            loadAd();
        }
    }

    /** ActivityLifecycleCallback methods. */
    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        // Started and resumed both record the activity, so the field points at whichever activity
        // became visible most recently.
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Any destroyed activity clears the field, even one that is not the current activity.
        currentActivity = null;
    }

    /** LifecycleObserver method that shows the app open ad when the app moves to foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The stored start time is compared with the remote-config duration, which is converted
        // from minutes to milliseconds. For example, a value of 30 gives 1,800,000 ms, so ads stay
        // suppressed for 30 minutes after the start time. A missing preference defaults to 0,
        // which makes the elapsed time huge and the flag false.
        MyApplication.adFreeActive = System.currentTimeMillis() - AppUtils.getPreferences(application).getLong("remove_ad_start_time" , 0) <= RemoteConfigHelper.getRemoveAdsTime() * 60L * 1000L;
        if(!MyApplication.adFreeActive){
            showAdIfAvailable();
        }

        AppLog.debugTagged(TAG, "onStart");
    }

    public void setOnShowAdCompleteListener(OnShowAdCompleteListener onShowAdCompleteListener) {
        this.onShowAdCompleteListener = onShowAdCompleteListener;
    }

    /**
     * This does nothing while a fresh ad is cached, so repeated calls do not fetch duplicate ads.
     */
    public void loadAd() {
        if (isAdAvailable()) {
            AppLog.debugTagged(TAG, "Ad Available");
            return;
        }

        AppOpenAd.AppOpenAdLoadCallback loadCallback =
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAppOpenAdLoaded(AppOpenAd ad) {
                        AppLog.debugTagged(TAG, "Ad loaded");
                        appOpenAd = ad;
                        // The load time is stamped here so that isAdAvailable() can age the ad out
                        // after four hours.
                        loadTime = (new Date()).getTime();
                        adLoaded = true;
                    }

                    @Override
                    public void onAppOpenAdFailedToLoad(LoadAdError loadAdError) {
                        // A failure only logs: no retry is scheduled, so the next attempt happens
                        // on the next showAdIfAvailable() or dismissal.
                        AppLog.debugTagged(TAG, "Ad load failed");
                    }
                };

        AppOpenAd.load(application, adUnitId, createAdRequest(), AppOpenAd.APP_OPEN_AD_ORIENTATION_PORTRAIT, loadCallback);
    }


    /**
     * This returns whether fewer than numHours hours have passed since loadTime, comparing the
     * difference in milliseconds.
     */
    private boolean wasLoadedWithinHours(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * numHours));
    }
}
