/*
 * Shows the now-playing artwork on a rotating background, with a native ad slot below it. Views
 * are bound once in onViewCreated, which also loads the current song's album art from the shared
 * PlaybackState and starts the ad load. onResume then starts or stops the spin to match
 * PlaybackState.isPaused. Other code can push a new bitmap through setThumbnail, reload the art
 * through refreshThumbnail, or toggle the spin through setPaused. A music icon takes the artwork's
 * place whenever no bitmap is available.
 */
package com.calvetix.musicplayer.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bsoft.core.NativeAdHelper;
import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.MyApplication;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.view.CircleImageView;
import com.calvetix.musicplayer.view.CircularSeekBar;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PlaybackFragment extends Fragment implements CircularSeekBar.SeekBarListener {

    /**
     * Holds the album art; set to GONE when there is none.
     */
    private CircleImageView thumbnail;
    /**
     * The view the rotate animation is applied to and cleared from.
     */
    private View backgroundView;
    private Animation rotateAnimation;
    /**
     * Placeholder icon shown instead of the artwork when no bitmap loads.
     */
    private View musicIconView;
    private FrameLayout adContainer;

    public static PlaybackFragment newInstance() {
        return new PlaybackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_playback, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A paused player stops the spin and a playing one starts it.
        setPaused(PlaybackState.isPaused);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindViews(view);
    }

    /**
     * Shows or hides the ad slot from the app-wide ad-free flag. It reads adContainer, so the
     * views must already be bound.
     */
    public void updateAdVisibility() {
        if (MyApplication.adFreeActive) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    private void bindViews(View view) {
        thumbnail = view.findViewById(R.id.song_thumb);
        // Loaded once per view; setPaused reuses this same Animation instance on every start.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate);

        backgroundView = view.findViewById(R.id.song_background);
        musicIconView = view.findViewById(R.id.ic_music);
        adContainer = view.findViewById(R.id.native_ad_holder);

        // Runs before onResume, so the thumbnail is set before the first setPaused call touches
        // backgroundView.
        refreshThumbnail();
    }

    void refreshThumbnail() {
        // Acts only when currentIndex points inside the shared song list, for example index 2 in a
        // list of three songs. Otherwise the current artwork is left unchanged.
        if (PlaybackState.currentIndex >= 0 && PlaybackState.songs.size() > 0
                && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            Song currentSong = PlaybackState.songs.get(PlaybackState.currentIndex);

            long songId = currentSong.getAlbumId();

            // Clears the old bitmap first. loadImageSync blocks the calling thread until the album
            // art URI is decoded, or returns null when it cannot be.
            thumbnail.setImageBitmap(null);
            Bitmap thumbBitmap = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(songId).toString());
            if (thumbBitmap != null) {
                musicIconView.setVisibility(View.INVISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageBitmap(thumbBitmap);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            }
        }
        // The ad is loaded on every call, including when no valid song was found.
        loadNativeAd();
    }

    /**
     * Builds a native ad into adContainer using the layout and unit id from resources, then sets
     * the slot's visibility from the ad-free flag.
     */
    private void loadNativeAd() {
        new NativeAdHelper.Builder(requireContext())
                .setAdContainer(adContainer)
                .setLayoutRes(R.layout.layout_native_ad)
                .setAdUnitId(getString(R.string.native_ad_id))
                .build()
                .load();
        if (MyApplication.adFreeActive) {
            adContainer.setVisibility(View.GONE);
        } else {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The circular seek bar callbacks take no action in this fragment.
     */
    @Override
    public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(CircularSeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(CircularSeekBar seekBar) {

    }

    /**
     * Uses the same artwork/placeholder switch as refreshThumbnail, but with a bitmap supplied by
     * the caller. Any exception, such as one thrown when the views are not yet bound, is printed
     * and swallowed.
     */
    void setThumbnail(Bitmap thumb) {
        try {
            thumbnail.setImageBitmap(null);
            if (thumb != null) {
                musicIconView.setVisibility(View.INVISIBLE);
                thumbnail.setVisibility(View.VISIBLE);
                thumbnail.setImageBitmap(thumb);
            } else {
                musicIconView.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Paused clears the animation, and playing starts it. Does nothing before the views are bound.
     */
    void setPaused(boolean paused) {
        if (backgroundView != null) {
            if (paused) {
                backgroundView.clearAnimation();
            } else {
                backgroundView.startAnimation(rotateAnimation);
            }
        }
    }
}
