package com.velvatro.com.classnote.view.zrc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

/**
 * The load-more footer of ZrcListView: a ring of dots in the circle colour. It takes no room while
 * load-more is off, shows the dots faintly while it waits for the end of the list, and turns them
 * while a load runs.
 */
public class SimpleFooter extends View {

    static final int STATE_HIDDEN = 0;
    static final int STATE_READY = 1;
    static final int STATE_LOADING = 2;

    private static final int DOTS = 8;
    private static final int FRAME_MS = 80;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int circleColor = Color.GRAY;
    private int state = STATE_HIDDEN;
    private int step;

    public SimpleFooter(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
    }

    public void setCircleColor(int color) {
        circleColor = color;
        invalidate();
    }

    void setState(int state) {
        if (this.state == state) {
            return;
        }
        // Only entering or leaving HIDDEN changes the height (0 versus 50 dp), so only then is a
        // new layout needed.
        boolean resize = this.state == STATE_HIDDEN || state == STATE_HIDDEN;
        this.state = state;
        if (resize) {
            requestLayout();
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // 50 dp at density 2 is 100 px. The width is taken from the spec, and the height ignores
        // it.
        int height = state == STATE_HIDDEN ? 0 : (int) (50 * density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (state == STATE_HIDDEN) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float ring = 10 * density;
        float dot = 2.5f * density;
        for (int i = 0; i < DOTS; i++) {
            int alpha;
            if (state == STATE_LOADING) {
                // The dot at the current step is full, the ones behind it fade out.
                alpha = 255 - ((step - i + DOTS) % DOTS) * 255 / DOTS;
            } else {
                alpha = 80;
            }
            paint.setColor(circleColor);
            // The faint or fading alpha is scaled by the colour's own alpha: 80 with a colour
            // alpha of 128 gives 40.
            paint.setAlpha(alpha * Color.alpha(circleColor) / 255);
            // Dot 0 sits at three o'clock, and the dots run clockwise because screen y grows
            // downward.
            double angle = 2 * Math.PI * i / DOTS;
            canvas.drawCircle(cx + (float) (ring * Math.cos(angle)), cy + (float) (ring * Math.sin(angle)), dot, paint);
        }
        if (state == STATE_LOADING) {
            // The step advances only while loading and schedules the next frame itself, so the
            // spin stops once the state changes. 8 steps of 80 ms make one turn in 640 ms.
            step = (step + 1) % DOTS;
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
