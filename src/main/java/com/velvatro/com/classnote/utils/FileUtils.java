package com.velvatro.com.classnote.utils;

import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

import okhttp3.ResponseBody;

/**
 * 文件工具：MIME类型、保存下载内容
 */
public class FileUtils {

    /**
     * The MIME type from the file's extension, "application/octet-stream" when it is unknown.
     */
    public static String getMimeType(String path) {
        String type = null;
        // The extension is what follows the last dot, lower-cased because the map is looked up by
        // lower-case extensions: "Notes.PDF" asks for "pdf".
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(path.substring(dot + 1).toLowerCase());
        }
        if (type == null) {
            // Java's own table by file name is the second chance when Android's map has no entry.
            type = URLConnection.guessContentTypeFromName(path);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /**
     * Writes the body to path, making its folder first. False when there is no body or the write
     * fails; a failed write leaves no partial file behind.
     */
    public static boolean writeResponseBodyToDisk(String path, ResponseBody body) {
        if (body == null) {
            return false;
        }
        File file = new File(path);
        File dir = file.getParentFile();
        // FileOutputStream cannot create missing folders, so they are made first. If that fails,
        // it shows up as the write's IOException.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        try {
            copy(body.byteStream(), file);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The half-written file is removed so that a failed download is never taken for a
            // whole one.
            file.delete();
            return false;
        }
    }

    /**
     * Writes everything in to file and closes both; a failure is the caller's to handle.
     */
    static void copy(InputStream in, File file) throws IOException {
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // 4096 bytes are copied per read, so memory use stays the same for any size of file.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            try {
                // The input is closed here too, so callers must not read it after copy returns or
                // throws.
                in.close();
                if (out != null) out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
