// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. Something drawn on
// the map: a Marker or a ground overlay. remove() takes it off the map it was added to.
package com.baidu.mapapi.map;

import android.os.Bundle;

public abstract class Overlay {

    BaiduMap map;
    int zIndex;
    Bundle extraInfo;

    public void remove() {
        if (map != null) {
            map.removeOverlay(this);
        }
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
