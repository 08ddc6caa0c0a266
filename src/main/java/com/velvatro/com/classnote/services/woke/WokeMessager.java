package com.velvatro.com.classnote.services.woke;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.WokeActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.MessageListener;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.entity.MessageType;
import com.velvatro.com.classnote.entity.woke.ForbiddenMessage;
import com.velvatro.com.classnote.entity.woke.Inform;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * 蜗壳推送服务：以蜗壳的 user_id 与 token 连接推送服务器的 websocket，接收资讯、回复、禁言等消息
 */
public class WokeMessager extends Service {

    private static final String TAG = "WokeMessager";
    private static final String CHANNEL = "woke";
    /**
     * A ping goes out this often; a connection that has not answered the last one by the next is
     * taken as dead.
     */
    private static final long PING_INTERVAL = 30 * 1000;
    /**
     * How long after a drop the service connects again.
     */
    private static final long RECONNECT_DELAY = 5 * 1000;

    private final Gson gson = new Gson();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private WebSocket webSocket;
    private int userId;
    private String token;
    private boolean waitingPong;
    private int notificationId;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (a new sign-in) replaces the connection with one for the user it names.
        if (intent != null) {
            userId = intent.getIntExtra("user_id", 0);
            token = intent.getStringExtra("token");
            connect();
        }
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the main thread, as every callback below hands its work there; a socket that is no
     * longer webSocket (replaced, or closed with the service) is ignored.
     */
    private void connect() {
        handler.removeCallbacks(reconnect);
        handler.removeCallbacks(keepAlive);
        if (webSocket != null) {
            webSocket.close(1000, null);
        }
        // OkHttp takes the ws/wss endpoint as http/https.
        HttpUrl url = HttpUrl.parse(BuildConfig.WOKE_WEBSOCKET_ENDPOINT.replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("app", BuildConfig.Woke_WEBSOCKET_APP_NAME)
                .addQueryParameter("type", "client")
                .addQueryParameter("platform", "android")
                .addQueryParameter("app_user_id", String.valueOf(userId))
                .addQueryParameter("m_app_token", token)
                .build();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new MessageListener() {
            @Override
            public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
                handler.post(() -> {
                    if (socket == webSocket) {
                        waitingPong = false;
                        handler.postDelayed(keepAlive, PING_INTERVAL);
                    }
                });
            }

            @Override
            public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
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
            public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
                super.onClosing(socket, code, reason);
                socket.close(1000, null);
            }

            @Override
            public void onClosed(@NonNull WebSocket socket, int code, @NonNull String reason) {
                handler.post(() -> dropped(socket));
            }

            @Override
            public void onFailure(@NonNull WebSocket socket, @NonNull Throwable t, Response response) {
                Log.i(TAG, "连接失败：" + t.getMessage());
                handler.post(() -> dropped(socket));
            }
        });
    }

    private final Runnable reconnect = this::connect;

    /**
     * Sends {type: "ping"} and waits for the "pong"; when the last ping is still unanswered the
     * connection is cut, which brings the reconnect.
     */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            if (waitingPong) {
                webSocket.cancel();
                return;
            }
            RealtimeMessage.Message ping = new RealtimeMessage.Message();
            ping.type = "ping";
            ping.content = "";
            waitingPong = true;
            webSocket.send(gson.toJson(ping));
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    private void dropped(WebSocket socket) {
        if (socket != webSocket) {
            return;
        }
        handler.removeCallbacks(keepAlive);
        handler.postDelayed(reconnect, RECONNECT_DELAY);
    }

    /**
     * Runs on the main thread for each message: keeps what the screens read (Info.RECEIVE_REPLY,
     * Info.FORBIDDEN, Info.INFORM) and hands the message on.
     */
    private void handleMessage(RealtimeMessage message) {
        if (message.type == null) {
            return;
        }
        Intent screen = new Intent(this, WokeActivity.class);
        switch (message.type) {
            case MessageType.PONG:
                waitingPong = false;
                break;
            case MessageType.WOKE_NEWS:
                // "type" is the post's is_talking: 1, a talk post, lights the talk tab.
                News news = gson.fromJson(message.content, News.class);
                deliver(new Intent(MessageType.WOKE_NEWS).putExtra("type", news.is_talking),
                        screen.putExtra("redIsShow", news.is_talking == 1),
                        "蜗壳有新消息", news.is_talking == 1 ? news.content : news.title);
                break;
            case MessageType.WOKE_REPLY:
            case MessageType.SOCIAL_REPLY:
                Info.RECEIVE_REPLY = gson.fromJson(message.content, Reply.class);
                if (CnoteApplication.isInBackground()) {
                    // WokeActivity shows the red dots of the unread counts when it opens.
                    if (MessageType.WOKE_REPLY.equals(message.type)) {
                        WokeTokenStore.getInstance().getUserToken().message.woke_reply++;
                    } else {
                        WokeTokenStore.getInstance().getUserToken().message.woke_help_reply++;
                    }
                }
                deliver(new Intent(message.type), screen, "您有新回复", Info.RECEIVE_REPLY.content);
                break;
            case MessageType.WOKE_FORBIDDEN:
                Info.FORBIDDEN = gson.fromJson(message.content, ForbiddenMessage.class);
                deliver(new Intent(MessageType.WOKE_FORBIDDEN), screen.putExtra("forbidden", true),
                        "您发布的内容已被屏蔽", Info.FORBIDDEN.title);
                break;
            case MessageType.WOKE_NOTICE:
                Info.INFORM = gson.fromJson(message.content, Inform.class);
                deliver(new Intent(MessageType.WOKE_NOTICE), screen.putExtra("notice", true),
                        Info.INFORM.title, Info.INFORM.content);
                break;
            default:
                Log.i(TAG, message.type + "：" + message.content);
        }
    }

    /**
     * With a screen in front, the broadcast its receiver handles (BaseActivity); in the background,
     * a notification that opens the screen the message is for.
     */
    private void deliver(Intent broadcast, Intent screen, String title, String text) {
        if (!CnoteApplication.isInBackground()) {
            sendBroadcast(broadcast);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "蜗壳", NotificationManager.IMPORTANCE_HIGH));
        }
        notificationId++;
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.woke_reply)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        manager.notify(CHANNEL, notificationId, notification);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            WebSocket socket = webSocket;
            webSocket = null;
            socket.close(1000, null);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
