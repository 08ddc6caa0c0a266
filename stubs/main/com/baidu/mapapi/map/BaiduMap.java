// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. The map a MapView
// shows: it keeps what it is given (map type, my-location layer and data, the map status, the
// overlays added and the listeners) and its MapView draws them. Like the real map it reports:
// onMapLoaded once its view is first laid out, onMapRenderFinished after each redraw that a change
// asks for (status, overlays, my-location data) while it is loaded and not paused, the status
// change callbacks when the status changes (animateMapStatus, a drag, the zoom controls), a tap on
// a marker to the marker-click listener and a long press to the long-click listener. Status
// changes are applied at once rather than animated. Tiles are not drawn: the view shows a plain
// ground under the overlays.
package com.baidu.mapapi.map;

import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BaiduMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private static final int REASON_GESTURE = 1;
    private static final int REASON_DEVELOPER_ANIMATION = 3;
    private static final float MIN_ZOOM = 4f;
    private static final float MAX_ZOOM = 21f;

    private MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Overlay> overlays = new ArrayList<>();

    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private MyLocationData locationData;
    // The real SDK opens on the centre of Beijing at zoom 12.
    private MapStatus status = new MapStatus(new LatLng(39.914935, 116.403119), 12f);

    private boolean loaded;
    private boolean paused;
    private boolean renderPending;

    private OnMapLoadedCallback onMapLoadedCallback;
    private OnMapRenderCallback onMapRenderCallback;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMapStatusChangeListener onMapStatusChangeListener;
    private OnMapLongClickListener onMapLongClickListener;

    private final Runnable render = new Runnable() {
        @Override
        public void run() {
            renderPending = false;
            if (mapView == null) {
                return;
            }
            mapView.invalidate();
            if (loaded && !paused && onMapRenderCallback != null) {
                onMapRenderCallback.onMapRenderFinished();
            }
        }
    };

    BaiduMap(MapView mapView) {
        this.mapView = mapView;
    }

    /**
     * The type is kept but never changes the drawing, while the real map switches between normal
     * and satellite tiles by it.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
        requestRender();
    }

    public int getMapType() {
        return mapType;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        requestRender();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationData(MyLocationData data) {
        locationData = data;
        requestRender();
    }

    public MyLocationData getLocationData() {
        return locationData;
    }

    /**
     * Fields the update leaves unset keep their current value; the zoom is kept within the
     * levels the map has (4 to 21).
     */
    public void animateMapStatus(MapStatusUpdate update) {
        LatLng target = update.status.target != null ? update.status.target : status.target;
        float zoom = Float.isNaN(update.status.zoom) ? status.zoom : clampZoom(update.status.zoom);
        changeStatus(new MapStatus(target, zoom), REASON_DEVELOPER_ANIMATION);
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public Projection getProjection() {
        int width = mapView != null ? mapView.getWidth() : 0;
        int height = mapView != null ? mapView.getHeight() : 0;
        return new Projection(status, width, height);
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        overlay.map = this;
        overlays.add(overlay);
        requestRender();
        return overlay;
    }

    public void clear() {
        for (Overlay overlay : overlays) {
            overlay.map = null;
        }
        overlays.clear();
        requestRender();
    }

    public List<Marker> getMarkersInBounds(LatLngBounds bounds) {
        List<Marker> markers = new ArrayList<>();
        for (Overlay overlay : overlays) {
            if (overlay instanceof Marker && bounds.contains(((Marker) overlay).position)) {
                markers.add((Marker) overlay);
            }
        }
        return markers;
    }

    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        onMapLoadedCallback = callback;
    }

    public void setOnMapRenderCallbadk(OnMapRenderCallback callback) {
        onMapRenderCallback = callback;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        onMapStatusChangeListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    void removeOverlay(Overlay overlay) {
        if (overlays.remove(overlay)) {
            overlay.map = null;
            requestRender();
        }
    }

    /**
     * The overlays in drawing order: by zIndex, then in the order they were added.
     */
    List<Overlay> drawOrder() {
        List<Overlay> ordered = new ArrayList<>(overlays);
        Collections.sort(ordered, new Comparator<Overlay>() {
            @Override
            public int compare(Overlay a, Overlay b) {
                return Integer.compare(a.zIndex, b.zIndex);
            }
        });
        return ordered;
    }

    /**
     * Where a marker's icon lies on the view, or null when it has no picture.
     */
    RectF markerBounds(Marker marker, Projection projection) {
        if (marker.icon == null || marker.icon.bitmap == null || marker.position == null) {
            return null;
        }
        Point point = projection.toScreenLocation(marker.position);
        float width = marker.icon.bitmap.getWidth() * marker.scaleX;
        float height = marker.icon.bitmap.getHeight() * marker.scaleY;
        float left = point.x - marker.anchorX * width;
        float top = point.y - marker.anchorY * height;
        return new RectF(left, top, left + width, top + height);
    }

    void requestRender() {
        if (!renderPending && mapView != null) {
            renderPending = true;
            handler.post(render);
        }
    }

    void onViewLaidOut() {
        if (loaded) {
            requestRender();
            return;
        }
        loaded = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (mapView != null && onMapLoadedCallback != null) {
                    onMapLoadedCallback.onMapLoaded();
                }
            }
        });
        requestRender();
    }

    void setPaused(boolean paused) {
        this.paused = paused;
        if (!paused) {
            requestRender();
        }
    }

    /**
     * A tap goes to the topmost marker under it. Returns whether a marker took it.
     */
    boolean tap(float x, float y) {
        Projection projection = getProjection();
        List<Overlay> ordered = drawOrder();
        for (int i = ordered.size() - 1; i >= 0; i--) {
            Overlay overlay = ordered.get(i);
            if (overlay instanceof Marker) {
                RectF bounds = markerBounds((Marker) overlay, projection);
                if (bounds != null && bounds.contains(x, y)) {
                    return onMarkerClickListener != null && onMarkerClickListener.onMarkerClick((Marker) overlay);
                }
            }
        }
        return false;
    }

    void longPress(float x, float y) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) x, (int) y)));
        }
    }

    void gestureStart() {
        if (onMapStatusChangeListener != null) {
            onMapStatusChangeListener.onMapStatusChangeStart(status);
            onMapStatusChangeListener.onMapStatusChangeStart(status, REASON_GESTURE);
        }
    }

    /**
     * The map follows a finger that moved by (dx, dy) pixels.
     */
    void gestureMove(float dx, float dy) {
        Point centre = new Point(Math.round(mapView.getWidth() / 2f - dx), Math.round(mapView.getHeight() / 2f - dy));
        status = new MapStatus(getProjection().fromScreenLocation(centre), status.zoom);
        if (onMapStatusChangeListener != null) {
            onMapStatusChangeListener.onMapStatusChange(status);
        }
        requestRender();
    }

    void gestureFinish() {
        if (onMapStatusChangeListener != null) {
            onMapStatusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    void zoomBy(float amount) {
        changeStatus(new MapStatus(status.target, clampZoom(status.zoom + amount)), REASON_GESTURE);
    }

    void destroy() {
        clear();
        handler.removeCallbacksAndMessages(null);
        renderPending = false;
        loaded = false;
        mapView = null;
    }

    private void changeStatus(MapStatus next, int reason) {
        if (onMapStatusChangeListener != null) {
            onMapStatusChangeListener.onMapStatusChangeStart(status);
            onMapStatusChangeListener.onMapStatusChangeStart(status, reason);
        }
        status = next;
        if (onMapStatusChangeListener != null) {
            onMapStatusChangeListener.onMapStatusChange(status);
            onMapStatusChangeListener.onMapStatusChangeFinish(status);
        }
        requestRender();
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface OnMapRenderCallback {
        void onMapRenderFinished();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChangeStart(MapStatus status, int reason);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }
}
