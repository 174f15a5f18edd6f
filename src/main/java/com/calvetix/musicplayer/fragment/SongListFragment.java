/*
 * Shows one list of songs (history, favorites, a playlist, an artist, an album or the whole
 * library, chosen by the musicListType argument) in a RecyclerView that switches between grid and
 * linear layout. LoadSongsTask refills the songs list off the main thread and sets sourceType;
 * playback then copies that type and songListId into the shared static PlaybackState. The
 * adapter's play callback goes to playSongAt, which either resumes the current song or runs
 * PlaySongTask to replace the queue, while its song-click listener opens ChooseActionDialog, whose
 * callbacks act on songs at selectedPosition. The queue-changing callbacks edit
 * PlaybackState.songs, shuffleOrder and currentIndex in place and then ask MainActivity to refresh
 * its player panel. Views, songs and adapter are created in initViews, so the public refresh,
 * highlight and remove methods need onViewCreated to have run first.
 */
package com.calvetix.musicplayer.fragment;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.controller.PlaybackController;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.ToastUtils;
import com.calvetix.musicplayer.view.LoadingDialogs;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements the ChooseActionDialog callbacks for the song picked in the list, and the
 * PlaylistDialogFragment callbacks for adding that song to a playlist.
 */
public class SongListFragment extends Fragment implements Toolbar.OnMenuItemClickListener,
        ChooseActionDialog.ChooseActionListener,
        PlaylistDialogFragment.PlaylistListener {
    /**
     * Argument key for the list type; newInstance writes it and onCreate reads it back.
     */
    private static final String musicListKey = "music_list";

    /**
     * Selection prefixes for MediaUtils.querySongsBySelection; the numeric songListId is appended directly,
     * giving for example "artist_id = 42".
     */
    public static final String artistSelection = "artist_id = ";
    public static final String albumSelection = "album_id = ";
    /**
     * Chooses the loader in LoadSongsTask: 1 history, 2 favorites, 3 playlist, 4 artist, 5 album.
     * 0, the value when no arguments are given, and any other value load the whole library.
     */
    private int musicListType = 0;
    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Set by LoadSongsTask. playSongAt compares it with PlaybackState.songType to tell whether the
     * queue came from this list, and showRenameDialog uses 1 and 2 to refresh history or
     * favorites.
     */
    private int sourceType = 0;
    private String title;
    /**
     * Id of the playlist, artist or album for types 3 to 5. For the other types it is still copied
     * into PlaybackState and compared there.
     */
    private long songListId;
    /**
     * Created empty in initViews and refilled in place by LoadSongsTask. The adapter, PlaySongTask
     * and the dialog callbacks all index into this same list.
     */
    private List<Song> songs;
    private View emptyView;
    private View loadingView;
    private SharedPreferences prefs;
    /**
     * Row chosen for ChooseActionDialog. Every dialog callback reads songs at this index, so it
     * must still be valid when the callback runs; only onActivityResult checks its range.
     */
    private int selectedPosition = 0;
    /**
     * True means a LinearLayoutManager. It is read from the pref_is_grid key, which setListMode
     * writes with the same meaning.
     */
    private boolean isList = false;
    /**
     * Span count from resources. It is applied only when setListMode switches to grid; initViews
     * starts a grid with 2 columns.
     */
    private int numColumns;
    private SongAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, title stays null and songListId and musicListType stay 0, so
        // LoadSongsTask loads the whole library.
        if (getArguments() != null) {
            title = getArguments().getString("title");
            songListId = getArguments().getLong("song_list_id");
            musicListType = getArguments().getInt(musicListKey);
        }
        prefs = AppUtils.getPreferences(getActivity());
        // Restores the shuffle flag into the shared PlaybackState on every creation, so the saved
        // pref_shuffle value overrides whatever the flag held before.
        PlaybackState.isShuffle = prefs.getBoolean("pref_shuffle", false);
        numColumns = getResources().getInteger(R.integer.num_of_cols);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list_musics, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Read before initViews because setLayoutManager(isList) there picks the layout from it.
        isList = prefs.getBoolean("pref_is_grid", false);
        initViews(view);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // An empty or missing history string means there is nothing to clear, so no
                // confirmation dialog is shown.
                if ("".equals(prefs.getString("pref_list_history", ""))) {
                    ToastUtils.show(getActivity(), R.string.msg_no_history, Toast.LENGTH_SHORT);
                } else {
                    confirmClearHistory();
                }
                return true;
            case R.id.menu_view_grid:
                setListMode(false);
                return true;
            case R.id.menu_view_list:
                setListMode(true);
                return true;
            // The first argument is 0 for the A-Z menus and 1 for the time menus; the second is 0
            // for ascending and 1 for descending. For example, Z-A saves 0 and 1.
            case R.id.menu_sort_by_az:
                saveSortAndReload(0, 0);
                return true;
            case R.id.menu_sort_by_za:
                saveSortAndReload(0, 1);
                return true;
            case R.id.menu_sort_order_time_asc:
                saveSortAndReload(1, 0);
                return true;
            case R.id.menu_sort_order_time_desc:
                saveSortAndReload(1, 1);
                return true;
            case R.id.action_search:
                // Adds rather than replaces, so this list stays underneath and the back button
                // returns to it.
                requireActivity().getSupportFragmentManager().beginTransaction()
                        .add(R.id.content_layout, SearchFragment.newInstance())
                        .addToBackStack(null)
                        .commit();
                return true;
        }
        return false;
    }

    private void confirmClearHistory() {
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.delete_history),
                getString(R.string.msg_confirm_delete_history),
                () -> {
                    // Clears the history by storing an empty string, the same value the delete
                    // menu treats as empty. The list is then reloaded so a history list shows the
                    // change.
                    prefs.edit().putString("pref_list_history", "").apply();
                    loadSongs();
                    ToastUtils.show(getActivity(), R.string.msg_delete_history_success, Toast.LENGTH_SHORT);
                });
    }

    /**
     * Builds a new layout manager and a new adapter over the same songs list. The click handlers
     * are attached again because they belong to the adapter object, not to the RecyclerView.
     */
    private void setListMode(boolean list) {
        prefs.edit().putBoolean("pref_is_grid", list).apply();
        setLayoutManager(list);
        // Only the grid needs the span count; otherwise a freshly built grid would keep the 2
        // columns set in setLayoutManager.
        if (layoutManager instanceof GridLayoutManager) {
            ((GridLayoutManager) layoutManager).setSpanCount(numColumns);
        }
        adapter = new SongAdapter(getActivity(),
                songs, position -> playSongAt(position));
        adapter.setOnSongClickListener(position -> {
            SongListFragment.this.selectedPosition = position;
            ChooseActionDialog chooseActionDialog = ChooseActionDialog.newInstance(songs.get(position).getTitle(), false, SongListFragment.this);
            chooseActionDialog.show(requireActivity().getSupportFragmentManager(), null);
        });
        recyclerView.setAdapter(adapter);
        // Re-reads the flag just saved, so isList matches the layout now shown.
        loadGridPreference();
    }

    @Override
    public void onRename() {
        Song song = songs.get(selectedPosition);
        // The song that is playing cannot be renamed while its file is open.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(requireContext(), R.string.msg_rename_playing_song, Toast.LENGTH_SHORT);
        } else {
            showRenameDialog(song);
        }
    }

    @Override
    public void onAddToQueue() {
        Song song = songs.get(selectedPosition);
        // The current song is refused, and so is one already queued, matched by id, so this path
        // never adds a duplicate.
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (PlaybackState.songs.get(i).getId() == song.getId()) {
                    ToastUtils.show(getActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                    return;
                }
            }
            // Appending gives the song the last index, which is also added to shuffleOrder so
            // shuffle mode can reach it.
            PlaybackState.songs.add(song);
            PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
            ((MainActivity) requireActivity()).updatePlayerPanel();
            ToastUtils.show(getActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onDetails() {
        Song song = songs.get(selectedPosition);
        String content = String.format(
                "Artist: %s" + "\n" +
                        "Album: %s" + "\n" +
                        "Path: %s", song.getArtist(), song.getAlbum(), song.getPath());
        DialogUtils.showMessageDialog(getActivity(), song.getTitle(), content, null);
    }

    @Override
    public void onDelete() {
        Song song = songs.get(selectedPosition);
        confirmDeleteSong(song);
    }

    @Override
    public void onAddToPlaylist() {
        PlaylistDialogFragment dialogFragment = PlaylistDialogFragment
                .newInstance(songs.get(selectedPosition).getId(), this);
        dialogFragment.show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onSend() {
        AppUtils.shareSong(getActivity(), songs.get(selectedPosition).getPath());
    }

    @Override
    public void onPlayNext() {
        Song song = songs.get(selectedPosition);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(getActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
        } else {
            // Take the song out of the queue, then put it right after the current one
            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (PlaybackState.songs.get(i).getId() == song.getId()) {
                    // Removing an entry before the current one shifts the playing song down by
                    // one, so currentIndex follows it.
                    if (i < PlaybackState.currentIndex) {
                        PlaybackState.currentIndex--;
                    }
                    // The list is about to shrink by one, so the highest index is dropped from
                    // shuffleOrder to keep every value in range. The Integer cast makes this
                    // remove by value rather than by position.
                    PlaybackState.shuffleOrder.remove((Integer) (PlaybackState.songs.size() - 1));
                    PlaybackState.songs.remove(i);
                }
            }
            // Example: the queue is A, B, C with B playing at index 1, and D is chosen. D goes to
            // index 2 and C moves to 3.
            PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);
            // The insert moved every index after the current one up by one, so each such shuffle
            // value is bumped; in the example 2 becomes 3.
            for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
                Integer value = PlaybackState.shuffleOrder.get(i);
                if (value > PlaybackState.currentIndex) {
                    PlaybackState.shuffleOrder.set(i, value + 1);
                }
            }
            // The new index is put at the front of shuffleOrder, so the new entry also leads the
            // shuffle order. In the example 2 is prepended, and it is unique because the old 2 was
            // bumped to 3.
            PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
            ((MainActivity) requireActivity()).updatePlayerPanel();
            ToastUtils.show(getActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onCut() {
        // Playback is paused before the file goes to the editor, and it is not resumed here.
        if (!PlaybackState.isPaused) {
            PlaybackController.pause(getActivity());
        }
        String path = songs.get(selectedPosition).getPath();
        try {
            Intent intent = new Intent(getActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            // onActivityResult does not handle request code 1, so the editor's result is ignored.
            startActivityForResult(intent, 1);
            ((MainActivity) requireActivity()).showInterstitialAd();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }

    @Override
    public void onSetAsRingtone() {
        // From API 23, setting the ringtone needs the WRITE_SETTINGS grant, which the user can
        // only give on the system settings screen, so the user is sent there first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && !Settings.System.canWrite(getActivity())) {
            AlertDialog.Builder builder = new AlertDialog
                    .Builder(requireActivity(), R.style.AppCompatAlertDialogStyle);
            builder.setTitle(R.string.title_need_permissions);
            builder.setMessage(R.string.msg_need_write_setting_permission);
            builder.setPositiveButton(R.string.goto_settings, (dialogInterface, i) -> {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().getPackageName()));
                // Request code 259 lets onActivityResult set the ringtone once the user comes
                // back.
                startActivityForResult(intent, 259);
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.show();
        } else {
            AppUtils.setAsRingtone(requireActivity(), songs.get(selectedPosition));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 259 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(getActivity())) {
                // The list may have reloaded while the user was in settings, so the index is
                // range-checked before use.
                if (selectedPosition >= 0 && selectedPosition < songs.size()) {
                    AppUtils.setAsRingtone(requireActivity(), songs.get(selectedPosition));
                }
            } else {
                Toast.makeText(getActivity(), getResources()
                        .getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * Needs initViews to have run, since the adapter is created there.
     */
    public void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the playing song's row through the adapter. If that song is not in this list, every
     * row is redrawn instead.
     */
    public void highlightPlaying() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Unlike highlightPlaying, this does nothing when the playing song is not listed.
     */
    public void highlightPlayingIfFound() {
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
    }

    public void shuffleAll() {
        if (songs.isEmpty()) {
            ToastUtils.show(getActivity(), getString(R.string.no_have_song), Toast.LENGTH_SHORT);
        } else {
            // Shuffle is switched on and saved, so a later onCreate restores it.
            PlaybackState.isShuffle = true;
            prefs.edit().putBoolean("pref_shuffle", true).apply();
            // The queue is replaced by this list and shuffleOrder is emptied, so no index from the
            // previous queue remains when playShuffle runs.
            PlaybackState.songs.clear();
            PlaybackState.songs.addAll(songs);
            PlaybackState.shuffleOrder.clear();
            PlaybackController.playShuffle(getActivity(), songListId);

            ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        }
    }

    /**
     * The two keys are written by separate apply calls. sortSongs reads them back from
     * preferences, not from these arguments.
     */
    private void saveSortAndReload(int newSortType, int newSortOrder) {
        prefs.edit().putInt("pref_sort_by", newSortType).apply();
        prefs.edit().putInt("pref_sort_order", newSortOrder).apply();
        sortSongs();
    }

    private void sortSongs() {
        SharedPreferences sharedPreferences = AppUtils.getPreferences(getActivity());
        // The sort settings are static fields of Song. They are set just before Collections.sort
        // and stay in force for any later sort of Song objects.
        Song.sortBy = sharedPreferences.getInt("pref_sort_by", 0);
        Song.sortOrder = sharedPreferences.getInt("pref_sort_order", 0);
        // Sorts in place, keeping the list object that the adapter holds.
        Collections.sort(songs);
        adapter.notifyDataSetChanged();
    }

    private void loadGridPreference() {
        isList = prefs.getBoolean("pref_is_grid", false);
    }

    private void deleteSongFile(Song song) {
        // Nothing else changes unless the file existed and was deleted, so a failed delete leaves
        // the media store, queue and list as they were.
        File file = new File(song.getPath());
        if (file.exists() && file.delete()) {
            AppUtils.deleteFromMediaStore(requireActivity(), song.getId());
            // Only the first queue entry with this id is removed. The highest index is dropped
            // from shuffleOrder as in onPlayNext, and currentIndex moves down if the removed entry
            // came before it.
            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (song.getId() == PlaybackState.songs.get(i).getId()) {
                    PlaybackState.shuffleOrder.remove((Integer) (PlaybackState.songs.size() - 1));
                    PlaybackState.songs.remove(i);
                    if (i < PlaybackState.currentIndex) {
                        PlaybackState.currentIndex--;
                    }
                    break;
                }
            }
            ((MainActivity) requireActivity()).resetPlayerPanel();

            // Removes by object, which matches because song came from this same list through
            // selectedPosition.
            this.songs.remove(song);
            adapter.notifyDataSetChanged();
            ToastUtils.show(getActivity(), R.string.msg_delete_song_success, Toast.LENGTH_LONG);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_delete_song_failed, Toast.LENGTH_LONG);
        }
    }

    private void confirmDeleteSong(final Song song) {
        // The playing song cannot be deleted; any other song needs a confirmation first.
        if (PlaybackState.currentSongId == song.getId()) {
            ToastUtils.show(getActivity(), R.string.msg_delete_playing_song, Toast.LENGTH_SHORT);
        } else {
            DialogUtils.showConfirmDialog(getActivity(),
                    getString(R.string.delete),
                    getString(R.string.msg_confirm_delete_song),
                    () -> deleteSongFile(song));
        }
    }

    private void showRenameDialog(Song song) {
        DialogUtils.showInputDialog(getActivity(),
                getString(R.string.rename),
                getString(R.string.msg_song_title_empty),
                newName -> {
                    // Example: oldPath /music/a/Old.mp3 and newName New give extension .mp3 and
                    // newPath /music/a/New.mp3. The path needs both a '.' and a '/', because
                    // lastIndexOf returns -1 otherwise and substring then throws.
                    String oldPath = song.getPath();
                    String extension = oldPath.substring(oldPath.lastIndexOf("."));
                    String newPath = oldPath.substring(0, oldPath.lastIndexOf("/")) + "/" + newName + extension;
                    File oldFile = new File(oldPath);
                    File newFile = new File(newPath);
                    // Checked before renameTo, because java.io.File leaves the handling of an
                    // existing target to the platform.
                    if (newFile.exists()) {
                        ToastUtils.show(getActivity(), R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                    } else {
                        if (oldFile.renameTo(newFile)) {
                            // The Song object is changed in place, so this list keeps the same
                            // object and that object is also put into the queue below.
                            song.setTitle(newName);
                            song.setPath(newPath);
                            adapter.notifyItemChanged(selectedPosition);
                            AppUtils.updateSongInMediaStore(requireActivity(), song, extension);
                            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                                if (song.getId() == PlaybackState.songs.get(i).getId()) {
                                    PlaybackState.songs.set(i, song);
                                    ((MainActivity) requireActivity()).updatePlayerPanel();
                                    break;
                                }
                            }
                            // For history (1) and favorites (2) lists, MainFragment is refreshed,
                            // but only when it is the fragment currently in content_layout.
                            if (sourceType == 2 || sourceType == 1) {
                                Fragment selected = requireActivity().getSupportFragmentManager().findFragmentById(R.id.content_layout);
                                if (selected instanceof MainFragment) {
                                    if (sourceType == 2) {
                                        ((MainFragment) selected).refreshFavorites();
                                    } else {
                                        ((MainFragment) selected).refreshHistory();
                                    }
                                }
                            }
                            ToastUtils.show(getActivity(), R.string.msg_rename_success, Toast.LENGTH_LONG);
                        } else {
                            ToastUtils.show(getActivity(), R.string.msg_rename_failed, Toast.LENGTH_LONG);
                        }
                    }
                });
    }

    /**
     * Matches by id and changes only the first match; nothing happens when the id is not listed.
     */
    void replaceSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.set(i, song);
                adapter.notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Loads the songs for musicListType off the main thread. It also sets sourceType, which
     * playback later copies into PlaybackState.songType.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadSongsTask extends AsyncTask<Void, Void, List<Song>> {
        @Override
        protected List<Song> doInBackground(Void... voids) {
            // sourceType follows the list type, 7 stands for all songs
            switch (musicListType) {
                case 1:
                    sourceType = 1;
                    return MediaUtils.getHistorySongs(SongListFragment.this.getActivity());
                case 2:
                    sourceType = 2;
                    return MediaUtils.getFavoriteSongs(SongListFragment.this.getActivity());
                case 3:
                    sourceType = 3;
                    return MediaUtils.getPlaylistSongs(SongListFragment.this.getActivity(), songListId);
                case 4:
                    sourceType = 4;
                    return MediaUtils.querySongsBySelection(SongListFragment.this.getActivity(),
                            artistSelection + songListId);
                case 5:
                    sourceType = 5;
                    return MediaUtils.querySongsBySelection(SongListFragment.this.getActivity(),
                            albumSelection + songListId);
                default:
                    sourceType = 7;
                    return MediaUtils.querySongsBySelection(SongListFragment.this.getActivity(), null);
            }
        }

        @Override
        protected void onPreExecute() {
            // Only the loading view shows while loading; onPostExecute then shows either the list
            // or the empty view.
            loadingView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(List<Song> songList) {
            loadingView.setVisibility(View.GONE);
            // On a null or empty result songs is emptied too, so nothing played or shuffled from
            // this list can reach a song that the reload dropped.
            if (songList == null || songList.isEmpty()) {
                emptyView.setVisibility(View.VISIBLE);
                songs.clear();
                adapter.notifyDataSetChanged();
            } else {
                recyclerView.setVisibility(View.VISIBLE);
                // songs is refilled in place, not reassigned, so the list object handed to the
                // adapter is the one that changes.
                songs.clear();
                songs.addAll(songList);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Each call starts a new task on the shared thread pool, so two quick reloads can overlap, and
     * the one that finishes last decides the content.
     */
    void loadSongs() {
        new LoadSongsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Order matters here: songs must exist before the adapter is built on it. loadingView must be
     * found before loadSongs, because executeOnExecutor runs onPreExecute at once, and
     * onPreExecute uses it.
     */
    protected void initViews(View view) {
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.rv_list_songs);
        songs = new ArrayList<>();
        setLayoutManager(isList);
        adapter = new SongAdapter(getActivity(),
                songs, this::playSongAt);
        adapter.setOnSongClickListener(position -> {
            SongListFragment.this.selectedPosition = position;
            ChooseActionDialog chooseActionDialog = ChooseActionDialog.newInstance(songs.get(position).getTitle(), false, SongListFragment.this);
            chooseActionDialog.show(requireActivity().getSupportFragmentManager(), null);
        });
        recyclerView.setAdapter(adapter);
        loadingView = view.findViewById(R.id.loading_layout);
        loadSongs();
    }

    private void setLayoutManager(boolean isList) {
        if (isList) {
            layoutManager = new LinearLayoutManager(getActivity());
        } else {
            layoutManager = new GridLayoutManager(getActivity(), 2);
        }
        recyclerView.setLayoutManager(layoutManager);
    }

    @SuppressLint("StaticFieldLeak")
    private class PlaySongTask extends AsyncTask<Integer, Void, Void> {
        /**
         * Kept in fields because onPostExecute needs the dialog and the index that doInBackground
         * received.
         */
        ProgressDialog progressDialog;
        int position = 0;

        @Override
        protected Void doInBackground(Integer... integers) {
            // Copies this list into the queue and marks the tapped song as current; shuffleOrder
            // is not touched here.
            position = integers[0];
            PlaybackState.songs.clear();
            PlaybackState.songs.addAll(songs);
            PlaybackState.songListId = songListId;
            PlaybackState.isPaused = false;
            PlaybackState.currentIndex = position;
            PlaybackState.currentSongId = songs.get(position).getId();
            PlaybackState.songType = sourceType;
            return null;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = LoadingDialogs.createProgressDialog(getActivity(), "Prepare song...");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            // Highlights the row on the main thread, then asks the controller to play the song now
            // set in PlaybackState.
            adapter.notifyPlayingChanged(position);
            PlaybackController.play(getActivity());
        }
    }

    private void playSongAt(int position) {
        // Out-of-range positions are ignored, for example a click that arrives after a reload has
        // emptied songs.
        if (position >= songs.size() || position < 0) {
            return;
        }

        // A click on the song that is already current never restarts it. A playback error is
        // reported, a paused song resumes, and a playing song is left alone.
        if (songs.get(position).getId() == PlaybackState.currentSongId) {
            if (PlaybackService.playbackError) {
                ToastUtils.show(requireContext(), R.string.cannot_play_song, Toast.LENGTH_SHORT);
                return;
            }
            if (PlaybackState.isPaused) {
                // If the paused song belongs to a queue built from another list or source, the
                // queue is rebuilt from this list around the same song before playback resumes.
                if (PlaybackState.songType != sourceType || songListId != PlaybackState.songListId) {
                    PlaybackState.songs.clear();
                    PlaybackState.songs.addAll(songs);
                    PlaybackState.songListId = songListId;
                    PlaybackState.currentIndex = position;
                    PlaybackState.currentSongId = songs.get(position).getId();
                    PlaybackState.songType = sourceType;
                    PlaybackState.shuffleOrder.clear();
                    PlaybackState.rebuildShuffleOrder();
                    // The Integer cast picks remove(Object), so the value equal to the current
                    // position is taken out of the rebuilt shuffle order, not the element at that
                    // index.
                    PlaybackState.shuffleOrder.remove((Integer) position);
                    ((MainActivity) requireActivity()).updatePlayerPanel();

                    PlaybackState.songListId = songListId;
                    PlaybackState.songType = sourceType;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong("song_list_id", PlaybackState.songListId);
                    editor.putInt("song_pos", PlaybackState.currentIndex);
                    editor.putInt("song_type", PlaybackState.songType);
                    editor.apply();
                }
                PlaybackController.play(getActivity());
            }
            return;
        }

        // Any other song replaces the queue through PlaySongTask, which receives the position as
        // its single argument.
        new PlaySongTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, position);
    }

    /**
     * Removes the first row with this id and notifies just that row; the playback queue is not
     * changed.
     */
    public void removeSong(Song song) {
        for (int i = 0; i < songs.size(); i++) {
            if (song.getId() == songs.get(i).getId()) {
                songs.remove(i);
                adapter.notifyItemRemoved(i);
                return;
            }
        }
    }

    /**
     * The keys written here are the ones onCreate reads. For example, type 3 with a playlist id
     * loads that playlist's songs.
     */
    public static SongListFragment newInstance(int musicListType, String title, long songListId) {
        SongListFragment fragment = new SongListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(musicListKey, musicListType);
        bundle.putString("title", title);
        bundle.putLong("song_list_id", songListId);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Called when the chosen playlist already exists. After confirmation the playlist is deleted
     * by id, then addToPlaylist is called with its name and the song.
     */
    @Override
    public void onAddToPlaylist(final long selectedPlaylistId, final String selectedPlaylistName, final long songId) {
        DialogUtils.showConfirmDialog(getActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite),
                () -> {
                    MediaUtils.deletePlaylist(getActivity(), selectedPlaylistId);
                    MediaUtils.addToPlaylist(getActivity(), selectedPlaylistName, songId);
                });
    }

    @Override
    public void onCreatePlaylist(final String playlistName, final long songId) {
        // A new playlist gets the song under the new name with no confirmation step.
        MediaUtils.addToPlaylist(getActivity(), playlistName, songId);
    }
}
