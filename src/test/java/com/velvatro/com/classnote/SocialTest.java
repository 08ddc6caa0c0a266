/*
 * Robolectric tests that drive the social screens through their real views against in-process stub
 * servers, then check both what the screens show and what the stub servers recorded. Each test
 * first seeds server state through `given()`, `person()` and the `news()` and `social()` areas,
 * then signs in. It reaches a screen by the same path a user takes: `openWoke`, `openFollowed` or
 * `openMine`, then `next` or `nextDragged`. Loading is asynchronous, so the helpers poll with
 * `waitUntil` or `await` and idle the main looper rather than assume a screen is ready. Shared
 * state crosses tests in two places: the location manager's shadow set by `locate`, and the static
 * `Info.RECEIVE_REPLY`, cleared after each test.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.entity.woke.News;
import com.velvatro.com.classnote.entity.woke.Reply;
import com.velvatro.com.classnote.entity.woke.User;
import com.velvatro.com.classnote.woke.FragmentHome;
import com.velvatro.com.classnote.woke.SocialActivityListActivity;
import com.velvatro.com.classnote.woke.SocialAskHelpActivity;
import com.velvatro.com.classnote.woke.SocialHomeActivity;
import com.velvatro.com.classnote.woke.SocialHomeActivityActivity;
import com.velvatro.com.classnote.woke.SocialNewsDetailActivity;
import com.velvatro.com.classnote.woke.SocialPublishAskHelpActivity;
import com.velvatro.com.classnote.woke.SocialRewardActivity;
import com.velvatro.com.classnote.woke.SocialUserTraceActivity;
import com.velvatro.com.classnote.woke.WokeNewsDetailActivity;
import com.velvatro.com.classnote.woke.WokePublishActivity;
import com.velvatro.com.classnote.webview.SocialJavascriptInterface;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.Router;
import stubserver.StubServers;
import stubserver.WokeCategories;
import stubserver.WokeNews;
import stubserver.WokeProfile;
import stubserver.WokeSocial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The social part: the help map and publishing a help post, the activity map and the lists by
 * area, a help post, my rewards and a user's posts, each reached from a help post in the woke lists.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SocialTest.CampusGeocoder.class)
public class SocialTest extends AppTest {

    /** The phone's geocoder, which finds the campus's address. */
    @Implements(Geocoder.class)
    public static class CampusGeocoder {
        /**
         * Reports a geocoder as present, so code that checks `Geocoder.isPresent()` goes on to ask
         * for an address instead of skipping the lookup.
         */
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        /**
         * Ignores the coordinates and `maxResults` and returns a list of exactly one address with
         * a single line, so every reverse lookup in these tests yields the same street.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address a = new Address(Locale.CHINA);
            a.setAddressLine(0, "合肥市蜀山区校园路");
            return Collections.singletonList(a);
        }
    }

    /**
     * Unit id given to the user in `given()` and to `news().unitLocation`. The stub server pairs
     * it with the place 31.839, 117.259, which the no-GPS test expects the map to centre on.
     */
    private static final int UNIT = 7;
    /**
     * Where GPS puts the user at the start of a test. The nearby posts lie within about 0.0006
     * degrees of it; the far ones at 31.90, 117.30 and 31.95, 117.40 are meant to stay off the
     * maps.
     */
    private static final LatLng HERE = new LatLng(31.84000, 117.26000);

    /**
     * Looks the area up from `StubServers` on each call and keeps nothing here, so every call sees
     * the same server state that the screens use.
     */
    private static WokeNews news() {
        return StubServers.area(WokeNews.class);
    }

    private static WokeSocial social() {
        return StubServers.area(WokeSocial.class);
    }

    /** Another user with a woke avatar. */
    private static Accounts.Account person(String name, String sex) {
        // Creates a fresh account and sets its sex and sign fields directly on the returned
        // object. Its 16×16 avatar is blue only for "男"; any other value gets red.
        Accounts.Account a = StubServers.accounts().create(name, "secret2", "");
        a.sex = sex;
        a.sign = name + "的签名";
        StubServers.area(WokeProfile.class).photo(a, png(sex.equals("男") ? Color.BLUE : Color.RED, 16, 16));
        return a;
    }

    /** The phone has a notification sound, which the screens play for a push message. */
    @Before
    public void notificationSound() {
        // Registers a 500 ms length for the default notification sound's URI, so the shadow media
        // player can play that source when a screen sounds a push message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    /** What a push left for the screens goes with the process. */
    @After
    public void forgetPushedReply() {
        // `Info.RECEIVE_REPLY` is static and outlives a test. The rewards test sets it, so
        // clearing it here keeps a later test's broadcast from delivering a stale reply.
        Info.RECEIVE_REPLY = null;
    }

    /** The phone's location service knows this place (GPS on). */
    private static void locate(LatLng at) {
        // Turns GPS on and replaces its last known fix. Calling this again mid-test is how the
        // help map test moves the user.
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(at.latitude);
        l.setLongitude(at.longitude);
        // The fix is stamped with the current wall-clock time, so it reads as a fresh reading
        // rather than an old one.
        l.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
    }

    /** The user's unit with its place, a chosen feed category and a complete profile. */
    private void given() {
        // These profile fields are set on the test account before `openWoke` signs in, so every
        // call to `given()` must come before any sign-in.
        user.unitId = UNIT;
        user.unitName = "计算机学院";
        user.email = "s@example.com";
        user.sign = "读书";
        user.sex = "男";
        // The unit's place on the stub server; the help map falls back to it when GPS is off.
        news().unitLocation(UNIT, 31.83900, 117.25900);
        WokeCategories cats = StubServers.area(WokeCategories.class);
        // Picks the "校园" category for the user; the tests that publish news posts look that
        // category up again with `byName`.
        cats.choose(user, cats.category("校园", 1));
        locate(HERE);
    }

    /** Signs in and opens the woke half from the home screen's bottom bar. */
    private WokeActivity openWoke() throws Exception {
        // Signs in, then taps the home bar's news button and takes the woke screen it starts. The
        // tabs only appear once that screen has loaded, hence the wait.
        ActivityHome home = signIn(ActivityHome.class);
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        waitUntil("the tabs", () -> ((TabLayout) woke.findViewById(R.id.tab)).getTabCount() > 0);
        return woke;
    }

    /** Opens the first post of the woke 关注 tab (the posts of the people the user follows). */
    private SocialNewsDetailActivity openFollowed(WokeActivity woke) {
        ((TabLayout) woke.findViewById(R.id.tab)).getTabAt(0).select();
        // `fragments.get(0)` is the fragment behind tab 0. The wait needs at least one row, then
        // row 0's conversation area is clicked to open that post.
        RecyclerView rv = ((FragmentHome) woke.fragments.get(0)).getView().findViewById(R.id.newsList);
        waitUntil("the followed posts", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        row(rv, 0).findViewById(R.id.rela_conversation).performClick();
        return detail(woke);
    }

    /**
     * Takes the detail screen started from `from` and waits until its reply list has an adapter,
     * which is set only once the post has been loaded.
     */
    private static SocialNewsDetailActivity detail(Activity from) {
        SocialNewsDetailActivity d = next(from, SocialNewsDetailActivity.class);
        RecyclerView replies = d.findViewById(R.id.replies);
        waitUntil("the post", () -> replies.getAdapter() != null);
        return d;
    }

    /**
     * Waits as waitUntil does, letting the clock run: Picasso hands its pictures on after a delay
     * that its own thread keeps.
     */
    private static void await(String what, BooleanSupplier condition) {
        // Unlike plain `waitUntil`, each poll first moves the main looper's clock on by 50 ms.
        // Tasks posted with a delay therefore get to run between checks.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** The markers on the map: post id to where the marker stands. */
    private static Map<Integer, LatLng> markers(Activity map) {
        // Asks for the markers inside bounds spanning latitudes −85 to 85 and longitudes −180 to
        // 180, so every marker on the map is returned.
        MapView view = map.findViewById(R.id.bmapView);
        List<Marker> list = view.getMap().getMarkersInBounds(new LatLngBounds.Builder()
                .include(new LatLng(-85, -180)).include(new LatLng(85, 180)).build());
        Map<Integer, LatLng> out = new TreeMap<>();
        // Each marker carries its `News` in the extra info under "news". A `TreeMap` keys the
        // result by post id, so two markers for one post would collapse into a single entry.
        for (Marker m : list) out.put(((News) m.getExtraInfo().get("news")).id, m.getPosition());
        return out;
    }

    private static void assertAt(WokeNews.Post p, LatLng at) {
        // A tolerance of 1e-9 degrees allows only rounding error: the marker must sit exactly
        // where the post was stored.
        assertEquals(p.latitude, at.latitude, 1e-9);
        assertEquals(p.longitude, at.longitude, 1e-9);
    }

    /** A finger's tap on the marker's picture. */
    private static void tapMarker(Activity map, int postId) {
        MapView view = map.findViewById(R.id.bmapView);
        // Projects the marker's position to screen pixels. The touch lands 4 px right of and 4 px
        // above that point.
        Point p = view.getMap().getProjection().toScreenLocation(markers(map).get(postId));
        long t = SystemClock.uptimeMillis();
        // Down and up come 40 ms apart at the same point, so the map reads a tap, not a drag. The
        // idle afterwards lets the click handling run.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x + 4, p.y - 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, p.x + 4, p.y - 4, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // ---------------------------------------------------------------- 1. the help map

    @Test
    public void helpMapShowsNearbyPostsWhereTheyAreAndPublishesWhereIAm() throws Exception {
        // Two help posts lie near HERE and one far away; the far one must not appear on the map.
        given();
        Accounts.Account lee = person("lee", "男");
        Accounts.Account wang = person("wang", "女");
        WokeNews.Post umbrella = news().help(lee, "求借一把伞", 5, 31.84020, 117.26020);
        WokeNews.Post charger = news().help(wang, "谁有充电宝", 3, 31.83960, 117.25970);
        news().help(wang, "远处的求助", 2, 31.90000, 117.30000);
        // Following the account puts its help post in the 关注 tab, which is the first post
        // `openFollowed` opens.
        news().follow(user, lee);

        SocialNewsDetailActivity post = openFollowed(openWoke());
        click(post, R.id.back_to_map);
        SocialHomeActivity map = next(post, SocialHomeActivity.class);
        // Centred on the post, then the help posts around it, each where it was asked.
        await("the markers", () -> markers(map).size() == 2);
        assertAt(umbrella, markers(map).get(umbrella.id));
        assertAt(charger, markers(map).get(charger.id));

        // I walk on: the map shows me where I am now and keeps the posts.
        LatLng there = new LatLng(31.84050, 117.26080);
        // After moving GPS, six seconds of clock let the map's location updates pick up the new
        // fix.
        locate(there);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        MyLocationData me = ((MapView) map.findViewById(R.id.bmapView)).getMap().getLocationData();
        assertEquals(there.latitude, me.latitude, 1e-9);
        assertEquals(there.longitude, me.longitude, 1e-9);
        // The move changes only the user's position; the markers stay.
        assertEquals(2, markers(map).size());

        tapMarker(map, charger.id);
        // `peekNextStartedActivity` leaves the intent in place, so `detail(map)` can still take it
        // and open the screen.
        assertEquals(charger.id, shadowOf(map).peekNextStartedActivity().getIntExtra("newsId", 0));
        detail(map);

        // The checks run in a fixed order: empty content is refused first, then a missing reward,
        // and only the third submit succeeds.
        click(map, R.id.publish);
        SocialPublishAskHelpActivity publish = next(map, SocialPublishAskHelpActivity.class);
        click(publish, R.id.submit);
        waitForToast("内容不可为空");
        type(publish, R.id.edit_content, "求一本高数书");
        click(publish, R.id.submit);
        waitForToast("请输入悬赏积分");
        type(publish, R.id.edit_score, "4");
        click(publish, R.id.submit);
        waitForToast("发布成功");
        WokeNews.Post mine = news().lastPost();
        assertEquals(user.id, mine.creator.id);
        // The stored post is a help post (kind 2) with a 4-point reward. It stands at `there`, the
        // moved GPS fix, not at HERE.
        assertEquals(2, mine.isTalking);
        assertEquals(4, mine.helpScore);
        assertEquals("求一本高数书", mine.content);
        assertAt(mine, there);

        // A reply to my help post while the map shows: the red dot, then the rewards' tab dot.
        onlyInFront(map);
        // No reply object is set at this point, yet the broadcast alone lights the red dot.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("woke-help-reply"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, map.findViewById(R.id.btn_at_red).getVisibility());
        click(map, R.id.my_reward);
        // Opening rewards clears the map's dot and passes it on to the third tab of the rewards
        // screen.
        assertEquals(View.GONE, map.findViewById(R.id.btn_at_red).getVisibility());
        SocialRewardActivity rewards = next(map, SocialRewardActivity.class);
        TabLayout tabs = rewards.findViewById(R.id.tab);
        assertEquals(View.VISIBLE, tabs.getTabAt(2).getCustomView().findViewById(R.id.iv_tab_red).getVisibility());
    }

    @Test
    public void withoutGpsTheHelpMapTakesTheUnitsPlace() throws Exception {
        given();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Switches off the GPS that `given()` turned on, so the map must fall back to the unit's
        // place.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        news().help(person("lee", "男"), "求借一把伞", 5, 31.84020, 117.26020);
        // `byName` finds the account that `person` created on the line above.
        news().follow(user, StubServers.accounts().byName("lee"));

        SocialNewsDetailActivity post = openFollowed(openWoke());
        click(post, R.id.back_to_map);
        SocialHomeActivity map = next(post, SocialHomeActivity.class);
        // Two seconds of clock let the location request run; the wait then holds until the screen
        // has taken some location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        waitUntil("the unit's place", () -> map.CurrentLocation() != null);
        // Tapping the self button centres the map on that location. The target equals the unit's
        // place from `given()`, 31.839, 117.259.
        click(map, R.id.self);
        LatLng at = ((MapView) map.findViewById(R.id.bmapView)).getMap().getMapStatus().target;
        assertEquals(31.83900, at.latitude, 1e-9);
        assertEquals(117.25900, at.longitude, 1e-9);
    }

    // ---------------------------------------------------------------- 2. the activity map, the lists by area

    @Test
    public void activityMapAndTheListsByAreaOpenTheirPosts() throws Exception {
        given();
        Accounts.Account lee = person("lee", "男");
        // A news post with no place and an activity far away; neither of them should appear on the
        // activity map.
        news().news(lee, "没有地点的资讯", "正文", StubServers.area(WokeCategories.class).byName("校园"));
        news().activity(lee, "校外徒步", "周六早上", 31.95000, 117.40000);
        WokeNews.Post concert = news().activity(lee, "草坪音乐会", "周五晚上", 31.84010, 117.25980);
        WokeNews.Post far = news().help(lee, "远处的求助", 2, 31.90000, 117.30000);
        WokeNews.Post near = news().help(lee, "求借一把伞", 5, 31.84020, 117.26020);
        news().follow(user, lee);

        SocialNewsDetailActivity post = openFollowed(openWoke());
        click(post, R.id.back_to_map);
        SocialHomeActivity helpMap = next(post, SocialHomeActivity.class);
        // Checks that the marker is present rather than counting markers, because only the near
        // help post matters here.
        await("the help marker", () -> markers(helpMap).keySet().contains(near.id));

        // The daily check-in, once a day.
        click(helpMap, R.id.sign);
        waitForToast("签到成功！");
        assertEquals("已签到", ((TextView) helpMap.findViewById(R.id.sign)).getText().toString());
        // The stub server records the sign-in, and the activity map later uses that record to
        // refuse a second one.
        assertTrue(social().signedIn(user));

        click(helpMap, R.id.list);
        // Opens the list screen with a drag on each list while it is still loading (see
        // `nextDragged`).
        SocialAskHelpActivity helps = nextDragged(helpMap, SocialAskHelpActivity.class);
        // Tab 0 lists only the near help post. Tab 1 lists both, near first, so row 1 is the far
        // one and opens its post.
        assertEquals(Arrays.asList("求借一把伞"), rows(listOf(helps, 0)));
        ((TabLayout) helps.findViewById(R.id.tab)).getTabAt(1).select();
        assertEquals(Arrays.asList("求借一把伞", "远处的求助"), rows(listOf(helps, 1)));
        row(listOf(helps, 1), 1).findViewById(R.id.rela_conversation).performClick();
        assertEquals(far.id, next(helps, SocialNewsDetailActivity.class).getIntent().getIntExtra("newsId", 0));

        click(helpMap, R.id.activity);
        SocialHomeActivityActivity activityMap = next(helpMap, SocialHomeActivityActivity.class);
        // One marker only: the concert. The distant walk and the placeless news post are both
        // absent.
        await("the activity marker", () -> markers(activityMap).size() == 1);
        assertAt(concert, markers(activityMap).get(concert.id));
        click(activityMap, R.id.sign);
        // The sign-in on the help map counted for today, so the activity map refuses a second one.
        waitForToast("今天已经签到过了");
        tapMarker(activityMap, concert.id);
        assertEquals(concert.id, next(activityMap, SocialNewsDetailActivity.class).getIntent().getIntExtra("newsId", 0));

        click(activityMap, R.id.list);
        SocialActivityListActivity activities = nextDragged(activityMap, SocialActivityListActivity.class);
        assertEquals(Arrays.asList("草坪音乐会"), rows(listOf(activities, 0)));
        ((TabLayout) activities.findViewById(R.id.tab)).getTabAt(1).select();
        assertEquals(Arrays.asList("草坪音乐会", "校外徒步"), rows(listOf(activities, 1)));
        // Activity rows show the news layout, and a tap on the title opens
        // `WokeNewsDetailActivity` rather than the social detail screen.
        row(listOf(activities, 0), 0).findViewById(R.id.article).performClick();
        assertEquals(concert.id, next(activities, WokeNewsDetailActivity.class).getIntent().getIntExtra("newsId", 0));
    }

    /**
     * Opens the list screen as next() does, a finger dragging each list up as soon as it shows,
     * still empty and loading; then waits for the loads to end.
     */
    private static <T extends FragmentActivity> T nextDragged(Activity from, Class<T> type) {
        // `getNextStartedActivity` on the next line consumes the intent, so this helper can be
        // used only once per started screen.
        waitUntil("the list screen", () -> shadowOf(from).peekNextStartedActivity() != null);
        // Only `create` runs here, so the callback is registered before `start` builds the
        // fragments' views.
        ActivityController<T> screen = Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).create();
        // Runs once for each fragment view that gets created. The final `false` leaves nested
        // child fragments out.
        screen.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle state) {
                // Drags from y 300 to y 100 over 100 ms (down, move, up) while the list is still
                // empty, which starts a second load during the first.
                View rv = v.findViewById(R.id.newsList);
                long t = SystemClock.uptimeMillis();
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 300, 0));
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 100, 0));
            }
        }, false);
        screen.start().postCreate(null).resume().visible();
        // Waits until the stub router reports 300 ms without traffic, so both the first load and
        // the one the drag started are over.
        waitUntil("the loads", () -> Router.quietFor(300));
        return screen.get();
    }

    /** The list of that tab of a list screen, once loaded. */
    private static RecyclerView listOf(Activity lists, int tab) {
        ViewPager pager = lists.findViewById(R.id.tab_pager);
        // Looks up the tab's fragment through the pager adapter; its view must already exist for
        // the list to be found.
        RecyclerView rv = ((FragmentPagerAdapter) pager.getAdapter()).getItem(tab).getView().findViewById(R.id.newsList);
        // Uses `await` rather than `waitUntil` so that delayed tasks run while the rows fill in.
        await("the list", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        return rv;
    }

    /** What each row of a list shows: a news post's title or a help post's text. */
    private static List<String> rows(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            // The row's layout decides which text is read: the news title when `line_news` shows,
            // the help text otherwise.
            boolean news = v.findViewById(R.id.line_news).getVisibility() == View.VISIBLE;
            // A help post's text starts with a white "+00" under its reward badge.
            texts.add(((TextView) v.findViewById(news ? R.id.article : R.id.co_content)).getText().toString()
                    .replaceFirst("^\u00a0\\+\\d+\u00a0+", ""));
        }
        return texts;
    }

    // ---------------------------------------------------------------- 3. a help post

    /** Opens my first post from the woke drawer's 我的发布. */
    private SocialNewsDetailActivity openMine() throws Exception {
        WokeActivity woke = openWoke();
        ((NavigationView) woke.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.line_menu_myPub, 0);
        WokePublishActivity mine = next(woke, WokePublishActivity.class);
        RecyclerView rv = mine.findViewById(R.id.newsList);
        waitUntil("my posts", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0);
        // Opens the first of my posts; in each test that uses this helper, the user has published
        // only one.
        row(rv, 0).findViewById(R.id.rela_conversation).performClick();
        return detail(mine);
    }

    /** The row of the reply with that text. */
    private static View reply(SocialNewsDetailActivity post, String text) {
        RecyclerView rv = post.findViewById(R.id.replies);
        // Starts at 1 because row 0 is the post's header. The first row whose text matches wins,
        // and the helper fails if none does.
        for (int i = 1; i < rv.getAdapter().getItemCount(); i++) {
            View v = row(rv, i);
            if (((TextView) v.findViewById(R.id.reply)).getText().toString().equals(text)) return v;
        }
        throw new AssertionError("no reply " + text);
    }

    /** The reply box (the post's header has a view of the same id). */
    private static EditText input(Activity a) {
        // Breadth-first search from the decor view. The `EditText` type check passes over the
        // header's view that shares the id.
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(a.getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof EditText && v.getId() == R.id.content) return (EditText) v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no reply box");
    }

    /**
     * Writes the points into that reply's score field; the screen's remaining-reward label updates
     * from it (10 − 6 − 4 shows "0").
     */
    private static void give(SocialNewsDetailActivity post, String reply, String points) {
        ((TextView) reply(post, reply).findViewById(R.id.get_score)).setText(points);
    }

    /** Taps 结贴 and answers the dialog: 满意 or 不满意. */
    private static void close(SocialNewsDetailActivity post, boolean satisfied) {
        // The latest dialog is the one this click opened; its positive button means 满意 and its
        // negative button 不满意.
        click(post, R.id.post_score);
        ShadowAlertDialog.getLatestAlertDialog().getButton(satisfied ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void helpPostShowsRepliesTakesMineAndClosesWithTheRewardsGiven() throws Exception {
        given();
        Accounts.Account lee = person("lee", "男");
        Accounts.Account wang = person("wang", "女");
        // A 10-point help post by the user at HERE, with one picture and two replies.
        WokeNews.Post post = news().help(user, "求推荐选修课", 10, 31.84000, 117.26000);
        news().image(post, png(Color.GREEN, 16, 16));
        WokeNews.Reply music = news().reply(lee, post, "选音乐鉴赏");
        WokeNews.Reply stars = news().reply(wang, post, "选天文学");

        StubServers.area(WokeProfile.class).photo(user, png(Color.BLUE, 16, 16));

        SocialNewsDetailActivity d = openMine();
        assertEquals("求助", ((TextView) d.findViewById(R.id.text_home_app_name)).getText().toString());
        assertEquals("10", ((TextView) d.findViewById(R.id.score)).getText().toString());
        RecyclerView rv = d.findViewById(R.id.replies);
        WebView content = row(rv, 0).findViewById(R.id.newsContent);
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.startsWith("求推荐选修课<p><img src=\"" + BuildConfig.WOKE_API_ENDPOINT));
        // Three rows: the post's header and the two replies.
        assertEquals(3, rv.getAdapter().getItemCount());
        ImageView avatar = row(rv, 0).findViewById(R.id.avatar);
        await("my avatar", () -> avatar.getDrawable() != null);

        // The picture of the post, tapped in the page, opens full screen.
        ((SocialJavascriptInterface) shadowOf(content).getJavascriptInterface("imagelistner"))
                .openImage(BuildConfig.WOKE_API_ENDPOINT + "api/" + post.images.get(0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, d.tool.getVisibility());
        ImageView big = d.findViewById(R.id.bigImg);
        await("the picture", () -> big.getDrawable() != null);
        // A finger held on it saves it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        long t = SystemClock.uptimeMillis();
        big.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        big.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("保存成功，可前往相册查看");
        // Back first closes the full-screen picture and brings the toolbar back; the screen itself
        // stays open.
        d.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, d.tool.getVisibility());

        row(rv, 0).findViewById(R.id.support).performClick();
        waitForToast("点赞成功");
        assertEquals("1", ((TextView) row(rv, 0).findViewById(R.id.supportNum)).getText().toString());
        assertTrue(news().likes(post).contains(user.id));
        click(d, R.id.fav);
        waitForToast("收藏成功");
        assertTrue(news().favourites(user).contains(post.id));
        // The star of the bottom bar shows it too.
        assertEquals(((ImageView) d.findViewById(R.id.fav)).getDrawable().getConstantState(),
                ((ImageView) d.findViewById(R.id.btn_fav)).getDrawable().getConstantState());
        click(d, R.id.share);
        // Sharing starts a chooser, and the text is read from the intent it wraps under
        // `EXTRA_INTENT`.
        Intent share = shadowOf(d).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("求推荐选修课 - [蜗壳APP]\n"));

        input(d).setText("谢谢大家");
        click(d, R.id.bt_edit);
        waitForToast("发送成功");
        // A fourth row appears once the reply has been sent, and on the server it is the third
        // reply.
        waitUntil("my reply", () -> rv.getAdapter().getItemCount() == 4);
        reply(d, "谢谢大家");
        assertEquals("谢谢大家", news().replies(post).get(2).content);

        give(d, "选音乐鉴赏", "6");
        give(d, "选天文学", "4");
        assertEquals("0", ((TextView) d.findViewById(R.id.score)).getText().toString());
        // The user's points before closing; afterwards they are 10 fewer, the whole reward, while
        // the two repliers gain 6 and 4.
        int points = user.score;
        close(d, true);
        waitForToast("结贴成功！");
        assertEquals(6, music.helpSeekingScore);
        assertEquals(4, stars.helpSeekingScore);
        assertEquals(6, lee.score);
        assertEquals(4, wang.score);
        assertEquals(points - 10, user.score);
        assertEquals(1, post.isSatisfied);
        assertTrue(post.helpEndTime > 0);
        // A post closed as satisfied gets `isSatisfied` 1 and an end time, and the screen
        // finishes.
        assertTrue(d.isFinishing());
    }

    @Test
    public void closingNeedsTheRewardWithinItsRules() throws Exception {
        given();
        Accounts.Account lee = person("lee", "男");
        Accounts.Account wang = person("wang", "女");
        WokeNews.Post post = news().help(user, "求推荐选修课", 10, 31.84000, 117.26000);
        WokeNews.Reply music = news().reply(lee, post, "选音乐鉴赏");
        news().reply(wang, post, "选天文学");

        SocialNewsDetailActivity d = openMine();
        // 8 + 4 = 12 is more than the 10-point reward, so the label shows "-2" and both answers
        // are refused with the same toast.
        give(d, "选音乐鉴赏", "8");
        give(d, "选天文学", "4");
        assertEquals("-2", ((TextView) d.findViewById(R.id.score)).getText().toString());
        close(d, true);
        waitForToast("分配积分超过悬赏积分，请调整！");
        close(d, false);
        waitForToast("分配积分超过悬赏积分，请调整！");
        // 3 + 2 = 5 points: satisfied needs the whole 10, and not satisfied refuses 5 as well.
        give(d, "选音乐鉴赏", "3");
        give(d, "选天文学", "2");
        close(d, true);
        waitForToast("尚未分配全部悬赏分！");
        close(d, false);
        waitForToast("请分配至少一半的悬赏分！");
        // An end time of 0 shows that none of the refused attempts closed the post.
        assertEquals(0, post.helpEndTime);

        // Not satisfied, with more than half of it given.
        give(d, "选天文学", "0");
        give(d, "选音乐鉴赏", "6");
        close(d, false);
        waitForToast("结贴成功！");
        assertEquals(6, music.helpSeekingScore);
        assertEquals(6, lee.score);
        assertEquals(0, wang.score);
        assertEquals(0, post.isSatisfied);
    }

    // ---------------------------------------------------------------- 4. my rewards

    @Test
    public void myRewardsShowTheirTabsTakeANewReplyAndOpenACard() throws Exception {
        given();
        Accounts.Account lee = person("lee", "男");
        Accounts.Account wang = person("wang", "女");
        // Seeds one row for each tab: tab 0 holds my help posts, tab 1 my replies to other posts,
        // tab 2 replies to my posts.
        WokeNews.Post mine = news().help(user, "求推荐选修课", 10, 31.84000, 117.26000);
        WokeNews.Post umbrella = news().help(lee, "求借一把伞", 5, 31.84020, 117.26020);
        news().reply(user, umbrella, "我有伞");
        news().reply(lee, mine, "选音乐鉴赏");
        news().follow(user, lee);

        SocialNewsDetailActivity post = openFollowed(openWoke());
        click(post, R.id.back_to_map);
        SocialHomeActivity map = next(post, SocialHomeActivity.class);
        click(map, R.id.my_reward);
        SocialRewardActivity rewards = next(map, SocialRewardActivity.class);
        TabLayout tabs = rewards.findViewById(R.id.tab);
        assertEquals(Arrays.asList("求推荐选修课"), rows(listOf(rewards, 0)));
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("我有伞"), replies(listOf(rewards, 1)));
        // Lee deletes the post I answered: withdrawing my reply stops at the failed check.
        umbrella.deleted = true;
        row(listOf(rewards, 1), 0).findViewById(R.id.del).performClick();
        waitForToast("连接服务器失败，请稍后重试");
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList("选音乐鉴赏"), replies(listOf(rewards, 2)));
        ImageView avatar = row(listOf(rewards, 2), 0).findViewById(R.id.avatar);
        await("lee's avatar", () -> avatar.getDrawable() != null);

        // Wang answers my post while the list shows: the push puts the reply on top.
        WokeNews.Reply stars = news().reply(wang, mine, "选天文学");
        // Builds by hand the reply object a push would carry, copying the stored reply's fields,
        // with the user as its addressee.
        Reply pushed = new Reply();
        pushed.id = stars.id;
        pushed.news_id = mine.id;
        pushed.content = stars.content;
        pushed.publish_time = stars.publishTime;
        pushed.to_id = user.id;
        pushed.creator = new User();
        pushed.creator.id = wang.id;
        pushed.creator.name = wang.name;
        pushed.creator.nickname = wang.nickName;
        pushed.creator.photo = wang.wokePhoto;
        // Pauses the other screens so that only the rewards screen takes the broadcast. The reply
        // is set before sending, and the list then puts it above the older one.
        onlyInFront(rewards);
        Info.RECEIVE_REPLY = pushed;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("woke-help-reply"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("选天文学", "选音乐鉴赏"), replies(listOf(rewards, 2)));

        // The author of my post: my own card over the list, closed by back.
        tabs.getTabAt(0).select();
        // Tapping the avatar on my own post shows my card in the container, filled with NAME.
        row(listOf(rewards, 0), 0).findViewById(R.id.co_avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TextView name = rewards.findViewById(R.id.username);
        waitUntil("the card", () -> name.getText().toString().equals(NAME));
        rewards.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Back removes the card fragment and leaves the screen open.
        assertNull(rewards.getSupportFragmentManager().findFragmentById(R.id.container));
        assertFalse(rewards.isFinishing());

        // Opened on the third tab: that tab is coloured and its dot gone, and 编辑 is hidden.
        SocialRewardActivity third = Robolectric.buildActivity(SocialRewardActivity.class,
                new Intent(map, SocialRewardActivity.class).putExtra("select", 2).putExtra("showRed", 1)).setup().get();
        TabLayout thirdTabs = third.findViewById(R.id.tab);
        View atMe = thirdTabs.getTabAt(2).getCustomView();
        assertEquals(third.getResources().getColor(R.color.social_orange),
                ((TextView) atMe.findViewById(R.id.tv_tab_title)).getCurrentTextColor());
        assertEquals(View.GONE, atMe.findViewById(R.id.iv_tab_red).getVisibility());
        assertEquals(Color.parseColor("#555555"),
                ((TextView) thirdTabs.getTabAt(0).getCustomView().findViewById(R.id.tv_tab_title)).getCurrentTextColor());
        assertEquals(View.INVISIBLE, third.findViewById(R.id.next).getVisibility());
    }

    /** What each row of a reply list shows. */
    private static List<String> replies(RecyclerView rv) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            // Reads only the reply text of each row.
            texts.add(((TextView) row(rv, i).findViewById(R.id.replyContent)).getText().toString());
        }
        return texts;
    }

    /** As on a phone, only the screen in front stays resumed and takes the push broadcasts. */
    private static void onlyInFront(Activity front) {
        // Copies the resumed list first, because pausing a screen changes the registry while the
        // loop runs; every resumed screen except `front` is paused.
        for (Activity a : new ArrayList<>(ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED))) {
            if (a != front) InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        }
    }

    // ---------------------------------------------------------------- 5. a user's posts

    @Test
    public void aUsersPostsByKind() throws Exception {
        given();
        Accounts.Account lee = person("lee", "男");
        // The followed account gets a news post, a talk post and two help posts, the older one
        // first; the user also gets one help post.
        news().news(lee, "lee的资讯", "正文", StubServers.area(WokeCategories.class).byName("校园"));
        news().talk(lee, "lee的说说");
        WokeNews.Post old = news().help(lee, "旧的求助", 2, 31.84020, 117.26020);
        WokeNews.Post umbrella = news().help(lee, "求借一把伞", 5, 31.84020, 117.26020);
        news().help(user, "我的求助", 3, 31.84000, 117.26000);
        news().follow(user, lee);

        SocialNewsDetailActivity post = openFollowed(openWoke());
        // The followed tab opens the newer help post first.
        assertEquals(umbrella.id, post.getIntent().getIntExtra("newsId", 0));
        // The avatar in the header row opens the author's card, whose 寻迹 view must show before it
        // can be tapped.
        row(post.findViewById(R.id.replies), 0).findViewById(R.id.avatar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View trace = post.findViewById(R.id.search_trace);
        waitUntil("the card", () -> trace.getVisibility() == View.VISIBLE
                && ((TextView) post.findViewById(R.id.username)).getText().toString().equals("lee"));
        trace.performClick();
        SocialUserTraceActivity posts = next(post, SocialUserTraceActivity.class);
        // One tab for each kind: news, talk, help. Help posts come newest first and leave out the
        // user's own post, so row 1 is the older one.
        assertEquals(Arrays.asList("lee的资讯"), rows(listOf(posts, 0)));
        TabLayout tabs = posts.findViewById(R.id.tab);
        tabs.getTabAt(1).select();
        assertEquals(Arrays.asList("lee的说说"), rows(listOf(posts, 1)));
        tabs.getTabAt(2).select();
        assertEquals(Arrays.asList("求借一把伞", "旧的求助"), rows(listOf(posts, 2)));
        row(listOf(posts, 2), 1).findViewById(R.id.rela_conversation).performClick();
        assertEquals(old.id, next(posts, SocialNewsDetailActivity.class).getIntent().getIntExtra("newsId", 0));
    }
}
