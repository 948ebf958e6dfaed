package com.welvelix.android.user.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.util.XmppUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.packet.Version;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The profile jobs, as zhaoliu: vCard edits, presence, password and avatar, seen from lisi's phone. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;
    private VCard saved;
    private ActivityController<UserActivity> user;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        // Zhaoliu's vCard is kept for tearDown and replaced with an empty one, so each test starts
        // from the 未设置 placeholder.
        XMPPConnection me = TestSupport.peer("zhaoliu", "zl123");
        saved = XmppUtil.getUserVCard(me, "zhaoliu");
        new VCard().save(me);
        TestSupport.disconnect(me);
        lisi = TestSupport.peer("lisi", "ls123");
        TestSupport.login("zhaoliu", "zl123");
        user = Robolectric.buildActivity(UserActivity.class).setup();
        waitText(R.id.user_name, "未设置");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        // A separate connection restores the saved vCard after the app has been reset.
        XMPPConnection me = TestSupport.peer("zhaoliu", "zl123");
        saved.save(me);
        TestSupport.disconnect(me);
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    private void waitText(int id, String text) {
        TextView view = (TextView) user.get().findViewById(id);
        TestSupport.waitUntil(text, () -> text.equals(view.getText().toString()));
    }

    /** Taps the row, types into the edit screen it opens and taps its OK; waits until it closes. */
    private void edit(int row, Class<? extends Activity> screen, int field, int ok, String text) {
        user.get().findViewById(row).performClick();
        Intent next = shadowOf(user.get()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        Activity edit = TestSupport.start(screen, next);
        ((EditText) edit.findViewById(field)).setText(text);
        edit.findViewById(ok).performClick();
        // Saving is asynchronous, so the helper waits for finishing rather than asserting it.
        TestSupport.waitUntil("save on " + screen.getSimpleName(), edit::isFinishing);
    }

    @Test
    public void editsAreSavedAndShownOnReturn() throws Exception {
        edit(R.id.user_name_layout, UserNameActivity.class, R.id.name, R.id.name_ok, "赵六六");
        edit(R.id.user_phone_layout, UserPhoneActivity.class, R.id.name, R.id.name_ok, "13800000000");
        edit(R.id.user_email_layout, UserEmailActivity.class, R.id.email, R.id.email_ok, "zl@pedev");
        // A full stop and restart cycle means the values must still show after the screen comes
        // back.
        user.pause().stop().restart().start().resume();
        waitText(R.id.user_name, "赵六六");
        waitText(R.id.user_phone, "13800000000");
        waitText(R.id.user_email, "zl@pedev");
        // Reading the vCard through lisi's connection shows that the edits reached the server, not
        // just this screen.
        VCard seen = XmppUtil.getUserVCard(lisi, "zhaoliu");
        assertEquals("赵六六", seen.getFirstName());
        assertEquals("13800000000", seen.getField("MOBILE"));
        assertEquals("zl@pedev", seen.getEmailHome());
    }

    /** Sends a version query to the server; the app's connection hands its reply to the listener on its one listener thread. */
    private static void afterListeners(XMPPConnection app, String id, PacketListener listener) {
        // The listener is added before the query is sent, so its reply cannot be missed. The
        // packet id keeps other replies out.
        app.addPacketListener(listener, new PacketIDFilter(id));
        Version query = new Version();
        query.setTo("pedev");
        query.setPacketID(id);
        app.sendPacket(query);
    }

    @Test
    public void presenceTogglesAreSeenByColleague() throws Exception {
        Roster roster = lisi.getRoster();
        XMPPConnection app = XmppTool.getOldConnection();
        // This collects only presences sent from the app's own full address.
        PacketCollector own = app.createPacketCollector(new AndFilter(new PacketTypeFilter(Presence.class),
                new FromMatchesFilter(app.getUser())));
        // the app's listener thread is held until 离线 is stored, so the own presence comes back after it
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch go = new CountDownLatch(1);
        // The listener holds the listener thread for at most 10 seconds, even if go is never
        // counted down.
        afterListeners(app, "hold", p -> {
            held.countDown();
            try {
                go.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // The tap happens only once the listener thread is held.
        assertTrue(held.await(5, TimeUnit.SECONDS));
        user.get().findViewById(R.id.user_type2_layout).performClick();
        TestSupport.waitUntil("dnd at lisi", () -> roster.getPresence("zhaoliu@pedev").getMode() == Presence.Mode.dnd);
        // The own presence has already arrived while the listener thread is still held.
        assertNotNull("the own presence back", own.nextResult(5000));
        go.countDown();
        AtomicBoolean done = new AtomicBoolean();
        // This reply queues behind the held own presence. Once done is set, the app's listeners
        // have handled it.
        afterListeners(app, "done", p -> done.set(true));
        TestSupport.waitUntil("the app's listeners", done::get);
        UserActivity again = TestSupport.start(UserActivity.class, new Intent());
        // The returning own presence must not overwrite the stored 离线.
        assertEquals("离线 kept", View.VISIBLE, again.findViewById(R.id.user_type_img2).getVisibility());
        user.get().findViewById(R.id.user_type_layout).performClick();
        TestSupport.waitUntil("online at lisi", () -> {
            Presence p = roster.getPresence("zhaoliu@pedev");
            return p.isAvailable() && p.getMode() != Presence.Mode.dnd;
        });
    }

    @Test
    public void screenAfterAProcessRestartShowsTheStoredUser() throws Exception {
        XMPPConnection me = TestSupport.peer("zhaoliu", "zl123");
        VCard card = new VCard();
        card.setFirstName("赵六");
        card.save(me);
        TestSupport.disconnect(me);
        // A stored state of 1 and an empty USERID stand for an app whose process restarted.
        LoadOffonLine.getInstance().setOffonline("zhaoliu", 1);
        Config.USERID = "";
        UserActivity[] again = new UserActivity[1];
        TestSupport.whileSettingsLoad(() -> again[0] = TestSupport.start(UserActivity.class, new Intent()));
        // The stored state 1 must show as 在线.
        assertEquals("在线", View.VISIBLE, again[0].findViewById(R.id.user_type_img).getVisibility());
        TextView name = (TextView) again[0].findViewById(R.id.user_name);
        TestSupport.waitUntil("the stored user's name", () -> "赵六".equals(name.getText().toString()));
    }

    @Test
    public void newPasswordLogsInAndOldDoesNot() throws Exception {
        try {
            edit(R.id.user_password_layout, UserPasswordActivity.class, R.id.password, R.id.password_ok, "zl456");
            // The new password must also be stored in the login settings.
            assertEquals("zl456", TestSupport.app().getSharedPreferences(Config.page, 0).getString(Config.LOGIN_PASSWORD, ""));
            // Each login attempt starts from a reset app with no connection.
            TestSupport.resetApp();
            TestSupport.typeLogin("zhaoliu", "zl123");
            TestSupport.waitUntil("the error toast", () -> "用户名或密码错误！".equals(ShadowToast.getTextOfLatestToast()));
            TestSupport.resetApp();
            TestSupport.login("zhaoliu", "zl456");
        } finally {
            // The old password is restored so other tests can log in. If it was never changed,
            // logging in with zl456 throws and nothing is done.
            try {
                XMPPConnection me = TestSupport.peer("zhaoliu", "zl456");
                me.getAccountManager().changePassword("zl123");
                TestSupport.disconnect(me);
            } catch (Exception notChanged) {
                // the password was never changed
            }
        }
    }

    @Test
    public void galleryPictureBecomesTheAvatarColleaguesSee() throws Exception {
        File png = TestSupport.png(4);
        byte[] bytes = Files.readAllBytes(png.toPath());
        user.get().findViewById(R.id.user_img_layout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tou_photo).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(user.get()).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(user.get()).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        TestSupport.waitUntil("the avatar upload", () -> Config.TaskBoo);
        // The avatar lisi reads must be byte for byte the picked file.
        assertArrayEquals(bytes, XmppUtil.getUserVCard(lisi, "zhaoliu").getAvatar());
    }
}
