package com.velvatro.com.classnote.utils;

import android.graphics.BitmapFactory;

/**
 * 图片工具
 */
public class BitmapUtils {

    /**
     * Reads only the image's bounds: outWidth and outHeight are set, no bitmap is decoded. Both
     * are -1 when the file is not an image.
     */
    public static BitmapFactory.Options decodeBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The result is null in this mode; the answer is read from options. An unreadable path
        // also leaves -1.
        BitmapFactory.decodeFile(path, options);
        return options;
    }
}
