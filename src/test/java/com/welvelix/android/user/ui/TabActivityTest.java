package com.welvelix.android.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.welvelix.android.user.TestSupport;
import com.welvelix.android.user.bean.OffonlineBean;
import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;

import java.nio.file.Files;
import java.security.Permission;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smackx.packet.VCard;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/** The main screen of zhangsan, with lisi online on another phone. */
@RunWith(RobolectricTestRunner.class)
public class TabActivityTest {
    private WebServiceStandIn ws;
    private XMPPConnection lisi;
    private Intent tab;

    @Before
    public void setUp() throws Exception {
        ws = TestSupport.startServers();
        lisi = TestSupport.peer("lisi", "ls123");
        tab = TestSupport.login("zhangsan", "zs123");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
        TestSupport.disconnect(lisi);
        ws.stop();
    }

    @Test
    public void tabsFollowTapAndSwipe() {
        TabActivity main = TestSupport.start(TabActivity.class, tab);
        TextView title = (TextView) main.findViewById(R.id.tab_title);
        assertEquals("我的动态", title.getText().toString());
        main.findViewById(R.id.main_tab_layout_four).performClick();
        // The fourth tab is page index 3.
        assertEquals(3, main.mPager.getCurrentItem());
        assertEquals("讨论", title.getText().toString());
        assertTrue(main.findViewById(R.id.main_tab_layout_four).isSelected());
        assertEquals(View.VISIBLE, main.right.getVisibility());
        // A direct page change stands for a swipe; the title and tab selection must follow it too.
        main.mPager.setCurrentItem(1);
        assertEquals("我的同事", title.getText().toString());
        assertTrue(main.findViewById(R.id.main_tab_layout_two).isSelected());
        assertFalse(main.findViewById(R.id.main_tab_layout_four).isSelected());
        // The right-hand view is shown on page 3 and hidden again on page 1.
        assertEquals(View.INVISIBLE, main.right.getVisibility());
    }

    /** Sets a roster item of the user as the server's roster would hold it, with no subscription asked for. */
    private static void roster(XMPPConnection user, RosterPacket.Item item) {
        RosterPacket set = new RosterPacket();
        set.setType(IQ.Type.SET);
        set.addRosterItem(item);
        user.sendPacket(set);
    }

    @Test
    public void ownAvatarAndPresencePass() throws Exception {
        // A second session of the same account, apart from the app's, sets the vCard and roster
        // that the app then reads.
        XMPPConnection me = TestSupport.peer("zhangsan", "zs123");
        VCard card = new VCard();
        // A 4-pixel-wide image, so the width check below tells it from any default drawable.
        card.setAvatar(Files.readAllBytes(TestSupport.png(4).toPath()));
        card.save(me);
        RosterPacket.Item bob = new RosterPacket.Item("bob@elsewhere", "bob"); // a contact on another server
        // Slot 0 keeps lisi's broadcast, slot 1 bob's.
        final OffonlineBean[] seen = new OffonlineBean[2];
        TestSupport.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                OffonlineBean bean = (OffonlineBean) intent.getSerializableExtra(Config.MSG_OFFONLINE);
                if ("lisi".equals(bean.username)) {
                    seen[0] = bean;
                } else if ("bob".equals(bean.username)) {
                    seen[1] = bean;
                }
            }
        }, new IntentFilter(Config.MSG_OFFONLINE));
        try {
            roster(me, bob);
            // The screen starts only once the app's connection holds bob, so its roster pass
            // includes him.
            TestSupport.waitUntil("bob in the app's roster", () -> XmppTool.getOldConnection().getRoster().contains(bob.getUser()));
            Config.USERID = ""; // as after a process restart: the screen restores the stored user
            TabActivity[] started = new TabActivity[1];
            TestSupport.whileSettingsLoad(() -> started[0] = TestSupport.start(TabActivity.class, tab));
            TabActivity main = started[0];
            ImageView left = (ImageView) main.findViewById(R.id.tab_left);
            TestSupport.waitUntil("the own avatar", () -> left.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) left.getDrawable()).getBitmap().getWidth() == 4);
            TestSupport.waitUntil("lisi's presence", () -> seen[0] != null);
            assertEquals(1, seen[0].offonline);
            assertEquals(1, (int) LoadOffonLine.getInstance().getOffonline("lisi"));
            TestSupport.waitUntil("bob's presence", () -> seen[1] != null);
            // Bob is on another server and no subscription was asked for, so he must be reported
            // offline.
            assertEquals(0, seen[1].offonline);
            // the roster pass ends by marking the user online; its presences name the app's package
            TestSupport.waitUntil("the roster pass", () -> LoadOffonLine.getInstance().getOffonline("zhangsan") == 1);
            // Every presence broadcast must be limited to the app's package.
            for (Intent sent : shadowOf(TestSupport.app()).getBroadcastIntents()) {
                if (Config.MSG_OFFONLINE.equals(sent.getAction())) {
                    assertEquals(TestSupport.app().getPackageName(), sent.getPackage());
                }
            }
        } finally {
            // The roster item and vCard stay on the server after the test, so both are undone
            // before it ends.
            bob.setItemType(RosterPacket.ItemType.remove);
            roster(me, bob);
            TestSupport.waitUntil("bob gone", () -> !XmppTool.getOldConnection().getRoster().contains(bob.getUser()));
            new VCard().save(me);
            TestSupport.disconnect(me);
        }
    }

    @Test
    public void backTwiceLeaves() {
        TabActivity main = TestSupport.start(TabActivity.class, tab);
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back is consumed, shows the toast and leaves nothing started.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());
        SecurityManager before = System.getSecurityManager();
        // Permits everything, so the old manager can be restored below, but turns exit into an
        // exception instead of ending the JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
            throw new AssertionError("the second back did not leave");
        } catch (SecurityException left) {
            assertEquals("exit 0", left.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The exit threw out of onKeyDown, so this home intent must have been started before the
        // exit call.
        assertTrue(shadowOf(main).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }
}
