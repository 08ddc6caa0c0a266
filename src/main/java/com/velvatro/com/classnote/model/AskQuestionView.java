/*
 * Touch view for placing and dragging a rectangle with four corner handles. The first press
 * creates four points 30 pixels apart and wraps each in a ColorBall; later presses select the
 * handle near the touch, and moves drag it while the two adjacent corners follow, keeping an
 * axis-aligned rectangle. The points array and the ball list share the same Point objects, so
 * moving a ball changes what onDraw reads. onDraw outlines the points' bounding box, then draws
 * each handle bitmap.
 */
package com.velvatro.com.classnote.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.comm.Info;

import java.util.ArrayList;

public class AskQuestionView extends View {
	private Rect localRect;
	public AskQuestionView(Context context) {
		super(context);
		paint = new Paint();
		setFocusable(true);
		canvas = new Canvas();
	}

	public AskQuestionView(Context context, AttributeSet attrs){
		super(context, attrs);
		paint = new Paint();
		setFocusable(true);
		canvas = new Canvas();
	}

	public AskQuestionView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}


	/**
	 * Corner order: 0 start, 1 below it, 2 diagonally opposite, 3 to its right; all null until the
	 * first press.
	 */
	Point points[] = new Point[4];
	Paint paint;
	Canvas canvas;
	/**
	 * 1 when the dragged handle is 0 or 2, 2 when it is 1 or 3, -1 when none; picks which corner
	 * pair a move recomputes.
	 */
	int groupId = -1;
	private ArrayList<ColorBall> colorballs = new ArrayList<ColorBall>();
	/**
	 * Index of the handle being dragged, or -1 after a press that hit none.
	 */
	private int balID = 0;
	@Override
	protected void onDraw(Canvas canvas) {
		// Nothing is drawn until the first press has filled all four points.
		if (points[3] == null)
			return;
		int mix = points[0].x;
		int miy = points[0].y;
		int max = points[0].x;
		int may = points[0].y;
		// Bounding box of the four points; e.g. corner 0 at (10,20) and corner 2 dragged to
		// (50,80) give x 10..50 and y 20..80.
		for (int i = 1; i < points.length; i++) {
			if (mix > points[i].x)
				mix = points[i].x;
			if (miy > points[i].y)
				miy = points[i].y;
			if (max < points[i].x)
				max = points[i].x;
			if (may < points[i].y)
				may = points[i].y;
		}
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeWidth(5);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.parseColor("#FFFFFF"));
		paint.setStrokeWidth(2);
		// The outline is shifted right and down by half a handle width, taken from balls 0 and 2,
		// since each bitmap is drawn with its top-left corner at its point.
		canvas.drawRect((mix + colorballs.get(0).getWidthOfBall() / 2),
				(miy + colorballs.get(0).getWidthOfBall() / 2),
				(max + colorballs.get(2).getWidthOfBall() / 2),
				(may + colorballs.get(2).getWidthOfBall() / 2), paint);
		BitmapDrawable drawable = new BitmapDrawable();
		paint.setColor(Color.WHITE);
		paint.setTextSize(18);
		paint.setStrokeWidth(0);
		// Handles are drawn after the outline so they sit on top of it.
		for (int i = 0; i < colorballs.size(); i++) {
			ColorBall ball = colorballs.get(i);
			canvas.drawBitmap(ball.getBitmap(), ball.getX(), ball.getY(), paint);
		}
	}

	protected boolean isLocationInArea(float x, float y) {
		float left = localRect.left;
		float right = localRect.right;
		float top = localRect.top;
		float bottom = localRect.bottom;
		Log.i(Info.LOG_TAG, "polynoteview:left"+left+" right:"+right+" top:"+top+"bottom:"+bottom);
		// Left, right and top edges count as inside; the bottom edge does not.
		return x >= left && x <= right && y >= top && y < bottom;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 首次按下时创建四个角点，之后按下选中角点，移动时拖动选中的角点
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			// First press builds a 30-pixel square: a touch at (100,200) gives (100,200),
			// (100,230), (130,230) and (130,200), then selects corner 2 so the next move drags the
			// opposite corner.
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
				// Each ball keeps the same Point object as the array, so setX and setY on a ball
				// move the point onDraw uses.
				for (Point point : points) {
					colorballs.add(new ColorBall(getContext(), R.drawable.account,
							point));
				}
			} else {
				// Later presses clear the selection, then test handles from last to first so the
				// one drawn on top wins.
				balID = -1;
				groupId = -1;
				for (int i = colorballs.size() - 1; i >= 0; i--) {
					ColorBall ball = colorballs.get(i);
					// Distance is measured to the ball's bottom-right corner (point plus bitmap
					// size); with a 40x40 bitmap at (100,200), a touch at (120,230) is about 22
					// away, under 40, so it hits.
					int bx = ball.getX() + ball.getWidthOfBall();
					int by = ball.getY() + ball.getHeightOfBall();
					paint.setColor(Color.CYAN);
					double distance = Math.sqrt((bx - x) * (bx - x)
							+ (by - y) * (by - y));
					if (distance < ball.getWidthOfBall()) {
						balID = i;
						// Handles 1 and 3 form group 2; handles 0 and 2 form group 1.
						groupId = (balID == 1 || balID == 3) ? 2 : 1;
						invalidate();
						break;
					} else
						invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves with no selected handle change nothing.
			if (balID > -1) {
				colorballs.get(balID).setX(x);
				colorballs.get(balID).setY(y);
				paint.setColor(Color.CYAN);
				// Group 1 rebuilds 1 and 3 from 0 and 2: with 0 at (10,20) and 2 at (50,80), 1
				// goes to (10,80) and 3 to (50,20).
				if (groupId == 1) {
					colorballs.get(1).setX(colorballs.get(0).getX());
					colorballs.get(1).setY(colorballs.get(2).getY());
					colorballs.get(3).setX(colorballs.get(2).getX());
					colorballs.get(3).setY(colorballs.get(0).getY());
				} else {
					// Group 2 mirrors this, deriving 0 and 2 from 1 and 3.
					colorballs.get(0).setX(colorballs.get(1).getX());
					colorballs.get(0).setY(colorballs.get(3).getY());
					colorballs.get(2).setX(colorballs.get(3).getX());
					colorballs.get(2).setY(colorballs.get(1).getY());
				}
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:

			break;
		}
		// Returning true for every event, including the press, keeps the view receiving the rest
		// of the gesture.
		invalidate();
		return true;
	}
	/**
	 * Draggable handle: a bitmap decoded from a resource and drawn at a shared Point that its
	 * getters and setters read and write directly.
	 */
	public static class ColorBall {
		Bitmap bitmap;
		Context mContext;
		Point point;
		int id;
		/**
		 * count is static, so ids keep rising across every ColorBall created in the process, not
		 * per view.
		 */
		static int count;
		{
			id = count++;
		}

		public ColorBall(Context context, int resourceId, Point point) {
			bitmap = BitmapFactory
					.decodeResource(context.getResources(), resourceId);
			mContext = context;
			this.point = point;
		}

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

		public void setX(int x) {
			point.x = x;
		}

		public void setY(int y) {
			point.y = y;
		}
	}
}
