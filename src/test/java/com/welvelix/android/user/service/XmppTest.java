package com.welvelix.android.user.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.DebateManager;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.ui.TabActivity;
import com.welvelix.android.user.util.XmppUtil;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import standin.WebServiceStandIn;

/** The XMPP layer against the running prosody: chat, receipts, rooms, vCards and the re-login alarm. */
@RunWith(RobolectricTestRunner.class)
public class XmppTest {
    private WebServiceStandIn ws;
    private final List<XMPPConnection> peers = new ArrayList<>();
    /**
     * Collects every broadcast the receiver below gets, in order of arrival.
     */
    private final List<Intent> got = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        IntentFilter filter = new IntentFilter(Config.MSG);
        filter.addAction(Config.MSG_SEND);
        filter.addAction(Config.MSG_PROJECT_SEND);
        // The receiver hears only the three actions of the filter.
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() throws Exception {
        for (XMPPConnection peer : peers) {
            TestSupport.disconnect(peer);
        }
        TestSupport.resetApp();
        ws.stop();
    }

    private XMPPConnection peer(String user, String password) throws Exception {
        XMPPConnection peer = TestSupport.peer(user, password);
        peers.add(peer);
        return peer;
    }

    /**
     * Returns the first broadcast with that action, or null if none has arrived.
     */
    private Intent received(String action) {
        for (Intent intent : got) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private static MultiUserChat room(XMPPConnection peer, String key) throws XMPPException {
        MultiUserChat room = new MultiUserChat(peer, key + Config.ServerProject);
        // The room nickname is the user part of the peer's jid, the text before '@'.
        room.join(peer.getUser().substring(0, peer.getUser().indexOf('@')));
        return room;
    }

    private static ProjectBean projectRow(String key) {
        // Uses a fresh manager on each call, so every poll reads the stored row anew.
        return new ProjectManager(TestSupport.app()).queryProjectOne(key);
    }

    /** Logs in through the login screen and opens the tab screen, whose project and talk-group tabs join their rooms. */
    private static void openTabsWithRooms() {
        TestSupport.start(TabActivity.class, TestSupport.login("zhangsan", "zs123"));
        TestSupport.waitUntil("the project and talk-group rooms",
                () -> Config.projectMap.containsKey("proj01") && Config.debateMap.containsKey("周会"));
    }

    @Test
    public void chatFromColleagueIsStoredAndBroadcastAndSentChatGetsReceipt() throws Exception {
        TestSupport.login("zhangsan", "zs123");
        XMPPConnection app = XmppTool.getOldConnection();
        // The app logs in with resource Smack. The drop at 667 relies on that.
        assertEquals("zhangsan@pedev/Smack", app.getUser());
        peer("lisi", "ls123").getChatManager().createChat("zhangsan@pedev", null).sendMessage("下午三点开会");

        TestSupport.waitUntil("the chat broadcast", () -> received(Config.MSG) != null);
        ColleagueItemBean bean = (ColleagueItemBean) received(Config.MSG).getSerializableExtra(Config.MSG);
        assertEquals("lisi", bean.username);
        assertEquals("zhangsan", bean.tousername);
        assertEquals("下午三点开会", bean.body);
        List<ColleagueItemBean> stored = new MsgManager(TestSupport.app())
                .query("lisi", "zhangsan", System.currentTimeMillis() + 60000, 1);
        assertEquals("下午三点开会", stored.get(0).body);

        Message sent = new Message("lisi@pedev", Message.Type.chat);
        sent.setBody("好的");
        // The packet id is what the receipt broadcast echoes back under MSG_SEND + "sendId".
        sent.setPacketID("lisi@pedev" + System.currentTimeMillis());
        app.getChatManager().createChat("lisi@pedev", null).sendMessage(sent);
        TestSupport.waitUntil("the receipt", () -> received(Config.MSG_SEND) != null);
        assertEquals(sent.getPacketID(), received(Config.MSG_SEND).getStringExtra(Config.MSG_SEND + "sendId"));
    }

    @Test
    public void roomMessagesUpdateProjectAndTalkGroupRowsButOwnEchoDoesNot() throws Exception {
        openTabsWithRooms();
        XMPPConnection lisi = peer("lisi", "ls123");
        // The timestamp makes the body unique, so the waits below cannot match an older message.
        String body = "图纸已更新" + System.currentTimeMillis();
        room(lisi, "proj01").sendMessage(body);
        room(lisi, "周会").sendMessage(body);

        TestSupport.waitUntil("the project row", () -> body.equals(projectRow("proj01").signature));
        ProjectBean row = projectRow("proj01");
        assertEquals("lisi", row.fromusername);
        // At least one: the wait proves only that this message arrived.
        assertTrue(row.number >= 1);
        TestSupport.waitUntil("the talk-group row", () -> body.equals(
                new DebateManager(TestSupport.app()).queryProjectOne("周会").signature));

        // the app's own message comes back from the room as a send confirmation, not as a new message
        Config.projectMap.get("proj01").sendMessage("我看到了");
        TestSupport.waitUntil("the own-message broadcast", () -> received(Config.MSG_PROJECT_SEND) != null);
        assertEquals("proj01", received(Config.MSG_PROJECT_SEND).getStringExtra(Config.MSG_PROJECT_SEND + "tousername"));
        assertEquals(body, projectRow("proj01").signature);
        // The own echo changes neither the signature nor the unread number.
        assertEquals(row.number, projectRow("proj01").number);
    }

    @Test
    public void vCardKeepsAvatarWhenEmailChangesAndOthersReadIt() throws Exception {
        XMPPConnection app = XmppTool.getConnectionLogin();
        app.login("zhaoliu", "zl123");
        byte[] png = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");
        File file = File.createTempFile("avatar", ".png");
        Files.write(file.toPath(), png);
        XmppUtil.changeImage(app, file);
        // A unique email so the read-back cannot match an earlier value.
        String email = "zhaoliu" + System.currentTimeMillis() + "@pedev.example";
        XmppUtil.changeEmail(app, email);

        XMPPConnection wangwu = peer("wangwu", "ww123");
        VCard card = XmppUtil.getUserVCard(wangwu, "zhaoliu");
        // Changing the email must keep the avatar set just before it.
        assertArrayEquals(png, card.getAvatar());
        assertEquals(email, card.getEmailHome());
        assertNotNull(XmppUtil.getUserImage(wangwu, "zhaoliu"));
        new VCard().save(app);

        TestSupport.disconnect(app);
        XmppTool.closeConnection();
        try {
            // On a closed connection the vCard lookup throws XMPPException, while the image lookup
            // returns null.
            XmppUtil.getUserVCard(app, "zhaoliu");
            fail("a closed connection must throw");
        } catch (XMPPException expected) {
        }
        assertEquals(null, XmppUtil.getUserImage(app, "zhaoliu"));
    }

    @Test
    public void alarmLogsInAgainAfterTheConnectionDropsAndRejoinsRooms() throws Exception {
        openTabsWithRooms();
        XMPPConnection old = XmppTool.getOldConnection();
        MultiUserChat oldRoom = Config.projectMap.get("proj01");
        AlarmManager alarms = TestSupport.app().getSystemService(AlarmManager.class);
        // The alarm fires while still connected, and the same connection must be kept.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        TestSupport.waitUntil("the idle alarm", () -> true);
        assertSame(old, XmppTool.getOldConnection());

        // the same account logging in with the app's resource elsewhere makes the server drop the app's session
        peers.add(TestSupport.peer("zhangsan", "zs123", "Smack"));
        TestSupport.waitUntil("the dropped connection", () -> !old.isConnected());

        // After the drop the same alarm must log in anew, authenticate and set Config.LOGIN.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        TestSupport.waitUntil("the new login", () -> XmppTool.getOldConnection() != old
                && XmppTool.getOldConnection().isAuthenticated() && Config.LOGIN);
        MultiUserChat room = Config.projectMap.get("proj01");
        // Rejoining gives new room objects bound to the new connection.
        assertNotSame(oldRoom, room);
        assertTrue(room.isJoined());
        assertTrue(Config.debateMap.get("周会").isJoined());

        XMPPConnection lisi = peer("lisi", "ls123");
        String body = "重连后" + System.currentTimeMillis();
        // Both the room listener and the chat listener must work on the new connection.
        room(lisi, "proj01").sendMessage(body);
        lisi.getChatManager().createChat("zhangsan@pedev", null).sendMessage(body);
        TestSupport.waitUntil("the project row after re-login", () -> body.equals(projectRow("proj01").signature));
        TestSupport.waitUntil("the chat broadcast after re-login", () -> received(Config.MSG) != null);
    }
}
