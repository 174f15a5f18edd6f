/*
 * Lists the device's playlists in a RecyclerView and lets the user open, rename or delete them.
 * initViews creates the playlists list and hands that same object to the adapter, so querySongs
 * refills it in place and notifyDataSetChanged shows the new contents without building a new
 * adapter. A long press stores the row in selectedIndex and opens the action dialog, and the
 * rename, delete, song-loading and shuffle methods then read the playlist at that index.
 * onLoadStart and onSongsLoaded switch between the loading view, the empty message and the list.
 */
package com.calvetix.musicplayer.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.adapter.PlaylistAdapter;
import com.calvetix.musicplayer.listener.RecyclerItemClickListener;
import com.calvetix.musicplayer.model.Playlist;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class PlaylistListFragment extends BaseSongFragment {

    private List<Playlist> playlists;
    private PlaylistAdapter playlistAdapter;
    private RecyclerView playlistView;
    private TextView emptyText;
    private View loadingView;
    /**
     * Row that was last long-pressed, set just before the action dialog opens; rename, delete,
     * loadSelectedSongs and shuffleSongs read it, so they act on the playlist chosen at that
     * moment.
     */
    private int selectedIndex;

    public static PlaylistListFragment newInstance() {
        return new PlaylistListFragment();
    }

    /**
     * Needs initViews to have run first, because playlistAdapter stays null until then.
     */
    public void refreshAdapter() {
        playlistAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRenameClicked() {
        DialogUtils.showInputDialog(getActivity(),
                getString(R.string.rename),
                getString(R.string.msg_song_title_empty),
                newName -> {
                    // The new name is compared case-sensitively with every playlist, including the
                    // selected one, so renaming a playlist to its current name also shows the
                    // "exists" toast and stops.
                    for (Playlist playlist : playlists) {
                        if (playlist.getName().equals(newName)) {
                            ToastUtils.show(getActivity(), R.string.playlist_exist, Toast.LENGTH_SHORT);
                            return;
                        }
                    }
                    // A count above zero counts as success; otherwise the in-memory name is left
                    // unchanged, so the list still matches what is stored.
                    int count = MediaUtils.renamePlaylist(getActivity(), playlists.get(selectedIndex).getId(), newName);
                    if (count > 0) {
                        playlists.get(selectedIndex).setName(newName);
                        playlistAdapter.notifyDataSetChanged();
                        ToastUtils.show(getActivity(), getString(R.string.msg_rename_playlist_success), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.show(getActivity(), getString(R.string.msg_rename_playlist_failed), Toast.LENGTH_SHORT);
                    }
                });
    }

    @Override
    public void onDeleteClicked() {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.delete),
                getString(R.string.msg_confirm_delete_playlist), () -> {
                    // The row is removed only after the delete reports at least one row, which
                    // keeps list positions aligned with stored playlists.
                    int count = MediaUtils.deletePlaylist(getActivity(), playlists.get(selectedIndex).getId());
                    if (count > 0) {
                        playlists.remove(selectedIndex);
                        playlistAdapter.notifyDataSetChanged();
                        ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_success), Toast.LENGTH_SHORT);
                    } else {
                        ToastUtils.show(getActivity(), getString(R.string.msg_delete_playlist_failed), Toast.LENGTH_SHORT);
                    }
                });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playlists, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void querySongs() {
        // Cleared and refilled rather than reassigned, because the adapter holds a reference to
        // this same list object from initViews.
        playlists.clear();
        playlists.addAll(MediaUtils.getAllPlaylists(getActivity()));
    }

    @Override
    protected void loadSelectedSongs() {
        // songs is inherited; it is replaced with the tracks of the playlist at selectedIndex.
        songs.clear();
        songs.addAll(MediaUtils.getPlaylistSongs(getActivity(), playlists.get(selectedIndex).getId()));
    }

    @Override
    protected void onSongsLoaded() {
        loadingView.setVisibility(View.GONE);
        // With no playlists, the list stays hidden, since onLoadStart hid it, and only the empty
        // message is shown.
        if (playlists.isEmpty()) {
            emptyText.setText(R.string.no_have_playlist);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            playlistView.setVisibility(View.VISIBLE);
            playlistAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoadStart() {
        emptyText.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);
        playlistView.setVisibility(View.GONE);
    }

    @Override
    protected void shuffleSongs() {
        // Shuffles the inherited songs list and passes along the selected playlist's id.
        MediaUtils.shufflePlay(getActivity(), songs, playlists.get(selectedIndex).getId(), 3);

        // Show an interstitial ad on roughly half of the calls
        // Gates the ad on the parity of the clock in milliseconds, so about half of the calls show
        // an ad.
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    protected void initViews(View view) {
        playlists = new ArrayList<>();
        // The adapter gets the same list object that querySongs later refills.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, 1, null);
        playlistView = view.findViewById(R.id.recycler_view);
        playlistView.setLayoutManager(new LinearLayoutManager(getActivity()));
        playlistView.setAdapter(playlistAdapter);
        playlistView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), playlistView,
                new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int pos) {
                        openPlaylist(pos);
                    }

                    @Override
                    public void onItemLongClick(View view, int pos) {
                        // The position is stored before the dialog opens, because the dialog is
                        // given this fragment and the rename and delete callbacks read
                        // selectedIndex.
                        selectedIndex = pos;
                        ActionDialogFragment.newInstance(
                                true, PlaylistListFragment.this)
                                .show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));
        emptyText = view.findViewById(R.id.text_no_item);
        loadingView = view.findViewById(R.id.loading_layout);
    }

    private void openPlaylist(int position) {
        long id = playlists.get(position).getId();
        String name = playlists.get(position).getName();
        // Replaces the content area with the playlist's detail screen and puts the change on the
        // back stack, so Back returns to this list.
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, PlaylistDetailFragment.newInstance(id, name));
        transaction.addToBackStack(null);
        transaction.commit();

        // Show an interstitial ad on roughly half of the calls
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }
}
