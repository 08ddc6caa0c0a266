package com.velvatro.com.classnote.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.velvatro.com.classnote.comm.Info;

import java.util.Set;

/**
 * User settings kept in private SharedPreferences "para_setup" (Info.PARA_SETUP), under the
 * keys in Info.
 */
public class ParaUtils {
    /**
     * This is set once by init and shared through getInstance.
     */
    private static ParaUtils pu = null;
    private SharedPreferences sp;

    private ParaUtils(Context context) {
        // init passes the application context, so holding this in a static field does not keep an
        // Activity alive.
        sp = context.getSharedPreferences(Info.PARA_SETUP, Context.MODE_PRIVATE);
    }

    /**
     * Must run before getInstance(), which returns null until then; later calls keep the first
     * instance.
     */
    public static void init(Application app) {
        if (pu == null) {
            pu = new ParaUtils(app.getApplicationContext());
        }
    }

    public static ParaUtils getInstance() {
        return pu;
    }

    /**
     * Marks the saved login as quit (true) or kept (false).
     */
    public static void setIsQuit(Context context, boolean isQuit) {
        // This static form needs no instance, so it works before init. It writes to the same
        // "para_setup" file that the instance reads, and apply() saves in the background.
        context.getSharedPreferences(Info.PARA_SETUP, Context.MODE_PRIVATE).edit()
                .putBoolean(Info.IS_QUIT, isQuit).apply();
    }

    /**
     * Whether the last session was quit; false when nothing was saved yet.
     */
    public boolean getIsQuit() {
        return sp.getBoolean(Info.IS_QUIT, false);
    }

    /**
     * 上次登录所用的用户名
     */
    public String getUsername() {
        // The default "" means no user has logged in yet.
        return sp.getString(Info.USERNAME, "");
    }

    public void setUsername(String username) {
        sp.edit().putString(Info.USERNAME, username).apply();
    }

    public String getPassword() {
        return sp.getString(Info.PASSWORD, "");
    }

    public void setPassword(String password) {
        sp.edit().putString(Info.PASSWORD, password).apply();
    }

    /**
     * 笔记颜色，如"#000000"
     */
    public String getColor() {
        return sp.getString(Info.CURRENT_COLOR, "#000000");
    }

    public void setColor(String color) {
        sp.edit().putString(Info.CURRENT_COLOR, color).apply();
    }

    /**
     * 笔记字号：20大、16中、12小
     */
    public int getTextSize() {
        // The default 16 is the medium size.
        return sp.getInt(Info.CURRENT_TEXT_SIZE, 16);
    }

    public void setTextSize(int size) {
        sp.edit().putInt(Info.CURRENT_TEXT_SIZE, size).apply();
    }

    /**
     * 流量网络下下载课件前是否提示，默认提示
     */
    public boolean getFlowSetup() {
        // Default true: ask before downloading on a metered network until the user turns it off.
        return sp.getBoolean(Info.FLOW_SETUP, true);
    }

    public void setFlowSetup(boolean flowSetup) {
        sp.edit().putBoolean(Info.FLOW_SETUP, flowSetup).apply();
    }

    /**
     * Which half was used last: true woke, false cnote.
     */
    public void saveFavActivity(boolean isWoke) {
        sp.edit().putBoolean(Info.FAV_ACTIVITY, isWoke).apply();
    }

    /**
     * True when woke was used last; false (cnote) when nothing was saved yet.
     */
    public boolean getFavActivity() {
        // The default false also decides the first start, which opens cnote.
        return sp.getBoolean(Info.FAV_ACTIVITY, false);
    }

    /**
     * 最近发布所用的类目id
     */
    public void setLatestClasses(Set<String> classes) {
        sp.edit().putStringSet(Info.LATEST_CLASSES, classes).apply();
    }
}
