package com.velvatro.com.classnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.hms.hmsscankit.ScanKitActivity;
import com.velvatro.com.classnote.ui.dialog.AttendanceDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.function.Predicate;

import stubserver.CnoteCourses;
import stubserver.CnoteExams;
import stubserver.CnoteProfile;
import stubserver.CnoteSignIn;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attendance and the exam face check: photo sign-in from a course's sign-in radar, the
 * sign-in history, the pending sign-in checked again on resume, the exam face check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AttendanceTest extends AppTest {

    private static CnoteCourses courses() {
        return StubServers.area(CnoteCourses.class);
    }

    private static CnoteSignIn signIns() {
        return StubServers.area(CnoteSignIn.class);
    }

    private static CnoteProfile profile() {
        return StubServers.area(CnoteProfile.class);
    }

    private static CnoteExams exams() {
        return StubServers.area(CnoteExams.class);
    }

    /** A course of the user whose current chapter the teacher teaches. */
    private CnoteCourses.Course course(String name, String chapter, String teacher) {
        CnoteCourses.Course c = courses().course(courses().unit("计算机学院"), courses().term("2023秋"), name, teacher);
        courses().chapter(c, chapter, teacher);
        courses().join(c, user);
        return c;
    }

    /** Where the phone is: location on or off, the access points its Wi-Fi sees. */
    private static void place(boolean location, String... bssids) {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The providers change one after the other, each telling the app.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, location);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        List<ScanResult> seen = new ArrayList<>();
        for (String b : bssids) seen.add(ShadowScanResult.newInstance("classroom", b, "", -50, 2412));
        shadowOf(wifi).setScanResults(seen);
    }

    /** Opens the first of my courses and returns the sign-in radar it puts in the toolbar. */
    private static View radar(ActivityHome home) {
        ListView list = home.findViewById(R.id.listview_home_my_course_content);
        waitUntil("my courses", () -> list.getChildCount() > 0 && list.getAdapter().getCount() > list.getFooterViewsCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof CourseInfoFragment);
        return home.imgSearch;
    }

    /** Writes the picture where the camera or crop app was asked to put it. */
    private static void write(Activity screen, Intent request, byte[] picture) throws IOException {
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(uri)) {
            out.write(picture);
        }
    }

    /** The front-camera photo, handed back as the camera app does; answers the crop asked next. */
    private static IntentForResult photo(Activity screen, int color) throws IOException {
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        write(screen, camera.intent, png(color, 90, 120));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        return crop;
    }

    /** The front-camera photo and its crop, handed back as the camera and crop apps do. */
    private static void photoAndCrop(Activity screen, int color) throws IOException {
        IntentForResult crop = photo(screen, color);
        write(screen, crop.intent, png(color, 50, 50));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    /** The last dialog shown of that type that is showing and passes the test, or null. */
    private static <T extends Dialog> T shown(Class<T> type, Predicate<T> test) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        for (int i = all.size() - 1; i >= 0; i--) {
            Dialog d = all.get(i);
            if (type.isInstance(d) && d.isShowing() && test.test(type.cast(d))) return type.cast(d);
        }
        return null;
    }

    /** Whether the dialog belongs to that screen. */
    private static boolean on(Dialog d, Activity screen) {
        Context c = d.getContext();
        while (c instanceof ContextWrapper && c != screen) c = ((ContextWrapper) c).getBaseContext();
        return c == screen;
    }

    /** The sign-in dialog of that screen (every screen still resumed gets the app's broadcast). */
    private static AttendanceDialog attendanceDialog(Activity screen) {
        waitUntil("the sign-in dialog", () -> shown(AttendanceDialog.class, d -> on(d, screen)) != null);
        return shown(AttendanceDialog.class, d -> on(d, screen));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String minute(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    /** Waits until the image view shows a picture of that colour loaded from the server. */
    private static void waitForPicture(ImageView view, int color) {
        waitUntil("the picture", () -> view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(1, 1) == color);
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Presses a button of the alert; the alert hands the press on through the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for a toast with that text; the Q&A screen's own toasts may come after it. */
    private static void toast(String text) {
        waitUntil("the toast " + text, () -> ShadowToast.showedToast(text));
    }

    /** A sign-in photo as the app sends it: a JPEG of at most 31 KB, of the colour taken. */
    private static void assertSignInPhoto(int color, byte[] picture) {
        assertTrue("a JPEG", (picture[0] & 0xff) == 0xff && (picture[1] & 0xff) == 0xd8);
        assertTrue("at most 31 KB", picture.length <= 31 * 1024);
        Bitmap b = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int middle = b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
        for (int shift = 0; shift < 24; shift += 8) {
            assertEquals(color >> shift & 0xff, middle >> shift & 0xff, 8);
        }
    }

    /** Signs in and keeps the home screen's controller, so that Android may rebuild the screen. */
    private ActivityController<ActivityHome> signInHome() throws ClassNotFoundException {
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
        waitUntil("the home screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ActivityHome.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    @Test
    public void radarSignsInWithFrontCameraPhotoWhereClassroomWifiIsSeen() throws Exception {
        CnoteCourses.Course c = course("数据结构", "第三章 链表", "王老师");
        CnoteSignIn.Request r = signIns().open(c, "AA:BB:CC:DD:EE:01");
        place(true, "11:22:33:44:55:66", "AA:BB:CC:DD:EE:01");
        ActivityController<ActivityHome> screen = signInHome();
        ActivityHome home = screen.get();

        radar(home).performClick();
        AttendanceDialog dialog = attendanceDialog(home);
        assertEquals("章节：第三章 链表", text(dialog, R.id.text_attendance_chapter));
        assertEquals("教师：王老师", text(dialog, R.id.text_attendance_teacher));
        dialog.findViewById(R.id.btn_attendance_sign).performClick();
        // Android rebuilds the screen while the camera is open.
        home = screen.recreate().get();
        photoAndCrop(home, 0xff2040c0);
        press(alert("签到成功！"), AlertDialog.BUTTON_POSITIVE);

        CnoteSignIn.SignIn s = signIns().signIn(r, user);
        assertEquals(CnoteSignIn.PHOTO, s.type);
        assertEquals("aabbccddee01", s.bssid);
        assertSignInPhoto(0xff2040c0, signIns().photo(s.photoId));
        assertNull(CnoteApplication.signRequest);

        // Signed in with a photo already: the radar offers a retake, again after one put off.
        View radar = radar(home);
        radar.performClick();
        alert("您已上传拍照完成点名签到，是否再次拍照更新头像？").cancel();
        shadowOf(Looper.getMainLooper()).idle();
        radar.performClick();
        press(alert("您已上传拍照完成点名签到，是否再次拍照更新头像？"), AlertDialog.BUTTON_POSITIVE);
        attendanceDialog(home).findViewById(R.id.btn_attendance_sign).performClick();
        photoAndCrop(home, 0xff30a050);
        press(alert("签到成功！"), AlertDialog.BUTTON_POSITIVE);
        assertSignInPhoto(0xff30a050, signIns().photo(signIns().signIn(r, user).photoId));
    }

    @Test
    public void radarRefusesOutsideRangeAsksForLocationAndShowsWhyServerRefused() throws Exception {
        CnoteCourses.Course c = course("操作系统", "第一章 进程", "李老师");
        place(true, "11:22:33:44:55:66");
        ActivityHome home = signIn(ActivityHome.class);
        View radar = radar(home);

        // Location refused once: asked again, and once allowed the radar goes on.
        notAllowed(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        radar.performClick();
        allowWhenAsked(home, Manifest.permission.ACCESS_FINE_LOCATION);
        press(alert("当前没有教师发起点名或点名已结束"), AlertDialog.BUTTON_NEGATIVE);

        CnoteSignIn.Request r = signIns().open(c, "aa:bb:cc:dd:ee:02");
        radar.performClick();
        waitForToast("当前不在签到范围！");

        place(false, "11:22:33:44:55:66", "AA:BB:CC:DD:EE:02");
        radar.performClick();
        press(alert("当前无法签到，现在打开系统定位功能。"), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
        // Location turned on in the settings: the radar goes on by itself.
        place(true, "11:22:33:44:55:66", "AA:BB:CC:DD:EE:02");
        attendanceDialog(home).findViewById(R.id.btn_attendance_sign).performClick();
        // The teacher ends the sign-in while the photo is taken.
        signIns().stop(r);
        photoAndCrop(home, 0xff808080);
        alert("签到已结束，请联系任课教师");
        assertNull(signIns().signIn(r, user));
        assertNull(CnoteApplication.signRequest);
    }

    @Test
    public void historyShowsEachSignInWithTypeTimeChapterAndPhotoPageByPage() throws Exception {
        user.realName = "张三";
        user.salaryNo = "PB20001";
        user.photo = "a1";
        StubServers.cnote().photos.put("a1", png(0xffc02020, 12, 12), "image/png");
        CnoteCourses.Course c = course("编译原理", "第一章 词法分析", "赵老师");
        CnoteSignIn.Request first = signIns().open(c);
        CnoteSignIn.SignIn photo = signIns().photoSign(first, user, png(0xff2040c0, 20, 20), "image/png", "");
        signIns().stop(first);
        courses().chapter(c, "第二章 语法分析", "赵老师");
        CnoteSignIn.Request second = signIns().open(c);
        CnoteSignIn.SignIn byTeacher = signIns().teacherSign(second, user);
        signIns().stop(second);
        ActivityHome home = signIn(ActivityHome.class);

        radar(home).performClick();
        press(alert("当前没有教师发起点名或点名已结束"), AlertDialog.BUTTON_POSITIVE);
        View history = home.getSupportFragmentManager().findFragmentById(R.id.tool).getView();
        assertEquals("张三", text(history, R.id.name));
        assertEquals("PB20001", text(history, R.id.sno));
        waitForPicture(history.findViewById(R.id.avatar), 0xffc02020);
        ViewPager pager = history.findViewById(R.id.viewPager);
        waitUntil("two pages", () -> pager.getChildCount() == 2);
        View latest = pager.getChildAt(0);
        assertEquals("第二章 语法分析", text(latest, R.id.name));
        assertEquals("教师改签", text(latest, R.id.ast));
        assertEquals("签到时间:" + minute(byTeacher.time), text(latest, R.id.time));

        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        View earlier = pager.getChildAt(1);
        assertEquals("第一章 词法分析", text(earlier, R.id.name));
        assertEquals("拍照签到", text(earlier, R.id.ast));
        assertEquals("上传时间:" + minute(photo.time), text(earlier, R.id.time));
        waitForPicture(earlier.findViewById(R.id.new_photo), 0xff2040c0);
    }

    @Test
    public void pendingSignInIsOfferedAgainWhenAScreenResumesWhileNotSignedIn() throws Exception {
        CnoteCourses.Course c = course("线性代数", "第五章 特征值", "孙老师");
        CnoteSignIn.Request marked = signIns().open(c);
        place(true, "11:22:33:44:55:66");
        ActivityHome home = signIn(ActivityHome.class);
        View radar = radar(home);

        // Put off, then signed in by the teacher: the next screen drops it.
        radar.performClick();
        attendanceDialog(home).cancel();
        signIns().teacherSign(marked, user);
        NavigationView drawer = home.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.line_menu_setup, 0);
        ActivitySetup setup = next(home, ActivitySetup.class);
        waitUntil("the request dropped", () -> CnoteApplication.signRequest == null);
        assertNull(shown(AttendanceDialog.class, d -> on(d, setup)));

        // Put off and not signed in: the next screen offers it again.
        signIns().stop(marked);
        CnoteSignIn.Request r = signIns().open(c);
        radar.performClick();
        attendanceDialog(home).cancel();
        home.findViewById(R.id.asks).performClick();
        ActivityMyAskQuestion ask = next(home, ActivityMyAskQuestion.class);
        AttendanceDialog again = attendanceDialog(ask);
        assertEquals("章节：第五章 特征值", text(again, R.id.text_attendance_chapter));
        again.findViewById(R.id.btn_attendance_sign).performClick();
        photoAndCrop(ask, 0xff406080);
        alert("签到成功！");
        assertSignInPhoto(0xff406080, signIns().photo(signIns().signIn(r, user).photoId));

        // Put off at the crop: the next screen offers it again.
        signIns().stop(r);
        signIns().open(c);
        radar.performClick();
        attendanceDialog(home).findViewById(R.id.btn_attendance_sign).performClick();
        shadowOf(home).receiveResult(photo(home, 0xff406080).intent, Activity.RESULT_CANCELED, null);
        drawer.getMenu().performIdentifierAction(R.id.line_menu_setup, 0);
        attendanceDialog(next(home, ActivitySetup.class));
    }

    /** The drawer's exam face check. */
    private static void faceCheck(Activity screen) {
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.line_face_check, 0);
    }

    /** The user said no to these before; the app asks again. */
    private static void notAllowed(String... permissions) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(permissions);
        for (String p : permissions) shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, true);
    }

    /** Allows what the screen asks for, as the system's prompt hands the answer back. */
    private static void allowWhenAsked(Activity screen, String permission) {
        waitUntil("the permission asked for", () -> shadowOf(screen).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(permission, asked.requestedPermissions[0]);
        shadowOf(screen).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] granted = new int[asked.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
    }

    /** Reads the code with the scan kit's screen, which hands its text back to the screen that asked. */
    private static void scan(Activity screen, String code) {
        // The latest screen started for a result (the sign-in screen's plain start has none).
        waitUntil("the scanner", () -> shadowOf(screen).peekNextStartedActivityForResult() != null
                && shadowOf(screen).peekNextStartedActivityForResult().requestCode >= 0);
        IntentForResult scan = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(new ComponentName(screen, ScanKitActivity.class), scan.intent.getComponent());
        ScanKitActivity kit = Robolectric.buildActivity(ScanKitActivity.class, scan.intent).setup().get();
        ((EditText) kit.findViewById(android.R.id.edit)).setText(code);
        kit.findViewById(android.R.id.button1).performClick();
        shadowOf(screen).receiveResult(scan.intent, shadowOf(kit).getResultCode(), shadowOf(kit).getResultIntent());
    }

    /** The photo of the student taken at the exam. */
    private static void examPhoto(Activity screen, int color) throws IOException {
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        write(screen, camera.intent, png(color, 60, 80));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void faceCheckFromHomeScansExamCodeAndShowsServerAnswer() throws Exception {
        profile().putFace(user.id, png(0xff9060a0, 60, 80));
        profile().approveFace(user.id);
        CnoteExams.Exam exam = exams().exam("高等数学期末考试");
        ActivityHome home = signIn(ActivityHome.class);
        notAllowed(Manifest.permission.CAMERA);

        faceCheck(home);
        allowWhenAsked(home, Manifest.permission.CAMERA);
        scan(home, "图书馆三楼 A-12 座位");
        waitForToast("该二维码非机考验证二维码！");

        faceCheck(home);
        scan(home, exam.code());
        waitForToast("扫码成功，请录入本人人脸照片");
        examPhoto(home, 0xff9060a0);
        waitForToast("人脸验证通过");
        assertEquals(Boolean.TRUE, exam.checks.get(user.id));
    }

    @Test
    public void faceCheckFollowsFacePhotoStateAndRefusesAnotherFace() throws Exception {
        CnoteExams.Exam exam = exams().exam("大学英语四级");
        ActivityHome home = signIn(ActivityHome.class);
        home.findViewById(R.id.asks).performClick();
        ActivityMyAskQuestion ask = next(home, ActivityMyAskQuestion.class);
        waitUntil("the board's drawer", () -> ask.textUsername != null);

        faceCheck(ask);
        toast("未上传图片，无法验证");
        profile().putFace(user.id, png(0xff9060a0, 60, 80));
        faceCheck(ask);
        toast("图片未审核，请联系管理员审核图片");

        profile().approveFace(user.id);
        notAllowed(Manifest.permission.CAMERA);
        faceCheck(ask);
        allowWhenAsked(ask, Manifest.permission.CAMERA);
        scan(ask, exam.code());
        examPhoto(ask, 0xff20c040);
        toast("人脸比对不一致，验证未通过");
        assertEquals(Boolean.FALSE, exam.checks.get(user.id));
    }
}
