package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.service.XmppTool;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The login job (name and password typed on the login screen) and the server-settings job. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private WebServiceStandIn ws;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        ws.stop();
    }

    @Test
    public void seedUserReachesTheTabScreen() {
        // The name is typed in mixed case, yet USERID must be stored in lower case.
        Intent next = TestSupport.login("ZhangSan", "zs123");
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("zhangsan", Config.USERID);
        assertTrue(XmppTool.getOldConnection().isAuthenticated());
        TabActivity tab = TestSupport.start(TabActivity.class, next);
        // The tab screen must come up with five pages.
        assertEquals(5, tab.mAdapter.getCount());
    }

    @Test
    public void wrongPasswordShowsErrorAndStays() {
        LoginActivity login = TestSupport.typeLogin("zhangsan", "wrong");
        // The login check runs off the UI thread, so the toast is awaited, not asserted at once.
        TestSupport.waitUntil("the error toast", () -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void emptyNameShowsLengthToast() {
        LoginActivity login = TestSupport.typeLogin("", "zs123");
        // An empty name is rejected before any login attempt, so the toast is already shown.
        assertEquals("账号名长度在1-20之间！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void typedSettingsAreShownAgainAndUsedByTheNextLogin() {
        // Cleared settings and port 1 make sure any success below can only come from the values
        // typed into this screen.
        TestSupport.app().getSharedPreferences(Config.page, 0).edit().clear().commit();
        Config.ApiSoap = "http://pedev:1";
        Config.Port = 1;
        LoginIpActivity settings = TestSupport.start(LoginIpActivity.class, null);
        ((EditText) settings.findViewById(R.id.ip_xmpp)).setText("pedev");
        ((EditText) settings.findViewById(R.id.ip_soap)).setText("http://pedev:" + ws.port());
        ((EditText) settings.findViewById(R.id.prot_xmpp)).setText("" + TestSupport.XMPP_PORT);
        settings.findViewById(R.id.ip_ok).performClick();
        // OK must save the values and close the screen.
        assertTrue(settings.isFinishing());

        // A fresh screen must read back the stored values, not the ones it was typed with.
        LoginIpActivity again = TestSupport.start(LoginIpActivity.class, null);
        assertEquals("pedev", ((EditText) again.findViewById(R.id.ip_xmpp)).getText().toString());
        assertEquals("http://pedev:" + ws.port(), ((EditText) again.findViewById(R.id.ip_soap)).getText().toString());
        assertEquals("" + TestSupport.XMPP_PORT, ((EditText) again.findViewById(R.id.prot_xmpp)).getText().toString());

        Intent next = TestSupport.login("lisi", "ls123");
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // The next login must replace Config.ApiSoap with the stored value.
        assertEquals("http://pedev:" + ws.port(), Config.ApiSoap);
    }
}
