/*
 * Binds a list of Artist objects to rows inflated from item_artist, showing each name and a
 * pluralized song count, and forwards row taps as adapter positions to an optional
 * ItemClickListener. Holders are made in onCreateViewHolder and refilled in onBindViewHolder as
 * rows scroll. getItemCount is the size of the list.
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
import com.calvetix.musicplayer.model.Artist;

import java.util.List;

/**
 * Each row shows one artist: the name and the number of songs.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {
    private Context context;
    /**
     * Held by reference, so the caller must notify the adapter after changing it.
     */
    private List<Artist> artists;
    private ItemClickListener itemActionListener;

    class ArtistViewHolder extends RecyclerView.ViewHolder {
        View container;
        TextView nameView;
        TextView songCountView;

        ArtistViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.item_artist);
            nameView = itemView.findViewById(R.id.artist_name);
            songCountView = itemView.findViewById(R.id.artist_song_count);
        }
    }

    public ArtistAdapter(Context context, List<Artist> artists, ItemClickListener listener) {
        this.context = context;
        this.artists = artists;
        itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ArtistViewHolder holder, int position) {
        Artist artist = artists.get(position);
        holder.nameView.setText(artist.getName());
        // The song count both picks the plural form and is the number written into it, so counts
        // of 1 and 12 can take different wordings.
        holder.songCountView.setText(context.getResources().getQuantityString(
                R.plurals.song_count, artist.getNumberOfSongs(), artist.getNumberOfSongs()));
        holder.container.setOnClickListener(v -> {
            if (itemActionListener != null) {
                // Reading the position at tap time keeps it right after rows have moved since
                // binding.
                itemActionListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public ArtistViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new ArtistViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }
}
