/*
 * Robolectric tests of the sign-in screen, run against stub servers through AppTest helpers that
 * launch the launcher activity, type credentials and follow which activity starts next. They check
 * that a right password stores access tokens from both the cnote and woke stubs and that a wrong
 * one stores none and starts nothing. They also check that a later launch signs in by itself until
 * the user quits from a drawer. Finally, an update dialog appears only when the stub offers a
 * higher version code than the build.
 */
package com.velvatro.com.classnote;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.support.design.widget.NavigationView;

import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;
import com.velvatro.com.classnote.utils.ParaUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServers;
import stubserver.WokeUpdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SignInTest extends AppTest {

    @Test
    public void launcherShowsSignInFields() throws Exception {
        ActivityLogin login = launch();
        assertNotNull(login.findViewById(R.id.edit_login_username));
        assertNotNull(login.findViewById(R.id.edit_login_pwd));
        assertNotNull(login.findViewById(R.id.btn_login_login));
    }

    @Test
    public void rightPasswordOpensHomeWithBothTokens() throws Exception {
        signIn(ActivityHome.class);
        // Each stub's token for the test user must equal the one the app kept in the matching
        // token store.
        assertEquals(StubServers.cnote().tokenFor(user), TokenStore.getInstance().getUserToken().accessToken);
        assertEquals(StubServers.woke().tokenFor(user), WokeTokenStore.getInstance().getUserToken().accessToken);
    }

    @Test
    public void lastUsedWokeOpensAtSignIn() throws Exception {
        // With the favourite-activity flag saved before sign-in, the sign-in lands on WokeActivity
        // instead of ActivityHome.
        ParaUtils.getInstance().saveFavActivity(true);
        signIn(WokeActivity.class);
    }

    @Test
    public void wrongPasswordStaysAndShowsServerMessage() throws Exception {
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, "wrong");
        waitForToast("用户名或密码错误");
        // A null next started activity means the login screen launched nothing after the refusal.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(TokenStore.getInstance().getUserToken());
    }

    @Test
    public void nextStartSignsInByItself() throws Exception {
        signIn(ActivityHome.class);
        // Nothing is typed here: reaching ActivityHome on the second launch shows the sign-in from
        // the first one is reused.
        next(launch(), ActivityHome.class);
    }

    @Test
    public void quitFromEachDrawerStopsAutomaticSignIn() throws Exception {
        // Each quit is followed by a typed sign-in through typedIn(), because after a quit the
        // launcher waits for the user; the three quits cover the drawers of ActivityHome,
        // WokeActivity and ActivityMyAskQuestion.
        quitAndStayOut(signIn(ActivityHome.class));
        ActivityHome home = next(typedIn(), ActivityHome.class);
        home.findViewById(R.id.news).performClick();
        quitAndStayOut(next(home, WokeActivity.class));
        WokeActivity woke = next(typedIn(), WokeActivity.class);
        woke.findViewById(R.id.asks).performClick();
        ActivityMyAskQuestion board = next(woke, ActivityMyAskQuestion.class);
        // The board's drawer is used only after textUsername is set, so the quit item is pressed
        // on a drawer that is in place.
        waitUntil("the board's drawer", () -> board.textUsername != null);
        quitAndStayOut(board);
    }

    /** The sign-in screen after a quit: it waits for the user, who signs in again. */
    private ActivityLogin typedIn() throws Exception {
        ActivityLogin login = launch();
        typeAndSignIn(login, NAME, PASSWORD);
        return login;
    }

    private void quitAndStayOut(Activity screen) throws Exception {
        NavigationView drawer = screen.findViewById(R.id.nav_view);
        // Invokes the quit menu item as a tap in the drawer would.
        drawer.getMenu().performIdentifierAction(R.id.line_menu_quit, 0);
        next(screen, ActivityLogin.class);
        ActivityLogin login = launch();
        // The absence of a start can't be waited for, so a short sleep and a looper idle give any
        // background sign-in time to post its result before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no automatic sign-in after quitting", shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void newerVersionIsOffered() throws Exception {
        // VERSION_CODE + 1 makes the stub's version strictly newer; with a build code of 5 the
        // stub offers "6".
        StubServers.area(WokeUpdate.class).setUpdate(String.valueOf(BuildConfig.VERSION_CODE + 1), "修复了若干问题", new byte[]{1, 2, 3});
        launch();
        waitUntil("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修复了若干问题", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void sameVersionOffersNothing() throws Exception {
        // An equal version code must bring neither a dialog nor a toast.
        StubServers.area(WokeUpdate.class).setUpdate(String.valueOf(BuildConfig.VERSION_CODE), "旧版本", new byte[]{1});
        launch();
        // Same sleep-then-idle wait as in quitAndStayOut, since a dialog that never comes can't be
        // awaited.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(ShadowToast.shownToastCount() == 0);
    }
}
