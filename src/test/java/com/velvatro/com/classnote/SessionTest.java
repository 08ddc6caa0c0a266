/*
 * Robolectric tests drive the class-session screen end to end against stub servers.
 * teacherPreparesChapter builds a course with the signed-in user enrolled and one chapter of three
 * plain red, green and blue slides, and each test enters that chapter through home, the course and
 * its chapter list. The tests act through touches, taps on the side-menu grid and dialog buttons,
 * and check results by reading pixels from what views draw, the page label, the Room store
 * (queried off the main thread) and what the stub servers recorded. The shared `home` field is set
 * by openSession and read by reopenSession, so a test re-enters the chapter after Back from the
 * same home screen. Each touch and click helper idles the main looper afterwards, so work posted
 * by a handler has run before the next assertion.
 */
package com.velvatro.com.classnote;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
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
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

import stubserver.Accounts;
import stubserver.CnoteCourses;
import stubserver.CnoteDiscussion;
import stubserver.CnoteSession;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics make Canvas drawing and Bitmap.getPixel produce real pixels, which every pixel
 * check here (ink, red, orange, shownColor) depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SessionTest extends AppTest {

    /**
     * Stub-server areas and fixtures rebuilt before each test by teacherPreparesChapter, so tests
     * share no server state.
     */
    private CnoteCourses courses;
    private CnoteSession session;
    private CnoteCourses.Chapter chapter;
    /**
     * The chapter's slides in page order; slides.get(1).id is the server id that notes, questions
     * and intents must carry for page 2.
     */
    private List<CnoteCourses.Slide> slides;

    /**
     * Creates unit, term and course, enrols the test user so the course shows on home, adds the
     * chapter and uploads three 60 by 45 PNGs whose single colours let shownColor tell which page
     * is on screen.
     */
    @Before
    public void teacherPreparesChapter() {
        courses = StubServers.area(CnoteCourses.class);
        session = StubServers.area(CnoteSession.class);
        CnoteCourses.Course course = courses.course(courses.unit("计算机学院"), courses.term("2024春"), "数据结构", "王老师");
        // Without this enrolment the home course list stays empty and openSession's wait for "my
        // courses" fails.
        courses.join(course, user);
        chapter = courses.chapter(course, "第一章 绪论", "王老师");
        slides = courses.addSlides(chapter, png(Color.RED, 60, 45), png(Color.GREEN, 60, 45), png(Color.BLUE, 60, 45));
    }

    @Test
    public void opensChapterSessionDownloadsSlidesOnceAndRemembersPage() throws Exception {
        // The connection type is set before the screen opens, so the session sees a metered link
        // and asks before downloading.
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityHavingClass a = openSession();
        // The system turns the screen as the manifest asks: the slides are laid out for landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getPackageManager().getActivityInfo(a.getComponentName(), 0).screenOrientation);
        waitUntil("the prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The per-download choice: the slides load, but nothing here turns off the prompt for
        // later visits.
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 下载一次
        waitUntil("the first slide", () -> shownColor(a) == Color.RED);
        assertEquals("1/3", label(a));
        // Room needs a background thread, hence offMain; three rows mean one stored item per
        // slide.
        waitUntil("all slides stored", () -> offMain(() -> AppDataBase.getInstance().pptDao().getPptItems(chapter.id)).size() == 3);
        // The local file named by the chapter id with suffix "_3" must exist once the last of the
        // three slides is stored.
        assertTrue(new File(Info.PPT_PATH, chapter.id + "_3").isFile());
        click(a, R.id.next);
        assertEquals("2/3", label(a));
        assertEquals(Color.GREEN, shownColor(a));
        // With no notes made, Back is expected to finish the screen at once, without a save
        // question.
        a.onBackPressed();
        assertTrue(a.isFinishing());

        // Reopening shows page 2 from local storage: the page reached before Back is remembered.
        ActivityHavingClass again = reopenSession();
        waitUntil("the remembered slide", () -> shownColor(again) == Color.GREEN);
        assertEquals("2/3", label(again));
        // Identity with the first prompt proves no new dialog was shown, so stored slides are not
        // offered for download again.
        assertTrue(prompt == ShadowDialog.getLatestDialog());
    }

    @Test
    public void meteredPromptCancelsTheDownloadOrStopsAsking() throws Exception {
        network(ConnectivityManager.TYPE_MOBILE);
        ActivityHavingClass a = openSession();
        waitUntil("the prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is matched word for word, including the courseware size the screen puts into
        // it.
        assertEquals("当前为流量网络环境，课件大小为0.3MB,是否下载课件？", ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 取消
        // After cancelling, shownColor returns 0 because the image view holds no bitmap, and no
        // slide rows were stored.
        idle();
        assertEquals(0, shownColor(a));
        assertTrue(offMain(() -> AppDataBase.getInstance().pptDao().getPptItems(chapter.id)).isEmpty());
        a.onBackPressed();

        ActivityHavingClass b = reopenSession();
        // Waits for a dialog that is a new object and showing; the cancelled prompt is still the
        // latest dialog until then.
        waitUntil("the prompt again", () -> ShadowDialog.getLatestDialog() != prompt && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // 下载，以后不再提示
        waitUntil("the first slide", () -> shownColor(b) == Color.RED);
        b.onBackPressed();

        // A fourth slide added on the server after the user chose to stop being asked.
        courses.addSlides(chapter, png(Color.YELLOW, 60, 45));
        ActivityHavingClass c = reopenSession();
        // The new slide is fetched and stored on reopening with no prompt, as the unchanged latest
        // dialog on the next line shows.
        waitUntil("the new slide stored", () -> offMain(() -> AppDataBase.getInstance().pptDao().getPptItems(chapter.id)).size() == 4);
        assertTrue(again == ShadowDialog.getLatestDialog());
        // The page was never changed in this test, so the session opens on page 1, now of four.
        assertEquals("1/4", label(c));
    }

    /**
     * The classmate's question is pinned to page 2 and the rectangle mark to page 1, so each page
     * change can be checked by the colour, the label, the mark's ink and the question marker
     * together.
     */
    @Test
    public void pageChangesByButtonsSwipeAndSeekBarCarryNotesAndQuestionMarkers() throws Exception {
        Accounts.Account classmate = classmate();
        StubServers.area(CnoteDiscussion.class).askOnSlide(slides.get(1), classmate, "这一页不懂", 0, 0);
        ActivityHavingClass a = openLoadedSession();
        addMark(a, R.id.line_having_class_note_rect, 100, 100); // on page 1
        assertPage(a, "1/3", Color.RED, true, false);

        click(a, R.id.next);
        assertPage(a, "2/3", Color.GREEN, false, true);
        click(a, R.id.previous);
        assertPage(a, "1/3", Color.RED, true, false);
        // A leftward swipe of 150 pixels across the notes view, which moves one page forward.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 250, 300); // a swipe to the left
        touch(a.notesView, MotionEvent.ACTION_MOVE, 100, 310);
        touch(a.notesView, MotionEvent.ACTION_UP, 100, 310);
        assertPage(a, "2/3", Color.GREEN, false, true);
        // Fraction 1 lands on the end of the track, page 3 of 3; fraction 0 on its start, page 1.
        seek(a, 1f);
        assertPage(a, "3/3", Color.BLUE, false, false);
        seek(a, 0f);
        assertPage(a, "1/3", Color.RED, true, false);
    }

    /** The page label, the slide's colour, whether the page 1 mark and a question marker show. */
    private static void assertPage(ActivityHavingClass a, String label, int colour, boolean mark, boolean marker) {
        waitUntil("the question markers of " + label, () -> {
            Bitmap markers = drawn(a.pptQuestionFragment.box);
            return ink(markers, 70, 70) == marker;
        });
        assertEquals(label, label(a));
        assertEquals(colour, shownColor(a));
        assertEquals(mark, ink(drawn(a.notesView), 130, 100));
    }

    /** Drags the seek bar's thumb to that fraction of its track. */
    private static void seek(ActivityHavingClass a, float fraction) {
        SeekBar bar = a.findViewById(R.id.seeker);
        // Maps the fraction onto the track between the paddings; for a bar 500 wide with padding
        // 20 on each side, 0.5 gives 20 + 0.5 × 460 = 250.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        // Touching at the vertical middle of the bar is enough for the bar to jump its thumb to x.
        touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    @Test
    public void addsEachMarkInTheChosenColourAndHidesThem() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 2); // 颜色选择
        GridView colours = a.popWindowColors.getContentView().findViewById(R.id.grid_view_having_class_colors);
        // The view argument is null because only the position and id matter to the grid's click
        // listener; item 5 is the colour the comment names.
        colours.performItemClick(null, 5, 5); // #FF0000
        idle();
        int[] shapes = {R.id.line_having_class_note_rect, R.id.line_having_class_note_oval, R.id.line_having_class_note_line,
                R.id.line_having_class_note_double_line, R.id.line_having_class_note_star, R.id.line_having_class_note_poly};
        // Places the shapes in two rows of three, centred at x 50, 150, 250 and y 70, 200; for
        // example i = 3, the double line, goes to (50, 200).
        for (int i = 0; i < shapes.length; i++) addMark(a, shapes[i], 50 + (i % 3) * 100, 70 + (i / 3) * 130);
        List<Note> notes = a.notesView.getNotes();
        assertEquals(6, notes.size());
        Class<?>[] types = {Rect.class, Oval.class, Line.class, DoubleLine.class, Star.class, Poly.class};
        for (int i = 0; i < 6; i++) {
            assertEquals(types[i], notes.get(i).Shape.getClass());
            // Every mark is made on page 1, so each note's page_num is 1.
            assertEquals(1, notes.get(i).page_num);
            // The XML is passed as the failure message, so a wrong colour shows its actual
            // components.
            assertTrue(notes.get(i).Shape.toXml(), notes.get(i).Shape.toXml().contains("<R>255</R><G>0</G><B>0</B>"));
        }
        Bitmap shown = drawn(a.notesView);
        // The rectangle at (50, 70) spans (20, 40) to (80, 100), so x 80 is its right edge.
        assertTrue(red(shown, 80, 70)); // the rectangle's right edge
        // (50, 200) is on the double line's diagonal and (57, 193), seven pixels up and right, is
        // where its second stroke is expected.
        assertTrue(red(shown, 50, 200) && red(shown, 57, 193)); // both strokes of the double line
        menu(a, 0); // 隐藏标记
        // The item's label flips to say what a further press would do.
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
        // A tap inside an unselected mark makes it the view's EditingNote.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 100, 100); // a tap inside selects it
        touch(a.notesView, MotionEvent.ACTION_UP, 100, 100);
        assertSame(rect, a.notesView.EditingNote);

        // The rectangle spans (70, 70) to (130, 130); pressing its lower right corner and dragging
        // to (110, 100) moves only that corner.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 130, 130); // its lower right handle
        touch(a.notesView, MotionEvent.ACTION_MOVE, 110, 100);
        touch(a.notesView, MotionEvent.ACTION_UP, 110, 100);
        // Corners are listed top left, top right, bottom left, bottom right, so the right side now
        // sits at x 110 and the bottom at y 100.
        assertEquals("[70.0,70.0, 110.0,70.0, 70.0,100.0, 110.0,100.0]", points(rect));
        assertTrue(ink(drawn(a.notesView), 110, 85));
        assertFalse(ink(drawn(a.notesView), 130, 85));

        // The looper clock runs 500 ms while the finger rests, so the long press fires and the
        // drag moves the whole shape by (20, 10): x 70→90 and 110→130, y 70→80 and 100→110.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 90, 85); // a long press, then a drag moves it
        after(500);
        touch(a.notesView, MotionEvent.ACTION_MOVE, 110, 95);
        touch(a.notesView, MotionEvent.ACTION_UP, 110, 95);
        assertEquals("[90.0,80.0, 130.0,80.0, 90.0,110.0, 130.0,110.0]", points(rect));
        assertTrue(ink(drawn(a.notesView), 130, 95));

        // No point values are asserted for these fractional drags; the taps that follow check that
        // the shape is still hit-tested after them.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 130, 110); // corners dragged to fractional places
        touch(a.notesView, MotionEvent.ACTION_MOVE, 150.3f, 150.3f);
        touch(a.notesView, MotionEvent.ACTION_UP, 150.3f, 150.3f);
        touch(a.notesView, MotionEvent.ACTION_DOWN, 90, 80);
        touch(a.notesView, MotionEvent.ACTION_MOVE, 20.1f, 20.1f);
        touch(a.notesView, MotionEvent.ACTION_UP, 20.1f, 20.1f);
        // tap goes through touch, so each press waits 250 ms and the two taps are not taken as a
        // double tap.
        tap(a.notesView, 200, 200); // a tap beside it deselects, one inside selects it again
        tap(a.notesView, 100, 100);
        assertSame(rect, a.notesView.EditingNote);

        // A long press on the shape, then a drag to x 10 over the bin at the left edge.
        touch(a.notesView, MotionEvent.ACTION_DOWN, 110, 95); // dragged onto the bin at the left
        after(500);
        touch(a.notesView, MotionEvent.ACTION_MOVE, 10, 95);
        // The delete question is a framework dialog, found through ShadowAlertDialog rather than
        // ShadowDialog, and it is already up during the move, before the finger lifts.
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否删除当前选中图形？", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        touch(a.notesView, MotionEvent.ACTION_UP, 10, 95);
        assertTrue(a.notesView.getNotes().isEmpty());
        // The deleted mark's area is now without ink.
        assertFalse(ink(drawn(a.notesView), 30, 95));

        addMark(a, R.id.line_having_class_note_double_line, 100, 100); // (70, 70) to (130, 130)
        Note line = a.notesView.getNotes().get(0);
        tap(a.notesView, 100, 100);
        // Dragging the end handle from (130, 130) to (70, 130) puts the end straight below the
        // start at (70, 70).
        touch(a.notesView, MotionEvent.ACTION_DOWN, 130, 130); // its end handle, below its start: upright
        touch(a.notesView, MotionEvent.ACTION_MOVE, 70, 130);
        touch(a.notesView, MotionEvent.ACTION_UP, 70, 130);
        assertEquals("[70.0,70.0, 70.0,130.0]", points(line));
        tap(a.notesView, 200, 200);
        // A tap five pixels beside the upright line at x 70 still selects it.
        tap(a.notesView, 75, 100);
        assertSame(line, a.notesView.EditingNote);
    }

    @Test
    public void addsTextNotesSizesHidesAndDropsAnEmptyOne() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 4); // 加批注
        // The toast asks for a tap on the screen; the next tap on the notes view decides where the
        // text note goes.
        waitForToast("请点击屏幕选择批注位置");
        touch(a.notesView, MotionEvent.ACTION_DOWN, 40, 200);
        touch(a.notesView, MotionEvent.ACTION_UP, 40, 200);
        EditView text = textNotes(a).get(0);
        assertTrue(text.hasFocus());
        // The new text field takes the tap's x as its position.
        assertEquals(40f, text.getX(), 0);
        text.setText("期中考点");
        // Tapping the note makes it the one the size window applies to.
        touch(text, MotionEvent.ACTION_DOWN, 45, 205); // taps the note, then 字号选择
        touch(text, MotionEvent.ACTION_UP, 45, 205);
        menu(a, 5);
        a.popWindowTextSize.getContentView().findViewById(R.id.text_having_class_text_big).performClick();
        idle();
        // The big size sets the field to 20 and the saved Edit shape keeps the same size and the
        // typed text.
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
        // Done on an empty field hides it and adds no note, so only the first text note stays in
        // the list.
        empty.onEditorAction(EditorInfo.IME_ACTION_DONE); // Done on an empty note
        assertEquals(View.GONE, empty.getVisibility());
        assertEquals(1, a.notesView.getNotes().size());

        // Text notes belong to their page: showing text notes while on page 2 leaves page 1's note
        // hidden.
        click(a, R.id.next); // on page 2, hiding and showing text notes leaves page 1's away
        menu(a, 3);
        menu(a, 3);
        assertEquals(View.GONE, text.getVisibility());
    }

    @Test
    public void savedNotesComeBackOnTheirPageAndPlace() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        click(a, R.id.next);
        addMark(a, R.id.line_having_class_note_rect, 100, 100); // (70, 70) to (130, 130) on page 2
        // The polygon tool records the drag as a stroke, so the press at (200, 200) and the move
        // to (170, 170) form its first segment.
        addMark(a, R.id.line_having_class_note_poly, 200, 200); // a stroke from (200, 200) to (170, 170)
        menu(a, 0);
        click(a.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_save)); // 保存
        waitForToast("保存成功");
        List<Map<String, Object>> saved = session.notesOf(user.id, chapter.id);
        assertEquals(2, saved.size());
        // The two saved notes carry page number 2 and page 2's slide id, since they were drawn
        // after one Next.
        assertEquals(2, saved.get(0).get("page_num"));
        assertEquals(slides.get(1).id, saved.get(0).get("page_id"));

        menu(a, 4); // a text note, then Back
        touch(a.notesView, MotionEvent.ACTION_DOWN, 40, 250);
        touch(a.notesView, MotionEvent.ACTION_UP, 40, 250);
        textNotes(a).get(0).setText("看这里");
        // Closes every side window, so that Back is handled by the screen and raises the save
        // question.
        dismissPopups(a);
        a.onBackPressed();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否保存笔记？", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 是
        // Yes on the save question finishes the screen, and the save's toast comes after.
        waitUntil("the screen closes", a::isFinishing);
        waitForToast("保存成功");
        assertEquals(3, session.notesOf(user.id, chapter.id).size());

        ActivityHavingClass b = reopenSession();
        waitUntil("the slide", () -> shownColor(b) == Color.GREEN);
        // The session reopens on page 2 and loads the three saved notes from the server.
        waitUntil("the notes", () -> b.notesView.getNotes().size() == 3);
        idle();
        Bitmap shown = drawn(b.notesView);
        assertTrue(ink(shown, 130, 100));
        // (130, 100) is on the restored rectangle's right edge, and (150, 100) is outside it.
        assertFalse(ink(shown, 150, 100));
        // (195, 195) lies on the stroke's first segment from (200, 200) to (170, 170).
        assertTrue(ink(shown, 195, 195)); // the stroke's first segment
        EditView text = textNotes(b).get(0);
        assertEquals("看这里", text.getText().toString());
        // The restored position is compared within half a pixel.
        assertEquals(40f, text.getX(), 0.5f);
        assertEquals(250f, text.getY(), 0.5f);

        addMark(b, R.id.line_having_class_note_line, 200, 300);
        menu(b, 0);
        // Quitting from the menu finishes the screen at once and still uploads the new line,
        // bringing the server count to four.
        click(b.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_quit)); // 退出
        assertTrue(b.isFinishing());
        waitUntil("four notes on the server", () -> session.notesOf(user.id, chapter.id).size() == 4);
    }

    @Test
    public void keyAreasShowOnDoubleTapTakeStatusesAndListInMyHotAreas() throws Exception {
        int definition = session.addKeyArea(chapter.id, 1, slides.get(0).id, 20, 5, 30, 15, "定义");
        int proof = session.addKeyArea(chapter.id, 3, slides.get(2).id, 20, 20, 30, 30, "证明");
        ActivityHavingClass a = openLoadedSession();
        // Both key areas arrive with the session's notes, in the order they were created.
        waitUntil("the key areas", () -> a.notesView.HotAreas.size() == 2);
        List<PointF> area = a.notesView.HotAreas.get(0).Shape.getPoints();
        // Points 0 and 3 are the area's top left and bottom right corners, which anchor the orange
        // outline and the status buttons beside it.
        int left = (int) area.get(0).x, top = (int) area.get(0).y, right = (int) area.get(3).x;
        assertFalse(orange(drawn(a.notesView), left, top + 10));
        // The double tap lands away from the area at (250, 400), yet it shows every key area of
        // the page.
        doubleTap(a.notesView, 250, 400);
        assertTrue(orange(drawn(a.notesView), left, top + 10));

        // The status buttons sit 15 pixels right of the area, one above another 29 pixels apart:
        // 未懂 at top + 46, 理解 at top + 75, 重要 at top + 104; on the server 未懂 is 1, 理解 2, 重要 3 and
        // none is 0.
        tap(a.notesView, right + 15, top + 46); // 未懂
        waitUntil("未懂 on the server", () -> session.keyAreaStatus(user.id, definition) == 1);
        tap(a.notesView, right + 15, top + 104); // 重要
        waitUntil("重要 on the server", () -> session.keyAreaStatus(user.id, definition) == 3);
        // Pressing the current status again clears it, returning the server value to 0.
        tap(a.notesView, right + 15, top + 104); // 重要 again clears it
        waitUntil("no status on the server", () -> session.keyAreaStatus(user.id, definition) == 0);
        tap(a.notesView, right + 15, top + 46);
        waitUntil("未懂 again", () -> session.keyAreaStatus(user.id, definition) == 1);
        // A single tap away from the areas hides them again.
        tap(a.notesView, 250, 400); // elsewhere: the key areas hide
        assertFalse(orange(drawn(a.notesView), left, top + 10));

        click(a, R.id.next);
        click(a, R.id.next);
        doubleTap(a.notesView, 250, 400);
        // After two Next clicks the page-3 area is the second one in the loaded list.
        area = a.notesView.HotAreas.get(1).Shape.getPoints();
        assertTrue(orange(drawn(a.notesView), (int) area.get(0).x, (int) area.get(0).y + 10));
        tap(a.notesView, (int) area.get(3).x + 15, (int) area.get(0).y + 75); // 理解
        waitUntil("理解 on the server", () -> session.keyAreaStatus(user.id, proof) == 2);
        a.onBackPressed();

        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.line_menu_hot_areas, 0);
        ActivityMyHotAreas mine = next(home, ActivityMyHotAreas.class);
        click(mine.layoutSpinner);
        ListView choices = mine.spinerPopWindow.getContentView().findViewById(R.id.listview_spiner);
        // Only the one course that has saved key areas is offered.
        waitUntil("the saved courses", () -> choices.getAdapter().getCount() == 1);
        assertEquals("数据结构(" + chapter.course.ustcId + ")", rowText(choices, 0, R.id.text_spinner_window_item_course_name));
        choices.performItemClick(null, 0, 0);
        // The list opens on the 未懂 areas, which now hold only the definition area on page 1.
        waitUntil("未懂 areas", () -> mine.exListHotAreas.getExpandableListAdapter() != null);
        assertHotAreas(mine, "第一章 绪论", "共1个", "第1页", "定义");
        click(mine, R.id.text_my_hot_area_understand);
        waitUntil("理解 areas", () -> "证明".equals(childLabel(mine)));
        assertHotAreas(mine, "第一章 绪论", "共1个", "第3页", "证明");

        ExpandableListView list = mine.exListHotAreas;
        // Converts group 0, child 0 into the list's flat position, so the click goes to that child
        // row.
        int child = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getAdapter().getView(child, null, list), child, 0);
        ActivityHavingClass atArea = next(mine, ActivityHavingClass.class);
        // Opening a listed key area starts the session on that area's page, here page 3.
        waitUntil("the key area's slide", () -> shownColor(atArea) == Color.BLUE);
        assertEquals("3/3", label(atArea));
    }

    @Test
    public void raisesTheHandAndLowersItByAPressOrAfterAMinute() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 7); // 发言
        waitUntil("the raised hand", () -> session.handRaised(user.id, chapter.id));
        waitUntil("the raised hand icon", () -> menuIcon(a, 7) == R.drawable.hand_up_done);
        menu(a, 7);
        waitUntil("the lowered hand", () -> !session.handRaised(user.id, chapter.id));
        waitUntil("the hand icon", () -> menuIcon(a, 7) == R.drawable.img_speech);
        menu(a, 7);
        waitUntil("the raised hand", () -> menuIcon(a, 7) == R.drawable.hand_up_done);
        assertTrue(session.handRaised(user.id, chapter.id));
        // Runs the main looper's clock on by a minute, which fires the pending task that lowers
        // the hand.
        after(60000);
        waitUntil("the hand lowered after a minute", () -> menuIcon(a, 7) == R.drawable.img_speech);
        assertFalse(session.handRaised(user.id, chapter.id));
    }

    @Test
    public void ratesTheChapterOnceAndThenChangesTheRating() throws Exception {
        ActivityHavingClass a = openLoadedSession();
        menu(a, 0);
        click(a.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_score)); // 评分
        RatingDialog dialog = a.ratingDialog;
        assertTrue(dialog.isShowing());
        float[] stars = {4, 5, 3, 4, 2};
        int[] bars = {R.id.r1, R.id.r2, R.id.r3, R.id.r4, R.id.r5};
        // r1 gets 4, the overall score; r2 to r5 get 5, 3, 4 and 2.
        for (int i = 0; i < 5; i++) ((RatingBar) dialog.findViewById(bars[i])).setRating(stars[i]);
        ((TextView) dialog.findViewById(R.id.content)).setText("讲得清楚");
        ((CheckBox) dialog.findViewById(R.id.isN)).setChecked(true);
        click(dialog.findViewById(R.id.bPost));
        waitForToast("评价完毕");
        waitUntil("the rating on the server", () -> session.feedbackOf(user.id, chapter.id) != null);
        Map<String, Object> rating = session.feedbackOf(user.id, chapter.id);
        assertEquals(4, rating.get("star"));
        JsonObject content = new JsonParser().parse((String) rating.get("content")).getAsJsonObject();
        // The items keep the order of r2 to r5, as floats.
        assertEquals("[5.0,3.0,4.0,2.0]", content.get("items").toString());
        assertEquals("讲得清楚", content.get("detail").getAsString().trim());
        // The isN checkbox becomes the anonymous flag.
        assertTrue(content.get("anonymous").getAsBoolean());

        menu(a, 0);
        click(a.popWindowSlide.getContentView().findViewById(R.id.btn_having_class_slide_score));
        // Reopening the dialog fills in the saved rating and text from the server.
        waitUntil("the saved rating in the dialog", () -> ((RatingBar) dialog.findViewById(R.id.r5)).getRating() == 2f);
        assertEquals("讲得清楚", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        ((RatingBar) dialog.findViewById(R.id.r1)).setRating(5);
        click(dialog.findViewById(R.id.bPost));
        waitUntil("the changed rating", () -> Integer.valueOf(5).equals(session.feedbackOf(user.id, chapter.id).get("star")));
        content = new JsonParser().parse((String) session.feedbackOf(user.id, chapter.id).get("content")).getAsJsonObject();
        assertEquals(" 讲得清楚", content.get("detail").getAsString());
        // One feedback record for the chapter after two posts: the second replaced the first.
        assertEquals(1, session.feedbackCount(chapter.id));
    }

    @Test
    public void answersTheQuizAndSeesAnsweredQuestionsLocked() throws Exception {
        // Page 1 gets a question with three choices and page 2 one with three choices; addQuiz
        // returns the quiz id used to read choice ids and answers.
        int stack = session.addQuiz(chapter.id, 1, "栈的特点是", "先进先出", "后进先出", "随机存取");
        int linear = session.addQuiz(chapter.id, 2, "线性结构有", "栈", "队列", "树");
        ActivityHavingClass a = openLoadedSession();
        // The badge counts the unanswered questions.
        waitUntil("the quiz badge", () -> "2".equals(badge(a)));
        menu(a, 0); // 隐藏标记, 隐藏批注 and 发言 rebuild the menu: the badge stays
        menu(a, 3);
        menu(a, 7);
        waitUntil("the raised hand icon", () -> menuIcon(a, 7) == R.drawable.hand_up_done);
        assertEquals("2", badge(a));
        menu(a, 8); // 答题
        View quiz = a.popWindowQuestion.getContentView();
        assertTrue(a.popWindowQuestion.isShowing());
        assertEquals("答题区(1/2)", text(quiz, R.id.text_pop_question_title));
        assertEquals("1. (单选)栈的特点是", text(quiz, R.id.text_pop_question_question_title));
        // Question 1 is single choice: checking choice 0 after choice 1 unchecks choice 1.
        choice(quiz, 1).setChecked(true);
        choice(quiz, 0).setChecked(true); // single choice: the other one goes off
        assertFalse(choice(quiz, 1).isChecked());
        click(quiz.findViewById(R.id.text_pop_question_next));
        assertEquals("2. (不定项)线性结构有", text(quiz, R.id.text_pop_question_question_title));
        // On the last question the next button turns into submit.
        assertEquals("提  交", text(quiz, R.id.text_pop_question_next));
        click(quiz.findViewById(R.id.text_pop_question_next));
        // Submitting with question 2 unanswered only shows the toast; the window stays open.
        waitForToast("您还存在未选择的题目喔~");
        // Going back keeps the earlier choice, and it is changed to choice 1 here.
        click(quiz.findViewById(R.id.text_pop_question_confirm)); // 上一题
        assertTrue(choice(quiz, 0).isChecked());
        choice(quiz, 0).setChecked(false);
        choice(quiz, 1).setChecked(true);
        click(quiz.findViewById(R.id.text_pop_question_next));
        choice(quiz, 0).setChecked(true);
        choice(quiz, 1).setChecked(true);
        click(quiz.findViewById(R.id.text_pop_question_next)); // 提交
        waitForToast("答题完成~");
        // subList(1, 2) holds only the second choice id of the first quiz, and subList(0, 2) the
        // first two of the second.
        assertEquals(session.choiceIds(stack).subList(1, 2), session.answerOf(user.id, stack));
        assertEquals(session.choiceIds(linear).subList(0, 2), session.answerOf(user.id, linear));
        assertFalse(a.popWindowQuestion.isShowing());
        // With every question answered the badge is hidden, so badge returns null.
        assertNull(badge(a));

        int queue = session.addQuiz(chapter.id, 1, "队列的特点是", "先进先出", "后进先出");
        a.onBackPressed();
        ActivityHavingClass b = reopenSession();
        waitUntil("the slide", () -> shownColor(b) == Color.RED);
        // Only the quiz added after the answers counts as open.
        waitUntil("one open question", () -> "1".equals(badge(b)));
        menu(b, 8);
        quiz = b.popWindowQuestion.getContentView();
        assertTrue(choice(quiz, 1).isChecked());
        // An answered question shows its saved choice and cannot be changed.
        assertFalse(choice(quiz, 1).isEnabled());
        click(quiz.findViewById(R.id.text_pop_question_next));
        assertFalse(choice(quiz, 0).isEnabled());
        click(quiz.findViewById(R.id.text_pop_question_next));
        assertEquals("3. (单选)队列的特点是", text(quiz, R.id.text_pop_question_question_title));
        choice(quiz, 0).setChecked(true);
        click(quiz.findViewById(R.id.text_pop_question_next));
        waitForToast("答题完成~");
        assertEquals(session.choiceIds(queue).subList(0, 1), session.answerOf(user.id, queue));
    }

    @Test
    public void asksAboutASlideRegionAndItsMarkerOpensTheQuestion() throws Exception {
        Accounts.Account classmate = classmate();
        CnoteDiscussion discussion = StubServers.area(CnoteDiscussion.class);
        ActivityHavingClass a = openLoadedSession();
        click(a, R.id.next);
        assertPage(a, "2/3", Color.GREEN, false, false);
        menu(a, 6); // 提问, about a region
        askHow(0);
        assertEquals(View.VISIBLE, a.drawv.getVisibility());
        // A tap on the drawing layer makes a square region around the finger and asks to confirm
        // it.
        tap(a.drawv, 100, 100); // a square at the finger
        android.app.AlertDialog region = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认使用选择区域吗？", shadowOf(region).getMessage().toString());
        region.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil("the question form", () -> a.askQuestionDialog != null && a.askQuestionDialog.isShowing());
        AskQuestionDialog ask = a.askQuestionDialog;
        // The form shows the cut-out region as an image.
        assertEquals(View.VISIBLE, ask.findViewById(R.id.image).getVisibility());
        ((TextView) ask.findViewById(R.id.content)).setText("这个公式怎么来的");
        ((CheckBox) ask.findViewById(R.id.ckA)).setChecked(true); // public, anonymous
        post(ask);
        CnoteDiscussion.Topic regionQuestion = discussion.topics().get(0);
        assertEquals(slides.get(1).id, regionQuestion.pptPageId);
        // whosee 0 and anonymous follow from the ckA box; the region's image is stored with the
        // topic.
        assertEquals(0, regionQuestion.whosee);
        assertTrue(regionQuestion.anonymous);
        assertNotNull(discussion.image(regionQuestion));
        // The marker draws near the question's stored position, offset by 20 pixels on each axis.
        waitUntil("its marker at the region", () -> ink(drawn(a.pptQuestionFragment.box), (int) regionQuestion.posX + 20, (int) regionQuestion.posY + 20));

        click(a, R.id.next); // on page 3, to the teacher only, with no region
        // Lets answers for pages 2 and 3 arrive before asking, so a late answer cannot redraw the
        // wrong page's markers.
        settle();
        menu(a, 6);
        askHow(1);
        // Asking without a region shows the same form object again, with no region step first.
        assertTrue(ask.isShowing());
        ((RadioButton) ask.findViewById(R.id.rbB)).setChecked(true);
        ((TextView) ask.findViewById(R.id.content)).setText("作业截止时间？");
        post(ask);
        CnoteDiscussion.Topic teacherOnly = discussion.topics().get(1);
        assertEquals(slides.get(2).id, teacherOnly.pptPageId);
        assertEquals(1, teacherOnly.whosee);
        // The question just asked to the teacher now gives page 3 a marker.
        assertPage(a, "3/3", Color.BLUE, false, true);

        menu(a, 6); // to one classmate
        askHow(1);
        ((TextView) ask.findViewById(R.id.content)).setText("你懂了吗");
        ((RadioButton) ask.findViewById(R.id.rbC)).setChecked(true);
        click(ask.findViewById(R.id.bPost));
        // Choosing the third option without picking a person is refused with a toast.
        waitForToast("请选择提问指定的人");
        // Clicking the option itself opens the list of course members to pick from.
        click(ask.findViewById(R.id.rbC));
        Dialog students = ShadowDialog.getLatestDialog();
        RecyclerView rows = students.findViewById(R.id.recycler_students);
        // The list holds the two enrolled students, the user and the classmate.
        waitUntil("the classmates", () -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if ("classmate".equals(text(rows.getChildAt(i), R.id.name))) click(rows.getChildAt(i).findViewById(R.id.select));
        }
        // The picked name replaces the option's text in the form.
        assertEquals("classmate", text(ask.getWindow().getDecorView(), R.id.rbC));
        post(ask);
        assertEquals(2, discussion.topics().get(2).whosee);
        assertEquals(classmate.id, discussion.topics().get(2).askToId);

        settle();
        click(a, R.id.previous);
        waitUntil("the marker back on page 2", () -> ink(drawn(a.pptQuestionFragment.box), (int) regionQuestion.posX + 20, (int) regionQuestion.posY + 20));
        addMark(a, R.id.line_having_class_note_rect, 200, 300); // not saved yet
        // A press without the 250 ms wait; it goes to the marker at the question's position and
        // opens the details screen.
        press(a.pptQuestionFragment.box, MotionEvent.ACTION_DOWN, (int) regionQuestion.posX + 10, (int) regionQuestion.posY + 10);
        Intent details = shadowOf(a).getNextStartedActivity();
        assertEquals(QuestionDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The intent carries the question id, page 2's slide id and page number 2.
        assertEquals(regionQuestion.id, details.getIntExtra("questionId", 0));
        assertEquals(slides.get(1).id, details.getStringExtra("pptId"));
        assertEquals(2, details.getIntExtra("page_index", 0));
        assertTrue(a.isFinishing());
        // Leaving for the details screen finishes the session and saves the unsaved rectangle.
        waitUntil("the mark saved on leaving", () -> session.notesOf(user.id, chapter.id).size() == 1);
    }

    /** Lets answers still on their way arrive: the requests for two pages may overtake each other. */
    private static void settle() {
        // Thirty rounds of idling plus 10 ms of real time, about 300 ms, for responses on
        // background threads to be posted.
        for (int i = 0; i < 30; i++) {
            idle();
            sleep(10);
        }
    }

    private static void post(AskQuestionDialog ask) {
        // Clears earlier toasts, so waitForToast cannot match the success toast of a previous
        // post.
        ShadowToast.reset();
        click(ask.findViewById(R.id.bPost));
        waitForToast("新增成功");
    }

    /** Picks 0 (about a region), 1 (without one) or 2 (all questions) in the ask menu. */
    private static void askHow(int how) {
        PopupWindow asks = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The order of ids matches the 0, 1, 2 numbering of how.
        int[] ids = {R.id.ask_with, R.id.ask_without, R.id.all_asks};
        click(asks.getContentView().findViewById(ids[how]));
    }

    /** The count on the 答题 item, null when hidden. */
    private static String badge(ActivityHavingClass a) {
        // Builds item 8's view from the adapter, so it shows the current state.
        View item = menuItem(a, 8);
        TextView count = item.findViewById(R.id.text_having_class_slide_item_question);
        return count.getVisibility() == View.VISIBLE ? count.getText().toString() : null;
    }

    private static CheckBox choice(View quiz, int index) {
        // The choices are the children of the selections group, in order.
        return (CheckBox) ((ViewGroup) quiz.findViewById(R.id.radio_group_pop_question_selections)).getChildAt(index);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void myCoursewareListsTheCourseChaptersWithSlidesAndOpensOne() throws Exception {
        courses.chapter(chapter.course, "第二章 线性表", "王老师"); // no slides yet
        network(ConnectivityManager.TYPE_WIFI);
        // This test starts from home directly, so it sets the home field itself.
        home = signIn(ActivityHome.class);
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.line_menu_ppts, 0);
        ActivityMyPPTs mine = next(home, ActivityMyPPTs.class);
        click(mine.layoutSpinnerTitle);
        ListView choices = mine.spinerPopWindow.getContentView().findViewById(R.id.listview_spiner);
        waitUntil("the saved courses", () -> choices.getAdapter().getCount() == 1);
        assertEquals("数据结构(" + chapter.course.ustcId + ")", rowText(choices, 0, R.id.text_spinner_window_item_course_name));
        choices.performItemClick(null, 0, 0);
        // The chapter list appears once the chosen course's chapters are loaded.
        waitUntil("the chapters", () -> mine.listChapters.getAdapter() != null);
        assertEquals(1, mine.listChapters.getAdapter().getCount());
        assertEquals("第一章 绪论", rowText(mine.listChapters, 0, android.R.id.text1));
        // Opening the chapter from the courseware list starts the session on its first slide.
        mine.listChapters.performItemClick(null, 0, 0);
        ActivityHavingClass a = next(mine, ActivityHavingClass.class);
        waitUntil("its first slide", () -> shownColor(a) == Color.RED);
        assertEquals("1/3", label(a));
    }

    private static String childLabel(ActivityMyHotAreas mine) {
        ExpandableListAdapter adapter = mine.exListHotAreas.getExpandableListAdapter();
        // Returns null until the list has an adapter with at least one group.
        if (adapter == null || adapter.getGroupCount() == 0) return null;
        View v = adapter.getChildView(0, 0, true, null, mine.exListHotAreas);
        return ((TextView) v.findViewById(R.id.lable)).getText().toString();
    }

    private static void assertHotAreas(ActivityMyHotAreas mine, String chapter, String count, String page, String label) {
        // Checks the only group, the chapter title and its child count text, and its first child,
        // the page and area label.
        ExpandableListAdapter adapter = mine.exListHotAreas.getExpandableListAdapter();
        assertEquals(1, adapter.getGroupCount());
        View group = adapter.getGroupView(0, true, null, mine.exListHotAreas);
        assertEquals(chapter, ((TextView) group.findViewById(R.id.lable)).getText().toString());
        assertEquals(count, ((TextView) group.findViewById(R.id.childcount)).getText().toString());
        View child = adapter.getChildView(0, 0, true, null, mine.exListHotAreas);
        assertEquals(page, ((TextView) child.findViewById(R.id.page_num)).getText().toString());
        assertEquals(label, ((TextView) child.findViewById(R.id.lable)).getText().toString());
    }

    private static String rowText(ListView list, int row, int id) {
        // Builds the row from the adapter, so the list need not have laid out its children.
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
    }

    private static void tap(View v, int x, int y) {
        // Both events go through touch, so the press waits 250 ms first.
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    /** Two presses within 200 ms. */
    private static void doubleTap(View v, int x, int y) {
        // The first press waits 250 ms; the second follows at once, inside the 200 ms double-tap
        // window.
        tap(v, x, y);
        press(v, MotionEvent.ACTION_DOWN, x, y);
        press(v, MotionEvent.ACTION_UP, x, y);
    }

    private static boolean orange(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // Orange here is high red, middle green (121 to 199) and low blue, so the red of marks
        // fails it.
        return Color.alpha(p) > 100 && Color.red(p) > 200 && Color.green(p) > 120 && Color.green(p) < 200 && Color.blue(p) < 80;
    }

    /** The text notes on the screen, in the order they were added. */
    private static List<EditView> textNotes(ActivityHavingClass a) {
        // Scans only the direct children of the content root, in their child order.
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
        // Menu item 1 opens the shape window; after choosing a shape, a press at (x, y) and a drag
        // to (x − 30, y − 30) draw the mark, which for the rectangle spans (x − 30, y − 30) to (x
        // + 30, y + 30).
        menu(a, 1);
        a.popWindowNote.getContentView().findViewById(shape).performClick();
        idle();
        touch(a.notesView, MotionEvent.ACTION_DOWN, x, y);
        touch(a.notesView, MotionEvent.ACTION_MOVE, x - 30, y - 30);
        touch(a.notesView, MotionEvent.ACTION_UP, x - 30, y - 30);
    }

    private static String points(Note note) {
        StringBuilder b = new StringBuilder();
        // Prints each point as x,y with float digits, for example "[70.0,70.0, 70.0,130.0]" for a
        // line.
        for (PointF p : note.Shape.getPoints()) b.append(b.length() == 0 ? "[" : ", ").append(p.x).append(',').append(p.y);
        return b.append(']').toString();
    }

    /** Another student of the course. */
    private Accounts.Account classmate() {
        Accounts.Account classmate = StubServers.accounts().create("classmate", "secret2", "13800000002");
        courses.join(chapter.course, classmate);
        return classmate;
    }

    /** Opens the session on wifi and waits until the slides, notes and key areas are in. */
    private ActivityHavingClass openLoadedSession() throws Exception {
        // Wifi avoids the metered download prompt, so the slides load without a dialog.
        network(ConnectivityManager.TYPE_WIFI);
        ActivityHavingClass a = openSession();
        waitUntil("the slide", () -> shownColor(a) == Color.RED);
        // ratios turns non-null once the notes view is ready for the session's notes and key
        // areas.
        waitUntil("the notes", () -> a.notesView.ratios != null);
        return a;
    }

    /** Opens the side menu if needed and taps its item (0 隐藏标记 ... 8 答题). */
    private static void menu(ActivityHavingClass a, int item) {
        // The handle closes whatever side window is open, or opens the menu.
        for (int i = 0; i < 2 && !a.popWindowSlide.isShowing(); i++) click(a, R.id.img_having_class_drag);
        GridView grid = a.popWindowSlide.getContentView().findViewById(R.id.grid_view_having_class_slide);
        // Both position and id are the item index.
        grid.performItemClick(null, item, item);
        idle();
    }

    private static View menuItem(ActivityHavingClass a, int item) {
        // A fresh view from the adapter reflects the item's current label, icon and badge.
        GridView grid = a.popWindowSlide.getContentView().findViewById(R.id.grid_view_having_class_slide);
        return grid.getAdapter().getView(item, null, grid);
    }

    private static String menuLabel(ActivityHavingClass a, int item) {
        return ((TextView) menuItem(a, item).findViewById(R.id.text_having_class_slide_item)).getText().toString();
    }

    /** The drawable resource of the menu item's icon. */
    private static int menuIcon(ActivityHavingClass a, int item) {
        ImageView icon = menuItem(a, item).findViewById(R.id.img_having_class_slide_item);
        // Robolectric's shadow records the resource a drawable was loaded from.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    /**
     * A touch event at screen point (x, y). A press waits 250 ms of real time first: the notes
     * view takes two presses within 200 ms (by the wall clock) as a double tap.
     */
    private static void touch(View v, int action, float x, float y) {
        // Real time is needed because the double tap is timed by the wall clock, which the
        // looper's clock does not move.
        if (action == MotionEvent.ACTION_DOWN) sleep(250);
        press(v, action, x, y);
    }

    private static void press(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and event time are the same; metaState 0.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        // Runs what the event posted before the caller checks anything.
        idle();
    }

    private static boolean ink(Bitmap b, int x, int y) {
        // Any fairly opaque pixel counts, whatever its colour.
        return Color.alpha(b.getPixel(x, y)) > 100;
    }

    private static boolean red(Bitmap b, int x, int y) {
        int p = b.getPixel(x, y);
        // Thresholds accept strong red with green and blue below 80 and alpha above 100.
        return Color.alpha(p) > 100 && Color.red(p) > 200 && Color.green(p) < 80 && Color.blue(p) < 80;
    }

    /** What the view draws, at its own size. */
    private static Bitmap drawn(View v) {
        // ARGB_8888 keeps transparent areas at alpha 0, so ink tells drawn pixels from empty ones.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test.
            throw new AssertionError(e);
        }
    }

    /** Lets the main looper's clock run on, for delayed work such as a long press. */
    private static void after(long ms) {
        // Runs the paused main looper's clock forward and executes tasks that become due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void idle() {
        // Runs only the tasks due now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Room refuses the main thread. */
    private static <T> T offMain(Callable<T> query) {
        try {
            // A new executor per call; get blocks until the query ends and any failure becomes an
            // AssertionError.
            return Executors.newSingleThreadExecutor().submit(query).get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected, available network of the given type with subtype 0 becomes the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String label(ActivityHavingClass a) {
        // The page text, as "current/total".
        return ((TextView) a.findViewById(R.id.text_ppt_selector_cur_page)).getText().toString();
    }

    /** The colour in the middle of the slide on screen, 0 for none. */
    private static int shownColor(ActivityHavingClass a) {
        Drawable d = a.imgContent.getDrawable();
        if (!(d instanceof BitmapDrawable) || ((BitmapDrawable) d).getBitmap() == null) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        // The centre pixel, for a 60 by 45 slide at (30, 22).
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Set by openSession or directly by a test; reopenSession reads it and needs it set.
     */
    private ActivityHome home;

    /** Back on the course content, the chapter again. */
    private ActivityHavingClass reopenSession() {
        // The first chapter row's class image opens that chapter.
        ListView chapters = home.findViewById(R.id.list_course_info_chapters);
        click(chapters.getChildAt(0).findViewById(R.id.img_course_chapter_item_have_class));
        return next(home, ActivityHavingClass.class);
    }

    /** Home → the course → the chapter's class image, as a user goes; the session screen. */
    private ActivityHavingClass openSession() throws Exception {
        home = signIn(ActivityHome.class);
        ZrcListView list = home.findViewById(R.id.listview_home_my_course_content);
        waitUntil("my courses", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // Position after the header views is the first course.
        list.performItemClick(list, list.getHeaderViewsCount(), 0);
        waitUntil("the chapters", () -> {
            ListView chapters = home.findViewById(R.id.list_course_info_chapters);
            return chapters != null && chapters.getChildCount() > 0;
        });
        return reopenSession();
    }

    private static void click(View v) {
        // A missing view fails here instead of throwing on the click.
        assertNotNull(v);
        v.performClick();
        idle();
    }
}
