package com.velvatro.com.classnote.services;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.support.v4.content.PermissionChecker;
import android.util.Log;

import com.velvatro.com.classnote.ActivityHome;
import com.velvatro.com.classnote.BuildConfig;
import com.velvatro.com.classnote.CnoteApplication;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.remote.RealtimeMessage;
import com.velvatro.com.classnote.entity.MessageType;
import com.velvatro.com.classnote.entity.Notice;
import com.velvatro.com.classnote.entity.SignInfo;

import java.util.List;

/**
 * 课堂笔记推送服务：以 user_id 与 token 连接推送服务器的 websocket，接收课程通知、签到请求等消息
 */
public class MessagingService extends PushService {

    private static final String TAG = "MessagingService";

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

    public MessagingService() {
        super(TAG, BuildConfig.WEBSOCKET_ENDPOINT, BuildConfig.WEBSOCKET_APP_NAME, "cnote", "课堂笔记", R.drawable.my_course);
    }

    /**
     * Runs on the main thread for each message: keeps what the screens read (Info.NOTICE,
     * CnoteApplication.signRequest) and hands the message on.
     */
    @Override
    protected void handleMessage(RealtimeMessage message) {
        switch (message.type) {
            case MessageType.COURSENOTICE:
                // Kept in Info.NOTICE before deliver, because the title reads it and the home
                // screen reads it when opened with has_notice.
                Info.NOTICE = gson.fromJson(message.content, Notice.class);
                deliver(new Intent(MessageType.COURSENOTICE),
                        new Intent(this, ActivityHome.class).putExtra("has_notice", true),
                        "课程通知：" + Info.NOTICE.course_name, Info.NOTICE.content);
                break;
            case MessageType.CLASSSIGNIN:
                SignRequest request = gson.fromJson(message.content, SignRequest.class);
                // Stored before the checks, so the screens find the request even when a prompt is
                // shown first.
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
                // These types are only broadcast, never notified, whether the app is in front or
                // not.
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
        // Both location permissions are needed; missing either one gives the same prompt.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PermissionChecker.PERMISSION_GRANTED) {
            return MessageType.LOCATIONPERMISSION;
        }
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider being on is enough.
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return MessageType.LOCATIONNOTOPEN;
        }
        if (request.is_wifi != 1) {
            // Not a Wi-Fi sign-in, so checkedBssid is set to empty rather than left null.
            request.checkedBssid = "";
            return null;
        }
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE) != PermissionChecker.PERMISSION_GRANTED
                || PermissionChecker.checkSelfPermission(this, Manifest.permission.CHANGE_WIFI_STATE) != PermissionChecker.PERMISSION_GRANTED) {
            return MessageType.WIFIPERMISSION;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (request.location_info != null && request.location_info.bssids != null) {
            // These are the last scan's results; no new scan is started. With an empty list, or no
            // match, checkedBssid keeps the server's value.
            for (ScanResult scanResult : wifiManager.getScanResults()) {
                // Lower-cased to match the server's list. The first matching access point wins.
                if (request.location_info.bssids.contains(scanResult.BSSID.toLowerCase())) {
                    request.checkedBssid = scanResult.BSSID.toLowerCase();
                    break;
                }
            }
        }
        return null;
    }
}
