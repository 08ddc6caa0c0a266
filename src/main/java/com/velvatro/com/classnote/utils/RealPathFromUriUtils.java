package com.velvatro.com.classnote.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * 根据Uri获取文件的真实路径
 */
public class RealPathFromUriUtils {

    /**
     * The file path behind a file:// or content:// Uri (a gallery, document or media Uri). A
     * content Uri with no file path of its own, such as a FileProvider Uri, is copied into the
     * app's cache and that copy's path is returned. Null if the Uri cannot be read.
     */
    public static String getRealPathFromUri(Context context, Uri uri) {
        // A file Uri already carries its path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String path = null;
        // DocumentsContract exists only from KitKat (API 19). Older devices take the plain content
        // branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            path = getDocumentPath(context, uri);
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            path = getDataColumn(context, uri, null, null);
        }
        // A provider may give no path or one this app cannot see. Either way the content is
        // copied, so callers always get a readable file or null.
        if (path == null || !new File(path).exists()) {
            path = copyToCache(context, uri);
        }
        return path;
    }

    private static String getDocumentPath(Context context, Uri uri) {
        String docId = DocumentsContract.getDocumentId(uri);
        String authority = uri.getAuthority();
        // Only the primary volume is mapped. An SD card id such as "1A2B-3C4D:x" gives null and
        // falls back to a copy.
        if ("com.android.externalstorage.documents".equals(authority)) {
            // "primary:DCIM/a.jpg"
            String[] split = docId.split(":");
            // The length check turns an id with no path part, such as "primary", into null instead
            // of an index error.
            if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + split[1];
            }
        } else if ("com.android.providers.downloads.documents".equals(authority)) {
            // A "raw:" id holds the path itself after the 4-character prefix:
            // "raw:/sdcard/Download/a.pdf" gives "/sdcard/Download/a.pdf".
            if (docId.startsWith("raw:")) {
                return docId.substring(4);
            }
            try {
                // Only numeric ids can be looked up in public downloads. Any other id gives null,
                // so the caller copies the content.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                return getDataColumn(context, contentUri, null, null);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if ("com.android.providers.media.documents".equals(authority)) {
            // "image:123", "video:45" or "audio:6"
            String[] split = docId.split(":");
            Uri contentUri = null;
            if ("image".equals(split[0])) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(split[0])) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(split[0])) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            if (contentUri != null && split.length > 1) {
                // The id goes in as a selection argument, not into the query text.
                return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        return getColumn(context, uri, MediaStore.MediaColumns.DATA, selection, selectionArgs);
    }

    /**
     * The column of the first row the Uri's provider answers, or null.
     */
    private static String getColumn(Context context, Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex gives -1 when the provider left the column out.
                int index = cursor.getColumnIndex(column);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            // a provider without the column (such as _data) refuses the projection
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The last part of a path, or null when there is none that names a file in a folder.
     */
    private static String fileName(String path) {
        if (path == null) {
            return null;
        }
        String name = new File(path).getName();
        // Rejecting "", "." and ".." keeps the copy inside cacheDir. new File(cacheDir, "..")
        // would name its parent folder.
        return name.isEmpty() || ".".equals(name) || "..".equals(name) ? null : name;
    }

    /**
     * Copies the Uri's content to cacheDir under its display name (so the extension stays).
     */
    private static String copyToCache(Context context, Uri uri) {
        // The display name comes first, then the Uri's last segment, then "file". getName drops
        // any folders, so "a/b.mp4" gives "b.mp4".
        String name = fileName(getColumn(context, uri, OpenableColumns.DISPLAY_NAME, null, null));
        if (name == null) {
            name = fileName(uri.getLastPathSegment());
        }
        if (name == null) {
            name = "file";
        }
        // A later copy with the same name replaces the earlier one in the cache.
        File file = new File(context.getCacheDir(), name);
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null when the provider crashed, so this is treated like a
            // read failure.
            if (in == null) {
                return null;
            }
            FileUtils.copy(in, file);
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
