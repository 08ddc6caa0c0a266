package com.velvatro.com.classnote.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.data.local.MessageListener;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.entity.MessageType;
import com.velvatro.com.classnote.entity.SignInfo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * 课堂笔记推送服务：以 user_id 与 token 连接推送服务器的 websocket，接收课程通知、签到请求等消息
 */
public class MessagingService extends Service {

    private static final String TAG = "MessagingService";

    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;

    /**
     * 签到请求：服务器推送或 class-sign-in/get-last-active-sign-in-request 返回的签到记录
     */
    public static class SignRequest extends SignInfo {
        /**
         * 1 when the sign-in needs the classroom Wi-Fi.
         */
        public int is_wifi;
        public LocationInfo location_info;
        /**
         * The classroom Wi-Fi found on this phone, filled in by the app, not by the server.
         */
        public String checkedBssid;

        public static class LocationInfo {
            /**
             * Lower-case BSSIDs of the classroom's access points.
             */
            public List<String> bssids;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (a new sign-in) replaces the connection with one for the user it names.
        if (intent != null) {
            connect(intent.getIntExtra("user_id", 0), intent.getStringExtra("token"));
        }
        return START_REDELIVER_INTENT;
    }

    private void connect(int userId, String token) {
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        // OkHttp takes the ws/wss endpoint as http/https.
        HttpUrl url = HttpUrl.parse(BuildConfig.WEBSOCKET_ENDPOINT.replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("app", BuildConfig.WEBSOCKET_APP_NAME)
                .addQueryParameter("type", "client")
                .addQueryParameter("platform", "android")
                .addQueryParameter("app_user_id", String.valueOf(userId))
                .addQueryParameter("m_app_token", token)
                .build();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new MessageListener() {
            @Override
            public void onMessage(@NonNull WebSocket webSocket, @NonNull String text) {
                try {
                    RealtimeMessage message = gson.fromJson(text, RealtimeMessage.class);
                    if (message != null) {
                        handler.post(() -> handleMessage(message));
                    }
                } catch (JsonSyntaxException e) {
                    Log.i(TAG, "无法解析的消息：" + text);
                }
            }

            @Override
            public void onFailure(@NonNull WebSocket webSocket, @NonNull Throwable t, Response response) {
                Log.i(TAG, "连接失败：" + t.getMessage());
            }
        });
    }

    /**
     * Runs on the main thread for each message. Turning each message type into its work (the
     * message kept in Info or CnoteApplication, the broadcast BaseActivity listens for) is still
     * to come; for now a message is only logged.
     */
    private void handleMessage(RealtimeMessage message) {
        if (MessageType.PONG.equals(message.type)) {
            return;
        }
        Log.i(TAG, message.type + "：" + message.content);
    }

    @Override
    public void onDestroy() {
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
