/*
 * Shows a grid of wallpaper images given as resource ids. Each is loaded with Glide and
 * center-cropped into a cell sized from the screen width, and taps are reported by adapter
 * position to an item click listener.
 */
package com.calvetix.musicplayer.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.listener.ItemClickListener;

import java.util.List;

public class WallpaperAdapter extends RecyclerView.Adapter<WallpaperAdapter.WallpaperViewHolder> {
	/**
	 * Used both as the Glide context and, cast to Activity, to read the display size, so it must
	 * be an Activity.
	 */
	private Context context;
	private List<Integer> wallpapers;
	private ItemClickListener itemActionListener;

	class WallpaperViewHolder extends RecyclerView.ViewHolder {
		ImageView wallpaperImage;
		View container;

		WallpaperViewHolder(View v) {
			super(v);
			wallpaperImage = v.findViewById(R.id.iv_wallpaper);
			container = v.findViewById(R.id.item_wallpaper);
		}
	}

	public WallpaperAdapter(Context context, List<Integer> wallpapers, ItemClickListener listener) {
		this.context = context;
		itemActionListener = listener;
		this.wallpapers = wallpapers;
	}

	@Override
	public void onBindViewHolder(WallpaperViewHolder holder, int position) {
		// The display size is read again on every bind.
		Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// half the screen width, one and a half times as tall
		int width = size.x / 2;
		// A 1080-pixel-wide screen gives 540 by 810. The cast truncates any fraction, so a width
		// of 541 gives a height of 811.
		int height = (int) (width * 1.5);
		// The layout params are changed in place before the load, so the cell takes this size on
		// its next layout pass.
		holder.wallpaperImage.getLayoutParams().width = width;
		holder.wallpaperImage.getLayoutParams().height = height;
		Glide.with(context).load(wallpapers.get(position)).apply(new RequestOptions().centerCrop()).into(holder.wallpaperImage);
		// The position is read at tap time through getAdapterPosition, so it matches the list
		// after changes.
		holder.container.setOnClickListener(v -> {
			if (itemActionListener != null) {
				itemActionListener.onItemClick(holder.getAdapterPosition());
			}
		});
	}

	@NonNull
	@Override
	public WallpaperViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
		View v = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_wallpaper, parent, false);

		return new WallpaperViewHolder(v);
	}

	@Override
	public int getItemCount() {
		return wallpapers.size();
	}
}
