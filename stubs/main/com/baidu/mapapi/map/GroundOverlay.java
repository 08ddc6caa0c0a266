// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. A picture stretched
// over a rectangle of the map.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

final class GroundOverlay extends Overlay {

    LatLngBounds bounds;
    BitmapDescriptor image;
}
