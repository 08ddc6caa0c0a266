/*
 * The tests seed the stub servers' category, news and reply areas directly, then drive the app
 * from sign-in to the woke home and into one screen, mostly through its drawer. given() prepares
 * the user so openWoke() reaches the feed tabs. Rows of each RecyclerView are read back through
 * posts(), names() and text(), and every test checks both what the screen shows and what the stub
 * stored. Clicks that post work are followed by a main-looper idle or a wait on rows, toasts or a
 * condition before anything is asserted.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvatro.com.classnote.woke.FragmentHome;
import com.velvatro.com.classnote.woke.FragmentUserView;
import com.velvatro.com.classnote.woke.SocialAskHelpActivity;
import com.velvatro.com.classnote.woke.SocialHomeActivity;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokeFavActivity;
import com.velvatro.com.classnote.woke.WokeFavSetActivity;
import com.velvatro.com.classnote.woke.WokeModuleActivity;
import com.velvatro.com.classnote.woke.WokeSearchActivity;
import com.velvatro.com.classnote.woke.WokeMyReplyActivity;
import com.velvatro.com.classnote.woke.WokeTenHotActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.Accounts;
import stubserver.StubServers;
import stubserver.WokeCategories;
import stubserver.WokeMore;
import stubserver.WokeNews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The lists around the woke home: my favourites, preferences, one module's posts, today's ten
 * hottest, search, replies to me and a user's card, each from the launcher against the stub servers.
 */
public class WokeMoreTest extends AppTest {

    /**
     * Shorthand for the stub's category area, which the tests both seed and read back after the
     * app has saved.
     */
    private static WokeCategories cats() {
        return StubServers.area(WokeCategories.class);
    }

    /**
     * Shorthand for the stub's news area; the favourites test also locks on it to hold the stub's
     * answers.
     */
    private static WokeNews news() {
        return StubServers.area(WokeNews.class);
    }

    /** A user with a complete profile who has chosen a category: the woke home opens on its tabs. */
    private void given() {
        // Without a chosen category, the woke home asks for preferences first;
        // firstPreferencesCannotBeLeftWithoutAChoice shows this by clearing the choice made here.
        user.email = "s@example.com";
        user.sign = "读书";
        user.sex = "男";
        user.level = 2;
        cats().choose(user, cats().category("校园", 1));
    }

    /** Signs in, taps 校园资讯 in the home screen's bottom bar and waits for the feed tabs. */
    private WokeActivity openWoke() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        // A tab count above zero shows the feed tabs were built from the user's categories.
        waitUntil("the tabs", () -> ((TabLayout) woke.findViewById(R.id.tab)).getTabCount() > 0);
        // The feeds shown first load (and toast what they found) before the user goes on.
        waitForProgressGone("the feeds");
        return woke;
    }

    /** Opens a screen from the woke home's drawer. */
    private static <T extends Activity> T drawer(WokeActivity woke, int item, Class<T> screen) {
        ((NavigationView) woke.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        // Returns the activity the drawer item started, typed as the caller expects.
        return next(woke, screen);
    }

    private static String text(View row, int id) {
        // A view at that id that is not a TextView fails the test with a ClassCastException.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What each row of a post list shows: a news post's title or a talk post's text. */
    private static List<String> posts(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        // Goes by the adapter's count; a row is a news post when its line_news block is visible,
        // and its article text is read, otherwise its co_content text.
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            boolean news = v.findViewById(R.id.line_news).getVisibility() == View.VISIBLE;
            texts.add(text(v, news ? R.id.article : R.id.co_content));
        }
        return texts;
    }

    /** Presses a button of an android.app dialog. */
    private static void press(AlertDialog dialog, int which) {
        // which is one of AlertDialog's BUTTON_ constants; idling afterwards runs whatever the
        // click posted to the main thread.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static FragmentUserView card(FragmentActivity a) {
        // Waiting on the news_count text as well keeps callers from reading a card whose counts
        // are not yet filled.
        waitUntil("the user card", () -> a.getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentUserView
                && ((TextView) a.getSupportFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.news_count)).getText().length() > 0);
        return (FragmentUserView) a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The list of the replies tab of that type (2 all, 0 @me, 1 mine). */
    private static RecyclerView tab(WokeMyReplyActivity a, int type) {
        // Fragments without a "type" argument read as -1 and never match; if no tab matches, the
        // AssertionError fails the test.
        for (android.support.v4.app.Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (f.getArguments() != null && f.getArguments().getInt("type", -1) == type) return f.getView().findViewById(R.id.replies);
        }
        throw new AssertionError("no tab of type " + type);
    }

    // ---------------------------------------------------------------- 1. my favourites

    @Test
    public void favouritesListLikesAndDeletesInEditMode() throws Exception {
        given();
        WokeNews.Post library = news().news(other(), "图书馆闭馆", "周日闭馆");
        WokeNews.Post hike = news().talk(other(), "周末去爬山");
        news().favourite(user, library);
        news().favourite(user, hike);
        WokeActivity woke = openWoke();
        WokeFavActivity fav;
        // 编辑 tapped twice before the list has come only turns its label (the stub's news area
        // answers no request while it is held).
        synchronized (news()) {
            fav = drawer(woke, R.id.line_menu_myFav, WokeFavActivity.class);
            click(fav, R.id.next);
            assertEquals("完成", text(fav.getWindow().getDecorView(), R.id.next));
            click(fav, R.id.next);
            assertEquals("编辑", text(fav.getWindow().getDecorView(), R.id.next));
        }
        // Once the lock is released the held request is answered; the label is back at 编辑, so the
        // list arrives in normal mode.
        RecyclerView rv = fav.findViewById(R.id.newsList);
        waitForRows(rv, 2);
        // hike comes first: it was created and favourited after library.
        assertEquals(Arrays.asList("周末去爬山", "图书馆闭馆"), posts(rv));

        // Liking row 0, which is hike, raises its count from 0 to 1 and the stub records the
        // user's id.
        TextView likes = row(rv, 0).findViewById(R.id.co_support_count);
        likes.performClick();
        waitForToast("点赞成功");
        assertEquals("1", likes.getText().toString());
        assertTrue(news().likes(hike).contains(user.id));

        // Delete controls stay hidden until 编辑 turns to 完成.
        assertEquals(View.GONE, row(rv, 1).findViewById(R.id.del).getVisibility());
        click(fav, R.id.next);
        assertEquals("完成", text(fav.getWindow().getDecorView(), R.id.next));
        // Deleting row 1 removes library, leaving one row on screen and one favourite in the stub.
        row(rv, 1).findViewById(R.id.del).performClick();
        waitForToast("删除成功");
        waitForRows(rv, 1);
        assertEquals(Arrays.asList("周末去爬山"), posts(rv));
        assertEquals(1, news().favourites(user).size());
        // Removed meanwhile elsewhere: the server's refusal is shown and the row stays.
        news().unfavourite(user, hike);
        row(rv, 0).findViewById(R.id.delete).performClick();
        waitForToast("未收藏该信息");
        assertEquals(1, rv.getAdapter().getItemCount());
        click(fav, R.id.next);
        assertEquals("编辑", text(fav.getWindow().getDecorView(), R.id.next));
        // Leaving edit mode hides the delete control again.
        assertEquals(View.GONE, row(rv, 0).findViewById(R.id.delete).getVisibility());
    }

    // ---------------------------------------------------------------- 2. preferences

    /** The text of each row of a list of tags (rows are TextViews) or push switches. */
    private static List<String> names(RecyclerView rv) {
        // Tag rows are bare TextViews; push-switch rows are layouts whose name sits in their tag
        // child.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            names.add(v instanceof TextView ? ((TextView) v).getText().toString() : text(v, R.id.tag));
        }
        return names;
    }

    private static View named(RecyclerView rv, String name) {
        // Callers only pass names already shown; an absent name would give index -1.
        return row(rv, names(rv).indexOf(name));
    }

    private static List<String> tabs(WokeActivity woke) {
        TabLayout tab = woke.findViewById(R.id.tab);
        List<String> titles = new ArrayList<>();
        // Tab titles are read from each tab's custom view, not from the tab's own text.
        for (int i = 0; i < tab.getTabCount(); i++) titles.add(text(tab.getTabAt(i).getCustomView(), R.id.tv_tab_title));
        return titles;
    }

    private static WokeFavSetActivity loaded(WokeFavSetActivity set) {
        RecyclerView types = set.findViewById(R.id.categoryList);
        RecyclerView tags = set.findViewById(R.id.classList);
        // Both lists get adapters only once the preferences have loaded, so callers read them
        // after this wait.
        waitUntil("the preferences", () -> types.getAdapter() != null && tags.getAdapter() != null);
        return set;
    }

    @Test
    public void preferencesShowTheChoicesAndSaveThemWithATemporaryCategory() throws Exception {
        given();
        WokeCategories.Cat campus = cats().byName("校园");
        // The description is given as HTML; the screen shows its text, trimmed in the check below.
        WokeCategories.Cat sport = cats().category("体育", 1, "<p>运动会与比赛</p>");
        List<WokeCategories.Cat> tags = new ArrayList<>();
        // Seven plain tags, 标签1 to 标签7, created in that order.
        for (int i = 1; i <= 7; i++) tags.add(cats().category("标签" + i, 0));
        WokeCategories.Cat exam = cats().temporaryCategory("考研交流", 1);
        // The user keeps 校园 and 标签5 (index 4).
        cats().choose(user, campus, tags.get(4));
        // These two values must show as cb1 checked and cb2 unchecked.
        user.optimizePreference = 1;
        user.receiveHotNews = 0;
        WokeFavSetActivity set = loaded(drawer(openWoke(), R.id.line_menu_myLove, WokeFavSetActivity.class));
        CheckBox cb1 = set.findViewById(R.id.cb1);
        CheckBox cb2 = set.findViewById(R.id.cb2);
        assertTrue(cb1.isChecked());
        assertFalse(cb2.isChecked());
        RecyclerView types = set.findViewById(R.id.categoryList);
        RecyclerView tagList = set.findViewById(R.id.classList);
        RecyclerView push = set.findViewById(R.id.check_list);
        // One push switch per chosen type, only 校园 here, and it starts on.
        assertEquals(Arrays.asList("校园"), names(push));
        assertTrue(((SwitchCompat) row(push, 0).findViewById(R.id.push_setting)).isChecked());
        // The chosen 标签5 leads and the rest follow in order, with 更多 in the seventh slot; tapping
        // 更多 puts 标签7 there, which is then chosen.
        assertEquals(Arrays.asList("标签5", "标签1", "标签2", "标签3", "标签4", "标签6", "更多"), names(tagList));
        named(tagList, "更多").performClick();
        assertEquals(Arrays.asList("标签5", "标签1", "标签2", "标签3", "标签4", "标签6", "标签7"), names(tagList));
        named(tagList, "标签7").performClick();
        // 其他 follows the two normal types; the temporary category is not listed among them.
        assertEquals(Arrays.asList("校园", "体育", "其他"), names(types));

        // A type shows its description and gets a push switch, off until the user turns it on.
        named(types, "体育").performClick();
        TextView desc = set.findViewById(R.id.categoryDesc);
        assertEquals(View.VISIBLE, desc.getVisibility());
        assertEquals("运动会与比赛", desc.getText().toString().trim());
        // Choosing 体育 adds a second switch; the click below turns row 0, the 校园 switch, off, as
        // pushOn checks later.
        waitUntil("two switches", () -> push.getAdapter().getItemCount() == 2);
        row(push, 0).findViewById(R.id.push_setting).performClick();

        // 其他: a temporary category searched by name and kept.
        named(types, "其他").performClick();
        // Idling lets the search fragment attach to the container before its views are read.
        shadowOf(Looper.getMainLooper()).idle();
        View search = set.getSupportFragmentManager().findFragmentById(R.id.container).getView();
        ((TextView) search.findViewById(R.id.edit_search)).setText("考研");
        search.findViewById(R.id.img_search_confirm).performClick();
        RecyclerView found = search.findViewById(R.id.kind_list);
        waitForRows(found, 1);
        // Each result shows its name followed by a count in brackets, 0 here.
        assertEquals("考研交流(0)", names(found).get(0));
        row(found, 0).performClick();
        // Confirming closes the fragment, leaving the container empty, and 其他 turns white as the
        // chosen type.
        search.findViewById(R.id.next).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, set.getSupportFragmentManager().findFragmentById(R.id.container));
        assertEquals(Color.WHITE, ((TextView) named(types, "其他")).getCurrentTextColor());

        // Each click flips its box: cb1 off gives optimizePreference 0, cb2 on gives
        // receiveHotNews 1.
        cb1.performClick();
        cb2.performClick();
        click(set, R.id.submit);
        waitForToast("保存成功");
        WokeActivity woke = next(set, WokeActivity.class);
        // Sorting by id makes the check independent of the order in which the stub returns the
        // choices.
        assertEquals(Arrays.asList(campus, sport, tags.get(4), tags.get(6), exam), sorted(cats().chosen(user)));
        assertFalse(cats().pushOn(user, campus));
        assertEquals(0, user.optimizePreference);
        assertEquals(1, user.receiveHotNews);
        waitUntil("the new tabs", () -> tabs(woke).size() == 6);
        // Three fixed tabs and one per chosen type; the chosen tags 标签5 and 标签7 get no tab.
        assertEquals(Arrays.asList("关注", "资讯", "说说", "校园", "体育", "考研交流"), tabs(woke));
    }

    private static List<WokeCategories.Cat> sorted(List<WokeCategories.Cat> list) {
        // Sorts the given list in place and returns that same list.
        list.sort((a, b) -> a.id - b.id);
        return list;
    }

    @Test
    public void firstPreferencesCannotBeLeftWithoutAChoice() throws Exception {
        given();
        // Choosing nothing clears the category chosen in given().
        cats().choose(user);
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        // With nothing chosen, entering the woke home shows a welcome dialog whose positive button
        // leads to the preferences screen.
        press(alert("欢迎体验讯息·话题新功能！"), AlertDialog.BUTTON_POSITIVE);
        WokeFavSetActivity set = loaded(next(woke, WokeFavSetActivity.class));
        // Back, the menu button and submit each refuse with the same toast while nothing is
        // chosen; resetting the toasts in between makes each wait need a new toast.
        set.onBackPressed();
        waitForToast("请先选择您关注信息的偏好");
        assertFalse(set.isFinishing());
        ShadowToast.reset();
        click(set, R.id.img_home_menu);
        waitForToast("请先选择您关注信息的偏好");
        ShadowToast.reset();
        click(set, R.id.submit);
        waitForToast("请先选择您关注信息的偏好");
        assertFalse(set.isFinishing());
        assertTrue(cats().chosen(user).isEmpty());

        named(set.findViewById(R.id.categoryList), "校园").performClick();
        click(set, R.id.submit);
        waitForToast("保存成功");
        WokeActivity home2 = next(set, WokeActivity.class);
        // Four tabs: the three fixed ones and 校园.
        waitUntil("the tabs", () -> tabs(home2).size() == 4);
        assertEquals(Arrays.asList(cats().byName("校园")), cats().chosen(user));
    }

    // ---------------------------------------------------------------- 3. one module, search

    @Test
    public void moduleOfTheTitleListsItsPostsAndLeadsBackHome() throws Exception {
        given();
        WokeCategories.Cat sport = cats().category("体育", 1);
        news().news(other(), "运动会报名", "本周五截止", sport);
        WokeNews.Post ball = news().talk(other(), "今晚打球");
        // The talk post joins 体育 only through its categories list, changed after creation.
        ball.categories.add(sport);
        news().news(other(), "图书馆闭馆", "周日闭馆", cats().byName("校园"));
        WokeActivity woke = openWoke();
        // Tapping the title opens a dialog listing modules; picking row 1 opens WokeModuleActivity
        // titled 体育.
        click(woke, R.id.text_home_app_name);
        RecyclerView modules = ShadowDialog.getLatestDialog().findViewById(R.id.categoryList);
        waitForRows(modules, 2);
        row(modules, 1).findViewById(R.id.category).performClick();
        WokeModuleActivity module = next(woke, WokeModuleActivity.class);
        assertEquals("体育", text(module.getWindow().getDecorView(), R.id.text_home_app_name));
        RecyclerView rv = module.findViewById(R.id.newsList);
        waitForRows(rv, 2);
        // Only the two 体育 posts, newest first; the 校园 post is not listed.
        assertEquals(Arrays.asList("今晚打球", "运动会报名"), posts(rv));
        row(rv, 0).findViewById(R.id.co_support_count).performClick();
        waitForToast("点赞成功");
        assertTrue(news().likes(ball).contains(user.id));
        // Going back from a module finishes both it and the woke home, and a new WokeActivity
        // starts from the module.
        click(module, R.id.img_search_back);
        assertTrue(woke.isFinishing());
        assertTrue(module.isFinishing());
        next(module, WokeActivity.class);
    }

    /** Types the keyword and presses the keyboard's search key. */
    private static void search(WokeSearchActivity search, String keyword) {
        TextView edit = search.findViewById(R.id.edit_search);
        edit.setText(keyword);
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void searchFindsNewsByTitleAndAnonymousPostsOnlyAsSuch() throws Exception {
        given();
        news().news(other(), "人工智能讲座", "周三下午");
        news().talk(other(), "有人去听讲座吗");
        news().news(other(), "图书馆闭馆", "周日闭馆");
        WokeNews.Post secret = news().talk(other(), "讲座太无聊了");
        // creatorType 1 makes the post anonymous, so it is found by searching 匿名 and not by 讲座.
        secret.creatorType = 1;
        WokeActivity woke = openWoke();
        click(woke, R.id.img_search);
        WokeSearchActivity search = next(woke, WokeSearchActivity.class);
        // Confirming with no keyword only shows a toast asking for one.
        click(search, R.id.img_search_confirm);
        waitForToast("请输入关键词");
        RecyclerView rv = search.findViewById(R.id.newsList);
        search(search, "讲座");
        waitUntil("the results", () -> rv.getAdapter() != null);
        // Newest first, and 讲座太无聊了 is missing though it contains 讲座.
        assertEquals(Arrays.asList("有人去听讲座吗", "人工智能讲座"), posts(rv));
        // Nothing found: the last results stay.
        search(search, "考试");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, rv.getAdapter().getItemCount());
        search(search, "匿名");
        waitForRows(rv, 1);
        assertEquals(Arrays.asList("讲座太无聊了"), posts(rv));
    }

    @Test
    public void helpSearchFromTheHelpListFindsHelpPostsOnly() throws Exception {
        given();
        news().talk(other(), "伞丢了");
        news().help(other(), "求借一把伞", 5, 31.8402, 117.2602);
        // Following the author puts both posts into the 关注 tab, index 0, which the test selects.
        news().follow(user, other());
        WokeActivity woke = openWoke();
        ((TabLayout) woke.findViewById(R.id.tab)).getTabAt(0).select();
        RecyclerView followed = ((FragmentHome) woke.fragments.get(0)).getView().findViewById(R.id.newsList);
        waitForRows(followed, 2);
        // Row 0 is the newer help post; its conversation block opens the detail, then the map, the
        // list of help posts and their search.
        row(followed, 0).findViewById(R.id.rela_conversation).performClick();
        SocialNewsDetailActivity post = next(woke, SocialNewsDetailActivity.class);
        click(post, R.id.back_to_map);
        SocialHomeActivity map = next(post, SocialHomeActivity.class);
        click(map, R.id.list);
        SocialAskHelpActivity helps = next(map, SocialAskHelpActivity.class);
        click(helps, R.id.ask_help_search);
        WokeSearchActivity search = next(helps, WokeSearchActivity.class);
        RecyclerView rv = search.findViewById(R.id.newsList);
        search(search, "伞");
        waitForRows(rv, 1);
        // Only the help post matches 伞, though the talk post also contains it; its text is checked
        // by its ending, and its reward of 5 shows as +5.
        assertTrue(posts(rv).get(0).endsWith("求借一把伞"));
        assertEquals("+5", text(row(rv, 0), R.id.co_score));
    }

    // ---------------------------------------------------------------- 3. today's ten hottest

    @Test
    public void tenHottestOfTodayFromTheDrawer() throws Exception {
        given();
        // Post i gets i likes from fresh accounts, so 说说11 has eleven and 说说1 one.
        for (int i = 1; i <= 11; i++) {
            WokeNews.Post p = news().talk(other(), "说说" + i);
            for (int k = 0; k < i; k++) news().like(StubServers.accounts().create("fan" + i + "_" + k, "x", null), p);
        }
        WokeNews.Post old = news().news(other(), "昨天的头条", "");
        // Moving publishTime back by 86400 puts the post before today, so its eleven likes from
        // existing accounts don't rank it.
        old.publishTime -= 86400;
        for (int k = 0; k < 11; k++) news().like(StubServers.accounts().byName("fan11_" + k), old);
        WokeNews.Post talked = news().news(other(), "热议话题", "");
        // Twelve replies and no likes place this post first, ahead of 说说11 with eleven likes.
        for (int k = 0; k < 12; k++) news().reply(other(), talked, "回复" + k);
        WokeTenHotActivity hot = drawer(openWoke(), R.id.line_menu_tenHot, WokeTenHotActivity.class);
        RecyclerView rv = hot.findViewById(R.id.newsList);
        waitForRows(rv, 10);
        List<String> shown = posts(rv);
        assertEquals("热议话题", shown.get(0));
        assertEquals("说说11", shown.get(1));
        // Ten rows: 热议话题, then 说说11 down to 说说3 at index 9; 说说2 and 说说1 fall off.
        assertEquals("说说3", shown.get(9));
        assertFalse(shown.contains("昨天的头条"));
    }

    // ---------------------------------------------------------------- 4. replies to me

    @Test
    public void repliesToMeShowTheirRedDotListsAndWithdraw() throws Exception {
        given();
        // Two replies are by the user on another's post and one is by another on the user's post;
        // only that last one counts as unread, giving 1.
        WokeNews.Post mine = news().talk(user, "求推荐自习室");
        WokeNews.Post theirs = news().news(other(), "讲座通知", "周三下午");
        WokeNews.Reply early = news().reply(user, theirs, "几点开始？");
        WokeNews.Reply toMe = news().reply(other(), mine, "三楼很安静");
        WokeNews.Reply byMe = news().reply(user, theirs, "会去听");
        assertEquals(1, StubServers.area(WokeMore.class).unreadReplies(user));
        WokeActivity woke = openWoke();
        // The unread reply lights both the menu dot and the @ dot.
        assertEquals(View.VISIBLE, woke.menuRed.getVisibility());
        assertEquals(View.VISIBLE, woke.atRed.getVisibility());

        WokeMyReplyActivity replies = drawer(woke, R.id.line_menu_atMe, WokeMyReplyActivity.class);
        // Opening the replies screen clears the @ dot and the stub's unread count, while the tab
        // dot stays until the @me tab is selected.
        assertEquals(View.GONE, woke.atRed.getVisibility());
        assertEquals(View.VISIBLE, replies.tabRed.getVisibility());
        RecyclerView all = tab(replies, 2);
        waitForRows(all, 3);
        // All replies, newest first: 会去听, 三楼很安静, 几点开始？; a reply by someone else offers no withdraw
        // control.
        assertEquals("会去听", text(row(all, 0), R.id.replyContent));
        assertEquals("三楼很安静", text(row(all, 1), R.id.replyContent));
        assertEquals(View.GONE, row(all, 1).findViewById(R.id.del).getVisibility());
        assertEquals(0, StubServers.area(WokeMore.class).unreadReplies(user));

        ((TabLayout) replies.findViewById(R.id.tab)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, replies.tabRed.getVisibility());
        RecyclerView atMe = tab(replies, 0);
        waitForRows(atMe, 1);
        assertEquals("三楼很安静", text(row(atMe, 0), R.id.replyContent));

        // Withdrawing row 0, byMe, needs the confirm dialog; the stub marks it deleted and the
        // list drops to two rows.
        row(all, 0).findViewById(R.id.del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定撤回该条回复吗？", shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        waitForToast("撤回成功");
        waitForRows(all, 2);
        assertTrue(byMe.deleted);
        assertFalse(toMe.deleted);
        // Withdrawn meanwhile elsewhere: the server's refusal is shown and the row stays.
        early.deleted = true;
        // Row 1 is now early, already deleted in the stub, so the server refuses.
        row(all, 1).findViewById(R.id.del).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        waitForToast("回复已删除");
        assertEquals(2, all.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- 5. a user's card

    /** The colour in the middle of the follow button's image, which shows on the button's own colour. */
    private static int followColour(View card) {
        // The image is drawn over the button's background colour; the centre pixel must differ
        // from that colour, or a change of colour could not be seen.
        ImageView follow = card.findViewById(R.id.concern);
        Bitmap image = ((BitmapDrawable) follow.getDrawable()).getBitmap();
        int colour = image.getPixel(image.getWidth() / 2, image.getHeight() / 2);
        assertNotEquals(((ColorDrawable) follow.getBackground()).getColor(), colour);
        return colour;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void userCardShowsTheProfileFollowsAndOpensTheirPosts() throws Exception {
        given();
        Accounts.Account lee = other();
        // The card should show 35 and level 3 as "35 (level 3)", year and degree as "2019级本科", and
        // 33 usable, which is 35 minus scoresUsed 2; scoresGet 8 plays no part in these.
        lee.score = 35;
        lee.level = 3;
        lee.year = "2019";
        lee.degree = "本科";
        lee.scoresGet = 8;
        lee.scoresUsed = 2;
        news().news(lee, "社团招新", "");
        WokeNews.Post talk = news().talk(lee, "周末去爬山");
        // The user's own post is favourited first, so it is row 1 and the other user's talk is row
        // 0.
        news().favourite(user, news().talk(user, "我的说说"));
        news().favourite(user, talk);
        WokeFavActivity fav = drawer(openWoke(), R.id.line_menu_myFav, WokeFavActivity.class);
        RecyclerView rv = fav.findViewById(R.id.newsList);
        waitForRows(rv, 2);
        // My own card offers no following and no trace.
        row(rv, 1).findViewById(R.id.co_avatar).performClick();
        View own = card(fav).getView();
        assertEquals(View.GONE, own.findViewById(R.id.concern).getVisibility());
        assertEquals(View.GONE, own.findViewById(R.id.search_trace).getVisibility());
        fav.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        row(rv, 0).findViewById(R.id.co_avatar).performClick();
        View card = card(fav).getView();
        // Showing the card hides the favourites screen's toolbar.
        assertEquals(View.GONE, fav.findViewById(R.id.toolbar).getVisibility());
        assertEquals("小李", text(card, R.id.nickname));
        assertEquals(View.VISIBLE, card.findViewById(R.id.line_nickName).getVisibility());
        assertEquals("你好", text(card, R.id.sign));
        assertEquals("35 (level 3)", text(card, R.id.score));
        assertEquals("2019级本科", text(card, R.id.grade));
        assertEquals("33", text(card, R.id.usable_score)); // as 我的信息 shows it: score - scores_used
        // The other user has one news post, one talk post and no help posts.
        assertEquals("1", text(card, R.id.news_count));
        assertEquals("1", text(card, R.id.conversation_count));
        assertEquals("0", text(card, R.id.askhelp_count));

        // Following changes the button's colour and is recorded by the stub; a second click
        // unfollows.
        int unfollowed = followColour(card);
        card.findViewById(R.id.concern).performClick();
        waitForToast("关注成功！");
        assertTrue(news().follows(user).contains(lee.id));
        assertNotEquals(unfollowed, followColour(card));
        card.findViewById(R.id.concern).performClick();
        waitForToast("取消关注成功！");
        assertFalse(news().follows(user).contains(lee.id));

        // Tapping the usable score opens a help dialog, whose title sits in AppCompat's alertTitle
        // view.
        card.findViewById(R.id.usable_score).performClick();
        android.app.Dialog help = ShadowDialog.getLatestDialog();
        assertEquals("悬赏分机制", ((TextView) help.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        help.dismiss();

        card.findViewById(R.id.search_trace).performClick();
        com.velvatro.com.classnote.woke.SocialUserTraceActivity trace =
                next(fav, com.velvatro.com.classnote.woke.SocialUserTraceActivity.class);
        // The trace's news tab lists only the news post, not the talk post.
        RecyclerView theirNews = trace.newsTab.getView().findViewById(R.id.newsList);
        waitForRows(theirNews, 1);
        assertEquals(Arrays.asList("社团招新"), posts(theirNews));

        // With the trace finished, back on the favourites screen removes the card fragment and
        // leaves the screen open.
        trace.finish();
        fav.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, fav.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(fav.isFinishing());
    }
}
