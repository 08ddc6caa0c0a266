/*
 * Turns touches on a view into swipe and tap hooks. onTouch passes every event to a
 * GestureDetector, whose onFling calls left() or right() for a fast horizontal swipe. On finger
 * lift it calls onClick with screen coordinates when the horizontal travel since touch-down is
 * below the distance threshold. All three hooks return false and do nothing here, so subclasses
 * override them to react.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velvatro.com.classnote.comm.Info;

public class GestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {
    /**
     * Static, so the touch-down position is shared by every instance and overwritten by whichever
     * view was touched last.
     */
    private static int lastX = 0;
    private static int lastY = 0;
    private int distance = 100;
    private int velocity = 200;
    private GestureDetector gestureDetector;

    public GestureListener(Context context) {
        gestureDetector = new GestureDetector(context, this);
    }

    public boolean left() {
        return false;
    }

    public boolean right() {
        return false;
    }

    public boolean onClick(float x, float y) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        Log.i(Info.LOG_TAG, "gesturelistener:onfliing");
        //判断是左、右滑动
        if ((e1.getX() - e2.getX()) > distance
                && Math.abs(velocityX) > velocity) {
            left();
        }
        if ((e2.getX() - e1.getX()) > distance
                && Math.abs(velocityX) > velocity) {
            right();
        }
        return false;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector sees each event first, so onFling may run before the down/up handling
        // below.
        gestureDetector.onTouchEvent(motionEvent);
        Log.i(Info.LOG_TAG, "gesturelistener:on touch");
        switch (motionEvent.getAction()) {
            //手指按下屏幕
            case MotionEvent.ACTION_DOWN:
                lastX = (int) motionEvent.getX();//只有按下时，才记录按下时的坐标
                lastY = (int) motionEvent.getY();
                break;
            //手指离开屏幕
            case MotionEvent.ACTION_UP:
                int upX = (int) motionEvent.getX();
                float upRawX = motionEvent.getRawX();
                float upRawY = motionEvent.getRawY();
                //当从点击view,或者从x轴滑动比较小时，
                if (Math.abs(upX - lastX) < distance) {
                    onClick(upRawX, upRawY);
                }
                break;
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }

    public int getDistance() {
        return distance;
    }

    public void setDistance(int distance) {
        this.distance = distance;
    }

    public int getVelocity() {
        return velocity;
    }

    public void setVelocity(int velocity) {
        this.velocity = velocity;
    }

    public GestureDetector getGestureDetector() {
        return gestureDetector;
    }

    /**
     * The new detector takes over in onTouch; a detector built elsewhere is not tied to this
     * listener's onFling unless it was created with it.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }
}
