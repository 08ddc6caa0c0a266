package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvatro.com.classnote.ui.dialog.AttendanceDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import stubserver.CnoteCourses;
import stubserver.CnoteSignIn;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Attendance and the exam face check (issue 8): photo sign-in from a course's sign-in radar, the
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
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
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

    private static byte[] png(int color, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(b).drawColor(color);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** Writes the picture where the camera or crop app was asked to put it. */
    private static void write(Activity screen, Intent request, byte[] picture) throws IOException {
        Uri uri = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = screen.getContentResolver().openOutputStream(uri)) {
            out.write(picture);
        }
    }

    /** The front-camera photo and its crop, handed back as the camera and crop apps do. */
    private static void photoAndCrop(Activity screen, int color) throws IOException {
        IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertTrue(camera.intent.getBooleanExtra("android.intent.extra.USE_FRONT_CAMERA", false));
        write(screen, camera.intent, png(color, 90, 120));
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        write(screen, crop.intent, png(color, 50, 50));
        shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, null);
    }

    private static AttendanceDialog attendanceDialog() {
        waitUntil("the sign-in dialog", () -> ShadowDialog.getLatestDialog() instanceof AttendanceDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AttendanceDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /** Waits for an alert with that message and returns it. */
    private static AlertDialog alert(String message) {
        waitUntil("the alert " + message, () -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            return d != null && d.isShowing() && message.equals(String.valueOf(shadowOf(d).getMessage()));
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The colour in the middle of a stored picture. */
    private static int colorOf(byte[] picture) {
        Bitmap b = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void radarSignsInWithFrontCameraPhotoWhereClassroomWifiIsSeen() throws Exception {
        CnoteCourses.Course c = course("数据结构", "第三章 链表", "王老师");
        CnoteSignIn.Request r = signIns().open(c, "AA:BB:CC:DD:EE:01");
        place(true, "11:22:33:44:55:66", "AA:BB:CC:DD:EE:01");
        ActivityHome home = signIn(ActivityHome.class);

        radar(home).performClick();
        AttendanceDialog dialog = attendanceDialog();
        assertEquals("章节：第三章 链表", text(dialog, R.id.text_attendance_chapter));
        assertEquals("教师：王老师", text(dialog, R.id.text_attendance_teacher));
        dialog.findViewById(R.id.btn_attendance_sign).performClick();
        photoAndCrop(home, 0xff2040c0);
        alert("签到成功！");

        CnoteSignIn.SignIn s = signIns().signIn(r, user);
        assertEquals(CnoteSignIn.PHOTO, s.type);
        assertEquals("aabbccddee01", s.bssid);
        assertEquals(0xff2040c0, colorOf(signIns().photo(s.photoId)));
        assertNull(CnoteApplication.signRequest);
    }
}
