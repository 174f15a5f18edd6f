/*
 * Turns a uri into a file path. A file uri gives its own path. A document uri from the external
 * storage or media provider becomes a storage path or a MediaStore row lookup. Any other content
 * uri is asked directly for its data column. Both lookups go through queryData, which reads the
 * first row of a one-column query.
 */
package com.calvetix.musicplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

public class MediaFileHelper {

    /**
     * Returns the file path behind a file uri, a MediaStore uri, or a document uri from the
     * external storage or media providers (as the system picker returns); null when none is
     * known.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        // A file uri already holds the path, so no provider is asked.
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Document uris exist only from KitKat on. Below that this branch is skipped, and a
        // content uri falls through to the direct query further down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids look like "primary:Pictures/a.jpg" or "image:42".
            String[] parts = DocumentsContract.getDocumentId(uri).split(":", 2);
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume maps onto the external storage directory, so
                // "primary:Music/a.mp3" becomes that directory plus "/Music/a.mp3". Any other
                // volume gives null.
                if ("primary".equalsIgnoreCase(parts[0]))
                    return Environment.getExternalStorageDirectory() + "/" + parts[1];
                return null;
            }
            if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri;
                // The id's prefix picks the MediaStore table and the rest is the row id. For
                // "audio:42", the audio table is queried for _ID 42. Other prefixes give null.
                switch (parts[0]) {
                    case "image":
                        contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "video":
                        contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                        break;
                    case "audio":
                        contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                        break;
                    default:
                        return null;
                }
                return queryData(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{parts[1]});
            }
            return null;
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // A content uri that is not a document, such as a MediaStore item uri, already names
            // its row, so it is queried with no selection.
            return queryData(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the data column of the first row. It gives null when the resolver returns no cursor
     * or the cursor is empty. The cursor is closed whenever one comes back.
     */
    private static String queryData(Context context, Uri uri, String selection, String[] selectionArgs) {
        String path = null;
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        return path;
    }
}
