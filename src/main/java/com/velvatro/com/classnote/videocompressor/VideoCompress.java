package com.velvatro.com.classnote.videocompressor;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for a video compressor: no package that compresses video is available here, so the
 * "compressed" file is a copy of the input. The copy runs on its own thread and the listener hears
 * onStart, onProgress (percent of the input copied, 0 to 100) and then onSuccess, or onFail when the
 * input cannot be read or the output cannot be written, all on the main thread, since callers
 * update their views from it.
 */
public class VideoCompress {

    private static final int BUFFER_SIZE = 64 * 1024;

    public static void compressVideoLow(final String srcPath, final String destPath, final CompressListener listener) {
        // A main-looper handler puts every callback on the UI thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        // onStart is queued before the thread starts, and the queue runs in order, so it always
        // comes before the first onProgress.
        handler.post(listener::onStart);
        new Thread(() -> {
            boolean success = copy(srcPath, destPath, handler, listener);
            // The result is posted after the last progress post, so onSuccess or onFail always
            // comes last.
            handler.post(success ? listener::onSuccess : listener::onFail);
        }).start();
    }

    private static boolean copy(String srcPath, String destPath, Handler handler, CompressListener listener) {
        File source = new File(srcPath);
        // length() is 0 for an empty file. A missing file makes the FileInputStream below throw,
        // which gives onFail.
        long total = source.length();
        try (InputStream in = new FileInputStream(source);
             OutputStream out = new FileOutputStream(destPath)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            long done = 0;
            int lastPercent = -1;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                done += read;
                // Long arithmetic keeps done * 100 from overflowing on large files: 655360 of
                // 1310720 bytes gives 50. An empty source reports 100.
                final int percent = total > 0 ? (int) (done * 100 / total) : 100;
                // Posting only on a change caps progress at 101 messages whatever the file size.
                if (percent != lastPercent) {
                    lastPercent = percent;
                    handler.post(() -> listener.onProgress(percent));
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }
}
