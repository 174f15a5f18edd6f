/*
 * Shows the songs of one album under a toolbar titled with the album name. newInstance packs the
 * album id and name into the fragment arguments, and onViewCreated reads them back, wires the
 * back, search and shuffle toolbar actions, and puts a SongListFragment into the child container
 * layout_list_song. Both the shuffle action and updateSong reach that child by looking it up in
 * the child fragment manager. They therefore have an effect only once the child transaction has
 * been committed and the list is attached.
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

public class AlbumDetailFragment extends Fragment {
    private static final String ALBUM_ID_KEY = "albumId";
    private static final String ALBUM_NAME_KEY = "albumName";

    /**
     * The id and name travel in the argument Bundle, not in fields, because the framework restores
     * arguments when it recreates the fragment. A rebuilt fragment therefore shows the same album.
     */
    public static AlbumDetailFragment newInstance(long albumId, String albumName) {
        AlbumDetailFragment fragment = new AlbumDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ALBUM_ID_KEY, albumId);
        bundle.putString(ALBUM_NAME_KEY, albumName);
        fragment.setArguments(bundle);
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
        // getArguments() is dereferenced without a null check, so the fragment must be created
        // through newInstance.
        String albumName = getArguments().getString(ALBUM_NAME_KEY);
        long albumId = getArguments().getLong(ALBUM_ID_KEY);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(albumName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // Back pops the activity back stack, undoing the transaction that replaced content_layout
        // with this screen.
        toolbar.setNavigationOnClickListener(
                v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(menuItem ->
        {
            // Search swaps the whole activity content for SearchFragment and records it on the
            // back stack, so back returns to this album. True marks the click as handled.
            if (menuItem.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (menuItem.getItemId() == R.id.action_shuffle) {
                // Shuffle runs only if the child list is attached, and the instanceof test also
                // filters out a null lookup. The click then falls through to return false either
                // way.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).shuffleAll();
                }
            }
            return false;
        });

        // The list is added with the child fragment manager, so it is created and destroyed along
        // with this fragment. replace keeps a single list in the container even when the view is
        // rebuilt.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, SongListFragment.newInstance(5, albumName, albumId));
        transaction.commit();
    }

    /**
     * delete=true removes the song from the child list and false replaces it there. Nothing
     * happens until the child fragment is attached.
     */
    public void updateSong(Song song, boolean delete) {
        // The lookup returns whatever fragment the transaction in onViewCreated placed in
        // layout_list_song, or null before that commit has run.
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
