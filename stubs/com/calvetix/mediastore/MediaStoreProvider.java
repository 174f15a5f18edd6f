package com.calvetix.mediastore;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;

/**
 * Stand-in for Android's MediaStore content provider (authority "media"), which Robolectric lacks.
 * It keeps the audio media, artists, albums, playlists and playlist members that the app reads and
 * writes in an in-memory SQLite database, under the column names MediaStore uses. Artists and
 * albums are views over the audio rows. The start and the tests register it
 * (Robolectric.setupContentProvider(MediaStoreProvider.class, "media")); the app's manifest never
 * does.
 */
public class MediaStoreProvider extends ContentProvider {

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ARTISTS = 3;
    private static final int ALBUMS = 4;
    private static final int PLAYLISTS = 5;
    private static final int MEMBERS = 6;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("media", "external/audio/media", AUDIO);
        MATCHER.addURI("media", "external/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "external/audio/artists", ARTISTS);
        MATCHER.addURI("media", "external/audio/albums", ALBUMS);
        MATCHER.addURI("media", "external/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "external/audio/playlists/#/members", MEMBERS);
    }

    private SQLiteOpenHelper helper;

    /**
     * Adds an audio file as MediaStore would list it. A name "Artist - Title.wav" gives the artist
     * and the title; a name without " - " is all title, with the artist {@link MediaStore#UNKNOWN_STRING}.
     * The album is the name of the file's folder. The provider gives one artist id per artist name
     * and one album id per album name.
     */
    public static Uri addAudioFile(ContentResolver resolver, File file) {
        String name = file.getName();
        String base = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = MediaStore.UNKNOWN_STRING;
        String title = base;
        int dash = base.indexOf(" - ");
        if (dash >= 0) {
            artist = base.substring(0, dash).trim();
            title = base.substring(dash + 3).trim();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, file.getAbsoluteFile().getParentFile().getName());
        values.put(MediaStore.Audio.Media.DATE_ADDED, file.lastModified() / 1000);
        return resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    @Override
    public boolean onCreate() {
        helper = new Database(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target target = target(uri, selection, selectionArgs, false);
        Cursor cursor = helper.getReadableDatabase().query(target.table, projection, target.selection,
                target.args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, unlike MediaStore, which answers with MIME types such as
        // vnd.android.cursor.dir/audio.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues(values);
        String table;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                if (!row.containsKey(MediaStore.Audio.Media.ARTIST_ID))
                    row.put(MediaStore.Audio.Media.ARTIST_ID, idFor(db, "artist_id", "artist",
                            row.getAsString(MediaStore.Audio.Media.ARTIST)));
                if (!row.containsKey(MediaStore.Audio.Media.ALBUM_ID))
                    row.put(MediaStore.Audio.Media.ALBUM_ID, idFor(db, "album_id", "album",
                            row.getAsString(MediaStore.Audio.Media.ALBUM)));
                table = "audio";
                break;
            case PLAYLISTS:
                // MediaStore stamps a new playlist itself; the app sorts playlists by this column
                if (!row.containsKey(MediaStore.Audio.Playlists.DATE_ADDED))
                    row.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis() / 1000);
                table = "playlists";
                break;
            case MEMBERS:
                row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId(uri));
                table = "playlist_members";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        long id = db.insertOrThrow(table, null, row);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target target = target(uri, selection, selectionArgs, true);
        int count = helper.getWritableDatabase().delete(target.table, target.selection, target.args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Target target = target(uri, selection, selectionArgs, true);
        int count = helper.getWritableDatabase().update(target.table, values, target.selection, target.args);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * The table (to write) or view (to read) behind a URI, with the id the URI names added to the
     * caller's selection.
     */
    private static Target target(Uri uri, String selection, String[] selectionArgs, boolean write) {
        switch (MATCHER.match(uri)) {
            case AUDIO:
                return new Target("audio", selection, selectionArgs);
            case AUDIO_ID:
                return new Target("audio", MediaStore.Audio.Media._ID, ContentUris.parseId(uri),
                        selection, selectionArgs);
            case ARTISTS:
                return new Target("artists", selection, selectionArgs);
            case ALBUMS:
                return new Target("albums", selection, selectionArgs);
            case PLAYLISTS:
                return new Target("playlists", selection, selectionArgs);
            case MEMBERS:
                return new Target(write ? "playlist_members" : "members",
                        MediaStore.Audio.Playlists.Members.PLAYLIST_ID, playlistId(uri), selection, selectionArgs);
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    // content://media/external/audio/playlists/<id>/members
    private static long playlistId(Uri uri) {
        return Long.parseLong(uri.getPathSegments().get(3));
    }

    /**
     * The id the audio rows already give this name, or the next free one.
     */
    private static long idFor(SQLiteDatabase db, String idColumn, String nameColumn, String name) {
        return DatabaseUtils.longForQuery(db, "SELECT COALESCE((SELECT " + idColumn + " FROM audio WHERE "
                + nameColumn + " = ? LIMIT 1), (SELECT IFNULL(MAX(" + idColumn + "), 0) + 1 FROM audio))",
                new String[]{name});
    }

    private static final class Target {
        final String table;
        final String selection;
        final String[] args;

        Target(String table, String selection, String[] args) {
            this.table = table;
            this.selection = selection;
            this.args = args;
        }

        /**
         * Rows of the table whose idColumn is id and that match the caller's selection.
         */
        Target(String table, String idColumn, long id, String selection, String[] selectionArgs) {
            this.table = table;
            this.selection = idColumn + " = ?" + (TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")");
            int extra = selectionArgs == null ? 0 : selectionArgs.length;
            this.args = new String[1 + extra];
            this.args[0] = String.valueOf(id);
            if (extra > 0)
                System.arraycopy(selectionArgs, 0, this.args, 1, extra);
        }
    }

    /**
     * The in-memory database: audio, playlists and playlist_members tables; artists, albums and
     * members (playlist members with their audio columns) views. Deleting a song or a playlist
     * deletes its member rows, as MediaStore does.
     */
    private static final class Database extends SQLiteOpenHelper {

        Database(Context context) {
            super(context, null, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                    + "_display_name TEXT, title TEXT, artist TEXT, artist_id INTEGER, album TEXT, "
                    + "album_id INTEGER, date_added INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                    + "date_added INTEGER, date_modified INTEGER)");
            db.execSQL("CREATE TABLE playlist_members (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, "
                    + "COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
            db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, artist, NULL AS album_art, "
                    + "COUNT(*) AS numsongs FROM audio GROUP BY album_id");
            db.execSQL("CREATE VIEW members AS SELECT m._id AS _id, m.playlist_id AS playlist_id, "
                    + "m.audio_id AS audio_id, m.play_order AS play_order, a._data AS _data, "
                    + "a._display_name AS _display_name, a.title AS title, a.artist AS artist, "
                    + "a.artist_id AS artist_id, a.album AS album, a.album_id AS album_id, "
                    + "a.date_added AS date_added FROM playlist_members m JOIN audio a ON a._id = m.audio_id");
            db.execSQL("CREATE TRIGGER audio_cleanup AFTER DELETE ON audio BEGIN "
                    + "DELETE FROM playlist_members WHERE audio_id = OLD._id; END");
            db.execSQL("CREATE TRIGGER playlists_cleanup AFTER DELETE ON playlists BEGIN "
                    + "DELETE FROM playlist_members WHERE playlist_id = OLD._id; END");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
