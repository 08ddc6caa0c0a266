// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. Describes a picture
// stretched over a rectangle of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class GroundOverlayOptions extends OverlayOptions {

    private LatLngBounds bounds;
    private BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    @Override
    Overlay createOverlay() {
        GroundOverlay overlay = new GroundOverlay();
        overlay.bounds = bounds;
        overlay.image = image;
        return overlay;
    }
}
