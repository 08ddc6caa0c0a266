// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. It hands back the
// context that SDKInitializer.initialize was given (null before that), as the real manager does.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {

    static Context context;

    public static Context getContext() {
        return context;
    }
}
