package com.velvatro.com.classnote.model.ClassNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import com.velvatro.com.classnote.model.DrawingView;

/**
 * 控制点：a handle drawn on one outline point of a note's shape. It holds the shape's own PointF,
 * so moving the handle moves that point of the shape. getX and getY give the centre of the handle.
 */
public class PointBall {

    /**控制点的图*/
    private Bitmap bitmap;
    // 图形上的点，与图形共用
    private PointF point;

    public PointBall(Context context, int resourceId, PointF point) {
        this.bitmap = DrawingView.ColorBall.drawableToBitmap(context.getResources().getDrawable(resourceId));
        // The shape's own point, not a copy, so the setters move the shape.
        this.point = point;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getWidthOfBall() {
        return bitmap.getWidth();
    }

    public int getHeightOfBall() {
        return bitmap.getHeight();
    }

    /**
     * The centre of the handle. To draw the bitmap centred, subtract half its size: a 40-pixel
     * ball at (100, 100) is drawn from (80, 80).
     */
    public float getX() {
        return point.x;
    }

    public float getY() {
        return point.y;
    }

    /**
     * Writes straight into the shape's point.
     */
    public void setX(float x) {
        point.x = x;
    }

    public void setY(float y) {
        point.y = y;
    }
}
