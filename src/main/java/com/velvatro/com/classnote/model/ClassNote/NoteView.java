/*
 * Custom Android view that shows one note. setNote takes the note shape's points, creates a
 * PointBall marker for each, and sets the view bounds from the first and last point. onDraw draws
 * the shape and then centres each marker bitmap on its point. setNote must run before the first
 * draw, because onDraw reads the note's Shape.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.View;

import com.velvatro.com.classnote.R;

import java.util.ArrayList;

public class NoteView extends View{

    private ArrayList<PointF> points;
    private Note nt;

    //用于绘制笔记的能量球（集合）
    private ArrayList<PointBall> colonials = new ArrayList<PointBall>();

    private boolean showBalls;

    //新建一个view
    public NoteView(Context context) {
        super(context);
    }

    //传进来一个笔记，为当前笔记的各点创建能量球，并设置该View的边界。
    public void setNote(Note n){
        nt = n;
        points = nt.Shape.getPoints();
        // Each call appends markers to colonials without clearing earlier ones.
        for (PointF p : points) {
            PointBall ball = new PointBall(this.getContext(), R.drawable.my_course_point, p);
            colonials.add(ball);
        }

        //用笔记的第一个点和最后一个点设置View的边界
        this.setLeft((int)points.get(0).x);
        this.setTop((int) points.get(0).y);
        this.setRight((int) points.get(points.size() - 1).x);
        this.setBottom((int) points.get(points.size() - 1).y);

    }

    //返回所要绘制笔记
    public Note getNote(){
        return nt;
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        nt.Shape.draw(canvas);
        showColonials(canvas);
    }
    private void showColonials(Canvas canvas){
        for(PointBall pb : colonials){
            Bitmap bitmap = pb.getBitmap();
            // Subtracting half the ball's width and height centres the bitmap on the point, e.g. a
            // 20x20 ball at (100,50) is drawn from (90,40).
            canvas.drawBitmap(bitmap, pb.getX() - pb.getWidthOfBall() / 2, pb.getY() - pb.getHeightOfBall() / 2, new Paint());
        }
    }
}
