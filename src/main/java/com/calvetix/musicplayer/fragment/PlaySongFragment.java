/*
 * Drives the now-playing panel: a collapsed mini bar and a full player that crossfade as the
 * sliding panel moves, plus a two-page pager holding an album-art page and a queue page. Song data
 * and the playback flags (current index, shuffle, repeat, active) live in the shared static
 * PlaybackState, which this fragment reads to draw its views and writes when the user toggles
 * shuffle or repeat. Playback commands go out through PlaybackController or as numbered messages
 * on PlaybackService.commandHandler. The hosting MainActivity pushes changes back in by calling
 * the public update, refresh and panel methods. Favorites, repeat, shuffle and background choices
 * are kept in SharedPreferences.
 */
package com.calvetix.musicplayer.fragment;

import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.controller.PlaybackController;
import com.calvetix.musicplayer.model.Song;
import com.calvetix.musicplayer.receiver.MusicWidgetProvider;
import com.calvetix.musicplayer.service.PlaybackService;
import com.calvetix.musicplayer.util.AppLog;
import com.calvetix.musicplayer.util.AppUtils;
import com.calvetix.musicplayer.util.DialogUtils;
import com.calvetix.musicplayer.util.MediaUtils;
import com.calvetix.musicplayer.util.PlaybackState;
import com.calvetix.musicplayer.util.ToastUtils;
import com.calvetix.musicplayer.view.CircleImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import me.relex.circleindicator.CircleIndicator;

/**
 * Each button click in the layout comes through onClick, the song-position bar reports through the
 * SeekBar callbacks, and the add-to-playlist dialog reports back through the PlaylistListener
 * methods.
 */
public class PlaySongFragment extends Fragment implements
        View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        PlaylistDialogFragment.PlaylistListener {

    /**
     * Argument key written by newInstanceExpanded and read in onCreate.
     */
    private static final String KEY_PANEL_EXPANDED = "panelExpanded";

    // Constants
    private static final int PAGE_COUNT = 2;
    /**
     * Page positions, used both by PlayerPagerAdapter.getItem and by getFragmentAt to look up the
     * pages it created.
     */
    private static final int PAGE_ALBUM_ART = 0;
    private static final int PAGE_QUEUE = 1;

    /**
     * Assigned in onCreate; holds the favorites list, repeat and shuffle flags and the background
     * settings read here.
     */
    private SharedPreferences prefs;
    /**
     * Stays false unless the fragment was built by newInstanceExpanded; initViews uses it to
     * choose the starting alpha of the two layouts.
     */
    private boolean panelExpanded = false;
    private ImageView backgroundImage;
    private ImageView playPauseButton;
    private ImageView playbackPlayPauseButton;
    private TextView songTitle;
    private TextView playbackSongTitle;
    private TextView songArtist;
    private TextView playbackSongArtist;
    private CircleImageView playbackThumbnail;
    /**
     * The mini bar shown while the panel is collapsed; it is crossfaded against playSongLayout by
     * onPanelSlide and onPanelStateChanged.
     */
    private View playbackControlsLayout;
    private View playSongLayout;
    /**
     * The view that rotateAnimation is started on and cleared from in updatePlayPauseIcons.
     */
    private View songBackground;
    private ImageView shuffleButton;
    private ImageView repeatButton;
    private ImageView likeButton;
    private SeekBar durationSeekBar;
    private TextView currentDurationText;
    private TextView totalDurationText;
    private Animation rotateAnimation;
    /**
     * Song length in the units passed to updateProgress, stored so a seek-bar progress value can
     * be turned back into a position. It is 0 until the first updateProgress call.
     */
    private long songDuration = 0;

    // Update shuffle icon based on PlaybackState
    private void updateShuffleIcon() {
        if (PlaybackState.isShuffle) {
            shuffleButton.setImageResource(R.drawable.ic_shuffle);
        } else {
            shuffleButton.setImageResource(R.drawable.ic_no_shuffle);
        }
    }

    /**
     * Returns null while the fragment is detached or before the pager has created the queue page,
     * so every caller checks for null.
     */
    private SongListFragment2 getQueueFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getFragmentAt(PAGE_QUEUE);
        return fragment instanceof SongListFragment2 ? (SongListFragment2) fragment : null;
    }

    private PlaybackFragment getAlbumArtFragment() {
        if (!isAdded()) return null;
        Fragment fragment = getFragmentAt(PAGE_ALBUM_ART);
        return fragment instanceof PlaybackFragment ? (PlaybackFragment) fragment : null;
    }

    // Logic yêu thích khi bấm vào trái tim
    private void toggleFavorite() {
        // A negative or past-the-end index leaves the favorites and the icon untouched.
        if (PlaybackState.songs.size() > PlaybackState.currentIndex && PlaybackState.currentIndex >= 0) {

            // Stays true for both ways a song is added (empty list or append) and turns false only
            // on the removal branch.
            boolean enableFavorite = true;
            // Favorites are kept as one string of song ids, each one followed by a comma. The list
            // is tested with a comma in front, so a contains or replace matches a whole entry and
            // id 5 is not found inside "15,".
            String currentSong = PlaybackState.songs.get(PlaybackState.currentIndex).getId() + ",";

            //Lấy danh sách bài hát yêu thích đang có
            String favoriteSongList = prefs.getString("pref_list_favorites", "");

            //Nếu chưa thích bài nào cả
            if ("".equals(favoriteSongList)) {
                // With no favorites yet, the list becomes just this entry, for example "42,".
                favoriteSongList = currentSong;
            } else {
                //Nếu đã có trong danh sach -> Xóa khỏi danh sach (BỎ THÍCH)
                if (("," + favoriteSongList).contains("," + currentSong)) {
                    enableFavorite = false;
                    // This removes the whole entry "<id>," from the list. For example, with
                    // "3,7,17," and song 7, ",3,7,17," becomes ",3,17,", so the result is "3,17,".
                    favoriteSongList = ("," + favoriteSongList).replace("," + currentSong, ",").substring(1);
                } else {
                    // Appending keeps the trailing-comma form, for example "3,7," plus "9," gives
                    // "3,7,9,".
                    favoriteSongList += currentSong;
                }
            }

            if (enableFavorite) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
                ToastUtils.show(getActivity(), R.string.msg_add_to_favorites, Toast.LENGTH_SHORT);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
                ToastUtils.show(getActivity(), R.string.msg_remove_from_favorites, Toast.LENGTH_SHORT);
            }

            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a following updateFavoriteIcon already sees the new list.
            prefs.edit().putString("pref_list_favorites", favoriteSongList).apply();

            ((MainActivity) requireActivity()).onFavoritesChanged();
        }
    }

    public static PlaySongFragment newInstance() {
        return new PlaySongFragment();
    }

    /**
     * Builds a volume dialog whose seek bar maps one progress step to one step of the music stream
     * volume.
     */
    private void showVolumeDialog() {
        AudioManager audioManager = (AudioManager)
                requireActivity().getSystemService(Context.AUDIO_SERVICE);
        // The bar range is set to the stream's own step count, so progress values equal volume
        // steps.
        final int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        final int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Custom GUI for this dialog
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_change_volume, null);

        final SeekBar seekBarVolume = view.findViewById(R.id.seek_bar_volume);
        seekBarVolume.setMax(maxVolume);
        seekBarVolume.setProgress(currentVolume);
        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The last applied progress, kept in the listener so each change can be turned into a
            // count of single raise or lower steps.
            int lastVolume = currentVolume;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The change is applied one step at a time. For example, moving from 5 to 8 issues
                // three ADJUST_RAISE calls and moving from 8 to 6 issues two ADJUST_LOWER calls.
                // The flag keeps the system from playing a sound or vibrating on each step.
                if (progress > lastVolume) {
                    for (int i = 0; i < progress - lastVolume; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                } else {
                    for (int i = 0; i < lastVolume - progress; i++) {
                        audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                    }
                }
                // Updated after the steps so the next change is measured from the level just set.
                lastVolume = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // setProgress on the bar calls onProgressChanged, and that listener does not check
        // fromUser, so these buttons change the real volume by one step. The bounds check keeps
        // progress within 0 to maxVolume.
        view.findViewById(R.id.btn_volume_up).setOnClickListener(v -> {
            if (seekBarVolume.getProgress() < maxVolume) {
                seekBarVolume.setProgress(seekBarVolume.getProgress() + 1);
            }
        });

        view.findViewById(R.id.btn_volume_down).setOnClickListener(v -> {
            if (seekBarVolume.getProgress() > 0) {
                seekBarVolume.setProgress(seekBarVolume.getProgress() - 1);
            }
        });

        Dialog dialog = new AlertDialog.Builder(requireActivity(), R.style.AppCompatAlertDialogStyle)
                .setView(view)
                .create();

        // getWindow() can return null on a dialog, hence the check before the open and close
        // animation is set.
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations =
                    R.style.DialogAnimation;
        }

        dialog.show();
    }

    private void openEqualizer() {
        try {
            // Asks any installed audio-effect panel to open for the player's audio session, whose
            // id comes from MainActivity. If no activity handles the intent, the exception branch
            // logs it and shows a toast.
            Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
            intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION,
                    ((MainActivity) requireActivity()).getAudioSessionId());
            startActivityForResult(intent, 666);
        } catch (ActivityNotFoundException e) {
            AppLog.error(e.toString());
            ToastUtils.show(getActivity(), R.string.msg_not_support_default_equalizer,
                    Toast.LENGTH_SHORT);
        }
    }

    private void updateFavoriteIcon() {
        // Uses the same comma-prefixed whole-entry test as toggleFavorite. With no valid current
        // song the icon falls back to not liked.
        if (PlaybackState.currentIndex >= 0 && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            String currentSong = PlaybackState.songs.get(PlaybackState.currentIndex).getId() + ",";
            String favoriteSongList = prefs.getString("pref_list_favorites", "");
            if (("," + favoriteSongList).contains("," + currentSong)) {
                likeButton.setImageResource(R.drawable.ic_btn_like_enable);
            } else {
                likeButton.setImageResource(R.drawable.ic_btn_like);
            }
        } else {
            likeButton.setImageResource(R.drawable.ic_btn_like);
        }
    }

    /**
     * Applies the background chosen in preferences: a solid color when pref_use_wallpaper is set,
     * otherwise a wallpaper image.
     */
    private void updateWallpaper() {
        boolean useColor = prefs.getBoolean("pref_use_wallpaper", false);
        if (useColor) {
            backgroundImage.setImageBitmap(null);
            String colorCode = prefs.getString("pref_color_code", "");
            // An empty color code means the color comes from the listColors palette at the stored
            // position; otherwise the stored code is parsed with Color.parseColor.
            if ("".equals(colorCode)) {
                int[] colorArray = getResources().getIntArray(R.array.listColors);
                int colorPosition = prefs.getInt("pref_color_position", 0);
                backgroundImage.setBackgroundColor(colorArray[colorPosition]);
            } else {
                backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
            }
        } else {
            // A positive value is used as a drawable resource id, 0 selects the device wallpaper
            // through AppUtils, and the default -1 leaves the background unchanged.
            int currentWallpaper = prefs.getInt("pref_wallpaper", -1);
            if (currentWallpaper > 0) {
                Bitmap backgroundBitmap = BitmapFactory.decodeResource(getResources(), currentWallpaper);
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(backgroundBitmap);
            } else if (currentWallpaper == 0) {
                Bitmap wallpaper = AppUtils.getWallpaperBitmap(requireActivity());
                if (wallpaper != null) {
                    // The image is cleared first and then set. If the device wallpaper cannot be
                    // read, the current image stays.
                    backgroundImage.setImageBitmap(null);
                    backgroundImage.setImageBitmap(wallpaper);
                }
            }
        }
    }

    /**
     * The repeat button cycles through three states: off, then repeat all, then repeat one (both
     * flags true), then back to off. Repeat one is only ever set while isRepeatAll is already true,
     * and updateRepeatIcon relies on that.
     */
    private void toggleRepeat() {
        // The step from off to repeat all sends no command message; only the other two steps
        // notify the service.
        if (!PlaybackState.isRepeatAll) {
            PlaybackState.isRepeatAll = true;
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
            ToastUtils.show(getActivity(), R.string.msg_play_repeat_all, Toast.LENGTH_SHORT);
        } else {
            if (!PlaybackState.isRepeatOne) {
                PlaybackState.isRepeatOne = true;
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                ToastUtils.show(getActivity(), R.string.msg_play_repeat_one, Toast.LENGTH_SHORT);
                // Add message to command queue
                PlaybackService.commandHandler.sendMessage(PlaybackService.commandHandler
                        .obtainMessage(10, true));
            } else {
                PlaybackState.isRepeatAll = false;
                PlaybackState.isRepeatOne = false;
                repeatButton.setImageResource(R.drawable.ic_non_repeat);
                ToastUtils.show(getActivity(), R.string.msg_play_non_repeat, Toast.LENGTH_SHORT);
                // Add message to command queue
                PlaybackService.commandHandler.sendMessage(PlaybackService.commandHandler
                        .obtainMessage(10, false));
            }
        }
        // Both flags are saved after whichever branch ran, so the stored pair always matches
        // PlaybackState. updateWidgets then asks home-screen widgets to redraw.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("pref_repeat_one", PlaybackState.isRepeatOne);
        editor.putBoolean("pref_repeat_all", PlaybackState.isRepeatAll);
        editor.apply();
        updateWidgets();
    }

    private void toggleShuffle() {
        // The new flag is saved before the shuffle order is rebuilt, and the icon and widgets are
        // updated after it.
        PlaybackState.isShuffle = !PlaybackState.isShuffle;
        prefs.edit().putBoolean("pref_shuffle", PlaybackState.isShuffle).apply();
        if (PlaybackState.isShuffle) {
            ToastUtils.show(getActivity(), R.string.msg_play_shuffle, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(getActivity(), R.string.msg_no_play_shuffle, Toast.LENGTH_SHORT);
        }
        // Called after the flag changes so the shuffle order matches the new setting.
        PlaybackState.rebuildShuffleOrder();
        updateShuffleIcon();
        updateWidgets();
    }

    private void updatePlayPauseIcons() {
        // The two icons on the mini bar and the full player are kept in step with each other.
        if (PlaybackState.isActive) {
            playPauseButton.setImageResource(R.drawable.ic_pause);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_pause);
            // The rotation animation runs only while playback is paused, and it is cleared while
            // playing. The rotation state of the album-art page follows PlaybackState.isActive
            // instead.
            songBackground.clearAnimation();
        } else {
            playPauseButton.setImageResource(R.drawable.ic_play);
            playbackPlayPauseButton.setImageResource(R.drawable.ic_play);
            songBackground.startAnimation(rotateAnimation);
        }

        // Update rotation state in PlaybackFragment
        PlaybackFragment playbackFragment = getAlbumArtFragment();
        // Null while the album-art page has not been created yet.
        if (playbackFragment != null) {
            playbackFragment.setPaused(PlaybackState.isActive);
        }
    }

    private void updateWidgets() {
        // Returns early when the fragment is not attached, since a Context is needed for the
        // widget manager.
        if (getContext() == null) {
            return;
        }

        final ComponentName name = new ComponentName(getContext(), MusicWidgetProvider.class);
        // Collects the ids of all placed widgets of MusicWidgetProvider and sends them in an
        // explicit ACTION_APPWIDGET_UPDATE broadcast, so each widget redraws with the current
        // state.
        final int[] ids = AppWidgetManager.getInstance(getContext()).getAppWidgetIds(name);
        final Intent intent = new Intent(getContext(), MusicWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        requireActivity().sendBroadcast(intent);
    }

    /**
     * Creates the fragment with the panel-expanded flag stored in its arguments, so the flag is
     * still there when the system recreates the fragment.
     */
    public static PlaySongFragment newInstanceExpanded(boolean isExpanded) {
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_PANEL_EXPANDED, isExpanded);

        PlaySongFragment fragment = new PlaySongFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    // Update repeat icon based on state
    private void updateRepeatIcon() {
        // Both flags true means repeat one. isRepeatAll on its own means repeat all.
        if (PlaybackState.isRepeatOne && PlaybackState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_one);
        } else if (PlaybackState.isRepeatAll) {
            repeatButton.setImageResource(R.drawable.ic_repeat_all);
        } else {
            repeatButton.setImageResource(R.drawable.ic_non_repeat);
        }
    }

    /**
     * Handle click event for buttons
     *
     * @param view Current view
     */
    @Override
    public void onClick(View view) {
        // Each control has two ids, one on the mini bar and one on the full player, and both ids
        // lead to the same action.
        switch (view.getId()) {
            case R.id.btn_play_pause:
            case R.id.btn_play_pause_playback:
                // While playing, a press pauses unless PlaybackService reports a playback error;
                // in that case only a cannot-play toast is shown. While not playing, a press
                // starts playback.
                if (PlaybackState.isActive) {
                    if (PlaybackService.playbackError) {
                        ToastUtils.show(requireContext(), R.string.cannot_play_song, Toast.LENGTH_SHORT);
                    } else {
                        PlaybackController.pause(getActivity());
                    }
                } else {
                    PlaybackController.play(getActivity());
                }
                break;
            case R.id.btn_pre_song:
            case R.id.btn_pre_song_playback:
                PlaybackController.playPrevious(getActivity());
                break;
            case R.id.btn_next_song:
            case R.id.btn_next_song_playback:
                PlaybackController.playNext(getActivity());
                break;
            // Collapses the sliding panel through the host activity, which must be a MainActivity.
            case R.id.btn_back:
                ((MainActivity) requireActivity()).setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
            case R.id.btn_repeat:
                toggleRepeat();
                break;
            case R.id.btn_shuffle:
                toggleShuffle();
                break;
            case R.id.btn_like:
                toggleFavorite();
                break;
            case R.id.btn_timer:
                DialogUtils.showTimerDialog(getActivity());
                break;
            case R.id.btn_equalizer:
                openEqualizer();
                break;
            case R.id.btn_volume:
                showVolumeDialog();
                break;
            // A tap on the mini bar expands the panel only when there is a queue to show.
            case R.id.ll_playback_control:
                if (getActivity() instanceof MainActivity) {
                    if (!PlaybackState.songs.isEmpty()) {
                        ((MainActivity) getActivity()).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                    }
                }
                break;
            case R.id.btn_add_to_playlist:
                // The dialog receives the song id and this fragment as its listener. Its answer
                // comes back in onAddToPlaylist or onCreatePlaylist.
                if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex < PlaybackState.songs.size()) {
                    Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
                    PlaylistDialogFragment.newInstance(song.getId(), this)
                            .show(requireActivity().getSupportFragmentManager(), null);
                }
                break;
            case R.id.btn_share:
                // Shares the file path of the current song through AppUtils.
                if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex < PlaybackState.songs.size()) {
                    Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
                    AppUtils.shareSong(getActivity(), song.getPath());
                }
                break;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments exist only when the fragment was built by newInstanceExpanded.
        if (getArguments() != null) {
            panelExpanded = getArguments().getBoolean(KEY_PANEL_EXPANDED);
        }

        // prefs is set here, before onViewCreated, so the view setup and the click handlers can
        // read it.
        prefs = AppUtils.getPreferences(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_play_song, container, false);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the time label. Changes made by updateProgress set the
        // label themselves.
        if (fromUser) {
            // The progress value is turned into a position using the duration from the last
            // updateProgress, so the label follows the thumb while dragging.
            long position = AppUtils.progressToPosition(progress, (int) songDuration);
            currentDurationText.setText(AppUtils.formatDuration(position));
        }
    }

    /**
     * Called when the Fragment is visible to the user.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Update shuffleIcon when comeback PlaySongFragment
        updateShuffleIcon();
        updateRepeatIcon();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // When the user grabs the thumb, a message with code 8 and the current progress in arg1
        // goes to the service queue, but only while the service is running without a playback
        // error.
        if (!PlaybackService.playbackError && PlaybackService.serviceRunning) {
            // Add message to command queue
            PlaybackService.commandHandler.sendMessage(PlaybackService.commandHandler
                    .obtainMessage(8,
                            durationSeekBar.getProgress(), 0));
        }
    }

    /**
     * Handle duration changed event
     *
     * @param seekBar Current seekbar
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // On release, a message with code 7 carries the final progress in arg1. The time label is
        // updated even when the service is not running, as long as there is no playback error.
        if (!PlaybackService.playbackError) {
            if (PlaybackService.serviceRunning) {
                // Add message to command queue
                PlaybackService.commandHandler.sendMessage(PlaybackService.commandHandler
                        .obtainMessage(7,
                                durationSeekBar.getProgress(), 0));
            }
            long position = AppUtils.progressToPosition(durationSeekBar.getProgress(), (int) songDuration);
            currentDurationText.setText(AppUtils.formatDuration(position));
        }
    }

    /**
     * Method called immediately after onCreateView has returned,
     * but before any saved state has been restored.
     *
     * @param view               The View returned by the fragment's onCreateView method.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     *                           from a previous saved state as given here.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Reloads the queue page's songs and the album-art thumbnail. Either page is skipped if it
     * does not exist yet.
     */
    public void refreshFragments() {
        SongListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.reloadSongs();
        }
        PlaybackFragment albumArtFragment = getAlbumArtFragment();
        if (albumArtFragment != null) {
            albumArtFragment.refreshThumbnail();
        }
    }

    /**
     * Only redraws the queue list's adapter; it does not reload the songs.
     */
    public void refreshQueueFragment() {
        SongListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.refreshAdapter();
        }
    }

    /**
     * Only reloads the thumbnail on the album-art page.
     */
    public void refreshAlbumArtFragment() {
        PlaybackFragment albumArtFragment = getAlbumArtFragment();
        if (albumArtFragment != null) {
            albumArtFragment.refreshThumbnail();
        }
    }

    /**
     * Shows the current song's title, artist and art on both layouts and refreshes the icons and
     * the queue list. With an empty queue or a past-the-end index, only the queue refresh runs.
     */
    public void updateCurrentSong() {
        if (!PlaybackState.songs.isEmpty() && PlaybackState.currentIndex < PlaybackState.songs.size()) {
            // Kiểm tra currentPosition hợp lệ
            if (PlaybackState.currentIndex < 0) {
                // A negative index with a non-empty queue is reset to the first song, and the
                // service is started with action_init_player so the player gets set up for that
                // song.
                PlaybackState.currentIndex = 0;
                PlaybackState.currentSongId = PlaybackState.songs.get(0).getId();
                // Kích hoạt lại dịch vụ
                Intent intent = new Intent(getActivity(), PlaybackService.class);
                intent.setAction("action_init_player");
                requireActivity().startService(intent);
            }

            Song song = PlaybackState.songs.get(PlaybackState.currentIndex);
            songTitle.setText(song.getTitle());
            playbackSongTitle.setText(song.getTitle());
            songArtist.setText(song.getArtist());
            playbackSongArtist.setText(song.getArtist());

            PlaybackFragment albumArtFragment = getAlbumArtFragment();
            // loadImageSync blocks the calling thread until the image is loaded and returns null
            // when no art can be loaded; the mini thumbnail is then hidden.
            Bitmap thumbnail = ImageLoader.getInstance().loadImageSync(MediaUtils.getAlbumArtUri(song.getAlbumId()).toString());
            if (thumbnail != null) {
                playbackThumbnail.setVisibility(View.VISIBLE);
                playbackThumbnail.setImageBitmap(thumbnail);
            } else {
                playbackThumbnail.setVisibility(View.GONE);
            }
            if (albumArtFragment != null) {
                // The album-art page receives the bitmap, or null, whenever it exists.
                albumArtFragment.setThumbnail(thumbnail);
            }

            updatePlayPauseIcons();
            updateFavoriteIcon();
            updateShuffleIcon();
        }

        // refresh adapter
        SongListFragment2 queueFragment = getQueueFragment();
        // The queue refresh runs even when no song could be shown above.
        if (queueFragment != null) {
            queueFragment.refreshAdapter();
        }
    }

    /**
     * Used for play-state changes: highlights the playing row in the queue and redraws the play,
     * shuffle and repeat icons, without reloading song text or art.
     */
    public void updatePlaybackState() {
        SongListFragment2 queueFragment = getQueueFragment();
        if (queueFragment != null) {
            queueFragment.highlightPlayingIfFound();
        }
        updatePlayPauseIcons();
        updateShuffleIcon();
        updateRepeatIcon();
    }

    private void initViews(View view) {
        backgroundImage = view.findViewById(R.id.play_song_background);
        ViewPager viewPager = view.findViewById(R.id.view_pager);
        // The child fragment manager owns the two pages, and getFragmentAt looks them up there by
        // the tag the pager adapter gives them.
        viewPager.setAdapter(new PlayerPagerAdapter(getChildFragmentManager()));
        // The pager opens on the album-art page.
        viewPager.setCurrentItem(PAGE_ALBUM_ART);
        CircleIndicator indicator = view.findViewById(R.id.circle_page_indicator);
        indicator.setViewPager(viewPager);
        playPauseButton = view.findViewById(R.id.iv_play_pause);
        playbackPlayPauseButton = view.findViewById(R.id.iv_play_pause_playback);
        songTitle = view.findViewById(R.id.song_title);
        playbackSongTitle = view.findViewById(R.id.playback_song_title);
        songArtist = view.findViewById(R.id.song_artist);
        playbackSongArtist = view.findViewById(R.id.playback_song_artist);
        playbackThumbnail = view.findViewById(R.id.playback_song_thumbnail);
        playbackControlsLayout = view.findViewById(R.id.playback_controls_layout);
        playSongLayout = view.findViewById(R.id.play_song_layout);
        songBackground = view.findViewById(R.id.song_background);
        shuffleButton = view.findViewById(R.id.btn_shuffle);
        repeatButton = view.findViewById(R.id.btn_repeat);
        likeButton = view.findViewById(R.id.btn_like);
        durationSeekBar = view.findViewById(R.id.seek_bar_duration);
        currentDurationText = view.findViewById(R.id.text_current_duration);
        totalDurationText = view.findViewById(R.id.text_total_duration);

        // This fragment handles the duration bar's callbacks itself.
        durationSeekBar.setOnSeekBarChangeListener(this);

        // These locals repeat some findViewById calls made above and are used only to attach this
        // fragment as the click listener; the fields already hold the same views.
        View playPauseButton = view.findViewById(R.id.btn_play_pause);
        View playPauseButtonPlayback = view.findViewById(R.id.btn_play_pause_playback);
        View backButton = view.findViewById(R.id.btn_back);
        View timerButton = view.findViewById(R.id.btn_timer);
        View nextButton = view.findViewById(R.id.btn_next_song);
        View previousButton = view.findViewById(R.id.btn_pre_song);
        View nextButtonPlayback = view.findViewById(R.id.btn_next_song_playback);
        View previousButtonPlayback = view.findViewById(R.id.btn_pre_song_playback);
        View shuffleButton = view.findViewById(R.id.btn_shuffle);
        View repeatButton = view.findViewById(R.id.btn_repeat);
        View likeButton = view.findViewById(R.id.btn_like);
        View equalizerButton = view.findViewById(R.id.btn_equalizer);
        View expandPlayback = view.findViewById(R.id.ll_playback_control);
        View volumeButton = view.findViewById(R.id.btn_volume);
        View btnAddToPlaylist = view.findViewById(R.id.btn_add_to_playlist);
        View btnShare = view.findViewById(R.id.btn_share);

        //Set Click Event
        playPauseButton.setOnClickListener(this);
        playPauseButtonPlayback.setOnClickListener(this);
        backButton.setOnClickListener(this);
        timerButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButtonPlayback.setOnClickListener(this);
        previousButtonPlayback.setOnClickListener(this);
        shuffleButton.setOnClickListener(this);
        repeatButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        equalizerButton.setOnClickListener(this);
        expandPlayback.setOnClickListener(this);
        volumeButton.setOnClickListener(this);
        btnAddToPlaylist.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        // Below KitKat the status-bar spacer view is hidden.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            view.findViewById(R.id.status_bar).setVisibility(View.GONE);
        }

        // Loaded before updateCurrentSong, because updatePlayPauseIcons may start this animation.
        rotateAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.rotate1);

        updateWallpaper();
        // Runs after all fields above are assigned, since it writes to the text views, thumbnail
        // and icons.
        updateCurrentSong();

        // An expanded start shows the full player at once. Otherwise the full player is made fully
        // transparent and the mini bar keeps its layout default.
        if (panelExpanded) {
            onPanelStateChanged(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            playSongLayout.setAlpha(0f);
        }

        updateFavoriteIcon();
    }

    /**
     * Does nothing without a service. On a playback error the total shows "00:00"; otherwise it
     * shows the player's duration.
     */
    public void updateTotalDuration(PlaybackService service) {
        if (service == null) {
            return;
        }
        if (PlaybackService.playbackError) {
            totalDurationText.setText("00:00");
        } else {
            totalDurationText.setText(AppUtils.formatDuration(service.getPlayer().getDuration()));
        }
    }

    /**
     * Does nothing before initViews has run. With artwork, the artwork becomes the background.
     */
    public void setBackground(Bitmap artwork) {
        if (backgroundImage != null) {
            if (artwork != null) {
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(artwork);
            } else if (prefs.getBoolean("pref_use_wallpaper", false)) {
                backgroundImage.setImageBitmap(null);
                String colorCode = prefs.getString("pref_color_code", "");
                if ("".equals(colorCode)) {
                    int[] colors = getResources().getIntArray(R.array.listColors);
                    int colorPosition = prefs.getInt("pref_color_position", 0);
                    backgroundImage.setBackgroundColor(colors[colorPosition]);
                } else {
                    backgroundImage.setBackgroundColor(Color.parseColor(colorCode));
                }
            }
        }
    }

    /**
     * FragmentPagerAdapter tags each page it creates as "android:switcher:" plus the pager id and
     * the position, so this lookup finds a page without keeping a reference. It returns null until
     * that page has been created.
     */
    private Fragment getFragmentAt(int index) {
        return getChildFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    /**
     * At the two end states one layout is fully shown and the other hidden. The mini bar is also
     * set to GONE when expanded so it takes no touches; onPanelSlide makes it visible again.
     */
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState newState) {
        if (newState == SlidingUpPanelLayout.PanelState.EXPANDED) {
            playbackControlsLayout.setAlpha(0f);
            playbackControlsLayout.setVisibility(View.GONE);
            playSongLayout.setAlpha(1f);
        } else if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            playbackControlsLayout.setAlpha(1f);
            playSongLayout.setAlpha(0f);
        }
    }

    /**
     * The two layouts crossfade with the slide offset. For example, an offset of 0.25 gives the
     * mini bar alpha 0.75 and the full player alpha 0.25.
     */
    public void onPanelSlide(float slideOffset) {
        if (playbackControlsLayout.getVisibility() == View.GONE) {
            playbackControlsLayout.setVisibility(View.VISIBLE);
        }
        playbackControlsLayout.setAlpha(1f - slideOffset);
        playSongLayout.setAlpha(slideOffset);
    }

    /**
     * times[0] is the current position and times[1] the song length, so the array needs at least
     * two items. The length is stored in songDuration for later seek conversions.
     */
    public void updateProgress(long[] times) {
        songDuration = times[1];
        totalDurationText.setText(AppUtils.formatDuration(songDuration));
        currentDurationText.setText(AppUtils.formatDuration(times[0]));
        // setProgress here calls onProgressChanged with fromUser false, so the label set just
        // above is kept.
        durationSeekBar.setProgress(AppUtils.positionToProgress(times[0], songDuration));
    }

    /**
     * Called for a playlist that already exists. After the user confirms, the playlist is emptied
     * and then the song is added, so it ends up holding only this song.
     */
    @Override
    public void onAddToPlaylist(long playlistId, String playlistName, long songId) {
        DialogUtils.showConfirmDialog(getActivity(), getString(R.string.playlist_exist),
                getString(R.string.msg_overwrite), () -> {
                    // Remove all songs in playlist
                    MediaUtils.clearPlaylist(getActivity(), playlistId);
                    // Add song to playlist
                    MediaUtils.addToPlaylist(getActivity(), playlistName, songId);
                });
    }

    /**
     * Called for a new playlist name. The song is added, then MainActivity is told the playlists
     * changed.
     */
    @Override
    public void onCreatePlaylist(String playlistName, long songId) {
        // Add song to playlist
        MediaUtils.addToPlaylist(getActivity(), playlistName, songId);
        ((MainActivity) requireActivity()).onPlaylistsChanged();
    }

    /**
     * Supplies the two pager pages; their positions match the PAGE_ constants.
     */
    private class PlayerPagerAdapter extends FragmentPagerAdapter {

        PlayerPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            // Position 0 gives the album-art page and position 1 the queue page.
            switch (position) {
                case PAGE_ALBUM_ART:
                    return PlaybackFragment.newInstance();
                case PAGE_QUEUE:
                    return SongListFragment2.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public int getCount() {
            // Two pages, one for each PAGE_ constant.
            return PAGE_COUNT;
        }
    }
}
