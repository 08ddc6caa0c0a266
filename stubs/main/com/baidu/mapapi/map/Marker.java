// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. A picture pinned to
// a point; the anchor (fractions of the picture's width and height) sits on the point. A tap on it
// goes to BaiduMap's marker-click listener.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

    LatLng position;
    BitmapDescriptor icon;
    float anchorX;
    float anchorY;
    float scaleX;
    float scaleY;
    boolean draggable;

    public LatLng getPosition() {
        return position;
    }
}
