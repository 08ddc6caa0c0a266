/*
 * Abstract shape built from a list of points, a paint and optional scaling ratios, which draws a
 * dashed selection box around itself while it is being moved. setRatios keeps only the first
 * ratios it is given, and transform maps each point from ratio space to screen space once, guarded
 * by the transformed flag; unsetRatios maps points back the other way. moving only turns true
 * through setMoveState(true), which also creates the selector paint, so draw's box always has a
 * paint to use. Subclasses supply setPoints, toXml, selected and setColor, and clone gives each
 * copy its own point objects.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;

import java.util.ArrayList;

public abstract class Definition implements Cloneable {
    protected float left,top,right,bottom;
    protected float selectedLeft,selectedTop,selectedRight,selectedBottom;
    protected float padding = 10;
    protected ArrayList<PointF> points = new ArrayList<PointF>();
    protected Paint paint = new Paint();
    protected Ratios ratios;
    public boolean transformed;
    private Bitmap selector;
    private Paint pSelector;
    private boolean moving;
    public static float Scale = 1.0f;

    public void draw(Canvas canvas) {
        if(moving) {
            // setRect reads points.get(0), so a shape must hold at least one point before it is
            // drawn while moving.
            setRect();
            canvas.drawRect(
                    selectedLeft,
                    selectedTop,
                    selectedRight,
                    selectedBottom,
                    pSelector);
            // The dashed box is drawn even when no selector bitmap has been set; only the centred
            // bitmap is skipped.
            if (selector == null) return;

            // Centres the bitmap in the box; for a box 100 wide starting at 0 and a bitmap 40
            // wide, left is 0 + (100 - 40) / 2 = 30.
            float left = selectedLeft + (selectedRight - selectedLeft - selector.getWidth()) / 2;
            float top = selectedTop + (selectedBottom - selectedTop - selector.getHeight()) / 2;


            canvas.drawBitmap(selector, left, top, pSelector);
        }
    }
    public void setRatios(Ratios ratios) {
        // Later calls are ignored once ratios are set, so the first ratios stay in use for
        // transform and unsetRatios.
        if(this.ratios == null)
            this.ratios = ratios;
    }

    public void setRatios(Ratios ratios,boolean transform) {
        setRatios(ratios);
        if(transform)
            transform();
    }

    /**
     * 枠線の座標(コンバータによって計算された比率)を画面解像度(スケール)に変換します。
     */
    protected void transform() {
        // Example: a point (0.5, 0.25) with ratiox 800, ratioy 600, paddingLeft 20 and paddingTop
        // 10 becomes (420, 160).
        if(ratios != null && !transformed) {
            for(PointF point : points) {
                point.set(
                        ((point.x * ratios.ratiox) + ratios.paddingLeft) ,
                        ((point.y * ratios.ratioy) + ratios.paddingTop)
                );
            }
            // The flag stops a second call from scaling points that are already in screen space.
            transformed = true;
        }
    }

    public abstract void setPoints(float[] pts);
    public abstract String toXml();
    public abstract boolean selected(float x,float y);
    public ArrayList<PointF> getPoints() {
        return points;
    }
    public void offset(float x,float y) {
        for(PointF point : points) {
            point.offset(x,y);
        }
    }
    /**
     * Inverse of transform: (420, 160) with the ratios above returns to (0.5, 0.25); a ratio of
     * zero yields infinite or NaN coordinates, since float division does not throw.
     */
    public void unsetRatios() {
        if(ratios != null) {
            for(PointF point : points) {
                point.set(
                        (point.x - ratios.paddingLeft) / ratios.ratiox,
                        (point.y - ratios.paddingTop) / ratios.ratioy
                );
            }
        }
    }
    public Definition clone() {
        Definition clone = null;
        try {
            // Object.clone copies fields shallowly, so the clone shares paint, ratios and the
            // selector bitmap with the original; only the points are rebuilt below.
            clone = (Definition)super.clone();
            clone.points = new ArrayList<PointF>();
            for(PointF point : points) {
                PointF copy = new PointF(point.x,point.y);
                clone.points.add(copy);
            }
        }
        catch (CloneNotSupportedException e) {
            // Definition implements Cloneable, so super.clone does not throw here; if it did, null
            // would be returned.
            e.printStackTrace();
        }
        return clone;
    }
    public abstract void setColor(int color);
    public void setMoveState(boolean flag) {
        moving = flag;
        if(moving) {
            // The selector paint is made once and reused on later calls.
            if (pSelector == null ) {
                pSelector = new Paint();
                pSelector.setColor(Color.WHITE);
                pSelector.setStyle(Paint.Style.STROKE);
                pSelector.setStrokeWidth(2);

                // Dashes are 5 units drawn followed by 10 units of gap.
                pSelector.setPathEffect(new DashPathEffect(new float[]{5,10},0));
            }
        }
    }
    public void setSelectedBackground(Bitmap bmp) {
        selector = bmp;
    }
    public boolean getMoveState() {
        return moving;
    }

    /**
     * Computes the points' bounding box, then grows it by padding on every side. Example: points
     * (10, 40) and (30, 20) give left 10, top 20, right 30, bottom 40, and with padding 10 a
     * selected box of (0, 10, 40, 50).
     */
    protected void setRect() {
        left = points.get(0).x;
        top = points.get(0).y;
        right = points.get(0).x;
        bottom = points.get(0).y;

        for( int i=1 ; i < points.size() ; i++ ){
            left = left > points.get(i).x ? points.get(i).x:left;
            top = top  > points.get(i).y ? points.get(i).y:top;
            right = right < points.get(i).x ? points.get(i).x:right;
            bottom = bottom < points.get(i).y ? points.get(i).y:bottom;
        }
        selectedLeft = left - padding;
        selectedTop = top - padding;
        selectedRight = right + padding;
        selectedBottom = bottom + padding;

    }
}
