/*
 * Robolectric tests that drive the course screens against stub servers. Each test first seeds the
 * server through the shared StubServers areas and the inherited `user`, then signs in, so the
 * first loads already see that data. It then taps views and checks shown text, started intents,
 * toasts and the stub's stored state. Answers from the server are read only after a `waitUntil`
 * poll. The `row` helper scrolls a list and waits for a data row before any assertion reads it;
 * `courseManagement`, `openCourse`, `drawer` and `answerDialog` build on it and on the main looper
 * being idled.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatro.com.classnote.cnote.ActivityCourseNotice;
import com.velvatro.com.classnote.entity.course.Unit;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import stubserver.CnoteCourses;
import stubserver.CnoteProfile;
import stubserver.CnoteRobot;
import stubserver.Router;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Courses and notices: the home screen, my courses, course management, course content,
 * course search, all notices, help and advice, the help robot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoursesTest extends AppTest {

    /**
     * Asks StubServers for the course area on every call, so seeding and later checks both go
     * through the area the app's requests reach.
     */
    private static CnoteCourses courses() {
        return StubServers.area(CnoteCourses.class);
    }

    /**
     * Casts the found view to TextView; an id of another view kind throws ClassCastException, and
     * a missing id throws NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of every dialog shown so far with that view id, in the order shown. */
    private static String dialogTexts(int id) {
        StringBuilder s = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(id);
            // Dialogs without that id, or with a non-text view under it, are skipped. Each text is
            // followed by '|', so two notices "a" and "b" give "a|b|", and one assertion checks
            // both content and order.
            if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        }
        return s.toString();
    }

    /**
     * Covers the home screen's two tabs, the drawer header nickname and avatar, the notice dialogs
     * shown on arrival, and the two-press exit.
     */
    @Test
    public void homeShowsTabsHeaderAndNoticesAndLeavesOnSecondBack() throws Exception {
        user.nickName = "小明";
        // The avatar is stored as an 8×6 yellow PNG under "p1", and the user's photo field points
        // at it.
        StubServers.cnote().photos.put("p1", png(Color.YELLOW, 8, 6), "image/png");
        user.photo = "p1";
        CnoteCourses.Course c = courses().course(courses().unit("数学学院"), courses().term("2023秋"), "线性代数", "王老师");
        courses().join(c, user);
        courses().notice(c, "王老师", "下周停课");
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
        // The wait sees only the intent login started; the home activity is built from it by
        // next() on 542, after the second notice is stored.
        waitUntil("home started", () -> shadowOf(login).peekNextStartedActivity() != null);
        // A notice that comes while the home screen opens is fetched by it.
        courses().notice(c, "王老师", "带上课本");
        ActivityHome home = next(login, ActivityHome.class);

        TabLayout tab = home.findViewById(R.id.tab);
        assertEquals(2, tab.getTabCount());
        assertEquals("我的课程", text(tab.getTabAt(0).getCustomView(), R.id.text));
        assertEquals("课程管理", text(tab.getTabAt(1).getCustomView(), R.id.text));
        NavigationView nav = home.findViewById(R.id.nav_view);
        assertEquals("小明", text(nav.getHeaderView(0), R.id.text_home_menu_nickname));
        // The second notice may pop up after the first, so the wait is for its text before the
        // exact order is asserted; each content line carries two full-width spaces in front.
        waitUntil("both notices", () -> dialogTexts(R.id.tvContent).contains("带上课本"));
        assertEquals("　　下周停课|　　带上课本|", dialogTexts(R.id.tvContent));
        // The course name appears with one leading space in its dialog field.
        assertTrue(dialogTexts(R.id.tvCourseName).contains(" 线性代数|"));

        // A CircleDrawable shows that the downloaded avatar went through the round displayer
        // rather than staying a placeholder.
        waitUntil("the avatar", () -> ((ImageView) nav.getHeaderView(0).findViewById(R.id.img_menu_head)).getDrawable()
                instanceof CircleBitmapDisplayer.CircleDrawable);

        // The first back press only shows the toast and keeps the screen; the second one finishes
        // it.
        home.onBackPressed();
        waitForToast("再按一次，退出软件");
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeBottomBarMovesToWokeAndQuestions() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        // The society button just toasts and keeps home open, unlike the other bottom buttons.
        home.findViewById(R.id.society).performClick();
        waitForToast("尚未发布");
        assertFalse(home.isFinishing());
        // News starts WokeActivity with isTalking false and finishes home; publish starts it with
        // isTalking true; asks starts the question board.
        home.findViewById(R.id.news).performClick();
        Intent news = shadowOf(home).getNextStartedActivity();
        assertEquals(WokeActivity.class.getName(), news.getComponent().getClassName());
        assertFalse(news.getBooleanExtra("isTalking", false));
        assertTrue(home.isFinishing());
        home.findViewById(R.id.publish).performClick();
        assertTrue(shadowOf(home).getNextStartedActivity().getBooleanExtra("isTalking", false));
        home.findViewById(R.id.asks).performClick();
        assertEquals(ActivityMyAskQuestion.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    /** The row view of that position, scrolled into view. */
    private static View row(ListView list, int position) {
        // The row count excludes footers, so a loading footer never passes for a data row.
        waitUntil("row " + position, () -> list.getAdapter() != null && rows(list) > position);
        // Scrolls only when the row lies outside the visible range, so rows already on screen keep
        // the current scroll position.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        // ListView keeps children only for visible rows, so the child index is the position minus
        // the first visible one. For example, first visible 8 and position 12 give child 4.
        waitUntil("row " + position + " shown", () -> list.getFirstVisiblePosition() <= position
                && list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int rows(ListView list) {
        // The adapter's count includes the footer views, so they are subtracted. A list with 10
        // courses and a loading footer counts 10.
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Waits until the image view shows a picture loaded from the server of that width. */
    private static void waitForImage(ImageView view, int width) {
        // Matching the width tells the server's 8-pixel-wide picture apart from whatever drawable
        // the view held before.
        waitUntil("the picture", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void myCoursesShowChapterSlideDetailsBadgeAndRefresh() throws Exception {
        // One course is joined, with two teachers, a schedule, weeks 2–17, a slide chapter and 3
        // unread topics. A second course is only requested, so at first the list has one row.
        CnoteCourses.Unit unit = courses().unit("物理学院");
        CnoteCourses.Course c = courses().course(unit, courses().term("2023秋"), "大学物理", "李老师 赵老师");
        c.schedule = "周二 3-4节";
        c.startWeek = 2;
        c.endWeek = 17;
        courses().join(c, user);
        courses().addSlides(courses().chapter(c, "第一章 力学", "李老师"), png(Color.RED, 8, 6));
        courses().setUnreadTopics(c, user, 3);
        CnoteCourses.Course asked = courses().course(unit, null, "热学", "钱老师");
        courses().request(asked, user);
        ActivityHome home = signIn(ActivityHome.class);

        ListView list = home.findViewById(R.id.listview_home_my_course_content);
        View row = row(list, 0);
        assertEquals(1, rows(list));
        assertEquals("大学物理", text(row, R.id.text_home_my_course_name));
        assertEquals("第一章 力学", text(row, R.id.text_home_my_course_chapter));
        // The teacher column shows the current chapter's teacher, "李老师", not the course's "李老师
        // 赵老师".
        assertEquals("李老师", text(row, R.id.text_home_my_course_teacher));
        assertEquals("3", text(row, R.id.my_course_question_count));
        waitForImage((ImageView) row.findViewById(R.id.img_home_my_course_course), 8);

        // The time button opens a details dialog. The weeks show as "start-end", giving "2-17",
        // and the student count is 1 because only this user joined.
        row.findViewById(R.id.time).performClick();
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("编号:" + c.ustcId, text(details, R.id.unit_code));
        assertEquals("主讲:李老师 赵老师", text(details, R.id.teacher));
        assertEquals("开课单位:物理学院", text(details, R.id.unit_name));
        assertEquals("起止周:2-17", text(details, R.id.weekly));
        assertEquals("选课人数:1", text(details, R.id.students));

        // The unread badge starts the question board for a result, passing the stub course's id as
        // course_id.
        row.findViewById(R.id.my_course_question_count).performClick();
        Intent ask = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(ActivityMyAskQuestion.class.getName(), ask.getComponent().getClassName());
        assertEquals(c.id, ask.getIntExtra("course_id", 0));

        // Joined elsewhere meanwhile: back on the tab, the list is loaded again.
        courses().approve(asked, user);
        TabLayout tab = home.findViewById(R.id.tab);
        tab.getTabAt(1).select();
        tab.getTabAt(0).select();
        waitUntil("two courses", () -> rows(list) == 2);
        assertEquals("热学", text(row(list, 1), R.id.text_home_my_course_name));
    }

    /** Opens the course management tab and waits for its first page. */
    private static ListView courseManagement(ActivityHome home) {
        ((TabLayout) home.findViewById(R.id.tab)).getTabAt(1).select();
        // Idling runs the tab switch before the list is looked up; row(list, 0) then waits for the
        // first page.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.listview_add_course);
        row(list, 0);
        return list;
    }

    /** Scrolls to the end of the list, where the list asks for more. */
    private static void scrollToEnd(ListView list) {
        // The index counts footer views too, so the selection reaches the very last view of the
        // list.
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseManagementFiltersByUnitPagesAndShowsDetails() throws Exception {
        // Twelve maths courses, 数学10 to 数学21, plus one computing course make 13 in all. Pages of
        // 10 give 10 rows, then 13, and a third scroll brings the no-more toast.
        CnoteCourses.Unit math = courses().unit("数学学院");
        CnoteCourses.Unit cs = courses().unit("计算机学院");
        CnoteCourses.Term term = courses().term("2023秋");
        for (int i = 10; i < 22; i++) courses().course(math, term, "数学" + i, "王老师");
        CnoteCourses.Course c = courses().course(cs, term, "编译原理", "甲 乙 丙 丁");
        c.credit = 3.5f;
        c.content = "词法与语法分析";
        ActivityHome home = signIn(ActivityHome.class);
        ListView list = courseManagement(home);
        assertEquals(10, rows(list));
        assertEquals("数学10", text(row(list, 0), R.id.course_name));
        assertEquals("加 入", text(row(list, 0), R.id.btn_add_course_item_add));

        scrollToEnd(list);
        waitUntil("page 2", () -> rows(list) == 13);
        scrollToEnd(list);
        waitForToast("没有更多课程了");

        // Row 12 is the 13th and last row, the computing course, which follows the twelve maths
        // courses.
        list.performItemClick(row(list, 12), 12, 12);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("编译原理", text(details, R.id.course_name));
        // Four teachers are cut to the first three followed by "..": "甲 乙 丙 丁" becomes "甲 乙 丙..".
        assertEquals("主讲:甲 乙 丙..", text(details, R.id.teacher));
        assertEquals("学分:3.5", text(details, R.id.credit));
        assertEquals("　　词法与语法分析", text(details, R.id.descrip));
        assertEquals("0人已选", text(details, R.id.students));

        // The unit popup holds "全部学院" plus the two units, so item 1 is the maths unit and item 2
        // the computing unit.
        home.findViewById(R.id.include_add_course_spinner).performClick();
        ListView units = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview_spiner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, units.getAdapter().getCount());
        assertEquals("全部学院", ((Unit) units.getAdapter().getItem(0)).name);
        // Clearing the toasts makes the later wait for "没有更多课程了" need a new toast, not the one
        // already shown on 680.
        ShadowToast.reset();
        units.performItemClick(units.getChildAt(2), 2, 2);
        waitUntil("the unit's courses", () -> rows(list) == 1 && "编译原理".equals(text(row(list, 0), R.id.course_name)));
        assertEquals("计算机学院", text(home.findViewById(R.id.include_add_course_spinner), R.id.text_spiner_select));
        scrollToEnd(list);
        waitUntil("the end of the unit's courses", () -> ShadowToast.showedToast("没有更多课程了"));

        // A unit of two pages, then all units again: each list shows every page.
        for (int[] unit : new int[][]{{1, 12}, {0, 13}}) {
            home.findViewById(R.id.include_add_course_spinner).performClick();
            units.performItemClick(units.getChildAt(unit[0]), unit[0], unit[0]);
            waitUntil("the first page", () -> rows(list) >= 10);
            assertEquals("数学10", text(row(list, 0), R.id.course_name));
            scrollToEnd(list);
            waitUntil("the second page", () -> rows(list) == unit[1]);
        }
    }

    /** Taps the join / quit / cancel button of the row and returns the row. */
    private static View tapButton(ListView list, int position) {
        // Idling lets the click's follow-up work on the main looper run before the caller waits
        // for its toast.
        View row = row(list, position);
        row.findViewById(R.id.btn_add_course_item_add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    private static String button(ListView list, int position) {
        return text(row(list, position), R.id.btn_add_course_item_add);
    }

    @Test
    public void joinedCourseShowsInMyCoursesAndQuitLeavesIt() throws Exception {
        CnoteCourses.Unit unit = courses().unit("数学学院");
        // The test expects "A 概率论" at row 0 and the already joined "B 数值分析" at row 1, whose button
        // offers quitting.
        CnoteCourses.Course open = courses().course(unit, null, "A 概率论", "王老师");
        CnoteCourses.Course left = courses().course(unit, null, "B 数值分析", "张老师");
        courses().join(left, user);
        ActivityHome home = signIn(ActivityHome.class);
        ListView list = courseManagement(home);
        assertEquals("退 出", button(list, 1));

        tapButton(list, 0);
        waitForToast("选课成功");
        assertTrue(courses().isMember(open, user));
        // Joining toasts first, and the row's button changes to quit only once the list shows the
        // new state, hence the wait.
        waitUntil("the row turns to quit", () -> "退 出".equals(button(list, 0)));

        tapButton(list, 1);
        waitForToast("取消成功");
        assertFalse(courses().isMember(left, user));
        assertEquals("加 入", button(list, 1));

        ((TabLayout) home.findViewById(R.id.tab)).getTabAt(0).select();
        ListView mine = home.findViewById(R.id.listview_home_my_course_content);
        waitUntil("my courses reloaded", () -> mine.getAdapter() != null && rows(mine) == 1);
        assertEquals("A 概率论", text(row(mine, 0), R.id.text_home_my_course_name));
    }

    @Test
    public void joinRulesRequestCodeAndSharedSlides() throws Exception {
        CnoteCourses.Unit unit = courses().unit("数学学院");
        // There are three join rules: one needs a teacher's approval, one a code ("2468"), and one
        // is a shared course whose joinCode names the coded course's number.
        CnoteCourses.Course asked = courses().course(unit, null, "A 实变函数", "王老师");
        asked.join = CnoteCourses.Join.REQUEST;
        CnoteCourses.Course coded = courses().course(unit, null, "B 泛函分析", "张老师");
        coded.join = CnoteCourses.Join.CODE;
        coded.authCode = "2468";
        CnoteCourses.Course shared = courses().course(unit, null, "C 泛函分析(二班)", "张老师");
        shared.joinCode = coded.ustcId;
        ActivityHome home = signIn(ActivityHome.class);
        ListView list = courseManagement(home);

        tapButton(list, 0);
        waitForToast("抱歉，您尚未满足加入该课程的条件，请与该课程主讲老师联系");
        // A plain join on the approval course only files a request, which the stub records under a
        // request state.
        assertEquals(2, courses().requestOf(asked, user));

        tapButton(list, 1);
        enterCode("1357");
        waitForToast("验证码错误");
        // A wrong code still leaves a pending request, so the button turns to cancelling it;
        // cancelling clears the state to 0 and the button offers joining again.
        assertEquals("取消申请", button(list, 1));
        assertEquals(3, courses().requestOf(coded, user));
        tapButton(list, 1);
        waitForToast("取消成功");
        assertEquals(0, courses().requestOf(coded, user));
        assertEquals("加 入", button(list, 1));
        tapButton(list, 1);
        enterCode("2468");
        waitForToast("选课成功");
        assertTrue(courses().isMember(coded, user));

        // Joining the shared course only shows an alert naming the coded course's number twice,
        // and the user stays outside it.
        tapButton(list, 2);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("该课程与编号" + coded.ustcId + "课程上课内容PPT一样，为减少老师发布课件工作量，请通过选择"
                + coded.ustcId + "课程加入", text(shadowOf(notice).getView(), R.id.text));
        assertFalse(courses().isMember(shared, user));
    }

    /** Types the teacher's code into the code dialog and confirms. */
    private static void enterCode(String code) {
        // The code dialog's custom view is the EditText itself, so it is cast directly rather than
        // searched for by id.
        AlertDialog dialog = alert("请输入教师提供的课程验证码");
        ((EditText) shadowOf(dialog).getView()).setText(code);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the first course of My courses and returns the chapter list of its content. */
    private static ListView openCourse(ActivityHome home) {
        ListView mine = home.findViewById(R.id.listview_home_my_course_content);
        // Tapping the row puts the course content on the home screen; row(chapters, 0) then waits
        // for the first chapter to load.
        mine.performItemClick(row(mine, 0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView chapters = home.findViewById(R.id.list_course_info_chapters);
        row(chapters, 0);
        return chapters;
    }

    @Test
    public void courseContentListsChaptersOpensSlidesAndRemindsTeacher() throws Exception {
        // The second chapter already has one reminder from another account, so this user becomes
        // the second to remind.
        CnoteCourses.Course c = courses().course(courses().unit("数学学院"), null, "线性代数", "王老师");
        courses().join(c, user);
        CnoteCourses.Chapter first = courses().chapter(c, "行列式", "王老师");
        courses().addSlides(first, png(Color.BLUE, 8, 6), png(Color.GREEN, 8, 6));
        CnoteCourses.Chapter second = courses().chapter(c, "矩阵", "李老师");
        courses().remind(second, StubServers.accounts().create("other", "pw", null), false);
        ActivityHome home = signIn(ActivityHome.class);
        ListView chapters = openCourse(home);
        assertEquals(2, rows(chapters));
        assertEquals("行列式", text(row(chapters, 0), R.id.text_course_chapter_item_chapter_name));
        // The index column is 1-based: row 1 shows "2".
        assertEquals("2", text(row(chapters, 1), R.id.text_course_chapter_item_index));
        assertEquals("李老师", text(row(chapters, 1), R.id.text_course_chapter_item_teacher));

        // A chapter with slides starts ActivityHavingClass with the chapter and page 0, and
        // updates the course header to that chapter and its 8-pixel-wide slide.
        row(chapters, 0).findViewById(R.id.img_course_chapter_item_have_class).performClick();
        Intent session = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityHavingClass.class.getName(), session.getComponent().getClassName());
        assertEquals(first.id, ((com.velvatro.com.classnote.entity.chapter.Chapter) session.getSerializableExtra("chapter_name")).id);
        assertEquals(0, session.getIntExtra("page_index", -1));
        View header = home.findViewById(R.id.include_course_info);
        assertEquals("行列式", text(header, R.id.text_home_my_course_chapter));
        waitForImage((ImageView) header.findViewById(R.id.img_home_my_course_course), 8);

        // A chapter without slides shows the reminder dialog instead. Confirming stores this
        // user's reminder as anonymous, as the second entry.
        row(chapters, 1).findViewById(R.id.img_course_chapter_item_have_class).performClick();
        AlertDialog remind = remindDialog();
        assertTrue(text(shadowOf(remind).getView(), R.id.index).startsWith("您是第2位提醒老师的学生哦～"));
        remind.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("您是第2位提醒老师的同学");
        assertEquals(2, courses().reminders(second).size());
        assertTrue(courses().reminders(second).get(1).anonymous);

        // A second reminder is refused: the dialog says it was already sent, and the count stays
        // at 2.
        row(chapters, 1).findViewById(R.id.img_course_chapter_item_have_class).performClick();
        AlertDialog again = remindDialog();
        assertEquals("您已经提醒过", text(shadowOf(again).getView(), R.id.index));
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("你已提醒上传");
        assertEquals(2, courses().reminders(second).size());
    }

    private static AlertDialog remindDialog() {
        // before is read after the tap, so this works only when the reminder dialog shows after
        // the tap returns. Requiring a different alert that is showing keeps an older alert from
        // passing.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitUntil("the reminder dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void chapterVideosListAndPlay() throws Exception {
        CnoteCourses.Course c = courses().course(courses().unit("数学学院"), null, "线性代数", "王老师");
        courses().join(c, user);
        CnoteCourses.Chapter first = courses().chapter(c, "行列式", "王老师");
        // The author is stored as "王老师(预科生)" but listed as "王老师", without the bracketed part. The
        // second chapter gets no video, so its button only toasts.
        CnoteCourses.Video video = courses().addVideo(first, "行列式的展开", "王老师(预科生)", new byte[]{0, 0, 0, 24}, png(Color.GRAY, 8, 6));
        courses().chapter(c, "矩阵", "王老师");
        ActivityHome home = signIn(ActivityHome.class);
        ListView chapters = openCourse(home);

        row(chapters, 1).findViewById(R.id.img_chapter_video).performClick();
        waitForToast("该章节无学习视频");
        row(chapters, 0).findViewById(R.id.img_chapter_video).performClick();
        ChapterVideoActivity videos = next(home, ChapterVideoActivity.class);
        ListView list = videos.findViewById(R.id.list_chapter_video);
        View row = row(list, 0);
        assertEquals("行列式的展开", text(row, R.id.content));
        assertEquals("王老师", text(row, R.id.author));

        row.findViewById(R.id.imageView).performClick();
        ChapterVideoDetailActivity player = next(videos, ChapterVideoDetailActivity.class);
        assertEquals("行列式的展开", ((TextView) player.findViewById(R.id.text_chapter_video_name)).getText().toString());
        cn.jzvd.Jzvd jz = player.findViewById(R.id.jz_video);
        // The player's URL is the file server's URL followed by the video's stored path.
        assertEquals(StubServers.files().url() + video.videoPath, jz.jzDataSource.getCurrentUrl());
        // Any state other than normal or idle shows that playback began on opening.
        assertTrue("playing starts", jz.state != cn.jzvd.Jzvd.STATE_NORMAL && jz.state != cn.jzvd.Jzvd.STATE_IDLE);
    }

    @Test
    public void searchMergesNameTeacherAndNumberMatches() throws Exception {
        CnoteCourses.Unit unit = courses().unit("计算机学院");
        // "数据" matches 数据库 by name and by its teacher 数据组, 算法 by teacher 李数据, and 编译原理 by its
        // number 数据01. That is three distinct courses, with 数据库 listed once although it matches
        // twice.
        courses().course(unit, null, "数据库", "数据组");
        courses().course(unit, null, "算法", "李数据");
        courses().course(unit, null, "编译原理", "王老师").ustcId = "数据01";
        courses().course(unit, null, "操作系统", "孙老师");
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.img_home_search);
        type(home, R.id.edit_search, "数据");
        click(home, R.id.img_search_confirm);
        ListView list = home.findViewById(R.id.list_search_course);
        waitUntil("the results", () -> list.getAdapter().getCount() == 3);
        // Only the set of names is compared, since the test does not fix the order of the merged
        // results.
        java.util.Set<String> names = new java.util.HashSet<>();
        for (int i = 0; i < 3; i++) names.add(text(row(list, i), R.id.course_name));
        assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("数据库", "算法", "编译原理")), names);

        // An empty query clears the list without showing the empty text; a query with no match
        // shows it.
        type(home, R.id.edit_search, "");
        click(home, R.id.img_search_confirm);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.GONE, home.findViewById(R.id.text_search_empty).getVisibility());
        type(home, R.id.edit_search, "物理");
        click(home, R.id.img_search_confirm);
        waitUntil("nothing found", () -> home.findViewById(R.id.text_search_empty).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());

        // A second search typed before the first one's answers came shows only its own.
        type(home, R.id.edit_search, "数据");
        home.findViewById(R.id.img_search_confirm).performClick();
        type(home, R.id.edit_search, "操作");
        home.findViewById(R.id.img_search_confirm).performClick();
        // Both searches are sent before waiting; once Router.quietFor(300) holds, only the later
        // query's single result may remain.
        waitUntil("the answers in", () -> Router.quietFor(300));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("操作系统", text(row(list, 0), R.id.course_name));
    }

    private static void drawer(Activity home, int item) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Idling runs the drawer action's follow-up before the caller looks for the started
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void allNoticesArePagedUntilAllLoaded() throws Exception {
        // Twelve notices exist, but the user has not joined the course yet, so the first notices
        // screen shows only the empty toast and is finished.
        CnoteCourses.Course c = courses().course(courses().unit("数学学院"), null, "线性代数", "王老师");
        CnoteCourses.Notice last = null;
        for (int i = 1; i <= 12; i++) last = courses().notice(c, "王老师", "通知" + i);
        ActivityHome home = signIn(ActivityHome.class);
        drawer(home, R.id.course_notice);
        ActivityCourseNotice empty = next(home, ActivityCourseNotice.class);
        waitForToast("加入的课程暂无通知");
        empty.finish();

        courses().join(c, user);
        drawer(home, R.id.course_notice);
        ActivityCourseNotice notices = next(home, ActivityCourseNotice.class);
        ListView list = notices.findViewById(R.id.noticesList);
        View first = row(list, 0);
        assertEquals(10, rows(list));
        // Newest first: the first row is 通知12, its time formatted by ActivityHome.timeStampToStr
        // from the notice's creation time.
        assertEquals("通知12", text(first, R.id.content));
        assertEquals("王老师", text(first, R.id.author));
        assertEquals("线性代数", text(first, R.id.course));
        assertEquals(ActivityHome.timeStampToStr(last.createdAt), text(first, R.id.time));
        // Pages of 10 give 10 rows, then 12 ending at 通知1, and a further scroll brings the
        // all-loaded toast.
        scrollToEnd(list);
        waitUntil("page 2", () -> rows(list) == 12);
        assertEquals("通知1", text(row(list, 11), R.id.content));
        scrollToEnd(list);
        waitForToast("已加载所有通知");
    }

    @Test
    public void robotAnswersFromTheServersListAndHandsOnTheQuestion() throws Exception {
        CnoteRobot robot = StubServers.area(CnoteRobot.class);
        // Category 1 has two answers and category 2 one. "选课" matches only "怎么选课" in category 1,
        // so the reply lists one answer.
        robot.answer(1, "怎么选课", "在课程管理里点加入");
        robot.answer(1, "忘记密码", "在登录页找回密码");
        robot.answer(2, "怎么选课", "另一类的回答");
        ActivityHome home = signIn(ActivityHome.class);
        drawer(home, R.id.robot);
        ChatActivity chat = next(home, ChatActivity.class);
        type(chat, R.id.edit_chat, "选课");
        click(chat, R.id.btn_chat_send);
        RecyclerView messages = chat.findViewById(R.id.recycler_chat);
        // The reply is the third message in the chat, at adapter position 2, and idling lets it
        // bind before its view holder is read.
        waitUntil("the answer", () -> messages.getAdapter().getItemCount() == 3);
        shadowOf(Looper.getMainLooper()).idle();
        TextView reply = messages.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_wechat_msg_tv_receiver_msg);
        assertEquals("为你找到以下回答：\n\n1. 怎么选课\n在课程管理里点加入\n\n没有解决你的问题？你可以 手动提问", reply.getText().toString());

        // The "手动提问" link is the reply's clickable span. It opens the question form with the typed
        // question as its content.
        ClickableSpan[] link = ((Spanned) reply.getText()).getSpans(0, reply.length(), ClickableSpan.class);
        link[0].onClick(reply);
        Intent ask = shadowOf(chat).getNextStartedActivity();
        assertEquals(PublishQuestionActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals("选课", ask.getStringExtra("content"));
    }

    /** Waits for the dialog with that title, types into its R.id.text and confirms. */
    private static void answerDialog(String title, String input) {
        // The dialog's custom view holds an EditText under R.id.text, which receives the input.
        AlertDialog dialog = alert(title);
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.text)).setText(input);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void adviceAsksForTheEmailFirstThenSendsAndLinksToMyInformation() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        drawer(home, R.id.line_menu_advice);
        // Without an email the advice item first asks for one. Empty input toasts, and an invalid
        // address fails on the server and leaves email empty.
        answerDialog("请完善您的邮箱地址", "");
        waitForToast("输入不能为空");
        drawer(home, R.id.line_menu_advice);
        answerDialog("请完善您的邮箱地址", "没有邮箱");
        waitForToast("修改失败");
        assertEquals("", user.email);

        drawer(home, R.id.line_menu_advice);
        answerDialog("请完善您的邮箱地址", "ming@school.example");
        answerDialog("求助&意见建议", "希望增加夜间模式");
        // The thanks alert is told apart from the input alerts by having no R.id.tip view.
        waitUntil("the thanks", () -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.tip) == null);
        assertEquals("ming@school.example", user.email);
        assertEquals("希望增加夜间模式", StubServers.area(CnoteProfile.class).advices().get(0).content);
        TextView change = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.text);
        // The thanks alert's "修改" text opens ActivitySelfInfo with show_email set.
        assertEquals("修改", change.getText().toString());
        change.performClick();
        Intent info = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivitySelfInfo.class.getName(), info.getComponent().getClassName());
        assertTrue(info.getBooleanExtra("show_email", false));

        // With an email stored, the advice dialog comes at once; blank advice fails to upload.
        drawer(home, R.id.line_menu_advice);
        answerDialog("求助&意见建议", "   ");
        waitForToast("上传建议失败");
    }

    @Test
    public void adviceFromTheWokeAndQuestionBoardDrawers() throws Exception {
        // With the email set beforehand, each drawer's advice item opens the advice dialog
        // directly.
        user.email = "ming@school.example";
        ActivityHome home = signIn(ActivityHome.class);
        home.findViewById(R.id.news).performClick();
        WokeActivity woke = next(home, WokeActivity.class);
        drawer(woke, R.id.line_menu_advice);
        answerDialog("求助&意见建议", "新闻太少");
        waitUntil("the advice stored", () -> StubServers.area(CnoteProfile.class).advices().size() == 1);

        woke.findViewById(R.id.asks).performClick();
        ActivityMyAskQuestion board = next(woke, ActivityMyAskQuestion.class);
        // The board's drawer is ready only once textUsername is set, so the advice item is used
        // after that.
        waitUntil("the board's drawer", () -> board.textUsername != null);
        drawer(board, R.id.line_menu_advice);
        answerDialog("求助&意见建议", "提问要能附图");
        waitUntil("the advice stored", () -> StubServers.area(CnoteProfile.class).advices().size() == 2);
        assertEquals("提问要能附图", StubServers.area(CnoteProfile.class).advices().get(1).content);
    }
}
