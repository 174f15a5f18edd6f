/*
 * Sets up process-wide state when the app starts. It writes default preferences on the first
 * launch only, starts the mobile ads SDK and creates the single AppOpenManager, which it exposes
 * through a static getter. It also configures the global image loader. The static adFreeActive
 * flag lives here, but AppOpenManager is what writes it.
 */
package com.calvetix.musicplayer;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDex;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LRULimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import com.google.android.gms.ads.MobileAds;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.util.AppUtils;

public class MyApplication extends Application {
    public static boolean adFreeActive;
    private static AppOpenManager appOpenManager;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed in attachBaseContext, which runs before onCreate, so classes in
        // secondary dex files can be loaded from then on.
        MultiDex.install(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences preferences = AppUtils.getPreferences(this);
        // The flag defaults to true, so these defaults are written only when the app first starts;
        // the flag is written last, after the other two values.
        if (preferences.getBoolean("pref_first_launch", true)) {
            preferences.edit().putBoolean("pref_enable_lock_screen", false).apply();
            preferences.edit().putBoolean("pref_is_grid", true).apply();
            preferences.edit().putBoolean("pref_first_launch", false).apply();
        }

        // The initialization result is ignored; nothing waits for the callback before continuing.
        MobileAds.initialize(this, initializationStatus -> {
        });
        // The manager is created in Application.onCreate, so its activity and process lifecycle
        // callbacks are registered before any activity starts.
        appOpenManager = new AppOpenManager(this, getString(R.string.ad_app_open_id));
        initImageLoader();
    }

    public static AppOpenManager getAppOpenManager() {
        return appOpenManager;
    }

    private void initImageLoader() {
        // Images are cached in memory by default but not on disk, and they fade in over 400 ms
        // with EXIF orientation applied.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(false).cacheInMemory(true)
                .displayer(new FadeInBitmapDisplayer(400))
                .considerExifParams(true).build();
        ImageLoaderConfiguration.Builder configBuilder = new ImageLoaderConfiguration.Builder(this);
        configBuilder.threadPriority(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_PRIORITY)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LRULimitedMemoryCache(52428800))
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .threadPoolSize(ImageLoaderConfiguration.Builder.DEFAULT_THREAD_POOL_SIZE)
                .diskCacheSize(52428800)
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .defaultDisplayImageOptions(defaultOptions);
        ImageLoader.getInstance().init(configBuilder.build());
    }

}
