package com.welvelix.android.user.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.adapter.DynamicAdapter;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.DiscussionSayBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.http.HttpPara;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The approval tab: pending, history and my requests, and handling a task (seed: lisi asks, zhangsan approves). */
@RunWith(RobolectricTestRunner.class)
public class DiscussionTest {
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

    private static TabActivity tab(String user, String password) {
        return TestSupport.start(TabActivity.class, TestSupport.login(user, password));
    }

    private static View sub(TabActivity tab, int i) {
        // Page 4 of the tab is the approval page; its pager holds pending (0), history (1) and my
        // requests (2).
        ViewPager pager = (ViewPager) tab.mAdapter.getItem(4).getView().findViewById(R.id.pager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private static ListView list(TabActivity tab, int i) {
        // The pull-to-refresh view wraps the ListView that holds the rows.
        return ((PullToRefreshListView) sub(tab, i).findViewById(R.id.list)).getRefreshableView();
    }

    private static BaseAdapter rows(ListView list) {
        return (BaseAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static DiscussionOneBean row(TabActivity tab, int i, int position) {
        return (DiscussionOneBean) rows(list(tab, i)).getItem(position);
    }

    private static String foot(TabActivity tab, int i) {
        return ((TextView) list(tab, i).findViewById(R.id.bottom_text)).getText().toString();
    }

    private static void waitRows(TabActivity tab, int i, int n) {
        TestSupport.waitUntil(n + " rows in list " + i, () -> rows(list(tab, i)).getCount() == n);
    }

    /** Taps the row as the user does and returns the screen it starts. */
    private static Intent tapRow(TabActivity tab, int i, int position) {
        ListView list = list(tab, i);
        // A fresh row view is built and its one_layout tapped, because the click listener sits on
        // that child, not on the list item.
        rows(list).getView(position, null, list).findViewById(R.id.one_layout).performClick();
        return shadowOf(tab).getNextStartedActivity();
    }

    private static void drag(View v, float fromY, float toY) {
        // A press, 20 moves 20 ms apart, a last move a second later at the end point, then the
        // lift. drag(v, 300, -3000) moves 165 px up per step.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, fromY, 0));
        for (int k = 1; k <= 20; k++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, 50, fromY + (toY - fromY) * k / 20, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_MOVE, 50, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 50, toY, 0));
    }

    /** Robolectric does not measure the pull header, so the pull's release calls the list's listener as the library does. */
    @SuppressWarnings("unchecked")
    private static void pullDown(TabActivity tab, int i) throws Exception {
        PullToRefreshListView pull = (PullToRefreshListView) sub(tab, i).findViewById(R.id.list);
        // Found by its private field name, so renaming the field inside the library breaks this
        // helper.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener<ListView>) f.get(pull)).onRefresh(pull);
    }

    private static int badge(TabActivity tab, int i, int position) {
        ListView list = list(tab, i);
        return rows(list).getView(position, null, list).findViewById(R.id.project_number).getVisibility();
    }

    /** Leaves the dynamics page and comes back, which asks for the newest task and result again. */
    private static boolean backToDynamics(TabActivity tab) {
        tab.findViewById(R.id.main_tab_layout_two).performClick();
        tab.findViewById(R.id.main_tab_layout_one).performClick();
        // Always false, so it can sit after || in a waitUntil condition: every poll asks again
        // without ending the wait.
        return false;
    }

    private static DiscussionOneBean dynamicTask(TabActivity tab, int page) {
        DynamicAdapter a = (DynamicAdapter) ((ListView) tab.findViewById(R.id.main_list)).getAdapter();
        // Iterates a copy, because the adapter's list may change while it is read.
        for (TimeBean b : new ArrayList<>(a.getList())) {
            // Page 2 marks a pending task, page 3 a result.
            if (b.page == page) {
                return (DiscussionOneBean) b;
            }
        }
        return null;
    }

    private static Button button(View v, String text) {
        if (v instanceof Button && text.equals(((Button) v).getText().toString())) {
            return (Button) v;
        }
        // Depth first; the first button with the text is returned.
        for (int k = 0; v instanceof ViewGroup && k < ((ViewGroup) v).getChildCount(); k++) {
            Button b = button(((ViewGroup) v).getChildAt(k), text);
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    @Test
    public void pendingPagesOnPullUpAndReloadsOnPullDown() throws Exception {
        List<String> seed = new ArrayList<>(Files.readAllLines(Paths.get("stubs/seed.txt"), StandardCharsets.UTF_8));
        // Adds 23 tasks that zhangsan has to approve and 23 that he asked for.
        for (int k = 10; k < 33; k++) {
            seed.add("task\t6" + k + "\tlisi\tzhangsan\t2015-02-01 08:" + k + ":00\t加班\t第" + k + "次");
            seed.add("task\t7" + k + "\tzhangsan\tlisi\t2015-02-01 09:" + k + ":00\t出差\t第" + k + "次");
        }
        Path file = Files.createTempFile("seed", ".txt");
        file.toFile().deleteOnExit();
        Files.write(file, seed, StandardCharsets.UTF_8);
        ws.stop();
        // Port 0 takes a free port; the app is pointed at it before the login.
        ws = WebServiceStandIn.start(0, file);
        TestSupport.app().getSharedPreferences(Config.page, 0).edit().putString(Config.SOAP, "http://pedev:" + ws.port()).commit();
        TabActivity tab = tab("zhangsan", "zs123");
        tab.findViewById(R.id.main_tab_layout_five).performClick();
        // 2 seeded plus 23 added make 25 pending: a first page of 20, then 5 more.
        waitRows(tab, 0, 20);
        assertEquals("报销", row(tab, 0, 0).task_name);
        assertEquals("请假申请", row(tab, 0, 1).task_name);
        // The footer says it is loading while more rows remain, and gives the total once all are
        // in.
        assertEquals("正在加载", foot(tab, 0));

        drag(sub(tab, 0).findViewById(R.id.list), 300, -3000);
        waitRows(tab, 0, 25);
        assertEquals("共25项", foot(tab, 0));
        assertEquals("第10次", row(tab, 0, 24).task_text);

        pullDown(tab, 0);
        waitRows(tab, 0, 20);
        assertEquals("报销", row(tab, 0, 0).task_name);

        // my requests: while the reload of the newest ones waits for its answer (the stand-in answers under
        // its lock), the user swipes up on the footer, the list's end: one load, not a second one as well
        synchronized (ws) {
            tab.mAdapter.getItem(4).getView().findViewById(R.id.three).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            drag(sub(tab, 2).findViewById(R.id.list), 10, -3000);
        }
        // Only the one load happened: 20 rows, not 24.
        waitRows(tab, 2, 20);
        drag(sub(tab, 2).findViewById(R.id.list), 300, -3000);
        // 1 seeded request plus 23 added give 24.
        waitRows(tab, 2, 24);
        assertEquals("第10次", row(tab, 2, 23).task_text);
    }

    @Test
    public void approvingTaskMovesItToHistoryAndShowsRequesterTheResult() throws Exception {
        TabActivity tab = tab("zhangsan", "zs123");
        tab.findViewById(R.id.main_tab_layout_five).performClick();
        waitRows(tab, 0, 2);
        assertEquals("PI-501", row(tab, 0, 1).process_instance_id);
        DiscussionResultActivity result = TestSupport.start(DiscussionResultActivity.class, tapRow(tab, 0, 1));
        ListView bubbles = (ListView) result.findViewById(R.id.result_list);
        View panel = result.findViewById(R.id.result_layout);
        TestSupport.waitUntil("the task", () -> bubbles.getAdapter().getCount() == 3);
        // The approval panel is shown while the task waits for a decision.
        assertEquals(View.VISIBLE, panel.getVisibility());

        ((EditText) result.findViewById(R.id.result_edit)).setText("好的");
        result.findViewById(R.id.result_dui).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pad = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // A drag across the dialog's innermost first view before it is confirmed.
        drag(((ViewGroup) ((ViewGroup) pad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0), 40, 120);
        button(pad, "确定").performClick();
        // The panel hides once the result is saved, and the new lines join the thread.
        TestSupport.waitUntil("the result", () -> panel.getVisibility() == View.GONE);
        assertEquals(6, bubbles.getAdapter().getCount());

        pullDown(tab, 0);
        waitRows(tab, 0, 1);
        assertEquals("PI-502", row(tab, 0, 0).process_instance_id);
        tab.mAdapter.getItem(4).getView().findViewById(R.id.two).performClick();
        waitRows(tab, 1, 2);
        assertEquals("PI-501", row(tab, 1, 0).process_instance_id);
        assertEquals("同意", row(tab, 1, 0).task_result);

        TestSupport.resetApp();
        tab = tab("lisi", "ls123");
        tab.findViewById(R.id.main_tab_layout_five).performClick();
        tab.mAdapter.getItem(4).getView().findViewById(R.id.three).performClick();
        waitRows(tab, 2, 3);
        DiscussionOneBean mine = row(tab, 2, 1);
        assertEquals("同意:3月5日请假一天", "" + mine.task_result + ":" + mine.task_text);
        // read_flag "0": lisi has not opened the result yet.
        assertEquals("0", mine.read_flag);
        result = TestSupport.start(DiscussionResultActivity.class, tapRow(tab, 2, 1));
        ListView shown = (ListView) result.findViewById(R.id.result_list);
        TestSupport.waitUntil("the result", () -> shown.getAdapter().getCount() == 6);
        // The comment typed as "好的" comes back with a trailing space.
        assertEquals("好的 ", ((DiscussionSayBean) shown.getAdapter().getItem(4)).msg);
    }

    @Test
    public void myRequestsMarkAResultUntilItIsOpened() throws Exception {
        // The direct call approves as zhangsan; the last argument "1" approves and "2" refuses.
        Config.USERID = "zhangsan";
        assertEquals("T", HttpPara.HttpDiscussionResultOk("PI-501", "TL-501", "好", "", "1").result);
        // The controller is kept so the tab can be taken through pause, stop and resume later.
        ActivityController<TabActivity> c = Robolectric.buildActivity(TabActivity.class, TestSupport.login("lisi", "ls123")).setup();
        TabActivity tab = c.get();
        tab.findViewById(R.id.main_tab_layout_five).performClick();
        tab.mAdapter.getItem(4).getView().findViewById(R.id.three).performClick();
        waitRows(tab, 2, 3);
        assertEquals("PI-501", row(tab, 2, 1).process_instance_id);
        // Only the result not yet opened shows the badge.
        assertEquals(View.VISIBLE, badge(tab, 2, 1));
        assertEquals(View.GONE, badge(tab, 2, 2));

        Intent open = tapRow(tab, 2, 1);
        // Opening the row must not change the adapter's data without the list being told.
        assertEquals("rows the list was told of", list(tab, 2).getAdapter().getCount(), list(tab, 2).getCount());
        DiscussionResultActivity result = TestSupport.start(DiscussionResultActivity.class, open);
        ListView shown = (ListView) result.findViewById(R.id.result_list);
        TestSupport.waitUntil("the result", () -> shown.getAdapter().getCount() == 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        result.finish();
        // Coming back to the tab reloads my requests, and the opened result loses its badge.
        c.pause().stop().restart().start().resume();
        TestSupport.waitUntil("the reload", () -> rows(list(tab, 2)).getCount() == 3 && badge(tab, 2, 1) == View.GONE);
    }

    @Test
    public void subTabsSwitchByTapAndSwipeAndAvatarBroadcastsReachEachList() {
        TabActivity tab = tab("zhangsan", "zs123");
        tab.findViewById(R.id.main_tab_layout_five).performClick();
        View page = tab.mAdapter.getItem(4).getView();
        ViewPager pager = (ViewPager) page.findViewById(R.id.pager);
        pager.beginFakeDrag();
        // 7 drags of a tenth of the width move 70 % of a page left, enough for the pager to settle
        // on page 1.
        for (int k = 0; k < 7; k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.fakeDragBy(-pager.getWidth() / 10f);
        }
        pager.endFakeDrag();
        assertEquals(1, pager.getCurrentItem());
        // The label of the selected sub-tab takes this colour.
        assertEquals(0xff0a9fdd, ((TextView) page.findViewById(R.id.two)).getCurrentTextColor());
        waitRows(tab, 1, 1);
        assertEquals("PI-503", row(tab, 1, 0).process_instance_id);

        page.findViewById(R.id.three).performClick();
        assertEquals(2, pager.getCurrentItem());
        assertEquals(0xff0a9fdd, ((TextView) page.findViewById(R.id.three)).getCurrentTextColor());
        waitRows(tab, 2, 1);
        assertEquals("PI-504", row(tab, 2, 0).process_instance_id);

        int[] changed = new int[3];
        for (int i = 0; i < 3; i++) {
            final int k = i;
            rows(list(tab, i)).registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    changed[k]++;
                }
            });
        }
        // Each broadcast should refresh exactly one of the three lists, once.
        tab.sendBroadcast(new Intent(Config.DISCUSSION_TOU_NEW_ONE));
        tab.sendBroadcast(new Intent(Config.DISCUSSION_TOU_NEW_TWO));
        tab.sendBroadcast(new Intent(Config.DISCUSSION_TOU_NEW_THREE));
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new int[] {1, 1, 1}, changed);
    }

    @Test
    public void dynamicsPageFollowsTheNewestPendingTaskAndResult() throws Exception {
        TabActivity tab = tab("zhangsan", "zs123");
        // Each poll leaves and reopens the dynamics page until a pending task is shown.
        TestSupport.waitUntil("a pending task", () -> dynamicTask(tab, 2) != null || backToDynamics(tab));
        assertEquals("PI-502", dynamicTask(tab, 2).process_instance_id);
        // Once PI-502 is approved, PI-501 becomes the newest pending task.
        assertEquals("T", HttpPara.HttpDiscussionResultOk("PI-502", "TL-502", "好", "", "1").result);
        backToDynamics(tab);
        TestSupport.waitUntil("the next pending task", () -> "PI-501".equals(dynamicTask(tab, 2).process_instance_id));

        TestSupport.resetApp();
        TabActivity mine = tab("lisi", "ls123");
        TestSupport.waitUntil("a result", () -> dynamicTask(mine, 3) != null || backToDynamics(mine));
        assertEquals("PI-502", dynamicTask(mine, 3).process_instance_id);
        // The direct call must act as zhangsan; USERID is then set back so the app goes on as
        // lisi.
        Config.USERID = "zhangsan";
        assertEquals("T", HttpPara.HttpDiscussionResultOk("PI-501", "TL-501", "不行", "", "2").result);
        Config.USERID = "lisi";
        backToDynamics(mine);
        TestSupport.waitUntil("the newer result", () -> "PI-501".equals(dynamicTask(mine, 3).process_instance_id));
        // "2" refuses, so the result reads 驳回.
        assertEquals("驳回", dynamicTask(mine, 3).task_result);
    }
}
