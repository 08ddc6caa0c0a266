package com.velvatro.com.classnote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.velvatro.com.classnote.adapter.woke.NewsDetailReplyAdapter;
import com.velvatro.com.classnote.comm.Info;
import com.velvatro.com.classnote.data.RetrofitFactory;
import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.local.AppDataBase;
import com.velvatro.com.classnote.data.woke.WokeRetrofitFactory;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.utils.ParaUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.Accounts;
import stubserver.Router;
import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stub servers with one account, the launcher started from the
 * manifest, signing in as a user does, and a fresh process for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static {
        // As on a device: Retrofit hands its answers to the main thread only on a Dalvik VM.
        System.setProperty("java.vm.name", "Dalvik");
        StubServers.start();
    }

    protected static final String NAME = "student";
    protected static final String PASSWORD = "secret1";
    protected static final String PHONE = "13800000001";

    protected Accounts.Account user;

    @Before
    public void resetServers() {
        StubServers.reset();
        user = StubServers.accounts().create(NAME, PASSWORD, PHONE);
        // The user has granted what the app asks for at its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CHANGE_WIFI_STATE);
    }

    /** The next test starts as a new process would: no singleton or screen left from this one. */
    @After
    public void endProcess() throws Exception {
        // Answers still on their way reach this test's screens, not the next test's.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (!Router.quietFor(300) && System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
        if (AppDataBase.getInstance() != null) AppDataBase.getInstance().close();
        for (Class<?> c : new Class<?>[]{TokenStore.class, WokeTokenStore.class, ParaUtils.class,
                AppDataBase.class, RetrofitFactory.class, WokeRetrofitFactory.class}) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == c || f.getName().equals("retrofit")) set(f, null);
            }
        }
        set(CnoteApplication.class.getDeclaredField("signRequest"), null);
        set(NewsDetailReplyAdapter.class.getDeclaredField("sharedPicasso"), null);
        set(CnoteApplication.class.getDeclaredField("startedActivities"), 0);
        ImageLoader.getInstance().destroy();
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        for (ActivityInfo info : pm.getPackageInfo(BuildConfig.APPLICATION_ID, PackageManager.GET_ACTIVITIES).activities) {
            try {
                set(Class.forName(info.name).getDeclaredField("instance"), null);
            } catch (NoSuchFieldException | ClassNotFoundException e) {
                // a screen without a static instance
            }
        }
    }

    private static void set(Field f, Object value) throws IllegalAccessException {
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds: the stub servers answer on other threads. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("waited in vain for " + what);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Starts the launcher activity that the manifest names, as the home screen does. */
    protected static ActivityLogin launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        assertNotNull("a launcher activity", intent);
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return (ActivityLogin) Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the name and password into the sign-in screen and presses the button. */
    protected static void typeAndSignIn(ActivityLogin login, String name, String password) {
        type(login, R.id.edit_login_username, name);
        type(login, R.id.edit_login_pwd, password);
        click(login, R.id.btn_login_login);
    }

    /** Signs in from the launcher and returns the screen it opens. */
    protected <T extends Activity> T signIn(Class<T> expected) throws ClassNotFoundException {
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
        return next(login, expected);
    }

    /** Waits for the activity that `from` starts and starts it as Android would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        waitUntil("a screen started by " + from.getClass().getSimpleName(),
                () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    public static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    public static void click(Activity a, int id) {
        View v = a.findViewById(id);
        assertNotNull("view " + a.getResources().getResourceEntryName(id), v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Toast lastToast;

    /**
     * Waits for a toast with that text among those shown after the one found last: answers that
     * arrive meanwhile may show their own toasts after it.
     */
    public static void waitForToast(String text) {
        waitUntil("the toast " + text, () -> {
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (int i = shown.indexOf(lastToast) + 1; i < shown.size(); i++) {
                if (text.equals(textOf(shown.get(i)))) {
                    lastToast = shown.get(i);
                    return true;
                }
            }
            return false;
        });
    }

    private static String textOf(Toast toast) {
        try {
            Field text = ShadowToast.class.getDeclaredField("text");
            text.setAccessible(true);
            return String.valueOf(text.get(Shadow.extract(toast)));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits for a showing alert with that title, or a message that begins so, among all shown. */
    public static AlertDialog alert(String text) {
        waitUntil("the dialog " + text, () -> showingAlert(text) != null);
        return showingAlert(text);
    }

    private static AlertDialog showingAlert(String text) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                ShadowAlertDialog a = shadowOf((AlertDialog) d);
                if (text.equals(String.valueOf(a.getTitle())) || String.valueOf(a.getMessage()).startsWith(text)) {
                    return (AlertDialog) d;
                }
            }
        }
        return null;
    }

    /** Another user, who writes the posts and replies the user reads. */
    protected static Accounts.Account other() {
        Accounts.Account a = StubServers.accounts().byName("other");
        if (a == null) {
            a = StubServers.accounts().create("other", "secret2", "13800000002");
            a.nickName = "小李";
            a.sign = "你好";
        }
        return a;
    }

    /** The row at that position, scrolled into view. */
    public static View row(RecyclerView rv, int position) {
        rv.scrollToPosition(position);
        waitUntil("row " + position, () -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Waits until the list has that many rows. */
    public static void waitForRows(RecyclerView rv, int n) {
        waitUntil(n + " rows", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == n);
    }

    /** Waits until no progress dialog shows: the screen's loading has ended. */
    public static void waitForProgressGone(String what) {
        waitUntil(what, () -> ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    /** A small one-colour PNG, as the servers hand pictures out. */
    protected static byte[] png(int color, int width, int height) {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * The app's storage paths (comm/Info.HOME_PATH, PPT_PATH) are fixed when the class loads, as
     * on a device: each test keeps the external storage they were made with.
     */
    @Before
    public void keepExternalStorage() {
        ShadowEnvironment.setExternalStorageDirectory(new File(Info.HOME_PATH).getParentFile().toPath());
    }

    /** A new process builds the FileProvider's roots from its own directories. */
    @After
    public void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
