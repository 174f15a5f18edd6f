/*
 * Lists the artists on the device and lets the user open one or shuffle-play their songs. Through
 * BaseSongFragment's hooks, initViews builds the list and its gestures, querySongs fills artists,
 * and onLoadStart and onSongsLoaded toggle the loading view, the list and the empty text. A tap
 * opens ArtistDetailFragment, and a long press remembers selectedPosition and opens an
 * ActionDialogFragment. loadSelectedSongs and shuffleSongs use the artist at selectedPosition,
 * which is the last long-pressed row. The rename and delete callbacks have empty bodies.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.ArtistAdapter;
import com.calvetix.musicplayer.listener.RecyclerItemClickListener;
import com.calvetix.musicplayer.model.Artist;
import com.calvetix.musicplayer.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class ArtistListFragment extends BaseSongFragment {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ArtistAdapter adapter;
    /**
     * Row index of the last long press into artists; 0 before any long press.
     */
    private int selectedPosition;
    /**
     * This initial list is replaced in initViews by a new one that is shared with the adapter.
     */
    private List<Artist> artists = new ArrayList<>();
    private View loadingLayout;

    public static ArtistListFragment newInstance() {
        return new ArtistListFragment();
    }

    /**
     * Redraws from the current artists list without querying again.
     */
    public void refresh() {
        adapter.notifyDataSetChanged();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void querySongs() {
        // Adds to artists without clearing; the list starts empty because initViews rebuilds it.
        artists.addAll(MediaUtils.getArtists(getActivity()));
    }

    @Override
    protected void loadSelectedSongs() {
        // Clearing first leaves only the chosen artist's songs. The selection is the ARTIST_ID
        // column, " = ", and the id; for example, id 7 gives "artist_id = 7".
        songs.clear();
        songs.addAll(MediaUtils.querySongsBySelection(getActivity(), MediaStore.Audio.Media.ARTIST_ID + " = " + artists.get(selectedPosition).getId()));
    }

    @Override
    protected void onSongsLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // Whether to show the empty message depends on artists, not on songs.
        if (artists.isEmpty()) {
            emptyText.setText(R.string.no_have_artist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoadStart() {
        // During loading only the loading view is shown; the empty text and the list are both
        // hidden.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void shuffleSongs() {
        // Shuffles the songs loaded by loadSelectedSongs. 4 identifies the source as an artist,
        // matching ArtistDetailFragment.
        MediaUtils.shufflePlay(getActivity(), songs, artists.get(selectedPosition).getId(), 4);
        // show an ad on roughly every other call
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    protected void initViews(View rootView) {
        // Creates the list the adapter and querySongs share; from here on it must be changed in
        // place for the adapter to see new items.
        artists = new ArrayList<>();
        adapter = new ArtistAdapter(getActivity(), artists, null);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // Taps and long presses come through the same listener: a tap opens the artist, and a long
        // press selects it for the action dialog.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openArtist(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        selectedPosition = position;
                        // This fragment is passed as the dialog's listener, and the dialog is
                        // shown in the activity's fragment manager.
                        ActionDialogFragment.newInstance(ArtistListFragment.this).show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));

        emptyText = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    /**
     * Swaps the main content for the artist's detail screen and records the change on the back
     * stack so the detail toolbar can pop it.
     */
    private void openArtist(int position) {
        long artistId = artists.get(position).getId();
        String artistName = artists.get(position).getName();
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, ArtistDetailFragment.newInstance(artistId, artistName));
        transaction.addToBackStack(null);
        transaction.commit();
        // show an ad on roughly every other call
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    public void onRenameClicked() {

    }

    @Override
    public void onDeleteClicked() {

    }
}
