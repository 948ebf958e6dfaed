package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.view.View;
import android.widget.TextView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.adapter.ColleagueItemAdapter;
import com.welvelix.android.user.bean.ColleagueItemBean;
import com.welvelix.android.user.database.MsgManager;
import com.welvelix.android.user.uictrl.ImgDialog;
import com.welvelix.android.user.util.StringEmojiUtil;
import com.welvelix.android.user.wu.UUTestBaseAdapter;

import java.io.File;
import java.util.List;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import prironor.ht.pehub.R;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import standin.WebServiceStandIn;

/** Colleagues tab, one-to-one chat and the colleague's card: zhangsan in the app, lisi as a second phone. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;
    private Intent tab;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        tab = TestSupport.login("zhangsan", "zs123");
        // lisi is a second XMPP client, used to receive what the app sends and to send to it.
        lisi = TestSupport.peer("lisi", "ls123");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    /**
     * The chat list has header views, so its adapter is a HeaderViewListAdapter; the message rows
     * sit in the wrapped ColleagueItemAdapter.
     */
    private static ColleagueItemAdapter messages(ColleagueItemActivity chat) {
        ListView list = (ListView) chat.findViewById(R.id.socket_list);
        return (ColleagueItemAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    @Test
    public void colleaguesGroupedByDepartmentAndTapOpensChat() {
        TabActivity main = TestSupport.start(TabActivity.class, tab);
        main.findViewById(R.id.main_tab_layout_two).performClick();
        // Page 1 of the tab list is the colleagues page opened by the second tab button.
        StickyListHeadersListView list = (StickyListHeadersListView) main.list.get(1).getView()
                .findViewById(R.id.colleague_list);
        // The roster loads in the background, and the adapter stays null until it arrives.
        TestSupport.waitUntil("the roster", () -> list.getAdapter() != null);
        UUTestBaseAdapter adapter = (UUTestBaseAdapter) list.getAdapter();
        // The seed puts the colleagues in two departments: lisi alone in section 0, everyone else
        // in section 1.
        assertEquals(2, adapter.getSections().length);
        for (int i = 0; i < adapter.getCount(); i++) {
            String user = adapter.getList().get(i).getUser();
            assertEquals(user, user.startsWith("lisi@") ? 0 : 1, adapter.getSectionForPosition(i));
        }
        // Section 1 starting at position 1 means section 0 holds exactly one row, lisi's.
        assertEquals(1, adapter.getPositionForSection(1));
        // Stays -1 if lisi is not in the roster; with several matches the last one wins.
        int at = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getList().get(i).getUser().startsWith("lisi@")) {
                at = i;
            }
        }
        list.getWrappedList().performItemClick(null, at, at);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(ColleagueItemActivity.class.getName(), open.getComponent().getClassName());
        // The extra carries the bare user name, without the server part.
        assertEquals("lisi", open.getStringExtra("socket"));
    }

    @Test
    public void chatWithLisi() throws Exception {
        // Made before the chat opens so nothing the app sends is missed; it takes only chat
        // messages from zhangsan.
        PacketCollector got = lisi.createPacketCollector(new AndFilter(new MessageTypeFilter(Message.Type.chat),
                new FromContainsFilter("zhangsan@pedev")));
        ColleagueItemActivity chat = TestSupport.start(ColleagueItemActivity.class,
                new Intent().putExtra("socket", "lisi").putExtra("socket_name", "李四"));
        ColleagueItemAdapter adapter = messages(chat);
        // The seed holds earlier lines with lisi; the oldest comes first.
        TestSupport.waitUntil("the history", () -> adapter.getCount() >= 2);
        assertEquals("明天开会吗？", adapter.getList().get(0).body.trim());

        ((EditText) chat.findViewById(R.id.socket_edit)).setText("你好");
        chat.findViewById(R.id.btn_send).performClick();
        // nextResult returns null after 5 s without a packet, so the assertNotNull reports a send
        // that never went out.
        Message sent = (Message) got.nextResult(5000);
        assertNotNull(sent);
        assertEquals("你好", sent.getBody().trim());
        // progressBar drops to 0 once the sent line is acknowledged.
        TestSupport.waitUntil("the receipt", () -> adapter.getBottom().progressBar == 0);

        Message reply = new Message("zhangsan@pedev", Message.Type.chat);
        reply.setBody("收到");
        lisi.sendPacket(reply);
        TestSupport.waitUntil("lisi's reply", () -> "收到".equals(adapter.getBottom().body));
        // A time bound of Long.MAX_VALUE asks for the newest 20 lines; the newest is last.
        List<ColleagueItemBean> stored = new MsgManager(chat).query("lisi", "zhangsan", Long.MAX_VALUE, 20);
        assertEquals("收到", stored.get(stored.size() - 1).body);

        chat.findViewById(R.id.face_btn).performClick();
        ((GridView) chat.findViewById(R.id.ll_facechoose)).performItemClick(null, 0, 0);
        chat.findViewById(R.id.btn_send).performClick();
        sent = (Message) got.nextResult(5000);
        // Emoji keys end in a space, so the trimmed body gets one appended before the lookup.
        assertTrue(sent.getBody(), StringEmojiUtil.getMap().containsKey(sent.getBody().trim() + " "));

        File png = TestSupport.png(8);
        chat.findViewById(R.id.face_more_btn).performClick();
        chat.findViewById(R.id.face_photo).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        // -1 is Activity.RESULT_OK; the picked image comes back as a file Uri.
        shadowOf(chat).receiveResult(pick, -1, new Intent().setData(Uri.fromFile(png)));
        sent = (Message) got.nextResult(5000);
        assertTrue(sent.getBody().startsWith("<image>") && sent.getBody().endsWith("</image>"));

        chat.findViewById(R.id.socket_img).performClick();
        Intent card = shadowOf(chat).getNextStartedActivity();
        assertEquals(ColleagueUserActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("lisi", card.getStringExtra("user"));
    }

    @Test
    public void sentLineIsInTheHistoryAfterReopening() {
        Intent withLisi = new Intent().putExtra("socket", "lisi").putExtra("socket_name", "李四");
        ColleagueItemActivity chat = TestSupport.start(ColleagueItemActivity.class, withLisi);
        ColleagueItemAdapter adapter = messages(chat);
        // The seed gives exactly 2 lines, so the reopened chat must show 3.
        TestSupport.waitUntil("the seed's history", () -> adapter.getCount() == 2);
        ((EditText) chat.findViewById(R.id.socket_edit)).setText("记下了");
        chat.findViewById(R.id.btn_send).performClick();
        // Waiting for the receipt means the line is stored before the screen closes.
        TestSupport.waitUntil("the receipt of the sent line", () -> "记下了".equals(adapter.getBottom().body.trim())
                && adapter.getBottom().progressBar == 0);
        chat.finish();

        ColleagueItemAdapter reopened = messages(TestSupport.start(ColleagueItemActivity.class, withLisi));
        TestSupport.waitUntil("the history with the sent line", () -> reopened.getCount() == 3);
        assertEquals("记下了", reopened.getBottom().body.trim());
    }

    @Test
    public void colleagueCardShowsVCardAndDials() throws Exception {
        VCard vcard = new VCard();
        vcard.setField("MOBILE", "13800000002");
        vcard.setEmailHome("lisi@example.com");
        // Saved on lisi's own connection, so the app reads it as lisi's card.
        vcard.save(lisi);
        try {
            ColleagueUserActivity user = TestSupport.start(ColleagueUserActivity.class, new Intent().putExtra("user", "lisi"));
            TextView phone = (TextView) user.findViewById(R.id.user_phone);
            TestSupport.waitUntil("the card", () -> phone.getText().length() > 0);
            assertEquals("13800000002", phone.getText().toString());
            assertEquals("lisi@example.com", ((TextView) user.findViewById(R.id.user_email)).getText().toString());
            assertEquals(View.VISIBLE, user.findViewById(R.id.user_type_img).getVisibility());
            user.findViewById(R.id.user_img).performClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ImgDialog);
            phone.performClick();
            Intent dial = shadowOf(user).getNextStartedActivity();
            assertEquals(Intent.ACTION_DIAL, dial.getAction());
            assertEquals("tel:13800000002", dial.getDataString());
        } finally {
            // Saving an empty card clears the fields again for the other tests, even when an
            // assertion failed.
            new VCard().save(lisi);
        }
    }

    @Test
    public void offlineMessageArrivesAtNextLogin() throws Exception {
        // The app logs out, so the server has to hold lisi's message until zhangsan is back.
        TestSupport.resetApp();
        Message m = new Message("zhangsan@pedev", Message.Type.chat);
        m.setBody("离线消息");
        lisi.sendPacket(m);
        // Gives the server time to store the message before the login fetches it.
        Thread.sleep(500);
        TestSupport.login("zhangsan", "zs123");
        TestSupport.waitUntil("the offline message", () -> {
            // No chat screen is open, so the store is read through the application context.
            List<ColleagueItemBean> stored = new MsgManager(TestSupport.app()).query("lisi", "zhangsan", Long.MAX_VALUE, 20);
            return stored.size() > 0 && "离线消息".equals(stored.get(stored.size() - 1).body);
        });
    }
}
