/*
 * Base for stroked shapes: the constructors set the shared paint to an anti-aliased, dithered,
 * round-joined stroke 2 pixels wide, and the point-array constructor finishes that setup before
 * passing the array to the subclass's setPoints.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.graphics.Canvas;
import android.graphics.Paint;

public abstract class BaseDefinition extends Definition {
    public BaseDefinition() {
        super();
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
    }

    public BaseDefinition(float[] pts) {
        this();
        this.setPoints(pts);
    }

    public void setColor(int color) {
        if( paint == null ) return;

        paint.setColor(color);
    }

    public void draw(Canvas canvas) {
        super.draw(canvas);
    }
}
