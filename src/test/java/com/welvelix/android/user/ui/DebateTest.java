package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.adapter.DebateExpandableListAdapter;
import com.welvelix.android.user.adapter.ProjectItemAdapter;
import com.welvelix.android.user.adapter.ProjectTwoAdapter;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.core.Config;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The talk groups tab and a talk-group room, with one seed user on the app and another as the other phone. */
@RunWith(RobolectricTestRunner.class)
public class DebateTest {
    private WebServiceStandIn ws;
    private XMPPConnection peer;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
    }

    @After
    public void tearDown() throws Exception {
        // peer is set only by the tests that use a second client.
        TestSupport.disconnect(peer);
        TestSupport.resetApp();
        ws.stop();
    }

    /** Logs in and waits until the talk groups tab has joined its rooms. */
    private TabActivity debateTab(String user, String password) {
        TabActivity tab = TestSupport.start(TabActivity.class, TestSupport.login(user, password));
        // The rooms are joined in the background; debateMap gets the seeded room "周会" once that is
        // done.
        TestSupport.waitUntil("the talk groups", () -> Config.debateMap.containsKey("周会"));
        return tab;
    }

    /** The laid-out row showing the text, in a list of the screen, once the list shows it. */
    private static View row(ViewGroup list, String text) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        TestSupport.waitUntil("row " + text, () -> {
            for (int j = 0; j < list.getChildCount(); j++) {
                View v = list.getChildAt(j);
                // A row is either a TextView itself or keeps its label under advice_name or
                // adapter_name, depending on the list.
                TextView name = v instanceof TextView ? (TextView) v : (TextView) v.findViewById(R.id.advice_name);
                if (name == null) {
                    name = (TextView) v.findViewById(R.id.adapter_name);
                }
                // Only laid-out children are searched, so the wait lasts until the row is on
                // screen; with several matches the last one wins.
                if (name != null && text.equals(name.getText().toString())) {
                    found[0] = v;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The rows the adapter holds: each group, and the children of an expanded one. */
    private static int rows(ExpandableListView list) {
        // One row per group, plus the children of each expanded group: the count the list should
        // be showing.
        int n = 0;
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            n += 1 + (list.isGroupExpanded(g) ? list.getExpandableListAdapter().getChildrenCount(g) : 0);
        }
        return n;
    }

    @Test
    public void ownerCreatesSharesAndDeletesAGroup() throws Exception {
        TabActivity tab = debateTab("zhangsan", "zs123");
        ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.debate_list);
        DebateExpandableListAdapter groups = (DebateExpandableListAdapter) list.getExpandableListAdapter();
        // The first group's first child is the seeded room.
        assertEquals("周会", groups.getList().get(0).list.get(0).project_key);

        tab.right.performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        // The dialog refuses, in order, an empty name, an empty description and then a name
        // already taken.
        add.findViewById(R.id.cartok_right).performClick();
        assertEquals("请输入讨论组名称!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.cartok_edit)).setText("周会");
        add.findViewById(R.id.cartok_right).performClick();
        assertEquals("请输入讨论组说明!", ShadowToast.getTextOfLatestToast());
        ((EditText) add.findViewById(R.id.cartok_dec)).setText("每周小结");
        add.findViewById(R.id.cartok_right).performClick();
        // The duplicate check needs a server answer, so this toast comes later.
        TestSupport.waitUntil("the duplicate refused", () -> "该讨论组已存在,请输入新的名称!".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) add.findViewById(R.id.cartok_edit)).setText("周报");
        add.findViewById(R.id.cartok_right).performClick();
        Intent[] next = new Intent[1];
        TestSupport.waitUntil("the member picker", () -> (next[0] = shadowOf(tab).getNextStartedActivity()) != null);
        // The member picker is started with the new group's id, and the room is in debateMap
        // already.
        assertEquals(1002, next[0].getLongExtra("projectid", 0));
        assertNotNull(Config.debateMap.get("周报"));

        // Robolectric only records the started Intent; the test starts the screen with it.
        DebateAddActivity pick = TestSupport.start(DebateAddActivity.class, next[0]);
        ExpandableListView people = (ExpandableListView) pick.findViewById(R.id.debate_list);
        row(people, "李四").performClick();
        pick.findViewById(R.id.user_right).performClick();
        // The picker closes itself once the members are saved.
        TestSupport.waitUntil("the members saved", pick::isFinishing);
        row(list, "周报").performClick();
        DebateTabActivity group = TestSupport.start(DebateTabActivity.class, shadowOf(tab).getNextStartedActivity());
        // socket_right is visible for the group's owner.
        assertEquals(View.VISIBLE, group.findViewById(R.id.socket_right).getVisibility());
        ProjectTwoAdapter members = (ProjectTwoAdapter) ((ListView) group.findViewById(R.id.main_list)).getAdapter();
        // The member list shows the added member only, not the owner.
        TestSupport.waitUntil("the member shown", () -> members.getCount() == 1);
        assertEquals("李四", members.getList().get(0).name);

        assertEquals(2, groups.getList().get(0).list.size());
        row(list, "周报").performLongClick();
        // Counts the tasks finished so far, so the wait below can tell when the delete's task is
        // done.
        long done = TestSupport.completedTasks();
        ShadowDialog.getLatestDialog().findViewById(R.id.cartok_right).performClick();
        TestSupport.waitTasksHoldingUi(done, 1);
        // The background part of the delete is done and its result is held back from the UI
        // thread: until then the adapter's data must still match what the list was last told.
        assertEquals("rows the list was told of, while the delete's result waits for the UI thread", list.getCount(), rows(list));
        TestSupport.waitUntil("the group deleted", () -> groups.getList().get(0).list.size() == 1);
    }

    @Test
    public void memberChatsInASharedGroup() throws Exception {
        TabActivity tab = debateTab("lisi", "ls123");
        ExpandableListView list = (ExpandableListView) tab.findViewById(R.id.debate_list);
        peer = TestSupport.peer("zhangsan", "zs123");
        // A room's address is its name followed by Config.ServerProject.
        MultiUserChat room = new MultiUserChat(peer, "周会" + Config.ServerProject);
        room.join("zhangsan");
        PacketCollector got = TestSupport.roomLines(peer);

        row(list, "周会").performClick();
        Intent open = shadowOf(tab).getNextStartedActivity();
        // Page 1 of the group screen is its chat.
        assertEquals(1, open.getIntExtra("page", 0));
        DebateTabActivity chat = TestSupport.start(DebateTabActivity.class, open);
        ListView lines = (ListView) chat.findViewById(R.id.socket_list);
        ProjectItemAdapter adapter = (ProjectItemAdapter) ((HeaderViewListAdapter) lines.getAdapter()).getWrappedAdapter();
        ((EditText) chat.findViewById(R.id.socket_edit)).setText("到");
        chat.findViewById(R.id.btn_send).performClick();
        Message sent = (Message) got.nextResult(5000);
        assertNotNull(sent);
        TestSupport.waitUntil("the line sent", () -> adapter.getCount() == 1);
        ColleagueItemBean mine = adapter.getList().get(0);
        // The line counts as delivered once the room echoes it back.
        TestSupport.waitUntil("the room's echo", () -> mine.progressBar == 0);

        room.sendMessage("开会");
        TestSupport.waitUntil("zhangsan's message", () -> adapter.getCount() == 2);
        // Room lines are labelled with the sender's nickname in the room.
        assertEquals("zhangsan", adapter.getList().get(1).username);

        ProjectTwoAdapter members = (ProjectTwoAdapter) ((ListView) chat.findViewById(R.id.main_list)).getAdapter();
        TestSupport.waitUntil("the members", () -> members.getCount() == 1);
        assertEquals("李四", members.getList().get(0).name);
    }

    @Test
    public void pageViewMadeAgainKeepsTwoGroups() {
        TabActivity tab = debateTab("zhangsan", "zs123");
        Fragment page = tab.list.get(3);
        FragmentManager fm = tab.getSupportFragmentManager();
        // Detaching and attaching builds the page's view again; the talk groups must not be added
        // a second time.
        fm.beginTransaction().detach(page).commit();
        fm.executePendingTransactions();
        fm.beginTransaction().attach(page).commit();
        fm.executePendingTransactions();
        ExpandableListView list = (ExpandableListView) page.getView().findViewById(R.id.debate_list);
        assertEquals(2, list.getExpandableListAdapter().getGroupCount());
    }

    @Test
    public void sendInARoomNotJoinedIsToldAsFailed() throws Exception {
        peer = TestSupport.peer("zhangsan", "zs123");
        MultiUserChat room = new MultiUserChat(peer, "周会" + Config.ServerProject);
        room.join("zhangsan");
        room.banUser("lisi@pedev", "");   // the owner bans lisi: the app's join is refused
        TestSupport.login("lisi", "ls123");
        DebateTabActivity chat = TestSupport.start(DebateTabActivity.class,
                new Intent().putExtra("projectname", "周会").putExtra("projectjid", "周会"));
        ((EditText) chat.findViewById(R.id.socket_edit)).setText("到");
        chat.findViewById(R.id.btn_send).performClick();
        TestSupport.waitUntil("the failure told", () -> "你已离线,请检查网络!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
