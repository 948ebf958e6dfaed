package com.welvelix.android.user.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.TimeBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.ArrayList;
import java.util.List;

/** The local store's rules the sync and chat jobs rest on: resync, unread numbers, rows of the user (mi). */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {
    /**
     * Every manager in these tests is built on this one application context, so all of them share
     * a single database.
     */
    private final Context app = TestSupport.app();

    @Before
    public void setUp() throws Exception {
        // Each test starts from an empty store. Rows are kept per user, so USERID is set before
        // any manager reads or writes.
        TestSupport.resetApp();
        // Rows are stored under this user (mi). Several tests switch it afterwards to prove the
        // rows are hidden from anyone else.
        Config.USERID = "zhangsan";
    }

    @After
    public void tearDown() throws Exception {
        // Resets again so rows and static state such as Config.USERID do not carry into the next
        // test.
        TestSupport.resetApp();
    }

    /**
     * Type 0 is the project or group row and type 1 a member row carrying user_jid. The name is
     * simply the key.
     */
    private static ProjectBean p(int type, long id, String key, String jid) {
        ProjectBean b = new ProjectBean();
        b.type = type;
        b.project_id = id;
        b.project_key = key;
        b.project_name = key;
        b.user_jid = jid;
        return b;
    }

    /**
     * Reads project_key for projects and username otherwise. Any other TimeBean subclass would
     * fail the cast.
     */
    private static List<String> keys(List<? extends TimeBean> rows) {
        List<String> keys = new ArrayList<String>();
        for (TimeBean b : rows) {
            keys.add(b instanceof ProjectBean ? ((ProjectBean) b).project_key : ((ColleagueBean) b).username);
        }
        return keys;
    }

    /**
     * Type 0 is a department row with no username, and type 1 a colleague in that department.
     */
    private static ColleagueBean c(int type, String dept, String user) {
        ColleagueBean b = new ColleagueBean();
        b.type = type;
        b.dept_name = dept;
        b.username = user;
        return b;
    }

    private static ColleagueItemBean msg(String from, String to, long sent, String body) {
        ColleagueItemBean m = new ColleagueItemBean();
        m.username = from;
        m.tousername = to;
        m.sentDate = sent;
        m.body = body;
        return m;
    }

    @Test
    public void projectResyncDropsWhatTheServerDroppedAndKeepsUnread() {
        ProjectManager m = new ProjectManager(app);
        List<ProjectBean> server = List.of(p(0, 1, "proj01", null), p(1, 1, "proj01", "lisi@pedev"),
                p(1, 1, "proj01", "wangwu@pedev"), p(0, 2, "proj02", null), p(1, 2, "proj02", "lisi@pedev"));
        // A resync runs in this order: first drop the local rows the server no longer lists, then
        // write the list.
        m.deleteNoexist(server);
        m.write(server);
        // Each incoming message adds one to the unread number and sets signature and fromusername.
        // Two calls leave number at 2.
        m.updateAdd("proj01", "大家好", 1000L, "lisi");
        m.updateAdd("proj01", "收到", 2000L, "wangwu");

        server = List.of(p(0, 1, "proj01", null), p(1, 1, "proj01", "lisi@pedev"));
        m.deleteNoexist(server);
        m.write(server);
        assertEquals(List.of("proj01"), keys(m.queryProject()));
        assertEquals("lisi@pedev", m.queryUser(1).get(0).user_jid);
        assertEquals(1, m.queryUser(1).size());
        // lisi sits in both projects. Dropping proj02 must remove his proj02 row while his proj01
        // row stays, so rows go by project, not by user.
        assertTrue("lisi, still in proj01, is out of the dropped proj02", m.queryUser(2).isEmpty());
        ProjectBean one = (ProjectBean) m.queryProjects().get(0);
        // The unread count set before the resync must survive the write.
        assertEquals(2, one.number);
        assertEquals("收到", one.signature);
        assertEquals("wangwu", one.fromusername);
        // The form with a trailing 0 sets the unread number to 0, which marks the project read.
        m.updateAdd("proj01", "收到", 2000L, "wangwu", 0);
        assertEquals(0, m.queryProjectOne("proj01").number);

        // The rows belong to zhangsan, so another user sees neither the project nor the list.
        Config.USERID = "lisi";
        assertNull(m.queryProjectOne("proj01"));
        assertTrue(m.queryProject().isEmpty());
    }

    /** On start the projects tab and the contacts tab sync at once, each task with its own manager on the one database. */
    @Test
    public void projectsAndContactsSyncingAtOnceBothKeepTheirRows() throws Exception {
        // Both threads append to these lists, hence the synchronized wrappers.
        List<Object> projects = java.util.Collections.synchronizedList(new ArrayList<Object>());
        List<Object> contacts = java.util.Collections.synchronizedList(new ArrayList<Object>());
        // A fresh manager on every pass makes the two threads open and close the shared database
        // in interleaved order. All 100 reads on each side must still see the full list.
        Thread projectTask = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                ProjectManager m = new ProjectManager(app);
                m.write(List.of(p(0, 1, "proj01", null), p(0, 2, "proj02", null)));
                projects.add(keys(m.queryProject()));
            }
        });
        Thread colleagueTask = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                ColleagueManager m = new ColleagueManager(app);
                m.write(List.of(c(0, "研发部", null), c(1, "研发部", "lisi")));
                contacts.add(m.query().size());
            }
        });
        projectTask.start();
        colleagueTask.start();
        projectTask.join();
        colleagueTask.join();
        assertEquals(java.util.Collections.nCopies(100, List.of("proj01", "proj02")), projects);
        assertEquals(java.util.Collections.nCopies(100, 2), contacts);
    }

    @Test
    public void aWriteBetweenOpenBeginAndCloseBeginIsCommitted() {
        DBHelper helper = DBHelper.getInstance(app);
        helper.openDatabase();
        // The insert runs between openBegin and closeBegin. The count of 1 read through a reopened
        // handle shows that closeBegin commits it.
        helper.openBegin().execSQL("INSERT INTO img(name,mi) VALUES(?,?)", new Object[] {"a.png", Config.USERID});
        helper.closeBegin();
        helper.closeDatabase();
        Cursor c = helper.openDatabase().rawQuery("SELECT count(*) FROM img", null);
        c.moveToNext();
        assertEquals(1, c.getInt(0));
        c.close();
        helper.closeDatabase();
    }

    @Test
    public void talkGroupsCreatedAndJoinedBothKeepUnreadThroughResync() {
        DebateManager m = new DebateManager(app);
        // Type 0 is a group the user created (周会) and type 2 one he joined (选型), where his own
        // member row is listed.
        List<ProjectBean> server = List.of(p(0, 1001, "周会", null), p(1, 1001, "周会", "lisi@pedev"),
                p(2, 1030, "选型", null), p(1, 1030, "选型", "zhangsan@pedev"));
        m.deleteNoexist(server);
        m.write(server);
        m.updateAdd("周会", "开会", 1000L, "lisi");
        m.updateAdd("选型", "选哪家", 2000L, "lisi");
        // A second identical resync must leave the unread number of 1 untouched.
        m.deleteNoexist(server);
        m.write(server);
        assertEquals(List.of("周会", "选型"), keys(m.queryProjects()));
        assertEquals(1, m.queryProjectOne("选型").number);
        m.updateAdd("选型", "选哪家", 2000L, "lisi", 0);
        assertEquals(0, m.queryProjectOne("选型").number);

        // 周会 disappears and lisi joins 选型, so that group ends up with two member rows.
        List<ProjectBean> left = List.of(p(2, 1030, "选型", null), p(1, 1030, "选型", "zhangsan@pedev"),
                p(1, 1030, "选型", "lisi@pedev"));
        m.deleteNoexist(left);
        m.write(left);
        assertTrue(m.queryDebate(0).isEmpty());
        assertEquals(List.of("选型"), keys(m.queryDebate(2)));
        assertEquals(2, m.queryUser(1030).size());
        assertTrue("lisi, still in 选型, is out of the dropped 周会", m.queryUser(1001).isEmpty());

        Config.USERID = "lisi";
        assertTrue(m.queryDebate(2).isEmpty());
    }

    @Test
    public void colleagueChatRowSurvivesContactSyncAndCountsUnread() {
        ColleagueManager m = new ColleagueManager(app);
        // The name cache supplies the display name for a chat row made before any contact sync.
        LoadName.getInstance().setName("zhaoliu", "赵六");
        m.updateAdd("zhaoliu", "在吗", 1000L);
        assertEquals("赵六", ((ColleagueBean) m.queryDynamics().get(0)).name);
        List<ColleagueBean> server = List.of(c(0, "研发部", null), c(0, "市场部", null),
                c(1, "研发部", "lisi"), c(1, "市场部", "wangwu"), c(1, "市场部", "zhaoliu"));
        m.deleteNoexist(server);
        m.write(server);
        // After the sync the chat row takes its department from the contact row, and the earlier
        // unread message still counts, giving 2.
        m.updateAdd("zhaoliu", "在吗？", 2000L);
        ColleagueBean chat = (ColleagueBean) m.queryDynamics().get(0);
        assertEquals("市场部", chat.dept_name);
        assertEquals(2, chat.number);
        m.updateAdd("zhaoliu", "在吗？", 2000L, 0);
        assertEquals(0, ((ColleagueBean) m.queryDynamics().get(0)).number);

        server = List.of(c(0, "研发部", null), c(0, "市场部", null), c(1, "研发部", "lisi"), c(1, "市场部", "zhaoliu"));
        m.deleteNoexist(server);
        m.write(server);
        // Four rows means two departments plus lisi and zhaoliu. zhaoliu's chat state adds no
        // second row for him.
        assertEquals(4, m.query().size());
        assertFalse(keys(m.query()).contains("wangwu"));

        Config.USERID = "lisi";
        assertTrue(m.queryDynamics().isEmpty());
    }

    @Test
    public void chatPagesHoldOnePairNewestBeforeTheTimeOldestFirst() {
        MsgManager m = new MsgManager(app);
        // wangwu's message at 2500 is not part of the zhangsan–lisi pair and must never show up.
        m.write(List.of(msg("lisi", "zhangsan", 1000, "a"), msg("zhangsan", "lisi", 2000, "b"),
                msg("wangwu", "zhangsan", 2500, "x"), msg("lisi", "zhangsan", 3000, "c")));
        List<String> bodies = new ArrayList<String>();
        // Takes the newest 2 messages of the pair, in both directions, sent before 4000, and
        // returns them oldest first: 2000 "b", then 3000 "c".
        for (ColleagueItemBean i : m.query("zhangsan", "lisi", 4000, 2)) {
            bodies.add(i.body);
        }
        assertEquals(List.of("b", "c"), bodies);
        // The cutoff is exclusive. Before 2000 only "a" at 1000 is left.
        assertEquals("a", m.query("zhangsan", "lisi", 2000, 20).get(0).body);

        MsgProjectManager rooms = new MsgProjectManager(app);
        rooms.write(List.of(msg("lisi", "周会", 1000, "开会"), msg("zhangsan", "proj01", 1500, "大家好")));
        // Deleting a room removes its messages by key and leaves proj01's message.
        rooms.DeleteOne(p(0, 1001, "周会", null));
        assertEquals(1, rooms.queryAll().size());
        assertEquals("大家好", rooms.queryAll().get(0).body);

        Config.USERID = "lisi";
        assertTrue(m.query("zhangsan", "lisi", 4000, 20).isEmpty());
        assertTrue(rooms.queryAll().isEmpty());
    }

    @Test
    public void aTaskMarkedSeenStaysSeenWhenTheListReloads() {
        DiscussionManager m = new DiscussionManager(app);
        DiscussionOneBean task = new DiscussionOneBean();
        task.type = 1;
        task.process_instance_id = "PI-503";
        task.show = 1;
        // A new task is stored unseen whatever its show field held, and write hands back the
        // stored value.
        assertEquals(0, m.write(List.of(task)).get(0).show);
        task.show = 1;
        m.updateOne(task);
        // Once updateOne has marked the task seen, a reload keeps show at 1. A different user gets
        // 0 again at 243.
        assertEquals(1, m.write(List.of(task)).get(0).show);
        Config.USERID = "lisi";
        assertEquals(0, m.write(List.of(task)).get(0).show);

        DiscussionOneBean other = new DiscussionOneBean();
        other.type = 1;
        other.process_instance_id = "PI-504";
        m.write(List.of(task, other));
        // ShadowCloseGuard records every cursor left unclosed. Writing two rows must leave none,
        // and ImgManager's write must too.
        assertEquals("cursors left open", List.of(), ShadowCloseGuard.getErrors());
        new ImgManager(app).write(List.of(task, other));
        assertEquals("cursors left open", List.of(), ShadowCloseGuard.getErrors());
    }
}
