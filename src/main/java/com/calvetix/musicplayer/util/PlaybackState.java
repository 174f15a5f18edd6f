package com.calvetix.musicplayer.util;

import com.calvetix.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The play queue and player flags, shared by the service, the player panel and the song lists.
 * songs, currentIndex and shuffleOrder must change together: shuffleOrder holds indexes into
 * songs, taken from the front when shuffle picks the next song.
 */
public class PlaybackState {

    /**
     * These lists are final and changed in place, so every holder sees the same queue. Replace the
     * contents, never the list.
     */
    public static final List<Song> songs = new ArrayList<>();
    public static final List<Integer> shuffleOrder = new ArrayList<>();
    /**
     * Index of the current song in songs; -1 while nothing has been chosen.
     */
    public static int currentIndex = -1;
    /**
     * Id of the current song; -1 while nothing has been chosen.
     */
    public static long currentSongId = -1;
    /**
     * Id of the list the queue was taken from (playlist, artist or album id), saved as
     * song_list_id.
     */
    public static long songListId = 0;
    /**
     * Kind of list the queue was taken from, saved as song_type (see
     * MediaUtils.restoreLastPlaylist).
     */
    public static int songType = 0;
    /**
     * Starts paused: nothing plays until a song is chosen.
     */
    public static boolean isPaused = true;
    /**
     * Set when the next play must load the current song afresh instead of resuming.
     */
    public static boolean needsReload = true;
    /**
     * True while the service is playing.
     */
    public static boolean isActive = false;
    /**
     * rebuildShuffleOrder reads this flag, so set it before rebuilding.
     */
    public static boolean isShuffle = false;
    public static boolean isRepeatAll = false;
    public static boolean isRepeatOne = false;

    /**
     * Empties shuffleOrder and, with shuffle on, fills it with every queue index in random order.
     */
    public static void rebuildShuffleOrder() {
        // Cleared first so no index from an earlier queue remains; with shuffle off the list stays
        // empty. With three songs it holds 0, 1 and 2 in some order, such as 2, 0, 1.
        shuffleOrder.clear();
        if (isShuffle) {
            for (int i = 0; i < songs.size(); i++) shuffleOrder.add(i);
            Collections.shuffle(shuffleOrder);
        }
    }
}
