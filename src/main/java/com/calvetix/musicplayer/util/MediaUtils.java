/*
 * Reads the device's audio library through MediaStore and turns its rows into Song, Album, Artist
 * and Playlist objects. It also creates, renames, clears and deletes playlists, and edits the
 * shared playback queue held in the static PlaybackState. Most song lists come from
 * queryAudioSongs. History and favorites are stored in SharedPreferences as comma-separated song
 * ids with a trailing comma, and are resolved into songs with an "_ID IN (...)" selection.
 * restoreLastPlaylist rebuilds the queue from the saved list type and song. playNext, addToQueue
 * and shufflePlay change PlaybackState.songs together with PlaybackState.shuffleOrder, which holds
 * indexes into that list, and then tell MainActivity to refresh its player panel.
 */
package com.calvetix.musicplayer.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.widget.Toast;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.activity.MainActivity;
import com.calvetix.musicplayer.controller.PlaybackController;
import com.calvetix.musicplayer.model.Album;
import com.calvetix.musicplayer.model.Artist;
import com.calvetix.musicplayer.model.Playlist;
import com.calvetix.musicplayer.model.Song;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds only static helpers; the public constructor keeps no state, so an instance adds nothing.
 */
public class MediaUtils {
    public MediaUtils() {
    }

    /**
     * Returns the audio rows that match the raw where clause, which is passed as is, with no
     * selection arguments; null selects every row. A null context gives an empty list, never null.
     */
    public static List<Song> queryAudioSongs(Context context, int limit, String where) {
        List<Song> songs = new ArrayList<>();
        if (context == null)
            return songs;
        String[] audioProjection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        Cursor cursor;
        ContentResolver resolver = context.getContentResolver();
        // A limit of 0 means no cap. Any other value is spliced into the sort clause as
        // "DATE_ADDED DESC LIMIT n", so limit 10 yields the ten newest songs, newest first.
        if (limit == 0) {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection,
                    where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC");
        } else {
            cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection,
                    where, null, MediaStore.Audio.Media.DATE_ADDED + " DESC LIMIT " + limit);
        }

        // moveToFirst is false for an empty result, so no rows means an empty list and no read at
        // an invalid cursor position.
        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once here and reused for every row in the loop.
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleCol = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int displayNameCol = cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME);
            int albumCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
            int artistCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int dataCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int albumIdCol = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
            int artistIdCol = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
            int dateAddedCol = cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            do {
                long songId = cursor.getLong(idCol);
                String displayName = cursor.getString(displayNameCol);
                String album = cursor.getString(albumCol);
                String artist = cursor.getString(artistCol);
                String data = cursor.getString(dataCol);
                long albumId = cursor.getLong(albumIdCol);
                long artistId = cursor.getLong(artistIdCol);
                long dateAdded = cursor.getLong(dateAddedCol);
                // Rows without a file path are dropped. Inside a do-while, continue jumps straight
                // to the moveToNext condition, so the scan still moves on.
                if (TextUtils.isEmpty(data))
                    continue;
                // Only the last extension is cut: "live.set.mp3" becomes "live.set". The dot must
                // sit past index 0, so a name such as ".mp3" stays whole.
                if (TextUtils.isEmpty(displayName))
                    displayName = "Song Unknown";
                else if (displayName.lastIndexOf(".") > 0)
                    displayName = displayName.substring(0, displayName.lastIndexOf("."));
                // A missing artist shows as "Unknown"; a missing album is passed through as read.
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                songs.add(new Song(songId, displayName, album, artist, data, albumId, artistId, dateAdded));
            } while (cursor.moveToNext());
        }
        // Closed after both branches, including when the query matched nothing.
        if (cursor != null) cursor.close();

        // Only uncapped queries are re-sorted; capped ones keep the newest-first order from the
        // provider. Song.sortBy and Song.sortOrder are static, so they are set from the saved
        // preferences (default 0) just before Collections.sort applies Song's natural ordering.
        if (limit == 0) {
            SharedPreferences sharedPref = AppUtils.getPreferences(context);
            Song.sortBy = sharedPref.getInt("pref_sort_by", 0);
            Song.sortOrder = sharedPref.getInt("pref_sort_order", 0);
            Collections.sort(songs);
        }
        return songs;
    }

    /**
     * Always takes the uncapped path, so the result follows the saved sort preferences rather than
     * the order of any ids inside the selection.
     */
    public static List<Song> querySongsBySelection(Context context, String selection) {
        if (context == null)
            return new ArrayList<>();
        return queryAudioSongs(context, 0, selection);
    }

    /**
     * Refills the queue from the list that was playing last, using the saved type, list id, song
     * id and position. Returns true only when that list still yields songs. In that case it sets
     * needsReload, currentIndex and currentSongId on PlaybackState.
     */
    public static boolean restoreLastPlaylist(Context context) {
        if (context == null)
            return false;
        SharedPreferences sharedPref = AppUtils.getPreferences(context);
        long songListId = sharedPref.getLong("song_list_id", 0);
        int songType = sharedPref.getInt("song_type", 0);
        // A zero id or type counts as nothing saved. The list id must be nonzero even for types
        // that ignore it, such as history, favorites and all songs.
        if (songListId == 0 || songType == 0) {
            return false;
        }
        // These are written before the list loads, so they stay set even if the load below comes
        // back empty and the method returns false.
        PlaybackState.songListId = songListId;
        PlaybackState.songType = songType;
        List<Song> songs;
        long currentSongId = sharedPref.getLong("song_id", 0);
        int currentPos = sharedPref.getInt("song_pos", -1);
        // songType selects the source list. 1 is history, 2 is favorites, 3 is a playlist, 4 is an
        // artist, 5 is an album, and 6 is the 10 newest songs. Any other value means all songs.
        // For types 3 to 5, songListId is the id of that list.
        switch (songType) {
            case 1:
                // Can return null when no history is saved; the check after the switch treats that
                // like an empty list.
                songs = getHistorySongs(context);
                break;
            case 2:
                // Like history, this returns null when no favorites are saved.
                songs = getFavoriteSongs(context);
                break;
            case 3:
                songs = getPlaylistSongs(context, songListId);
                break;
            case 4:
                // The id is a long, so the concatenated clause holds only a number.
                songs = querySongsBySelection(context, MediaStore.Audio.Media.ARTIST_ID + " = " + songListId);
                break;
            case 5:
                songs = querySongsBySelection(context, MediaStore.Audio.Media.ALBUM_ID + " = " + songListId);
                break;
            case 6:
                songs = queryAudioSongs(context, 10, null);
                break;
            default:
                songs = querySongsBySelection(context, null);
                break;
        }

        if (songs == null || songs.isEmpty())
            return false;
        // The songs are added after whatever PlaybackState.songs already holds, and the list is
        // not cleared first.
        PlaybackState.needsReload = true;
        PlaybackState.songs.addAll(songs);
        int pos = -1;
        // Finds the first slot that holds the saved song id, or leaves pos at -1 if that song is
        // gone.
        for (int i = 0; i < songs.size(); i++) {
            if (currentSongId == songs.get(i).getId()) {
                pos = i;
                break;
            }
        }

        if (pos != -1) {
            PlaybackState.currentSongId = currentSongId;
            // The saved position is used only if it still points at the saved song. Example: song
            // 42 saved at position 3 and still found at 3 resumes at index 3. If the list now has
            // it at 5, playback falls back to index 0 and the first song.
            if (currentPos >= 0 && currentPos < songs.size() && currentPos == pos) {
                PlaybackState.currentIndex = currentPos;
            } else {
                PlaybackState.currentIndex = 0;
                PlaybackState.currentSongId = songs.get(0).getId();
            }
        } else {
            PlaybackState.currentIndex = 0;
            PlaybackState.currentSongId = songs.get(0).getId();
        }
        return true;
    }

    /**
     * Looks up one song by its MediaStore id. Returns null for a null context, an id of 0, no
     * matching row or a row with no file path. The name and artist are cleaned the same way as in
     * queryAudioSongs.
     */
    public static Song getSongById(Context context, long songId) {
        if (context == null || songId == 0)
            return null;

        String[] audioProjection = {
                MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.ALBUM,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID,
                MediaStore.Audio.Media.DATE_ADDED};
        ContentResolver resolver = context.getContentResolver();
        String where = MediaStore.Audio.Media._ID + "=" + songId;
        Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, audioProjection, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
            String displayName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
            String album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
            String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            long artistId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID));
            long dateAdded = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
            // A row with an empty path is treated like no row: it falls through, the cursor is
            // closed below and null is returned.
            if (!TextUtils.isEmpty(data)) {
                if (TextUtils.isEmpty(displayName))
                    displayName = "Song Unknown";
                else if (displayName.lastIndexOf(".") > 0)
                    displayName = displayName.substring(0, displayName.lastIndexOf("."));
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                // Closed here because this branch returns before the shared close below.
                cursor.close();
                return new Song(id, displayName, album, artist, data, albumId, artistId, dateAdded);
            }
        }
        if (cursor != null) cursor.close();
        return null;
    }

    /**
     * Turns the saved history string into songs in the saved order. It trims the stored list to
     * the "pref_num_of_song_history" limit (default 50). Ids whose files are no longer in
     * MediaStore are silently skipped.
     */
    public static List<Song> getHistorySongs(Context context) {
        List<Song> songs = new ArrayList<>();
        if (context == null)
            return songs;
        SharedPreferences sharedPref = AppUtils.getPreferences(context);
        String songIds = sharedPref.getString("pref_list_history", "");
        // An empty history returns null, while a null context returns an empty list, so callers
        // must handle both.
        if ("".equals(songIds))
            return null;
        int numSongsHistory = sharedPref.getInt("pref_num_of_song_history", 50);
        // Drops the trailing comma the stored format always carries: "7,3,9," becomes "7,3,9",
        // ready for the IN clause.
        songIds = songIds.substring(0, songIds.length() - 1);
        // Query songs
        String selection = MediaStore.Audio.Media._ID + " IN (" + songIds + ")";
        // The query runs on the untrimmed id list and comes back in preference sort order. The
        // loop below restores the history order.
        List<Song> cacheSongs = querySongsBySelection(context, selection);

        String[] ids = songIds.split(",");
        // Example with a limit of 2: ids 7,3,9 becomes pre "7,3,". That string is saved back with
        // its trailing comma, and only 7 and 3 are matched below.
        if (ids.length > numSongsHistory) {
            String pre = "";
            for (int i = 0; i < numSongsHistory; ++i) {
                pre += ids[i] + ",";
            }
            ids = pre.split(",");
            // Save shorten list
            sharedPref.edit().putString("pref_list_history", pre).apply();
        }

        // Walks ids in history order and picks the matching cached song for each, so the output
        // order follows the saved string.
        for (String id : ids) {
            for (int j = 0; j < cacheSongs.size(); j++) {
                // Each entry must be a plain number; anything else makes Long.parseLong throw
                // NumberFormatException.
                if (cacheSongs.get(j).getId() == Long.parseLong(id)) {
                    songs.add(cacheSongs.get(j));
                    // A matched song is removed from the cache, which shortens later scans. A
                    // repeated id in the history therefore yields the song only once.
                    cacheSongs.remove(j);
                    break;
                }
            }
        }
        return songs;
    }

    /**
     * Limit 0 means every playlist, newest first.
     */
    public static List<Playlist> getAllPlaylists(Context context) {
        return queryPlaylists(context, 0);
    }

    /**
     * Lists all artists in the provider's ascending name order, showing a missing name as
     * "Unknown". The track count comes straight from NUMBER_OF_TRACKS, and the last Artist field
     * is always 0 here.
     */
    public static List<Artist> getArtists(Context context) {
        List<Artist> artists = new ArrayList<>();
        if (context == null)
            return artists;
        String[] artistProjection = {
                MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS};

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, artistProjection,
                null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
        if (cursor != null && cursor.moveToFirst()) {
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
            int artistCol = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
            int numTracksCol = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
            do {
                long artistId = cursor.getLong(idCol);

                String artist = cursor.getString(artistCol);
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                int numSongs = cursor.getInt(numTracksCol);
                artists.add(new Artist(artistId, artist, numSongs, 0L));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return artists;
    }

    /**
     * Deletes every member row of the playlist but keeps the playlist itself. An id of 0 or a null
     * context does nothing.
     */
    public static void clearPlaylist(Context context, long playlistId) {
        if (context == null || playlistId == 0)
            return;
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId);
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(uri, null, null);
    }

    /**
     * Resolves saved favorite ids into songs. Unlike history, they come back in the saved
     * sort-preference order, not the stored order, and the list is never trimmed. An empty
     * favorites string returns null.
     */
    public static List<Song> getFavoriteSongs(Context context) {
        if (context == null)
            return new ArrayList<>();
        SharedPreferences sharedPref = AppUtils.getPreferences(context);
        String songIds = sharedPref.getString("pref_list_favorites", "");
        if ("".equals(songIds))
            return null;
        // Cuts the trailing comma of the stored "id,id," format before building the IN clause.
        songIds = songIds.substring(0, songIds.length() - 1);
        String selection = MediaStore.Audio.Media._ID + " IN (" + songIds + ")";
        return querySongsBySelection(context, selection);
    }

    /**
     * Moves each given song to the slot right after the current one, removing any copy already in
     * the queue first. Each song is inserted at currentIndex + 1, so the last song given ends up
     * playing first: [X, Y] gives current, Y, X. songs must not be null.
     */
    public static void playNext(Activity activity, List<Song> songs) {
        if (songs.isEmpty()) {
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
            return;
        }

        for (Song song : songs) {
            // The song that is playing now is left where it is.
            if (song.getId() == PlaybackState.currentSongId)
                continue;

            for (int i = 0; i < PlaybackState.songs.size(); i++) {
                if (PlaybackState.songs.get(i).getId() == song.getId()) {
                    // Removing a song before the current one shifts the current song down a slot,
                    // so the index follows it.
                    if (i < PlaybackState.currentIndex)
                        PlaybackState.currentIndex--;
                    // Drops the shuffle entry equal to the current last index, so shuffleOrder
                    // shrinks by one along with the queue.
                    PlaybackState.shuffleOrder.remove(Integer.valueOf(PlaybackState.songs.size() - 1));
                    PlaybackState.songs.remove(i);
                }
            }

            // Add to next
            PlaybackState.songs.add(PlaybackState.currentIndex + 1, song);
            // The insert pushes every later song up one slot, so shuffle indexes above
            // currentIndex are raised to match.
            for (int i = 0; i < PlaybackState.shuffleOrder.size(); i++) {
                Integer index = PlaybackState.shuffleOrder.get(i);
                if (index > PlaybackState.currentIndex)
                    PlaybackState.shuffleOrder.set(i, index + 1);
            }
            // The new song's slot goes to the front of shuffleOrder. Example: with the current
            // song at index 1, the new song sits at 2 and 2 is put first.
            PlaybackState.shuffleOrder.add(0, PlaybackState.currentIndex + 1);
        }
        ((MainActivity) activity).updatePlayerPanel();
        // The panel refresh just above casts activity to MainActivity, so callers must pass one.
        ToastUtils.show(activity, R.string.msg_play_next, Toast.LENGTH_SHORT);
    }

    /**
     * Returns a playlist's songs, with the newest added member first and no re-sorting. A null
     * context or an id of 0 or below gives an empty list. Rows with no path are dropped, and names
     * and artists are cleaned the same way as in queryAudioSongs.
     */
    public static List<Song> getPlaylistSongs(Context context, long playlistId) {
        if (context == null || playlistId <= 0)
            return new ArrayList<>();
        List<Song> songs = new ArrayList<>();
        String[] audioProjection = {
                MediaStore.Audio.Playlists.Members.AUDIO_ID,
                MediaStore.Audio.Playlists.Members.DISPLAY_NAME,
                MediaStore.Audio.Playlists.Members.ALBUM,
                MediaStore.Audio.Playlists.Members.ARTIST,
                MediaStore.Audio.Playlists.Members.DATA,
                MediaStore.Audio.Playlists.Members.ALBUM_ID,
                MediaStore.Audio.Playlists.Members.ARTIST_ID,
                MediaStore.Audio.Playlists.Members.DATE_ADDED};
        ContentResolver resolver = context.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId);
        Cursor cursor = resolver.query(uri, audioProjection, null, null,
                MediaStore.Audio.Playlists.Members.DATE_ADDED + " DESC");
        if (cursor != null && cursor.moveToFirst()) {
            // The member's AUDIO_ID is used as the song id, so these Songs share ids with
            // queryAudioSongs results rather than using playlist-row ids.
            int idCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);
            int displayNameCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DISPLAY_NAME);
            int albumCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM);
            int artistCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST);
            int dataCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);
            int albumIdCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID);
            int artistIdCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.ARTIST_ID);
            int dateAddedCol = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.DATE_ADDED);
            do {
                long songId = cursor.getLong(idCol);
                String displayName = cursor.getString(displayNameCol);
                String album = cursor.getString(albumCol);
                String artist = cursor.getString(artistCol);
                String data = cursor.getString(dataCol);
                long albumId = cursor.getLong(albumIdCol);
                long artistId = cursor.getLong(artistIdCol);
                long dateAdded = cursor.getLong(dateAddedCol);

                if (TextUtils.isEmpty(data))
                    continue;
                if (TextUtils.isEmpty(displayName))
                    displayName = "Song Unknown";
                else if (displayName.lastIndexOf(".") > 0)
                    displayName = displayName.substring(0, displayName.lastIndexOf("."));
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                songs.add(new Song(songId, displayName, album, artist, data, albumId, artistId, dateAdded));
            } while (cursor.moveToNext());
        }
        if (cursor != null) cursor.close();
        return songs;
    }

    /**
     * Loads an album's cover from the albumart content URI. Returns null when the context is null,
     * no art exists or anything is thrown, since every Exception and Error, including
     * OutOfMemoryError, is caught.
     */
    public static Bitmap getAlbumArtBitmap(Context context, long albumId) {
        if (context == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bmp = null;
        try {
            Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
            Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(albumArtUri, "r");
            if (pfd != null) {
                // Decodes at full size with default options; nothing is scaled down.
                bmp = BitmapFactory.decodeFileDescriptor(pfd.getFileDescriptor(), null, options);
                pfd.close();
            }
        } catch (Error | Exception ignored) {
        }
        return bmp;
    }

    /**
     * Returns the number of playlist rows deleted: 0 when nothing matched or the context is null.
     * The id is passed as a bound argument.
     */
    public static int deletePlaylist(Context context, long playlistId) {
        if (context == null)
            return 0;
        return context.getContentResolver().delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Playlists._ID + "=?", new String[]{String.valueOf(playlistId)});
    }

    /**
     * Sets the playlist's NAME and returns how many rows changed: 0 for an unknown id or a null
     * context.
     */
    public static int renamePlaylist(Context context, long playlistId, String newName) {
        if (context == null)
            return 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(MediaStore.Audio.Playlists.NAME, newName);
        ContentResolver resolver = context.getContentResolver();
        return resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                contentValues, MediaStore.Audio.Playlists._ID + "=?",
                new String[]{String.valueOf(playlistId)});
    }

    /**
     * Lists playlists newest first, using the same limit convention as queryAudioSongs (0 means
     * all). Each one gets a member count from a second query per playlist, and a missing name
     * shows as "Unknown".
     */
    public static List<Playlist> queryPlaylists(Context context, int limit) {
        List<Playlist> playlists = new ArrayList<>();
        if (context == null)
            return playlists;

        String[] idPlaylistProjection = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.DATE_ADDED};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursorPlaylist;
        if (limit == 0) {
            cursorPlaylist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    idPlaylistProjection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC");
        } else {
            cursorPlaylist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    idPlaylistProjection, null, null, MediaStore.Audio.Playlists.DATE_ADDED + " DESC LIMIT " + limit);
        }

        if (cursorPlaylist != null && cursorPlaylist.moveToFirst()) {
            int idCol = cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int nameCol = cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int dateAddedCol = cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.DATE_ADDED);
            do {
                long playlistId = cursorPlaylist.getLong(idCol);
                String name = cursorPlaylist.getString(nameCol);
                if (name == null || name.isEmpty()) {
                    name = "Unknown";
                }
                int songCount = 0;
                long dateAdded = cursorPlaylist.getLong(dateAddedCol);
                try {
                    Cursor cursorSongs;
                    Uri playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
                    String[] playlistProjection = new String[]{"count(*)"};
                    // From Android Q on, all member rows are fetched and counted with getCount.
                    // Older versions ask the provider for a single count(*) column and read it at
                    // index 0.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        cursorSongs = resolver.query(playlistUri, null, null, null, null);
                    } else {
                        cursorSongs = resolver.query(playlistUri, playlistProjection, null, null, null);
                    }
                    if (cursorSongs != null && cursorSongs.moveToFirst()) {
                        cursorSongs.moveToFirst();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            songCount = cursorSongs.getCount();
                        } else {
                            songCount = cursorSongs.getInt(0);
                        }
                    }
                    if (cursorSongs != null) cursorSongs.close();
                } catch (Exception e) {
                    // A failed count is only printed. songCount stays 0 and the playlist is still
                    // added to the list.
                    e.printStackTrace();
                }

                playlists.add(new Playlist(playlistId, name, songCount, dateAdded));
            } while (cursorPlaylist.moveToNext());
        }
        if (cursorPlaylist != null) cursorPlaylist.close();
        return playlists;
    }

    /**
     * Lists albums in the provider's ascending album-name order. A missing album or artist name
     * shows as "Unknown". ALBUM_ART is kept as read and may be null, and the last Album field is
     * always 0 here.
     */
    public static List<Album> getAlbums(Context context) {
        List<Album> albums = new ArrayList<>();
        if (context == null) {
            return albums;
        }

        String[] albumProjection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};

        ContentResolver resolver = context.getContentResolver();
        Cursor albumCursor = resolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, albumProjection,
                null, null, MediaStore.Audio.Albums.ALBUM + " ASC");

        if (albumCursor != null && albumCursor.moveToFirst()) {
            int idCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums._ID);
            int albumCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            int artistCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            int thumbCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART);
            int numSongsCol = albumCursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
            do {
                long albumId = albumCursor.getLong(idCol);

                String album = albumCursor.getString(albumCol);
                if (TextUtils.isEmpty(album))
                    album = "Unknown";
                String artist = albumCursor.getString(artistCol);
                if (TextUtils.isEmpty(artist))
                    artist = "Unknown";
                String thumb = albumCursor.getString(thumbCol);

                int numSongs = albumCursor.getInt(numSongsCol);
                albums.add(new Album(albumId, album, artist, thumb, numSongs, 0L));
            } while (albumCursor.moveToNext());
        }
        if (albumCursor != null) albumCursor.close();
        return albums;
    }

    public static Uri getAlbumArtUri(long albumId) {
        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(sArtworkUri, albumId);
    }

    /**
     * Adds a song to the playlist whose name matches ignoring case, creating the playlist if none
     * matches. Returns true only when a member row was inserted, and shows a toast for each
     * outcome. Unlike the other helpers, context is used here with no null check, so callers must
     * pass a non-null one.
     */
    public static boolean addToPlaylist(Context context, String namePlaylist, long songId) {
        if (songId == 0) {
            ToastUtils.show(context, R.string.song_not_exist, Toast.LENGTH_LONG);
            return false;
        }
        ContentResolver resolver = context.getContentResolver();
        String[] projectionPlaylist = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME};

        Cursor cursorPlaylist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projectionPlaylist, null, null, null);

        long playlistId = 0;
        // Scans every playlist and keeps the first name that matches, ignoring case, the same rule
        // getPlaylistId uses.
        if (cursorPlaylist != null && cursorPlaylist.moveToFirst()) {
            do {
                String name = cursorPlaylist.getString(
                        cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                if (name.equalsIgnoreCase(namePlaylist)) {
                    playlistId = cursorPlaylist.getLong(cursorPlaylist.getColumnIndex(
                            MediaStore.Audio.Playlists._ID));
                    break;
                }
            } while (cursorPlaylist.moveToNext());
        }
        if (cursorPlaylist != null) cursorPlaylist.close();
        Uri playlistUri = null;
        // No match: a playlist is inserted with the requested name, then its id is read back by
        // name, because the insert's returned URI is not kept.
        if (playlistId == 0) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, namePlaylist);
            values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            long newPlaylistId = getPlaylistId(context, namePlaylist);
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    newPlaylistId);
            AppLog.error("Added Playlist: " + playlistUri);
        } else {
            playlistUri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    playlistId);
        }
        if (playlistUri != null) {
            String where = MediaStore.Audio.Playlists.Members.AUDIO_ID + "=?";
            String[] args = new String[]{String.valueOf(songId)};
            // A row with this AUDIO_ID already in the playlist stops the add with a "song already
            // in playlist" toast and returns false.
            Cursor cursor = resolver.query(playlistUri, null, where, args, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ToastUtils.show(context, R.string.song_available_in_playlist, Toast.LENGTH_SHORT);
                cursor.close();
                return false;
            }
            if (cursor != null) cursor.close();
            // get last song order
            try {
                String[] projection = new String[]{"count(*)"};
                Cursor cursorSongs;
                // Counts current members, using the same version split as queryPlaylists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    cursorSongs = resolver.query(playlistUri, null, null, null, null);
                } else {
                    cursorSongs = resolver.query(playlistUri, projection, null, null, null);
                }
                if (cursorSongs != null) {
                    cursorSongs.moveToFirst();
                    int lastOrder = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        lastOrder = cursorSongs.getCount();
                    } else {
                        lastOrder = cursorSongs.getInt(0);
                    }
                    cursorSongs.close();
                    ContentValues values = new ContentValues();
                    // The play order is the member count plus the song id. For example, 4 members
                    // and song id 100 give an order of 104.
                    values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER,
                            lastOrder + songId);
                    values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songId);
                    resolver.insert(playlistUri, values);
                    ToastUtils.show(context, context.getString(R.string.add_to_playlist_success)
                            + " " + namePlaylist + " " + context.getString(R.string.success), Toast.LENGTH_SHORT);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Reached when the URI is null, the count cursor is null, or an exception was printed
        // above.
        ToastUtils.show(context, R.string.add_to_playlist_failed, Toast.LENGTH_SHORT);
        return false;
    }

    /**
     * Returns the id of the first playlist whose name matches ignoring case, or 0 when none match
     * or the context is null.
     */
    public static long getPlaylistId(Context context, String playlistName) {
        if (context == null)
            return 0;
        ContentResolver resolver = context.getContentResolver();
        String[] projectionPlaylist = new String[]{
                MediaStore.Audio.Playlists._ID,
                MediaStore.Audio.Playlists.NAME
        };
        Cursor cursorPlaylist = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                projectionPlaylist, null, null, null);
        if (cursorPlaylist != null && cursorPlaylist.moveToFirst()) {
            do {
                String name = cursorPlaylist.getString(
                        cursorPlaylist.getColumnIndex(MediaStore.Audio.Playlists.NAME));
                // The first name that matches, ignoring case, wins.
                if (name.equalsIgnoreCase(playlistName)) {
                    long playlistId = cursorPlaylist.getLong(cursorPlaylist.getColumnIndex(
                            MediaStore.Audio.Playlists._ID));
                    cursorPlaylist.close();
                    return playlistId;
                }
            } while (cursorPlaylist.moveToNext());
        }
        if (cursorPlaylist != null) cursorPlaylist.close();
        return 0;
    }

    /**
     * Appends each given song that is not already in the queue, matching by id. Repeats within
     * songs are added once, because the first copy is already in the queue when the next is
     * checked.
     */
    public static void addToQueue(Activity activity, List<Song> songs) {
        if (songs.isEmpty()) {
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
            return;
        }
        boolean added = false;
        for (Song currentSong : songs) {
            boolean isExist = false;
            for (Song song : PlaybackState.songs) {
                if (song.getId() == currentSong.getId()) {
                    isExist = true;
                    break;
                }
            }

            if (!isExist) {
                PlaybackState.songs.add(currentSong);
                // The new last index is added to the end of shuffleOrder, so the song is reached
                // last in shuffle mode as well.
                PlaybackState.shuffleOrder.add(PlaybackState.songs.size() - 1);
                added = true;
            }
        }
        // One toast says at least one song was added; the other says all of them were already
        // queued.
        if (added) {
            ((MainActivity) activity).updatePlayerPanel();
            ToastUtils.show(activity, R.string.msg_add_to_queue, Toast.LENGTH_SHORT);
        } else {
            ToastUtils.show(activity, R.string.msg_songs_in_queue, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Replaces the queue with the given songs, turns shuffle on in both PlaybackState and the
     * "pref_shuffle" preference, starts playback through PlaybackController.playShuffle and
     * expands the player panel. activity must be a MainActivity.
     */
    public static void shufflePlay(Activity activity, List<Song> songs, long songListId, int songType) {
        if (songs.isEmpty()) {
            ToastUtils.show(activity, R.string.no_song_selected, Toast.LENGTH_SHORT);
            return;
        }
        PlaybackState.songType = songType;
        PlaybackState.isShuffle = true;
        AppUtils.getPreferences(activity).edit().putBoolean("pref_shuffle", true).apply();
        PlaybackState.songs.clear();
        PlaybackState.songs.addAll(songs);
        // The previous shuffle order is kept when the same list is reshuffled and cleared for a
        // different list. This compare runs before playShuffle is given the new list id.
        if (PlaybackState.songListId != songListId)
            PlaybackState.shuffleOrder.clear();
        PlaybackController.playShuffle(activity, songListId);
        ((MainActivity) activity).setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }
}
