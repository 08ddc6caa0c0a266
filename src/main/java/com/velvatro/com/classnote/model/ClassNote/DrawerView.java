/*
 * An Android view that draws annotation shapes and hot areas for the current page and turns
 * touches into creating, selecting, reshaping, moving and deleting them. Text annotations are
 * separate EditView widgets added to the activity's content view. Canvas touches go through
 * onTouchEvent: in creation mode (entered via setNewingState) it builds a new Note, and otherwise
 * it selects one through getNote and fills colonials with its control points. Touches on text
 * widgets go through onTouch. Both paths share the lastX/firstX coordinates, the deleting and
 * allowShowDelete flags, and a Handler that runs a long-press runnable after 500 ms; that runnable
 * puts the item into move state and shows a delete icon at the left edge. Dragging an item onto
 * that icon's column opens a dialog that removes it from Notes, HotAreas or editViews.
 */
package com.velvatro.com.classnote.model.ClassNote;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.velvatro.com.classnote.ActivityHavingClass;
import com.velvatro.com.classnote.R;
import com.velvatro.com.classnote.utils.ParaUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the touch, key and editor-action listener of every EditView it creates, so a
 * single instance handles both canvas gestures and text widget events.
 */
public class DrawerView extends View implements View.OnTouchListener, TextView.OnEditorActionListener, View.OnKeyListener {
    private String pageId;
    private int pageIndex;
    public Ratios ratios; //比例
    public int chapterId;
    public long userId;
    /**
     * Set by a down on a text widget in onTouch. onTouchEvent clears it whenever a down leaves a
     * shape selected, so a shape and a text widget are not both active after a canvas down.
     */
    public EditView EditingEdit; //当前活动的文字注释项
    public Note EditingNote; //当前活动的注释项
    /**
     * Chosen on a canvas down by getThePB and cleared on up. While it is non-null, move events
     * drag this point instead of moving the whole shape.
     */
    private PointBall thePB; //被触摸的控制点
    /**
     * New two-corner shapes start as a box running from the touch point to 30 px right and 30 px
     * down.
     */
    private int minSize = 30;//最小的尺寸
    private List<Note> Notes = new ArrayList<>(); //注释项
    /**
     * Kept apart from Notes. Its items are drawn only while showHotArea is true, and getNote
     * checks them only after every note on the page has missed.
     */
    public List<Note> HotAreas = new ArrayList<>(); //热区
    private List<EditView> editViews = new ArrayList<>();//文字注释项
    private OnHotAreaStatusChangedListener statuslistener; //热区状态改变事件
    private OnSwitchListener switchlistener; //翻页监听事件
    private int color = Color.parseColor("#000000"); //颜色
    /**
     * Set by setNewingState. A text note clears it on the same down that creates it; every other
     * shape clears it on the up that registers the shape.
     */
    private boolean newing = false; //是否创建模式
    private NoteType noteType = NoteType.Poly; //新增的图形类型
    private boolean showEdit = true; //是否显示文字注释项
    public boolean showShape = true; //是否显示图形
    /**
     * Only switched on, by a double tap. It is switched off when a down made while hot areas are
     * shown neither changes a hot area's status nor lands on a HotArea note.
     */
    private boolean showHotArea = false; //是否显示热区
    private boolean deleting = false; //是否删除
    /**
     * Raw screen coordinates. lastX/lastY advance only while a shape or widget is actually being
     * moved.
     */
    private float lastX; //记录上次位置
    private float lastY; //同上
    private float firstX; //记录初始位置
    private float firstY; //同上
    private long lastDownTime = 0; //上次的点击时间
    private int fontSize; //字体大小
    public boolean edited;
    /**
     * Limits the delete dialog to once per long press. It is cleared right after the dialog is
     * shown and again on up.
     */
    private boolean allowShowDelete; //允许显示删除 避免误操作
    Paint pt = new Paint();
    /**
     * Control points of the selected shape, built from getPoints in the same order. The four-point
     * sync in ACTION_MOVE treats indices 0 and 3 as one diagonal and 1 and 2 as the other.
     */
    private ArrayList<PointBall> colonials = new ArrayList<>();
    /**
     * With nothing selected, a horizontal drag of more than 100 px with less than 100 px of
     * vertical drift counts as a page swipe.
     */
    private static final int SWITCH_SLOP = 100;
    /**
     * Moving more than 15 px on either axis from the down point cancels a pending long press.
     */
    private static final int TOUCH_SLOP = 15;
    /**
     * Reset on every canvas down, so one swipe produces at most one onSwitch call.
     */
    public boolean switch_page_fired;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the view. The runnables are posted on down and removed on up or once a move passes
     * the slop.
     */
    final Handler handler = new Handler();//长按判断
    /**
     * Runs 500 ms after a canvas down outside creation mode unless cancelled first. Hot areas are
     * skipped, so they cannot be moved this way. Control points are cleared because showPointBalls
     * shows none while a shape is in move state; they are rebuilt on up.
     */
    Runnable mLongPressed = new Runnable() { //长按实现
        public void run() {
            Log.i("执行了","执行了长按事件");
            if(EditingNote!=null && !(EditingNote.Shape instanceof HotArea))
            {
                colonials.clear();
                EditingNote.Shape.setMoveState(true);//进入移动状态
                EditingNote.Shape.setSelectedBackground(bitmapSelector);
                deleting = true;
                allowShowDelete = true;
                invalidate();//刷新绘制 redraw
            }
        }
    };
    /**
     * The text-widget counterpart of mLongPressed, posted by onTouch. It does nothing if the
     * active widget was cleared before it ran.
     */
    Runnable editLongPressed = new Runnable() { //长按实现移动删除文字
        public void run() {
            if (EditingEdit == null)
                return;
            deleting = true;
            allowShowDelete = true;
            EditingEdit.setMoveState(true);//进入移动状态
            invalidate();
        }
    };

    /**
     * Scales the control-point hit radius in getThePB to 15 times the density; at density 2 the
     * radius is 30 px.
     */
    private final float defaultmetrics; //屏幕密度
    private ActivityHavingClass _context;
    Bitmap bitmapDelete; //删除图标
    Bitmap bitmapSelector; //选中背景图标
    Paint paint; //画笔
    /**
     * Drops the current selection and its control points, so the next canvas down builds a fresh
     * Note of this type.
     */
    public void setNewingState(NoteType note)
    {
        newing = true;//创建模式
        noteType = note;//要画的图形
        EditingEdit = null;
        EditingNote = null;
        colonials.clear();//等待下一次draw
    }
    /**
     * The stored size is used for text notes created later. edited is set only when the size is
     * applied to an active widget.
     */
    public void setFontSize(int size)
    {
        fontSize = size; //新字体大小
        if(EditingEdit!=null)
        {
            edited = true;
            EditingEdit.setTextSize(fontSize);//该编辑项字体大小
        }
    }
    /**
     * A text widget only takes the new color. Recoloring a selected shape also marks the page
     * edited and redraws it.
     */
    public void setColor(int newcolor)
    {
        color = newcolor;
        if(EditingEdit!=null)
            EditingEdit.setTextColor(color);//该编辑项字颜色
        if(EditingNote!=null)
        {
            edited = true;
            EditingNote.Shape.setColor(color);
            invalidate();
        }
    }

    public DrawerView(Context context) {
        this(context,null);

    }
    /**
     * Keeps the caller's list by reference, so notes added or removed here also change the
     * caller's list. Each text note gets its own EditView widget through createEditor.
     */
    public void setNotes(List<Note> notes) {
        Notes = notes;//将注释列表的参数赋值到本地
        //为文字注释创建编辑框
        for(Note s:Notes)
        {
            if (s.Shape instanceof Edit)
            {
                createEditor(s);
            }
        }
    }
    /**
     * Drops the shape selection and its control points. Text widget visibility here depends only
     * on the page; setEditShow also applies the showEdit flag.
     */
    public void setPageIndex(int value,String id) {
        pageIndex = value;
        pageId = id;
        EditingNote = null;
        colonials.clear();
        //只显示本页的文字注释
        for(EditView editView:editViews)
        {
            if(editView.getNote().page_num == value) {
                editView.setVisibility(View.VISIBLE); //设置为可见
            }
            else
            {
                editView.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Widgets belonging to other pages stay GONE whatever the value is.
     */
    public void setEditShow(boolean value)
    {
        showEdit = value;
        int v = showEdit?View.VISIBLE:View.GONE;
        for(EditView editView:editViews)
        {
            editView.setVisibility(editView.getNote().page_num == pageIndex ? v : View.GONE);
        }
    }
    public boolean getEditShow()
    {
        return showEdit;
    }
    public List<Note> getNotes() {
        return Notes;
    }
    /**
     * Returns null for anything that is not a text note. The widget is added to the activity's
     * content view, not as a child of this view, so it overlays the drawing; creating it also sets
     * edited.
     */
    private EditView createEditor(Note note)
    {
        if(!(note.Shape instanceof Edit))
            return null;
        EditView editView = new EditView(_context);
        editView.setLongClickable(false);
        editView.setText("");
        editView.setNote(note);
        editView.setOnTouchListener(this);
        editView.setOnKeyListener(this);
        editView.setOnEditorActionListener(this);
        editView.clearFocus();//取消焦点
        _context.addContentView(editView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));//动态添加组件
        editViews.add(editView);
        edited = true;
        return  editView;
    }
    /**
     * Draws in this order: notes, hot areas, the delete icon, then the selection overlay, so later
     * items appear on top.
     */
    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for(Note note:Notes)
        {
            if(note.Shape==null)
                continue;
            if(note.page_num == pageIndex&&showShape) {
                note.Shape.draw(canvas);
            }
        }
        for(Note note:HotAreas)//热区单独绘制
        {
            if(note.page_num == pageIndex&&showShape&&showHotArea) {
                note.Shape.draw(canvas);
            }
        }
        if(deleting)
        {
            // Drawn at the left edge and centred vertically. For example, a view 1000 px tall with
            // an 80 px icon puts its top at y 460.
            canvas.drawBitmap(bitmapDelete, 0, (this.getHeight() - bitmapDelete.getHeight()) / 2, paint);
        }
        if(EditingNote==null)
            return;
        // In creation mode the new shape is not yet in Notes (text notes aside), so it is drawn
        // here directly.
        if(newing)
        {
            EditingNote.Shape.draw(canvas);
        }
        else if(EditingNote.Shape instanceof Poly||EditingNote.Shape instanceof Oval||EditingNote.Shape instanceof Star)
        {
            // Computes the bounding box of the outline points; this needs at least one point at
            // index 0.
            List<PointF> pfs = EditingNote.Shape.getPoints(); //当前注释项的轮廓点的集合
            float minx = pfs.get(0).x;
            float miny = pfs.get(0).y;
            float maxx = pfs.get(0).x;
            float maxy = pfs.get(0).y;
            for(int i=1;i<pfs.size();i++)
            {
                if(minx>pfs.get(i).x) minx = pfs.get(i).x;
                if(miny>pfs.get(i).y) miny= pfs.get(i).y;
                if(maxx<pfs.get(i).x) maxx= pfs.get(i).x;
                if(maxy<pfs.get(i).y) maxy= pfs.get(i).y;
            }//确定选中区域大小
            canvas.drawRect( minx, miny, maxx, maxy,pt);//选中区域的虚线框
        }
        // Each control-point bitmap is centred on its point by subtracting half its width and
        // height.
        for(PointBall pb:colonials)//绘制控制点
        {
            canvas.drawBitmap(pb.getBitmap(),pb.getX()-pb.getWidthOfBall()/2,pb.getY()-pb.getHeightOfBall()/2, paint);
        }

    }
    /**
     * Tests whether a point lies within the span of the first and last control points by checking
     * that the distances add up. For example, with the first point at x 100 and the last at 300,
     * upx 150 gives 50+150=200, which equals the span (inside), while upx 350 gives 250+50=300
     * (outside).
     */
    protected boolean isLocationInArea(float upx, float upy){ //upx upy based on the view
        if(colonials.size()==0) return false;
        float maxx = Math.abs( colonials.get(0).getX() - colonials.get(colonials.size()-1).getX());
        float x1 = Math.abs( colonials.get(0).getX() - upx);
        float x2 = Math.abs( colonials.get(colonials.size()-1).getX() - upx);
        float maxy = Math.abs( colonials.get(0).getY() - colonials.get(colonials.size()-1).getY());
        float y1 = Math.abs( colonials.get(0).getY() - upy);
        float y2 = Math.abs( colonials.get(colonials.size()-1).getY() - upy);
        return (maxx == x1+x2) && (maxy == y1+y2);
    }
    /**
     * Returns the first hit on the current page in list order. Notes are searched before HotAreas,
     * so a note overlapping a hot area wins.
     */
    private Note getNote(float x,float y)
    {
        for(Note note:Notes)
        {
            if(note.Shape==null)
                continue;
            if(note.Shape.selected(x,y)&&note.page_num == pageIndex) {
                return note;
            }
        }
        for(Note note:HotAreas)
        {
            if(note.Shape==null)
                continue;
            if(note.Shape.selected(x,y)&&note.page_num == pageIndex) {
                return note;
            }
        }
        return null;
    }
    /**
     * Calls setStatus on each hot area of the current page in turn. With a listener set, the loop
     * stops at the first area reporting a change, passes that area's id and new status on, and
     * returns true.
     */
    private boolean setHotAreaStatus(float x,float y)
    {
        boolean changed = false;
        for(Note note:HotAreas)
        {
            if(!(note.Shape instanceof HotArea))
                continue;
            if(note.page_num != pageIndex)
                continue;
            HotArea hotArea = (HotArea)note.Shape;
            changed = hotArea.setStatus(x,y);
            if(changed&&statuslistener!=null)
            {
                statuslistener.onStatusChanged(note.id,hotArea.status);
                break;
            }
        }
        return changed;
    }
    /**
     * Searches from the last point backwards, so a later point wins where two overlap. Poly shapes
     * return null, so they cannot be reshaped by their points.
     */
    private PointBall getThePB(float x, float y) //要知道指的第几个点
    {
        if(colonials.size()==0) return null;
        if(EditingNote==null) return null;
        if(EditingNote.Shape instanceof Poly) return null; //do not change poly shape
        for(int i = colonials.size()-1;i>=0;i--) //reverse for
        {
            PointBall pb = colonials.get(i);
            float xx = pb.getX()-x, yy = pb.getY()-y;
            if(Math.sqrt(xx*xx+yy*yy)<15* defaultmetrics) {
                Log.i("编号",String.valueOf(colonials.indexOf(pb)));
                return pb;
            }
        }
        return null;
    }
    /**
     * Appends to colonials and never clears it, so callers clear the list first when replacing a
     * selection. Poly shapes, HotArea shapes and shapes in move state get no points.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void showPointBalls(Note note) //shape
    {
        if(note==null) return;
        if(note.Shape==null) return;
        if(note.Shape instanceof Poly) return;
        if(note.Shape.getMoveState()==true) //移动状态下不显示控制点
            return;
        if(note.Shape instanceof HotArea) return;
        List<PointF> pfs = note.Shape.getPoints();
        for(PointF point:pfs)
        {
            PointBall pb = new PointBall(this.getContext(), R.drawable.pointball,point);
            colonials.add(pb);
        }
    }
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean ret = false;
        long now;
        int action = event.getAction();// 当前动作
        float actionX = event.getRawX();//横坐标
        float actionY = event.getRawY();//纵坐标
        switch (action & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN://按下
                lastX = actionX;
                lastY = actionY;
                firstX = actionX;
                firstY = actionY;
                switch_page_fired = false;//是否已翻页
                now = System.currentTimeMillis();//系统当前时间
                // Two downs within 200 ms while hot areas are hidden show them and end handling.
                // For example, downs at 1000 ms and 1150 ms are 150 ms apart, which is within 200.
                // lastDownTime is not updated on this path.
                if(showHotArea==false && now-lastDownTime<=200) {
                    {  //双击切换热区显示
                        handler.removeCallbacks(mLongPressed);
                        showHotArea = !showHotArea; //切换显示状态
                        invalidate();//刷新 redraw
                        return false;
                    }
                }
                lastDownTime = now;//赋值更新
                // Only the first down in creation mode builds a Note; any later down while one is
                // being built changes nothing here.
                if(newing==true)
                {
                    if(EditingNote==null) //if create mode and the first time to click onTouchEvent
                    {
                        EditingNote = new Note();
                        // The new note takes its page, chapter and user ids from this view, so
                        // chapterId and userId must be set before anything is drawn.
                        EditingNote.page_num = pageIndex;
                        EditingNote.page_id = pageId;
                        EditingNote.chapter_id = chapterId;
                        EditingNote.user_id = userId;
                        switch (noteType)
                        {
                            case Poly:
                                // A Poly starts from a single point and grows through lineTo on
                                // each move.
                                EditingNote.Shape = new Poly(new float[]{actionX, actionY});
                                break;
                            case Line:
                                // For example, a down at (200,300) gives the corners
                                // (200,300,230,330).
                                EditingNote.Shape = new Line(new float[]{actionX, actionY, actionX + minSize, actionY + minSize});
                                break;
                            case DoubleLine:
                                EditingNote.Shape = new DoubleLine(new float[]{actionX, actionY, actionX + minSize, actionY + minSize});
                                break;
                            case Rectangle:
                                EditingNote.Shape = new Rect(new float[]{actionX, actionY, actionX + minSize, actionY + minSize});
                                break;
                            case Oval:
                                EditingNote.Shape = new Oval(new float[]{actionX, actionY, actionX + minSize, actionY + minSize});
                                break;
                            case Star:
                                EditingNote.Shape = new Star(new float[]{actionX, actionY, actionX + minSize, actionY + minSize});
                                break;
                            // A text note is added to Notes at once and ends creation mode on the
                            // same down. Its widget is placed at the touch point, given focus, and
                            // the soft keyboard is toggled.
                            case Edit: //create mode and set Edit
                                EditingNote.Shape = new Edit(new float[]{actionX, actionY});
                                EditingNote.Shape.setRatios(this.ratios);
                                Notes.add(EditingNote); //文字注释直接添加
                                EditView editView = createEditor(EditingNote);
                                editView.setTextSize(fontSize);
                                editView.setTextColor(color);
                                editView.setX(actionX);
                                editView.setY(actionY);
                                editView.setOnTouchListener(this);
                                editView.requestFocus();//获取焦点
                                EditingEdit = editView;
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); //键盘管理器获取系统服务
                                imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY | InputMethodManager.HIDE_NOT_ALWAYS); //切换软键盘
                                newing = false;//重新关闭新建状态
                                break;
                        }//determine note type
                        // After the control points are built, getThePB picks the one under the
                        // finger for the following moves to drag. A point at (x+30,y+30) is about
                        // 42 px away, so it falls inside the radius at density 3 (45 px) but not
                        // at density 2 (30 px).
                        if(EditingNote.Shape!=null&&!(EditingNote.Shape instanceof Edit)) {
                            EditingNote.Shape.setColor(color);
                            EditingNote.Shape.setRatios(this.ratios);
                            showPointBalls(EditingNote);//此处绘制控制点
                            thePB = getThePB(actionX, actionY);
                        }
                        edited = true;//编辑status true
                    }
                }//新建模式
                else
                {
                    // The long press is scheduled only outside creation mode, and every path below
                    // can still cancel it.
                    handler.postDelayed(mLongPressed, 500); //500毫秒后触发长按
                    if(showHotArea) //检查热区
                    {
                        // A down that toggles a hot area changes no selection. Otherwise the note
                        // under the finger is selected, and if it is not a hot area, hot areas are
                        // hidden again.
                        if(this.setHotAreaStatus(firstX,firstY)==false) //如果切换热区状态失败，则判断按下位置在哪个图形内
                        {
                            EditingNote = getNote(firstX,firstY);
                            if(EditingNote==null||!(EditingNote.Shape instanceof HotArea))
                                showHotArea = false;
                        }
                    }
                    else if(EditingNote==null)
                    {
                        EditingNote = getNote(firstX,firstY);//得到注释
                        showPointBalls(EditingNote); //显示该注释的控制点
                    }
                    else
                    {
                        // With a shape already selected, grabbing one of its control points takes
                        // priority. Otherwise another shape, or empty space (note is null),
                        // replaces the selection and rebuilds or clears the points.
                        thePB = getThePB(firstX,firstY);//取控制点
                        if(thePB==null)//如果没碰到控制点，检查是否选中了其他图形
                        {
                            Note note = getNote(firstX,firstY);//取Note
                            if(note!=EditingNote) //如果碰触到其他图形
                            {
                                colonials.clear();
                                EditingNote = note;
                                showPointBalls(EditingNote); //控制点重建
                            }
                        }
                    }
                }
                if (EditingNote!=null && EditingEdit!=null) //选中图形时取消文字项
                {
                    EditingEdit = null;
                }
                // Returning true for the down is what makes Android deliver the rest of the
                // gesture to this view.
                ret = true;
                invalidate(); //刷新 re draw
                break;

            case MotionEvent.ACTION_MOVE:

                // Dragging a control point cancels the long press and marks the page edited.
                if(thePB!=null) //控制点非空
                {
                    handler.removeCallbacks(mLongPressed);
                    int i = colonials.indexOf(thePB); //记录第几号
                    Log.i("球体"+i,"选中");
                    thePB.setX(actionX);
                    thePB.setY(actionY);
                    if(edited!=true)
                        edited=true;
                    // With four points, the others are kept consistent with a rectangle. For
                    // example, with 0=(0,0), 1=(100,0), 2=(0,100) and 3=(100,100), dragging 3 to
                    // (150,120) makes 1=(150,0) and 2=(0,120). Dragging 1 or 2 sets 0=(x2,y1) and
                    // 3=(x1,y2).
                    if (colonials.size() == 4){
                        if (i == 0 || i == 3) {//拖动对角点时同步另外两个角
                            colonials.get(1).setX(colonials.get(3).getX());
                            colonials.get(1).setY(colonials.get(0).getY());
                            colonials.get(2).setX(colonials.get(0).getX());
                            colonials.get(2).setY(colonials.get(3).getY());
                        } else {
                            colonials.get(0).setX(colonials.get(2).getX());
                            colonials.get(0).setY(colonials.get(1).getY());
                            colonials.get(3).setX(colonials.get(1).getX());
                            colonials.get(3).setY(colonials.get(2).getY());
                        }
                    }
                }//如果手指碰到了控制点
                else
                {
                    Log.i("球","没选中");
                    // With nothing selected, a move can only trigger a page swipe, and the event
                    // is consumed either way.
                    if(EditingNote==null)
                    {
                        // For example, a down at x 500 followed by a move to x 380 is 120 px, more
                        // than 100, so onSwitch(true) is called. The fired flag is set only when a
                        // listener exists.
                        if(Math.abs(firstX-actionX)>SWITCH_SLOP && Math.abs(firstY-actionY)<SWITCH_SLOP && switch_page_fired == false) { //横向滑屏
                            handler.removeCallbacks(mLongPressed);
                            if (switchlistener != null){
                                Log.i("即将开始翻页", "后续怎么做");
                                switchlistener.onSwitch(firstX - actionX > 0 ? true : false); //切换
                                switch_page_fired = true;
                            }
                        }
                        return true;
                    }
                    // While a Poly is being created, each move extends its freehand outline.
                    if (EditingNote.Shape instanceof Poly && newing)
                    {
                        handler.removeCallbacks(mLongPressed);
                        ((Poly) EditingNote.Shape).lineTo(actionX, actionY);
                    }//move轨迹
                    else {
                        // lastX is left alone until moving starts, so the first offset after the
                        // long press covers the whole distance travelled since the down. This
                        // keeps the shape under the finger.
                        float dx = actionX - lastX; //x轴偏移量
                        float dy = actionY - lastY; //y轴
                        // Before the long press fires, moves only cancel it once they pass the
                        // slop; the shape stays where it is.
                        if (EditingNote.Shape.getMoveState() != true) { //如果不允许移动
                            if (Math.abs(firstX - actionX) > TOUCH_SLOP || Math.abs(firstY - actionY) >TOUCH_SLOP) //手指滑动超过了TOUCH_SLOP范围
                            {
                                Log.i("长按事件", "取消");
                                handler.removeCallbacks(mLongPressed); //取消长按事件
                            }
                            return true; //消费事件
                        }
                        EditingNote.Shape.offset(dx, dy);
                        if(EditingNote.Shape instanceof Poly)
                            for (PointBall pb : colonials)
                            {
                                pb.setX(pb.getX() + dx);
                                pb.setY(pb.getY() + dy);
                            }
                        lastX = actionX;
                        lastY = actionY;
                        if(edited!=true)
                            edited=true;
                    }
                    // deleting is set only by a long press. Any outline point with an x below the
                    // icon width lies in the icon's column at the left edge, whatever its y.
                    if (deleting) {
                        List<PointF> pfs = EditingNote.Shape.getPoints(); //轮廓点
                        for (PointF point : pfs) {
                            if ((point.x < bitmapDelete.getWidth() || point.x < bitmapDelete.getWidth()) && allowShowDelete) { //轮廓点移到删除图标区域时询问删除
                                AlertDialog.Builder builder = new AlertDialog.Builder(this._context);
                                builder.setMessage("是否删除当前选中图形？");
                                builder.setTitle("提示");
                                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss(); //释放
                                        // Removes the note from whichever list holds it, then
                                        // drops the selection so nothing is left to draw.
                                        if (EditingNote.Shape instanceof HotArea)
                                            HotAreas.remove(EditingNote);
                                        else
                                            Notes.remove(EditingNote);
                                        EditingNote = null;
                                        invalidate();
                                    }
                                });
                                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss(); //释放
                                    }
                                });
                                builder.create().show();
                                allowShowDelete = false;
                                invalidate();
                                // Ends handling of this move right after the dialog is shown.
                                return false;
                            }
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:

                // Ends any long-press wait, hides the delete icon and clears the stored gesture
                // coordinates.
                handler.removeCallbacks(mLongPressed);
                if (deleting) {
                    deleting = false;
                }
                lastX = 0; //重置
                lastY = 0;
                firstX = 0;
                firstY = 0;
                if(thePB!=null)
                    thePB = null;
                if (EditingNote!=null &&EditingNote.Shape != null) { //其具体图形非空
                    // Ending a move rebuilds the control points at the shape's new position, since
                    // the long press had cleared them.
                    if (EditingNote.Shape.getMoveState()) { //如果处于移动状态
                        EditingNote.Shape.setMoveState(false); //取消移动状态
                        showPointBalls(EditingNote);
                    }
                }
                // On the up that ends creation of a non-text shape, the shape is registered in
                // HotAreas or Notes according to its Shape type, and the selection and creation
                // mode are dropped.
                if (newing==true) {
                    if(EditingNote.Shape instanceof Edit) //文本在按下时已经添加，跳过
                    {
                    }

                    else {
                        if (EditingNote.Shape instanceof HotArea)
                            HotAreas.add(EditingNote); //热区注册
                        else
                            Notes.add(EditingNote); //内容注册
                        EditingNote = null;//回收
                        colonials.clear();
                        newing = false;
                    }
                }
                break;
        }
        // Redraws after every event.
        invalidate();
        return ret;
    }
    /**
     * Returns false, so the EditView still runs its own touch handling, except for early-move
     * events before a long press, which are consumed.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if(!(view instanceof EditView))
            return false;

        EditView editView = (EditView) view;
        boolean ret = false;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touching a text widget selects it, drops any shape selection and its points, and
                // schedules the text long press.
                EditingEdit = editView;
                handler.postDelayed(editLongPressed, 500);
                EditingEdit.setFocusableInTouchMode(true);
                if(EditingNote!= null) {
                    EditingNote = null;
                    colonials.clear();
                }
                lastX = motionEvent.getRawX();
                lastY = motionEvent.getRawY();
                firstX = lastX;
                firstY = lastY;
                break;
            case MotionEvent.ACTION_UP:
                handler.removeCallbacks(editLongPressed);
                if (deleting) {
                    deleting= false;
                }
                lastX = 0;
                lastY = 0;
                firstX = 0;
                firstY = 0;
                allowShowDelete = false;
                // This assumes EditingEdit was set by the down of the same gesture.
                if (EditingEdit.getMoveState()) {
                    EditingEdit.setMoveState(false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // The cursor is hidden during any move so it does not flicker while the widget is
                // dragged.
                editView.setCursorVisible(false);
                float actionX1 = motionEvent.getRawX();
                float actionY1 = motionEvent.getRawY();
                float dx = actionX1 - lastX;
                float dy = actionY1 - lastY;
                if (EditingEdit.getMoveState() != true) {
                    if (Math.abs(firstX - actionX1) > TOUCH_SLOP || Math.abs(firstY - actionY1) >TOUCH_SLOP) {
                        Log.i("长按事件", "取消");
                        handler.removeCallbacks(editLongPressed);
                    }
                    return true; //消费事件
                }
                // Moves the widget by the finger's change since the last move, relative to the
                // widget's current position.
                editView.setX(view.getX()+dx);
                editView.setY(view.getY()+dy);
                lastX = actionX1;
                lastY = actionY1;
                if (deleting) {
                    // Tests only the first point of the note's Shape, not the widget's own
                    // position on screen.
                    List<PointF> pfs = editView.getNote().Shape.getPoints();
                    if(pfs.size()>0 && (pfs.get(0).x < bitmapDelete.getWidth() || pfs.get(0).x < bitmapDelete.getWidth()) && allowShowDelete)
                    {
                        //删除项
                        AlertDialog.Builder builder = new AlertDialog.Builder(this._context);
                        builder.setMessage("是否删除当前选中图形？");
                        builder.setTitle("提示");
                        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); //释放
                                // Confirming drops the widget from editViews, hides it, and
                                // removes its note from Notes.
                                editViews.remove(view);
                                view.setVisibility(View.GONE);
                                Notes.remove(editView.getNote());
                            }
                        });
                        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss(); //释放
                            }
                        });
                        builder.create().show();
                        allowShowDelete = false;
                    }
                }
        }
        invalidate();
        return ret;
    }//edit时
    /**
     * When the keyboard's Done is pressed on an exactly empty widget, the note and widget are
     * removed and focus returns to this view. Returning false leaves the action to default
     * handling.
     */
    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        EditView editView;
        if(actionId== EditorInfo.IME_ACTION_DONE){//输入法完成键
            editView = (EditView) view;
            if(editView==null)
                return false;
            if(editView.getText().toString().equals("")){
                Notes.remove(editView.getNote());
                editViews.remove(editView);
                editView.setVisibility(View.GONE);//该项不存在
                this.requestFocus();
                return false;
            }
        }else if(event!=null){
            event.getKeyCode();
        }
        return false;
    }
    /**
     * Unlike onEditorAction, this treats whitespace-only text as empty, since it trims first.
     * Returning false lets the key be processed as usual.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent event) {
        if(i == 4 || i == 3 || i == 4) //返回键或HOME键
        {
            EditView editView = (EditView) view;
            if(editView==null)
                return false;
            if(TextUtils.isEmpty(editView.getText().toString().trim()))
            {
                Notes.remove(editView.getNote());
                editViews.remove(editView);
                editView.setVisibility(View.GONE);//该项不存在
                this.requestFocus();
                return false;
            }
        }
        return false;
    }//空文字项的移除
    /**
     * Receives the id of the note whose hot area changed, and that area's status after setStatus.
     */
    public interface OnHotAreaStatusChangedListener {
        void onStatusChanged(int id, int status);
    }
    public void setOnHotAreaStatusChangedListener(OnHotAreaStatusChangedListener listener) {
        this.statuslistener = listener;
    }
    public interface OnTextEditListener{
        void onEdit(Note note);
    }
    /**
     * nex is true when the finger moved left, meaning the down x was greater than the current x.
     */
    public interface  OnSwitchListener {
        void onSwitch(boolean nex); //左 右
    }
    public void setOnSwitchListener(OnSwitchListener listener) {
        this.switchlistener = listener;
    }
    /**
     * Removes the active text widget and its note only when the text is exactly empty; otherwise
     * the widget stays active.
     */
    public void clearEdit()
    {
        if(EditingEdit!= null) {
            if (EditingEdit.getText().toString().equals("")) {
                Notes.remove(EditingEdit.getNote());
                editViews.remove(EditingEdit);
                EditingEdit.setVisibility(View.GONE);
                EditingEdit = null;
            }
        }
    }
    /**
     * The cast requires the hosting context to be an ActivityHavingClass; any other context throws
     * ClassCastException during construction.
     */
    public DrawerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        _context = (ActivityHavingClass)context;

        DisplayMetrics metrics = _context.getResources().getDisplayMetrics();
        defaultmetrics = metrics.density;

        // The delete icon is scaled to 20% and the selection background to 50%. For example, a 400
        // px delete drawable becomes 80 px, and that width is also the x threshold for deleting.
        Matrix matrix = new Matrix(); //改变缩放
        matrix.postScale(0.2f,0.2f); //长和宽放大缩小的比例
        Matrix matrix2 = new Matrix();
        matrix2.postScale(0.5f,0.5f);
        Bitmap bitmap5 = BitmapFactory.decodeResource(context.getResources(),R.drawable.del);
        Bitmap bitmap6 = BitmapFactory.decodeResource(context.getResources(),R.drawable.selector);
        bitmapDelete = Bitmap.createBitmap(bitmap5, 0, 0, bitmap5.getWidth(), bitmap5.getHeight(), matrix, true);
        bitmapSelector = Bitmap.createBitmap(bitmap6, 0, 0, bitmap6.getWidth(), bitmap6.getHeight(), matrix2, true); //等比缩放
        paint = new Paint(); //图标
        pt.setAntiAlias(true);
        pt.setDither(true); //防抖
        pt.setStrokeJoin(Paint.Join.ROUND);
        pt.setStyle(Paint.Style.STROKE); //空心
        pt.setColor(context.getResources().getColor(R.color.pointball));
        pt.setStrokeWidth(2); //笔宽度
        //此处设定虚线效果
        pt.setPathEffect(new DashPathEffect(new float[]{5,10},0));


        // The initial text size comes from the ParaUtils singleton; setFontSize overrides it
        // later.
        fontSize = ParaUtils.getInstance().getTextSize();//初始字体大小
    }
}
