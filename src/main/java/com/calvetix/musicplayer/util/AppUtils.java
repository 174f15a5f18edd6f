package com.calvetix.musicplayer.util;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.korima.mp3player.musicplayer.R;
import com.calvetix.musicplayer.model.Song;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

/**
 * Helpers for preferences, the custom background, MediaStore edits, sharing and time formatting.
 */
public class AppUtils {

    /**
     * The custom background picked from the gallery, in the app's private files.
     */
    private static final String WALLPAPER_FILE = "custom_wallpaper.jpg";
    /**
     * The player's seek bar runs from 0 to this value (the SeekBar default).
     */
    private static final int PROGRESS_MAX = 100;

    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns the custom background saved by saveBackgroundImage, or null when there is none.
     */
    public static Bitmap getWallpaperBitmap(Context context) {
        File file = new File(context.getFilesDir(), WALLPAPER_FILE);
        // decodeFile gives null when the file is missing or cannot be decoded.
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Decodes a picture no larger than needed for the screen. With blur on, the picture is shrunk
     * eightfold and stretched back, which smooths it out.
     */
    public static Bitmap loadBackgroundImage(Context context, String path, boolean blur) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // Halves the picture while the halved size still covers the screen both ways. Example:
        // 4320x7680 on a 1080x1920 screen gives sampleSize 4, decoding 1080x1920.
        while (options.outWidth / (sampleSize * 2) >= metrics.widthPixels
                && options.outHeight / (sampleSize * 2) >= metrics.heightPixels) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        // If the first pass could not read a size, the loop never ran and this decodes at full
        // size (or gives null).
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (blur && bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Bitmap small = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, width / 8), Math.max(1, height / 8), true);
            // Scales back up to the decoded size. The filtered upscale is what blurs the picture.
            bitmap = Bitmap.createScaledBitmap(small, width, height, true);
        }
        return bitmap;
    }

    public static void saveBackgroundImage(Context context, Bitmap bitmap) throws IOException {
        File file = new File(context.getFilesDir(), WALLPAPER_FILE);
        // The stream is closed even when writing fails, and the IOException reaches the caller.
        // Each save overwrites the previous background.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 out of 100. JPEG has no alpha, so transparent parts do not survive.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    public static void deleteFromMediaStore(Context context, long songId) {
        // The id is passed as a selection argument, not spliced into the selection text.
        context.getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(songId)});
    }

    /**
     * Writes a renamed song's new path, title and file name (title plus extension) to MediaStore.
     */
    public static void updateSongInMediaStore(Context context, Song song, String extension) {
        ContentValues values = new ContentValues();
        // The song must already carry its new path and title. The extension is appended as given,
        // so it needs its own dot, e.g. ".mp3".
        values.put(MediaStore.Audio.Media.DATA, song.getPath());
        values.put(MediaStore.Audio.Media.TITLE, song.getTitle());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, song.getTitle() + extension);
        context.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                MediaStore.Audio.Media._ID + "=?", new String[]{String.valueOf(song.getId())});
    }

    /**
     * Makes the song the phone's ringtone. From API 23 the caller must hold the write-settings
     * grant.
     */
    public static void setAsRingtone(Context context, Song song) {
        // The ringtone is stored as the song's MediaStore uri, not its file path.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song.getId());
        RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE, uri);
        ToastUtils.show(context, context.getString(R.string.msg_set_ringtone_success, song.getTitle()),
                Toast.LENGTH_SHORT);
    }

    /**
     * Opens the user's mail app with a message to address.
     */
    public static void sendEmail(Context context, String subject, String address) {
        // The address goes into the mailto uri exactly as given.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Sends the audio file through another app. The file goes as its MediaStore uri; a path that
     * MediaStore does not know gives the "song does not exist" toast.
     */
    public static void shareSong(Context context, String path) {
        Uri uri = null;
        // Finds the MediaStore id by the file path in the DATA column. Only the first match is
        // used.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media._ID}, MediaStore.Audio.Media.DATA + "=?",
                new String[]{path}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
            }
            cursor.close();
        }
        if (uri == null) {
            ToastUtils.show(context, R.string.song_not_exist, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }

    /**
     * Opens the app's store page, in the web browser when no store app is installed.
     */
    public static void rateApp(Context context, String packageName) {
        // Tries the store app first. Without one, startActivity throws and the web page opens
        // instead.
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    /**
     * Turns seek bar progress into a position in ms. Example: progress 25 of a 200000 ms song
     * gives 50000.
     */
    public static int progressToPosition(int progress, int duration) {
        // The long cast stops progress * duration from overflowing int: 100 * 30000000 ms would
        // pass Integer.MAX_VALUE.
        return (int) ((long) progress * duration / PROGRESS_MAX);
    }

    /**
     * Turns a position in ms into seek bar progress; 0 while the duration is unknown (0).
     */
    public static int positionToProgress(long position, long duration) {
        if (duration == 0)
            return 0;
        // Truncates toward zero. Example: 50000 of 200000 ms gives 25.
        return (int) (position * PROGRESS_MAX / duration);
    }

    /**
     * Formats ms as mm:ss, or h:mm:ss from one hour up. Example: 185000 gives "03:05".
     */
    public static String formatDuration(long millis) {
        // Partial seconds are dropped, so 999 ms shows as "00:00".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = totalSeconds % 3600 / 60;
        long seconds = totalSeconds % 60;
        // Example: 3725000 ms gives "1:02:05". Hours are not zero-padded.
        if (hours > 0)
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
