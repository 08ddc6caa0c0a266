/*
 * Robolectric tests that check how the app's two push services, cnote and woke, turn events from a
 * stub push server into dialogs, red marks and notifications. Each test signs in from the launcher
 * with signedIn, which then starts both services from the start intents the sign-in queued and
 * waits until the stub server counts one live connection for each. Events are sent with push.event
 * and a map payload built by the helpers at the end, or by the stub areas themselves. Delivery is
 * asynchronous, so results are awaited with waitUntil, advanceUntil or waitForDialogText. The
 * services list links startServices to stopServices, which destroys every controller after each
 * test.
 */
package com.velvatro.com.classnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.RingtoneManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.BaseActivity;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.services.MessagingService;
import com.velvatro.com.classnote.services.woke.WokeMessager;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.velvatro.com.classnote.woke.WokeMyReplyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;
import stubserver.Accounts;
import stubserver.CnoteCourses;
import stubserver.CnoteSignIn;
import stubserver.PushServer;
import stubserver.StubServers;
import stubserver.WokeCategories;
import stubserver.WokeNews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    /**
     * Stub push server whose per-service counters (pings, opened, connected) are keyed by the
     * service name, "cnote" or "woke", and the user id.
     */
    private final PushServer push = StubServers.push();
    /**
     * Filled by startServices and emptied of life by stopServices, so a service's connection does
     * not reach into the next test.
     */
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();

    /** The phone has a notification sound, which the screens play for a message. */
    @Before
    public void notificationSound() {
        // Registers the default notification ringtone URI with a 500 ms duration and no
        // preparation delay, so the shadow media player can play the sound the screens use for a
        // message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
    }

    @After
    public void stopServices() {
        // Destroys each service this test started.
        for (ServiceController<? extends Service> s : services) s.destroy();
    }

    @Test
    public void teachersNoticeShowsOnTheScreenInFront() throws Exception {
        // The course is created and joined before sign-in, so the user is a member when the notice
        // is sent.
        CnoteCourses.Course course = course();
        signedIn(ActivityHome.class);
        StubServers.area(CnoteCourses.class).notice(course, "王老师", "明天停课");
        TextView content = waitForDialogText(R.id.tvContent);
        // The screen shows the content indented by two full-width spaces.
        assertEquals("　　明天停课", content.getText().toString());
        // The teacher's name sits in the same dialog, found through the content view's root view.
        assertEquals("王老师", ((TextView) content.getRootView().findViewById(R.id.tvTeacherName)).getText().toString());
        // Delivered: the next sign-in does not bring it again.
        assertEquals(Collections.emptyList(), ((Map<?, ?>) StubServers.cnote().tokenJson(user).get("message")).get("course_notices"));
    }

    @Test
    public void keepsTheConnectionAliveAndComesBackAfterADrop() throws Exception {
        // Starts both services, so both connections exist before the ping counting.
        signedIn(ActivityHome.class);
        // Answered pings keep the connection.
        advanceUntil("two pings of each service", () -> pings() >= 2);
        // Two answered pings each and still one opened connection per service: answering keeps the
        // link without reconnecting.
        assertEquals(1, push.opened("cnote", user.id));
        assertEquals(1, push.opened("woke", user.id));
        // An unanswered ping: the link is dead, the services connect again.
        push.answerPings(false);
        // opened() takes the smaller count, so this holds only once both services have
        // reconnected.
        advanceUntil("second connections", () -> opened() == 2);
        // Answering again before the drop keeps ping failures from tearing down the third
        // connections.
        push.answerPings(true);
        // The server drops the connections.
        push.drop("cnote", user.id);
        push.drop("woke", user.id);
        // Besides three openings, cnote must be connected exactly once, so the event below goes
        // over a live link.
        advanceUntil("third connections", () -> opened() == 3 && push.connected("cnote", user.id) == 1);
        // An event on the restored connection must still reach the screen in front.
        push.event("cnote", user.id, "course-notice", notice("操作系统", "王老师", "改到下午"));
        assertEquals("　　改到下午", waitForDialogText(R.id.tvContent).getText().toString());
    }

    /**
     * Answers -1 while the list has no adapter, so a wait for a row count cannot pass before the
     * list is bound.
     */
    private static int rows(WokeMyReplyActivity replies) {
        RecyclerView list = replies.atMe.getView().findViewById(R.id.replies);
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private int pings() {
        // The smaller of the two counts; with cnote at 3 pings and woke at 1 it answers 1, so
        // pings() >= 2 waits for the slower service.
        return Math.min(push.pings("cnote", user.id), push.pings("woke", user.id));
    }

    private int opened() {
        return Math.min(push.opened("cnote", user.id), push.opened("woke", user.id));
    }

    @Test
    public void signInRequestOpensThePhotoDialogWithTheClassroomWifi() throws Exception {
        CnoteCourses.Course course = course();
        signedIn(ActivityHome.class);
        // Two access points are visible; only the second matches the request opened below.
        shadowOf(wifi()).setScanResults(Arrays.asList(scan("11:22:33:44:55:66"), scan("AA:BB:CC:DD:EE:01")));
        CnoteSignIn.Request request = StubServers.area(CnoteSignIn.class).open(course, "AA:BB:CC:DD:EE:01");
        assertEquals("章节：进程调度", waitForDialogText(R.id.text_attendance_chapter).getText().toString());
        // The request the app keeps is the one the server opened.
        assertEquals(request.id, CnoteApplication.signRequest.id);
        // The matched BSSID is expected in lower case although both the scan and the request give
        // it in upper case.
        assertEquals("aa:bb:cc:dd:ee:01", CnoteApplication.signRequest.checkedBssid);
    }

    @Test
    public void signInRequestAsksFirstForWhatIsMissing() throws Exception {
        signedIn(ActivityHome.class);
        // Permissions are set on the application shadow, so the push service sees them too.
        Application app = RuntimeEnvironment.getApplication();
        // First missing piece: location permission denied, which gives the first alert.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        push.event("cnote", user.id, "class-sign-in", signRequest(1, "aa:bb:cc:dd:ee:01"));
        waitForAlert("您已禁用蜗壳访问系统定位，签到功能将无法正常使用，请同意定位权限申请，并点击课程右上角签到雷达进行签到。");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With permission granted but GPS off, the app asks to turn on system location instead.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        push.event("cnote", user.id, "class-sign-in", signRequest(1, "aa:bb:cc:dd:ee:01"));
        waitForAlert("有老师发起点名，当前无法签到，现在打开系统定位功能。");
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Location fully on, Wi-Fi change permission denied: a Wi-Fi sign-in now gives the Wi-Fi
        // alert.
        shadowOf(app).denyPermissions(Manifest.permission.CHANGE_WIFI_STATE);
        push.event("cnote", user.id, "class-sign-in", signRequest(1, "aa:bb:cc:dd:ee:01"));
        waitForAlert("您已禁用蜗壳访问系统wifi，签到功能将无法正常使用，请通过wifi权限申请，并点击课程右上角签到雷达进行签到。");
        // A sign-in without Wi-Fi needs no Wi-Fi permission.
        push.event("cnote", user.id, "class-sign-in", signRequest(0, null));
        // The attendance dialog opens although the Wi-Fi permission is still denied.
        waitForDialogText(R.id.text_attendance_chapter);
        assertEquals("", CnoteApplication.signRequest.checkedBssid);
    }

    @Test
    public void newTalkPostAndHelpReplyLightTheirMarks() throws Exception {
        WokeCategories categories = StubServers.area(WokeCategories.class);
        // The user picks a category before sign-in.
        categories.choose(user, categories.category("校园", 1));
        ParaUtils.getInstance().saveFavActivity(true);
        WokeActivity woke = signedIn(WokeActivity.class);
        // Four red marks exist once the tabs are built; the indexes below depend on that order.
        waitUntil("the tabs", () -> woke.reds.size() == 4);
        push.event("woke", user.id, "woke-news", post(1, "", "食堂新开了窗口"));
        // The post has is_talking 1, so the mark at index 2, the talk tab's, lights and the one at
        // index 1 stays off.
        waitUntil("the talk tab's dot", () -> woke.reds.get(2).getVisibility() == View.VISIBLE);
        assertTrue(BaseActivity.isTalkRed);
        assertEquals(View.GONE, woke.reds.get(1).getVisibility());
        // A reply to the user's help post is no @me reply.
        WokeNews news = StubServers.area(WokeNews.class);
        // A help post by the user, which the classmate answers below.
        WokeNews.Post help = news.help(user, "谁有伞", 5, 31.84, 117.26);
        news.reply(StubServers.accounts().create("classmate", "secret2", "13800000002"), help, "我有");
        // A reply to a help post sets the social reply flag and Info.RECEIVE_REPLY, not the @me
        // mark.
        waitUntil("the social reply mark", () -> woke.hasSocialReply);
        assertEquals("我有", Info.RECEIVE_REPLY.content);
        assertEquals(View.GONE, woke.atRed.getVisibility());
    }

    @Test
    public void replyToMyPostReachesMeAndJoinsTheOpenAtMeList() throws Exception {
        ParaUtils.getInstance().saveFavActivity(true);
        WokeActivity woke = signedIn(WokeActivity.class);
        WokeNews news = StubServers.area(WokeNews.class);
        WokeNews.Post post = news.talk(user, "明天有雨吗");
        Accounts.Account other = StubServers.accounts().create("classmate", "secret2", "13800000002");
        news.reply(other, post, "会下雨");
        // A reply to the user's own talk post lights both the @me mark and the menu's mark.
        waitUntil("the @me dots", () -> woke.atRed.getVisibility() == View.VISIBLE && woke.menuRed.getVisibility() == View.VISIBLE);
        ((NavigationView) woke.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.line_menu_atMe, 0);
        // Opening @me from the navigation menu starts the reply screen, which then comes in front
        // of woke.
        WokeMyReplyActivity replies = next(woke, WokeMyReplyActivity.class);
        // Woke leaves sight so only the reply screen is in front, as after a real screen change.
        leave(woke);
        ((TabLayout) replies.findViewById(R.id.tab)).getTabAt(1).select();
        // The @me page's view exists only after its tab is selected, so both the view and the
        // first row are awaited.
        waitUntil("the @me list", () -> replies.atMe.getView() != null && rows(replies) == 1);
        // A second reply arrives while the list is open and must join it without reopening.
        news.reply(other, post, "带伞");
        waitUntil("the new reply", () -> rows(replies) == 2);
        RecyclerView list = replies.atMe.getView().findViewById(R.id.replies);
        // Measure and layout give the list a size, so it creates view holders; without them
        // findViewHolderForAdapterPosition would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        // Position 0 must hold the newest reply, so the list shows newest first.
        TextView top = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.replyContent);
        // The row's text is the failure message, showing what was found instead.
        assertTrue(top.getText().toString(), top.getText().toString().contains("带伞"));
    }

    @Test
    public void banAndNoticeShowTheirOwnDialogs() throws Exception {
        ParaUtils.getInstance().saveFavActivity(true);
        signedIn(WokeActivity.class);
        // Ban and notice use different view ids, so each wait finds its own dialog even while both
        // are showing.
        push.event("woke", user.id, "woke-forbidden", ban("期末答案"));
        assertEquals("期末答案", waitForDialogText(R.id.title_content).getText().toString());
        push.event("woke", user.id, "woke-notice", inform("系统维护", "今晚十点停机"));
        assertEquals("系统维护", waitForDialogText(R.id.inform_title).getText().toString());
    }

    @Test
    public void banNoticeAndHelpReplySentWhileAwayComeOnceWithTheNextSignIn() throws Exception {
        // Everything below is sent before sign-in, while no service is connected, so it can only
        // come with the next sign-in.
        WokeNews news = StubServers.area(WokeNews.class);
        // other() supplies another account to write the reply.
        news.reply(other(), news.help(user, "谁有伞", 5, 31.84, 117.26), "我有");
        push.event("woke", user.id, "woke-forbidden", ban("期末答案"));
        push.event("woke", user.id, "woke-notice", inform("系统维护", "今晚十点停机"));
        ParaUtils.getInstance().saveFavActivity(true);
        WokeActivity woke = signedIn(WokeActivity.class);
        // Both dialogs open straight after sign-in from the stored messages.
        assertEquals("期末答案", waitForDialogText(R.id.title_content).getText().toString());
        assertEquals("系统维护", waitForDialogText(R.id.inform_title).getText().toString());
        assertTrue(woke.hasSocialReply);
        // A second login after delivery shows the stored messages cleared: a zero reply count and
        // empty lists, so they come once.
        Map<?, ?> again = (Map<?, ?>) StubServers.woke().loginJson(user).get("message");
        assertEquals(0, again.get("woke_help_reply"));
        assertEquals(Collections.emptyList(), again.get("woke_forbidden"));
        assertEquals(Collections.emptyList(), again.get("woke_notification"));
    }

    @Test
    public void inTheBackgroundMessagesAreNotificationsOpeningTheirScreens() throws Exception {
        // The home screen leaves sight right after sign-in, so the app is in the background when
        // events arrive.
        leave(signedIn(ActivityHome.class));
        push.event("cnote", user.id, "course-notice", notice("操作系统", "王老师", "明天停课"));
        push.event("woke", user.id, "woke-news", post(1, "", "食堂新开了窗口"));
        push.event("woke", user.id, "woke-reply", reply(5, "说得对"));
        push.event("woke", user.id, "woke-forbidden", ban("期末答案"));
        push.event("woke", user.id, "woke-notice", inform("系统维护", "今晚十点停机"));
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification per event: five events, five notifications.
        waitUntil("five notifications", () -> shadowOf(manager).getAllNotifications().size() == 5);
        // Keyed by notification text, which differs for every event, so each can be found by its
        // content.
        Map<String, Notification> byText = new LinkedHashMap<>();
        Map<String, Intent> screens = new LinkedHashMap<>();
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            byText.put(n.extras.getString(Notification.EXTRA_TEXT), n);
            // The intent the notification's pending intent would start, read without tapping.
            screens.put(n.extras.getString(Notification.EXTRA_TEXT), shadowOf(n.contentIntent).getSavedIntent());
        }
        assertTrue(screens.get("明天停课").getBooleanExtra("has_notice", false));
        assertTrue(screens.get("食堂新开了窗口").getBooleanExtra("redIsShow", false));
        assertEquals(WokeActivity.class.getName(), screens.get("说得对").getComponent().getClassName());
        // The reply notification also raises the stored token's reply counter to 1.
        assertEquals(1, WokeTokenStore.getInstance().getUserToken().message.woke_reply);
        assertTrue(screens.get("期末答案").getBooleanExtra("forbidden", false));
        assertTrue(screens.get("今晚十点停机").getBooleanExtra("notice", false));

        // Tapping the course notice opens the home screen with the notice.
        ActivityHome opened = open(byText.get("明天停课"), ActivityHome.class);
        // Tapping the course notice opens home, which shows the notice dialog from the intent's
        // extras.
        assertEquals("　　明天停课", waitForDialogText(R.id.tvContent).getText().toString());
        // Tapping the reply opens the woke screen with its red dots.
        WokeActivity woke = open(byText.get("说得对"), WokeActivity.class);
        // The reply screen opens with the @me mark lit from the counter set above.
        assertEquals(View.VISIBLE, woke.atRed.getVisibility());
    }

    // ---------------------------------------------------------------- helpers

    /**
     * Signs in from the launcher, whose screen then leaves as on a phone, and starts the push
     * services.
     */
    private <T extends Activity> T signedIn(Class<T> expected) throws Exception {
        // Launching the launcher screen and signing in queue the start intents that startServices
        // reads.
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
        T screen = next(login, expected);
        // The login screen leaves as it would on a phone once the next screen is in front.
        leave(login);
        // Services start only after sign-in, when there is a user for them to connect as.
        startServices();
        return screen;
    }

    /** The screen goes out of sight, as when another comes in front or the user leaves the app. */
    private static void leave(Activity screen) {
        // Pause comes before stop, the order Android calls them when a screen goes out of sight.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
    }

    /** A course of the user whose current chapter 进程调度 王老师 teaches. */
    private CnoteCourses.Course course() {
        CnoteCourses courses = StubServers.area(CnoteCourses.class);
        // The course lives in unit 计算机学院 and term 2023秋 and is taught by 王老师.
        CnoteCourses.Course c = courses.course(courses.unit("计算机学院"), courses.term("2023秋"), "操作系统", "王老师");
        courses.chapter(c, "进程调度", "王老师");
        // Joining makes the user a member, so course notices and sign-ins reach them.
        courses.join(c, user);
        return c;
    }

    /** Starts the two push services the sign-in started, as Android would, and waits for both connections. */
    private void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Two rounds, one for each service the sign-in started.
        for (int i = 0; i < 2; i++) {
            // Each call takes the next queued start intent, in the order the app started them.
            Intent intent = shadowOf(app).getNextStartedService();
            // Any intent that is not for MessagingService is taken as WokeMessager's.
            Class<? extends Service> type = intent.getComponent().getClassName().equals(MessagingService.class.getName())
                    ? MessagingService.class : WokeMessager.class;
            // Create then onStartCommand with flags 0 and start id 1, as Android would deliver the
            // intent.
            services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
        }
        // Returns only when the stub counts one connection for each service.
        waitUntil("both connections", () -> push.connected("cnote", user.id) == 1 && push.connected("woke", user.id) == 1);
    }

    /** Lets the main looper's clock run a second at a time until the condition holds. */
    private static void advanceUntil(String what, BooleanSupplier condition) {
        // Each check first runs a second of the main looper's fake clock, so delayed work such as
        // ping timers fires; without it the clock stays still and timed conditions never come.
        waitUntil(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return condition.getAsBoolean();
        });
    }

    /** Waits for a showing dialog, the latest such, with a view of that id holding text; answers the view. */
    private static TextView waitForDialogText(int id) {
        // One-element array so the lambda can hand back the view it found.
        TextView[] found = new TextView[1];
        waitUntil("a dialog with " + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(id), () -> {
            List<Dialog> shown = ShadowDialog.getShownDialogs();
            // Searched from the newest shown dialog back, so the latest match wins.
            for (int i = shown.size() - 1; i >= 0; i--) {
                // Dismissed dialogs stay in the shown list, so only those still showing are
                // searched.
                View v = shown.get(i).isShowing() ? shown.get(i).getWindow().getDecorView().findViewById(id) : null;
                // Text must be non-empty, so a dialog shown before its text is set is not taken.
                if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                    found[0] = (TextView) v;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Taps the notification and starts the screen it opens, as Android would. */
    private static <T extends Activity> T open(Notification n, Class<T> expected) throws Exception {
        // Sending the pending intent records the activity start on the application shadow.
        n.contentIntent.send();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The tap must open the expected screen before the screen is built from it.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the sent intent, so its extras reach the screen as on a tap.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    /** Waits for an alert dialog with that message. */
    private static void waitForAlert(String message) {
        waitUntil("the alert " + message, () -> {
            // Only the latest alert dialog is checked, so a wait for one message is not met by an
            // older alert.
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(shadowOf(d).getMessage().toString());
        });
    }

    private static WifiManager wifi() {
        return (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    }

    private static ScanResult scan(String bssid) {
        // BSSID is a public field, set straight on an otherwise empty scan result.
        ScanResult r = new ScanResult();
        r.BSSID = bssid;
        return r;
    }

    /** Sign-in 7 of chapter 进程调度 by 王老师; is_wifi 1 with that access point. */
    private static Map<String, Object> signRequest(int isWifi, String bssid) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Fixed ids: sign-in 7 of course 3.
        m.put("id", 7);
        m.put("course_id", 3);
        m.put("chapter_name", "进程调度");
        m.put("teacher_name", "王老师");
        m.put("is_active", true);
        m.put("have_signed_in", false);
        m.put("is_wifi", isWifi);
        // Location info is added only with a BSSID; signRequest(0, null) gives a request without
        // it.
        if (bssid != null) m.put("location_info", Collections.singletonMap("bssids", Collections.singletonList(bssid)));
        return m;
    }

    /**
     * Every post has id 11, which reply() uses as news_id.
     */
    private static Map<String, Object> post(int isTalking, String title, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", 11);
        m.put("title", title);
        m.put("content", content);
        m.put("is_talking", isTalking);
        return m;
    }

    private static Map<String, Object> reply(int id, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("content", content);
        m.put("news_id", 11);
        // Publish time in whole seconds since the epoch, as a number.
        m.put("publish_time", System.currentTimeMillis() / 1000);
        return m;
    }

    private static Map<String, Object> ban(String title) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title);
        m.put("punish_score", "5");
        m.put("punish_time", 3);
        // Here publish time is the seconds count as a string, as in inform, whereas reply and
        // notice send a number.
        m.put("publish_time", String.valueOf(System.currentTimeMillis() / 1000));
        m.put("is_talking", 0);
        m.put("delete_user", 1);
        return m;
    }

    private static Map<String, Object> inform(String title, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("title", title);
        m.put("content", content);
        // Publish time as a string of seconds, as in ban.
        m.put("publish_time", String.valueOf(System.currentTimeMillis() / 1000));
        return m;
    }

    private static Map<String, Object> notice(String course, String sender, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("course_name", course);
        m.put("content", content);
        m.put("sender", sender);
        // Creation time in whole seconds since the epoch.
        m.put("created_at", System.currentTimeMillis() / 1000);
        return m;
    }
}
