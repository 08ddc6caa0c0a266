package com.velvatro.com.classnote.model.ClassNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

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
        this.bitmap = drawableToBitmap(context.getResources().getDrawable(resourceId));
        this.point = point;
    }

    /**
     * 从 Drawable 转换成 Bitmap
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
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

    public float getX() {
        return point.x;
    }

    public float getY() {
        return point.y;
    }

    public void setX(float x) {
        point.x = x;
    }

    public void setY(float y) {
        point.y = y;
    }
}
