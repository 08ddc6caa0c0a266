// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. Describes a Marker;
// the default anchor is the bottom centre of the icon, as in the real SDK.
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

/**
 * This stub keeps only the options the app sets, while the real builder also takes others, such as
 * title, rotate and alpha, that are absent here.
 */
public final class MarkerOptions extends OverlayOptions {

    private LatLng position;
    private BitmapDescriptor icon;
    private float anchorX = 0.5f;
    private float anchorY = 1.0f;
    private float scaleX = 1.0f;
    private float scaleY = 1.0f;
    private int zIndex;
    private boolean draggable;
    private Bundle extraInfo;

    public MarkerOptions anchor(float anchorX, float anchorY) {
        this.anchorX = anchorX;
        this.anchorY = anchorY;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions zIndex(int zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions extraInfo(Bundle extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public MarkerOptions scaleX(float scaleX) {
        this.scaleX = scaleX;
        return this;
    }

    public MarkerOptions scaleY(float scaleY) {
        this.scaleY = scaleY;
        return this;
    }

    @Override
    Overlay createOverlay() {
        Marker marker = new Marker();
        marker.position = position;
        marker.icon = icon;
        marker.anchorX = anchorX;
        marker.anchorY = anchorY;
        marker.scaleX = scaleX;
        marker.scaleY = scaleY;
        marker.zIndex = zIndex;
        marker.draggable = draggable;
        marker.extraInfo = extraInfo;
        return marker;
    }
}
