/*
 * Base OkHttp WebSocket listener for subclasses to extend. The open, closed and binary-message
 * events only pass through to WebSocketListener, and closing also writes an info log.
 */
package com.velvatro.com.classnote.data.local;

import android.support.annotation.NonNull;
import android.util.Log;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

public abstract class MessageListener extends WebSocketListener {
    @Override
    public void onClosed(@NonNull WebSocket webSocket, int i, @NonNull String s) {
        super.onClosed(webSocket, i, s);
    }

    @Override
    public void onOpen(@NonNull WebSocket webSocket, @NonNull Response response) {
        super.onOpen(webSocket, response);
    }

    @Override
    public void onMessage(@NonNull WebSocket webSocket, @NonNull ByteString bytes) {
        super.onMessage(webSocket, bytes);

    }

    @Override
    public void onClosing(@NonNull WebSocket webSocket, int code, @NonNull String reason) {
        super.onClosing(webSocket, code, reason);
        // The tag and the message are the same fixed text, logged when the remote peer starts
        // closing, before onClosed.
        Log.i("准备关闭", "准备关闭");
    }
}
