package com.calvetix.musicplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;

import b.b.a.c.d;
import b.b.a.c.e;
import b.b.a.c.j.g;

import com.google.android.gms.ads.MobileAds;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.util.AppUtils;

public class MyApplication extends Application {
    /**
     * Recomputed by AppOpenManager on each foreground start.
     */
    public static boolean adFreeActive;
    private static AppOpenManager appOpenManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed right after super.attachBaseContext, before classes in
        // secondary dex files are used.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = AppUtils.getPreferences(MyApplication.this);
        // First-launch defaults are written once; pref_first_launch is then set false so later
        // starts keep user changes.
        if (preferences.getBoolean("pref_first_launch", true)) {
            preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
            preferences.edit().putBoolean("pref_is_grid", true).apply();
            preferences.edit().putBoolean("pref_first_launch", false).apply();
        }

        MobileAds.initialize(this, initializationStatus -> {
        });
        // Created after MobileAds.initialize is called; the manager registers its callbacks in its
        // constructor.
        appOpenManager = new AppOpenManager(this, getString(R.string.ad_app_open_id));
        initImageLoader();
    }

    public static AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    private void initImageLoader() {
        b.b.a.c.c defaultOptions = new b.b.a.c.c.b_2()
                .c(false).a(true)
                .a(new b.b.a.c.l.c(400))
                .d(true).a();
        e.b_2 inskConfigBuilder = new e.b_2(this);
        // 52428800 bytes is 50 MiB, used for both cache sizes below.
        inskConfigBuilder.h(3)
                .b()
                .a(new b.b.a.b.b.d.c(52428800))
                .b(new b.b.a.b.a.c.c())
                .g(3)
                .d(52428800)
                .a(g.LIFO)
                .a(defaultOptions);
        d.m().a(inskConfigBuilder.a());
    }

}
