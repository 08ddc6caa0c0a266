package com.velvatro.com.classnote;

import com.velvatro.com.classnote.data.auth.TokenStore;
import com.velvatro.com.classnote.data.woke.auth.WokeTokenStore;

import org.junit.Test;

import stubserver.StubServers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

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
        ActivityHome home = signIn(ActivityHome.class);
        assertNotNull(home);
        assertEquals(StubServers.cnote().tokenFor(user), TokenStore.getInstance().getUserToken().accessToken);
        assertEquals(StubServers.woke().tokenFor(user), WokeTokenStore.getInstance().getUserToken().accessToken);
    }
}
