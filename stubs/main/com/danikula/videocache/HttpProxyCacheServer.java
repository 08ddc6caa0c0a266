// Stand-in for AndroidVideoCache (com.danikula.videocache), which is not served here. The real
// server caches a video while it plays through a local proxy; here no cache runs, so the proxy URL
// of a video is the video's own URL and the player reads it straight from its server.
package com.danikula.videocache;

import android.content.Context;

public class HttpProxyCacheServer {

    public HttpProxyCacheServer(Context context) {
    }

    public String getProxyUrl(String url) {
        return url;
    }
}
