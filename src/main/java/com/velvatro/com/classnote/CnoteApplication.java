package com.velvatro.com.classnote;

import android.app.Application;
import android.content.Context;

import com.baidu.mapapi.SDKInitializer;
import com.danikula.videocache.HttpProxyCacheServer;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.model.AuthImageLoader;
import com.velvatro.com.classnote.services.MessagingService;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 应用入口：启动时初始化各单例，记录前后台状态与待处理的签到请求
 */
public class CnoteApplication extends Application {

    /**
     * The sign-in request the messaging service received and the user has not answered yet; null
     * when there is none.
     */
    public static MessagingService.SignRequest signRequest = null;

    /**
     * Started BaseActivity screens; none started means the app is in the background.
     */
    private static int startedActivities = 0;

    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        // The singletons below are read through getInstance() without a Context, so they are set
        // up here before any screen or service runs.
        TokenStore.init(this);
        WokeTokenStore.init(this);
        AppDataBase.init(this);
        ParaUtils.init(this);
        // Image requests carry the cnote token (AuthImageLoader).
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new AuthImageLoader(this))
                .build();
        ImageLoader.getInstance().init(config);
        // Sets up the Baidu map SDK once per process, before any screen with a map is shown.
        SDKInitializer.initialize(this);
    }

    /**
     * Each call must be paired with one onActivityStop, or isInBackground drifts.
     */
    public static void onActivityStart() {
        startedActivities++;
    }

    public static void onActivityStop() {
        startedActivities--;
    }

    public static boolean isInBackground() {
        // Uses <= rather than ==, so a count that has fallen below zero still reads as background.
        return startedActivities <= 0;
    }

    /**
     * 视频缓存代理，整个应用共用一个
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        // The context's application must be a CnoteApplication, or this cast throws.
        CnoteApplication app = (CnoteApplication) context.getApplicationContext();
        // The proxy is made on the first call and kept for the life of the process.
        return app.proxy == null ? (app.proxy = new HttpProxyCacheServer(app)) : app.proxy;
    }
}
