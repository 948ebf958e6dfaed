package com.welvelix.android.user.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.bean.ColleagueBean;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.bean.DiscussionOneBean;
import com.welvelix.android.user.bean.DiscussionResultBean;
import com.welvelix.android.user.bean.ProjectBean;
import com.welvelix.android.user.bean.ResultBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.util.XmlUtil;

import org.jivesoftware.smack.XMPPConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.WebServiceStandIn;

/** Each web-service call of HttpPara against the stand-in, as the jobs make them. */
@RunWith(RobolectricTestRunner.class)
public class HttpParaTest {
    private WebServiceStandIn ws;

    @Before
    public void setUp() throws Exception {
        // Starts the servers; ws allows reading back what the web service stored, as in the
        // location check.
        ws = TestSupport.startServers();
        Config.USERID = "zhangsan";
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        ws.stop();
    }

    private static List<String> ids(List<DiscussionOneBean> tasks) {
        List<String> ids = new ArrayList<String>();
        for (DiscussionOneBean t : tasks) {
            ids.add(t.process_instance_id);
        }
        return ids;
    }

    /**
     * Member rows are rendered as "id jid", so the same user in two projects gives two distinct
     * entries.
     */
    private static List<String> keys(List<ProjectBean> rows, int type) {
        List<String> keys = new ArrayList<String>();
        for (ProjectBean p : rows) {
            if (p.type == type) {
                keys.add(type == 1 ? p.project_id + " " + p.user_jid : p.project_key);
            }
        }
        return keys;
    }

    @Test
    public void loginAcceptsOnlyTheRightPassword() {
        assertEquals("true", HttpPara.HttpLoginResult("zhangsan", "zs123").result);
        // A wrong password must not yield "true" in any letter case.
        assertFalse("true".equalsIgnoreCase(HttpPara.HttpLoginResult("zhangsan", "wrong").result));
    }

    @Test
    public void passwordWithAQuoteLogsIn() throws Exception {
        XMPPConnection wangwu = TestSupport.peer("wangwu", "ww123");
        try {
            // The password is restored in finally so later tests can still log wangwu in with
            // ww123.
            wangwu.getAccountManager().changePassword("ww'456");
            assertEquals("true", HttpPara.HttpLoginResult("wangwu", "ww'456").result);
        } finally {
            wangwu.getAccountManager().changePassword("ww123");
            TestSupport.disconnect(wangwu);
        }
    }

    @Test
    public void blankReplyReadsAsAFailedCall() {
        // An empty or blank reply parses to null, which callers treat as a failed call.
        assertNull(XmlPull.DebateAddPullXml(""));
        assertNull(XmlPull.ColleagueItemPullXml(" "));
    }

    @Test
    public void failedCallOfTheRemoteInfoIsNotRead() {
        // Passes as long as the unreachable call returns without throwing.
        new XmlUtil().getRemoteInfo(""); // its host is not reachable here
    }

    @Test
    public void memberOfADepartmentWithoutRowIsKept() {
        // lisi's department 顾问 has no ds row. He is still returned, with xu left at 0, next to the
        // 研发部 row.
        List<ColleagueBean> rows = XmlPull.ColleaguePullXml("<NewDataSet><ds1><dept_name>顾问</dept_name>"
                + "<username>lisi</username><name>李四</name></ds1><ds><dept_name>研发部</dept_name></ds></NewDataSet>");
        assertEquals(2, rows.size());
        assertEquals("lisi", rows.get(0).username);
        assertEquals(0, rows.get(0).xu);
    }

    @Test
    public void historyRowWithoutDateEndsTheParse() {
        // The second row has an empty sentDate. Parsing stops there and only the first row is
        // returned.
        List<ColleagueItemBean> rows = XmlPull.ColleagueItemPullXml("<NewDataSet>"
                + "<ds><conversationID>1</conversationID><username>lisi</username><sentDate>1000</sentDate><body>a</body></ds>"
                + "<ds><conversationID>2</conversationID><username>lisi</username><sentDate></sentDate><body>b</body></ds>"
                + "</NewDataSet>");
        assertEquals(1, rows.size());
        assertEquals("a", rows.get(0).body);
    }

    @Test
    public void colleaguesListDepartmentsAndOthersAndFillNames() {
        // Clearing the cache makes the names below come only from HttpColleague.
        LoadName.nameMap.clear();
        int depts = 0, users = 0;
        for (ColleagueBean c : HttpPara.HttpColleague()) {
            if (c.type == 0) {
                depts++;
            } else {
                users++;
            }
        }
        assertEquals(2, depts);
        assertEquals(3, users); // the user's own row only names him
        assertEquals("张三", LoadName.getInstance().getName("zhangsan"));
        assertEquals("李四", LoadName.getInstance().getName("lisi"));
    }

    @Test
    public void projectsAreThoseTheUserBelongsToWithTheirMembers() {
        List<ProjectBean> rows = HttpPara.HttpProject();
        assertEquals(List.of("proj01", "proj02"), keys(rows, 0));
        // proj01 and proj02 together list five member rows. wangwu belongs only to proj01.
        assertEquals(5, keys(rows, 1).size());
        Config.USERID = "wangwu";
        assertEquals(List.of("proj01"), keys(HttpPara.HttpProject(), 0));
    }

    @Test
    public void taskListsArePagedByDateNewestFirst() throws Exception {
        Date now = new Date();
        assertEquals(List.of("PI-502", "PI-501"), ids(HttpPara.HttpOne(now)));
        // A cutoff between the two tasks leaves only the older one, PI-501.
        Date page2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2015-03-03 14:10:00");
        assertEquals(List.of("PI-501"), ids(HttpPara.HttpOne(page2)));
        assertEquals("PI-502", HttpPara.HttpDynamicOne().process_instance_id);
        DiscussionOneBean done = HttpPara.HttpTwo(now).get(0);
        assertEquals("PI-503", done.process_instance_id);
        assertEquals("同意", done.task_result);
        assertEquals(List.of("PI-504"), ids(HttpPara.HttpThree(now)));
        assertNull(HttpPara.HttpDynamicThree());
    }

    @Test
    public void approvalMovesTheTaskOnceAndTellsTheRequester() {
        // The trailing space in the text is kept, as 424 shows. A second approval of the same task
        // returns F.
        ResultBean ok = HttpPara.HttpDiscussionResultOk("PI-501", "TL-501", "同意 ", "c2ln", "1");
        assertEquals("T", ok.result);
        assertEquals("F", HttpPara.HttpDiscussionResultOk("PI-501", "TL-501", "再批 ", "c2ln", "2").result);
        Date now = new Date();
        // The approved task moves from the pending list to the done list.
        assertEquals(List.of("PI-502"), ids(HttpPara.HttpOne(now)));
        assertEquals(List.of("PI-501", "PI-503"), ids(HttpPara.HttpTwo(now)));

        Config.USERID = "lisi";
        // The requester is notified once: after he reads the result, nothing is left to report.
        assertEquals("PI-501", HttpPara.HttpDynamicThree().process_instance_id);
        DiscussionResultBean result = HttpPara.HttpDiscussionResult("PI-501", "TL-501");
        assertEquals("同意 ", result.task_text);
        assertEquals("c2ln", result.task_ES);
        assertFalse(result.ES_datetime.isEmpty());
        assertNull(HttpPara.HttpDynamicThree());
    }

    @Test
    public void talkGroupIsCreatedOnceGivenMembersAndDeleted() {
        // result_value carries the new group's id. Adding the same name again returns F.
        ResultBean add = HttpPara.HttpDebateAdd("选型", "设备选型");
        assertEquals("T", add.result);
        assertEquals("F", HttpPara.HttpDebateAdd("选型", "again").result);
        long id = Long.parseLong(add.result_value);
        // Members are passed as one comma-separated string of jids.
        assertEquals("T", HttpPara.HttpDebateAddOk(id, "lisi@pedev,wangwu@pedev").result);
        assertEquals(List.of("周会", "选型"), keys(HttpPara.HttpDebate(), 0));

        Config.USERID = "wangwu";
        List<ProjectBean> joined = HttpPara.HttpDebate();
        assertEquals(List.of("选型"), keys(joined, 2));
        // The member rows of the joined group are the two jids just added.
        assertEquals(List.of(id + " lisi@pedev", id + " wangwu@pedev"), keys(joined, 1));

        Config.USERID = "zhangsan";
        assertEquals("T", HttpPara.HttpDebateDelete(id).result);
        assertEquals(List.of("周会"), keys(HttpPara.HttpDebate(), 0));
    }

    @Test
    public void chatHistoriesArePagedByTime() {
        List<ColleagueItemBean> talk = HttpPara.HttpColleagueItem("zhangsan", "lisi", System.currentTimeMillis());
        assertEquals(2, talk.size());
        List<String> bodies = new ArrayList<String>();
        for (ColleagueItemBean m : talk) {
            bodies.add(m.body);
        }
        assertTrue(bodies.containsAll(List.of("明天开会吗？", "开，九点")));
        // Using the newer of the two times as the cutoff leaves only the older message.
        long older = Math.max(talk.get(0).sentDate, talk.get(1).sentDate);
        assertEquals(1, HttpPara.HttpColleagueItem("zhangsan", "lisi", older).size());
        ColleagueItemBean room = HttpPara.HttpProjectItem("proj01", System.currentTimeMillis(), TestSupport.app()).get(0);
        assertEquals("大家好", room.body);
        assertEquals("zhangsan", room.username);
    }

    @Test
    public void locationIsStoredAndReportingFlagAnswered() {
        HttpPara.HttpLoc("zhangsan", "39.9", "116.4");
        assertArrayEquals(new String[] {"39.9", "116.4"}, ws.location("zhangsan"));
        assertEquals("T", HttpPara.HttpLoginLoc("zhangsan").result);
    }
}
