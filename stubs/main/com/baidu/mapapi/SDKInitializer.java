// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. The app starts the
// SDK once from its Application; the stand-in keeps that context for BMapManager.getContext().
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /**
     * Keeps the application context of the given context for the rest of the SDK.
     */
    public static void initialize(Context context) {
        BMapManager.context = context.getApplicationContext();
    }
}
