package com.velvatro.com.classnote.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.velvatro.com.classnote.ActivityHome;
import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.MessageListener;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.entity.MessageType;
import com.velvatro.com.classnote.entity.Notice;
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
    private static final String CHANNEL = "cnote";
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
        HttpUrl url = HttpUrl.parse(BuildConfig.WEBSOCKET_ENDPOINT.replaceFirst("^ws", "http")).newBuilder()
                .addQueryParameter("app", BuildConfig.WEBSOCKET_APP_NAME)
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
     * Runs on the main thread for each message: keeps what the screens read (Info.NOTICE,
     * CnoteApplication.signRequest) and hands the message on.
     */
    private void handleMessage(RealtimeMessage message) {
        if (message.type == null) {
            return;
        }
        switch (message.type) {
            case MessageType.PONG:
                waitingPong = false;
                break;
            case MessageType.COURSENOTICE:
                Info.NOTICE = gson.fromJson(message.content, Notice.class);
                deliver(new Intent(MessageType.COURSENOTICE),
                        new Intent(this, ActivityHome.class).putExtra("has_notice", true),
                        "课程通知：" + Info.NOTICE.course_name, Info.NOTICE.content);
                break;
            case MessageType.CLASSSIGNIN:
                SignRequest request = gson.fromJson(message.content, SignRequest.class);
                CnoteApplication.signRequest = request;
                String prompt = checkSignIn(request);
                // The screens show the photo dialog for a pending request when they resume, so
                // the notification opens the home screen with no extra.
                deliver(new Intent(prompt != null ? prompt : MessageType.CLASSSIGNIN),
                        new Intent(this, ActivityHome.class),
                        "有老师发起点名", request.chapter_name + " " + request.teacher_name);
                break;
            case MessageType.LOCATIONPERMISSION:
            case MessageType.WIFIPERMISSION:
            case MessageType.LOCATIONNOTOPEN:
                sendBroadcast(new Intent(message.type));
                break;
            default:
                Log.i(TAG, message.type + "：" + message.content);
        }
    }

    /**
     * The checks the course screen's sign-in radar makes: location allowed and on, and for a
     * Wi-Fi sign-in the Wi-Fi allowed and a classroom access point among the last scan's, whose
     * BSSID goes into checkedBssid. Answers the prompt to show first, or null when none is needed.
     */
    private String checkSignIn(SignRequest request) {
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            return MessageType.LOCATIONPERMISSION;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return MessageType.LOCATIONNOTOPEN;
        }
        if (request.is_wifi != 1) {
            request.checkedBssid = "";
            return null;
        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PermissionChecker.PERMISSION_GRANTED) {
            return MessageType.WIFIPERMISSION;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (request.location_info != null && request.location_info.bssids != null) {
            for (ScanResult scanResult : wifiManager.getScanResults()) {
                if (request.location_info.bssids.contains(scanResult.BSSID.toLowerCase())) {
                    request.checkedBssid = scanResult.BSSID.toLowerCase();
                    break;
                }
            }
        }
        return null;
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
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "课堂笔记", NotificationManager.IMPORTANCE_HIGH));
        }
        notificationId++;
        screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.my_course)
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
