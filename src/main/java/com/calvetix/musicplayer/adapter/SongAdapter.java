/*
 * Binds a list of songs to RecyclerView rows and puts a native ad in every seventh row, starting
 * at position 1. It also marks the song now playing with a wave bar. onCreateViewHolder picks the
 * ad layout or the plain song layout from getItemViewType. onBindViewHolder fills the song views
 * on both kinds of row, and fills the ad through bindAdView when ads are loaded and the ad-free
 * flag is off. The playing id it last bound is kept in playingSongId, so notifyPlayingChanged can
 * redraw that old row together with the new one. Taps on the more button and on the row go to two
 * separate listeners, each given the row's current adapter position.
 */
package com.calvetix.musicplayer.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bsoft.core.AdManager;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.MyApplication;
import com.calvetix.musicplayer.listener.ItemClickListener;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.view.WaveBar;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.List;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {

    /**
     * View type constants returned by getItemViewType and checked in onCreateViewHolder. The ad
     * type only decides which layout is inflated; the row still stands for the song at that
     * position.
     */
    private static final int VIEW_TYPE_SONG = 0;
    private static final int VIEW_TYPE_AD = 1;

    /**
     * Holds the views of one song row. The lookups run once per inflated view and are reused each
     * time the row is recycled.
     */
    class SongViewHolder extends RecyclerView.ViewHolder {
        View songContainer;
        View moreButton;
        TextView titleView;
        TextView artistView;
        WaveBar waveBar;
        ImageView thumbnailView;
        View backgroundView;

        SongViewHolder(View itemView) {
            super(itemView);
            songContainer = itemView.findViewById(R.id.item_song);
            moreButton = itemView.findViewById(R.id.more_action);
            titleView = itemView.findViewById(R.id.song_title);
            artistView = itemView.findViewById(R.id.song_artist);
            waveBar = itemView.findViewById(R.id.ic_selected);
            thumbnailView = itemView.findViewById(R.id.song_thumbnail);
            backgroundView = itemView.findViewById(R.id.song_background);
        }
    }

    /**
     * Extends the song holder, so the ad layout is expected to carry the song row views as well.
     * onBindViewHolder fills the title, artist, wave bar and thumbnail on ad rows too.
     */
    class AdViewHolder extends SongViewHolder {
        UnifiedNativeAdView adView;

        AdViewHolder(View itemView) {
            super(itemView);
            adView = itemView.findViewById(R.id.ad_view);
        }
    }

    private Context context;
    private List<Song> songs;
    /**
     * Native ads taken from the AdManager singleton once, in the constructor. Ad rows cycle
     * through them by position.
     */
    private List<UnifiedNativeAd> ads;
    /**
     * Id of the playing song as seen at its last bind, starting at 0. notifyPlayingChanged reads
     * it to find the row to redraw.
     */
    private long playingSongId = 0L;
    /**
     * Set through setOnSongClickListener and may stay null. The more button checks for null before
     * calling it.
     */
    private OnSongClickListener listener;

    private ItemClickListener itemActionListener;

    public SongAdapter(Context ctx, List<Song> songs, ItemClickListener itemActionListener) {
        this.context = ctx;
        this.songs = songs;
        this.itemActionListener = itemActionListener;
        ads = AdManager.getInstance().getNativeAds();
    }

    @Override
    public void onBindViewHolder(@NonNull final SongViewHolder holder, final int position) {
        // An ad row gets an ad only when at least one ad is loaded. With an empty list the ad view
        // is left as the layout made it, and the modulo below never runs with a zero size.
        if (getItemViewType(position) == VIEW_TYPE_AD && !ads.isEmpty()) {
            if (MyApplication.adFreeActive) {
                ((AdViewHolder) holder).adView.setVisibility(View.GONE);
            } else {
                // Ads repeat by position: with 3 ads, position 1 takes ad 1, position 8 takes ad 2
                // and position 15 takes ad 0.
                UnifiedNativeAd ad = ads.get(position % ads.size());
                bindAdView(ad, ((AdViewHolder) holder).adView);
            }
        }

        // The song at this position is bound on every row, ad rows included, because positions map
        // one to one onto songs.
        final Song song = songs.get(position);
        holder.titleView.setText(song.getTitle());
        holder.artistView.setText(song.getArtist());
        // The playing row is found by matching the song id against PlaybackState.currentSongId, and
        // that id is remembered so the row can be refreshed when playback moves on.
        if (song.getId() == PlaybackState.currentSongId) {
            playingSongId = song.getId();
            // A paused song keeps its wave bar visible but not animating.
            holder.waveBar.setPlaying(!PlaybackState.isPaused);
            holder.waveBar.setVisibility(View.VISIBLE);
        } else {
            // The bar is reset here because a recycled holder may have shown the playing song
            // before.
            holder.waveBar.setPlaying(false);
            holder.waveBar.setVisibility(View.GONE);
        }
        // The holder is tagged with the art it now waits for, so a load started for an earlier
        // position of a recycled row leaves the row alone.
        final String artUri = MediaUtils.getAlbumArtUri(song.getAlbumId()).toString();
        holder.thumbnailView.setTag(artUri);
        ImageLoader.getInstance().loadImage(artUri, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                if (!artUri.equals(holder.thumbnailView.getTag())) return;
                // The thumbnail is shown again on success because an earlier failed load on this
                // holder may have hidden it.
                holder.thumbnailView.setVisibility(View.VISIBLE);
                holder.thumbnailView.setImageBitmap(bitmap);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (!artUri.equals(holder.thumbnailView.getTag())) return;
                holder.thumbnailView.setVisibility(View.GONE);
            }
        });
        // getAdapterPosition is read at tap time rather than capturing position, so it stays right
        // after items move. It can be RecyclerView.NO_POSITION while the row is being removed.
        holder.moreButton.setOnClickListener(v -> {
            if (listener != null) listener.onSongClick(holder.getAdapterPosition());
        });

        holder.songContainer.setOnClickListener(v -> {
            if (itemActionListener != null)
                itemActionListener.onItemClick(holder.getAdapterPosition());
        });

    }

    /**
     * Redraws the old playing row and the row at pos. The old row is found by a linear search for
     * playingSongId, so if no song carries that id only pos is refreshed. When pos is rebound and
     * PlaybackState points at its song, that id becomes the new playingSongId.
     */
    public void notifyPlayingChanged(final int pos) {
        // refresh the row that was playing before
        for (int i = 0; i < songs.size(); i++) {
            if (songs.get(i).getId() == playingSongId) {
                notifyItemChanged(i);
                break;
            }
        }

        notifyItemChanged(pos);
    }

    // Rows at position 1, 8, 15, ... use the layout with a native ad
    @Override
    public int getItemViewType(int position) {
        return (position % 7 == 1) ? VIEW_TYPE_AD : VIEW_TYPE_SONG;
    }

    @NonNull
    @Override
    public SongViewHolder onCreateViewHolder(@NonNull ViewGroup parent, final int viewType) {
        // Ad rows inflate item_song_ads wrapped in an AdViewHolder, which is what lets
        // onBindViewHolder cast the holder for that view type.
        if (viewType == VIEW_TYPE_AD) {
            View adLayout = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_ads, parent, false);
            return new AdViewHolder(adLayout);
        }

        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_vertical, parent, false);
        return new SongViewHolder(listItem);
    }

    @Override
    public int getItemCount() {
        // The count equals the number of songs; ad rows take no extra positions.
        return songs.size();
    }

    public void setOnSongClickListener(OnSongClickListener listener) {
        this.listener = listener;
    }


    /**
     * Shows the ad view and wires its asset views before handing the ad over. The view is reused
     * across recycles, so each optional asset is explicitly shown or hidden on every call.
     */
    private void bindAdView(UnifiedNativeAd nativeAd,
                            UnifiedNativeAdView adView) {
        adView.setVisibility(View.VISIBLE);

        // Set the ad asset views.
        adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
        adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
        adView.setIconView(adView.findViewById(R.id.ad_icon));
        adView.setStarRatingView(adView.findViewById(R.id.ad_stars));
        adView.setAdvertiserView(adView.findViewById(R.id.ad_advertiser));

        ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());
        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());

        // The icon, rating and advertiser may be missing, so check before showing them.
        NativeAd.Image adIcon = nativeAd.getIcon();
        if (adIcon == null) {
            // INVISIBLE keeps the icon's space, so the layout does not shift when an ad has no
            // icon.
            adView.getIconView().setVisibility(View.INVISIBLE);
        } else {
            ((ImageView) adView.getIconView()).setImageDrawable(adIcon.getDrawable());
            adView.getIconView().setVisibility(View.VISIBLE);
        }

        // Rating and advertiser share one slot. With a rating, the stars show and the advertiser
        // is hidden. Without one, the advertiser text shows if present and is otherwise made
        // invisible.
        if (nativeAd.getStarRating() == null) {
            adView.getStarRatingView().setVisibility(View.GONE);
            if (nativeAd.getAdvertiser() == null) {
                adView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) adView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                adView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        } else {
            ((RatingBar) adView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
            adView.getStarRatingView().setVisibility(View.VISIBLE);
            adView.getAdvertiserView().setVisibility(View.GONE);
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd);
    }

    /**
     * Receives the adapter position of the row whose more button was tapped.
     */
    public interface OnSongClickListener {
        void onSongClick(int pos);
    }
}
