/*
 * Tests how the shared XMPP connection recovers, or is left alone, when the link drops. Before
 * each test the saved login is restored, and the singleton connection is reopened and logged in
 * directly. One test stops and restarts a local ejabberd server and expects the chat service to
 * sign in on a new connection and receive notices again. Another logs the same user in elsewhere
 * and expects the conflicted connection to be left as it is. The last broadcasts network changes
 * to the reconnect service and reads back the online state it reports and stores.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import db.ghapp.Service.ReConnectService;
import db.ghapp.XMPP.MyXmppConnection;

import java.net.Socket;
import java.util.List;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    private MyApplication app;
    private MyXmppConnection xmpp;

    @Before
    public void signIn() {
        app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        xmpp = MyXmppConnection.getInstance();
        // Closing first means each test starts from a connection this method opened and logged in,
        // not one an earlier test left.
        xmpp.closeConnection();
        assertTrue(xmpp.openConnection());
        assertTrue(xmpp.login(MyApplication.UserName, MyApplication.Password));
    }

    /**
     * Reports whether anything accepts TCP connections on the standard XMPP client port of this
     * machine; try-with-resources closes the probe socket at once.
     */
    private static boolean serverUp() {
        try (Socket socket = new Socket("localhost", 5222)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Last by name: its ChatService stays alive after it
    @Test
    public void theAppSignsInAgainAndIsAvailableOnceTheServerIsBack() throws Exception {
        // The directly opened connection is dropped so that the chat service makes its own
        // sign-in.
        xmpp.closeConnection();
        AppHelper.startChatService(app);
        waitUntil("the app to be available", 20000, () -> AppHelper.available("zhangsan", "xmpp.example"));
        // The connection in use before the outage, kept to show later that recovery replaced it.
        XMPPConnection before = xmpp.getConnection();
        try {
            AppHelper.ejabberdctl("stop");
            // Both must hold: the port is closed and the client has noticed the dropped stream.
            waitUntil("the server to stop", 30000, () -> !serverUp() && !before.isConnected());
            // Three seconds in which any reconnect attempt must fail while the server is down.
            Thread.sleep(3000);
            assertFalse(xmpp.getConnection().isAuthenticated());
        } finally {
            // In the finally block, so the server comes back even when the outage checks fail; the
            // stopped and started commands wait for each state change before the next step.
            AppHelper.ejabberdctl("stopped");
            AppHelper.ejabberdctl("start");
            AppHelper.ejabberdctl("started");
        }
        waitUntil("the sign-in", 20000, () -> xmpp.getConnection().isAuthenticated());
        // Recovery builds a new connection object rather than reviving the old one.
        assertNotSame(before, xmpp.getConnection());

        waitUntil("the app to be available again", 20000, () -> AppHelper.available("zhangsan", "xmpp.example"));
        XMPPConnection sender = AppHelper.client("lisi", "xmpp.example", "test");
        // Sent to the bare JID, so it depends on the server routing it to an available resource,
        // which is why availability is awaited first.
        AppHelper.sendNotice(sender, "zhangsan@xmpp.example", 9, "系统维护通知", "http://notice.example/9");
        waitUntil("the notification", 10000, () -> AppHelper.notification(9) != null);
        sender.disconnect();
    }

    @Test
    public void aStreamConflictIsLeftAlone() throws Exception {
        // Logging the same user in again makes the server close the first stream, which the wait
        // below detects.
        XMPPConnection before = xmpp.getConnection();
        XMPPConnection other = AppHelper.client("zhangsan", "xmpp.example", "Smack");
        waitUntil("the conflict", 10000, () -> !before.isConnected());

        // Long enough for a reconnect to have replaced the connection had one been attempted.
        Thread.sleep(5000);
        assertSame(before, xmpp.getConnection());
        assertFalse(before.isConnected());
        assertTrue(other.isConnected());
        other.disconnect();
    }

    @Test
    public void aNetworkChangeReportsWhetherTheUserIsOnline() throws Exception {
        // The application started two services; the first is skipped and the second must be the
        // reconnect service.
        shadowOf(app).getNextStartedService();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ReConnectService.class.getName(), started.getComponent().getClassName());
        // Built from the recorded intent and only created; the broadcasts below are expected to
        // reach it from then on.
        ServiceController<ReConnectService> service = Robolectric.buildService(ReConnectService.class, started).create();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);

        // A connected Wi-Fi network with a logged-in connection must be reported as online.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Boolean.TRUE, lastReport());

        // No active network must be reported as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals(Boolean.FALSE, lastReport());

        // back with the XMPP server out of reach: it tries again every two seconds, off the main thread
        app.getSharedPreferences("login_set", Context.MODE_PRIVATE).edit().putInt("XMPP_PORT", 5299).commit();
        xmpp.closeConnection();
        assertFalse(xmpp.openConnection());
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling runs the receiver's main-thread work, which shows the reconnect toast; the
        // retries run off the main thread and need no looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("开始重新连接", ShadowToast.getTextOfLatestToast());
        // Five seconds at a two-second period allow two or three tries, hence the accepted range
        // of two to four.
        Thread.sleep(5000);
        // Destroying the service stops the retries, and removing the port setting restores the
        // default for later tests.
        service.destroy();
        app.getSharedPreferences("login_set", Context.MODE_PRIVATE).edit().remove("XMPP_PORT").commit();
        long tries = ShadowLog.getLogsForTag("error").stream().filter(log -> log.msg.startsWith("xmpp连接失败")).count();
        assertTrue("tries: " + tries, tries >= 2 && tries <= 4);
    }

    /** What the last action_reconnect_state broadcast said, checked against the stored IS_ONLINE. */
    private Boolean lastReport() {
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent report = sent.get(sent.size() - 1);
        assertEquals("action_reconnect_state", report.getAction());
        boolean online = report.getBooleanExtra("reconnect_state", false);
        assertEquals(online, app.getSharedPreferences("LOGIN_SET", Context.MODE_PRIVATE).getBoolean("IS_ONLINE", !online));
        return online;
    }
}
