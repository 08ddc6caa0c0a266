/*
 * A custom view that lets the user drag out a rectangular selection with four corner handles and
 * then confirm it. The first touch-down places four points in a 30 px square and wraps each in a
 * ColorBall that holds the same Point object, so moving a ball also moves the point that onDraw
 * reads. Dragging near a handle moves that corner and rebuilds the two neighbouring corners to
 * keep the shape axis-aligned; dragging elsewhere inside the box shifts all four. Each finger lift
 * opens a confirmation dialog, and on confirm the OnScreenDrawed listener gets the centres of the
 * two diagonal balls. clearAll empties the handles so the next touch places a new square.
 */
package com.velvatro.com.classnote.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velvatro.com.classnote.R;

import java.util.ArrayList;
import java.util.Collections;

public class DrawingView extends View {
    /**
     * Shared paint for the rectangle and the handle bitmaps: anti-aliased, stroke only, teal, and
     * 2 px wide once the second width call has run.
     */
    Paint paint;     // 定义画笔

    Context context;
    /**
     * Previous touch position, used as the origin for the delta when the whole rectangle is
     * dragged; set back to 0 on first placement and on finger lift.
     */
    private int lastX = 0;      // 记录上一次触摸位置
    private int lastY = 0;
    // 记录四个点的坐标
    Point[] points = new Point[4];
    // 记录按下的圆点所属的组（1：0、2 号点；2：1、3 号点）
    int groupId = -1;
    /**
     * One ColorBall per corner, in the same order as points: after first placement 0 is (x,y), 1
     * is (x,y+30), 2 is (x+30,y+30) and 3 is (x+30,y), so 0/2 and 1/3 are the two diagonals.
     */
    private ArrayList<ColorBall> colonials = new ArrayList<>();
    /**
     * Index in colonials of the handle being dragged, or -1 when the last touch-down hit no
     * handle; set to 2 on first placement, so the move that follows stretches the bottom-right
     * corner.
     */
    private int balID = 0;
    private OnScreenDrawed onScreenDrawed;

    /**
     * The listener is optional; the confirm button checks it for null before calling it.
     */
    public void setOnScreenDrawed(OnScreenDrawed onScreenDrawed) {
        this.onScreenDrawed = onScreenDrawed;
    }

    Canvas canvas;
    public DrawingView(Context context) {
        this(context, null);
    }

    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        paint = new Paint();
        paint.setAntiAlias(true);           // 设置画笔为抗锯齿
        paint.setDither(true);              // 设置画笔为防抖动
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(5);
        paint.setStyle(Paint.Style.STROKE);    // 画笔空心（只有线条）
        paint.setColor(Color.parseColor("#00a3a5"));
        paint.setStrokeWidth(2);

        setFocusable(true);

        canvas = new Canvas();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Nothing is drawn until the first touch has filled the array; points[3] is the last one
        // assigned, so a non-null value means all four exist.
        if (points[3] == null) return;
        // Bounding box of the four points, taken from their top-left coordinates.
        int minX = points[0].x;
        int minY = points[0].y;
        int maxX = points[0].x;
        int maxY = points[0].y;
        for (int i = 1; i < points.length; i++) {
            if (minX > points[i].x) {
                minX = points[i].x;
            }
            if (minY > points[i].y) {
                minY = points[i].y;
            }
            if (maxX < points[i].x) {
                maxX = points[i].x;
            }
            if (maxY < points[i].y) {
                maxY = points[i].y;
            }
        }
        // The box is shifted by half a ball width so its edges run through the ball centres. All
        // balls use the same drawable, so the width of balls 0 and 2 matches. Example: width 20, x
        // from 100 to 130 gives edges at 110 and 140.
        canvas.drawRect(minX + colonials.get(0).getWidthOfBall()/2,
                minY + colonials.get(0).getWidthOfBall()/2,
                maxX + colonials.get(2).getWidthOfBall()/2,
                maxY + colonials.get(2).getWidthOfBall()/2, paint);
        // Balls are drawn after the rectangle so the handles sit on top of its lines.
        for (int i = 0; i < colonials.size(); i++) {
            ColorBall b = colonials.get(i);
            canvas.drawBitmap(b.getBitmap(), b.getX(), b.getY(), paint);
        }
    }

    /**
     * compareTo orders balls by distance from the origin, so min is the ball nearest (0,0) and max
     * the farthest, which for an axis-aligned box on screen are top-left and bottom-right. The x
     * bounds are inclusive and the upper y bound is exclusive. Example: min (100,100), max
     * (130,130): (115,120) is inside and (115,130) is not.
     */
    protected boolean isLocationInArea(int x, int y){
        ColorBall ball_min_x_y = Collections.min(colonials);
        ColorBall ball_max_x_y = Collections.max(colonials);
        if (x >= ball_min_x_y.getX() && x <= ball_max_x_y.getX()) {
            if (y >= ball_min_x_y.getY() && y < ball_max_x_y.getY()) {
                return true;
            }
        }
        return false;
    }


    /**
     * A handle bitmap placed at a Point it shares with its creator; setX and setY write into that
     * Point.
     */
    static public class ColorBall implements Comparable<ColorBall>{

        /**记录自己的内存图*/
        Bitmap bitmap;
        // 当前图片左上角的坐标
        Point point;
        // 为每个圆点分配唯一 ID
        static int count;
        /**
         * The static counter is never reset, so ids keep rising across clearAll calls and across
         * all views.
         */
        int id = count++;

        // 保存显示此图片的 Context
        Context mContext;

        /**
         * 从 Drawable 转换成 Bitmap
         *
         * @param drawable
         * @return
         */
        public static Bitmap drawableToBitmap(Drawable drawable) {

            // A BitmapDrawable hands back its own bitmap. Any other drawable is painted into a new
            // ARGB_8888 bitmap of its intrinsic size.
            if (drawable instanceof BitmapDrawable) {
                return ((BitmapDrawable) drawable).getBitmap();
            }
            //drawable 转换成 bitmap
            Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds cover the whole bitmap so the drawable fills it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
            return bitmap;
        }


        public ColorBall(Context context, int resourceId, Point point){
            bitmap = drawableToBitmap(context.getResources().getDrawable(resourceId));
            mContext = context;
            this.point = point;
        }

        /**
         * Bitmap size in pixels; callers use half of it to turn the top-left position into a
         * centre.
         */
        public int getWidthOfBall() {
            return bitmap.getWidth();
        }

        public int getHeightOfBall() {
            return bitmap.getHeight();
        }

        public Bitmap getBitmap() {
            return bitmap;
        }

        public int getX() {
            return point.x;
        }

        public int getY() {
            return point.y;
        }

        public int getID() {
            return id;
        }

        /**
         * The setters change the shared Point, so DrawingView.points sees the same coordinates.
         */
        public void setX(int x) {
            point.x = x;
        }

        public void setY(int y) {
            point.y = y;
        }

        @Override
        public int compareTo(ColorBall o) {
            // Same position gives 0. Otherwise the ball with the larger x²+y² ranks higher.
            // Example: (100,100) gives 20000 and (130,130) gives 33800, so the first compares as
            // -1.
            if (this.getX() == o.getX() && this.getY() == o.getY()) {
                return 0;
            } else {
                double a = Math.pow(this.getX(), 2) + Math.pow(this.getY(), 2);
                double b = Math.pow(o.getX(), 2) + Math.pow(o.getY(), 2);
                return a > b?1:-1;
            }
        }
    }

    /**
     * Handles down, move and up for both placing and editing the rectangle.
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int x = (int) event.getX();
        int y = (int) event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                //首次运行初始化4个球的坐标位置
                if (points[0] == null) {
                    points[0] = new Point();
                    points[0].x = x;
                    points[0].y = y;
                    points[1] = new Point();
                    points[1].x = x;
                    points[1].y = y + 30;
                    points[2] = new Point();
                    points[2].x = x + 30;
                    points[2].y = y + 30;
                    points[3] = new Point();
                    points[3].x = x + 30;
                    points[3].y = y;
                    balID = 2;
                    groupId = 1;

                    for (Point point : points) {
                        ColorBall colorBall = new ColorBall(getContext(), R.drawable.pointball, point);
                        colonials.add(colorBall);
                    }

                    lastX = 0;
                    lastY = 0;
                    break;
                }
                //通过判断点中了哪一个球来判断是否点击了有效区域，并记录下上一次动作的位置。
                balID = -1;
                groupId = -1;
                for (int i = colonials.size()-1; i >= 0; i--) {
                    ColorBall ball = colonials.get(i);
                    int balRealX = ball.getX()+ball.getWidthOfBall();
                    int balRealY = ball.getY()+ball.getHeightOfBall();
                    int distanceX = balRealX-x;
                    int distanceY = balRealY-y;
                    if (Math.sqrt(distanceX*distanceX + distanceY*distanceY) < ball.getWidthOfBall()) {
                        balID = i;
                        // Group 1 is the 0/2 diagonal and group 2 is the 1/3 diagonal; the move
                        // step uses the group to pick which corners to rebuild.
                        groupId = balID == 1 || balID == 3 ? 2 : 1;
                        invalidate();
                        break;
                    }

                    // While no ball has matched yet, the touch point is stored as the drag origin
                    // for moving the whole rectangle.
                    lastX = x;
                    lastY = y;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                //根据移动量变化点击位置依次修改四个点的位置。
                if (balID > -1) {
                    colonials.get(balID).setX(x);
                    colonials.get(balID).setY(y);
                    if (groupId == 1) {
                        colonials.get(1).setX(colonials.get(0).getX());
                        colonials.get(1).setY(colonials.get(2).getY());
                        colonials.get(3).setX(colonials.get(2).getX());
                        colonials.get(3).setY(colonials.get(0).getY());
                    } else {
                        colonials.get(0).setX(colonials.get(1).getX());
                        colonials.get(0).setY(colonials.get(3).getY());
                        colonials.get(2).setX(colonials.get(3).getX());
                        colonials.get(2).setY(colonials.get(1).getY());
                    }
                    invalidate();
                } else {
                    // With no handle held, the move only counts inside the box: every ball is
                    // shifted by the change since the last position. Positions outside leave
                    // lastX/lastY unchanged, so the next move inside shifts by the whole gap.
                    if (isLocationInArea(x, y)) {
                        int dx = x - lastX;
                        int dy = y - lastY;
                        for (ColorBall ball : colonials) {
                            ball.setX(ball.getX()+dx);
                            ball.setY(ball.getY()+dy);
                        }
                        lastX = x;
                        lastY = y;
                        invalidate();
                    }
                }

                break;
            case MotionEvent.ACTION_UP:
                // Every finger lift, including the first placement and plain drags, asks for
                // confirmation through a dialog built on the constructor's context.
                lastX = 0;
                lastY = 0;
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("确认使用选择区域吗？");
                builder.setTitle("提示");

                //设置确定按钮
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Reports the centres of the ball nearest the origin and the farthest
                        // ball. Example: 20 px balls at (100,100) and (130,130) give
                        // onDrawed(110,110,140,140).
                        ColorBall min_x_ySum = Collections.min(colonials);
                        ColorBall max_x_ySum = Collections.max(colonials);
                        if (onScreenDrawed != null) {
                            onScreenDrawed.onDrawed(min_x_ySum.getX() + min_x_ySum.getWidthOfBall()/2,
                                    min_x_ySum.getY() + min_x_ySum.getHeightOfBall()/2,
                                    max_x_ySum.getX() + max_x_ySum.getWidthOfBall()/2,
                                    max_x_ySum.getY() + max_x_ySum.getHeightOfBall()/2
                                    );
                        }

                    }
                });
                //设置取消按钮
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //关闭dialog
                        dialog.dismiss();
                    }
                });

                //使用builder创建出对话框对象
                AlertDialog dialog = builder.create();
                dialog.show();
                break;
            default:
                break;

        }
        // Redraw after every event. Returning true keeps this view receiving the move and up
        // events of the gesture.
        invalidate();
        return true;
    }

    /**
     * Nulling the points makes onDraw draw nothing and makes the next ACTION_DOWN place a fresh
     * square.
     */
    public void clearAll() {
        groupId = -1;
        balID = 0;
        colonials.clear();
        for (int i = 0; i < points.length; i++) {
            points[i] = null;
        }
    }

    /**
     * Receives the selected box as the centres of its top-left (x1,y1) and bottom-right (x2,y2)
     * handles.
     */
    public interface OnScreenDrawed{
        void onDrawed(int x1, int y1, int x2, int y2);
    }
}
