package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.adapter.DynamicAdapter;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.http.HttpPara;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The dynamics tab of zhangsan: approvals from the web service, chats as lisi writes. */
@RunWith(RobolectricTestRunner.class)
public class DynamicTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        lisi = TestSupport.peer("lisi", "ls123");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    /**
     * Returns the index of the first row on the given page, or -1 when there is none. The key is
     * read only for page 0, where rows are ColleagueBean and must also match the username. Other
     * pages may pass null.
     */
    private static int find(DynamicAdapter adapter, int page, String key) {
        for (int i = 0; i < adapter.getCount(); i++) {
            TimeBean bean = adapter.getList().get(i);
            if (bean.page == page && (page != 0 || key.equals(((ColleagueBean) bean).username))) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void latestItemsAndTapClearsBadge() throws Exception {
        TabActivity main = TestSupport.start(TabActivity.class, TestSupport.login("zhangsan", "zs123"));
        ListView list = (ListView) main.list.get(0).getView().findViewById(R.id.main_list);
        DynamicAdapter adapter = (DynamicAdapter) list.getAdapter();
        TestSupport.waitUntil("the newest pending approval, without leaving the page", () -> find(adapter, 2, null) >= 0);
        DiscussionOneBean task = (DiscussionOneBean) adapter.getList().get(find(adapter, 2, null));
        assertEquals("PI-502", task.process_instance_id);

        DynamicFragment page = (DynamicFragment) main.list.get(0);
        // Both fields must be back at 0 before wangwu decides, so the decision is not picked up by
        // a check that is already running.
        TestSupport.waitUntil("both approval checks", () -> page.one == 0 && page.three == 0);
        // The request is decided as wangwu and USERID is then set back at once, because every
        // later check in the app reads it as zhangsan.
        Config.USERID = "wangwu";
        assertEquals("T", HttpPara.HttpDiscussionResultOk("PI-504", "TL-504", "好", "", "1").result);
        Config.USERID = "zhangsan";
        // This is the completed-task count before the tab round trip, so waitTasksHoldingUi can
        // wait for exactly two more.
        long done = TestSupport.completedTasks();
        main.findViewById(R.id.main_tab_layout_two).performClick();
        main.findViewById(R.id.main_tab_layout_one).performClick();
        // This runs at most 100 main-looper tasks, so the loop ends even if three never becomes
        // nonzero.
        for (int i = 0; i < 100 && page.three == 0; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        TestSupport.waitTasksHoldingUi(done, 2);
        // While the finished checks still wait for the UI thread, the ListView must report the
        // same row count as its adapter.
        assertEquals("rows the list was told of, while the checks' results wait for the UI thread",
                list.getCount(), adapter.getCount());
        TestSupport.waitUntil("zhangsan's request decided by wangwu", () -> find(adapter, 3, null) >= 0);

        Message m = new Message("zhangsan@pedev", Message.Type.chat);
        m.setBody("在吗");
        lisi.sendPacket(m);
        TestSupport.waitUntil("lisi's line", () -> find(adapter, 0, "lisi") >= 0);
        int at = find(adapter, 0, "lisi");
        ColleagueBean chat = (ColleagueBean) adapter.getList().get(at);
        assertEquals("在吗", chat.signature);
        assertEquals(1, chat.number);
        // A tap must both open the chat with lisi and reset the row's unread number from 1 to 0.
        list.performItemClick(null, at, at);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ColleagueItemActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("lisi", open.getStringExtra("socket"));
        assertEquals(0, chat.number);
    }
}
