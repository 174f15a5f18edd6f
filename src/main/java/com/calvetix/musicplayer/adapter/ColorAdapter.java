/*
 * Shows each colour of a resource integer array as a tappable swatch in a RecyclerView and reports
 * the tapped index to an optional ItemClickListener. The array is read once in the constructor,
 * and both getItemCount and onBindViewHolder index that same array.
 */
package com.calvetix.musicplayer.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.listener.ItemClickListener;

/**
 * A grid of swatches, one for each colour of R.array.listColors; a tap reports the colour's
 * position in that array.
 */
public class ColorAdapter extends RecyclerView.Adapter<ColorAdapter.ColorViewHolder> {
    private int[] colors;
    private ItemClickListener itemActionListener;

    class ColorViewHolder extends RecyclerView.ViewHolder {
        View swatch;

        ColorViewHolder(View itemView) {
            super(itemView);
            swatch = itemView.findViewById(R.id.color_swatch);
        }
    }

    public ColorAdapter(Context context, ItemClickListener listener) {
        // Read once here, so the number and order of swatches stay fixed for the adapter's life.
        // Position 3 binds colors[3].
        colors = context.getResources().getIntArray(R.array.listColors);
        itemActionListener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull ColorViewHolder holder, int position) {
        // The colour is set on every bind because a recycled swatch keeps the last colour it
        // showed.
        holder.swatch.setBackgroundColor(colors[position]);
        holder.swatch.setOnClickListener(v -> {
            if (itemActionListener != null) {
                itemActionListener.onItemClick(holder.getAdapterPosition());
            }
        });
    }

    @NonNull
    @Override
    public ColorViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color, parent, false);
        return new ColorViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return colors.length;
    }
}
