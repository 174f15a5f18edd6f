/*
 * Lists the albums on the device and lets the user open one or shuffle-play its songs. The class
 * fills BaseSongFragment's hooks: initViews builds the list and its touch handling, querySongs
 * fills albums, and onLoadStart and onSongsLoaded switch between the loading view, the list and
 * the empty text. A tap opens AlbumDetailFragment for that row. A long press stores
 * selectedPosition and shows an ActionDialogFragment. loadSelectedSongs and shuffleSongs both read
 * the album at selectedPosition, so they act on the last long-pressed row. The rename and delete
 * callbacks have empty bodies.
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
import com.calvetix.musicplayer.adapter.AlbumAdapter;
import com.calvetix.musicplayer.listener.RecyclerItemClickListener;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.util.MediaUtils;

import java.util.ArrayList;
import java.util.List;

public class AlbumListFragment extends BaseSongFragment implements ActionDialogFragment.ActionListener {
    private RecyclerView recyclerView;
    private TextView emptyText;
    private AlbumAdapter adapter;
    /**
     * The adapter holds this same list object, so new albums become visible by mutating it in
     * place and then notifying the adapter.
     */
    private List<Album> albums;
    /**
     * Index into albums of the last long-pressed row; it is 0 until the first long press.
     */
    private int selectedPosition;
    private View loadingLayout;

    public static AlbumListFragment newInstance() {
        return new AlbumListFragment();
    }

    /**
     * Only redraws rows from the current albums list; it does not query the media store again.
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
        // Appends without clearing; initViews is the place where albums starts out as a fresh
        // empty list.
        albums.addAll(MediaUtils.getAlbums(getActivity()));
    }

    @Override
    public void onRenameClicked() {

    }

    @Override
    public void onDeleteClicked() {

    }

    @Override
    protected void loadSelectedSongs() {
        // songs is cleared first so only the chosen album's tracks remain. The selection is the
        // ALBUM_ID column name, " = ", and the numeric id; for example, id 42 gives "album_id =
        // 42".
        songs.clear();
        songs.addAll(MediaUtils.querySongsBySelection(getActivity(), MediaStore.Audio.Media.ALBUM_ID + " = " + albums.get(selectedPosition).getId()));
    }

    @Override
    protected void onSongsLoaded() {
        loadingLayout.setVisibility(View.GONE);
        // The empty state is decided by the album list, not by songs.
        if (albums.isEmpty()) {
            emptyText.setText(R.string.no_have_album);
            emptyText.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onLoadStart() {
        // Hides both the empty text and the list so that only the loading view shows while the
        // query runs.
        emptyText.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    @Override
    protected void shuffleSongs() {
        // Shuffles the songs loaded by loadSelectedSongs. 5 identifies the source as an album,
        // matching AlbumDetailFragment.
        MediaUtils.shufflePlay(getActivity(), songs, albums.get(selectedPosition).getId(), 5);
        // show an ad on roughly every other call
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }

    @Override
    protected void initViews(View rootView) {
        // A new list is created here and handed to the adapter, so querySongs and the adapter
        // share this exact instance.
        albums = new ArrayList<>();
        adapter = new AlbumAdapter(getActivity(), albums, null);
        recyclerView = rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        // One touch listener handles both gestures: a tap opens the album, and a long press
        // selects it for the action dialog.
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        openAlbum(position);
                    }

                    @Override
                    public void onItemLongClick(View view, int position) {
                        selectedPosition = position;
                        // Passes this fragment, which implements
                        // ActionDialogFragment.ActionListener, as the dialog's listener. The
                        // dialog is shown in the activity's fragment manager.
                        ActionDialogFragment.newInstance(AlbumListFragment.this).show(requireActivity().getSupportFragmentManager(), null);
                    }
                }));

        emptyText = rootView.findViewById(R.id.text_no_item);
        loadingLayout = rootView.findViewById(R.id.loading_layout);
    }

    /**
     * Replaces the main content with the album's detail screen and adds the transaction to the
     * back stack; the detail toolbar's back button pops it.
     */
    private void openAlbum(int position) {
        long albumId = albums.get(position).getId();
        String albumName = albums.get(position).getName();
        FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.content_layout, AlbumDetailFragment.newInstance(albumId, albumName));
        transaction.addToBackStack(null);
        transaction.commit();
        // show an ad on roughly every other call
        if (System.currentTimeMillis() % 2 == 0) {
            ((MainActivity) requireActivity()).showInterstitialAd();
        }
    }
}
