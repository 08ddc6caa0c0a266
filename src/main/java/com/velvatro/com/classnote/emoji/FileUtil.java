/*
 * Reads a whole asset file as UTF-8 text. On `IOException` it returns a fixed message string
 * instead of throwing.
 */
package com.velvatro.com.classnote.emoji;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    public static String readAssetsFile(Context context, String fileName) {
        try {
            InputStream open = context.getAssets().open(fileName);
            // The buffer size comes from `available()`, and a single `read` fills it.
            int size = open.available();
            byte[] bytes = new byte[size];
            open.read(bytes);
            open.close();
            return new String(bytes, "utf-8");
        } catch (IOException e) {

            e.printStackTrace();
            return "读取错误，请检查文件是否存在";
        }
    }
}
