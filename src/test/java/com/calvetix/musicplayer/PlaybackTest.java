/*
 * Drives the music player end to end on Robolectric and checks what the user and the system see
 * after each action. Each test starts a fresh host over three WAV files, then acts through the
 * player panel, library pages, widget, notification, media session or broadcasts. After each
 * action it calls host.pump() or host.advance() before asserting. Results are read from the UI,
 * the service's player, PlaybackState's shared static queue and index, and the app's preferences.
 * The widget shadow registered below lets widget updates reach the test's widget.
 */
package com.calvetix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.ResultReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.google.android.material.tabs.TabLayout;
import com.korima.mp3player.musicplayer.R;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Playback through the app: tapping a song, the player panel (play/pause, next, previous, seek,
 * shuffle, repeat, favorite, sleep timer), the service's rules for next, previous and completion,
 * the headset button, noisy audio and focus loss, the restored queue, the widget and the
 * notification.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlaybackTest.WidgetServiceShadow.class)
public class PlaybackTest {

    /**
     * Titles follow "Artist - Title"; the tests expect the artist views to show only the part
     * before the dash, such as "Bob".
     */
    private static final String ALICE = "Alice - Morning Song";
    private static final String BOB = "Bob - Evening Tune";
    private static final String CAROL = "Carol - Night Walk";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Rebuilt before each test, so no activity, service or player carries over between tests.
     */
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The lengths array pairs with the titles in order: Alice 3 s, Bob 2 s, Carol 4 s. Later
        // durations, such as "00:02" for Bob and the completion timings, depend on these lengths.
        host = AppHost.start(AppHost.writeWavs(folder.newFolder("Album"), new int[]{3, 2, 4}, ALICE, BOB, CAROL));
    }

    @Test
    public void tapSong_playsListAsQueue_showsSong_marksRow_savesHistory() {
        tapSong(1);

        assertEquals(3, PlaybackState.songs.size());
        assertEquals(1, PlaybackState.currentIndex);
        assertTrue(playing());
        assertEquals(BOB, text(R.id.song_title));
        assertEquals("Bob", text(R.id.song_artist));
        assertEquals(BOB, text(R.id.playback_song_title));
        assertEquals("Bob", text(R.id.playback_song_artist));
        // no album art in the MediaStore: the art page shows its music icon
        assertEquals(View.VISIBLE, panel().findViewById(R.id.ic_music).getVisibility());
        assertEquals(View.VISIBLE, row(0, 1).findViewById(R.id.ic_selected).getVisibility());
        assertEquals(View.GONE, row(0, 0).findViewById(R.id.ic_selected).getVisibility());
        // The history preference is a comma-terminated id list; one play leaves exactly "id,".
        assertEquals(PlaybackState.currentSongId + ",", prefs().getString("pref_list_history", ""));

        // Tab 5 is the History page, and it grows with each new song played.
        selectTab(5);
        assertEquals(1, listSize(5));
        click(R.id.btn_next_song_playback);
        assertEquals(2, listSize(5));
        // The newest song is listed first: after skipping to Carol the rows read Carol, then Bob.
        assertEquals(CAROL, ((TextView) row(5, 0).findViewById(R.id.song_title)).getText().toString());
        assertEquals(BOB, ((TextView) row(5, 1).findViewById(R.id.song_title)).getText().toString());
    }

    @Test
    public void player_playPause_nextPrevious_seek_progress() {
        tapSong(0);
        // The total-duration label shows the 3 s Alice file as "00:03".
        assertEquals("00:03", text(R.id.text_total_duration));

        click(R.id.btn_play_pause);
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));
        click(R.id.btn_play_pause);
        assertTrue(playing());
        assertEquals(R.drawable.ic_pause, icon(R.id.iv_play_pause));

        click(R.id.btn_next_song);
        assertEquals(BOB, text(R.id.song_title));
        assertEquals("00:02", text(R.id.text_total_duration));
        click(R.id.btn_pre_song);
        assertEquals(ALICE, text(R.id.song_title));

        // the user drags the seek bar to its middle and lets go
        SeekBar bar = panel().findViewById(R.id.seek_bar_duration);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        bar.setProgress(50);
        listener.onStopTrackingTouch(bar);
        host.pump();
        assertEquals(1500, host.service().getPlayer().getCurrentPosition(), 100);
        // At 1500 ms the label shows "00:01", so partial seconds are dropped. After 600 ms more,
        // about 2100 ms, it reads "00:02", which shows the progress loop keeps updating the label.
        assertEquals("00:01", text(R.id.text_current_duration));
        host.advance(Duration.ofMillis(600));
        assertEquals("00:02", text(R.id.text_current_duration));
    }

    @Test
    public void shuffleAndRepeatButtons_saveModeAndChangeIcons() {
        click(R.id.btn_shuffle);
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        assertEquals(R.drawable.ic_shuffle, icon(R.id.btn_shuffle));
        click(R.id.btn_shuffle);
        assertFalse(prefs().getBoolean("pref_shuffle", true));
        assertEquals(R.drawable.ic_no_shuffle, icon(R.id.btn_shuffle));

        click(R.id.btn_repeat);
        // The repeat button cycles through three states: none, then all, then one. Repeat one
        // stores both flags as true, and the third click clears both.
        assertRepeat(true, false, R.drawable.ic_repeat_all);
        click(R.id.btn_repeat);
        assertRepeat(true, true, R.drawable.ic_repeat_one);
        click(R.id.btn_repeat);
        assertRepeat(false, false, R.drawable.ic_non_repeat);
    }

    @Test
    public void favoriteHeart_addsAndRemovesSong_favoritesTabReloads() {
        tapSong(1);
        long id = PlaybackState.currentSongId;
        selectTab(4);
        // Tab 4 is Favorites; with nothing liked, its empty-state text is visible.
        assertEquals(View.VISIBLE, host.page(4).findViewById(R.id.text_no_item).getVisibility());

        click(R.id.btn_like);
        assertEquals(id + ",", prefs().getString("pref_list_favorites", ""));
        assertEquals(R.drawable.ic_btn_like_enable, icon(R.id.btn_like));
        assertEquals(1, listSize(4));
        assertEquals(BOB, ((TextView) row(4, 0).findViewById(R.id.song_title)).getText().toString());

        click(R.id.btn_like);
        // Unliking the only favorite leaves an empty string, not a missing key, so the null
        // default would fail the check.
        assertEquals("", prefs().getString("pref_list_favorites", null));
        assertEquals(R.drawable.ic_btn_like, icon(R.id.btn_like));
        assertEquals(View.VISIBLE, host.page(4).findViewById(R.id.text_no_item).getVisibility());

        // ids that end and begin with Bob's id (2) are other songs: Carol (3) is liked, 12 and 21 too
        prefs().edit().putString("pref_list_favorites", "12,3,21,").apply();
        click(R.id.btn_next_song);
        click(R.id.btn_pre_song);
        // The prefilled list relies on Bob's id being 2, so that "12" and "21" contain the digit 2
        // without being Bob's id.
        assertEquals(2, id);
        // Moving away and back re-reads the favorites for Bob; the heart stays off, so matching is
        // by whole ids rather than substrings of 12 or 21.
        assertEquals(R.drawable.ic_btn_like, icon(R.id.btn_like));
        click(R.id.btn_like);
        // Liking appends "2," and keeps the earlier entries in their order.
        assertEquals("12,3,21,2,", prefs().getString("pref_list_favorites", ""));
        // The page counts 2 songs, Carol (3) and Bob (2); ids 12 and 21 match no song in the
        // library.
        assertEquals(2, listSize(4));
        click(R.id.btn_like);
        assertEquals("12,3,21,", prefs().getString("pref_list_favorites", ""));
        assertEquals(1, listSize(4));
        // Removing 2 leaves "12," and "21," untouched.
        assertEquals(CAROL, ((TextView) row(4, 0).findViewById(R.id.song_title)).getText().toString());
    }

    @Test
    public void sleepTimer_stopsPlaybackAtItsEnd_zeroCancels() {
        tapSong(0);
        // The three songs last 9 s together, so without repeat all the queue would end long before
        // the 60 s timer.
        click(R.id.btn_repeat); // repeat all: the music outlasts the timer

        setSleepTimer(1);
        assertTrue(prefs().getBoolean("pref_enable_timer", false));
        // With a 1-minute timer, playback continues at 59 s and has stopped by 61 s; the timer
        // flag is cleared when it fires.
        host.advance(Duration.ofSeconds(59));
        assertTrue(playing());
        host.advance(Duration.ofSeconds(2));
        assertFalse(playing());
        assertFalse(prefs().getBoolean("pref_enable_timer", true));

        click(R.id.btn_play_pause);
        setSleepTimer(1);
        // Picking 0 minutes cancels the pending timer, so playback runs past 61 s.
        setSleepTimer(0);
        host.advance(Duration.ofSeconds(61));
        assertTrue(playing());

        // the service goes while playing with a timer set: neither its progress loop nor the
        // timer runs on
        setSleepTimer(1);
        host.service().onDestroy();
        host.advance(Duration.ofSeconds(61));
        // The service's player is null after onDestroy, and advancing 61 s afterwards runs neither
        // the progress loop nor the timer against it.
        assertNull(host.service().getPlayer());
    }

    @Test
    public void service_pausesOnUnpluggedHeadphonesAndFocusLoss_mediaKeysReachIt() {
        tapSong(0);
        // The noisy-audio broadcast, sent when headphones are unplugged, pauses playback and turns
        // the panel icon back to play.
        host.activity().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        host.pump();
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));

        click(R.id.btn_play_pause);
        AudioManager audio = host.service().getSystemService(AudioManager.class);
        // The test takes the focus listener from the service's last focus request and reports a
        // permanent loss to it directly.
        shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
                .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        host.pump();
        assertFalse(playing());

        // a media key broadcast, as Android sends it to the session's media button receiver
        host.activity().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setPackage(host.activity().getPackageName())
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        // The media-key broadcast is addressed to the app package, so the session's button
        // receiver gets it; KEYCODE_MEDIA_NEXT skips to Bob and resumes playback.
        host.pump();
        assertEquals(BOB, text(R.id.song_title));
        assertTrue(playing());
    }

    @Test
    public void widget_showsCurrentSong_buttonsSendServiceActions() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(host.activity());
        // Creating the widget before the first tap means every later update has to reach it
        // through the widget shadow.
        int widget = shadowOf(widgets).createWidget(MusicWidgetProvider.class, R.layout.widget_music);
        tapSong(1);
        assertEquals(BOB, widgetText(widget, R.id.widget_song_title));
        assertEquals("Bob", widgetText(widget, R.id.widget_song_artist));
        assertEquals(R.drawable.ic_pause, widgetIcon(widget, R.id.widget_play_pause));

        clickWidget(widget, R.id.widget_next);
        assertEquals(CAROL, widgetText(widget, R.id.widget_song_title));
        clickWidget(widget, R.id.widget_previous);
        assertEquals(BOB, widgetText(widget, R.id.widget_song_title));
        clickWidget(widget, R.id.widget_play_pause);
        assertFalse(playing());
        assertEquals(R.drawable.ic_play, widgetIcon(widget, R.id.widget_play_pause));
        clickWidget(widget, R.id.widget_shuffle);
        assertTrue(prefs().getBoolean("pref_shuffle", false));
        assertEquals(R.drawable.ic_shuffle, widgetIcon(widget, R.id.widget_shuffle));
        clickWidget(widget, R.id.widget_repeat);
        assertTrue(prefs().getBoolean("pref_repeat_all", false));
        assertEquals(R.drawable.ic_repeat_all, widgetIcon(widget, R.id.widget_repeat));
        // repeat one loops the song that plays; no repeat ends the loop
        clickWidget(widget, R.id.widget_repeat);
        // With repeat one set, the song reached by next also loops, so the mode applies to each
        // newly played song.
        clickWidget(widget, R.id.widget_next);
        assertTrue(host.service().getPlayer().isLooping());
        clickWidget(widget, R.id.widget_repeat);
        assertFalse(prefs().getBoolean("pref_repeat_one", true));
        // Leaving repeat one turns looping off on the current player as well as in preferences.
        assertFalse(host.service().getPlayer().isLooping());
    }

    @Test
    public void notification_showsSong_withPreviousPlayPauseNextActions() throws Exception {
        tapSong(1);
        Notification notification = shadowOf(host.service()).getLastForegroundNotification();
        assertEquals(BOB, notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Bob", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Actions sit at fixed indices: 0 previous, 1 play/pause, 2 next.
        assertEquals(string(R.string.notification_previous), notification.actions[0].title.toString());
        assertEquals(string(R.string.notification_pause), notification.actions[1].title.toString());
        assertEquals(string(R.string.notification_next), notification.actions[2].title.toString());

        notification.actions[1].actionIntent.send();
        host.pump();
        assertFalse(playing());
        notification = shadowOf(host.service()).getLastForegroundNotification();
        // Once paused, the rebuilt foreground notification labels its middle action "play".
        assertEquals(string(R.string.notification_play), notification.actions[1].title.toString());

        notification.actions[2].actionIntent.send();
        host.pump();
        assertEquals(CAROL, shadowOf(host.service()).getLastForegroundNotification()
                .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The previous intent comes from the older notification object, which still reaches the
        // service.
        notification.actions[0].actionIntent.send();
        host.pump();
        assertEquals(BOB, text(R.id.song_title));
    }

    @Test
    public void nextAndPrevious_stayAtListEnds_wrapWithRepeatAll() {
        tapSong(2);
        // At the last song with repeat off, next stays on Carol and playback continues.
        click(R.id.btn_next_song);
        assertEquals(CAROL, text(R.id.song_title));
        // the last song plays on, and the headset button still pauses it
        assertTrue(playing());
        pressHeadsetButton();
        // The 600 ms wait lets a single headset press take effect on its own as play/pause.
        host.advance(Duration.ofMillis(600));
        assertFalse(playing());
        click(R.id.btn_pre_song);
        click(R.id.btn_pre_song);
        assertEquals(ALICE, text(R.id.song_title));
        click(R.id.btn_pre_song);
        // At the first song, previous stays on Alice; with repeat all, both ends wrap around.
        assertEquals(ALICE, text(R.id.song_title));

        click(R.id.btn_repeat);
        click(R.id.btn_pre_song);
        assertEquals(CAROL, text(R.id.song_title));
        click(R.id.btn_next_song);
        assertEquals(ALICE, text(R.id.song_title));
    }

    @Test
    public void shuffle_playsEverySongOnceBeforeRepeating() {
        click(R.id.btn_shuffle);
        tapSong(0);
        // Each of two rounds of three skips must cover all three indices, so shuffle does not
        // repeat a song until each has played once.
        for (int round = 0; round < 2; round++) {
            Set<Integer> played = new HashSet<>();
            for (int i = 0; i < 3; i++) {
                click(R.id.btn_next_song);
                played.add(PlaybackState.currentIndex);
            }
            assertEquals(3, played.size());
        }
    }

    @Test
    public void completion_playsNextSong_stopsAfterLast_repeatOneReplays() {
        tapSong(1); // Bob, 2 s
        // Bob lasts 2 s, so 2100 ms passes his end and Carol starts automatically.
        host.advance(Duration.ofMillis(2100));
        assertEquals(CAROL, text(R.id.song_title));
        assertTrue(playing());
        // Carol lasts 4 s, so 4100 ms more ends the last song; with repeat off, playback stops and
        // Carol stays shown.
        host.advance(Duration.ofMillis(4100));
        assertFalse(playing());
        assertEquals(CAROL, text(R.id.song_title));
        assertEquals(R.drawable.ic_play, icon(R.id.iv_play_pause));

        // Two clicks select repeat one, so after 10 s, longer than Carol's 4 s, the same song is
        // still playing.
        click(R.id.btn_repeat);
        click(R.id.btn_repeat);
        click(R.id.btn_play_pause);
        host.advance(Duration.ofSeconds(10));
        assertTrue(playing());
        assertEquals(CAROL, text(R.id.song_title));
    }

    @Test
    public void headsetButton_onePressToggles_twoPressesSkip() {
        tapSong(0);
        pressHeadsetButton();
        host.advance(Duration.ofMillis(600));
        assertFalse(playing());
        pressHeadsetButton();
        host.advance(Duration.ofMillis(600));
        assertTrue(playing());

        pressHeadsetButton();
        // Two presses 200 ms apart count as a double press and skip to the next song, while single
        // presses separated by 600 ms each toggle play and pause.
        host.advance(Duration.ofMillis(200));
        pressHeadsetButton();
        host.advance(Duration.ofMillis(600));
        assertEquals(BOB, text(R.id.song_title));
        assertTrue(playing());
    }

    @Test
    public void lastQueueRestored_whenPlayOrNextFindItEmpty() {
        tapSong(0);
        tapSong(1);
        selectTab(5); // History: Bob, Alice
        // History lists Bob then Alice; tapping row 1 plays Alice with the history list as the
        // queue, which is the queue later restored.
        row(5, 1).findViewById(R.id.item_song).performClick();
        host.pump();
        click(R.id.btn_play_pause);

        // the process starts again with an empty queue (the service lives on)
        AppHost.newProcess();
        click(R.id.btn_play_pause);
        // Play with an empty queue reloads the saved two-song queue and starts Alice.
        assertEquals(2, PlaybackState.songs.size());
        assertEquals(ALICE, text(R.id.song_title));
        assertTrue(playing());

        AppHost.newProcess();
        // Next with an empty queue also restores the saved queue, and Bob plays.
        click(R.id.btn_next_song);
        assertEquals(BOB, text(R.id.song_title));
        assertTrue(playing());
    }

    /**
     * The system's widget service as on a device: an update for the provider reaches each of its
     * widgets (Robolectric's AppWidgetManager drops it).
     */
    @Implements(AppWidgetManager.class)
    public static class WidgetServiceShadow extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Fans the provider-wide update out to every widget id of that provider, through the
            // per-id overload, so the test's widget view changes.
            updateAppWidget(getAppWidgetIds(provider), views);
        }
    }

    private SharedPreferences prefs() {
        // The same preferences the app writes, so the tests can read and prefill its keys.
        return AppUtils.getPreferences(host.activity());
    }

    private String string(int id) {
        return host.activity().getString(id);
    }

    private boolean playing() {
        // Reads the player through the current service instance; this fails if the service has
        // cleared its player.
        return host.service().getPlayer().isPlaying();
    }

    private View panel() {
        // dragView is the sliding player panel; all panel helpers look up ids inside it.
        return host.find(R.id.dragView);
    }

    private void click(int id) {
        panel().findViewById(id).performClick();
        // Each click is followed by a pump, so assertions see the effects of the click.
        host.pump();
    }

    private String text(int id) {
        return ((TextView) panel().findViewById(id)).getText().toString();
    }

    private int icon(int id) {
        // Returns the resource id the shown drawable was created from, so icons are compared by
        // id.
        return shadowOf(((ImageView) panel().findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertRepeat(boolean all, boolean one, int icon) {
        // Each default is the opposite of the expected value, so a missing key fails instead of
        // passing by default.
        assertEquals(all, prefs().getBoolean("pref_repeat_all", !all));
        assertEquals(one, prefs().getBoolean("pref_repeat_one", !one));
        assertEquals(icon, icon(R.id.btn_repeat));
    }

    private void selectTab(int position) {
        ((TabLayout) host.find(R.id.tab_layout)).getTabAt(position).select();
        // The short wait lets the selected page lay out before its list is read.
        host.advance(Duration.ofMillis(100));
    }

    private int listSize(int page) {
        RecyclerView list = host.page(page).findViewById(R.id.rv_list_songs);
        // A hidden list counts as empty, matching the empty-state view that the page shows
        // instead.
        return list.getVisibility() == View.VISIBLE ? list.getAdapter().getItemCount() : 0;
    }

    /**
     * The row view at position of a library page's song list, scrolled into view.
     */
    private View row(int page, int position) {
        RecyclerView list = host.page(page).findViewById(R.id.rv_list_songs);
        // findViewHolderForAdapterPosition returns null for rows that have not been laid out, so
        // the helper scrolls to the row and waits first.
        list.scrollToPosition(position);
        host.advance(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void tapSong(int position) {
        // Page 0 is the full song list; tapping one of its rows plays that list as the queue.
        row(0, position).findViewById(R.id.item_song).performClick();
        host.pump();
    }

    /**
     * Picks minutes in the player's sleep timer dialog and confirms.
     */
    private void setSleepTimer(int minutes) {
        click(R.id.btn_timer);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View custom = dialog.findViewById(androidx.appcompat.R.id.custom);
        // The picker sits two levels inside the dialog's custom frame, as the first child of its
        // first child.
        NumberPicker picker = (NumberPicker) ((ViewGroup) ((ViewGroup) custom).getChildAt(0)).getChildAt(0);
        picker.setValue(minutes);
        // The positive button applies the picked value; 0 cancels a running timer.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.pump();
    }

    /**
     * One press of the headset button, handed to the app's media session the way Android's media
     * session service does (ISessionCallback.onMediaButton).
     */
    private void pressHeadsetButton() {
        // Reads the service's private session field, then the framework session's callback stub,
        // to reach the entry point the system calls.
        MediaSessionCompat session = ReflectionHelpers.getField(host.service(), "mediaSession");
        Object callbackStub = ReflectionHelpers.getField(session.getMediaSession(), "mCbStub");
        Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
        // The arguments are a calling package, a pid and uid, the key intent, a sequence number
        // and no result receiver.
        ReflectionHelpers.callInstanceMethod(callbackStub, "onMediaButton",
                ClassParameter.from(String.class, "com.android.systemui"),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(int.class, 1000),
                ClassParameter.from(Intent.class, press),
                ClassParameter.from(int.class, 0),
                ClassParameter.from(ResultReceiver.class, null));
    }

    private View widgetView(int widget, int id) {
        // Looks up the widget's latest inflated view, which changes only when an update reaches
        // this widget id.
        return shadowOf(AppWidgetManager.getInstance(host.activity())).getViewFor(widget).findViewById(id);
    }

    private String widgetText(int widget, int id) {
        return ((TextView) widgetView(widget, id)).getText().toString();
    }

    private int widgetIcon(int widget, int id) {
        return shadowOf(((ImageView) widgetView(widget, id)).getDrawable()).getCreatedFromResId();
    }

    private void clickWidget(int widget, int id) {
        widgetView(widget, id).performClick();
        // Widget buttons send intents to the service, so the test pumps before reading the result.
        host.pump();
    }
}
