// Stand-in for the Baidu map SDK (com.baidu.mapapi), which is not served here. A plain view that
// holds a BaiduMap and draws it: a plain ground (no tiles), the ground overlays, the markers, the
// my-location dot with its accuracy circle and, unless hidden, zoom controls. A tap on a marker,
// a long press, a drag (moves the map) and the zoom controls go to the map as on the real view.
// The activity forwards onResume/onPause/onDestroy: a paused map reports no renders, a destroyed
// one lets go of its overlays and reports nothing more.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

/**
 * Unlike the real map view, which shows a logo and a scale bar by default, this stub paints
 * neither, and its zoom controls are two drawn squares at the bottom right.
 */
public class MapView extends View {

    private final BaiduMap map;
    private final GestureDetector gestureDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean zoomControlsShown = true;
    private boolean dragging;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        map = new BaiduMap(this);
        // Only a tap, a long press and a one-finger drag are recognised here, so pinch and
        // double-tap zooming, which the real map handles, do nothing.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (zoomControlsShown) {
                    if (zoomInBounds().contains(e.getX(), e.getY())) {
                        map.zoomBy(1);
                        return true;
                    }
                    if (zoomOutBounds().contains(e.getX(), e.getY())) {
                        map.zoomBy(-1);
                        return true;
                    }
                }
                return map.tap(e.getX(), e.getY());
            }

            @Override
            public void onLongPress(MotionEvent e) {
                map.longPress(e.getX(), e.getY());
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!dragging) {
                    dragging = true;
                    map.gestureStart();
                }
                map.gestureMove(-distanceX, -distanceY);
                return true;
            }
        });
    }

    public BaiduMap getMap() {
        return map;
    }

    public void showZoomControls(boolean show) {
        zoomControlsShown = show;
        invalidate();
    }

    public void onResume() {
        map.setPaused(false);
    }

    public void onPause() {
        map.setPaused(true);
    }

    public void onDestroy() {
        map.destroy();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getWidth() > 0 && getHeight() > 0) {
            map.onViewLaidOut();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && dragging) {
            dragging = false;
            map.gestureFinish();
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xF5, 0xF3, 0xF0));
        Projection projection = map.getProjection();
        // Only ground overlays and markers are painted, and any other overlay kind in the draw
        // order is skipped, whereas the real map also draws lines, circles and text.
        for (Overlay overlay : map.drawOrder()) {
            if (overlay instanceof GroundOverlay) {
                GroundOverlay ground = (GroundOverlay) overlay;
                if (ground.image != null && ground.image.bitmap != null && ground.bounds != null) {
                    Point northeast = projection.toScreenLocation(ground.bounds.northeast);
                    Point southwest = projection.toScreenLocation(ground.bounds.southwest);
                    RectF bounds = new RectF(southwest.x, northeast.y, northeast.x, southwest.y);
                    canvas.drawBitmap(ground.image.bitmap, null, bounds, paint);
                }
            } else if (overlay instanceof Marker) {
                Marker marker = (Marker) overlay;
                RectF bounds = map.markerBounds(marker, projection);
                if (bounds != null) {
                    canvas.drawBitmap(marker.icon.bitmap, null, bounds, paint);
                }
            }
        }
        MyLocationData data = map.getLocationData();
        if (map.isMyLocationEnabled() && data != null) {
            Point point = projection.toScreenLocation(new LatLng(data.latitude, data.longitude));
            float radius = (float) (data.accuracy / projection.metersPerPixel(data.latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(0x40, 0x1E, 0x90, 0xFF));
            canvas.drawCircle(point.x, point.y, radius, paint);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(point.x, point.y, 7 * density, paint);
            paint.setColor(Color.rgb(0x1E, 0x90, 0xFF));
            canvas.drawCircle(point.x, point.y, 5 * density, paint);
        }
        if (zoomControlsShown) {
            drawZoomControl(canvas, zoomInBounds(), true);
            drawZoomControl(canvas, zoomOutBounds(), false);
        }
    }

    private void drawZoomControl(Canvas canvas, RectF bounds, boolean plus) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRect(bounds, paint);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2 * density);
        float arm = bounds.width() / 4;
        canvas.drawLine(bounds.centerX() - arm, bounds.centerY(), bounds.centerX() + arm, bounds.centerY(), paint);
        if (plus) {
            canvas.drawLine(bounds.centerX(), bounds.centerY() - arm, bounds.centerX(), bounds.centerY() + arm, paint);
        }
    }

    private RectF zoomInBounds() {
        float size = 36 * density;
        float margin = 12 * density;
        float right = getWidth() - margin;
        float bottom = getHeight() - margin - size;
        return new RectF(right - size, bottom - size, right, bottom);
    }

    private RectF zoomOutBounds() {
        float size = 36 * density;
        float margin = 12 * density;
        float right = getWidth() - margin;
        float bottom = getHeight() - margin;
        return new RectF(right - size, bottom - size, right, bottom);
    }
}
