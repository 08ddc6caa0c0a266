/*
 * Drives the campus news and talk screens end to end under Robolectric, against the in-process
 * stub server areas for categories, news, accounts and profiles. Each test first shapes server
 * state: the signed-in user's profile, the chosen categories, and the posts and replies. It then
 * signs in and walks the screens with clicks, dialog presses and returned activity results.
 * Finally it asserts both what the views show and what the stub areas recorded. Shared helpers
 * find feeds by tab index, read rows, find the reply box and move the main looper's clock so
 * delayed work runs. Because the screens load in the background, most steps after a click wait
 * with waitUntil, waitForRows or waitForToast rather than asserting at once.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.GridView;
import android.widget.TextView;

import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.woke.FragmentHome;
import com.velvatro.com.classnote.woke.FragmentShowImg;
import com.velvatro.com.classnote.woke.FragmentSupportUsers;
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;
import com.velvatro.com.classnote.woke.SocialHomeActivity;
import com.velvatro.com.classnote.woke.SocialHomeActivityActivity;
import com.velvatro.com.classnote.woke.SocialPostActivityActivity;
import com.velvatro.com.classnote.woke.WokePostActivity;
import com.velvatro.com.classnote.woke.WokePublishConversationActivity;
import com.velvatro.com.classnote.woke.WokePublishSubmitActivity;
import com.velvatro.com.classnote.woke.WokeReplyActivity;
import com.velvatro.com.classnote.woke.WokeRepublishActivity;
import com.velvatro.com.classnote.woke.WokeReplyTalkActivity;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.WokeFavActivity;
import com.velvatro.com.classnote.woke.WokeFavSetActivity;
import com.velvatro.com.classnote.woke.WokeModuleActivity;
import com.velvatro.com.classnote.woke.WokeMyReplyActivity;
import com.velvatro.com.classnote.woke.WokePublishActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubserver.Accounts;
import stubserver.CnoteProfile;
import stubserver.StubServers;
import stubserver.WokeCategories;
import stubserver.WokeNews;
import stubserver.WokeProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The woke home, the feed, post detail, replies, publishing and my posts. */
public class WokeTest extends AppTest {

    private WokeCategories cats() {
        // Both accessors look the area up on each call, so a test sees whatever the stub server
        // holds at that moment, before or after screens have been opened.
        return StubServers.area(WokeCategories.class);
    }

    private WokeNews news() {
        return StubServers.area(WokeNews.class);
    }

    /** The user's profile complete, so the app counts them no new user. */
    private void completeProfile(int level) {
        // With email, signature and sex all set, the home screen does not treat the user as new.
        // The level then decides what may be published: in the tests below, level 1 is kept to
        // talk posts and level 3 may post anonymously.
        user.email = "s@example.com";
        user.sign = "读书";
        user.sex = "男";
        user.level = level;
    }

    /** Signs in, taps 校园资讯 in the home screen's bottom bar and waits for the feed tabs. */
    private WokeActivity openWoke() throws Exception {
        // Every caller must have chosen at least one category first. Without one, the screen shows
        // its first-visit prompt and no tabs, and the wait for the tabs would never end.
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        // The feed at index 1 is the news tab, which is selected by default. The waits below track
        // its first load and then the end of its progress dialog.
        waitUntil("the tabs", () -> ((TabLayout) woke.findViewById(R.id.tab)).getTabCount() > 0);
        waitUntil("the first feed", () -> feed(woke, 1).isDataInitiated);
        waitForProgressGone("the first feed's dialog");
        return woke;
    }

    private static String tabTitle(WokeActivity woke, int i) {
        // Each tab has a custom view, so the title is read from its tv_tab_title view rather than
        // from the tab's own text. An index out of range gives a null tab and a
        // NullPointerException.
        TabLayout tab = woke.findViewById(R.id.tab);
        return ((TextView) tab.getTabAt(i).getCustomView().findViewById(R.id.tv_tab_title)).getText().toString();
    }

    /** Opens the first post of the news tab. */
    private WokeNewsDetailActivity openFirstNews(WokeActivity woke) {
        // Row 0 is taken, so callers either set up a single news post or want the top one. Tapping
        // its title opens the detail screen, and an adapter on the replies list marks that the
        // post has loaded, because its header is row 0 of that list.
        RecyclerView rv = list(feed(woke, 1));
        waitUntil("the feed", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        row(rv, 0).findViewById(R.id.article).performClick();
        WokeNewsDetailActivity d = next(woke, WokeNewsDetailActivity.class);
        RecyclerView replies = d.findViewById(R.id.replies);
        waitUntil("the post", () -> replies.getAdapter() != null);
        return d;
    }

    /** The row of a reply list whose text view (id) shows that text. */
    private static View replyRow(RecyclerView rv, int textId, String text) {
        // Scans linearly from the top and skips rows that lack that text view. The first row whose
        // text is exactly equal wins, so with two equal replies the upper one is returned. The
        // AssertionError names the text, so a failing test says which reply was not shown.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            TextView t = v.findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The reply box (the post's header has a view of the same id). */
    private static android.widget.EditText input(Activity a) {
        // Walks the window's whole view tree breadth first from the decor view. Only an EditText
        // with id content counts, so a view with that id that is not an EditText is passed by, and
        // the first match at the shallowest depth is returned.
        java.util.ArrayDeque<View> todo = new java.util.ArrayDeque<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof android.widget.EditText && v.getId() == R.id.content) return (android.widget.EditText) v;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) todo.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        throw new AssertionError("no reply box");
    }

    /** Types into the reply box and presses send. */
    private static void send(Activity a, String text) {
        // Focus comes before the text. The toast record is then cleared, so the wait that follows
        // can only match a 发送成功 shown by this send and not one left from an earlier reply.
        input(a).requestFocus();
        input(a).setText(text);
        ShadowToast.reset();
        click(a, R.id.bt_edit);
        waitForToast("发送成功");
        // The screen then loads its replies again behind its progress dialog.
        waitForProgressGone("the replies again");
    }

    /** External storage mounted. */
    private static void mountStorage() {
        // Call this before any flow that touches external storage: the crop result file and the
        // saved picture both sit under the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /** Lets the main looper's clock run on, for the screens' delayed work. */
    private static void idleFor(long millis) {
        // Moves the paused main looper's clock forward and runs each task that falls due on the
        // way, so postDelayed work up to that time runs in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The feed of a tab. */
    private static FragmentHome feed(WokeActivity woke, int tab) {
        // The activity keeps its fragments in tab order: index 1 is the news feed and index 2 the
        // talk feed, matching the titles asserted in the home test. The cast fails if that slot
        // holds another kind of fragment.
        return (FragmentHome) woke.fragments.get(tab);
    }

    private static RecyclerView list(FragmentHome feed) {
        // Needs the fragment's view to exist, so call it only once the feed has been created;
        // openWoke ensures this for tab 1.
        return feed.getView().findViewById(R.id.newsList);
    }

    /** What each row of a feed shows: a news post's title or a talk post's text. */
    private static java.util.List<String> rows(RecyclerView rv) {
        // A row counts as a news post when its line_news part is visible; otherwise its talk text
        // is read. The list keeps adapter order, which the tests expect to be newest first.
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            boolean news = v.findViewById(R.id.line_news).getVisibility() == View.VISIBLE;
            texts.add(((TextView) v.findViewById(news ? R.id.article : R.id.co_content)).getText().toString());
        }
        return texts;
    }

    /** Pulls the list down: what the pull gesture ends in, the layout's refresh listener. */
    private static void pullDown(FragmentHome feed) throws Exception {
        SwipeRefreshLayout lay = feed.getView().findViewById(R.id.newsListLay);
        // SwipeRefreshLayout's refresh listener is not reachable through a public getter, so the
        // private field is read by reflection and called as a finished pull would call it. A
        // NoSuchFieldException here means the layout class has no field by that name.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(lay)).onRefresh();
        // 1100 ms of clock lets any work the refresh posts with a delay of up to 1.1 seconds run.
        // Callers still wait for rows, because the load itself answers later.
        idleFor(1100);
    }

    /** Flings the list from the top to its last row, and lets the screen's delayed work run. */
    private static void scrollToEnd(RecyclerView rv) {
        // Scrolling to the top and idling first makes the smooth scroll a real move from row 0 to
        // the last row, so the list actually reaches its end.
        rv.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rv.smoothScrollToPosition(rv.getAdapter().getItemCount() - 1);
        // Thirty steps of 100 ms give the smooth scroll three seconds of clock in small slices, so
        // each scroll frame and anything it triggers at the end get their turn.
        for (int i = 0; i < 30; i++) idleFor(100);
    }

    /** Presses a button of an android.app dialog and runs its click. */
    private static void press(AlertDialog dialog, int which) {
        // getButton returns null until the dialog has been created, so pass only dialogs already
        // on screen. Idling afterwards runs what the click posted to the main looper.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentUserView waitForCard(Activity a) {
        // The card is found through the support fragment manager, and the cast fails for an
        // activity that is not a FragmentActivity. The wait needs both the fragment and its view,
        // because the view exists only once the fragment has been created.
        android.support.v4.app.FragmentManager fm = ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager();
        waitUntil("the user card", () -> fm.findFragmentById(R.id.container) instanceof FragmentUserView
                && fm.findFragmentById(R.id.container).getView() != null);
        return (FragmentUserView) fm.findFragmentById(R.id.container);
    }

    private static TextView toolbarText(Activity a, int id) {
        // Typed generically through findViewById, so callers read a toolbar label without a cast.
        // A wrong id gives null, or a ClassCastException at the call.
        return a.findViewById(id);
    }


    /**
     * 校园 and 体育 exist but only 校园 is chosen, so the bar holds three fixed tabs plus one, four in
     * all, and 体育 gets none. A level 2 user with a complete profile earns WokeProfile.REWARD,
     * which must show both on the server and in the token store.
     */
    @Test
    public void homeShowsTheChosenCategoriesAsTabsAndGivesTheScore() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().category("体育", 1);
        cats().choose(user, campus);
        WokeActivity woke = openWoke();
        TabLayout tab = woke.findViewById(R.id.tab);
        assertEquals(4, tab.getTabCount());
        assertEquals("关注", tabTitle(woke, 0));
        assertEquals("资讯", tabTitle(woke, 1));
        assertEquals("说说", tabTitle(woke, 2));
        assertEquals("校园", tabTitle(woke, 3));
        assertEquals(1, tab.getSelectedTabPosition());
        // The reward arrives after the screen has opened, so it is waited for. The token check
        // after it shows the app has put the new score into its store.
        waitUntil("the reward for a complete profile", () -> user.score == WokeProfile.REWARD);
        assertEquals(WokeProfile.REWARD, WokeTokenStore.getInstance().getUserToken().current_info.score);
        View header = ((NavigationView) woke.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals(NAME, ((TextView) header.findViewById(R.id.text_home_menu_nickname)).getText().toString());

        // The bottom bar: 讯息话题 shows the talk tab, 校园资讯 the news tab, 校园部落 is not open yet.
        click(woke, R.id.publish);
        assertEquals(2, tab.getSelectedTabPosition());
        click(woke, R.id.news);
        assertEquals(1, tab.getSelectedTabPosition());
        click(woke, R.id.society);
        waitForToast("尚未发布");
        click(woke, R.id.asks);
        // getNextStartedActivity takes the intent off the queue, so this check sees only the
        // screen opened by the click just before.
        assertEquals(ActivityMyAskQuestion.class.getName(), shadowOf(woke).getNextStartedActivity().getComponent().getClassName());
        click(woke, R.id.classes);
        next(woke, ActivityHome.class);
    }

    /**
     * Entering through the home screen's publish button rather than its news button must select
     * the talk tab, index 2, which shows the other user's one talk post.
     */
    @Test
    public void talkButtonOfTheHomeScreenOpensTheTalkTab() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        news().talk(other(), "今天食堂有饺子");
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.publish);
        WokeActivity woke = next(home, WokeActivity.class);
        waitUntil("the talk tab", () -> ((TabLayout) woke.findViewById(R.id.tab)).getSelectedTabPosition() == 2);
        RecyclerView rv = list(feed(woke, 2));
        waitForRows(rv, 1);
        assertEquals("今天食堂有饺子", rows(rv).get(0));
    }

    /**
     * No category is chosen, so the screen shows its welcome prompt and no tabs. The positive
     * button starts the preference screen with firstSet true. The bar buttons that switch tabs
     * then do nothing and do not finish the screen.
     */
    @Test
    public void firstVisitAsksForPreferences() throws Exception {
        cats().category("校园", 1);
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        AlertDialog prompt = alert("欢迎体验讯息·话题新功能！");
        assertEquals(0, ((TabLayout) woke.findViewById(R.id.tab)).getTabCount());
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        Intent set = shadowOf(woke).getNextStartedActivity();
        assertEquals(WokeFavSetActivity.class.getName(), set.getComponent().getClassName());
        assertTrue(set.getBooleanExtra("firstSet", false));
        // The bottom bar's 讯息话题 and 校园资讯 have no tab to show yet: nothing happens.
        click(woke, R.id.publish);
        click(woke, R.id.news);
        assertEquals(0, ((TabLayout) woke.findViewById(R.id.tab)).getTabCount());
        assertFalse(woke.isFinishing());
    }

    /**
     * The profile lacks only the sex and has a nonzero score. The sex dialog is a support
     * AlertDialog, which the loop finds among all shown dialogs, keeping the last one of that
     * kind. Choosing female must reach both the server and the app's token store.
     */
    @Test
    public void oldUserChoosesTheSex() throws Exception {
        user.email = "s@example.com";
        user.sign = "读书";
        user.score = 5;
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        android.support.v7.app.AlertDialog sex = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof android.support.v7.app.AlertDialog) sex = (android.support.v7.app.AlertDialog) d;
        }
        assertTrue(sex.isShowing());
        ((android.widget.RadioButton) sex.findViewById(R.id.female)).setChecked(true);
        sex.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        waitForToast("修改成功");
        assertEquals("女", user.sex);
        assertEquals("女", woke.mTokenStore.getUserToken().user.sex);
    }

    /**
     * Trace: one old post is loaded first. Twelve more are added and the feed is pulled; eleven
     * rows come back with 新闻12 on top, so the pull brings ten of the twelve and the badge counts
     * the 2 left. Tapping the badge loads those two for thirteen rows and hides the badge, and the
     * server has then delivered all thirteen posts.
     */
    @Test
    public void unreadBadgeLoadsTheNewPosts() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        news().news(other(), "旧闻", "", campus);
        WokeActivity woke = openWoke();
        RecyclerView rv = list(feed(woke, 1));
        waitForRows(rv, 1);
        for (int i = 1; i <= 12; i++) news().news(other(), "新闻" + i, "", campus);
        pullDown(feed(woke, 1));
        waitForRows(rv, 11);
        assertEquals("新闻12", rows(rv).get(0));
        TextView badge = woke.findViewById(R.id.img_home_search);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        badge.performClick();
        waitForRows(rv, 13);
        assertEquals(View.GONE, badge.getVisibility());
        assertEquals(13, news().delivered(user).size());
    }

    /**
     * Six drawer items are checked in order against the screen each one starts. Each call to
     * getNextStartedActivity takes one intent, so the two arrays must keep the same length and
     * matching order. The last item signs out, which is why the screen is finishing after the
     * loop.
     */
    @Test
    public void drawerItemsOpenTheirScreens() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        NavigationView nav = woke.findViewById(R.id.nav_view);
        int[] items = {R.id.line_menu_myPub, R.id.line_menu_atMe, R.id.line_menu_myLove, R.id.line_menu_myFav,
                R.id.line_menu_setup, R.id.line_menu_quit};
        Class<?>[] screens = {WokePublishActivity.class, WokeMyReplyActivity.class, WokeFavSetActivity.class,
                WokeFavActivity.class, ActivitySetup.class, ActivityLogin.class};
        for (int i = 0; i < items.length; i++) {
            nav.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(woke).getNextStartedActivity().getComponent().getClassName());
        }
        assertTrue(woke.isFinishing());
        // 求助反馈 sends the text to the class-notes server.
        nav.getMenu().performIdentifierAction(R.id.line_menu_advice, 0);
        // The advice dialog is taken as the latest alert dialog. Its text goes to the class-notes
        // profile area, not the news area, and exactly one advice must be recorded there.
        AlertDialog advice = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) advice.findViewById(R.id.text)).setText("希望增加夜间模式");
        press(advice, AlertDialog.BUTTON_POSITIVE);
        waitUntil("the advice", () -> StubServers.area(CnoteProfile.class).advices().size() == 1);
        assertEquals("希望增加夜间模式", StubServers.area(CnoteProfile.class).advices().get(0).content);
    }

    // ------------------------------------------------------------------ the feed

    @Test
    public void feedLoadsNewPinnedAndOlderPostsAndMoreOnScrolling() throws Exception {
        // Trace: twenty-five posts plus one pinned. The first page shows twenty-one rows: the
        // pinned post with its set_top mark, then 新闻25 down to 新闻6, which is twenty posts.
        // Scrolling to the end loads the last five, with 新闻1 at index 25, for twenty-six rows, and
        // the server counts twenty-five delivered.
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        for (int i = 1; i <= 25; i++) news().news(other(), "新闻" + i, "", campus);
        news().pin(news().news(other(), "置顶公告", "", campus));
        WokeActivity woke = openWoke();
        RecyclerView rv = list(feed(woke, 1));
        waitForRows(rv, 21);
        java.util.List<String> shown = rows(rv);
        assertEquals("置顶公告", shown.get(0));
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.set_top).getVisibility());
        assertEquals("新闻25", shown.get(1));
        assertEquals("新闻6", shown.get(20));
        scrollToEnd(rv);
        waitForRows(rv, 26);
        assertEquals("新闻1", rows(rv).get(25));
        assertEquals(25, news().delivered(user).size());
    }

    /**
     * The talk row's none-interested button opens a dialog of report and dislike choices. report3
     * is stored as type 2 here, and report5 as type 4 in the detail test, the button's number
     * minus one in both cases. A second report is refused with the server's text and stores
     * nothing. Dislike removes the row and records the post as not interested.
     */
    @Test
    public void feedReportsAndDropsAPostOnRequest() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        WokeNews.Post talk = news().talk(other(), "有人一起自习吗");
        WokeActivity woke = openWoke();
        click(woke, R.id.publish);
        RecyclerView rv = list(feed(woke, 2));
        waitForRows(rv, 1);
        row(rv, 0).findViewById(R.id.co_none_interested).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report3).performClick();
        waitForToast("举报成功");
        assertEquals(2, news().reports(talk).get(0).type);
        // A second report of the same post is refused with the server's message.
        row(rv, 0).findViewById(R.id.co_none_interested).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report1).performClick();
        waitForToast("您已举报过该信息");
        assertEquals(1, news().reports(talk).size());
        row(rv, 0).findViewById(R.id.co_none_interested).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dislike).performClick();
        waitForToast("反馈成功");
        waitForRows(rv, 0);
        assertTrue(news().notInterested(user).contains(talk.id));
        // It stays away when the feed is refreshed.
        news().talk(other(), "明天考试");
        pullDown(feed(woke, 2));
        // A delivered count of two shows the refresh has reached the server. Only then is the
        // single remaining row checked, which shows that the dropped post is not served again.
        waitUntil("the refresh", () -> news().delivered(user).size() == 2);
        waitForRows(rv, 1);
        assertEquals("明天考试", rows(rv).get(0));
    }

    /**
     * The same count view toggles: the first tap likes the post and shows 1, and the second tap
     * unlikes it, shows 0 and empties the server's like list.
     */
    @Test
    public void feedLikesAndUnlikesATalkPost() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        WokeNews.Post talk = news().talk(other(), "有人一起自习吗");
        WokeActivity woke = openWoke();
        click(woke, R.id.publish);
        RecyclerView rv = list(feed(woke, 2));
        waitForRows(rv, 1);
        TextView count = row(rv, 0).findViewById(R.id.co_support_count);
        count.performClick();
        waitForToast("点赞成功");
        assertEquals("1", count.getText().toString());
        assertTrue(news().likes(talk).contains(user.id));
        count.performClick();
        waitForToast("取消点赞成功");
        assertEquals("0", count.getText().toString());
        assertTrue(news().likes(talk).isEmpty());
    }

    /**
     * The anonymous post is created last, so it is the top row, and tapping its avatar only shows
     * a toast. The other post's avatar opens the user card, whose conversation count of 2 covers
     * both talk posts by that user, the anonymous one included.
     */
    @Test
    public void feedOpensTheAuthorsCardButNotAnAnonymousOne() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        news().talk(other(), "有人一起自习吗");
        WokeNews.Post secret = news().talk(other(), "悄悄话");
        secret.creatorType = 1;
        WokeActivity woke = openWoke();
        click(woke, R.id.publish);
        RecyclerView rv = list(feed(woke, 2));
        waitForRows(rv, 2);
        row(rv, 0).findViewById(R.id.co_avatar).performClick();
        waitForToast("匿名模式不可查看用户信息:)");
        row(rv, 1).findViewById(R.id.co_avatar).performClick();
        FragmentUserView card = waitForCard(woke);
        View v = card.getView();
        waitUntil("the card", () -> "小李".equals(((TextView) v.findViewById(R.id.nickname)).getText().toString()));
        assertEquals("other", ((TextView) v.findViewById(R.id.username)).getText().toString());
        assertEquals("2", ((TextView) v.findViewById(R.id.conversation_count)).getText().toString());
        v.findViewById(R.id.concern).performClick();
        waitForToast("关注成功！");
        assertTrue(news().follows(user).contains(other().id));
    }

    // ------------------------------------------------------------------ post detail

    @Test
    public void detailShowsThePostAndLikesFavouritesSharesAndReportsIt() throws Exception {
        // The post's text and picture load into the header's WebView as HTML, and the picture's
        // address is the API base URL plus the stored image path. Opening the detail once must
        // raise the view count to 1. Like, favourite, share and report then each reach the server.
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        WokeNews.Post p = news().news(other(), "图书馆开放", "全天开放", campus);
        news().image(p, png(0xff00ff00, 8, 8));
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        View header = row(d.findViewById(R.id.replies), 0);
        assertEquals("图书馆开放", ((TextView) header.findViewById(R.id.title)).getText().toString());
        String html = shadowOf((WebView) header.findViewById(R.id.newsContent)).getLastLoadDataWithBaseURL().data;
        assertTrue(html.startsWith("全天开放"));
        assertTrue(html.contains(StubServers.woke().apiUrl() + p.images.get(0)));
        assertEquals(1, p.pageView);

        header.findViewById(R.id.support).performClick();
        waitForToast("点赞成功");
        assertEquals("1", ((TextView) header.findViewById(R.id.supportNum)).getText().toString());
        assertTrue(news().likes(p).contains(user.id));
        click(d, R.id.fav);
        waitForToast("收藏成功");
        assertTrue(news().favourites(user).contains(p.id));
        click(d, R.id.share);
        Intent share = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        String text = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The chooser wraps the real send intent, so the text is read from its EXTRA_INTENT: the
        // content, then the app tag, ending in newsId= and the post id.
        assertTrue(text.startsWith("全天开放 - [蜗壳APP]") && text.endsWith("newsId=" + p.id));
        click(d, R.id.feedback);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.report5).performClick();
        waitForToast("举报成功");
        assertEquals(4, news().reports(p).get(0).type);

        // Who liked it.
        header.findViewById(R.id.view).performClick();
        // The header's view button opens the likers list as a fragment in the container. Its one
        // row is the signed-in user, who liked the post above.
        android.support.v4.app.FragmentManager fm = d.getSupportFragmentManager();
        waitUntil("the likers", () -> fm.findFragmentById(R.id.container) instanceof FragmentSupportUsers
                && fm.findFragmentById(R.id.container).getView() != null);
        RecyclerView users = fm.findFragmentById(R.id.container).getView().findViewById(R.id.users);
        waitUntil("one liker", () -> users.getAdapter() != null && users.getAdapter().getItemCount() == 1);
        assertEquals(NAME, ((TextView) row(users, 0).findViewById(R.id.name)).getText().toString());
    }

    /**
     * Row 0 of the list is the post header, so one existing reply gives two rows. A plain reply
     * goes to the post's creator. Tapping a reply's reply button fills the box with 回复 小王 :. Sent
     * with that prefix, only the text after it is stored, with rootId set to the tapped reply and
     * toId and toName to its author.
     */
    @Test
    public void detailRepliesAtSomeoneAndWithdraws() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        Accounts.Account third = StubServers.accounts().create("third", "secret3", "13800000003");
        third.nickName = "小王";
        WokeNews.Post p = news().news(other(), "图书馆开放", "全天开放", campus);
        WokeNews.Reply hers = news().reply(third, p, "同意");
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        RecyclerView rv = d.findViewById(R.id.replies);
        waitUntil("the reply", () -> rv.getAdapter().getItemCount() == 2);

        send(d, "我也想去");
        waitUntil("two replies", () -> rv.getAdapter().getItemCount() == 3);
        WokeNews.Reply mine = news().replies(p).get(1);
        assertEquals("我也想去", mine.content);
        assertEquals(other().id, mine.toId);

        // @ the third user under her reply, then a plain reply goes to the post's creator again.
        replyRow(rv, R.id.reply, "同意").findViewById(R.id.reply).performClick();
        assertEquals("回复 小王 :", input(d).getText().toString());
        send(d, "回复 小王 :几点");
        WokeNews.Reply at = news().replies(p).get(2);
        assertEquals(hers.id, at.rootId);
        assertEquals(third.id, at.toId);
        assertEquals("小王", at.toName);
        assertEquals("几点", at.content);
        // Her thread preview shows the replier's name, a full-width colon and the text.
        waitUntil("the thread preview", () -> ((TextView) replyRow(rv, R.id.reply, "同意").findViewById(R.id.floorReply))
                .getText().toString().equals(NAME + "：几点"));
        send(d, "好的");
        assertEquals(other().id, news().replies(p).get(3).toId);

        // An emoji from the panel goes into the box.
        click(d, R.id.tv_emoji);
        RecyclerView emoji = d.findViewById(R.id.rv_emoji);
        assertEquals(View.VISIBLE, emoji.getVisibility());
        row(emoji, 0).findViewById(R.id.tv_emoji).performClick();
        // Code point 128512 lies above the basic plane, so Character.toChars gives a surrogate
        // pair and the box holds that two-char string.
        assertEquals(new String(Character.toChars(128512)), input(d).getText().toString());

        // Withdraw my first reply.
        waitUntil("three replies", () -> rv.getAdapter().getItemCount() == 4);
        // The @-reply shows only in her thread preview, so after 好的 the four rows are the header,
        // 同意, 我也想去 and 好的. Withdrawing 我也想去 leaves three.
        replyRow(rv, R.id.reply, "我也想去").findViewById(R.id.del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定撤回该条回复吗？", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitForToast("撤回成功");
        assertTrue(mine.deleted);
        waitUntil("the reply gone", () -> rv.getAdapter().getItemCount() == 3);
    }

    /**
     * Level 3 may reply anonymously. With the category's showNickname at 0, the anonymous reply is
     * flagged on the server and its name reads 匿名.
     */
    @Test
    public void detailAnonymousReplyShowsNoNameWhereNicknamesAreHidden() throws Exception {
        completeProfile(3);
        WokeCategories.Cat campus = cats().category("校园", 1);
        campus.showNickname = 0;
        cats().choose(user, campus);
        news().news(other(), "图书馆开放", "全天开放", campus);
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        RecyclerView rv = d.findViewById(R.id.replies);
        ((android.widget.CheckBox) d.findViewById(R.id.hidden)).setChecked(true);
        send(d, "我也想去");
        assertTrue(news().lastReply().anonymous);
        waitUntil("my reply", () -> rv.getAdapter().getItemCount() == 2);
        assertEquals("匿名", ((TextView) replyRow(rv, R.id.reply, "我也想去").findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void detailPictureOpensFullScreenAndIsSaved() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        WokeNews.Post p = news().news(other(), "晚霞", "", campus);
        news().image(p, png(0xffff8800, 8, 8));
        mountStorage();
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        WebView web = row(d.findViewById(R.id.replies), 0).findViewById(R.id.newsContent);
        // The page's script hands the tapped picture's address to the app.
        Object bridge = shadowOf(web).getJavascriptInterface("imagelistner");
        // The test holds the bridge only as an Object, so openImage is called by reflection with
        // the same address the page's script would pass.
        bridge.getClass().getMethod("openImage", String.class).invoke(bridge, StubServers.woke().apiUrl() + p.images.get(0));
        android.support.v4.app.FragmentManager fm = d.getSupportFragmentManager();
        waitUntil("the picture", () -> fm.findFragmentById(R.id.container) instanceof FragmentShowImg
                && fm.findFragmentById(R.id.container).getView() != null);
        ImageView big = fm.findFragmentById(R.id.container).getView().findViewById(R.id.bigImg);
        waitUntil("the picture loaded", () -> big.getDrawable() instanceof BitmapDrawable);
        // A width of 8 matches the 8x8 PNG the server holds, so the full-size view shows that same
        // picture.
        assertEquals(8, ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth());
        // A long press: the finger stays down.
        long t = SystemClock.uptimeMillis();
        // A down event, one second of clock and an up at the same point make a long press, and the
        // save prompt must follow. Pressing yes writes exactly one file into the Woke folder of
        // external storage.
        big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        idleFor(1000);
        big.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 20, 20, 0));
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否保存图片", shadowOf(save).getMessage().toString());
        press(save, AlertDialog.BUTTON_POSITIVE);
        waitForToast("保存成功，可前往相册查看");
        java.io.File[] saved = new java.io.File(Environment.getExternalStorageDirectory(), "Woke").listFiles();
        assertEquals(1, saved.length);
    }

    // ------------------------------------------------------------------ replies

    /** A post by other with a reply by a third user, her thread with other's @-reply, and a reply by other. */
    private WokeNews.Post threadedPost() {
        // The server stores the replies in this order: index 0 her 同意, index 1 the other user's
        // @-reply in her thread, index 2 the other user's 不错. The tests below index the server's
        // reply list by these positions.
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        Accounts.Account third = StubServers.accounts().create("third", "secret3", "13800000003");
        third.nickName = "小王";
        WokeNews.Post p = news().news(other(), "图书馆开放", "全天开放", campus);
        WokeNews.Reply hers = news().reply(third, p, "同意");
        news().reply(other(), hers, third, "几点");
        news().reply(other(), p, "不错");
        return p;
    }

    /** Withdraws the user's reply shown in that row of the list. */
    private static void withdraw(RecyclerView rv, int textId, String text) {
        // Only the positive button of the confirm dialog withdraws. The toast wait shows that the
        // server has answered.
        replyRow(rv, textId, text).findViewById(R.id.del).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitForToast("撤回成功");
    }

    /**
     * This list has no post header, so three replies give three rows and the toolbar reads 3条回复. A
     * plain reply has rootId 0. Tapping a reply's text fills the @ prefix, and the @-reply is
     * rooted at that reply and addressed to its author.
     */
    @Test
    public void allRepliesOfAPost() throws Exception {
        WokeNews.Post p = threadedPost();
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        click(d, R.id.replyPage);
        WokeReplyActivity all = next(d, WokeReplyActivity.class);
        RecyclerView rv = all.findViewById(R.id.replies);
        waitUntil("the replies", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 3);
        assertEquals("3条回复", toolbarText(all, R.id.reply_count).getText().toString());
        replyRow(rv, R.id.replyContent, "回复 小王 :几点");

        send(all, "路过");
        WokeNews.Reply mine = news().lastReply();
        assertEquals(0, mine.rootId);
        waitUntil("four replies", () -> "4条回复".equals(toolbarText(all, R.id.reply_count).getText().toString()));
        replyRow(rv, R.id.replyContent, "同意").findViewById(R.id.replyContent).performClick();
        assertEquals("回复 小王 :", input(all).getText().toString());
        send(all, "回复 小王 :我也去");
        WokeNews.Reply at = news().lastReply();
        assertEquals(news().replies(p).get(0).id, at.rootId);
        assertEquals(StubServers.accounts().byName("third").id, at.toId);
        assertEquals("我也去", at.content);

        waitUntil("five replies", () -> rv.getAdapter().getItemCount() == 5);
        // 不错 is index 2 in the server's list, so that is where its like shows.
        TextView likes = replyRow(rv, R.id.replyContent, "不错").findViewById(R.id.fave);
        likes.performClick();
        waitForToast("点赞成功");
        assertEquals("1", likes.getText().toString());
        assertTrue(news().replies(p).get(2).likes.contains(user.id));
        withdraw(rv, R.id.replyContent, "路过");
        assertTrue(mine.deleted);
    }

    /**
     * The thread screen shows her reply in its toolbar and one sub-reply. A plain reply there goes
     * to her, rooted at her reply. Tapping the other user's sub-reply addresses the next one to
     * that user, 小李, and it is still rooted at her reply.
     */
    @Test
    public void oneReplyWithItsSubReplies() throws Exception {
        WokeNews.Post p = threadedPost();
        WokeNews.Reply hers = news().replies(p).get(0);
        WokeNewsDetailActivity d = openFirstNews(openWoke());
        RecyclerView replies = d.findViewById(R.id.replies);
        waitUntil("the replies", () -> replies.getAdapter().getItemCount() == 3);
        replyRow(replies, R.id.reply, "同意").findViewById(R.id.more).performClick();
        WokeReplyTalkActivity talk = next(d, WokeReplyTalkActivity.class);
        waitUntil("the reply", () -> "同意".equals(toolbarText(talk, R.id.replyContent).getText().toString()));
        assertEquals("小王", toolbarText(talk, R.id.name).getText().toString());
        RecyclerView rv = talk.findViewById(R.id.replies);
        waitUntil("its sub-reply", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1);

        // A reply in the thread goes to the thread's author; an @ to the one tapped.
        send(talk, "我也去");
        assertEquals(hers.id, news().lastReply().rootId);
        assertEquals(hers.creator.id, news().lastReply().toId);
        waitUntil("two sub-replies", () -> rv.getAdapter().getItemCount() == 2);
        replyRow(rv, R.id.replyContent, "回复 小王 :几点").findViewById(R.id.replyContent).performClick();
        send(talk, "回复 小李 :谢谢");
        WokeNews.Reply at = news().lastReply();
        assertEquals(other().id, at.toId);
        assertEquals(hers.id, at.rootId);

        waitUntil("three sub-replies", () -> rv.getAdapter().getItemCount() == 3);
        TextView likes = replyRow(rv, R.id.replyContent, "回复 小王 :几点").findViewById(R.id.fave);
        likes.performClick();
        waitForToast("点赞成功");
        assertTrue(news().replies(p).get(1).likes.contains(user.id));
        // The first reply sent in the thread is stored at index 3. It shows as 回复 小王 :我也去 because
        // it was addressed to her.
        withdraw(rv, R.id.replyContent, "回复 小王 :我也去");
        assertTrue(news().replies(p).get(3).deleted);
    }

    // ------------------------------------------------------------------ publishing

    /** Taps the publish button of the toolbar and then that entry of its menu. */
    private static void publishMenu(WokeActivity woke, int entry) {
        // The toolbar button opens a popup window. The entry is found in the latest popup's
        // content and clicked, and idling runs what the click posted.
        click(woke, R.id.publish_item);
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(entry).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands back the picture a crop app would write for the publish screen. */
    private static void cropResult(WokePublishSubmitActivity submit, int color) throws Exception {
        // The crop request must be the next activity started for a result. The PNG bytes are
        // written to small.jpg in the external storage root before the OK result is delivered.
        ShadowActivity.IntentForResult crop = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(
                new java.io.File(Environment.getExternalStorageDirectory(), "small.jpg"))) {
            out.write(png(color, 8, 8));
        }
        shadowOf(submit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent());
    }

    /**
     * profile incomplete: completeProfile is not called, so each of the three publish entries
     * shows the new-user dialog and starts nothing.
     */
    @Test
    public void publishingNeedsACompleteProfile() throws Exception {
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        for (int entry : new int[]{R.id.new_post, R.id.republish, R.id.post_conversation}) {
            publishMenu(woke, entry);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("新用户的初始积分为0"));
            assertEquals(null, shadowOf(woke).getNextStartedActivity());
        }
    }

    /**
     * Level 1 is refused news posts and reposts with a dialog, while the talk entry still opens
     * the talk publishing screen.
     */
    @Test
    public void levelOneUsersPublishOnlyTalk() throws Exception {
        completeProfile(1);
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        for (int entry : new int[]{R.id.new_post, R.id.republish}) {
            publishMenu(woke, entry);
            assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Level1用户不能发布资讯"));
            assertEquals(null, shadowOf(woke).getNextStartedActivity());
        }
        publishMenu(woke, R.id.post_conversation);
        assertEquals(WokePublishConversationActivity.class.getName(), shadowOf(woke).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bannedUsersDoNotPublish() throws Exception {
        completeProfile(2);
        // The ban ends 36 hours from now, and the toast must read 禁言2天, so the remaining day and a
        // half is shown as two days.
        user.forbiddenTime = System.currentTimeMillis() / 1000 + 36 * 3600;
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        publishMenu(woke, R.id.new_post);
        assertTrue(ShadowToast.showedToast("因违规积分扣除至0以下，禁言2天"));
        assertEquals(null, shadowOf(woke).getNextStartedActivity());
    }

    /**
     * A news post goes through a first screen for title, text and pictures and a second for
     * categories. The test then checks each stored field and that a pull shows the post on top of
     * the feed.
     */
    @Test
    public void newsPostInStepsWithPicturesAppearsInTheFeed() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        WokeCategories.Cat exam = cats().category("考试", 0);
        cats().choose(user, campus, exam);
        mountStorage();
        WokeActivity woke = openWoke();
        waitForRows(list(feed(woke, 1)), 0);
        publishMenu(woke, R.id.new_post);
        WokePublishSubmitActivity submit = next(woke, WokePublishSubmitActivity.class);
        // A first draft of the title, then all of it selected and the corrected one pasted over it.
        String title = "二手书转让：高等数学上下册、线性代数、概率论与数理统计教材，九成新，价格可议，欢迎联系";
        // The title is typed with one wrong character first. selectAll plus the paste menu action
        // replaces it with the clipboard text, so the field must end up equal to the clipboard
        // title.
        type(submit, R.id.edit_title, title.replace("教材", "教才"));
        ((ClipboardManager) submit.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("title", title));
        android.widget.EditText titleField = submit.findViewById(R.id.edit_title);
        titleField.selectAll();
        titleField.onTextContextMenuItem(android.R.id.paste);
        assertEquals(title, titleField.getText().toString());
        type(submit, R.id.edit_content, "高数 教材");
        GridView grid = submit.findViewById(R.id.gridView);

        // A picture from the gallery, then one from the camera, each through the crop app.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Each tap on grid cell 0 opens the source chooser. The gallery gives ACTION_PICK with a
        // content URI, the camera gives ACTION_IMAGE_CAPTURE with no data, and each then goes
        // through cropResult. Two pictures give a grid count of three, so the grid keeps one cell
        // beyond the pictures.
        Dialog chooser = ShadowDialog.getLatestDialog();
        chooser.findViewById(R.id.btn_gallery).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        shadowOf(submit).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        cropResult(submit, 0xff0000ff);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(submit).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(submit).receiveResult(camera.intent, Activity.RESULT_OK, null);
        cropResult(submit, 0xffff0000);
        assertEquals(3, grid.getAdapter().getCount());

        click(submit, R.id.next);
        // The phone is turned on the second step: the screen is made anew.
        WokePostActivity post = org.robolectric.Robolectric.buildActivity(WokePostActivity.class,
                shadowOf(submit).getNextStartedActivity()).setup().recreate().get();
        // The second step is built from the started intent and then recreated, so the title must
        // survive into the toolbar of the new screen. The type list holds a single entry although
        // two categories were chosen.
        RecyclerView types = post.findViewById(R.id.type_list);
        waitUntil("the categories", () -> types.getAdapter() != null && types.getAdapter().getItemCount() == 1);
        assertEquals(title, toolbarText(post, R.id.news_title).getText().toString());
        row(types, 0).performClick();
        row(post.findViewById(R.id.tag_list), 0).performClick();
        click(post, R.id.submit);
        waitForToast("发布成功");
        assertTrue(post.isFinishing() && submit.isFinishing());
        WokeNews.Post made = news().lastPost();
        assertEquals(title, made.title);
        // A space in the content is stored as &nbsp;, and the categories come back in the order
        // exam, then campus.
        assertEquals("高数&nbsp;教材", made.content);
        assertEquals(java.util.Arrays.asList(exam, campus), made.categories);
        assertEquals(2, made.images.size());
        assertEquals(user.id, made.creator.id);

        pullDown(feed(woke, 1));
        waitForRows(list(feed(woke, 1)), 1);
        assertEquals(title, rows(list(feed(woke, 1))).get(0));
    }

    /**
     * The stub serves a page whose title contains a space. An ftp address is refused with a toast.
     * The repost takes the title without the space, the body's inner HTML as content and the
     * server's host as source. Submitting with no category chosen is refused first.
     */
    @Test
    public void repostOfAWebPage() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        String url = news().webPage("notice.html",
                "<html><head><title>校园 通知</title></head><body><p>明天停水</p></body></html>");
        WokeActivity woke = openWoke();
        publishMenu(woke, R.id.republish);
        WokeRepublishActivity repost = next(woke, WokeRepublishActivity.class);
        type(repost, R.id.edit_url, "ftp://example");
        click(repost, R.id.next);
        waitForToast("请输入http或https开头的完整url");
        type(repost, R.id.edit_url, url);
        click(repost, R.id.next);
        waitForToast("获取远程网页成功");
        assertEquals("校园通知", toolbarText(repost, R.id.edit_title).getText().toString());
        click(repost, R.id.next);
        WokePostActivity post = next(repost, WokePostActivity.class);
        RecyclerView types = post.findViewById(R.id.type_list);
        waitUntil("the categories", () -> types.getAdapter() != null && types.getAdapter().getItemCount() == 1);
        click(post, R.id.submit);
        waitForToast("请至少选择一项分类");
        row(types, 0).performClick();
        click(post, R.id.submit);
        waitForToast("发布成功");
        WokeNews.Post made = news().lastPost();
        assertEquals("校园通知", made.title);
        assertEquals("<p>明天停水</p>", made.content);
        assertEquals("127.0.0.1", made.source);
    }

    /**
     * The talk screen refuses empty content, and at level 2 it refuses the anonymous checkbox with
     * a Level3 toast. The saved post is a talk post by a named author. Its &nbsp; comes back in
     * the feed as U+00A0, the character that entity stands for.
     */
    @Test
    public void talkPostAppearsInTheTalkFeed() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        WokeActivity woke = openWoke();
        click(woke, R.id.publish);
        RecyclerView rv = list(feed(woke, 2));
        waitForRows(rv, 0);
        click(woke, R.id.publish_item);
        WokePublishConversationActivity talk = next(woke, WokePublishConversationActivity.class);
        click(talk, R.id.submit);
        waitForToast("内容不可为空");
        ((android.widget.CheckBox) talk.findViewById(R.id.hidden)).setChecked(true);
        waitForToast("Level3用户才可以匿名发布！");
        type(talk, R.id.edit_content, "今晚 看电影");
        click(talk, R.id.submit);
        waitForToast("发布成功");
        WokeNews.Post made = news().lastPost();
        assertEquals(1, made.isTalking);
        assertEquals(0, made.creatorType);
        assertEquals("今晚&nbsp;看电影", made.content);
        pullDown(feed(woke, 2));
        waitForRows(rv, 1);
        assertEquals("今晚\u00a0看电影", rows(rv).get(0));
    }

    // ------------------------------------------------------------------ my posts

    @Test
    public void myPostsListsAndDeletes() throws Exception {
        // The list shows only the user's own posts, newest first. Delete buttons stay hidden until
        // the edit button is pressed, after which it reads 完成. Deleting after the confirm leaves
        // one row.
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        WokeNews.Post mine = news().news(user, "寻物启事", "丢了一把伞", campus);
        news().talk(user, "好困");
        news().talk(other(), "别人的");
        WokeActivity woke = openWoke();
        ((NavigationView) woke.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.line_menu_myPub, 0);
        WokePublishActivity my = next(woke, WokePublishActivity.class);
        RecyclerView rv = my.findViewById(R.id.newsList);
        waitForRows(rv, 2);
        assertEquals(java.util.Arrays.asList("好困", "寻物启事"), rows(rv));
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.del).getVisibility());
        click(my, R.id.next);
        assertEquals("完成", toolbarText(my, R.id.next).getText().toString());
        row(rv, 1).findViewById(R.id.del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确认删除么？", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitForToast("删除成功");
        assertTrue(mine.deleted);
        assertEquals(java.util.Collections.singletonList("好困"), rows(rv));
    }

    /**
     * The post is flagged deleted after the feed has shown it, so opening it gets the server's
     * deleted message. The detail and home screens both finish, and a new home screen is started.
     */
    @Test
    public void aPostDeletedMeanwhileTakesTheUserBackHome() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        WokeNews.Post p = news().news(other(), "临时通知", "", campus);
        WokeActivity woke = openWoke();
        RecyclerView rv = list(feed(woke, 1));
        waitForRows(rv, 1);
        p.deleted = true;
        row(rv, 0).findViewById(R.id.article).performClick();
        WokeNewsDetailActivity d = next(woke, WokeNewsDetailActivity.class);
        waitUntil("the server's message", () -> ShadowToast.showedToast("该信息已被删除"));
        assertTrue(d.isFinishing());
        assertTrue(woke.isFinishing());
        assertEquals(WokeActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * The social map screen is built directly. Here the post screen's submit reads 下一步 and starts
     * the place screen for a result. That screen is built by hand, so its result code is handed
     * back to the post screen at the end, which then finishes together with the submit screen.
     */
    @Test
    public void activityPostGoesOnToItsPlaceAndIsCreated() throws Exception {
        completeProfile(2);
        WokeCategories.Cat campus = cats().category("校园", 1);
        cats().choose(user, campus);
        openWoke();
        // The social map and its activity tab (their way in belongs to the social part).
        SocialHomeActivity help = org.robolectric.Robolectric.buildActivity(SocialHomeActivity.class).setup().get();
        click(help, R.id.activity);
        SocialHomeActivityActivity map = next(help, SocialHomeActivityActivity.class);
        click(map, R.id.publish);
        WokePublishSubmitActivity submit = next(map, WokePublishSubmitActivity.class);
        type(submit, R.id.edit_title, "周六爬山");
        click(submit, R.id.next);
        WokePostActivity post = next(submit, WokePostActivity.class);
        assertEquals("下一步", toolbarText(post, R.id.submit).getText().toString());
        RecyclerView types = post.findViewById(R.id.type_list);
        waitUntil("the categories", () -> types.getAdapter() != null && types.getAdapter().getItemCount() == 1);
        row(types, 0).performClick();
        click(post, R.id.submit);
        ShadowActivity.IntentForResult place = shadowOf(post).getNextStartedActivityForResult();
        SocialPostActivityActivity where = org.robolectric.Robolectric.buildActivity(SocialPostActivityActivity.class, place.intent).setup().get();
        // A long press on the map picks the place.
        View mapView = where.findViewById(R.id.map);
        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        idleFor(1000);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(((android.widget.RadioButton) where.findViewById(R.id.choose_self)).isChecked());
        click(where, R.id.submit);
        waitForToast("发布成功");
        WokeNews.Post made = news().lastPost();
        assertEquals("周六爬山", made.title);
        assertEquals(java.util.Collections.singletonList(campus), made.categories);
        assertTrue(made.latitude != 0 && made.longitude != 0);
        // Sent as the labels show it: three days from now, at 18:00.
        String end = ((TextView) where.findViewById(R.id.end_date)).getText() + " " + ((TextView) where.findViewById(R.id.end_time)).getText();
        // The two end labels are joined and parsed with this pattern, so the time label must carry
        // seconds. The deadline is in seconds and must equal the parsed time and fall between two
        // and four days ahead.
        assertEquals(new java.text.SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss").parse(end).getTime() / 1000, made.deadline);
        long now = System.currentTimeMillis() / 1000;
        assertTrue(made.deadline > now + 2 * 86400 && made.deadline < now + 4 * 86400);
        assertTrue(where.isFinishing());
        shadowOf(post).receiveResult(place.intent, shadowOf(where).getResultCode(), null);
        assertTrue(post.isFinishing() && submit.isFinishing());
    }

    /**
     * GPS is turned off before the screen is built, so the prompt appears during setup. Pressing
     * its positive button must leave the screen open.
     */
    @Test
    public void activityPlaceScreenOpensWithGpsOff() throws Exception {
        completeProfile(2);
        cats().choose(user, cats().category("校园", 1));
        openWoke();
        shadowOf((android.location.LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        SocialPostActivityActivity where = org.robolectric.Robolectric.buildActivity(SocialPostActivityActivity.class).setup().get();
        press(alert("请打开GPS显示您的位置"), AlertDialog.BUTTON_POSITIVE);
        assertFalse(where.isFinishing());
    }
}
