package com.velvatro.com.classnote.utils;

import android.content.Context;
import android.net.Uri;

/**
 * 视频工具
 */
public class VideoUtils {

    /**
     * The file path of a picked video (a document, media or file Uri); the name keeps the
     * video's extension, which the caller checks.
     */
    public static String getFilePath(Context context, Uri uri) {
        // A video with no path of its own comes back as a copy in the cache under its display
        // name, or null when it cannot be read.
        return RealPathFromUriUtils.getRealPathFromUri(context, uri);
    }
}
