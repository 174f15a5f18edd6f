/*
 * Each test starts the app on nine songs written by AppHost.writeWavs into a temporary Music
 * folder, then acts on views looked up by id. Before checking preferences, drawables, started
 * intents, toasts and dialogs, it lets queued work run with host.pump() or host.advance(). The
 * background tests reach their screen through openBackgroundPage, which walks the drawer to
 * Settings and then to a tab of the background screen. List rows come from row, which scrolls to a
 * position and lets time pass before the holder is read. The app-open ad tests share a counter
 * made by countAppOpenAds and drive the process lifecycle by hand in leaveAndReturn, because that
 * lifecycle object outlives a single test.
 */
package com.calvetix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.fragment.MainFragment;
import com.calvetix.musicplayer.fragment.SettingsFragment;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.RemoteConfigHelper;
import com.flask.colorpicker.ColorPickerView;
import com.google.android.material.tabs.TabLayout;
import com.korima.mp3player.musicplayer.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Settings (backgrounds, feedback, about), the drawer (incl. remove ads), the ads (banner, native
 * rows and player ad, app-open ad, exit dialog) and the order in which Back closes things.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensTest {

    /**
     * The three image views that a picture background must reach. assertColoured also checks the
     * sliding layout, which this list does not hold.
     */
    private static final int[] BACKGROUNDS = {R.id.app_background, R.id.nav_background, R.id.play_song_background};

    /**
     * A new folder for every test holds the songs and any picture files, and it is removed
     * afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppHost host;

    /**
     * Runs before each test, so every test gets its own host and song folder.
     */
    @Before
    public void setUp() throws Exception {
        // nine songs, so that the list holds two native ad rows (positions 1 and 8)
        host = AppHost.start(AppHost.writeWavs(folder.newFolder("Music"), new int[]{3, 2, 4, 1, 1, 1, 1, 1, 1},
                "Alice - Morning Song", "Bob - Evening Tune", "Carol - Night Walk", "Dan - One", "Eve - Two",
                "Fay - Three", "Gus - Four", "Hal - Five", "Ivy - Six"));
    }

    @Test
    public void settingsBundledPicture() {
        // Tab 0 of the background screen is the picture page.
        View page = openBackgroundPage(0);
        // Row 2 of the wallpaper list should be the bundled picture R.drawable.bg2, as the
        // preference check below confirms.
        row(page.findViewById(R.id.rv_wallpaper), 2).performClick();
        host.pump();

        // The preference holds the drawable's resource id. The default of -1 makes a missing key
        // fail.
        assertEquals(R.drawable.bg2, prefs().getInt("pref_wallpaper", -1));
        Bitmap bg2 = BitmapFactory.decodeResource(host.activity().getResources(), R.drawable.bg2);
        // Each background must hold a bitmap equal to the decoded resource. sameAs compares size,
        // config and every pixel.
        for (int id : BACKGROUNDS) {
            assertTrue(bitmap(id).sameAs(bg2));
        }
        // Picking a picture must leave Settings as the content fragment rather than navigating
        // away.
        assertTrue(content() instanceof SettingsFragment);
    }

    @Test
    public void settingsGalleryPictureOriginalAndBlurred() throws Exception {
        // left half red, right half blue
        Bitmap source = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // eraseColor fills the whole bitmap red. The clip then limits drawColor to columns 32..63,
        // so columns 0..31 stay red and 32..63 turn blue.
        source.eraseColor(Color.RED);
        Canvas canvas = new Canvas(source);
        canvas.clipRect(32, 0, 64, 64);
        canvas.drawColor(Color.BLUE);
        File png = folder.newFile("picture.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the saved file keeps exact red and blue halves. Quality 100 has
            // no effect for PNG.
            source.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        for (int effect = 0; effect <= 1; effect++) { // 0 Original, 1 Blur
            pickGalleryPicture(png, effect);
            host.pump();

            // A gallery picture stores 0 here instead of a drawable id, for both effects.
            assertEquals(0, prefs().getInt("pref_wallpaper", -1));
            Bitmap shown = bitmap(R.id.app_background);
            // A width of 64 shows the picture was not scaled.
            assertEquals(64, shown.getWidth());
            // Pixel (30, 32) lies two columns left of the red/blue edge at x 32. It stays pure red
            // unless blurring pulls blue across from the right.
            int nearEdge = shown.getPixel(30, 32);
            if (effect == 0) {
                // Original: the pixel stays near pure red, with red above 220 and blue below 35.
                assertTrue(Color.red(nearEdge) > 220 && Color.blue(nearEdge) < 35);
            } else {
                // Blur: enough blue has spread over the edge to drop red below 205 and lift blue
                // above 50.
                assertTrue(Color.red(nearEdge) < 205 && Color.blue(nearEdge) > 50);
            }
            // The nav and player backgrounds must get the very same processed bitmap as the app
            // background.
            assertTrue(bitmap(R.id.nav_background).sameAs(shown));
            assertTrue(bitmap(R.id.play_song_background).sameAs(shown));
            assertTrue(content() instanceof SettingsFragment);
        }

        // the screen goes (as when rotated) while a picture that can't be read loads: its failure
        // is told
        pickGalleryPicture(folder.newFile("broken.png"), 0);
        // Pause, stop and destroy run before the pump, so the failing load completes only after
        // the activity is gone. The toast must appear anyway.
        host.controller().pause().stop().destroy();
        host.pump();
        assertEquals(host.activity().getString(R.string.msg_set_background_fail), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks this file in the gallery that the picture button opens and chooses this effect.
     */
    private void pickGalleryPicture(File picture, int effect) {
        // The picture button starts a chooser for result. Its wrapped EXTRA_INTENT is the real
        // GET_CONTENT request for images.
        openBackgroundPage(0).findViewById(R.id.btn_create_new).performClick();
        ShadowActivity activity = shadowOf(host.activity());
        // getNextStartedActivityForResult consumes the recorded start, so each call of this helper
        // sees its own request.
        ShadowActivity.IntentForResult pick = activity.getNextStartedActivityForResult();
        Intent getContent = pick.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        assertEquals("image/*", getContent.getType());
        // The result goes back with the same intent that was started, which is how the shadow
        // matches it to the waiting request. The data is a file Uri for the picture. The list item
        // clicked next in the effect dialog picks Original (0) or Blur (1).
        activity.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, effect, effect);
    }

    @Test
    public void settingsPresetColour() {
        // Tab 1 is the colour page.
        View page = openBackgroundPage(1);
        // The swatch inside row 3 is clicked, not the row itself.
        row(page.findViewById(R.id.rv_color), 3).findViewById(R.id.color_swatch).performClick();
        host.pump();

        assertTrue(prefs().getBoolean("pref_use_wallpaper", false));
        // The tapped row index is saved as the colour position. The default of 0 would not tell 3
        // from a missing key, but it does differ from the expected value.
        assertEquals(3, prefs().getInt("pref_color_position", 0));
        // The expected colour is entry 3 of R.array.listColors, the same index as the tapped row.
        assertColoured(host.activity().getResources().getIntArray(R.array.listColors)[3]);
    }

    @Test
    public void settingsCustomColour() {
        // The colour page's create-new button opens a framework AlertDialog that holds a
        // ColorPickerView.
        openBackgroundPage(1).findViewById(R.id.btn_create_new).performClick();
        android.app.AlertDialog picker = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ViewGroup wheel = find(picker.getWindow().getDecorView(), ColorPickerView.class);
        // Child 4 of the picker is taken as a swatch. Its GradientDrawable fill gives the exact
        // colour the picker should report after the click.
        View swatch = wheel.getChildAt(4);
        swatch.performClick();
        int colour = ((GradientDrawable) swatch.getBackground()).getColor().getDefaultColor();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();

        // A custom colour is stored as a hex string. Integer.toHexString of an opaque colour gives
        // eight lower-case digits, so 0xFF336699 becomes #ff336699.
        assertEquals("#" + Integer.toHexString(colour), prefs().getString("pref_color_code", ""));
        // Position -1 marks that no preset row is chosen. The default of 0 makes a missing key
        // fail.
        assertEquals(-1, prefs().getInt("pref_color_position", 0));
        assertColoured(colour);
    }

    @Test
    public void settingsFeedbackAndAbout() {
        tapDrawerItem(R.id.nav_setting);
        View settings = content().getView();

        // Feedback starts a chooser whose wrapped intent is a mailto send, checked by
        // assertMailTo.
        settings.findViewById(R.id.feedback).performClick();
        assertMailTo("contact@mail.example");
        settings.findViewById(R.id.about).performClick();
        // About shows the version as the dialog message.
        assertEquals("Version: 5.3", dialogMessage());
    }

    @Test
    public void drawerItems() {
        DrawerLayout drawer = host.find(R.id.drawer_layout);
        clickToolbarNavigation();
        // The drawer slides over several frames, so settle advances time until it reports open.
        settle(drawer, () -> drawer.isDrawerOpen(Gravity.START));
        tapDrawerItem(R.id.nav_setting);
        // isDrawerVisible is awaited, not isDrawerOpen, so the close has fully finished before the
        // content is checked.
        settle(drawer, () -> !drawer.isDrawerVisible(Gravity.START));
        assertTrue(content() instanceof SettingsFragment);

        tapDrawerItem(R.id.nav_rate);
        // The store intent is read from the application's record of started activities.
        Intent rate = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The store page is opened by ACTION_VIEW on the app's package id.
        assertEquals("market://details?id=com.korima.mp3player.musicplayer", rate.getDataString());
        tapDrawerItem(R.id.nav_feedback);
        assertMailTo("feedback@musicapp.example");
        tapDrawerItem(R.id.nav_info);
        assertEquals("Version: 5.3", dialogMessage());
        tapDrawerItem(R.id.nav_our_apps);
        // Our apps shows a dialog that must be showing and carry that title.
        Dialog ourApps = ShadowDialog.getLatestDialog();
        assertTrue(ourApps.isShowing());
        assertEquals("Our apps", shadowOf(ourApps).getTitle().toString());
    }

    @Test
    public void drawerRemoveAdsForRewardedMinutes() {
        View banner = host.find(R.id.layout_ads_banner);
        View removeAds = host.find(R.id.nav_remove_ads);
        View playerAd = host.find(R.id.native_ad_holder);
        // The banner is visible before the reward, so the later GONE comes from it.
        assertEquals(View.VISIBLE, banner.getVisibility());
        tapDrawerItem(R.id.nav_remove_ads);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button of the confirm dialog starts the ad-free window.
        host.pump();

        long start = prefs().getLong("remove_ad_start_time", 0);
        // The stored start must be within one minute of the wall clock.
        assertTrue(System.currentTimeMillis() - start < 60_000);
        // The banner, the drawer entry and the player's ad all hide while the window lasts.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(View.GONE, removeAds.getVisibility());
        assertEquals(View.GONE, playerAd.getVisibility());

        // The app reads the wall clock, which the looper clock does not move: the window is run
        // out by moving its start back, and the app's once-a-second check is given time to see it.
        long window = Duration.ofMinutes(RemoteConfigHelper.getRemoveAdsTime()).toMillis();
        // For example, with a 10-minute window (600000 ms) the start moves 601000 ms back, one
        // second past the window's end.
        prefs().edit().putLong("remove_ad_start_time", start - window - 1000).apply();
        // Two seconds of looper time is twice the check's period, so at least one check runs.
        host.advance(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, removeAds.getVisibility());
        assertEquals(View.VISIBLE, playerAd.getVisibility());
        // The expired start is reset to 0. The default of -1 makes a removed key fail.
        assertEquals(0, prefs().getLong("remove_ad_start_time", -1));
    }

    @Test
    public void adsBannerNativeRowsAndPlayer() {
        ViewGroup banner = host.find(R.id.layout_ads_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // The banner's first child is a TextView that reads Ad.
        assertEquals("Ad", ((TextView) banner.getChildAt(0)).getText().toString());

        RecyclerView list = host.page(0).findViewById(R.id.rv_list_songs);
        // Rows 0..8 cover both ad rows. position % 7 == 1 picks 1 and 8 (8 % 7 = 1), and every
        // other row is a song row.
        for (int position = 0; position <= 8; position++) {
            View ad = row(list, position).findViewById(R.id.ad_view);
            if (position % 7 == 1) {
                assertEquals(View.VISIBLE, ad.getVisibility());
                assertEquals("Ad", ((TextView) ad.findViewById(R.id.ad_headline)).getText().toString());
            } else {
                // Song rows have no ad_view, so findViewById returns null.
                assertNull(ad);
            }
        }

        ViewGroup playerAd = host.find(R.id.native_ad_holder);
        assertEquals(View.VISIBLE, playerAd.getVisibility());
        // The player's ad holder also shows an Ad text as its first child.
        assertEquals("Ad", ((TextView) playerAd.getChildAt(0)).getText().toString());
    }

    @Test
    public void adsAppOpenOnReturnToForeground() {
        // Counting starts after one return, which has already cached an ad.
        int[] shown = countAppOpenAds();
        leaveAndReturn();
        // One return gives exactly one shown ad.
        assertEquals(1, shown[0]);
        // the shown ad is replaced by a fresh one for the next return
        assertTrue(MyApplication.getAppOpenManager().isAdAvailable());
    }

    @Test
    public void adsExitDialogOnBack() {
        // On the main screen with nothing open, Back shows the exit dialog instead of finishing.
        host.activity().onBackPressed();
        android.app.AlertDialog exit = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        // An Ad text anywhere in the dialog's view tree shows the dialog carries its ad.
        assertEquals("Ad", ((TextView) find(exit.getWindow().getDecorView(), TextView.class, "Ad")).getText().toString());
        assertFalse(host.activity().isFinishing());

        // Confirming the exit leaves the activity finishing.
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertTrue(host.activity().isFinishing());
    }

    @Test
    public void backClosesDrawerThenPanelThenBackStackThenExits() {
        MainActivity activity = host.activity();
        DrawerLayout drawer = host.find(R.id.drawer_layout);
        SlidingUpPanelLayout panel = host.find(R.id.sliding_layout);
        // Row 0 is played first, so a song is loaded before the panel is expanded below.
        row(host.page(0).findViewById(R.id.rv_list_songs), 0).findViewById(R.id.item_song).performClick();
        host.pump();
        tapDrawerItem(R.id.nav_setting); // settings on the back stack
        // Kept so the back-stack step can be shown to open no new dialog.
        Dialog before = ShadowDialog.getLatestDialog();

        // Step 1: with the drawer open, Back closes only the drawer and Settings stays.
        activity.openDrawer();
        settle(drawer, () -> drawer.isDrawerOpen(Gravity.START));
        activity.onBackPressed();
        settle(drawer, () -> !drawer.isDrawerVisible(Gravity.START));
        assertTrue(content() instanceof SettingsFragment);

        // Step 2: Back collapses the expanded panel, and Settings still shows.
        host.find(R.id.ll_playback_control).performClick();
        settle(panel, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED);
        activity.onBackPressed();
        settle(panel, () -> panel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED);
        assertTrue(content() instanceof SettingsFragment);

        // Step 3: Back pops Settings to MainFragment, and the latest dialog is still the one taken
        // before.
        activity.onBackPressed();
        host.pump();
        assertTrue(content() instanceof MainFragment);
        assertEquals(before, ShadowDialog.getLatestDialog());

        // Step 4: with nothing left to close, Back shows a new dialog.
        activity.onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void adFreeWindowInForceAndEnded() {
        int[] shown = countAppOpenAds();
        long window = Duration.ofMinutes(RemoteConfigHelper.getRemoveAdsTime()).toMillis();
        long now = System.currentTimeMillis();

        // Pass 0 starts the window now, so it is in force. Pass 1 starts it a second beyond its
        // end. shown is cumulative: 0 after pass 0 and 1 after pass 1, matching ended each time.
        for (int ended = 0; ended <= 1; ended++) {
            prefs().edit().putLong("remove_ad_start_time", ended == 0 ? now : now - window - 1000).apply();
            // AppOpenManager.onStart: the app-open ad shows only once the window has ended
            leaveAndReturn();
            assertEquals(ended, shown[0]);
            // MainActivity.updateAdStatus on resume (the flag set wrong first): the exit dialog
            // holds its ad only once the window has ended
            MyApplication.adFreeActive = ended == 1;
            // Pause then resume runs the activity's resume path without leaving it.
            host.controller().pause().resume();
            host.activity().onBackPressed();
            Dialog exit = ShadowDialog.getLatestDialog();
            assertEquals(ended == 1, find(exit.getWindow().getDecorView(), TextView.class, "Ad") != null);
            // Dismissed so the next pass's Back opens a new dialog.
            exit.dismiss();
        }
    }

    // --- helpers ---

    private SharedPreferences prefs() {
        return AppUtils.getPreferences(host.activity());
    }

    private Fragment content() {
        // The fragment now in the content container, which drawer items and Back steps replace.
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
    }

    private void tapDrawerItem(int id) {
        host.find(id).performClick();
        host.pump();
    }

    private void clickToolbarNavigation() {
        // The navigation icon is found as the first ImageButton in the toolbar's view tree.
        Toolbar toolbar = content().getView().findViewById(R.id.toolbar);
        find(toolbar, android.widget.ImageButton.class).performClick();
        host.pump();
    }

    /**
     * Opens Settings from the drawer, then its background screen on the tab at page (0 picture,
     * 1 colour); returns that tab's view.
     */
    private View openBackgroundPage(int page) {
        tapDrawerItem(R.id.nav_setting);
        content().getView().findViewById(R.id.change_background).performClick();
        host.pump();
        Fragment screen = content();
        ((TabLayout) screen.getView().findViewById(R.id.tab_layout)).getTabAt(page).select();
        // 100 ms lets the pager switch to the tab before its fragment is looked up.
        host.advance(Duration.ofMillis(100));
        // FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so
        // the tab's page is found by that tag in the screen's child manager.
        return screen.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page).getView();
    }

    /**
     * The row view at position after scrolling it into view and a layout pass.
     */
    private View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // 100 ms of looper time lets the scroll's layout pass run.
        host.advance(Duration.ofMillis(100));
        // findViewHolderForAdapterPosition returns null if the row was not laid out, so a missing
        // row fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Runs animation frames (16 ms each, plus the view's computeScroll) until reached holds.
     */
    private void settle(View view, BooleanSupplier reached) {
        // At most 200 frames of 16 ms each, 3.2 s of looper time. computeScroll drives
        // scroller-based motion such as the drawer's slide.
        for (int i = 0; i < 200 && !reached.getAsBoolean(); i++) {
            host.advance(Duration.ofMillis(16));
            view.computeScroll();
        }
        // Fails if the state was not reached within the frame limit.
        assertTrue(reached.getAsBoolean());
    }

    /**
     * The app goes to the background and comes back: the main screen stops and starts again, and
     * so does the process lifecycle that AppOpenManager observes (driven here: ProcessLifecycleOwner
     * is one object for all tests of a run, so its own activity counts are not this test's).
     */
    private void leaveAndReturn() {
        // The process lifecycle is a LifecycleRegistry, so events can be pushed into it directly.
        LifecycleRegistry process = (LifecycleRegistry) ProcessLifecycleOwner.get().getLifecycle();
        // The activity stops before the process does, and the process starts again before the
        // activity resumes, as on a real trip to the background.
        host.controller().pause().stop();
        process.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        host.controller().restart();
        process.handleLifecycleEvent(Lifecycle.Event.ON_START);
        host.controller().resume();
        host.pump();
    }

    /**
     * Counts the app-open ads shown from now on, after a first return that caches an ad. (The
     * process lifecycle is one for all tests of a run, so whether this test's launch reached
     * AppOpenManager.onStart, which loads the first ad, depends on the tests before.)
     */
    private int[] countAppOpenAds() {
        leaveAndReturn();
        // A one-element array lets the listener lambda increment a count that the caller reads.
        int[] shown = {0};
        // Each completed show adds one. This replaces any listener set earlier.
        MyApplication.getAppOpenManager().setOnShowAdCompleteListener(() -> shown[0]++);
        return shown;
    }

    private Bitmap bitmap(int imageViewId) {
        // A view holding a drawable other than a BitmapDrawable fails here with
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) host.find(imageViewId)).getDrawable()).getBitmap();
    }

    private void assertColoured(int colour) {
        // Colours are set as view backgrounds (ColorDrawable), not image drawables, and they also
        // reach the sliding layout.
        for (int id : new int[]{R.id.app_background, R.id.nav_background, R.id.sliding_layout, R.id.play_song_background}) {
            assertEquals(colour, ((ColorDrawable) host.find(id).getBackground()).getColor());
        }
    }

    private void assertMailTo(String address) {
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + address, mail.getDataString());
    }

    private String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // android.R.id.message is the standard message view of an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /**
     * The first view of type under root (depth first), with this text when text is not null.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // Text is compared through a TextView cast, so callers passing text must ask for a
        // TextView type.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return (T) root;
        }
        // Children are searched in order, each subtree fully before the next, and the first match
        // wins.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // No match anywhere in this subtree.
        return null;
    }
}
