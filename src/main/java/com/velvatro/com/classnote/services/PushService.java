package com.velvatro.com.classnote.services;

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

import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.data.local.MessageListener;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.entity.MessageType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

/**
 * 推送服务的共同部分：以 user_id 与 token 连接推送服务器的 websocket，保持连接、断开后重连，
 * 把每条消息交给 handleMessage，并在后台时以通知送达
 */
public abstract class PushService extends Service {

    /**
     * A ping goes out this often; a connection that has not answered the last one by the next is
     * taken as dead.
     */
    private static final long PING_INTERVAL = 30 * 1000;
    /**
     * How long after a drop the service connects again.
     */
    private static final long RECONNECT_DELAY = 5 * 1000;

    protected final Gson gson = new Gson();
    /**
     * Every callback posts its work to the main looper, so the fields below are only touched there
     * and need no locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient();
    private final String tag;
    private final String endpoint;
    private final String appName;
    private final String channel;
    private final String channelName;
    private final int icon;
    private WebSocket webSocket;
    private int userId;
    private String token;
    private boolean waitingPong;
    private int notificationId;

    /**
     * @param endpoint the push server's ws/wss endpoint; appName, the app it knows this service as
     * @param channel the notifications' channel and tag; channelName and icon, how they show
     */
    protected PushService(String tag, String endpoint, String appName, String channel, String channelName, int icon) {
        this.tag = tag;
        this.endpoint = endpoint;
        this.appName = appName;
        this.channel = channel;
        this.channelName = channelName;
        this.icon = icon;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start (a new sign-in) replaces the connection with one for the user it names.
        if (intent != null) {
            // Without the extra, userId is 0.
            userId = intent.getIntExtra("user_id", 0);
            token = intent.getStringExtra("token");
            connect();
        }
        // If the system kills the service, it restarts with the last intent and reconnects as the
        // same user.
        return START_REDELIVER_INTENT;
    }

    /**
     * Runs on the main thread, as every callback below hands its work there; a socket that is no
     * longer webSocket (replaced, or closed with the service) is ignored.
     */
    private void connect() {
        // Timers are cleared before the swap, so a pending reconnect or ping never acts on the new
        // socket.
        handler.removeCallbacks(reconnect);
        handler.removeCallbacks(keepAlive);
        if (webSocket != null) {
            // The old socket's later callbacks find it is no longer webSocket and do nothing.
            webSocket.close(1000, null);
        }
        // OkHttp takes the ws/wss endpoint as http/https.
        HttpUrl url = HttpUrl.parse(endpoint.replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("app", appName)
                .addQueryParameter("type", "client")
                .addQueryParameter("platform", "android")
                .addQueryParameter("app_user_id", String.valueOf(userId))
                .addQueryParameter("m_app_token", token)
                .build();
        webSocket = client.newWebSocket(new Request.Builder().url(url).build(), new MessageListener() {
            @Override
            public void onOpen(@NonNull WebSocket socket, @NonNull Response response) {
                handler.post(() -> {
                    // OkHttp calls back on its own threads; the check runs on the main thread
                    // after the swap.
                    if (socket == webSocket) {
                        waitingPong = false;
                        // The first ping goes out one interval after opening.
                        handler.postDelayed(keepAlive, PING_INTERVAL);
                    }
                });
            }

            @Override
            public void onMessage(@NonNull WebSocket socket, @NonNull String text) {
                try {
                    RealtimeMessage message = gson.fromJson(text, RealtimeMessage.class);
                    if (message != null) {
                        // Parsing runs on OkHttp's thread; only the parsed message goes to the
                        // main thread.
                        handler.post(() -> receive(message));
                    }
                } catch (JsonSyntaxException e) {
                    Log.i(tag, "无法解析的消息：" + text);
                }
            }

            @Override
            public void onClosing(@NonNull WebSocket socket, int code, @NonNull String reason) {
                super.onClosing(socket, code, reason);
                // Answers the server's close, so that onClosed follows and brings the reconnect.
                socket.close(1000, null);
            }

            @Override
            public void onClosed(@NonNull WebSocket socket, int code, @NonNull String reason) {
                handler.post(() -> dropped(socket));
            }

            @Override
            public void onFailure(@NonNull WebSocket socket, @NonNull Throwable t, Response response) {
                Log.i(tag, "连接失败：" + t.getMessage());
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
                // cancel drops the socket at once and is reported through onFailure, which leads
                // to dropped and the reconnect. Example: a ping at 30 s with no pong by 60 s is
                // cut at 60 s and reconnected at about 65 s.
                webSocket.cancel();
                return;
            }
            RealtimeMessage.Message ping = new RealtimeMessage.Message();
            ping.type = "ping";
            ping.content = "";
            // Set before sending, so a pong arriving before the next run clears it.
            waitingPong = true;
            webSocket.send(gson.toJson(ping));
            handler.postDelayed(this, PING_INTERVAL);
        }
    };

    private void dropped(WebSocket socket) {
        // A replaced or destroyed socket must not schedule a reconnect.
        if (socket != webSocket) {
            return;
        }
        handler.removeCallbacks(keepAlive);
        handler.postDelayed(reconnect, RECONNECT_DELAY);
    }

    /**
     * Runs on the main thread for each message: the pong answers the last ping, the others go to
     * handleMessage.
     */
    private void receive(RealtimeMessage message) {
        if (message.type == null) {
            return;
        }
        if (MessageType.PONG.equals(message.type)) {
            waitingPong = false;
        } else {
            handleMessage(message);
        }
    }

    /**
     * Runs on the main thread for each message but the pong, its type never null.
     */
    protected abstract void handleMessage(RealtimeMessage message);

    /**
     * With a screen in front, the broadcast its receiver handles (BaseActivity); in the background,
     * a notification that opens the screen the message is for.
     */
    protected void deliver(Intent broadcast, Intent screen, String title, String text) {
        if (!CnoteApplication.isInBackground()) {
            sendBroadcast(broadcast);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists leaves it as it is, so this may run for every
            // notification.
            manager.createNotificationChannel(new NotificationChannel(channel, channelName, NotificationManager.IMPORTANCE_HIGH));
        }
        // Each notification gets its own id and request code, so earlier ones stay shown and each
        // PendingIntent keeps its own extras.
        notificationId++;
        // NEW_TASK is needed to start an activity from a service.
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_ALL)
                .build();
        manager.notify(channel, notificationId, notification);
    }

    @Override
    public void onDestroy() {
        // Pending pings and reconnects are dropped first.
        handler.removeCallbacksAndMessages(null);
        if (webSocket != null) {
            WebSocket socket = webSocket;
            // Cleared before closing, so the closing socket's callbacks see it as stale and no
            // reconnect is scheduled.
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
