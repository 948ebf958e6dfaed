package com.welvelix.android.user;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;

import com.welvelix.android.user.core.Config;
import com.welvelix.android.user.database.DBHelper;
import com.welvelix.android.user.img.ImageMyUtil;
import com.welvelix.android.user.imgdown.LoadImage;
import com.welvelix.android.user.imgdown.LoadName;
import com.welvelix.android.user.imgdown.LoadOffonLine;
import com.welvelix.android.user.service.XmppTool;
import com.welvelix.android.user.ui.DebateTwoFragment;
import com.welvelix.android.user.ui.DiscussionFragment;
import com.welvelix.android.user.ui.LoginActivity;
import com.welvelix.android.user.ui.TabActivity;
import com.welvelix.android.user.util.AsyncTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import prironor.ht.pehub.R;
import standin.WebServiceStandIn;

/**
 * Test helpers: a fresh web-service stand-in per test, the app pointed at it and at the prosody
 * that .ci/run starts (port 5222, or -Dxmpp.port), waits that let the app's tasks finish, and the
 * login as a user does it.
 */
public final class TestSupport {
    /**
     * This reads the system property xmpp.port and falls back to 5222.
     */
    public static final int XMPP_PORT = Integer.getInteger("xmpp.port", 5222);

    private TestSupport() {
    }

    /**
     * Starts the stand-in from the seed, with the lines that prosody archives from now on (-Dxmpp.archive,
     * default target/xmpp/archive.txt), and stores its address and the XMPP port as the settings screen does.
     */
    public static WebServiceStandIn startServers() throws Exception {
        resetApp();
        Path archive = Paths.get(System.getProperty("xmpp.archive", "target/xmpp/archive.txt"));
        // Port 0 lets the system pick a free port. The offset is the archive's current size, so
        // only lines archived from now on count; a missing file gives 0.
        WebServiceStandIn ws = WebServiceStandIn.start(0, Paths.get("stubs/seed.txt"), archive,
                Files.exists(archive) ? Files.size(archive) : 0);
        // commit writes synchronously, so the values are stored before the app reads them.
        app().getSharedPreferences(Config.page, 0).edit()
                .putString(Config.XMPP, "pedev")
                .putString(Config.SOAP, "http://pedev:" + ws.port())
                .putInt(Config.PROT, XMPP_PORT).commit();
        // The statics are set as well, because the app may have read the settings already.
        Config.ApiSoap = "http://pedev:" + ws.port();
        Config.Port = XMPP_PORT;
        appOnTop();
        return ws;
    }

    /**
     * Lets the app's background tasks end (for up to 10 s: one left running would write into the
     * next test), closes the app's connection and forgets the state a process restart would forget.
     */
    public static void resetApp() throws Exception {
        // The cast holds because the pool is a cached thread pool. The wait is up to 200 × 50 ms =
        // 10 s.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 200 && tasks.getActiveCount() > 0; i++) {
            Thread.sleep(50);
        }
        // This disconnect runs first so a hung one gets its socket closed before closeConnection.
        disconnect(XmppTool.getOldConnection());
        XmppTool.closeConnection();
        Config.USERID = "";
        Config.USERIMG = "";
        Config.LOGIN = false;
        Config.projectMap.clear();
        Config.projectMapChat.clear();
        Config.debateMap.clear();
        Config.debateMapChat.clear();
        Config.TaskBoo = false;
        Config.connectionListener = null;
        TabActivity.page = 0;
        DiscussionFragment.discussionPage = 0;
        DebateTwoFragment.onstart = false;
        LoadName.nameMap.clear();
        // These are private fields read by reflection, so the names must match the fields or
        // NoSuchFieldException is thrown.
        forget(LoadOffonLine.class, "statusMap");
        forget(ImageMyUtil.class, "map");
        forget(DBHelper.class, "instance");
        forget(LoadImage.class, "tools");
        // Dropping the broadcast manager keeps receivers registered by earlier tests' activities
        // from receiving broadcasts.
        forget(LocalBroadcastManager.class, "mInstance");
    }

    /** How many tasks the app's pool has completed so far. */
    public static long completedTasks() {
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    /**
     * Waits (up to 15 s) until the pool has completed more tasks since {@code done} and is idle, without
     * running the main looper: the tasks' onPostExecute calls are still waiting on the UI thread.
     */
    public static void waitTasksHoldingUi(long done, int more) throws InterruptedException {
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The wait is up to 300 × 50 ms = 15 s. A timeout returns without failing, so callers must
        // check the outcome themselves.
        for (int i = 0; i < 300 && (tasks.getCompletedTaskCount() < done + more || tasks.getActiveCount() > 0); i++) {
            Thread.sleep(50);
        }
    }

    /** Empties a private static cache of the app, or drops its single instance. */
    private static void forget(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // Maps are cleared in place, so other holders of the same map see it empty. Other fields
        // are set to null; a static final field would throw an IllegalAccessException.
        if (field.get(null) instanceof Map) {
            ((Map<?, ?>) field.get(null)).clear();
        } else {
            field.set(null, null);
        }
    }

    /** Runs the step while no other thread can read the app's stored settings, as while they still load after a process restart. */
    public static void whileSettingsLoad(Runnable step) throws Exception {
        Object settings = app().getSharedPreferences(Config.page, 0);
        // mLock is a private field of the preferences implementation. Holding it blocks reads on
        // other threads, while this thread can still read, since synchronized is reentrant.
        Field lock = settings.getClass().getDeclaredField("mLock");
        lock.setAccessible(true);
        synchronized (lock.get(settings)) {
            step.run();
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds: the app's background tasks post their results there. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Idling runs everything posted to the main looper, including the tasks' onPostExecute
            // calls, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail throws, so the caller never continues after a timeout.
        fail("timed out waiting for " + what);
    }

    /** Types the name and password into the login screen and taps 登录; returns the screen. */
    public static LoginActivity typeLogin(String user, String password) {
        // setup runs the activity through create, start and resume.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_name)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        // The login runs in the background; callers wait for its result.
        login.findViewById(R.id.login_ok).performClick();
        return login;
    }

    /** Logs in through the login screen and returns the intent of the screen it opens. */
    public static Intent login(String user, String password) {
        LoginActivity login = typeLogin(user, password);
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the first one seen is kept in
        // the array. The lambda can only write through an effectively final holder.
        waitUntil("login of " + user, () -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertNotNull(next[0]);
        return next[0];
    }

    /** Starts an activity of the app with an intent, through its whole start-up. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Puts the app's task on top, as on a phone with the app open (HomeUtil reads the top task on each message). */
    public static void appOnTop() {
        android.app.ActivityManager.RunningTaskInfo top = new android.app.ActivityManager.RunningTaskInfo();
        // The component names the app's package, which is what a top task carries.
        top.topActivity = new android.content.ComponentName(app(), LoginActivity.class);
        shadowOf((android.app.ActivityManager) app().getSystemService(android.content.Context.ACTIVITY_SERVICE))
                .setTasks(java.util.Collections.singletonList(top));
    }

    /**
     * Disconnects a connection. Smack 3.2.1's packet writer can miss the wake-up that ends it; then
     * the server never closes the stream and the reader blocks disconnect for ever, so a disconnect
     * still running after 5 s gets its socket closed.
     */
    public static void disconnect(XMPPConnection connection) throws Exception {
        if (connection == null) {
            return;
        }
        // disconnect runs on its own thread so the wait can be limited by join.
        Thread bye = new Thread(connection::disconnect);
        bye.start();
        bye.join(5000);
        if (bye.isAlive()) {
            // socket is a private field of Smack's XMPPConnection. Closing it makes the blocked
            // reader fail, so disconnect can return, and the join then has no limit.
            Field socket = XMPPConnection.class.getDeclaredField("socket");
            socket.setAccessible(true);
            ((Socket) socket.get(connection)).close();
            bye.join();
        }
    }

    /** A square PNG picture in a file, as the gallery hands one to the app. */
    public static File png(int size) throws IOException {
        File png = File.createTempFile("picture", ".png");
        // The file is removed when the JVM exits.
        png.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** Collects the room lines a peer receives: groupchat messages with a body (not the subject sent on joining). */
    public static PacketCollector roomLines(XMPPConnection peer) {
        // The subject sent on joining has no body, so filtering on the body leaves only spoken
        // lines.
        return peer.createPacketCollector(new AndFilter(new MessageTypeFilter(Message.Type.groupchat),
                p -> ((Message) p).getBody() != null));
    }

    /** Another seed user on a plain Smack connection, as a second phone would be. */
    public static XMPPConnection peer(String user, String password) throws Exception {
        return peer(user, password, "peer");
    }

    /** The seed user logged in with the given resource. */
    public static XMPPConnection peer(String user, String password, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("pedev", XMPP_PORT);
        // With SASL off, Smack uses non-SASL login, and with security off, there is no TLS. The
        // server must allow both.
        config.setSASLAuthenticationEnabled(false);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        // The resource tells this session apart from the app's own login of the same user.
        connection.login(user, password, resource);
        return connection;
    }
}
