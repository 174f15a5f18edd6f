/*
 * Tests start the app on three songs through AppHost and reach every action as a user would. That
 * means player buttons inside the dragView fragment, rows of the All songs list, the player's
 * queue page and the search results, with each row scrolled to and laid out first. Each action is
 * checked by what it leaves behind: toasts, the latest dialog, intents started from the activity
 * or application, the music volume, the default ringtone, and MediaStore rows for songs and
 * playlists. Media ids 1, 2 and 3 belong to Alice, Bob and Carol, as the send and ringtone checks
 * show, while the constants below are their row positions. Clicking helpers pump the host after
 * each click before anything is read back.
 */
package com.calvetix.musicplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvetix.musicplayer.fragment.SearchFragment;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.korima.mp3player.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The player's volume, equalizer, share and add-to-playlist buttons, the add-to-playlist dialog,
 * the song action menu in the All songs list, the player's queue page and search, and the rules
 * those actions keep (the playing song, songs already queued, names already taken).
 */
@RunWith(RobolectricTestRunner.class)
public class SongActionsTest {

    // the All songs list is sorted by title: rows 0, 1, 2 are Alice, Bob, Carol
    private static final int ALICE = 0, BOB = 1, CAROL = 2;

    /**
     * A new folder for every test, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * The song folder, kept to check file names on disk after rename, delete and cut.
     */
    private File dir;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // The songs get media ids 1, 2 and 3 for Alice, Bob and Carol, as audioUri(2) for Bob and
        // audioUri(3) for Carol in the checks below show.
        dir = AppHost.writeWavs(folder.newFolder("Music"), new int[]{3, 2, 4},
                "Alice - Morning Song", "Bob - Evening Tune", "Carol - Night Walk");
        host = AppHost.start(dir);
    }

    // ---- player buttons

    @Test
    public void volumeDialogSliderAndButtonsSetMusicVolume() {
        AudioManager audio = (AudioManager) host.activity().getSystemService(Context.AUDIO_SERVICE);
        // Starting at 5 with no flags makes the slider's first position known.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(player(R.id.btn_volume));
        Dialog dialog = ShadowDialog.getLatestDialog();
        SeekBar slider = dialog.findViewById(R.id.seek_bar_volume);
        // The slider range equals the stream's maximum volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), slider.getMax());
        assertEquals(5, slider.getProgress());

        // Each button moves the volume by one step: 5 up to 6, then down twice to 4.
        dialog.findViewById(R.id.btn_volume_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        dialog.findViewById(R.id.btn_volume_down).performClick();
        dialog.findViewById(R.id.btn_volume_down).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Setting the progress from code still reaches the app's listener, and the volume follows
        // to 2.
        slider.setProgress(2);
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void equalizerOpensEffectsPanelWithSessionOrToastsWhenNone() {
        // A song is played so the service has an audio session to pass on.
        tap(songList(), ALICE);
        // With activity checking on, starting an intent that no activity resolves fails. That
        // failure is what makes the app show the no-equalizer toast.
        shadowOf(host.activity().getApplication()).checkActivities(true);
        click(player(R.id.btn_equalizer));
        assertToast(R.string.msg_not_support_default_equalizer);

        // Registers an effects panel for the intent, so the second tap resolves and starts it.
        Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        ResolveInfo effects = new ResolveInfo();
        effects.activityInfo = new ActivityInfo();
        effects.activityInfo.packageName = "com.android.musicfx";
        effects.activityInfo.name = "com.android.musicfx.ControlPanelEffect";
        shadowOf(host.activity().getPackageManager()).addResolveInfoForIntent(panel, effects);
        click(player(R.id.btn_equalizer));
        Intent started = shadowOf(host.activity()).getNextStartedActivity();
        assertEquals(panel.getAction(), started.getAction());
        // The panel gets the service's audio session id. The default of -1 makes a missing extra
        // fail.
        assertEquals(host.service().getAudioSessionId(),
                started.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }

    @Test
    public void shareButtonSendsPlayingSongsAudioFile() {
        tap(songList(), BOB);
        click(player(R.id.btn_share));
        // Bob is media id 2.
        assertSent(2);
    }

    @Test
    public void addToPlaylistButtonAddsSongToPickedPlaylistOnce() {
        // Chill starts with song 1 only.
        long chill = addPlaylist("Chill", 1);
        tap(songList(), BOB);
        click(player(R.id.btn_add_to_playlist));
        // Row 0 is the only playlist, Chill. Bob (id 2) is appended after song 1.
        pickPlaylist(0);
        assertEquals(List.of(1L, 2L), members(chill));

        // Adding the same song again shows a toast and leaves the members unchanged.
        click(player(R.id.btn_add_to_playlist));
        pickPlaylist(0);
        assertToast(R.string.song_available_in_playlist);
        assertEquals(List.of(1L, 2L), members(chill));
    }

    @Test
    public void addToPlaylistTypedNameOfExistingPlaylistOverwritesItAfterConfirm() {
        // Chill holds songs 1 and 3.
        long chill = addPlaylist("Chill", 1, 3);
        tap(songList(), BOB);
        click(player(R.id.btn_add_to_playlist));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        // The name is typed in lower case yet matches Chill, so the overwrite question is asked.
        type("chill");
        assertEquals(text(R.string.msg_overwrite), message(dialog()));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // After confirming, only Bob (2) remains. The old members are replaced, not added to.
        assertEquals(List.of(2L), members(chill));
    }

    // ---- song action menu in the All songs list

    @Test
    public void listAddToPlaylistCreatesPlaylistByNameAndRefusesEmptyName() {
        choose(songList(), BOB, R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        // A name of spaces only counts as empty and creates nothing.
        type("   ");
        assertToast(R.string.msg_playlist_name_empty);
        // No playlist row exists after the refusal.
        assertEquals(0, count(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI));

        choose(songList(), BOB, R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        type("Road Trip");
        // playlistId also asserts that exactly one playlist has this name.
        assertEquals(List.of(2L), members(playlistId("Road Trip")));
    }

    @Test
    public void listAddToPlaylistTypedNameOfExistingPlaylistOverwritesItAfterConfirm() {
        addPlaylist("Chill", 1, 3);
        choose(songList(), BOB, R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        // Same name as the existing playlist. After confirming, Chill holds only Bob, and
        // playlistId shows no second Chill was made.
        type("Chill");
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(List.of(2L), members(playlistId("Chill")));
    }

    @Test
    public void listPlayNextPutsSongAfterCurrent() {
        // The queue is Alice alone, so where Carol lands is plain to see.
        playAloneFromSearch(ALICE);
        choose(songList(), CAROL, R.id.btn_play_next);
        assertToast(R.string.msg_play_next);
        assertEquals(List.of("Alice - Morning Song", "Carol - Night Walk"), titles(queueList()));
    }

    @Test
    public void listAddToQueueAppendsSong() {
        // The queue is Carol alone, and Alice is appended after her.
        playAloneFromSearch(CAROL);
        choose(songList(), ALICE, R.id.btn_add_to_queue);
        assertToast(R.string.msg_add_to_queue);
        assertEquals(List.of("Carol - Night Walk", "Alice - Morning Song"), titles(queueList()));
    }

    @Test
    public void listSongAlreadyQueuedIsMovedByPlayNextAndNotAddedTwice() {
        // Tapping in All songs queues the whole list in title order: Alice, Bob, Carol.
        tap(songList(), ALICE);
        // Carol is already queued, so add to queue only shows a toast.
        choose(songList(), CAROL, R.id.btn_add_to_queue);
        assertToast(R.string.msg_song_in_queue);
        // Play next moves Carol right after the playing Alice, so Alice, Bob, Carol becomes Alice,
        // Carol, Bob.
        choose(songList(), CAROL, R.id.btn_play_next);
        assertEquals(List.of("Alice - Morning Song", "Carol - Night Walk", "Bob - Evening Tune"),
                titles(queueList()));
    }

    @Test
    public void listPlayingSongCannotBeQueuedRenamedOrDeleted() {
        tap(songList(), ALICE);
        // Each action on the playing Alice is refused with its own toast.
        choose(songList(), ALICE, R.id.btn_play_next);
        assertToast(R.string.msg_not_add_play_next);
        choose(songList(), ALICE, R.id.btn_add_to_queue);
        assertToast(R.string.msg_not_add_play_next);
        choose(songList(), ALICE, R.id.btn_rename);
        assertToast(R.string.msg_rename_playing_song);
        choose(songList(), ALICE, R.id.btn_delete);
        assertToast(R.string.msg_delete_playing_song);
        // The file is untouched, and the queue still holds all three songs.
        assertTrue(new File(dir, "Alice - Morning Song.wav").exists());
        assertEquals(3, titles(queueList()).size());
    }

    @Test
    public void listSetAsRingtoneWithWriteSettingsSetsRingtone() {
        choose(songList(), CAROL, R.id.btn_set_as_ringtone);
        // Carol is media id 3, so her content Uri becomes the default ringtone.
        assertEquals(audioUri(3), ringtone());
    }

    @Test
    public void listSetAsRingtoneWithoutWriteSettingsAsksForItInSettings() {
        // The write-settings grant is refused before asking, so the app sends the user to the
        // settings screen.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        Intent settings = askForWriteSettings(CAROL);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The settings screen opens for this package only.
        assertEquals("package:" + host.activity().getPackageName(), settings.getDataString());
        // Returning with the grant still refused: the app shows a toast and sets no ringtone.
        shadowOf(host.activity()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertToast(R.string.write_settings_permission_denied);
        assertNull(ringtone());

        // Second round: the grant is allowed while the settings screen is open. The result code is
        // again RESULT_CANCELED, yet the ringtone gets set, so what decides is the grant at
        // return.
        settings = askForWriteSettings(CAROL);
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(host.activity()).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals(audioUri(3), ringtone());
    }

    @Test
    public void listSendSharesSongsAudioFile() {
        choose(songList(), CAROL, R.id.btn_send);
        // Carol is media id 3.
        assertSent(3);
    }

    @Test
    public void listDetailsShowSongsInfo() {
        choose(songList(), BOB, R.id.btn_details);
        AlertDialog details = dialog();
        // The dialog title is the song title.
        assertEquals("Bob - Evening Tune",
                ((TextView) details.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The message lists artist, album and full file path on separate lines.
        assertEquals("Artist: Bob\nAlbum: Music\nPath: " + new File(dir, "Bob - Evening Tune.wav"),
                message(details));
    }

    @Test
    public void listRenameRenamesFileMediaStoreAndRow() {
        choose(songList(), BOB, R.id.btn_rename);
        // The new title also names the file, with its .wav extension kept.
        type("Bob - Late Tune");
        File renamed = new File(dir, "Bob - Late Tune.wav");
        assertTrue(renamed.exists());
        assertFalse(new File(dir, "Bob - Evening Tune.wav").exists());
        // MediaStore row 2 follows both the new path and the new title.
        assertEquals(renamed.getPath(), column(2, MediaStore.Audio.Media.DATA));
        assertEquals("Bob - Late Tune", column(2, MediaStore.Audio.Media.TITLE));
        // Bob - Late Tune still sorts between Alice and Carol, so the row stays at index 1.
        assertEquals("Bob - Late Tune", titles(songList()).get(BOB));
    }

    @Test
    public void listRenameOntoExistingFileIsRefused() {
        choose(songList(), BOB, R.id.btn_rename);
        // The name of Carol's existing file is refused with a toast. Bob's file and row keep the
        // old name.
        type("Carol - Night Walk");
        assertToast(R.string.song_available_in_playlist);
        assertTrue(new File(dir, "Bob - Evening Tune.wav").exists());
        assertEquals("Bob - Evening Tune", titles(songList()).get(BOB));
    }

    @Test
    public void listDeleteAfterConfirmRemovesFileMediaStoreRowAndQueueEntry() {
        tap(songList(), ALICE);
        // Bob is not playing, so delete asks for confirmation first.
        choose(songList(), BOB, R.id.btn_delete);
        assertEquals(text(R.string.msg_confirm_delete_song), message(dialog()));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(dir, "Bob - Evening Tune.wav").exists());
        // The media row for id 2 is gone.
        assertEquals(0, count(audioUri(2)));
        assertEquals(List.of("Alice - Morning Song", "Carol - Night Walk"), titles(songList()));
        // Alice plays from a queue of all three songs, and Bob drops out of it as well.
        assertEquals(List.of("Alice - Morning Song", "Carol - Night Walk"), titles(queueList()));
    }

    @Test
    public void listCutPausesPlaybackAndOpensEditorWithFile() {
        tap(songList(), ALICE);
        choose(songList(), BOB, R.id.btn_cut);
        assertEditorOpened("Bob - Evening Tune.wav");
        // Opening the editor pauses the playing Alice.
        assertFalse(host.service().getPlayer().isPlaying());
    }

    // ---- queue page of the player

    @Test
    public void queueTapPlaysThatSong() {
        tap(songList(), ALICE);
        // CAROL is index 2 in the queue too, since the list queued all three songs in title order.
        tap(queueList(), CAROL);
        assertEquals("Carol - Night Walk", ((TextView) player(R.id.playback_song_title)).getText().toString());
        assertTrue(host.service().getPlayer().isPlaying());
    }

    @Test
    public void queueMenuHasNoQueueActionsAndRefusesPlayingSong() {
        tap(songList(), ALICE);
        Dialog menu = actions(queueList(), BOB);
        // The queue's own menu hides the queue actions.
        assertEquals(View.GONE, menu.findViewById(R.id.btn_play_next).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_add_to_queue).getVisibility());
        // Dismissed so the next choose opens a fresh menu.
        menu.dismiss();
        // Row 0 of the queue is the playing Alice, so rename and delete are refused.
        choose(queueList(), ALICE, R.id.btn_rename);
        assertToast(R.string.msg_rename_playing_song);
        choose(queueList(), ALICE, R.id.btn_delete);
        assertToast(R.string.msg_delete_playing_song);
    }

    @Test
    public void queueRenameRenamesFileAndRowsInQueueAndList() {
        tap(songList(), ALICE);
        choose(queueList(), CAROL, R.id.btn_rename);
        type("Carol - Day Walk");
        File renamed = new File(dir, "Carol - Day Walk.wav");
        assertTrue(renamed.exists());
        assertEquals(renamed.getPath(), column(3, MediaStore.Audio.Media.DATA));
        // Carol - Day Walk still sorts last, so she stays at index 2 in both the queue and the
        // list.
        assertEquals("Carol - Day Walk", titles(queueList()).get(CAROL));
        assertEquals("Carol - Day Walk", titles(songList()).get(CAROL));
    }

    @Test
    public void queueDeleteAfterConfirmRemovesFileAndRowsInQueueAndList() {
        tap(songList(), ALICE);
        choose(queueList(), CAROL, R.id.btn_delete);
        // Confirming removes the file, the media row for id 3, and Carol's rows in both lists.
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(new File(dir, "Carol - Night Walk.wav").exists());
        assertEquals(0, count(audioUri(3)));
        assertEquals(List.of("Alice - Morning Song", "Bob - Evening Tune"), titles(queueList()));
        assertEquals(List.of("Alice - Morning Song", "Bob - Evening Tune"), titles(songList()));
    }

    @Test
    public void queueSendDetailsAndCutActOnChosenSong() {
        tap(songList(), ALICE);
        choose(queueList(), BOB, R.id.btn_send);
        // Bob from the queue is media id 2.
        assertSent(2);
        choose(queueList(), BOB, R.id.btn_details);
        assertEquals("Artist: Bob\nAlbum: Music\nPath: " + new File(dir, "Bob - Evening Tune.wav"),
                message(dialog()));
        choose(queueList(), BOB, R.id.btn_cut);
        assertEditorOpened("Bob - Evening Tune.wav");
    }

    @Test
    public void queueSetAsRingtoneAndAddToPlaylistActOnChosenSong() {
        tap(songList(), ALICE);
        choose(queueList(), BOB, R.id.btn_set_as_ringtone);
        // The queue menu's ringtone action sets Bob's Uri (id 2).
        assertEquals(audioUri(2), ringtone());
        choose(queueList(), BOB, R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        type("Road Trip");
        assertEquals(List.of(2L), members(playlistId("Road Trip")));
    }

    // ---- song action menu in search

    @Test
    public void searchMenuHasNoRenameOrDelete() {
        // Search results hide rename and delete.
        Dialog menu = actions(searchList(), BOB);
        assertEquals(View.GONE, menu.findViewById(R.id.btn_rename).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btn_delete).getVisibility());
    }

    @Test
    public void searchPlayNextAndAddToQueueFollowQueueRules() {
        playAloneFromSearch(ALICE);
        // Carol goes right after the playing Alice.
        choose(searchList(), CAROL, R.id.btn_play_next);
        // Bob is appended at the end.
        choose(searchList(), BOB, R.id.btn_add_to_queue);
        assertToast(R.string.msg_add_to_queue);
        // A second add of Bob is refused.
        choose(searchList(), BOB, R.id.btn_add_to_queue);
        assertToast(R.string.msg_song_in_queue);
        // Alice is playing, so play next is refused.
        choose(searchList(), ALICE, R.id.btn_play_next);
        assertToast(R.string.msg_not_add_play_next);
        assertEquals(List.of("Alice - Morning Song", "Carol - Night Walk", "Bob - Evening Tune"),
                titles(queueList()));
    }

    @Test
    public void searchSendDetailsAndCutActOnChosenSong() {
        choose(searchList(), CAROL, R.id.btn_send);
        assertSent(3);
        choose(searchList(), CAROL, R.id.btn_details);
        assertEquals("Artist: Carol\nAlbum: Music\nPath: " + new File(dir, "Carol - Night Walk.wav"),
                message(dialog()));
        choose(searchList(), CAROL, R.id.btn_cut);
        assertEditorOpened("Carol - Night Walk.wav");
    }

    @Test
    public void searchSetAsRingtoneAndAddToPlaylistActOnChosenSong() {
        choose(searchList(), CAROL, R.id.btn_set_as_ringtone);
        assertEquals(audioUri(3), ringtone());
        choose(searchList(), CAROL, R.id.btn_add_to_playlist);
        click(ShadowDialog.getLatestDialog().findViewById(R.id.create_new));
        type("Road Trip");
        // Carol, id 3, is the only member of the new playlist.
        assertEquals(List.of(3L), members(playlistId("Road Trip")));
    }

    // ---- driving the app

    private View player(int id) {
        // The player lives in the fragment at R.id.dragView, and its buttons are looked up inside
        // that fragment's view.
        return host.activity().getSupportFragmentManager().findFragmentById(R.id.dragView)
                .getView().findViewById(id);
    }

    private void click(View view) {
        view.performClick();
        host.pump();
    }

    private RecyclerView songList() {
        return host.page(0).findViewById(R.id.rv_list_songs);
    }

    /**
     * The queue is page 1 of the player's view pager, found by the tag FragmentPagerAdapter gives
     * its page fragments.
     */
    private RecyclerView queueList() {
        Fragment player = host.activity().getSupportFragmentManager().findFragmentById(R.id.dragView);
        return player.getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":1")
                .getView().findViewById(R.id.rv_list_songs);
    }

    /**
     * Opens search from the main toolbar (once) and returns its result list.
     */
    private RecyclerView searchList() {
        Fragment top = host.activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        // Search opens only when it is not already the content fragment, so repeated calls reuse
        // the open search.
        if (!(top instanceof SearchFragment)) {
            Toolbar toolbar = top.getView().findViewById(R.id.toolbar);
            // performIdentifierAction runs the search menu item as if it had been tapped.
            toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
            host.pump();
            // Looked up again, because the content fragment is now search.
            top = host.activity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
        }
        return top.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Taps a song in search, which plays it as a queue of its own and closes search.
     */
    private void playAloneFromSearch(int row) {
        tap(searchList(), row);
        // A single entry in PlaybackState.songs shows the tapped song stands alone.
        assertEquals(1, PlaybackState.songs.size());
    }

    /**
     * The row at position, scrolled into view and laid out.
     */
    private View row(RecyclerView list, int position) {
        // Pending work runs first, so the adapter holds its current data.
        host.pump();
        list.scrollToPosition(position);
        // Measuring and laying out at the list's current size binds the scrolled-to row at once,
        // without advancing the clock.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // A position past the adapter gives no holder and fails here with a NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles(RecyclerView list) {
        host.pump();
        List<String> titles = new ArrayList<>();
        // One title per adapter item, each row scrolled into view in turn, so a list longer than
        // the screen is read in full.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).findViewById(R.id.song_title)).getText().toString());
        return titles;
    }

    private void tap(RecyclerView list, int position) {
        // item_song is the row's tap target. The more_action button in the same row opens the menu
        // instead.
        row(list, position).findViewById(R.id.item_song).performClick();
        host.pump();
    }

    private Dialog actions(RecyclerView list, int position) {
        row(list, position).findViewById(R.id.more_action).performClick();
        host.pump();
        // The latest dialog is the action menu just opened.
        return ShadowDialog.getLatestDialog();
    }

    private void choose(RecyclerView list, int position, int action) {
        actions(list, position).findViewById(action).performClick();
        host.pump();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Types into the latest dialog's text field and presses OK.
     */
    private void type(String text) {
        // Finds the first EditText in the dialog's view tree, depth first.
        editText(dialog().getWindow().getDecorView()).setText(text);
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static EditText editText(View view) {
        if (view instanceof EditText)
            return (EditText) view;
        // The loop condition also stops at once for a view that is not a ViewGroup.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        // Null when no EditText lies under this view.
        return null;
    }

    private void pickPlaylist(int position) {
        RecyclerView playlists = ShadowDialog.getLatestDialog().findViewById(R.id.rv_playlist);
        // Rows of the playlist dialog are tapped on their item_playlist view.
        row(playlists, position).findViewById(R.id.item_playlist).performClick();
        host.pump();
    }

    private String text(int id) {
        return host.activity().getString(id);
    }

    private void assertToast(int id) {
        assertEquals(text(id), ShadowToast.getTextOfLatestToast());
    }

    // ---- what is started and stored

    private void assertSent(long songId) {
        // The chooser wraps the send intent in EXTRA_INTENT.
        Intent chooser = shadowOf(host.activity().getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream is the song's MediaStore Uri for the given id.
        assertEquals(audioUri(songId), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    private void assertEditorOpened(String fileName) {
        Intent editor = shadowOf(host.activity().getApplication()).getNextStartedActivity();
        // The editor is started by class name.
        assertEquals(RingdroidEditActivity.class.getName(), editor.getComponent().getClassName());
        // The editor gets the file's full path in the file_name extra.
        assertEquals(new File(dir, fileName).getPath(), editor.getStringExtra("file_name"));
    }

    /**
     * Chooses set as ringtone on a row of All songs, confirms the request for the write-settings
     * grant and returns the settings screen's intent the app started.
     */
    private Intent askForWriteSettings(int row) {
        choose(songList(), row, R.id.btn_set_as_ringtone);
        // The app first asks for the grant in a dialog with this message.
        assertEquals(text(R.string.msg_need_write_setting_permission), message(dialog()));
        click(dialog().getButton(DialogInterface.BUTTON_POSITIVE));
        // The settings screen's start is read from the activity's record of started activities.
        return shadowOf(host.activity()).getNextStartedActivity();
    }

    private void setWriteSettings(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.activity().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the app-op for this app's uid and package name.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                host.activity().getPackageName(), mode);
    }

    private Uri ringtone() {
        // Null when no default ringtone has been set.
        return RingtoneManager.getActualDefaultRingtoneUri(host.activity(), RingtoneManager.TYPE_RINGTONE);
    }

    private static Uri audioUri(long songId) {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
    }

    private ContentResolver resolver() {
        return host.activity().getContentResolver();
    }

    private int count(Uri uri) {
        // The number of rows at the Uri, which is 0 for a single-song Uri once the song is
        // deleted.
        try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private String column(long songId, String column) {
        try (Cursor cursor = resolver().query(audioUri(songId), new String[]{column}, null, null, null)) {
            // Reads the song's one row, which must exist.
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    private long addPlaylist(String name, long... songIds) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The new playlist's id is parsed from the Uri the insert returns.
        long id = ContentUris.parseId(resolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        // Members are inserted one at a time in the given order, which members reads back.
        for (long songId : songIds) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
            resolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), values);
        }
        return id;
    }

    private long playlistId(String name) {
        try (Cursor cursor = resolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Playlists._ID}, MediaStore.Audio.Playlists.NAME + " = ?",
                new String[]{name}, null)) {
            // Exactly one playlist of this name, so an overwrite did not create a second one.
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private List<Long> members(long playlistId) {
        List<Long> songIds = new ArrayList<>();
        // Sorted by member _ID, the insertion order, so the List comparisons check order as well.
        try (Cursor cursor = resolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members._ID)) {
            while (cursor.moveToNext())
                songIds.add(cursor.getLong(0));
        }
        return songIds;
    }
}
