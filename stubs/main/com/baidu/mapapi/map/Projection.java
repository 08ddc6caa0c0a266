// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. Converts between
// points of the MapView (pixels from its top-left corner) and map coordinates, for the map's
// status at the time of the call. It uses the Web Mercator projection: at zoom z the whole world
// is 256 * 2^z pixels wide, and the map's target sits at the centre of the view.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

    private static final double MAX_LATITUDE = 85.05112878;

    private final LatLng target;
    private final double worldSize;
    private final int width;
    private final int height;

    /**
     * Only the status's target and zoom are read here; its rotation and overlook are ignored,
     * while the SDK's projection follows them.
     */
    Projection(MapStatus status, int width, int height) {
        this.target = status.target;
        this.worldSize = 256 * Math.pow(2, status.zoom);
        this.width = width;
        this.height = height;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(target.longitude) + point.x - width / 2.0;
        double y = worldY(target.latitude) + point.y - height / 2.0;
        double longitude = x / worldSize * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize))));
        return new LatLng(latitude, longitude);
    }

    public Point toScreenLocation(LatLng latLng) {
        double x = worldX(latLng.longitude) - worldX(target.longitude) + width / 2.0;
        double y = worldY(latLng.latitude) - worldY(target.latitude) + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    /**
     * Metres on the ground that one pixel covers at the given latitude.
     */
    double metersPerPixel(double latitude) {
        return 40075016.686 * Math.cos(Math.toRadians(latitude)) / worldSize;
    }

    private double worldX(double longitude) {
        return (longitude + 180) / 360 * worldSize;
    }

    private double worldY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize;
    }
}
