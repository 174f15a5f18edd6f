/*
 * Shows one playlist's songs under a toolbar titled with the playlist name, and hosts a
 * SongListFragment as a child that does the listing. The playlist id and name travel through the
 * argument bundle set by newInstance. Toolbar actions either open search in the activity's content
 * area or shuffle the child list. refreshSongs and updateSong let outside code forward changes to
 * the child when it is present.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.model.Song;

public class PlaylistDetailFragment extends Fragment {
    private static final String ARG_PLAYLIST_NAME = "playlistName";
    private static final String ARG_PLAYLIST_ID = "playlistId";

    /**
     * This is the way shown to set the arguments that onViewCreated reads; creating the fragment
     * any other way leaves getArguments() null there.
     */
    public static PlaylistDetailFragment newInstance(long playlistId,String playlistName) {
        PlaylistDetailFragment fragment = new PlaylistDetailFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_PLAYLIST_ID, playlistId);
        args.putString(ARG_PLAYLIST_NAME, playlistName);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        String playlistName = getArguments().getString(ARG_PLAYLIST_NAME);
        long playlistId = getArguments().getLong(ARG_PLAYLIST_ID);
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(playlistName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(v ->
                requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(item ->
        {
            // Search replaces the whole activity content area, not just the child list, and is
            // added to the back stack so Back returns to this playlist.
            if (item.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (item.getItemId() == R.id.action_shuffle) {
                // Finds the child by its container id. Shuffle is forwarded only when that child
                // is a SongListFragment, and the handler returns false in every case.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).shuffleAll();
                    return false;
                }
            }
            return false;
        });

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Fills the list container with this playlist's songs. commit only schedules the
        // transaction, so the child cannot be found by id until it has run.
        transaction.replace(R.id.layout_list_song, SongListFragment.newInstance(3,playlistName,playlistId));
        transaction.commit();
    }

    /**
     * Reloads the child list; does nothing if the child is missing or of another type.
     */
    public void refreshSongs() {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            ((SongListFragment) fragment).loadSongs();
        }
    }

    /**
     * Forwards a changed song to the child list: delete true removes it, and false replaces it in
     * place.
     */
    public void updateSong(Song song,boolean delete) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
        if (fragment instanceof SongListFragment) {
            if (delete) {
                ((SongListFragment) fragment).removeSong(song);
            } else {
                ((SongListFragment) fragment).replaceSong(song);
            }
        }
    }
}
