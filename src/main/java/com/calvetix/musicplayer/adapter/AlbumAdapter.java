/*
 * Binds a list of Album objects to RecyclerView rows inflated from item_album, filling each row's
 * name, artist and cover image, and reports taps to an optional ItemClickListener by adapter
 * position. RecyclerView calls onCreateViewHolder to inflate a row and wrap its views in a holder,
 * then onBindViewHolder to fill it for a position. getItemCount limits those positions to the
 * list's size.
 */
package com.calvetix.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.util.MediaUtils;

import java.util.List;

/**
 * Each row shows one album: its art, name and artist.
 */
public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private Context context;
    /**
     * The caller's list itself is kept, not a copy, so a change to it shows only after the caller
     * notifies this adapter.
     */
    private List<Album> albums;
    private ItemClickListener itemActionListener;

    class AlbumViewHolder extends RecyclerView.ViewHolder {
        View container;
        ImageView thumbnailView;
        TextView nameView;
        TextView artistView;

        AlbumViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_album);
            thumbnailView = itemView.findViewById(R.id.album_thumbnail);
            nameView = itemView.findViewById(R.id.album_name);
            artistView = itemView.findViewById(R.id.album_artist);
        }
    }

    public AlbumAdapter(Context context, List<Album> albums, ItemClickListener listener) {
        this.context = context;
        this.albums = albums;
        itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull AlbumViewHolder holder, int position) {
        Album album = albums.get(position);
        holder.nameView.setText(album.getName());
        holder.artistView.setText(album.getArtist());
        // Glide loads the cover by album id in the background, and on a reused row it drops any
        // load still pending for the album shown before.
        Glide.with(context).load(MediaUtils.getAlbumArtUri(album.getId())).into(holder.thumbnailView);
        holder.container.setOnClickListener(v -> {
            if (itemActionListener != null) {
                // The position is read when the tap happens, not when the row is bound, so it
                // stays right after rows above it move.
                itemActionListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public AlbumViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_album, parent, false);
        return new AlbumViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return albums.size();
    }
}
