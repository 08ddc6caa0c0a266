package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.velvatro.com.classnote.entity.course.Unit;

import java.io.ByteArrayOutputStream;

import stubserver.CnoteCourses;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Courses and notices (issue 7): the home screen, my courses, course management, course content,
 * course search, all notices, help and advice, the help robot.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CoursesTest extends AppTest {

    private static CnoteCourses courses() {
        return StubServers.area(CnoteCourses.class);
    }

    /** A small one-colour PNG. */
    private static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of every dialog shown so far with that view id, in the order shown. */
    private static String dialogTexts(int id) {
        StringBuilder s = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            View v = d.findViewById(id);
            if (v instanceof TextView) s.append(((TextView) v).getText()).append('|');
        }
        return s.toString();
    }

    @Test
    public void homeShowsTabsHeaderNoticesAndBottomBar() throws Exception {
        user.nickName = "小明";
        CnoteCourses.Course c = courses().course(courses().unit("数学学院"), courses().term("2023秋"), "线性代数", "王老师");
        courses().join(c, user);
        courses().notice(c, "王老师", "下周停课");
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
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
        waitUntil("both notices", () -> dialogTexts(R.id.tvContent).contains("带上课本"));
        assertEquals("　　下周停课|　　带上课本|", dialogTexts(R.id.tvContent));
        assertTrue(dialogTexts(R.id.tvCourseName).contains(" 线性代数|"));

        home.findViewById(R.id.society).performClick();
        assertEquals("尚未发布", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.asks).performClick();
        assertEquals(ActivityMyAskQuestion.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    /** The row view of that position, scrolled into view. */
    private static View row(ListView list, int position) {
        waitUntil("row " + position, () -> list.getAdapter() != null && rows(list) > position);
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        waitUntil("row " + position + " shown", () -> list.getFirstVisiblePosition() <= position
                && list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Waits until the image view shows a picture loaded from the server of that width. */
    private static void waitForImage(ImageView view, int width) {
        waitUntil("the picture", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == width);
    }

    @Test
    public void myCoursesShowChapterSlideDetailsBadgeAndRefresh() throws Exception {
        CnoteCourses.Unit unit = courses().unit("物理学院");
        CnoteCourses.Course c = courses().course(unit, courses().term("2023秋"), "大学物理", "李老师 赵老师");
        c.schedule = "周二 3-4节";
        c.startWeek = 2;
        c.endWeek = 17;
        courses().join(c, user);
        courses().addSlides(courses().chapter(c, "第一章 力学", "李老师"), png(Color.RED));
        courses().setUnreadTopics(c, user, 3);
        CnoteCourses.Course asked = courses().course(unit, null, "热学", "钱老师");
        courses().request(asked, user);
        ActivityHome home = signIn(ActivityHome.class);

        ListView list = home.findViewById(R.id.listview_home_my_course_content);
        View row = row(list, 0);
        assertEquals(1, rows(list));
        assertEquals("大学物理", text(row, R.id.text_home_my_course_name));
        assertEquals("第一章 力学", text(row, R.id.text_home_my_course_chapter));
        assertEquals("李老师", text(row, R.id.text_home_my_course_teacher));
        assertEquals("3", text(row, R.id.my_course_question_count));
        waitForImage((ImageView) row.findViewById(R.id.img_home_my_course_course), 8);

        row.findViewById(R.id.time).performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertEquals("编号:" + c.ustcId, text(details.getWindow().getDecorView(), R.id.unit_code));
        assertEquals("主讲:李老师 赵老师", text(details.getWindow().getDecorView(), R.id.teacher));
        assertEquals("开课单位:物理学院", text(details.getWindow().getDecorView(), R.id.unit_name));
        assertEquals("起止周:2-17", text(details.getWindow().getDecorView(), R.id.weekly));
        assertEquals("选课人数:1", text(details.getWindow().getDecorView(), R.id.students));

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
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = home.findViewById(R.id.listview_add_course);
        row(list, 0);
        return list;
    }

    /** Scrolls to the end of the list, where the list asks for more. */
    private static void scrollToEnd(ListView list) {
        list.setSelection(list.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void courseManagementFiltersByUnitPagesAndShowsDetails() throws Exception {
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

        list.performItemClick(row(list, 12), 12, 12);
        View details = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("编译原理", text(details, R.id.course_name));
        assertEquals("主讲:甲 乙 丙..", text(details, R.id.teacher));
        assertEquals("学分:3.5", text(details, R.id.credit));
        assertEquals("　　词法与语法分析", text(details, R.id.descrip));
        assertEquals("0人已选", text(details, R.id.students));

        home.findViewById(R.id.include_add_course_spinner).performClick();
        ListView units = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.listview_spiner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, units.getAdapter().getCount());
        assertEquals("全部学院", ((Unit) units.getAdapter().getItem(0)).name);
        ShadowToast.reset();
        units.performItemClick(units.getChildAt(2), 2, 2);
        waitUntil("the unit's courses", () -> rows(list) == 1 && "编译原理".equals(text(row(list, 0), R.id.course_name)));
        assertEquals("计算机学院", text(home.findViewById(R.id.include_add_course_spinner), R.id.text_spiner_select));
        scrollToEnd(list);
        waitForToast("没有更多课程了");
    }
}
