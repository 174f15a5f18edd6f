/*
 * MainActivity hosts the home screen: a content area whose fragment is swapped, a navigation
 * drawer, and a sliding-up panel that holds the player fragment. It binds to PlaybackService
 * between onStart and onStop. It receives playback events through the static MainHandler, which
 * forwards them to the player fragment and to whichever fragment fills the content area. Ad-free
 * status is a time window: a start time stored in preferences and a duration from remote config
 * decide MyApplication.adFreeActive, and a runnable re-checks it once per second while the
 * activity is resumed. The background is either a solid color or a bitmap, chosen from
 * preferences.
 */
package com.calvetix.musicplayer.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.bsoft.core.g0;
import com.bsoft.core.j0;
import com.bsoft.core.m0;
import com.bsoft.core.n0;
import com.bsoft.core.v0;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.MyApplication;
import com.calvetix.musicplayer.fragment.MainFragment;
import com.calvetix.musicplayer.fragment.PlaylistDetailFragment;
import com.calvetix.musicplayer.fragment.PlaySongFragment;
import com.calvetix.musicplayer.fragment.SearchFragment;
import com.calvetix.musicplayer.fragment.SettingsFragment;
import com.calvetix.musicplayer.fragment.AlbumDetailFragment;
import com.calvetix.musicplayer.fragment.ArtistDetailFragment;
import com.calvetix.musicplayer.fragment.SongListFragment;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.AnalyticsHelper;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.RemoteConfigHelper;
import com.calvetix.musicplayer.service.PlaybackService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * When the launching intent carries this action, setupPanel opens the player panel expanded,
     * but only if there is a queue with a valid current index.
     */
    public static final String ACTION_EXPANDED_PANEL = "action_expanded_panel";
    /**
     * onActivityResult compares against this code, and only a result with this code and RESULT_OK
     * gets URI permissions taken.
     */
    private static final int REQUEST_PICK_FOLDER = 1122;

    /**
     * Static, so code outside the activity can post to it. It is null until onCreate reaches the
     * assignment and again after onDestroy.
     */
    public static MainHandler uiHandler;
    private DrawerLayout drawerLayout;
    private FrameLayout bannerContainer;
    private View removeAdsItem;
    private PlaySongFragment playerFragment;
    private m0 nativeAd;
    private j0 interstitialAd;
    private RewardedAd rewardedAd;
    private ImageView appBackground;
    private ImageView navBackground;
    private PlaybackService playbackService;
    private SlidingUpPanelLayout slidingPanel;
    private SharedPreferences prefs;
    private boolean serviceBound = false;
    /**
     * Created with the activity on the main thread, so adCountdown runs there. onPause removes the
     * pending callback and onResume posts it again.
     */
    private Handler adHandler = new Handler();
    /**
     * Remote-config minutes turned into milliseconds in onCreate. For example, 30 minutes gives 30
     * * 60 * 1000 = 1,800,000.
     */
    private long removeAdDurationMs;
    /**
     * Reschedules itself every second while the ad-free window is open. The first check that finds
     * it closed clears the stored start time, shows the banner and the remove-ads drawer item
     * again, and refreshes the player's album art.
     */
    private Runnable adCountdown = new Runnable() {
        @Override
        public void run() {
            // Same test as updateAdStatus. With no stored start time the default 0 makes the
            // elapsed time the whole current epoch time, far above any duration, so the result is
            // false.
            MyApplication.adFreeActive = System.currentTimeMillis() - prefs.getLong("remove_ad_start_time", 0) <= removeAdDurationMs;
            if (MyApplication.adFreeActive) {
                adHandler.postDelayed(this, 1000);
            } else {
                // Storing 0 keeps every later check false until a new reward stores a fresh start
                // time.
                prefs.edit().putLong("remove_ad_start_time", 0).apply();
                bannerContainer.setVisibility(View.VISIBLE);
                removeAdsItem.setVisibility(View.VISIBLE);
                playerFragment.refreshAlbumArtFragment();
            }
        }
    };
    /**
     * Fills playbackService once the bind completes. Until then getPlaybackService returns null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            PlaybackService.LocalBinder binder = (PlaybackService.LocalBinder) service;
            playbackService = binder.getService();
            serviceBound = true;
            if (playerFragment != null) {
                // The player fragment may already exist, because setupPanel runs in onCreate
                // before onStart binds. It receives the service as soon as it is available.
                playerFragment.updateTotalDuration(playbackService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. playbackService keeps its last reference.
            serviceBound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        AnalyticsHelper.logEvent("on_screen_home");
        // Computed before the early return so that the field is set on every path through
        // onCreate.
        removeAdDurationMs = RemoteConfigHelper.getRemoveAdsTime() * 60L * 1000L;
        // Recreated from saved state: restart through the splash screen
        if (savedInstanceState != null) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        // set translucent status
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }

        // Must come before updateAdStatus, which reads the ad start time from these preferences.
        prefs = AppUtils.getPreferences(this);
        // Refreshes adFreeActive before the banner and the drawer item read it below.
        updateAdStatus();
        nativeAd = new m0.b_2(this, getString(R.string.native_ad_id), this::finish)
                .b(false)
                .a(false)
                .a();
        // The ad unit id comes from remote config under the key full_ad_case_a, and the object is
        // set up once here for later showInterstitialAd calls.
        interstitialAd = j0.a(this).a(RemoteConfigHelper.getRemoteString("full_ad_case_a")).b(false);
        interstitialAd.a();
        bannerContainer = findViewById(R.id.layout_ads_banner);
        // The banner container starts hidden while the ad-free window is open. adCountdown makes
        // it visible again when the window ends.
        if (MyApplication.adFreeActive) {
            bannerContainer.setVisibility(View.GONE);
        }

        g0.a(this, findViewById(R.id.layout_ads_banner)).a(getString(R.string.smart_banner_ad_id)).a();
        rewardedAd = createRewardedAd();
        // Created after ad setup. Anything posting before this point finds uiHandler null.
        uiHandler = new MainHandler(this);
        // The home fragment goes into the content area first. setupViews then builds the drawer,
        // the panel and the background around it.
        showHomeFragment();
        setupViews();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static handler stops other code from reaching this destroyed activity. The
        // weak reference in MainHandler covers messages that are already queued.
        uiHandler = null;
        v0.c().a();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The countdown only runs while the activity is in the foreground. onResume recomputes the
        // status, so time spent paused is still counted.
        adHandler.removeCallbacks(adCountdown);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recomputed because the window may have expired while the activity was not visible.
        updateAdStatus();
        if (MyApplication.adFreeActive) {
            adHandler.postDelayed(adCountdown, 1000);
        }

        // Message code 9 goes to the service only when a song is selected, playback is paused, and
        // the service reports that it is running.
        if (PlaybackState.currentSongId != -1 && PlaybackState.isPaused && PlaybackService.serviceRunning) {
            PlaybackService.commandHandler.sendEmptyMessage(9);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Intent intent = new Intent(this, PlaybackService.class);
        // Binding happens in onStart and unbinding in onStop. playbackService stays null until
        // onServiceConnected arrives, and that can be after onResume.
        // The flag is set as soon as the bind is made, so onStop unbinds it even when the
        // service has not connected yet.
        serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Starting the service as well as binding it keeps it alive after onStop unbinds.
        startService(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinds only when bindService reported success, so unbindService is never called for a
        // connection that was not made.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_FOLDER && resultCode == RESULT_OK) {
            // Taking persistable permission on the chosen tree URI lets the app keep access after
            // the app restarts, on KitKat and later.
            Uri dirUri = data.getData();
            grantUriPermission(getPackageName(), dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                getContentResolver().takePersistableUriPermission(dirUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: close the open drawer, then collapse an expanded player
        // panel, then pop the fragment back stack, and only after all of these the exit path.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawers();
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
            } else {
                AnalyticsHelper.logEvent("on_clicked_back_btn");
                // When ad-free, the activity finishes only if nativeAd.c() returns false. When not
                // ad-free, the interstitial is requested only if nativeAd.b() returns true, and
                // this branch never calls finish itself.
                if (MyApplication.adFreeActive) {
                    if (!nativeAd.c()) {
                        finish();
                    }

                } else if (nativeAd.b()) {
                    showInterstitialAd();
                }

            }
        }

    }

    /**
     * Copies the saved shuffle and repeat settings into the shared PlaybackState. Each one
     * defaults to false when it was never saved.
     */
    private void loadPlaybackPrefs() {
        PlaybackState.isShuffle = prefs.getBoolean("pref_shuffle", false);
        PlaybackState.isRepeatOne = prefs.getBoolean("pref_repeat_one", false);
        PlaybackState.isRepeatAll = prefs.getBoolean("pref_repeat_all", false);
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.drawer_layout);
        // Both overrides only call super. The toggle is registered as a drawer listener with no
        // extra behavior.
        androidx.appcompat.app.ActionBarDrawerToggle drawerToggle = new androidx.appcompat.app.ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);
        // Kept in a field so that hideAds and adCountdown can hide or show the item later.
        removeAdsItem = findViewById(R.id.nav_remove_ads);
        if (MyApplication.adFreeActive) {
            removeAdsItem.setVisibility(View.GONE);
        }
        // Every drawer item routes to onClick, which closes the drawer after handling the click.
        findViewById(R.id.nav_setting).setOnClickListener(this);
        findViewById(R.id.nav_rate).setOnClickListener(this);
        findViewById(R.id.nav_feedback).setOnClickListener(this);
        findViewById(R.id.nav_info).setOnClickListener(this);
        findViewById(R.id.nav_our_apps).setOnClickListener(this);
        findViewById(R.id.nav_remove_ads).setOnClickListener(this);
    }

    /**
     * commitAllowingStateLoss lets the replace go through even if state has already been saved, at
     * the cost of losing it on restore.
     */
    private void showHomeFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_layout, MainFragment.newInstance())
                .commitAllowingStateLoss();
    }

    private void setupPanel() {
        slidingPanel = findViewById(R.id.sliding_layout);
        // An expanded start needs both the action and a playable queue. With an empty song list or
        // currentIndex -1, the panel stays collapsed and a plain player fragment is created.
        if (getIntent() != null && ACTION_EXPANDED_PANEL.equals(getIntent().getAction())) {
            if (PlaybackState.songs.isEmpty() || PlaybackState.currentIndex == -1) {
                playerFragment = PlaySongFragment.newInstance();
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                playerFragment = PlaySongFragment.newInstanceExpanded(true);
            }
        } else {
            playerFragment = PlaySongFragment.newInstance();
        }
        // The player fragment must be set before the listener below fires, because both callbacks
        // use playerFragment without a null check.
        getSupportFragmentManager().beginTransaction().replace(R.id.dragView, playerFragment).commit();

        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                // Passes the continuous slide offset to the player, which can animate during the
                // drag.
                playerFragment.onPanelSlide(slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // While the panel is expanded the drawer is locked closed, so an edge swipe cannot
                // open it over the player. Any other state unlocks it.
                if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    AnalyticsHelper.logEvent("on_screen_playing_expanded");
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    AnalyticsHelper.logEvent("on_screen_playing_closed");
                    drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                }

                playerFragment.onPanelStateChanged(newState);
            }
        });
    }

    private void setupViews() {
        appBackground = findViewById(R.id.app_background);
        navBackground = findViewById(R.id.nav_background);

        setupDrawer();
        loadPlaybackPrefs();
        setupPanel();
        applyBackground();
    }

    /**
     * Shows the rewarded ad only if it has finished loading. Otherwise it starts a new load and
     * tells the user, who can try again later.
     */
    private void showRewardAd() {
        if (rewardedAd.isLoaded()) {
            RewardedAdCallback rewardCallback = new RewardedAdCallback() {
                @Override
                public void onRewardedAdClosed() {
                    startAdFreeIfRewarded();
                }

                @Override
                public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                    // This only sets the flag. The start time is stored and ads are hidden in
                    // startAdFreeIfRewarded, which runs from the other callback.
                    MyApplication.adFreeActive = true;
                }

                @Override
                public void onRewardedAdFailedToShow(AdError adError) {

                }

                @Override
                public void onRewardedAdOpened() {

                }
            };

            // The reward callback sets adFreeActive, and the close callback then acts on it.
            // Closing without earning a reward leaves the flag false, because promptRewardAd only
            // gets here when it was already false.
            rewardedAd.show(this, rewardCallback);
        } else {
            rewardedAd = createRewardedAd();
            Toast.makeText(this, R.string.msg_load_reward_ad_fail, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Runs on every close. It always begins loading a new ad for the next request, and starts the
     * ad-free window only if a reward was earned: it stores the start time, hides the ads, and
     * starts the countdown.
     */
    private void startAdFreeIfRewarded() {
        rewardedAd = createRewardedAd();
        if (MyApplication.adFreeActive) {
            prefs.edit().putLong("remove_ad_start_time", System.currentTimeMillis()).apply();
            hideAds();
            adHandler.postDelayed(adCountdown, 1000);
        }

    }

    /**
     * Re-checks the status first, so an open window returns without any prompt. The n0.a call
     * receives the remove-ads minutes cast to int and a listener that calls showRewardAd.
     */
    private void promptRewardAd() {
        AnalyticsHelper.logEvent("on_clicked_remove_ad");
        updateAdStatus();
        if (MyApplication.adFreeActive) return;
        n0.a(this, (int) RemoteConfigHelper.getRemoveAdsTime(), view -> showRewardAd());
    }

    /**
     * History is refreshed only when MainFragment fills the content area. Other fragments ignore
     * the event.
     */
    private void refreshHistory() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshHistory();
        }
    }

    /**
     * Hides the banner and the remove-ads item, then asks both the home fragment, when it is
     * shown, and the player fragment to refresh their views.
     */
    private void hideAds() {
        bannerContainer.setVisibility(View.GONE);
        removeAdsItem.setVisibility(View.GONE);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshFragments();
        }

        playerFragment.refreshFragments();
    }

    /**
     * Loading starts at once and isLoaded stays false until it finishes. Both load callbacks are
     * empty, so a failed load only shows up later as the not-loaded branch in showRewardAd.
     */
    public RewardedAd createRewardedAd() {
        RewardedAd rewarded = new RewardedAd(this, getString(R.string.rewarded_ad_id));
        RewardedAdLoadCallback loadCallback = new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdLoaded() {

            }

            @Override
            public void onRewardedAdFailedToLoad(LoadAdError loadAdError) {

            }
        };
        rewarded.loadAd(new AdRequest.Builder().build(), loadCallback);
        return rewarded;
    }

    public int getAudioSessionId() {
        // It fails if called before the service connects.
        return playbackService.getAudioSessionId();
    }

    /**
     * Returns null before onServiceConnected first runs, so callers must handle that case.
     */
    public PlaybackService getPlaybackService() {
        return playbackService;
    }

    public void openDrawer() {
        drawerLayout.openDrawer(Gravity.START);
    }

    /**
     * The player panel is always updated. For the content area, MainFragment and SearchFragment
     * are handled directly; any other fragment is searched for a SongListFragment in its child
     * container layout_list_song.
     */
    private void refreshFragments() {
        playerFragment.updatePlaybackState();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment != null) {
            if (fragment instanceof MainFragment) {
                ((MainFragment) fragment).updateCurrentPage();
            } else if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).highlightPlayingIfFound();
            } else {
                Fragment songListFragment = fragment.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (songListFragment instanceof SongListFragment) {
                    ((SongListFragment) songListFragment).highlightPlayingIfFound();
                }

            }
        }
    }

    public void updatePlayerPanel() {
        playerFragment.updateCurrentSong();
    }

    public void resetPlayerPanel() {
        playerFragment.refreshQueueFragment();
    }

    /**
     * Holds the activity weakly, so queued messages do not keep a finished activity in memory.
     */
    public static class MainHandler extends Handler {
        WeakReference<MainActivity> activityRef;

        MainHandler(MainActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            // The activity can be collected while messages are still queued. In that case every
            // case below does nothing.
            MainActivity activity = activityRef != null ? activityRef.get() : null;
            switch (msg.what) {
                // Paused and resumed both need the same refresh of play state and highlighting.
                case PlaybackService.MSG_PLAYBACK_PAUSED:
                case PlaybackService.MSG_PLAYBACK_RESUMED:
                    if (activity != null) {
                        activity.refreshFragments();
                    }
                    break;
                case PlaybackService.MSG_HISTORY_UPDATED:
                    if (activity != null) {
                        activity.refreshHistory();
                    }
                    break;
                case PlaybackService.MSG_PROGRESS_UPDATE:
                    if (activity != null) {
                        // The progress message must carry a long[] in obj, or the cast fails.
                        activity.updateProgress((long[]) msg.obj);
                    }
                    break;
                case PlaybackService.MSG_SONG_CHANGED:
                    if (activity != null) {
                        activity.onSongChanged(msg);
                    }
                    break;
            }
        }
    }

    /**
     * When pref_use_wallpaper is true, bitmaps are cleared and a solid color is used: the stored
     * pref_color_code, for example "#3F51B5", or, if none is stored, the listColors entry at
     * pref_color_position. When it is false, pref_wallpaper above 0 is decoded as a drawable
     * resource, 0 means the bitmap from AppUtils.getWallpaperBitmap, and the default -1 changes
     * only the panel background.
     */
    public void applyBackground() {
        if (prefs.getBoolean("pref_use_wallpaper", false)) {
            appBackground.setImageBitmap(null);
            navBackground.setImageBitmap(null);
            String colorCode = prefs.getString("pref_color_code", "");
            if ("".equals(colorCode)) {
                int[] listColors = getResources().getIntArray(R.array.listColors);
                int colorPosition = prefs.getInt("pref_color_position", 0);
                appBackground.setBackgroundColor(listColors[colorPosition]);
                slidingPanel.setBackgroundColor(listColors[colorPosition]);
                navBackground.setBackgroundColor(listColors[colorPosition]);
            } else {
                appBackground.setBackgroundColor(Color.parseColor(colorCode));
                slidingPanel.setBackgroundColor(Color.parseColor(colorCode));
                navBackground.setBackgroundColor(Color.parseColor(colorCode));
            }

            // Passing null tells the player to drop any bitmap it is showing, to match the color
            // mode.
            if (playerFragment != null) {
                playerFragment.setBackground(null);
            }

        } else {
            slidingPanel.setBackgroundResource(R.color.background_main);
            int wallpaperRes = prefs.getInt("pref_wallpaper", -1);
            if (wallpaperRes > 0) {
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), wallpaperRes);
                appBackground.setImageBitmap(null);
                navBackground.setImageBitmap(null);
                appBackground.setImageBitmap(bitmap);
                navBackground.setImageBitmap(bitmap);
                if (playerFragment != null) {
                    playerFragment.setBackground(bitmap);
                }
            } else if (wallpaperRes == 0) {
                // If no bitmap is returned, the current images stay as they are.
                Bitmap bitmap = AppUtils.getWallpaperBitmap(this);
                if (bitmap != null) {
                    appBackground.setImageBitmap(null);
                    navBackground.setImageBitmap(null);
                    appBackground.setImageBitmap(bitmap);
                    navBackground.setImageBitmap(bitmap);
                    if (playerFragment != null) {
                        playerFragment.setBackground(bitmap);
                    }
                }

            }

        }
    }

    /**
     * Skipped while ad-free or before onCreate has built the object. The remote-config time is
     * cast to int and passed through.
     */
    public void showInterstitialAd() {
        if (!MyApplication.adFreeActive && interstitialAd != null) {
            interstitialAd.b((int) RemoteConfigHelper.getTimeToShowFullAd());
        }
    }

    /**
     * The window is open when the time since the stored start is at most removeAdDurationMs. For
     * example, with a duration of 1,800,000 and a start 600,000 ms ago, 600,000 <= 1,800,000 gives
     * true.
     */
    public void updateAdStatus() {
        MyApplication.adFreeActive = System.currentTimeMillis() - prefs.getLong("remove_ad_start_time", 0) <= removeAdDurationMs;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nav_info:
                try {
                    String msg = getString(R.string.msg_about) +
                            ": " +
                            getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                    // The about dialog shows the app's installed version name after the about
                    // text. A lookup failure is only logged, and no dialog appears.
                    DialogUtils.showMessageDialog(this, getString(R.string.menu_about), msg, null);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.nav_feedback:
                AppUtils.sendEmail(this, getString(R.string.app_name), "feedback@musicapp.example");
                break;
            case R.id.nav_rate:
                AppUtils.rateApp(this, getPackageName());
                break;
            case R.id.nav_remove_ads:
                promptRewardAd();
                break;
            case R.id.nav_setting:
                // Added to the back stack so that onBackPressed pops back to the previous content.
                // An interstitial is then requested as well.
                getSupportFragmentManager().beginTransaction().replace(R.id.content_layout, SettingsFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                showInterstitialAd();
                break;
            case R.id.nav_our_apps:
                n0.a(getSupportFragmentManager());
                break;
        }

        // Runs after every branch, including clicks with no matching id.
        drawerLayout.closeDrawers();
    }

    /**
     * Only MainFragment shows favorites, so other fragments are left alone.
     */
    public void onFavoritesChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshFavorites();
        }
    }

    /**
     * MainFragment reloads its playlists, and an open PlaylistDetailFragment reloads its songs.
     */
    public void onPlaylistsChanged() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).refreshPlaylists();
        } else if (fragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragment).refreshSongs();
        }
    }

    public void setDrawerLock(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

    /**
     * MainFragment receives separate remove and update calls chosen by delete. The detail and
     * search fragments receive the flag and decide for themselves.
     */
    public void updateSong(Song song, boolean delete) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment instanceof MainFragment) {
            if (delete) {
                ((MainFragment) fragment).onSongRemoved(song);
            } else {
                ((MainFragment) fragment).onSongUpdated(song);
            }
        } else if (fragment instanceof PlaylistDetailFragment) {
            ((PlaylistDetailFragment) fragment).updateSong(song, delete);
        } else if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).updateSong(song, delete);
        } else if (fragment instanceof ArtistDetailFragment) {
            ((ArtistDetailFragment) fragment).updateSong(song, delete);
        } else if (fragment instanceof AlbumDetailFragment) {
            ((AlbumDetailFragment) fragment).updateSong(song, delete);
        }
    }

    /**
     * Lets fragments expand or collapse the player panel.
     */
    public void setPanelState(SlidingUpPanelLayout.PanelState state) {
        slidingPanel.setPanelState(state);
    }

    /**
     * The position and duration go to the player's updateProgress method.
     */
    private void updateProgress(long[] times) {
        playerFragment.updateProgress(times);
    }

    /**
     * A Song in msg.obj means that song is removed from the visible list. A null obj means the
     * list only re-highlights the now-playing entry.
     */
    private void onSongChanged(Message msg) {
        playerFragment.updateCurrentSong();
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_layout);
        if (fragment != null) {
            if (fragment instanceof MainFragment) {
                if (msg.obj != null) {
                    ((MainFragment) fragment).onSongRemoved((Song) msg.obj);
                } else {
                    ((MainFragment) fragment).refreshCurrentPage();
                }
            } else if (fragment instanceof SearchFragment) {
                if (msg.obj != null) {
                    ((SearchFragment) fragment).removeSong((Song) msg.obj);
                } else {
                    ((SearchFragment) fragment).highlightPlaying();
                }
            } else {
                // The same child-container lookup as refreshFragments, for content fragments that
                // embed a song list.
                Fragment songListFragment = fragment.getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (songListFragment instanceof SongListFragment) {
                    if (msg.obj != null) {
                        ((SongListFragment) songListFragment).removeSong((Song) msg.obj);
                    } else {
                        ((SongListFragment) songListFragment).highlightPlaying();
                    }

                }
            }

        }
    }

}
