/*
 * Binds a list of Playlist objects to rows that show a name and a pluralized song count, and
 * reports taps by adapter position to an optional ItemClickListener. The type given to the
 * constructor fixes which row layout every holder inflates. One adapter instance therefore serves
 * either the playlist screen or the add-to-playlist dialog, never both.
 */
package com.calvetix.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Playlist;

import java.util.List;

/**
 * Each row shows one playlist: the name and the number of songs. Type 1 is the playlist list,
 * type 2 the rows of the add-to-playlist dialog.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder> {
    private static final int TYPE_LIST = 1;

    private Context context;
    private List<Playlist> playlists;
    /**
     * Only TYPE_LIST is tested: 1 picks item_playlist, and any other value, 2 included, picks
     * item_playlist_dialog.
     */
    private int type;
    private ItemClickListener itemActionListener;

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView nameView;
        TextView songCountView;

        PlaylistViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_playlist);
            nameView = itemView.findViewById(R.id.playlist_name);
            songCountView = itemView.findViewById(R.id.playlist_song_count);
        }
    }

    public PlaylistAdapter(Context context, List<Playlist> playlists, int type, ItemClickListener listener) {
        this.context = context;
        this.playlists = playlists;
        this.type = type;
        itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull PlaylistViewHolder holder, int position) {
        Playlist playlist = playlists.get(position);
        holder.nameView.setText(playlist.getName());
        // The count comes from the Playlist object, which has no setter for it, so a new number
        // shows only once a new object is bound. The count also picks the plural form.
        holder.songCountView.setText(context.getResources().getQuantityString(
                R.plurals.song_count, playlist.getSongCount(), playlist.getSongCount()));
        holder.container.setOnClickListener(v -> {
            if (itemActionListener != null) {
                itemActionListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public PlaylistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored. Both layouts must contain item_playlist, playlist_name and
        // playlist_song_count, because the holder looks up those ids and binding uses each of
        // them.
        int layout = type == TYPE_LIST ? R.layout.item_playlist : R.layout.item_playlist_dialog;
        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);
        return new PlaylistViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return playlists.size();
    }
}
