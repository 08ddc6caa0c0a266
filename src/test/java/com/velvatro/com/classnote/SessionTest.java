package com.velvatro.com.classnote;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.model.ClassNote.DoubleLine;
import com.velvatro.com.classnote.model.ClassNote.Edit;
import com.velvatro.com.classnote.model.ClassNote.EditView;
import com.velvatro.com.classnote.model.ClassNote.Line;
import com.velvatro.com.classnote.model.ClassNote.Note;
import com.velvatro.com.classnote.model.ClassNote.Oval;
import com.velvatro.com.classnote.model.ClassNote.Poly;
import com.velvatro.com.classnote.model.ClassNote.Rect;
import com.velvatro.com.classnote.model.ClassNote.Star;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stubserver.CnoteCourses;
import stubserver.CnoteSession;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest extends AppTest {

    private CnoteCourses courses;
    private CnoteSession session;
    private CnoteCourses.Chapter chapter;
    private List<CnoteCourses.Slide> slides;

    @Before
    public void teacherPreparesChapter() {
        courses = StubServers.area(CnoteCourses.class);
        session = StubServers.area(CnoteSession.class);
        CnoteCourses.Course course = courses.course(courses.unit("计算机学院"), courses.term("2024春"), "数据结构", "王老师");
        courses.join(course, user);
        chapter = courses.chapter(course, "第一章 绪论", "王老师");
        slides = courses.addSlides(chapter, png(Color.RED), png(Color.GREEN), png(Color.BLUE));
    }

    @Test
    public void opensChapterSessionDownloadsSlidesOnceAndRemembersPage() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityHavingClass a = openSession();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 下载一次
        waitUntil("the first slide", () -> shownColor(a) == Color.RED);
        assertEquals("1/3", label(a));
        waitUntil("all slides stored", () -> offMain(() -> AppDataBase.getInstance().pptDao().getPptItems(chapter.id)).size() == 3);
        assertTrue(new File(Info.PPT_PATH, chapter.id + "_3").isFile());
        click(a, R.id.next);
        assertEquals("2/3", label(a));
        assertEquals(Color.GREEN, shownColor(a));
        a.onBackPressed();
        assertTrue(a.isFinishing());

        ActivityHavingClass again = reopenSession();
        waitUntil("the remembered slide", () -> shownColor(again) == Color.GREEN);
        assertEquals("2/3", label(again));
        assertTrue(prompt == ShadowDialog.getLatestDialog());
    }

    @Test
    public void addsEachMarkInTheChosenColourAndHidesThem() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 2); // 颜色选择
        GridView colours = a.popWindowColors.getContentView().findViewById(R.id.grid_view_having_class_colors);
        colours.performItemClick(null, 5, 5); // #FF0000
        idle();
        int[] shapes = {R.id.line_having_class_note_rect, R.id.line_having_class_note_oval, R.id.line_having_class_note_line,
                R.id.line_having_class_note_double_line, R.id.line_having_class_note_star, R.id.line_having_class_note_poly};
        for (int i = 0; i < shapes.length; i++) addMark(a, shapes[i], 50 + (i % 3) * 100, 70 + (i / 3) * 130);
        List<Note> notes = a.notesView.getNotes();
        assertEquals(6, notes.size());
        Class<?>[] types = {Rect.class, Oval.class, Line.class, DoubleLine.class, Star.class, Poly.class};
        for (int i = 0; i < 6; i++) {
            assertEquals(types[i], notes.get(i).Shape.getClass());
            assertEquals(1, notes.get(i).page_num);
            assertTrue(notes.get(i).Shape.toXml(), notes.get(i).Shape.toXml().contains("<R>255</R><G>0</G><B>0</B>"));
        }
        Bitmap shown = drawn(a.notesView);
        savePng(shown, "marks");
        assertTrue(red(shown, 80, 70)); // the rectangle's right edge
        assertTrue(red(shown, 50, 200) && red(shown, 57, 193)); // both strokes of the double line
        menu(a, 0); // 隐藏标记
        assertEquals("显示标记", menuLabel(a, 0));
        assertFalse(red(drawn(a.notesView), 80, 70));
        menu(a, 0);
        assertEquals("隐藏标记", menuLabel(a, 0));
        assertTrue(red(drawn(a.notesView), 80, 70));
    }

    @Test
    public void selectsResizesMovesAndDeletesAMark() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        addMark(a, R.id.line_having_class_note_rect, 100, 100);
        Note rect = a.notesView.getNotes().get(0);
        assertNull(a.notesView.EditingNote);
        touch(a.notesView, MotionEvent.ACTION_DOWN, 100, 100); // a tap inside selects it
        touch(a.notesView, MotionEvent.ACTION_UP, 100, 100);
        assertSame(rect, a.notesView.EditingNote);

        touch(a.notesView, MotionEvent.ACTION_DOWN, 130, 130); // its lower right handle
        touch(a.notesView, MotionEvent.ACTION_MOVE, 110, 100);
        touch(a.notesView, MotionEvent.ACTION_UP, 110, 100);
        assertEquals("[70.0,70.0, 110.0,70.0, 70.0,100.0, 110.0,100.0]", points(rect));
        assertTrue(ink(drawn(a.notesView), 110, 85));
        assertFalse(ink(drawn(a.notesView), 130, 85));

        touch(a.notesView, MotionEvent.ACTION_DOWN, 90, 85); // a long press, then a drag moves it
        after(500);
        touch(a.notesView, MotionEvent.ACTION_MOVE, 110, 95);
        touch(a.notesView, MotionEvent.ACTION_UP, 110, 95);
        assertEquals("[90.0,80.0, 130.0,80.0, 90.0,110.0, 130.0,110.0]", points(rect));
        assertTrue(ink(drawn(a.notesView), 130, 95));

        touch(a.notesView, MotionEvent.ACTION_DOWN, 110, 95); // dragged onto the bin at the left
        after(500);
        touch(a.notesView, MotionEvent.ACTION_MOVE, 10, 95);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除当前选中图形？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touch(a.notesView, MotionEvent.ACTION_UP, 10, 95);
        assertTrue(a.notesView.getNotes().isEmpty());
        assertFalse(ink(drawn(a.notesView), 30, 95));
    }

    @Test
    public void addsTextNotesSizesHidesAndDropsAnEmptyOne() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 4); // 加批注
        assertEquals("请点击屏幕选择批注位置", ShadowToast.getTextOfLatestToast());
        touch(a.notesView, MotionEvent.ACTION_DOWN, 40, 200);
        touch(a.notesView, MotionEvent.ACTION_UP, 40, 200);
        EditView text = textNotes(a).get(0);
        assertTrue(text.hasFocus());
        assertEquals(40f, text.getX(), 0);
        text.setText("期中考点");
        touch(text, MotionEvent.ACTION_DOWN, 45, 205); // taps the note, then 字号选择
        touch(text, MotionEvent.ACTION_UP, 45, 205);
        menu(a, 5);
        a.popWindowTextSize.getContentView().findViewById(R.id.text_having_class_text_big).performClick();
        idle();
        assertEquals(20f, text.getTextSize(), 0);
        Edit note = (Edit) a.notesView.getNotes().get(0).Shape;
        assertEquals("期中考点", note.getText());
        assertEquals(20, note.getTextSize());

        menu(a, 3); // 隐藏批注
        assertEquals(View.GONE, text.getVisibility());
        assertEquals("显示批注", menuLabel(a, 3));
        menu(a, 3);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals("隐藏批注", menuLabel(a, 3));

        menu(a, 4);
        touch(a.notesView, MotionEvent.ACTION_DOWN, 40, 300);
        touch(a.notesView, MotionEvent.ACTION_UP, 40, 300);
        EditView empty = textNotes(a).get(1);
        empty.onEditorAction(EditorInfo.IME_ACTION_DONE); // Done on an empty note
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, a.notesView.getNotes().size());
    }

    @Test
    public void savedNotesComeBackOnTheirPageAndPlace() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        click(a, R.id.next);
        addMark(a, R.id.line_having_class_note_rect, 100, 100); // (70, 70) to (130, 130) on page 2
        menu(a, 0);
        click(a.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_save)); // 保存
        waitForToast("保存成功");
        List<Map<String, Object>> saved = session.notesOf(user.id, chapter.id);
        assertEquals(1, saved.size());
        assertEquals(2, saved.get(0).get("page_num"));
        assertEquals(slides.get(1).id, saved.get(0).get("page_id"));

        menu(a, 4); // a text note, then Back
        touch(a.notesView, MotionEvent.ACTION_DOWN, 40, 250);
        touch(a.notesView, MotionEvent.ACTION_UP, 40, 250);
        textNotes(a).get(0).setText("看这里");
        dismissPopups(a);
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否保存笔记？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 是
        waitUntil("the screen closes", a::isFinishing);
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, session.notesOf(user.id, chapter.id).size());

        ActivityHavingClass b = reopenSession();
        waitUntil("the slide", () -> shownColor(b) == Color.GREEN);
        waitUntil("the notes", () -> b.notesView.getNotes().size() == 2);
        idle();
        Bitmap shown = drawn(b.notesView);
        assertTrue(ink(shown, 130, 100));
        assertFalse(ink(shown, 150, 100));
        EditView text = textNotes(b).get(0);
        assertEquals("看这里", text.getText().toString());
        assertEquals(40f, text.getX(), 0.5f);
        assertEquals(250f, text.getY(), 0.5f);

        addMark(b, R.id.line_having_class_note_line, 200, 300);
        menu(b, 0);
        click(b.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_quit)); // 退出
        waitForToast("保存成功");
        assertTrue(b.isFinishing());
        assertEquals(3, session.notesOf(user.id, chapter.id).size());
    }

    /** The text notes on the screen, in the order they were added. */
    private static List<EditView> textNotes(ActivityHavingClass a) {
        List<EditView> list = new ArrayList<>();
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof EditView) list.add((EditView) content.getChildAt(i));
        }
        return list;
    }

    private static void dismissPopups(ActivityHavingClass a) {
        a.popWindowSlide.dismiss();
        a.popWindowTextSize.dismiss();
        a.popWindowNote.dismiss();
        a.popWindowColors.dismiss();
        idle();
    }

    /** Picks the shape in 加标记 and presses at (x, y); the finger drags the new mark's corner out. */
    private static void addMark(ActivityHavingClass a, int shape, int x, int y) {
        menu(a, 1);
        a.popWindowNote.getContentView().findViewById(shape).performClick();
        idle();
        touch(a.notesView, MotionEvent.ACTION_DOWN, x, y);
        touch(a.notesView, MotionEvent.ACTION_MOVE, x - 30, y - 30);
        touch(a.notesView, MotionEvent.ACTION_UP, x - 30, y - 30);
    }

    private static String points(Note note) {
        StringBuilder b = new StringBuilder();
        for (PointF p : note.Shape.getPoints()) b.append(b.length() == 0 ? "[" : ", ").append(p.x).append(',').append(p.y);
        return b.append(']').toString();
    }

    /** Opens the session on wifi and waits until the slides, notes and key areas are in. */
    private ActivityHavingClass openLoadedSession() throws Exception {
        network(ConnectivityManager.TYPE_WIFI);
        ActivityHavingClass a = openSession();
        waitUntil("the slide", () -> shownColor(a) == Color.RED);
        waitUntil("the notes", () -> a.notesView.ratios != null);
        return a;
    }

    /** Opens the side menu if needed and taps its item (0 隐藏标记 ... 8 答题). */
    private static void menu(ActivityHavingClass a, int item) {
        // The handle closes whatever side window is open, or opens the menu.
        for (int i = 0; i < 2 && !a.popWindowSlide.isShowing(); i++) click(a, R.id.img_having_class_drag);
        GridView grid = a.popWindowSlide.getContentView().findViewById(R.id.grid_view_having_class_slide);
        grid.performItemClick(null, item, item);
        idle();
    }

    private static String menuLabel(ActivityHavingClass a, int item) {
        GridView grid = a.popWindowSlide.getContentView().findViewById(R.id.grid_view_having_class_slide);
        View v = grid.getAdapter().getView(item, null, grid);
        return ((TextView) v.findViewById(R.id.text_having_class_slide_item)).getText().toString();
    }

    /**
     * A touch event at screen point (x, y). A press waits 250 ms of real time first: the notes
     * view takes two presses within 200 ms (by the wall clock) as a double tap.
     */
    private static void touch(View v, int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) sleep(250);
        press(v, action, x, y);
    }

    private static void press(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        idle();
    }

    private static boolean ink(Bitmap b, int x, int y) {
        return Color.alpha(b.getPixel(x, y)) > 100;
    }

    private static boolean red(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        return Color.alpha(p) > 100 && Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
    }

    /** What the view draws, at its own size. */
    private static Bitmap drawn(View v) {
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void savePng(Bitmap b, String name) {
        try (FileOutputStream out = new FileOutputStream("target/session-" + name + ".png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper's clock run on, for delayed work such as a long press. */
    private static void after(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> query) {
        try {
            return Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String label(ActivityHavingClass a) {
        return ((TextView) a.findViewById(R.id.text_ppt_selector_cur_page)).getText().toString();
    }

    /** The colour in the middle of the slide on screen, 0 for none. */
    private static int shownColor(ActivityHavingClass a) {
        Drawable d = a.imgContent.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private ActivityHome home;

    /** Back on the course content, the chapter again. */
    private ActivityHavingClass reopenSession() {
        ListView chapters = home.findViewById(R.id.list_course_info_chapters);
        click(chapters.getChildAt(0).findViewById(R.id.img_course_chapter_item_have_class));
        return next(home, ActivityHavingClass.class);
    }

    /** Home → the course → the chapter's class image, as a user goes; the session screen. */
    private ActivityHavingClass openSession() throws Exception {
        home = signIn(ActivityHome.class);
        ZrcListView list = home.findViewById(R.id.listview_home_my_course_content);
        waitUntil("my courses", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        list.performItemClick(list, list.getHeaderViewsCount(), 0);
        waitUntil("the chapters", () -> {
            ListView chapters = home.findViewById(R.id.list_course_info_chapters);
            return chapters != null && chapters.getChildCount() > 0;
        });
        return reopenSession();
    }

    private static void click(View v) {
        assertNotNull(v);
        v.performClick();
        idle();
    }

    /** A small slide image of one colour. */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(60, 45, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
