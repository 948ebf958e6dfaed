package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.bean.MsgBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.service.XmppTool;

import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The four screens nothing in the app starts, started with the extras they read, as zhangsan; lisi on a peer. */
@RunWith(RobolectricTestRunner.class)
public class LegacyScreensTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;
    /**
     * Smack's listener thread adds bodies while the test thread reads them, so the list must be
     * safe for concurrent use.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        TestSupport.login("zhangsan", "zs123");
        lisi = TestSupport.peer("lisi", "ls123");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    /**
     * Only messages of the given type are kept, and messages without a body are skipped.
     */
    private void listen(Message.Type type) {
        lisi.addPacketListener(p -> {
            if (((Message) p).getBody() != null) {
                received.add(((Message) p).getBody());
            }
        }, new MessageTypeFilter(type));
    }

    /** Lisi writes to zhangsan; waits until the app has broadcast the line to its open screens. */
    private void lisiWrites(String body) {
        Message m = new Message("zhangsan@pedev", Message.Type.chat);
        m.setBody(body);
        lisi.sendPacket(m);
        // The wait is on the app's Config.MSG broadcast rather than the screen. Once it has been
        // sent, the open screens have been told of the line.
        TestSupport.waitUntil("the broadcast of lisi's line", () -> shadowOf(TestSupport.app()).getBroadcastIntents()
                .stream().anyMatch(i -> Config.MSG.equals(i.getAction())));
    }

    @Test
    public void mainActivityListsTheFirstRosterGroup() {
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        ListView list = (ListView) main.findViewById(R.id.main_list);
        TestSupport.waitUntil("roster members", () -> list.getAdapter().getCount() > 0);
        // The expected count is the member count of the first group in the roster's iteration
        // order.
        int first = XmppTool.getOldConnection().getRoster().getGroups().iterator().next().getEntryCount();
        assertEquals(first, list.getAdapter().getCount());
    }

    @Test
    public void mainActivityWithoutAConnectionOrGroupsListsNothing() throws Exception {
        TestSupport.resetApp();
        MainActivity main = TestSupport.start(MainActivity.class, new Intent());
        // The task is driven by hand on the test thread so that both empty inputs reach
        // onPostExecute. After each one the list must stay empty.
        MainActivity.MainTask task = main.new MainTask();
        task.onPostExecute(task.doInBackground()); // no connection
        task.onPostExecute(Collections.<RosterGroup>emptyList()); // a roster without groups
        assertEquals(0, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
    }

    @Test
    public void socketActivitySendsToTheNamedColleague() throws Exception {
        listen(Message.Type.chat);
        SocketActivity chat = TestSupport.start(SocketActivity.class, new Intent().putExtra("name", "lisi"));
        ((EditText) chat.findViewById(R.id.socket_text)).setText("你好");
        chat.findViewById(R.id.socket_send).performClick();
        TestSupport.waitUntil("lisi receives", () -> received.contains("你好"));
        ListView lines = (ListView) chat.findViewById(R.id.socket_list);
        // Only the line just sent is listed at this point.
        assertEquals(1, lines.getAdapter().getCount());

        lisiWrites("好的");
        // Lisi's reply is the second row and carries the 接收: prefix.
        assertEquals("接收:好的", ((MsgBean) lines.getAdapter().getItem(1)).msg);
        // With the app's connection gone, the next send must show the offline toast instead of
        // sending.
        TestSupport.disconnect(XmppTool.getOldConnection());
        ((EditText) chat.findViewById(R.id.socket_text)).setText("在吗");
        chat.findViewById(R.id.socket_send).performClick();
        assertEquals("你已离线,请检查网络!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectItemActivityShowsHistoryAndSendsToTheRoom() throws Exception {
        // Lisi joins before the screen opens so that he is in the room to receive its groupchat
        // lines.
        new MultiUserChat(lisi, "proj01@conference.pedev").join("lisi");
        listen(Message.Type.groupchat);
        Intent proj01 = new Intent().putExtra("projectname", "一期工程").putExtra("projectjid", "proj01");
        ProjectItemActivity item = TestSupport.start(ProjectItemActivity.class, proj01);
        ListView history = (ListView) item.findViewById(R.id.socket_list);
        // The wait is for more than one history row before sending.
        TestSupport.waitUntil("the room history", () -> history.getAdapter().getCount() > 1);
        ((EditText) item.findViewById(R.id.socket_edit)).setText("进度如何");
        item.findViewById(R.id.btn_send).performClick();
        // The check uses contains because the body sent from this screen may hold more than the
        // typed text.
        TestSupport.waitUntil("lisi receives from the item screen", () -> received.stream().anyMatch(b -> b.contains("进度如何")));
    }

    @Test
    public void projectItemActivityOpensOfflineAndTellsAPictureIsNotSent() throws Exception {
        // Resetting leaves the app with no connection, so the picture cannot be sent.
        TestSupport.resetApp();
        Intent proj01 = new Intent().putExtra("projectname", "一期工程").putExtra("projectjid", "proj01");
        ProjectItemActivity item = TestSupport.start(ProjectItemActivity.class, proj01);
        item.findViewById(R.id.face_more_btn).performClick();
        item.findViewById(R.id.face_photo).performClick();
        Intent pick = shadowOf(item).getNextStartedActivityForResult().intent;
        // A result code of -1 is Activity.RESULT_OK.
        shadowOf(item).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(TestSupport.png(8))));
        assertEquals("你已离线,请检查网络!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void projectSocketActivityJoinsItsRoomAndShowsReplies() throws Exception {
        MultiUserChat room = new MultiUserChat(lisi, "proj01@conference.pedev");
        room.join("lisi");
        listen(Message.Type.groupchat);
        Intent proj01 = new Intent().putExtra("projectname", "一期工程").putExtra("projectjid", "proj01");
        ProjectSocketActivity screen = TestSupport.start(ProjectSocketActivity.class, proj01);
        ((EditText) screen.findViewById(R.id.socket_text)).setText("收到");
        screen.findViewById(R.id.socket_send).performClick();
        TestSupport.waitUntil("lisi receives from the room screen", () -> received.contains("收到"));

        room.sendMessage("好的");
        ListView lines = (ListView) screen.findViewById(R.id.socket_list);
        // The two rows are the line sent here and lisi's reply.
        TestSupport.waitUntil("lisi's reply on the screen", () -> lines.getAdapter().getCount() == 2);
        assertEquals("接收:好的", ((MsgBean) lines.getAdapter().getItem(1)).msg);
        // A one-to-one line reaches the app as a broadcast. Once it has been sent, the room screen
        // must still show its two lines.
        lisiWrites("单聊");
        assertEquals("the room's lines only", 2, lines.getAdapter().getCount());
    }
}
