/*
 * Shows the songs of one artist under a toolbar titled with the artist name. newInstance stores
 * the artist id and name as fragment arguments, and onViewCreated reads them, sets up the back,
 * search and shuffle toolbar actions, and embeds a SongListFragment in layout_list_song via the
 * child fragment manager. SongListFragment.newInstance receives 4 together with the name and id.
 * The shuffle action and updateSong find that child by its container id, so they do nothing before
 * the child is attached.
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

public class ArtistDetailFragment extends Fragment {
    private static final String ARTIST_ID_KEY = "artistId";
    private static final String ARTIST_NAME_KEY = "artistName";

    /**
     * Keeping the id and name in the argument Bundle lets the framework restore them when it
     * recreates this fragment.
     */
    public static ArtistDetailFragment newInstance(long artistId, String artistName) {
        ArtistDetailFragment detailFragment = new ArtistDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putLong(ARTIST_ID_KEY, artistId);
        bundle.putString(ARTIST_NAME_KEY, artistName);
        detailFragment.setArguments(bundle);
        return detailFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() is used without a null check, which relies on the fragment having been
        // built by newInstance.
        String artistName = getArguments().getString(ARTIST_NAME_KEY);
        long artistId = getArguments().getLong(ARTIST_ID_KEY);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitle(artistName);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // The navigation icon pops the activity back stack, returning to the screen that opened
        // this one.
        toolbar.setNavigationOnClickListener(
                v -> requireActivity().getSupportFragmentManager().popBackStack());
        toolbar.inflateMenu(R.menu.menu_detail);
        toolbar.setOnMenuItemClickListener(menuItem ->
        {
            // Search replaces content_layout with SearchFragment and adds it to the back stack;
            // returning true consumes the click.
            if (menuItem.getItemId() == R.id.action_search) {
                FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_layout, SearchFragment.newInstance());
                transaction.addToBackStack(null);
                transaction.commit();
                return true;
            } else if (menuItem.getItemId() == R.id.action_shuffle) {
                // Shuffle is forwarded only when the child is a SongListFragment, and instanceof
                // is false for a null lookup. The method then returns false for this item as well.
                Fragment fragment = getChildFragmentManager().findFragmentById(R.id.layout_list_song);
                if (fragment instanceof SongListFragment) {
                    ((SongListFragment) fragment).shuffleAll();
                }
            }
            return false;
        });

        // The child fragment manager ties the song list to this fragment's lifecycle; replace
        // prevents a second list from stacking in the container.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.layout_list_song, SongListFragment.newInstance(4, artistName, artistId));
        transaction.commit();
    }

    /**
     * delete=true removes the song from the child list and false replaces it there. Nothing
     * happens until the child fragment is attached.
     */
    public void updateSong(Song song, boolean delete) {
        // Null until the child transaction from onViewCreated has executed, in which case nothing
        // is updated.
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
