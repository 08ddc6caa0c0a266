/*
 * Exercises the Q&A board and its related screens under Robolectric against the stub servers,
 * checking both what the screens show and what the stub server stores afterwards. Before each
 * test, makeCourse builds one mathematics course with the signed-in user and a classmate as
 * members; each test then seeds topics, answers and uploads into the discussion and file areas
 * before opening a screen. The screens are driven by clicks, synthetic touches and handed-back
 * activity results, and each asynchronous step is followed by a waitUntil on a visible outcome.
 * Rows are read through the adapters' getView, so a check does not depend on which rows are laid
 * out.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.velvatro.com.classnote.ExtJzvdStd.MyJzvdStd;
import com.velvatro.com.classnote.entity.chapter.AskQuestion;
import com.velvatro.com.classnote.entity.chapter.Chapter;
import com.velvatro.com.classnote.ui.pop.PopWindowStudents;
import com.velvatro.com.classnote.view.zrc.widget.ZrcListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import stubserver.Accounts;
import stubserver.CnoteCourses;
import stubserver.CnoteDiscussion;
import stubserver.StubServers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Q&A board, a question with its answers, publishing, questions on a slide, video questions. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionsTest extends AppTest {

    /**
     * Stub server areas and accounts shared by each test; makeCourse assigns all four again before
     * every test.
     */
    private CnoteCourses courses;
    private CnoteDiscussion qa;
    private CnoteCourses.Course math;
    private Accounts.Account classmate;

    /**
     * Both the user and the classmate join the course. The publishing test depends on this: it
     * waits for exactly two student rows when it picks whom a question is for.
     */
    @Before
    public void makeCourse() {
        courses = StubServers.area(CnoteCourses.class);
        qa = StubServers.area(CnoteDiscussion.class);
        math = courses.course(courses.unit("数学学院"), courses.term("2024秋"), "高等数学", "张老师");
        // The classmate needs a real name because the publishing test finds its row in the student
        // picker by that name.
        classmate = StubServers.accounts().create("classmate", "pw", "13800000002");
        classmate.realName = "李四";
        courses.join(math, user);
        courses.join(math, classmate);
    }

    /** Signs in and opens the board from the bottom bar. */
    private ActivityMyAskQuestion openBoard() throws Exception {
        // The bottom bar's asks button starts the board; next hands back that started activity.
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.asks);
        return next(home, ActivityMyAskQuestion.class);
    }

    private static ZrcListView list(ActivityMyAskQuestion board) {
        return board.findViewById(R.id.list_questions);
    }

    /** The question rows the list holds (its footer left out). */
    private static int rows(ListView list) {
        // Returns -1 while no adapter is set, so a wait for zero rows cannot pass before the list
        // has loaded. For example, an adapter count of 11 with one footer gives 10 rows.
        return list.getAdapter() == null ? -1 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** The text of a row's view, the row made as the list makes it. */
    private static String rowText(ListView list, int position, int id) {
        // With a null convertView, the adapter builds a new row from its data. A row that is off
        // screen, such as position 13 after the second page, can still be read.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Taps the course selector and picks the row at position of its drop-down. */
    private static void pickCourse(View selector, int position) {
        selector.performClick();
        // The drop-down is a PopupWindow, so it is found through the shadow application's latest
        // popup and not among the dialogs.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView rows = popup.getContentView().findViewById(R.id.listview_spiner);
        // The position is also passed as the item id, and the row view is built fresh for the
        // click.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // The helper returns only once the popup is dismissed, so the caller's next tap does not
        // meet an open popup.
        waitUntil("the popup closed", () -> !popup.isShowing());
    }

    /** Drags the list down from its top far enough to refresh it, and lets go. */
    private static void pullDown(ListView list) {
        // All four events share the down time t. The finger goes down 10 px from the top and is
        // dragged to 60 and then to 400, a 390 px pull, before it lets go at 400.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, 400, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, 400, 0));
    }

    /** Scrolls the list to its end, as a user's fling does. */
    private static void scrollToEnd(ListView list) {
        // The drag alone would not reach the end, so setSelection jumps to the last adapter
        // position (the footer included) between the move and the release. The release then lands
        // on a list already at its end, which lets the list's end-of-list handling run.
        long t = SystemClock.uptimeMillis();
        int x = list.getWidth() / 2;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, list.getHeight() - 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, list.getHeight() / 2, 0));
        list.setSelection(list.getAdapter().getCount() - 1);
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, 10, 0));
    }

    @Test
    public void boardPagesSwitchesListsAndFiltersByCourse() throws Exception {
        // The physics course reuses the math course's unit and term, and both accounts join it as
        // well.
        CnoteCourses.Course physics = courses.course(math.unit, math.term, "大学物理", "王老师");
        courses.join(physics, user);
        courses.join(physics, classmate);
        // Fifteen topics are seeded in all. The first page shows 10, and the second brings the
        // list to 14, leaving out the one with whosee set to 1.
        for (int i = 1; i <= 11; i++) qa.ask(math, classmate, "数学" + i);
        qa.ask(physics, classmate, "物理");
        qa.ask(math, user, "我的问题");
        CnoteDiscussion.Topic toMe = qa.ask(physics, classmate, "请教你");
        // A topic with whosee 2 and askToId set to the user is what the questions-to-me filter
        // picks up below.
        toMe.whosee = 2;
        toMe.askToId = user.id;
        qa.ask(math, classmate, "只给老师看").whosee = 1;

        // The user's photo key points at a green picture, so the drawer's head image can be
        // checked by colour.
        StubServers.cnote().photos.put("7", png(Color.GREEN, 12, 12), "image/png");
        user.photo = "7";
        user.nickName = "小明";
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        View selector = board.findViewById(R.id.include_my_hot_areas_spinner);
        waitUntil("the first page", () -> rows(list) == 10);
        NavigationView drawer = board.findViewById(R.id.nav_view);
        assertEquals("小明", ((TextView) drawer.getHeaderView(0).findViewById(R.id.text_home_menu_nickname)).getText().toString());
        waitForImage(drawer.getHeaderView(0).findViewById(R.id.img_menu_head), Color.GREEN);
        assertEquals("全部课程", ((TextView) selector.findViewById(R.id.text_spiner_select)).getText().toString());
        // Rows come newest first, and the classmate's unread topic carries the "New! " prefix
        // while the user's own question does not.
        assertEquals("New! 请教你", rowText(list, 0, R.id.content));
        assertEquals("我的问题", rowText(list, 1, R.id.content));
        pullDown(list);
        // Right after the release, the refresh header is still out and pushes the list's top
        // padding above zero. One second of main-looper time later, the padding is back to 0 and
        // the list still holds the first page of 10.
        assertTrue(list.getPaddingTop() > 0); // its header says 刷新成功 for a moment
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, list.getPaddingTop());
        assertEquals(10, rows(list));
        scrollToEnd(list);
        waitUntil("the second page", () -> rows(list) == 14);
        assertEquals("New! 数学1", rowText(list, 13, R.id.content));

        // Despite their names, these three tabs switch between the lists. Per the asserts,
        // not_understand lists my questions and important lists questions to me.
        click(board, R.id.text_my_hot_area_not_understand);
        waitUntil("my questions", () -> rows(list) == 1);
        assertEquals("我的问题", rowText(list, 0, R.id.content));
        click(board, R.id.text_my_hot_area_important);
        waitUntil("questions to me", () -> rows(list) == 1 && rowText(list, 0, R.id.content).contains("请教你"));

        // The understand tab returns to the course questions. Position 2 of the drop-down is
        // physics here, whose two topics are the plain one and the one asked to the user.
        click(board, R.id.text_my_hot_area_understand);
        waitUntil("the course questions", () -> rows(list) == 10);
        pickCourse(selector, 2);
        waitUntil("the physics questions", () -> rows(list) == 2);
        assertEquals("大学物理", ((TextView) selector.findViewById(R.id.text_spiner_select)).getText().toString());
        // Row 1 is the older physics topic, and its course column shows the course name.
        assertEquals("大学物理", rowText(list, 1, R.id.course));
    }

    @Test
    public void backBeforeTheBoardHasLoadedClosesIt() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        // The board's courses are slow to come: storing them has not ended yet.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        click(home, R.id.asks);
        ActivityMyAskQuestion board = next(home, ActivityMyAskQuestion.class);
        board.onBackPressed();
        assertTrue(board.isFinishing());
    }

    @Test
    public void readingFromTheCourseBadgeLowersIt() throws Exception {
        // The classmate asks two questions and answers the first. The course badge on the home
        // screen counts 2 before any of them is read.
        CnoteDiscussion.Topic first = qa.ask(math, classmate, "第一问");
        qa.ask(math, classmate, "第二问");
        qa.answer(first, classmate, "自问自答");
        ActivityHome home = signIn(ActivityHome.class);
        ListView myCourses = home.findViewById(R.id.listview_home_my_course_content);
        waitUntil("my course", () -> rows(myCourses) == 1);
        assertEquals("2", rowText(myCourses, 0, R.id.my_course_question_count));
        // The badge's own view in a freshly built row takes the click and opens the board filtered
        // to this course.
        myCourses.getAdapter().getView(0, null, myCourses).findViewById(R.id.my_course_question_count).performClick();
        ActivityMyAskQuestion board = next(home, ActivityMyAskQuestion.class);
        ZrcListView list = list(board);
        waitUntil("the course's questions", () -> rows(list) == 2);
        assertEquals("高等数学(" + math.ustcId + ")", ((TextView) board.findViewById(R.id.text_spiner_select)).getText().toString());
        assertEquals("New! 第一问", rowText(list, 1, R.id.content));

        // Newest first, so the first question sits at position 1. Its topic id is passed as the
        // item id.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, first.id);
        waitUntil("the answers", () -> answerCount(answers(board)) == 1);
        assertEquals("讨论交流", ((TextView) board.findViewById(R.id.text_title_title)).getText().toString());
        // Position 0 of the answers list is the question, so the answer is at 1. Answer text is
        // shown behind two full-width spaces.
        assertEquals("　　自问自答", ((TextView) answers(board).getAdapter().getView(1, null, answers(board)).findViewById(R.id.content)).getText().toString());
        assertTrue(qa.isRead(first, user));
        // Once read, the row loses its "New! " prefix.
        assertEquals("第一问", rowText(list, 1, R.id.content));

        // The first back leaves the question for the board list. The second finishes the board
        // with a result whose "courses" extra maps the math course's id to 1.
        board.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("问答·课程交流", ((TextView) board.findViewById(R.id.text_title_title)).getText().toString());
        board.onBackPressed();
        assertTrue(board.isFinishing());
        assertEquals("{\"" + math.id + "\":1}", shadowOf(board).getResultIntent().getStringExtra("courses"));
        // The board's result is handed to the home screen by hand, and the badge then drops from 2
        // to 1.
        shadowOf(home).receiveResult(board.getIntent(), shadowOf(board).getResultCode(), shadowOf(board).getResultIntent());
        waitUntil("the badge lowered", () -> "1".equals(rowText(myCourses, 0, R.id.my_course_question_count)));
    }

    /** The answers list of the open question, or null. */
    private static ListView answers(ActivityMyAskQuestion board) {
        // Null until a question is opened; answerCount treats null as -1.
        return board.findViewById(R.id.list);
    }

    @Test
    public void rowsOpenTheFullPictureAndTheVideo() throws Exception {
        CnoteDiscussion.Topic picture = qa.ask(math, classmate, "看图");
        // The picture topic is 40 by 30 pixels. The full-size viewer's source width of 40 below
        // shows that it loaded this very picture.
        qa.putImage(picture, png(Color.BLUE, 40, 30));
        CnoteDiscussion.Topic video = qa.ask(math, classmate, "视频作业");
        StubServers.files().putUpload(math.id, "1700000000001.mp4", new byte[]{0, 0, 0, 24});
        // The video's thumbnail is an upload with the same base name and a .jpg ending, and the
        // red colour identifies it in the video row.
        StubServers.files().putUpload(math.id, "1700000000001.jpg", png(Color.RED, 16, 9));
        video.videoUrl = "1700000000001.mp4";
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        waitUntil("two rows", () -> rows(list) == 2);

        View pictureRow = list.getAdapter().getView(1, null, list);
        ImageView thumbnail = pictureRow.findViewById(R.id.imageView);
        waitForImage(thumbnail, Color.BLUE);
        thumbnail.performClick();
        // The thumbnail tap opens a dialog holding a SubsamplingScaleImageView, which loads
        // asynchronously, hence the wait on getSWidth.
        SubsamplingScaleImageView full = ShadowDialog.getLatestDialog().findViewById(R.id.limage);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil("the full picture", () -> full.getSWidth() == 40);

        View videoRow = list.getAdapter().getView(0, null, list);
        waitForImage(videoRow.findViewById(R.id.imageView), Color.RED);
        assertEquals(View.VISIBLE, videoRow.findViewById(R.id.start_video_box).getVisibility());
        // A tap on a video row starts the player and does not open the answers in place. The
        // player's intent carries the AskQuestion with the same id.
        list.performItemClick(videoRow, 0, video.id);
        VideoDetailActivity player = next(board, VideoDetailActivity.class);
        assertEquals(video.id, ((AskQuestion) player.getIntent().getSerializableExtra("askQuestion")).id);
    }

    @Test
    public void videoQuestionPlaysFromTheUploadServerKeepsTheDraftAndIsRead() throws Exception {
        // The bytes are read back through the player's URL below, so the assert proves that the
        // URL resolves on the upload server.
        byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p'};
        CnoteDiscussion.Topic plain = qa.ask(math, classmate, "普通问题");
        CnoteDiscussion.Topic video = qa.ask(math, classmate, "视频作业");
        StubServers.files().putUpload(math.id, "1700000000001.mp4", mp4);
        StubServers.files().putUpload(math.id, "1700000000001.jpg", png(Color.RED, 16, 9));
        video.videoUrl = "1700000000001.mp4";
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        waitUntil("the rows", () -> rows(list) == 2);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, video.id);
        VideoDetailActivity player = next(board, VideoDetailActivity.class);

        MyJzvdStd jz = player.findViewById(R.id.jz_video);
        String url = (String) jz.jzDataSource.getCurrentUrl();
        // The player's URL is WOKE_URL followed by the course id, a slash and the stored video
        // file name.
        assertEquals(BuildConfig.WOKE_URL + math.id + "/1700000000001.mp4", url);
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(mp4, readAll(in));
        }
        waitForImage(jz.thumbImageView, Color.RED);
        waitUntil("read", () -> qa.isRead(video, user));

        // The reply button opens the emoji keyboard fragment, and a tap on the video area followed
        // by the reply button brings the keyboard fragment back. The typed text must survive that
        // round trip as a draft.
        click(player, R.id.reply_info);
        KeyBoardFragment keys = (KeyBoardFragment) player.getSupportFragmentManager().findFragmentById(R.id.emoji_keyboard);
        keys.content.setText("做得好");
        click(player, R.id.video_area);
        click(player, R.id.reply_info);
        KeyBoardFragment again = (KeyBoardFragment) player.getSupportFragmentManager().findFragmentById(R.id.emoji_keyboard);
        assertEquals("做得好", again.content.getText().toString());
        // Sending waits until the answers have loaded, so the answer is sent with the comment
        // adapter in place.
        waitUntil("the answers", () -> player.askQuestionFragment.commentAdapter != null);
        again.send.performClick();
        waitUntil("the answer stored", () -> qa.answers(video).size() == 1);
        assertEquals("做得好", qa.answers(video).get(0).content);

        // Leaving the player finishes it, and the board's row for the video then shows "1 回答".
        click(player, R.id.img_search_back);
        assertTrue(player.isFinishing());
        waitUntil("the row's count", () -> rowText(list, 0, R.id.commentCount).equals("1 回答"));

        // The draft belongs to the video question: the plain question's answer box must start
        // empty.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, plain.id); // its answer box starts empty
        waitUntil("the answers", () -> answerCount(answers(board)) == 0);
        KeyBoardFragment box = (KeyBoardFragment) board.getSupportFragmentManager().findFragmentById(R.id.emoji_keyboard);
        assertEquals("", box.content.getText().toString());
    }

    @Test
    public void boardDrawerOpensMyHotAreasAndMyCourseware() throws Exception {
        ActivityMyAskQuestion board = openBoard();
        // The drawer menu is used only after textUsername is set, which this test takes as the
        // sign that the drawer is ready.
        waitUntil("the board's drawer", () -> board.textUsername != null);
        NavigationView drawer = board.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.line_menu_hot_areas, 0);
        next(board, ActivityMyHotAreas.class);
        drawer.getMenu().performIdentifierAction(R.id.line_menu_ppts, 0);
        next(board, ActivityMyPPTs.class);
    }

    @Test
    public void questionTakesSupportVotesAnswersAndWithdrawals() throws Exception {
        CnoteDiscussion.Topic q = qa.ask(math, classmate, "怎么求导？");
        // The classmate's own answer gives the question one answer and lets the vote and withdraw
        // checks tell apart an answer that is not the user's.
        CnoteDiscussion.Answer theirs = qa.answer(q, classmate, "用公式");
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        waitUntil("the row", () -> rows(list) == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, q.id);
        waitUntil("the answers", () -> answerCount(answers(board)) == 1);
        ListView answers = answers(board);
        View question = answerRow(answers, 0);
        TextView support = question.findViewById(R.id.agreeCount);
        assertEquals("怎么求导？", ((TextView) question.findViewById(R.id.content)).getText().toString());
        assertEquals("0 支持", support.getText().toString());
        assertEquals("1 回答", ((TextView) question.findViewById(R.id.commentCount)).getText().toString());
        // The delete button stays hidden on a question that is not the user's.
        assertEquals(View.GONE, question.findViewById(R.id.del_question).getVisibility());

        // Support, then support again: taken back.
        support.performClick();
        waitUntil("supported", () -> support.getText().toString().equals("1 支持"));
        assertEquals(1, qa.upCount(q));
        support.performClick();
        waitUntil("taken back", () -> support.getText().toString().equals("0 支持"));
        assertEquals(0, qa.upCount(q));

        // Agree with the answer, then disagree: the agreement is taken back.
        answerRow(answers, 1).findViewById(R.id.agreeCount).performClick();
        waitUntil("agreed", () -> ((TextView) answerRow(answers, 1).findViewById(R.id.agreeCount)).getText().toString().equals("赞同(1)"));
        answerRow(answers, 1).findViewById(R.id.disagreeCount).performClick();
        waitUntil("taken back", () -> ((TextView) answerRow(answers, 1).findViewById(R.id.agreeCount)).getText().toString().equals("赞同(0)"));
        assertEquals("不同意(0)", ((TextView) answerRow(answers, 1).findViewById(R.id.disagreeCount)).getText().toString());

        // An anonymous answer with an emoji from the keyboard's grid.
        KeyBoardFragment keys = (KeyBoardFragment) board.getSupportFragmentManager().findFragmentById(R.id.emoji_keyboard);
        keys.content.setText("好问题");
        // With the cursor at 0, the first emoji of the grid is inserted before the text, giving
        // the emoji followed by "好问题".
        keys.content.setSelection(0);
        keys.getView().findViewById(R.id.tv_emoji).performClick();
        RecyclerView grid = keys.getView().findViewById(R.id.rv_emoji);
        waitUntil("the emoji grid", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).findViewById(R.id.tv_emoji).performClick();
        ((CheckBox) keys.getView().findViewById(R.id.anonymous)).setChecked(true);
        keys.getView().findViewById(R.id.send).performClick();
        waitUntil("my answer shown", () -> answerCount(answers) == 2);
        // The new answer is the second one stored on the server, marked anonymous but still
        // carrying the user as author. The row shows an anonymous author label, the question
        // header's count goes to 2, and the input is cleared.
        CnoteDiscussion.Answer mine = qa.answers(q).get(1);
        assertTrue(mine.anonymous);
        assertEquals(user.id, mine.authorId);
        assertEquals("　　\uD83D\uDE00好问题", ((TextView) answerRow(answers, 2).findViewById(R.id.content)).getText().toString());
        assertEquals("匿名】", ((TextView) answerRow(answers, 2).findViewById(R.id.author)).getText().toString());
        assertEquals("2 回答", ((TextView) question.findViewById(R.id.commentCount)).getText().toString());
        assertEquals("", keys.content.getText().toString());

        // Only my answer can be withdrawn.
        assertEquals(View.GONE, answerRow(answers, 1).findViewById(R.id.del_comment).getVisibility());
        answerRow(answers, 2).findViewById(R.id.del_comment).performClick();
        waitUntil("withdrawn", () -> ((TextView) answerRow(answers, 2).findViewById(R.id.content)).getText().toString().equals("　　[内容已删除]"));
        assertEquals("[内容已删除]", mine.content);
        assertEquals(View.GONE, answerRow(answers, 2).findViewById(R.id.operation).getVisibility());
        assertEquals("用公式", theirs.content);
    }

    @Test
    public void deletingMyQuestionAndMyVideoHomework() throws Exception {
        // The user owns both topics. The plain question is the older one and so sits at position
        // 1, the homework at 0.
        CnoteDiscussion.Topic mine = qa.ask(math, user, "我的提问");
        qa.answer(mine, classmate, "回答");
        CnoteDiscussion.Topic homework = qa.ask(math, user, "我的视频作业");
        StubServers.files().putUpload(math.id, "1700000000002.mp4", new byte[]{1, 2, 3});
        StubServers.files().putUpload(math.id, "1700000000002.jpg", png(Color.RED, 16, 9));
        homework.videoUrl = "1700000000002.mp4";
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        waitUntil("two rows", () -> rows(list) == 2);

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, mine.id);
        waitUntil("the answers", () -> answerCount(answers(board)) == 1);
        View delete = answerRow(answers(board), 0).findViewById(R.id.del_question);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        // confirm checks the dialog's wording before pressing, so the right dialog is accepted.
        confirm("删除提问后，提问及相关回答均会被删除，确认删除该提问？");
        waitForToast("删除成功");
        assertNull(qa.topic(mine.id));
        assertEquals("问答·课程交流", ((TextView) board.findViewById(R.id.text_title_title)).getText().toString());
        waitUntil("one row left", () -> rows(list) == 1);
        // Clears the earlier success toast so that the wait for the same text below can only match
        // the homework's deletion.
        ShadowToast.reset();

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, homework.id);
        VideoDetailActivity player = next(board, VideoDetailActivity.class);
        // In the player, the reply button shows the answers list, and its row 0 is the question
        // header carrying the delete button.
        click(player, R.id.reply_info);
        waitUntil("no answers", () -> answerCount(player.findViewById(R.id.list)) == 0);
        View header = answerRow((ListView) player.findViewById(R.id.list), 0);
        header.findViewById(R.id.del_question).performClick();
        confirm("删除视频作业后，提问及相关回答和视频均会被删除，确认删除？");
        waitForToast("删除成功");
        // Deleting the video homework removes the clip, its thumbnail and the topic, finishes the
        // player, and empties the board list.
        assertNull(StubServers.files().upload(math.id, "1700000000002.mp4"));
        assertNull(StubServers.files().upload(math.id, "1700000000002.jpg"));
        assertNull(qa.topic(homework.id));
        assertTrue(player.isFinishing());
        waitUntil("no row left", () -> rows(list) == 0);
    }

    @Test
    public void publishingFromTheBoardChecksEachFieldAndAsksOneStudent() throws Exception {
        ActivityMyAskQuestion board = openBoard();
        waitUntil("the empty list", () -> rows(list(board)) == 0);
        // The title bar's right button replaces the board's content with the publish form, whose
        // view is taken from the container fragment.
        click(board, R.id.img_title_right);
        View form = board.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        assertEquals("发布交流", ((TextView) board.findViewById(R.id.text_title_title)).getText().toString());
        View publish = form.findViewById(R.id.publish);

        // The checks run in order: course first, then content, then, with the one-student option
        // chosen, the student. Each refusal is a toast.
        publish.performClick();
        waitForToast("请先选择课程！");
        // The selector gets its click listener only once the courses have arrived, so the wait
        // comes before picking.
        waitUntil("the courses", () -> form.findViewById(R.id.include_my_hot_areas_spinner).hasOnClickListeners());
        pickCourse(form.findViewById(R.id.include_my_hot_areas_spinner), 0);
        publish.performClick();
        waitForToast("请输入提问内容！");
        ((TextView) form.findViewById(R.id.question_content)).setText("周三答疑在哪？");
        // Choosing the one-student option opens the student picker dialog, and dismissing it
        // without a choice leaves no target.
        form.findViewById(R.id.rbC).performClick();
        waitUntil("the students", () -> ShadowDialog.getLatestDialog() instanceof PopWindowStudents);
        Dialog students = ShadowDialog.getLatestDialog();
        students.dismiss();
        publish.performClick();
        waitForToast("请选择提问指定的人");

        form.findViewById(R.id.rbC).performClick();
        // A second choice opens a new picker, so the wait rejects the old dismissed instance.
        waitUntil("the students again", () -> ShadowDialog.getLatestDialog() != students && ShadowDialog.getLatestDialog().isShowing());
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler_students);
        // Two student rows, matching the two accounts joined in makeCourse. The row is found by
        // the classmate's name, whatever its position.
        waitUntil("the student rows", () -> rows.getChildCount() == 2);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (((TextView) rows.getChildAt(i).findViewById(R.id.name)).getText().toString().equals("李四")) {
                rows.getChildAt(i).findViewById(R.id.select).performClick();
            }
        }
        // The option's label becomes the chosen student's name.
        assertEquals("李四", ((TextView) form.findViewById(R.id.rbC)).getText().toString());
        publish.performClick();
        waitForToast("发布成功");
        CnoteDiscussion.Topic asked = qa.topics().get(0);
        assertEquals("周三答疑在哪？", asked.content);
        // A question for one student is stored with whosee 2 and askToId set to that student.
        assertEquals(2, asked.whosee);
        assertEquals(classmate.id, asked.askToId);
        assertEquals(math, asked.course);
        waitUntil("the new row", () -> rows(list(board)) == 1);
        assertEquals("周三答疑在哪？", rowText(list(board), 0, R.id.content));
        assertEquals("问答·课程交流", ((TextView) board.findViewById(R.id.text_title_title)).getText().toString());
        // After publishing, the form gives way to the board, and the link to the robot chat, shown
        // on the form, is hidden again.
        assertEquals(View.GONE, board.findViewById(R.id.try_ai_text).getVisibility());
    }

    @Test
    public void publishingAVideoHomeworkUploadsItFirst() throws Exception {
        // 3000 bytes counting up modulo 256, so the upload comparison catches any truncation or
        // reordering.
        byte[] clip = new byte[3000];
        for (int i = 0; i < clip.length; i++) clip[i] = (byte) i;
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        movies.mkdirs();
        File source = new File(movies, "homework.mp4");
        Files.write(source.toPath(), clip);
        ActivityMyAskQuestion board = openBoard();
        waitUntil("the empty list", () -> rows(list(board)) == 0);
        click(board, R.id.img_title_right);
        View form = board.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        waitUntil("the courses", () -> form.findViewById(R.id.include_my_hot_areas_spinner).hasOnClickListeners());
        pickCourse(form.findViewById(R.id.include_my_hot_areas_spinner), 0);
        ((TextView) form.findViewById(R.id.question_content)).setText("第一次作业");

        form.findViewById(R.id.btn_select).performClick();
        // The video button starts a chooser for a result, and the test hands back a file Uri, as a
        // picker app would.
        ShadowActivity.IntentForResult picker = shadowOf(board).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(board).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        // The form shows the picked file's path before publishing.
        assertEquals(source.getPath(), ((TextView) form.findViewById(R.id.tv_input)).getText().toString());
        form.findViewById(R.id.publish).performClick();
        waitForToast("上传成功");

        CnoteDiscussion.Topic homework = qa.topics().get(0);
        assertEquals("第一次作业", homework.content);
        // The clip is uploaded first, and the topic's videoUrl names the stored upload whose bytes
        // match the source.
        assertArrayEquals(clip, StubServers.files().upload(math.id, homework.videoUrl).data);
        waitUntil("the new row", () -> rows(list(board)) == 1);
        // The new row shows the play overlay used for video topics.
        assertEquals(View.VISIBLE, list(board).getAdapter().getView(0, null, list(board)).findViewById(R.id.start_video_box).getVisibility());
    }

    @Test
    public void publishingFromTheRobotsLinkWithAVideo() throws Exception {
        // The clip sits in the app's external files directory, unlike the public Movies folder of
        // the previous test.
        File source = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "clip.3gp");
        Files.write(source.toPath(), new byte[]{9, 8, 7});
        ActivityMyAskQuestion board = openBoard();
        waitUntil("the empty list", () -> rows(list(board)) == 0);
        click(board, R.id.img_title_right);
        click(board, R.id.try_ai_text);
        ChatActivity chat = next(board, ChatActivity.class);
        type(chat, R.id.edit_chat, "期末考试范围");
        click(chat, R.id.btn_chat_send);
        RecyclerView messages = chat.findViewById(R.id.recycler_chat);
        // The test waits until the chat list has three items, the robot's reply being the third.
        waitUntil("the robot's reply", () -> messages.getChildCount() == 3);
        TextView reply = messages.getChildAt(2).findViewById(R.id.item_wechat_msg_tv_receiver_msg);
        Spanned text = (Spanned) reply.getText();
        // The reply holds a clickable link, and its first span opens the publish form prefilled
        // with the text sent to the robot.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(reply);
        PublishQuestionActivity form = next(chat, PublishQuestionActivity.class);

        assertEquals("期末考试范围", ((TextView) form.findViewById(R.id.question_content)).getText().toString());
        waitUntil("the courses", () -> form.findViewById(R.id.include_my_hot_areas_spinner).hasOnClickListeners());
        pickCourse(form.findViewById(R.id.include_my_hot_areas_spinner), 0);
        click(form, R.id.btn_select);
        ShadowActivity.IntentForResult picker = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(source)));
        assertEquals(source.getPath(), ((TextView) form.findViewById(R.id.tv_input)).getText().toString());
        click(form, R.id.publish);
        waitForToast("上传成功");
        // Unlike the board's form, this standalone form finishes once the upload is done.
        assertTrue(form.isFinishing());
        CnoteDiscussion.Topic asked = qa.topics().get(0);
        assertEquals("期末考试范围", asked.content);
        assertArrayEquals(new byte[]{9, 8, 7}, StubServers.files().upload(math.id, asked.videoUrl).data);
    }

    /**
     * Signs in and opens the questions of a slide as its marker in the class session does
     * (PptQuestionFragment): chapter_name, page_index, pptId and questionId.
     */
    private QuestionDetailsActivity openSlideQuestions(CnoteCourses.Chapter chapter, CnoteCourses.Slide slide, int questionId) throws Exception {
        signIn(ActivityHome.class);
        // The Chapter entity carries only id, name and course_id, which is what this test passes
        // in the extras.
        Chapter c = new Chapter();
        c.id = chapter.id;
        c.name = chapter.name;
        c.course_id = chapter.course.id;
        Bundle args = new Bundle();
        args.putSerializable("chapter_name", c);
        // page_index is the slide's page. The back navigation checked later sends the same value
        // to the class screen.
        args.putInt("page_index", slide.page);
        args.putString("pptId", slide.id);
        args.putInt("questionId", questionId);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QuestionDetailsActivity.class).putExtras(args);
        return Robolectric.buildActivity(QuestionDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void slideQuestionsOpenTheChosenOneTakeAnswersVotesAndDeletion() throws Exception {
        CnoteCourses.Chapter chapter = courses.chapter(math, "第一章 极限", "张老师");
        List<CnoteCourses.Slide> slides = courses.addSlides(chapter, png(Color.RED, 8, 6), png(Color.GREEN, 8, 6));
        // Two questions sit on the second slide and one on the first. The details screen lists
        // only the two on the chosen slide.
        CnoteDiscussion.Topic theirs = qa.askOnSlide(slides.get(1), classmate, "这一步怎么来的", 30, 40);
        qa.answer(theirs, classmate, "我也不懂");
        CnoteDiscussion.Topic mine = qa.askOnSlide(slides.get(1), user, "我的疑问", 60, 20);
        qa.askOnSlide(slides.get(0), classmate, "第一页的问题", 10, 10);
        QuestionDetailsActivity details = openSlideQuestions(chapter, slides.get(1), theirs.id);
        ListView questions = details.findViewById(R.id.list_questions);
        ListView answers = details.findViewById(R.id.list_answers);
        waitUntil("the chosen question", () -> answerCount(answers) == 1);
        assertEquals(2, rows(questions));
        View header = answerRow(answers, 0);
        assertEquals("这一步怎么来的", ((TextView) header.findViewById(R.id.content)).getText().toString());
        assertEquals("　　我也不懂", ((TextView) answerRow(answers, 1).findViewById(R.id.content)).getText().toString());
        assertTrue(qa.isRead(theirs, user));
        TextView support = header.findViewById(R.id.agreeCount);
        // The support text has a drawable at the end (index 2) and the author has one at the start
        // (index 0); the test checks only that both are present.
        assertNotNull(support.getCompoundDrawables()[2]);
        assertNotNull(((TextView) header.findViewById(R.id.author)).getCompoundDrawables()[0]);

        support.performClick();
        waitUntil("supported", () -> support.getText().toString().equals("1 支持"));
        support.performClick();
        waitUntil("taken back", () -> support.getText().toString().equals("0 支持"));
        assertEquals(0, qa.upCount(theirs));
        answerRow(answers, 1).findViewById(R.id.agreeCount).performClick();
        waitUntil("agreed", () -> ((TextView) answerRow(answers, 1).findViewById(R.id.agreeCount)).getText().toString().equals("赞同(1)"));

        // The answer input has the id content, so it is found through the send button's parent to
        // avoid matching a row's content view.
        EditText text = ((View) details.findViewById(R.id.send).getParent()).findViewById(R.id.content);
        text.setText("看第二行");
        text.setSelection(text.length());
        click(details, R.id.tv_emoji);
        RecyclerView grid = details.findViewById(R.id.rv_emoji);
        waitUntil("the emoji grid", () -> grid.getChildCount() > 0);
        // With the cursor at the end, the second emoji of the grid is appended to the text.
        grid.getChildAt(1).findViewById(R.id.tv_emoji).performClick();
        assertEquals("看第二行\uD83D\uDE01", text.getText().toString());
        click(details, R.id.send);
        waitUntil("my answer", () -> answerCount(answers) == 2);
        // The server receives the emoji as its UTF-8 bytes, percent-encoded and wrapped in double
        // brackets.
        assertEquals("看第二行[[%F0%9F%98%81]]", qa.answers(theirs).get(1).content);
        assertEquals("2 回答", ((TextView) header.findViewById(R.id.commentCount)).getText().toString());
        waitForToast("发送成功");

        // The header object fetched earlier keeps working because position 0 of this list is a
        // header view, which the adapter returns as is and then updates in place.
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, mine.id);
        waitUntil("my question", () -> ((TextView) header.findViewById(R.id.content)).getText().toString().equals("我的疑问"));
        header.findViewById(R.id.del_question).performClick();
        confirm("删除提问后，提问及相关回答均会被删除，确认删除该提问？");
        waitForToast("删除成功");
        assertNull(qa.topic(mine.id));
        waitUntil("one question left", () -> rows(questions) == 1);

        // Back does not only finish: it starts the class screen with this slide's page (2 for the
        // second slide) and the chapter, then finishes.
        details.onBackPressed();
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityHavingClass.class.getName(), back.getComponent().getClassName());
        assertEquals(2, back.getIntExtra("page_index", 0));
        assertEquals(chapter.id, ((Chapter) back.getSerializableExtra("chapter_name")).id);
        assertTrue(details.isFinishing());
    }

    @Test
    public void slideQuestionsFallBackToTheFirstRefuseAnswersToGoneOnesAndLeaveAnEmptyPage() throws Exception {
        CnoteCourses.Chapter chapter = courses.chapter(math, "第一章 极限", "张老师");
        CnoteCourses.Slide slide = courses.addSlides(chapter, png(Color.RED, 8, 6)).get(0);
        CnoteDiscussion.Topic theirs = qa.askOnSlide(slide, classmate, "甲", 30, 40);
        CnoteDiscussion.Topic mine = qa.askOnSlide(slide, user, "乙", 60, 20);
        // The id after the user's question matches no topic, so the screen toasts and falls back
        // to the slide's first question.
        QuestionDetailsActivity details = openSlideQuestions(chapter, slide, mine.id + 1);
        waitForToast("所选问题不存在或者已删除，直接定位到该ppt第一个问题详情");
        ListView answers = details.findViewById(R.id.list_answers);
        waitUntil("the first question", () -> answerCount(answers) == 0);
        assertEquals("甲", ((TextView) answerRow(answers, 0).findViewById(R.id.content)).getText().toString());

        // Deleted on the server after the screen has loaded, so the screen still shows this
        // question.
        qa.delete(theirs); // by its author, meanwhile
        ShadowToast.reset();
        EditText text = ((View) details.findViewById(R.id.send).getParent()).findViewById(R.id.content);
        text.setText("还在吗");
        // Answering a question that has gone clears the input, shows no toast and adds no answer.
        click(details, R.id.send);
        waitUntil("the answer refused", () -> text.length() == 0);
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, answerCount(answers));

        ListView questions = details.findViewById(R.id.list_questions);
        questions.performItemClick(questions.getAdapter().getView(1, null, questions), 1, mine.id);
        waitUntil("my question", () -> ((TextView) answerRow(answers, 0).findViewById(R.id.content)).getText().toString().equals("乙"));
        answerRow(answers, 0).findViewById(R.id.del_question).performClick();
        confirm("删除提问后，提问及相关回答均会被删除，确认删除该提问？");
        // Deleting the slide's last question toasts and returns to the class screen at page 1,
        // this slide's page.
        waitForToast("本页所有问题都被删除");
        Intent back = shadowOf(details).getNextStartedActivity();
        assertEquals(ActivityHavingClass.class.getName(), back.getComponent().getClassName());
        assertEquals(1, back.getIntExtra("page_index", 0));
        assertTrue(details.isFinishing());
    }

    @Test
    public void refusalsShowTheServersMessageAndAMissingVideoKeepsItsQuestion() throws Exception {
        CnoteDiscussion.Topic q = qa.ask(math, classmate, "还有人吗");
        // The user's own answer is what offers the withdraw button below.
        qa.answer(q, user, "我在");
        CnoteDiscussion.Topic homework = qa.ask(math, user, "作业");
        // No upload exists under this name, so deleting the video fails before the topic is
        // removed.
        homework.videoUrl = "1700000000003.mp4"; // gone from the upload server
        ActivityMyAskQuestion board = openBoard();
        ZrcListView list = list(board);
        waitUntil("two rows", () -> rows(list) == 2);
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, q.id);
        waitUntil("the answers", () -> answerCount(answers(board)) == 1);
        qa.delete(q); // by its author, meanwhile
        // Withdrawing after the topic has gone shows the server's reason behind the app's failure
        // prefix.
        answerRow(answers(board), 1).findViewById(R.id.del_comment).performClick();
        waitForToast("撤回失败 : 回答不存在");

        // Back leaves the open question so that the board list takes row clicks again.
        board.onBackPressed();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, homework.id);
        VideoDetailActivity player = next(board, VideoDetailActivity.class);
        click(player, R.id.reply_info);
        waitUntil("no answers", () -> answerCount(player.findViewById(R.id.list)) == 0);
        answerRow(player.findViewById(R.id.list), 0).findViewById(R.id.del_question).performClick();
        confirm("删除视频作业后，提问及相关回答和视频均会被删除，确认删除？");
        waitForToast("删除视频失败");
        // The failed video deletion keeps the topic on the server and leaves the player open.
        assertNotNull(qa.topic(homework.id));
        assertFalse(player.isFinishing());
    }

    /** Presses the positive button of the latest AlertDialog, which must show message. */
    private static void confirm(String message) {
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checking the message first stops the helper from accepting another alert that happens to
        // be the latest.
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the button run before the caller goes
        // on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The answers the list holds (the question above them left out), -1 before it shows. */
    private static int answerCount(ListView answers) {
        // The question is the list's header, so headers are subtracted. For example, a count of 3
        // with one header gives 2 answers, and a missing list or adapter gives -1.
        return answers == null || answers.getAdapter() == null ? -1 : answers.getAdapter().getCount() - answers.getHeaderViewsCount();
    }

    /** Row position of the answers list (0 is the question), made as the list makes it. */
    private static View answerRow(ListView answers, int position) {
        // For position 0 this returns the header view itself, the same object each time.
        return answers.getAdapter().getView(position, null, answers);
    }

    /**
     * Reads until read returns -1 at the end of the stream; with a 4096-byte buffer, a return of 0
     * does not occur here.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Waits until the view shows a picture whose middle has that colour. */
    private static void waitForImage(ImageView view, int color) {
        // Works for any drawable type, not only BitmapDrawable.
        waitUntil("the picture", () -> {
            Drawable d = view.getDrawable();
            if (d == null) return false;
            // The drawable is drawn scaled into a 20 by 20 bitmap, and pixel (10, 10) is its
            // middle. Its bounds are restored afterwards so the view's own drawing is not changed.
            Bitmap b = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
            Rect bounds = d.copyBounds();
            d.setBounds(0, 0, 20, 20);
            d.draw(new Canvas(b));
            d.setBounds(bounds);
            return b.getPixel(10, 10) == color;
        });
    }
}
