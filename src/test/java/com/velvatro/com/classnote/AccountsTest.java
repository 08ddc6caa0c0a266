/*
 * Drives the account screens end to end under Robolectric: each test starts at the launcher or
 * signs in, works the views and dialogs, and checks both what the screens show and what the stub
 * servers stored. The small helpers act on whatever dialog was shown last, press alert buttons of
 * either AlertDialog kind, trigger drawer items, and pop intents started for a result. Every test
 * relies on the base class resetting the servers before it and leaving the single account `user`,
 * whose fields it reads and writes directly. Server answers arrive on other threads, so any check
 * that follows a request waits through waitUntil or waitForToast. A plain toast() read is used
 * only after checks the screen makes before any request.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.provider.MediaStore;
import android.support.v7.widget.SwitchCompat;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.entity.chapter.Ppt_Item;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.Permission;
import java.time.Duration;
import java.util.Arrays;

import stubserver.Accounts;
import stubserver.CnoteAuth;
import stubserver.CnoteProfile;
import stubserver.StubServers;
import stubserver.WokeProfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Register, forgotten password, change password, settings and my information, each from the
 * launcher against the stub servers.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest extends AppTest {

    /**
     * Fetched anew on each call rather than kept in a field; tests read from it the last SMS code
     * sent to a phone number, which the screens then need typed back.
     */
    private static CnoteAuth auth() {
        return StubServers.area(CnoteAuth.class);
    }

    /** A small JPEG of one colour, as a camera or gallery gives. */
    private static byte[] jpeg(int color) {
        // A 40×40 bitmap filled with one colour. Tests use different colours, so each picture's
        // bytes differ from the others.
        Bitmap b = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 90 JPEG. Callers compare these exact bytes with what a server stored, so the
        // assertion holds only if the app uploads the picked file unchanged.
        b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static File write(File file, byte[] data) throws IOException {
        // Creates nested directories such as the chapter folder under PPT_PATH. Its result is
        // ignored; if the directory cannot be made, the FileOutputStream below throws instead.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        // Returning the file lets callers write and keep the reference in one expression.
        return file;
    }

    /** Clicks a view of the dialog shown last. */
    private static Dialog clickInDialog(int id) {
        // Only the most recently shown dialog is reached, so this must follow the action that
        // opened it; a dismissed dialog can still be the latest one.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
        // Runs the work the click posted, such as dismissing this dialog and showing the next one.
        // The returned dialog lets a caller tell it apart from whatever is latest afterwards.
        shadowOf(Looper.getMainLooper()).idle();
        return d;
    }

    /** Presses a button (DialogInterface.BUTTON_...) of the alert dialog shown last. */
    private static void press(int which) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The app shows both support and framework alert dialogs, and each has its own getButton.
        // Any other Dialog type fails here with a ClassCastException.
        if (d instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) d).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(which).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types into a view of the dialog shown last. */
    private static void typeInDialog(int id, String text) {
        ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
    }

    /**
     * Fires the item through the drawer's menu by its identifier, with flag 0, rather than tapping
     * a row. The idle below lets the item's handler start its screen.
     */
    private static void drawerItem(Activity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent the activity started for a result last; it leaves the started list too. */
    private static Intent startedForResult(Activity a) {
        // Robolectric records an activity started for a result in its started list as well.
        // Popping it there too keeps a later next(a, ...) from meeting this camera or gallery
        // intent and failing its class check.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).getNextStartedActivity();
        return intent;
    }

    /**
     * Text of the newest toast, or null when none has been shown. Unlike waitForToast it neither
     * waits nor skips toasts it has already seen.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Throws a NullPointerException when the id is not in the activity's layout, and a
     * ClassCastException when the view is not a TextView.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // ---------------------------------------------------------------- register

    @Test
    public void registerWithCodeAndPhotoThenSignIn() throws Exception {
        ActivityLogin login = launch();
        click(login, R.id.text_login_register);
        ActivityRegister register = next(login, ActivityRegister.class);

        type(register, R.id.edit_register_phone, "13900000002");
        click(register, R.id.text_register_phone);
        // The code request goes to the stub server off the main thread, so the test waits until
        // the server has recorded a code for this number.
        waitUntil("the SMS code", () -> auth().lastSmsCode("13900000002") != null);
        TextView codeLabel = register.findViewById(R.id.text_register_phone);
        // While the countdown runs, the label shows a number of seconds and refuses clicks, so a
        // second code cannot be asked for.
        assertTrue(codeLabel.getText().toString().matches("\\d+秒"));
        assertFalse(codeLabel.isClickable());
        // Moves the paused main looper's clock 61 seconds ahead, past the countdown, after which
        // the label offers to send the code again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("重新验证", codeLabel.getText().toString());

        // The photo from the gallery, then its preview.
        byte[] photo = jpeg(Color.RED);
        // Kept in the cache directory, so the picker's answer below can carry it as a file: Uri.
        File picked = write(new File(register.getCacheDir(), "picked.jpg"), photo);
        click(register, R.id.text_take_photo);
        // In the photo menu, `choosing` leads to the gallery. The test expects a pick intent and
        // then answers it as the gallery would.
        clickInDialog(R.id.choosing);
        Intent pick = startedForResult(register);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Hands the picked Uri to the activity's onActivityResult, as though the gallery had
        // returned it.
        shadowOf(register).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        click(register, R.id.text_take_photo);
        // The second time the menu shows, `watching` opens a preview. Keeping the menu lets the
        // next lines check that a different dialog, holding the picture view, came up.
        Dialog menu = clickInDialog(R.id.watching);
        Dialog preview = ShadowDialog.getLatestDialog();
        assertTrue(preview != menu && preview.isShowing() && preview.findViewById(R.id.limage) != null);

        type(register, R.id.edit_register_username, "newbie");
        type(register, R.id.edit_register_salary, "PB2001");
        type(register, R.id.edit_register_pwd, "secret2");
        type(register, R.id.edit_register_pwd_confirm, "secret2");
        // The code the stub recorded for this number, which the server checks on registration.
        type(register, R.id.edit_register_mobile_code, auth().lastSmsCode("13900000002"));
        click(register, R.id.btn_register_reg);
        waitForToast("注册成功");
        assertTrue(register.isFinishing());
        Accounts.Account created = StubServers.accounts().byName("newbie");
        assertEquals("PB2001", created.salaryNo);
        assertEquals("13900000002", created.phone);
        // The photo stored under the new account's photo id holds exactly the picked bytes.
        assertArrayEquals(photo, StubServers.cnote().photos.get(created.photo).data);

        // The login screen started at the beginning is still in use. The new account's name and
        // password must now sign in.
        typeAndSignIn(login, "newbie", "secret2");
        next(login, ActivityHome.class);
    }

    @Test
    public void registerChecksFieldsInOrderAndShowsServerRefusals() throws Exception {
        ActivityLogin login = launch();
        click(login, R.id.text_login_register);
        ActivityRegister register = next(login, ActivityRegister.class);
        // Each row fills in one more field and expects the toast for the first field still
        // missing. A two-element row only presses the button; a three-element row first types its
        // value into the view named by its first element. The trailing space makes "12345 " six
        // characters long, yet the length toast is still expected.
        String[][] steps = {
                {"", "用户名不能为空"},
                {"edit_register_username", NAME, "学号不能为空"},
                {"edit_register_salary", "PB2002", "手机号不能为空"},
                {"edit_register_phone", "13900000003", "密码不能为空"},
                {"edit_register_pwd", "12345 ", "密码长度不能少于6位"},
                {"edit_register_pwd", "secret3", "密码不匹配"},
                {"edit_register_pwd_confirm", "secret3", "验证码不能为空"},
        };
        for (String[] step : steps) {
            if (step.length == 3) {
                // Resolves the view name from the row to its resource id at run time.
                type(register, register.getResources().getIdentifier(step[0], "id", register.getPackageName()), step[1]);
            }
            click(register, R.id.btn_register_reg);
            // These checks run before any request, so the toast is already there when the click
            // returns.
            assertEquals(step[step.length - 1], toast());
        }
        // Ten digits. Asking for a code is refused at once with the message that at least 11 are
        // needed.
        type(register, R.id.edit_register_phone, "1390000000");
        click(register, R.id.text_register_phone);
        assertEquals("手机号至少11位", toast());

        type(register, R.id.edit_register_phone, "13900000003");
        click(register, R.id.text_register_phone);
        waitUntil("the SMS code", () -> auth().lastSmsCode("13900000003") != null);
        // The leading "x" makes the code wrong, and the server's refusal arrives as a toast.
        type(register, R.id.edit_register_mobile_code, "x" + auth().lastSmsCode("13900000003"));
        click(register, R.id.btn_register_reg);
        waitForToast("验证码错误");
        type(register, R.id.edit_register_mobile_code, auth().lastSmsCode("13900000003"));
        click(register, R.id.btn_register_reg);
        // With the right code, the name NAME is refused as taken, because the base class created
        // that account before the test.
        waitForToast("用户名已被占用");
        // Neither refusal created an account; the base account is still the only one.
        assertEquals(1, StubServers.accounts().all().size());
    }

    // ---------------------------------------------------------------- forgotten password

    @Test
    public void forgottenPasswordIsResetWithTheSmsCode() throws Exception {
        ActivityLogin login = launch();
        // The forgotten-password link opens a dialog, and all of the typing below goes into that
        // dialog.
        click(login, R.id.text_login_forget);
        typeInDialog(R.id.edit_forget_phone, PHONE);
        clickInDialog(R.id.text_forget_get_code);
        waitForToast("验证码已发送");
        typeInDialog(R.id.edit_forget_code, auth().lastSmsCode(PHONE));
        typeInDialog(R.id.edit_forget_new_pwd, "newpass1");
        clickInDialog(R.id.btn_forget_reset);
        waitForToast("密码已重置，请用新密码登录");
        // The stub's account object is what the server changed, so its password field shows the
        // reset directly.
        assertEquals("newpass1", user.password);

        // Once the reset is done, the old password is refused and only the new one signs in.
        typeAndSignIn(login, NAME, PASSWORD);
        waitForToast("用户名或密码错误");
        typeAndSignIn(login, NAME, "newpass1");
        next(login, ActivityHome.class);
    }

    // ---------------------------------------------------------------- change password

    private ActivityResetPwd openChangePassword() throws Exception {
        // Settings is reached through the drawer item of the home screen, and password change
        // through settings.
        ActivityHome home = signIn(ActivityHome.class);
        drawerItem(home, R.id.line_menu_setup);
        ActivitySetup setup = next(home, ActivitySetup.class);
        click(setup, R.id.layout_setup_pwd);
        return next(setup, ActivityResetPwd.class);
    }

    @Test
    public void changedPasswordSignsInAlsoByItself() throws Exception {
        ActivityResetPwd reset = openChangePassword();
        // In this screen, the view ePhone takes the old password.
        type(reset, R.id.ePhone, PASSWORD);
        type(reset, R.id.edit_reset_pwd_new_pwd, "newpass2");
        type(reset, R.id.edit_reset_pwd_pwd_confirm, "newpass2");
        click(reset, R.id.btn_reset_pwd_confirm);
        waitForToast("修改成功");
        assertTrue(reset.isFinishing());
        assertEquals("newpass2", user.password);

        // The next start signs in with the stored login.
        next(launch(), ActivityHome.class);
    }

    @Test
    public void changePasswordChecksAndServerRefusal() throws Exception {
        ActivityResetPwd reset = openChangePassword();
        // The checks follow a fixed order: old password, then new password, then whether the
        // confirmation matches. Each is reported before any request is sent.
        click(reset, R.id.btn_reset_pwd_confirm);
        assertEquals("原始密码不能为空", toast());
        type(reset, R.id.ePhone, "wrong1");
        click(reset, R.id.btn_reset_pwd_confirm);
        assertEquals("新密码不能为空", toast());
        type(reset, R.id.edit_reset_pwd_new_pwd, "newpass3");
        type(reset, R.id.edit_reset_pwd_pwd_confirm, "newpass4");
        click(reset, R.id.btn_reset_pwd_confirm);
        assertEquals("密码不一致", toast());
        type(reset, R.id.edit_reset_pwd_pwd_confirm, "newpass3");
        click(reset, R.id.btn_reset_pwd_confirm);
        // With a wrong old password, the server's refusal reason is shown after the failure
        // prefix.
        waitForToast("修改失败:原密码错误");
        // On refusal the screen stays open, and the stored password is unchanged.
        assertFalse(reset.isFinishing());
        assertEquals(PASSWORD, user.password);
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsInviteAboutAndExit() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        drawerItem(home, R.id.line_menu_setup);
        ActivitySetup setup = next(home, ActivitySetup.class);

        click(setup, R.id.layout_setup_invite);
        // Inviting starts a chooser whose EXTRA_INTENT is the plain send intent carrying the
        // invitation text.
        Intent chooser = shadowOf(setup).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("推荐使用全新的蜗壳！"));

        click(setup, R.id.layout_setup_about);
        ActivityAbout about = next(setup, ActivityAbout.class);
        // The About screen shows the version name from the build configuration after the word for
        // version.
        assertEquals("版本 " + BuildConfig.VERSION_NAME, text(about, R.id.text_about_version));

        // Exit goes to the home screen and ends the process (watched where the JVM still lets a
        // security manager refuse the exit).
        SecurityManager before = System.getSecurityManager();
        // Newer JVMs throw UnsupportedOperationException here unless a security manager is
        // allowed. On those, the test ends after the About check without testing exit.
        try {
            System.setSecurityManager(new ExitTrap());
        } catch (UnsupportedOperationException e) {
            return;
        }
        // The trap turns System.exit into a SecurityException thrown out of the click. fail is
        // therefore reached only if the click returns without exiting.
        try {
            click(setup, R.id.layout_setup_quit);
            fail("the process goes on");
        } catch (SecurityException e) {
            // The message carries the exit status, so this checks that the app exits with 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Put back even when the assertion fails, so later tests run under the earlier
            // security manager.
            System.setSecurityManager(before);
        }
        // The home-screen intent was started before the exit call, since it is in the started list
        // after the exception.
        assertTrue(shadowOf(setup).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    /** Refuses System.exit and nothing else. */
    private static final class ExitTrap extends SecurityManager {
        /**
         * Permits every permission check. Left as in SecurityManager, these checks would refuse
         * operations the test runner performs.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        /**
         * Same as above, for checks made with a security context.
         */
        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        @Override
        public void checkExit(int status) {
            // Status 0 gives the message "exit 0", which the settings test compares.
            throw new SecurityException("exit " + status);
        }
    }

    @Test
    public void parametersShowTheStoredChoiceAndClearTheSlideCache() throws Exception {
        // Reaches settings from the other half of the app, so the drawer of WokeActivity is the
        // one used.
        WokeActivity woke = openWoke();
        drawerItem(woke, R.id.line_menu_setup);
        ActivitySetup setup = next(woke, ActivitySetup.class);
        // The stored choice (prompt on mobile data, the default) shows; a toggle is kept.
        click(setup, R.id.layout_setup_para);
        ActivityParaSetup para = next(setup, ActivityParaSetup.class);
        SwitchCompat mobileData = para.findViewById(R.id.net_setting);
        // The switch starts checked, because nothing has been stored yet and checked is the
        // default.
        assertTrue(mobileData.isChecked());
        mobileData.performClick();
        // One click stores the new choice through ParaUtils at once.
        assertFalse(ParaUtils.getInstance().getFlowSetup());

        // A slide row for chapter 7, together with a file in that chapter's folder. Clearing the
        // cache must remove both.
        Ppt_Item item = new Ppt_Item();
        item._id = "p1";
        item.chapter_id = 7;
        // Room refuses queries on the main thread, so the insert runs on a worker.
        onWorker(() -> AppDataBase.getInstance().pptDao().insert(item));
        File slide = write(new File(Info.PPT_PATH + "/7/p1.png"), jpeg(Color.BLUE));
        click(para, R.id.clean);
        // Clearing first asks for confirmation; pressing the positive button starts the deletion.
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("删除完毕");
        assertFalse(slide.exists());
        // The chapter's rows are gone from the database as well as the file, again checked off the
        // main thread.
        onWorker(() -> assertTrue(AppDataBase.getInstance().pptDao().getPptItems(7).isEmpty()));
    }

    /** Room refuses the main thread. */
    private static void onWorker(Runnable r) throws Exception {
        // A one-element array carries a failure out of the lambda, which cannot assign a local
        // variable.
        Throwable[] failure = new Throwable[1];
        Thread t = new Thread(() -> {
            try {
                r.run();
            } catch (Throwable e) {
                // Catches errors too, so a failed assertion inside the runnable reaches the test
                // instead of dying with the worker.
                failure[0] = e;
            }
        });
        t.start();
        // Joining makes the call synchronous: the work is done before the caller goes on.
        t.join();
        // Rethrows on the test thread with the original as the cause, so the test fails there.
        if (failure[0] != null) throw new AssertionError(failure[0]);
    }

    /** The woke half, from the bottom bar of the home screen. */
    private WokeActivity openWoke() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        // The `news` item of the home screen's bottom bar starts WokeActivity.
        click(home, R.id.news);
        WokeActivity woke = next(home, WokeActivity.class);
        // The user's categories have come: their answer may open a dialog of its own.
        waitForProgressGone("the categories");
        return woke;
    }

    // ---------------------------------------------------------------- my information

    /** Opens my information from the drawer header of that screen. */
    private static ActivitySelfInfo openSelfInfo(Activity drawer) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        // Clicking the drawer header starts My Information for a result. The idle lets the click
        // handler run first.
        shadowOf(Looper.getMainLooper()).idle();
        // Taken from both started lists, so the drawer screen can later be handed the result by
        // receiveResult.
        Intent intent = startedForResult(drawer);
        assertEquals(ActivitySelfInfo.class.getName(), intent.getComponent().getClassName());
        // Built from the very intent the drawer sent, so any extras it carries reach the screen.
        return Robolectric.buildActivity(ActivitySelfInfo.class, intent).setup().get();
    }

    private static String dialogMessage() {
        // Reads the standard message view that alert dialogs use. It throws when the latest dialog
        // has none.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void myInformationShowsBothProfilesTheScoreAndTheFacePhotoState() throws Exception {
        // Set on the stub account before signing in, so both servers answer with these values.
        user.realName = "张三";
        user.nickName = "小张";
        user.salaryNo = "PB1001";
        user.sex = "女";
        user.email = "zhang@uni.example";
        user.sign = "你好";
        user.score = 120;
        user.scoresUsed = 30;
        user.level = 2;
        // A face photo stored but not yet reviewed, which the screen should report as awaiting
        // review.
        StubServers.area(CnoteProfile.class).putFace(user.id, jpeg(Color.GREEN));
        ActivitySelfInfo info = openSelfInfo(signIn(ActivityHome.class));

        // The score is shown with its level, for example "120 (level 2)" for score 120 and level
        // 2.
        waitUntil("the score", () -> text(info, R.id.text_self_info_score).equals("120 (level 2)"));
        // Usable points are the score minus the points used: 120 − 30 = 90.
        assertEquals("90", text(info, R.id.usable_score));
        waitUntil("the face photo state", () -> text(info, R.id.face_photo).equals("未审核"));
        assertEquals(Arrays.asList("张三", "小张", "PB1001", "女", "zhang@uni.example", PHONE, "你好"), Arrays.asList(
                text(info, R.id.text_self_info_username), text(info, R.id.text_self_info_nickname),
                text(info, R.id.text_self_info_stu_no), text(info, R.id.text_self_info_sex),
                text(info, R.id.text_self_info_email), text(info, R.id.text_self_info_phone),
                text(info, R.id.text_self_info_sign)));

        // Tapping either score opens a dialog explaining that kind of point, checked by the start
        // of its message.
        click(info, R.id.text_self_info_score);
        assertTrue(dialogMessage().startsWith("发布有价值讯息话题和回复评论"));
        click(info, R.id.usable_score);
        assertTrue(dialogMessage().startsWith("悬赏分是一种新的奖励分类型"));
    }

    @Test
    public void avatarFromTheCameraIsCroppedUploadedToBothServersAndShown() throws Exception {
        ActivityHome home = signIn(ActivityHome.class);
        ActivitySelfInfo info = openSelfInfo(home);
        click(info, R.id.avatar);
        // `taking` in the avatar menu starts the camera for a result.
        clickInDialog(R.id.taking);
        Intent camera = startedForResult(info);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera writes to the Uri given as EXTRA_OUTPUT, so the test writes the shot there
        // through the content resolver.
        try (OutputStream out = info.getContentResolver().openOutputStream(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(jpeg(Color.YELLOW));
        }
        // Null data, as a camera that wrote to EXTRA_OUTPUT answers. The app must read the file
        // itself, then start cropping.
        shadowOf(info).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = startedForResult(info);
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop result is a different colour from the shot, written to the path the crop intent
        // names as its output.
        write(new File(((Uri) crop.getParcelableExtra("output")).getPath()), jpeg(Color.CYAN));
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, null);
        waitForToast("更新成功");

        assertTrue(StubServers.cnote().photos.has(user.photo));
        // The signed-in user kept in TokenStore gets the new photo id too, not only the server.
        assertEquals(user.photo, TokenStore.getInstance().getUserToken().user.photo);
        waitUntil("the woke avatar", () -> StubServers.area(WokeProfile.class).avatar(user) != null);
        String url = BuildConfig.API_ENDPOINT + "v1/user/get-photo?id=" + user.photo;
        waitUntil("the new picture here and in the drawer", () -> info.<ImageView>findViewById(R.id.avatar).getDrawable() != null
                && home.head.getDrawable() != null);
        // Universal Image Loader keys its memory cache as the URI, an underscore and a target
        // size. A key starting with the new URL shows the picture was loaded from that address.
        assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(url + "_")));
    }

    @Test
    public void nicknameChecksAndTheDrawerShowsTheNewOneOnReturn() throws Exception {
        // Another account already holds this nickname, so the server refuses it below.
        StubServers.accounts().create("other", "secret9", "13900000009").nickName = "老王";
        WokeActivity woke = openWoke();
        ActivitySelfInfo info = openSelfInfo(woke);
        // Empty input, a name beginning with "(", and one eleven characters long, which is over
        // ten. Each is refused at once with its own toast.
        String[][] tries = {{"", "输入不能为空"}, {"(小张", "昵称首字符不能为 ( 和 [ "},
                {"一二三四五六七八九十一", "昵称不可超过十个字"}};
        for (String[] t : tries) {
            click(info, R.id.text_self_info_nickname);
            typeInDialog(R.id.text, t[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(t[1], toast());
        }
        click(info, R.id.text_self_info_nickname);
        typeInDialog(R.id.text, "老王");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("该昵称已被使用");
        click(info, R.id.text_self_info_nickname);
        // Saved without the space, as the next two assertions show.
        typeInDialog(R.id.text, "小 张");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("修改成功");
        assertEquals("小张", user.nickName);
        assertEquals("小张", text(info, R.id.text_self_info_nickname));

        // The title's back arrow finishes the screen with a result code.
        click(info, R.id.img_title_left);
        assertTrue(info.isFinishing());
        // Hands that result to the drawer screen's onActivityResult by hand, after which its
        // header shows the new nickname.
        shadowOf(woke).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), null);
        assertEquals("小张", woke.textUsername.getText().toString());
    }

    @Test
    public void completingTheProfileGivesTheRewardOnce() throws Exception {
        ActivitySelfInfo info = openSelfInfo(signIn(ActivityHome.class));
        click(info, R.id.text_self_info_sex);
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.female)).setChecked(true);
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("修改成功");
        assertEquals("女", user.sex);

        click(info, R.id.text_self_info_email);
        // An incomplete address is refused with a request to check the email.
        typeInDialog(R.id.text, "zhang@");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("请检查邮箱是否填写正确");
        click(info, R.id.text_self_info_email);
        typeInDialog(R.id.text, "zhang@uni.example");
        press(DialogInterface.BUTTON_POSITIVE);
        waitUntil("the email", () -> text(info, R.id.text_self_info_email).equals("zhang@uni.example"));
        assertEquals("zhang@uni.example", user.email);

        click(info, R.id.text_self_info_sign);
        typeInDialog(R.id.text, "加油");
        press(DialogInterface.BUTTON_POSITIVE);
        // Filling in the signature completes the profile. The server then grants the reward, and
        // the app shows a dialog with the amount.
        waitUntil("the reward", () -> ShadowDialog.getLatestDialog().findViewById(android.R.id.message) != null
                && dialogMessage().startsWith("恭喜您获得奖励积分" + WokeProfile.REWARD));
        assertEquals("加油", user.sign);
        // The whole score is one reward, and the score label shows that number alone.
        assertEquals(WokeProfile.REWARD, user.score);
        assertEquals(String.valueOf(WokeProfile.REWARD), text(info, R.id.text_self_info_score));

        // A second change of signature succeeds without another reward: the score stays at one
        // reward.
        click(info, R.id.text_self_info_sign);
        typeInDialog(R.id.text, "再加油");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("修改成功");
        assertEquals(WokeProfile.REWARD, user.score);
    }

    @Test
    public void phoneNumberIsReboundAfterThePasswordAndTheCode() throws Exception {
        ActivitySelfInfo info = openSelfInfo(signIn(ActivityHome.class));
        click(info, R.id.text_self_info_phone);
        // A wrong password closes the dialog without going on to the phone step.
        typeInDialog(R.id.text, "wrong1");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        click(info, R.id.text_self_info_phone);
        // The right password opens the dialog for the new number and its code.
        typeInDialog(R.id.text, PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);

        typeInDialog(R.id.edit_change_phone, "13900000005");
        clickInDialog(R.id.text_change_phone_get_code);
        waitForToast("验证码已发送");
        // A wrong code is refused, and the account keeps its old phone number.
        typeInDialog(R.id.edit_change_phone_code, "x");
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("验证码错误");
        assertEquals(PHONE, user.phone);

        // The dialog must be opened again with the password, and the number retyped. The code from
        // the earlier request is still the one recorded for that number.
        click(info, R.id.text_self_info_phone);
        typeInDialog(R.id.text, PASSWORD);
        press(DialogInterface.BUTTON_POSITIVE);
        typeInDialog(R.id.edit_change_phone, "13900000005");
        typeInDialog(R.id.edit_change_phone_code, auth().lastSmsCode("13900000005"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitForToast("修改成功");
        assertEquals("13900000005", user.phone);
        assertEquals("13900000005", text(info, R.id.text_self_info_phone));
    }

    @Test
    public void facePhotoFromTheGalleryIsUploadedAndShown() throws Exception {
        ActivitySelfInfo info = openSelfInfo(signIn(ActivityHome.class));
        // The account has no face photo yet, so the label reports it as not uploaded.
        waitUntil("the face photo state", () -> text(info, R.id.face_photo).equals("未上传"));
        byte[] photo = jpeg(Color.MAGENTA);
        File picked = write(new File(info.getCacheDir(), "face.jpg"), photo);
        click(info, R.id.face_photo);
        clickInDialog(R.id.btn_gallery);
        // The gallery intent is answered directly with the picked file's Uri.
        shadowOf(info).receiveResult(startedForResult(info), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        waitForToast("上传成功, 请等待审核");
        waitUntil("the face photo state", () -> text(info, R.id.face_photo).equals("未审核"));
        CnoteProfile.Face face = StubServers.area(CnoteProfile.class).face(user.id);
        // The file server holds exactly the picked bytes, under the image name in the stored face
        // entry.
        assertArrayEquals(photo, StubServers.files().facePhoto(face.userImage).data);

        click(info, R.id.face_photo);
        // `btn_show_photo` opens a separate dialog holding the picture view, as the check below
        // shows.
        Dialog menu = clickInDialog(R.id.btn_show_photo);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown != menu && shown.isShowing() && shown.findViewById(R.id.limage) != null);
    }

    @Test
    public void adviceLinkOpensMyInformationAtTheEmail() throws Exception {
        // Set before signing in, so the screen opened later shows this address.
        user.email = "zhang@uni.example";
        WokeActivity woke = openWoke();
        drawerItem(woke, R.id.line_menu_advice);
        // Kept, so the wait below can tell when a different dialog has taken its place.
        Dialog advice = ShadowDialog.getLatestDialog();
        typeInDialog(R.id.text, "希望增加夜间模式");
        press(DialogInterface.BUTTON_POSITIVE);
        // Sending the advice goes through the server, and a thanks dialog replaces the advice
        // dialog.
        waitUntil("the thanks", () -> ShadowDialog.getLatestDialog() != advice);
        assertEquals("希望增加夜间模式", StubServers.area(CnoteProfile.class).advices().get(0).content);
        // Clicking the text in the thanks dialog starts My Information.
        clickInDialog(R.id.text);
        ActivitySelfInfo info = next(woke, ActivitySelfInfo.class);
        // My Information opens the email dialog by itself, filled with the current address and a
        // tip that replies go to that mailbox.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("zhang@uni.example", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text)).getText().toString());
        assertEquals("管理员将答复信息发送到您的邮箱", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tip)).getText().toString());
    }
}
