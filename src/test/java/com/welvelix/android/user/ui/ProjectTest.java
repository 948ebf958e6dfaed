package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.adapter.ProjectAdapter;
import com.welvelix.android.user.adapter.ProjectItemAdapter;
import com.welvelix.android.user.adapter.ProjectTwoAdapter;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.ProjectManager;
import com.welvelix.android.user.util.StringEmojiUtil;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The projects tab and a project room, zhangsan on the app and lisi as the other phone. */
@RunWith(RobolectricTestRunner.class)
public class ProjectTest {
    private WebServiceStandIn ws;
    private XMPPConnection peer;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.disconnect(peer);
        TestSupport.resetApp();
        ws.stop();
    }

    private TabActivity projectsTab() {
        TabActivity tab = TestSupport.start(TabActivity.class, TestSupport.login("zhangsan", "zs123"));
        ListView list = (ListView) tab.findViewById(R.id.project_list);
        // Both counts must reach 2: the list rows and Config.projectMap.
        TestSupport.waitUntil("both rooms joined", () -> list.getAdapter().getCount() == 2
                && Config.projectMap.size() == 2);
        return tab;
    }

    private MultiUserChat peerRoom(String room) throws Exception {
        peer = TestSupport.peer("lisi", "ls123");
        MultiUserChat muc = new MultiUserChat(peer, room + Config.ServerProject);
        muc.join("lisi");
        return muc;
    }

    @Test
    public void projectsTabListsRoomsAndCountsNewMessages() throws Exception {
        Config.USERID = "zhangsan";
        // Project proj09 is written to the local store before login, yet only proj01 and proj02
        // may be listed.
        ProjectBean gone = new ProjectBean();
        gone.project_id = 9;
        gone.project_key = "proj09";
        new ProjectManager(TestSupport.app()).write(List.of(gone));
        TabActivity tab = projectsTab();
        ListView list = (ListView) tab.findViewById(R.id.project_list);
        ProjectAdapter adapter = (ProjectAdapter) list.getAdapter();
        assertEquals("proj01", adapter.getList().get(0).project_key);
        assertEquals("proj02", adapter.getList().get(1).project_key);
        MultiUserChat room = peerRoom("proj01");
        room.sendMessage("明天交图");
        ProjectBean row = adapter.getList().get(0);
        // The row object is updated in place, so the reference taken above sees the new count.
        TestSupport.waitUntil("the new message on the row", () -> row.number == 1);
        assertEquals("明天交图", row.signature);
        shadowOf(list).performItemClick(0);
        Intent open = shadowOf(tab).getNextStartedActivity();
        assertEquals(ProjectTabActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("proj01", open.getStringExtra("projectjid"));
    }

    @Test
    public void projectRoomChatsWithTheOtherMember() throws Exception {
        TabActivity tab = projectsTab();
        shadowOf((ListView) tab.findViewById(R.id.project_list)).performItemClick(0);
        // These are 24 lines from 100 seconds ago, each 1 ms after the last, so their order is
        // fixed.
        for (int i = 1; i <= 24; i++) {
            ws.addRoomMessage("proj01", "wangwu", System.currentTimeMillis() - 100000 + i, "第" + i + "条");
        }
        MultiUserChat room = peerRoom("proj01");
        PacketCollector got = TestSupport.roomLines(peer);
        ProjectTabActivity chat = TestSupport.start(ProjectTabActivity.class, shadowOf(tab).getNextStartedActivity());
        ListView lines = (ListView) chat.findViewById(R.id.socket_list);
        ProjectItemAdapter adapter = (ProjectItemAdapter) ((HeaderViewListAdapter) lines.getAdapter()).getWrappedAdapter();
        // The first page of history holds 20 rows.
        TestSupport.waitUntil("the first page of history", () -> adapter.getCount() == 20);
        lines.setSelection(0);
        // Scrolling to the top and going idle must load the older page. 25 rows means the 24 lines
        // added plus 大家好, which sorts first.
        shadowOf(lines).getOnScrollListener().onScrollStateChanged(lines, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        TestSupport.waitUntil("the older page", () -> adapter.getCount() == 25);
        assertEquals("大家好", adapter.getList().get(0).body);

        ((EditText) chat.findViewById(R.id.socket_edit)).setText("收到");
        // a local broadcast from another thread (as a presence's is) still waits for the UI thread when the
        // line is sent: the room's echo joins it, and must still find the line
        Thread other = new Thread(() -> LocalBroadcastManager.getInstance(TestSupport.app()).sendBroadcast(new Intent(Config.CONNECT)));
        other.start();
        other.join();
        chat.findViewById(R.id.btn_send).performClick();
        Message sent = (Message) got.nextResult(5000);
        assertNotNull(sent);
        // The text is sent with one leading space.
        assertEquals(" 收到", sent.getBody());
        // The own line is row index 25 and stays pending until the room echoes it back.
        TestSupport.waitUntil("the line sent", () -> adapter.getCount() == 26);
        ColleagueItemBean mine = adapter.getList().get(25);
        TestSupport.waitUntil("the room's echo", () -> mine.progressBar == 0);

        chat.findViewById(R.id.face_btn).performClick();
        ((GridView) chat.findViewById(R.id.ll_facechoose)).performItemClick(null, 0, 0);
        chat.findViewById(R.id.btn_send).performClick();
        sent = (Message) got.nextResult(5000);
        // The sent body, trimmed and given one trailing space, must be a key of the emoji map.
        assertTrue(sent.getBody(), StringEmojiUtil.getMap().containsKey(sent.getBody().trim() + " "));
        chat.findViewById(R.id.face_more_btn).performClick();
        chat.findViewById(R.id.face_photo).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // The picture goes into the room as an <image>…</image> body.
        shadowOf(chat).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(TestSupport.png(8))));
        sent = (Message) got.nextResult(5000);
        assertTrue(sent.getBody().startsWith("<image>") && sent.getBody().endsWith("</image>"));

        room.sendMessage("好的");
        // 29 rows is 26 plus the emoji line, the picture and lisi's message.
        TestSupport.waitUntil("lisi's message", () -> adapter.getCount() == 29);
        assertEquals("lisi", adapter.getList().get(28).username);

        ListView members = (ListView) chat.findViewById(R.id.main_list);
        ProjectTwoAdapter people = (ProjectTwoAdapter) members.getAdapter();
        // The room has three members, and lisi (李四) is at index 1.
        TestSupport.waitUntil("the members", () -> people.getCount() == 3);
        assertEquals("李四", people.getList().get(1).name);
        shadowOf(members).performItemClick(1);
        Intent one = shadowOf(chat).getNextStartedActivity();
        assertEquals(ColleagueItemActivity.class.getName(), one.getComponent().getClassName());
        assertEquals("lisi", one.getStringExtra("socket"));
    }

    @Test
    public void sendsInARoomNotJoinedAreToldAsFailed() throws Exception {
        MultiUserChat room = peerRoom("proj01");
        room.banUser("zhangsan@pedev", "");   // the owner bans zhangsan: the app's join is refused
        TestSupport.login("zhangsan", "zs123");
        ProjectTabActivity chat = TestSupport.start(ProjectTabActivity.class,
                new Intent().putExtra("projectname", "一期工程").putExtra("projectjid", "proj01"));
        // Each failed send must add exactly one toast to this count.
        int toasts = ShadowToast.shownToastCount();
        ((EditText) chat.findViewById(R.id.socket_edit)).setText("收到");
        chat.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil("the text's failure told", () -> ShadowToast.shownToastCount() == toasts + 1);
        chat.findViewById(R.id.face_more_btn).performClick();
        chat.findViewById(R.id.face_photo).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        shadowOf(chat).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(TestSupport.png(8))));
        TestSupport.waitUntil("the picture's failure told", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("你已离线,请检查网络!", ShadowToast.getTextOfLatestToast());
    }
}
