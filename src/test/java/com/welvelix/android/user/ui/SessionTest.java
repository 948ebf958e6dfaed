package com.welvelix.android.user.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.LocReceiver;
import com.welvelix.android.user.service.MainReceiver;
import com.welvelix.android.user.service.XmppTool;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** Remember me, logout, colleagues' presence and location, as zhangsan. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        // lisi is set only in colleaguePresenceReachesTheApp, which nulls it again after its own
        // disconnect.
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    /** Logs zhangsan in through the login screen with 记住密码 ticked. */
    private Intent loginRemembered() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText("zhangsan");
        ((EditText) login.findViewById(R.id.login_password)).setText("zs123");
        ((CheckBox) login.findViewById(R.id.login_check)).setChecked(true);
        login.findViewById(R.id.login_ok).performClick();
        // The next activity may start some time after the click, so it is polled for; peek leaves
        // it queued for the get below.
        TestSupport.waitUntil("login", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    /** The app's repeating alarm that broadcasts to the receiver, or null. */
    private static PendingIntent alarm(Class<?> receiver) {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) TestSupport.app().getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms are told apart by the receiver class that their saved intent names.
            if (receiver.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a.operation;
            }
        }
        return null;
    }

    @Test
    public void rememberMeLogsInOnNextStart() throws Exception {
        loginRemembered();
        // With the reset between the two starts, the auto-login can only come from what the
        // remembered login stored.
        TestSupport.resetApp();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        TestSupport.waitUntil("auto-login", () -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(TabActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(XmppTool.getOldConnection().isAuthenticated());
    }

    @Test
    public void logoutStopsAlarmsClosesAndStaysOnLogin() {
        loginRemembered();
        // Waiting for this alarm first makes its absence below prove that logout cancelled it.
        TestSupport.waitUntil("location alarm", () -> alarm(LocReceiver.class) != null);
        UserActivity user = Robolectric.buildActivity(UserActivity.class).setup().get();
        user.findViewById(R.id.user_disconnect).performClick();
        assertNull(alarm(MainReceiver.class));
        assertNull(alarm(LocReceiver.class));
        assertNull(XmppTool.getOldConnection());
        // The key must stay, with an empty value; a removed key gives the null default and fails.
        assertEquals("", TestSupport.app().getSharedPreferences(Config.page, 0).getString(Config.LOGIN_PASSWORD, null));
        Intent next = shadowOf(user).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = TestSupport.start(LoginActivity.class, next);
        // Idling runs anything the screen posted, so a queued auto-login would show below.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(XmppTool.getOldConnection());
    }

    @Test
    public void colleaguePresenceReachesTheApp() throws Exception {
        TestSupport.login("zhangsan", "zs123");
        // Reset to 0, so the wait for 1 cannot pass on a value left from an earlier session.
        LoadOffonLine.getInstance().setOffonline("lisi", 0);
        lisi = TestSupport.peer("lisi", "ls123");
        TestSupport.waitUntil("lisi online", () -> LoadOffonLine.getInstance().getOffonline("lisi") == 1);
        TestSupport.disconnect(lisi);
        // So tearDown does not disconnect it again.
        lisi = null;
        TestSupport.waitUntil("lisi offline", () -> LoadOffonLine.getInstance().getOffonline("lisi") == 0);
    }

    @Test
    public void locationIsReportedWhenTheFlagIsT() throws Exception {
        LocationManager lm = (LocationManager) TestSupport.app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(31.23);
        here.setLongitude(121.47);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        TestSupport.login("zhangsan", "zs123");
        TestSupport.waitUntil("location alarm", () -> alarm(LocReceiver.class) != null);
        alarm(LocReceiver.class).send();
        TestSupport.waitUntil("stored location", () -> ws.location("zhangsan") != null);
        assertArrayEquals(new String[] {"31.23", "121.47"}, ws.location("zhangsan"));
    }
}
