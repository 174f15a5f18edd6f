/*
 * Searches the device's songs by title and acts on a chosen result. onViewCreated binds the views
 * and starts a background load. When the load finishes, the full result fills allSongs and a copy
 * fills filteredSongs, the list the adapter displays, and every query change rebuilds
 * filteredSongs from allSongs. Tapping a row plays only that song and closes the search. The row's
 * other listener stores selectedIndex and opens an action dialog, and every dialog callback reads
 * filteredSongs.get(selectedIndex). Those callbacks edit the shared PlaybackState queue and
 * shuffle order, set ringtones, share or edit files, and add songs to playlists.
 */
package com.calvetix.musicplayer.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.SongAdapter;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.controller.PlaybackController;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.ToastUtils;
import com.calvetix.ringdroid.RingdroidEditActivity;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends Fragment
        implements ChooseActionDialog.ChooseActionListener, PlaylistDialogFragment.PlaylistListener {

    private SongAdapter adapter;

    /**
     * Every song from the last load; each filter pass copies from this list.
     */
    private List<Song> allSongs;
    /**
     * This is the adapter's own list instance, so it is cleared and refilled in place rather than
     * replaced.
     */
    private List<Song> filteredSongs;

    private RecyclerView recyclerView;
    private SearchView searchView;
    private View loadingView;
    private View emptyView;
    /**
     * Index into filteredSongs of the row whose action dialog was opened. The callbacks read it
     * later and rely on that row still being at the same index.
     */
    private int selectedIndex;

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupToolbar(view);
        setupSearch(view);
        new SongLoadTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Refreshes only the playing row when the current song is in the shown list. When it is not,
     * every row is rebound instead.
     */
    public void highlightPlaying() {
        for (int i = 0; i < filteredSongs.size(); i++) {
            // Songs are matched against PlaybackState.currentSongId, which playSong sets to the
            // chosen song's id.
            if (filteredSongs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Runs the same search, but does nothing when the playing song is not shown.
     */
    public void highlightPlayingIfFound() {
        for (int i = 0; i < filteredSongs.size(); i++) {
            if (filteredSongs.get(i).getId() == PlaybackState.currentSongId) {
                adapter.notifyPlayingChanged(i);
                return;
            }
        }
    }

    private void setupToolbar(View view) {
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v -> closeSearch());
    }

    /**
     * Collapses the search view before popping this fragment off the back stack.
     */
    private void closeSearch() {
        searchView.onActionViewCollapsed();
        requireActivity().getSupportFragmentManager().popBackStack();
    }

    private void setupSearch(@NonNull View view) {
        searchView = view.findViewById(R.id.search);
        // Expanded at once so the field is open when the screen appears. The searchable config is
        // looked up for the hosting activity's component.
        searchView.onActionViewExpanded();
        SearchManager searchManager = (SearchManager) requireActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(requireActivity().getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke refilters the list; returning true marks the event as handled.
                filterSongs(newText);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submitting only drops focus from the field, because results already follow each
                // change.
                searchView.clearFocus();
                return true;
            }
        });

        loadingView = view.findViewById(R.id.loading_layout);
        emptyView = view.findViewById(R.id.text_no_item);
        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireActivity()));

        // Both lists start empty so the adapter and filterSongs can use them before the load ends.
        allSongs = new ArrayList<Song>();
        filteredSongs = new ArrayList<>();

        // The constructor's listener plays the tapped row; the listener set below opens the action
        // dialog for it.
        adapter = new SongAdapter(requireActivity(), filteredSongs, position -> playSong(position));

        adapter.setOnSongClickListener(position -> {
            selectedIndex = position;
            // This fragment is passed as the listener, so the choice comes back through the
            // ChooseActionListener methods below.
            ChooseActionDialog.newInstance(filteredSongs.get(position).getTitle(), false,true, this)
                    .show(requireActivity().getSupportFragmentManager(), null);
            searchView.clearFocus();
        });
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change in scroll state drops focus from the search field.
                searchView.clearFocus();
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    /**
     * Matching is a case-insensitive substring test on the title, so "lo" keeps both "Hello" and
     * "LOVE". Only the blank check trims the query, so "a " matches only titles that contain "a"
     * followed by a space.
     */
    private void filterSongs(String filterText) {
        filteredSongs.clear();
        if (filterText.trim().equals("")) {
            filteredSongs.addAll(allSongs);
        } else {
            for (Song song : allSongs) {
                if (song.getTitle().toLowerCase().contains(filterText.toLowerCase())) {
                    filteredSongs.add(song);
                }
            }
        }
        // An empty result shows the no-item view in place of the list.
        if (filteredSongs.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Removes the song from allSongs only; if it is in filteredSongs, it stays shown until the
     * next filter pass.
     */
    public void removeSong(Song song) {
        allSongs.remove(song);
        adapter.notifyDataSetChanged();
    }

    /**
     * Songs are matched by id. An edit replaces the entry in both lists and redraws its row. A
     * delete removes it only from the shown list and animates that one row away.
     */
    public void updateSong(Song song, boolean delete) {
        if (!delete) {
            for (int i = 0; i < allSongs.size(); i++) {
                if (song.getId() == allSongs.get(i).getId()) {
                    allSongs.set(i, song);
                    break;
                }
            }
            for (int i = 0; i < filteredSongs.size(); i++) {
                if (song.getId() == filteredSongs.get(i).getId()) {
                    filteredSongs.set(i, song);
                    adapter.notifyItemChanged(i);
                    break;
                }
            }
        } else {
            for (int i = 0; i < filteredSongs.size(); i++) {
                if (song.getId() == filteredSongs.get(i).getId()) {
                    filteredSongs.remove(i);
                    adapter.notifyItemRemoved(i);
                    break;
                }
            }
        }
    }

    /**
     * Replaces the whole shared queue with just this song at index 0, and marks it unpaused and
     * current before asking the controller to play it.
     */
    private void playSong(int index) {
        PlaybackState.isPaused = false;
        PlaybackState.songs.clear();
        PlaybackState.songs.add(filteredSongs.get(index));
        PlaybackState.currentIndex = 0;
        PlaybackState.songType = 7;
        PlaybackState.songListId = -1;
        PlaybackState.currentSongId = filteredSongs.get(index).getId();
        adapter.notifyDataSetChanged();
        PlaybackController.play(requireActivity());
        ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        closeSearch();
    }

    /**
     * Loads the songs off the main thread. It holds the fragment only weakly, so a fragment closed
     * during the load can be collected, and each callback then skips its work.
     */
    private static class SongLoadTask extends AsyncTask<Void, Void, List<Song>> {
        WeakReference<SearchFragment> fragmentRef;

        SongLoadTask(SearchFragment searchFragment) {
            fragmentRef = new WeakReference<>(searchFragment);
        }

        @Override
        protected List<Song> doInBackground(Void... voids) {
            SearchFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment != null) {
                return MediaUtils.querySongsBySelection(fragment.requireActivity(), null);
            }
            return null;
        }

        /**
         * Runs on the main thread before the background work starts, so views can be changed here.
         */
        @Override
        protected void onPreExecute() {
            SearchFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment != null) {
                fragment.showLoading();
            }
        }

        @Override
        protected void onPostExecute(List<Song> songs) {
            SearchFragment fragment = fragmentRef != null ? fragmentRef.get() : null;
            if (fragment != null) {
                fragment.showSongs(songs);
            }
        }
    }

    /**
     * Hides both the list and the empty view while loading.
     */
    private void showLoading() {
        loadingView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
    }

    private void showSongs(List<Song> songs) {
        loadingView.setVisibility(View.GONE);
        // A null or empty result shows the empty view and leaves both lists unchanged.
        if (songs == null || songs.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        recyclerView.setVisibility(View.VISIBLE);
        allSongs.clear();
        allSongs.addAll(songs);
        filteredSongs.clear();
        filteredSongs.addAll(songs);
        adapter.notifyDataSetChanged();
        // A query typed while the songs loaded still filters them
        filterSongs(searchView.getQuery().toString());
    }

    @Override
    public void onPlayNext() {
        // Refuses the song that is already playing, since it cannot be queued after itself.
        Song song = filteredSongs.get(selectedIndex);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(requireActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        //Remove song if it is in song list
        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                // Removing a song that sits before the current one shifts the current song down
                // one place, so currentIndex is lowered to keep pointing at it.
                if (i < PlaybackState.currentIndex) {
                    PlaybackState.currentIndex--;
                }
                // One entry leaves the queue, so the largest index, songs.size() - 1 before the
                // removal, is dropped from shuffleOrder. This keeps every value a valid index.
                PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                PlaybackState.songs.remove(i);
            }
        }
        //Add song to next position
        PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);

        //Update shuffle order
        for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
            int value = PlaybackState.shuffleOrder.get(i);
            // Indices after the insert point move up by one. For example, with queue A,B,C, B
            // current at index 1 and shuffle order [2,0,1], adding D gives A,B,D,C and order
            // [3,0,1], which the next line turns into [2,3,0,1].
            if (value > PlaybackState.currentIndex) {
                PlaybackState.shuffleOrder.set(i, value + 1);
            }
        }
        PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
        ((MainActivity) requireActivity()).updatePlayerPanel();
        ToastUtils.show(requireActivity(), R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Appends the song to the end of the queue unless it is the playing song or is already queued
     * by id. Its new index, for example 3 for a queue that had three songs, is appended to
     * shuffleOrder.
     */
    @Override
    public void onAddToQueue() {
        Song song = filteredSongs.get(selectedIndex);
        if (song.getId() == PlaybackState.currentSongId) {
            ToastUtils.show(requireActivity(), R.string.msg_not_add_play_next, Toast.LENGTH_SHORT);
            return;
        }
        for (int i = 0; i < PlaybackState.songs.size(); i++) {
            if (PlaybackState.songs.get(i).getId() == song.getId()) {
                ToastUtils.show(requireActivity(), R.string.msg_song_in_queue, Toast.LENGTH_SHORT);
                return;
            }
        }
        PlaybackState.songs.add(song);
        PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
        ((MainActivity) requireActivity()).updatePlayerPanel();
        ToastUtils.show(requireActivity(), R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
    }

    /**
     * Opens the playlist picker for the song's id, with this fragment receiving the result.
     */
    @Override
    public void onAddToPlaylist() {
        PlaylistDialogFragment.newInstance(filteredSongs.get(selectedIndex).getId(), this)
                .show(requireActivity().getSupportFragmentManager(), null);
    }

    @Override
    public void onRename() {

    }

    @Override
    public void onDelete() {

    }

    /**
     * Shows the artist, album and path in a dialog titled with the song name.
     */
    @Override
    public void onDetails() {
        Song song = filteredSongs.get(selectedIndex);
        String message = String.format("Artist: %s\nAlbum: %s\nPath: %s", song.getArtist(),
                song.getAlbum(), song.getPath());
        DialogUtils.showMessageDialog(requireActivity(), song.getTitle(), message, null);
    }

    @Override
    public void onSetAsRingtone() {

        Song song = filteredSongs.get(selectedIndex);

        // From API 23, writing system settings needs a permission that the user can grant only on
        // a system settings page. Request code 259 links that trip to onActivityResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                !Settings.System.canWrite(requireActivity())) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(requireActivity(),
                    R.style.AppCompatAlertDialogStyle);
            alertDialogBuilder.setTitle(R.string.title_need_permissions);
            alertDialogBuilder.setMessage(R.string.msg_need_write_setting_permission);
            alertDialogBuilder.setPositiveButton(R.string.goto_settings, (dialog, which) -> {
                // The package: URI opens the settings page for this app itself.
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                        Uri.parse("package:" + requireActivity().getPackageName()));
                startActivityForResult(intent, 259);
            });
            alertDialogBuilder.setNegativeButton(android.R.string.cancel, null);
            alertDialogBuilder.show();
        } else {
            AppUtils.setAsRingtone(requireActivity(), song);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from that settings page, the permission is checked again. The ringtone is set
        // only if permission was granted; otherwise a toast reports the denial.
        if (requestCode == 259 &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(requireActivity())) {
                if (selectedIndex >= 0 && selectedIndex < allSongs.size()) {
                    Song song = filteredSongs.get(selectedIndex);
                    AppUtils.setAsRingtone(requireActivity(), song);
                }
            } else {
                Toast.makeText(requireActivity(), getResources().getString(R.string.write_settings_permission_denied), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shares the file at the song's path.
     */
    @Override
    public void onSend() {
        Song song = filteredSongs.get(selectedIndex);
        AppUtils.shareSong(requireActivity(), song.getPath());
    }

    /**
     * Pauses playback if it is running, then opens the ringtone editor on the song's file. The
     * editor is started for a result with request code 1, and any launch exception is printed.
     */
    @Override
    public void onCut() {
        if (!PlaybackState.isPaused) {
            PlaybackController.pause(requireActivity());
        }
        String path = filteredSongs.get(selectedIndex).getPath();
        try {
            Intent intent = new Intent(requireActivity(), RingdroidEditActivity.class);
            intent.setAction(Intent.ACTION_EDIT);
            intent.putExtra("was_get_content_intent", false);
            intent.putExtra("file_name", path);
            startActivityForResult(intent, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when the chosen playlist already exists. After the user confirms, the playlist is
     * emptied and then given this song, so the song replaces its contents.
     */
    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        DialogUtils.showConfirmDialog(requireActivity(),
                getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    MediaUtils.clearPlaylist(requireActivity(), playlistId);
                    MediaUtils.addToPlaylist(requireActivity(), playlistName, songId);
                });
    }

    /**
     * Adds the song to the playlist with the name the user entered.
     */
    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        MediaUtils.addToPlaylist(requireActivity(), playlistName, songId);
    }
}
