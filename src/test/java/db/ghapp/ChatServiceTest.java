/*
 * Checks the XMPP chat service from start to stop. With the right password its timer signs in,
 * each incoming notice becomes a notification that opens that notice's page, and after onDestroy a
 * further notice raises none. With a wrong password it stays signed out and logs a failed try each
 * time its timer fires, and after onDestroy the count of failures stops growing.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import db.ghapp.Activity.ViewNoticeActivity;
import db.ghapp.Service.ChatService;
import db.ghapp.XMPP.MyXmppConnection;

import org.jivesoftware.smack.XMPPConnection;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Runs by name: the services of one test stay alive in the next, and would sign in with the right password.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class ChatServiceTest {

    @Test
    public void signsInThroughItsTimerAndListensForNotices() throws Exception {
        MyApplication app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        ChatService service = AppHelper.startChatService(app);
        waitUntil("the sign-in", 20000, AppHelper::signedIn);
        // getUser returns the full JID, whose resource part varies, so only the bare-JID prefix is
        // compared.
        assertTrue(MyXmppConnection.getInstance().getConnection().getUser().startsWith("zhangsan@xmpp.example/"));

        XMPPConnection sender = AppHelper.client("lisi", "xmpp.example", "test");
        String user = MyXmppConnection.getInstance().getConnection().getUser();
        // Sent to the full JID, so the notice reaches this connection rather than any other
        // resource of the user.
        AppHelper.sendNotice(sender, user, 9, "系统维护通知", "http://notice.example/9");
        AppHelper.sendNotice(sender, user, 10, "新功能上线", "http://notice.example/10");

        // The notice id becomes the notification id, so two notices give two notifications instead
        // of one replacing the other.
        waitUntil("the notifications", 10000, () -> AppHelper.notification(9) != null && AppHelper.notification(10) != null);
        assertEquals("系统维护通知", AppHelper.notification(9).tickerText);
        // each opens its own page
        for (int id : new int[] {9, 10}) {
            Intent open = shadowOf(AppHelper.notification(id).contentIntent).getSavedIntent();
            assertEquals(ViewNoticeActivity.class.getName(), open.getComponent().getClassName());
            assertEquals("http://notice.example/" + id, open.getStringExtra("url"));
        }

        // destroyed, it listens no more
        service.onDestroy();
        AppHelper.sendNotice(sender, user, 11, "停机通知", "http://notice.example/11");
        // The sleep lets the notice arrive and the idle runs anything posted to the main thread,
        // so a missing notification is not merely a late one.
        Thread.sleep(2000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(AppHelper.notification(11));
        sender.disconnect();
    }

    @Test
    public void staysSignedOutWithAWrongPasswordAndTriesAgainEveryTwoSeconds() throws Exception {
        MyApplication app = AppHelper.startWithLogin("zhangsan", "wrong", "1", "xmpp.example");
        // Drops any connection an earlier test left signed in, so the service has to log in with
        // the wrong password itself.
        MyXmppConnection.getInstance().closeConnection();
        ChatService service = AppHelper.startChatService(app);

        // Seven seconds at a two-second period allow about three tries; requiring only two leaves
        // slack for the timer's first delay and for scheduling.
        Thread.sleep(7000);
        assertFalse(AppHelper.signedIn());
        long failures = failedSignIns();
        assertTrue("failed sign-ins: " + failures, failures >= 2);

        // destroyed, it tries no more
        service.onDestroy();
        // Half a second lets a try already under way log before the count is taken; four and a
        // half more seconds would hold two further tries if the timer still ran.
        Thread.sleep(500);
        failures = failedSignIns();
        Thread.sleep(4500);
        assertEquals(failures, failedSignIns());
    }

    /**
     * Counts the service's failed-login lines under its log tag; ShadowLog keeps every line logged
     * during the test.
     */
    private static long failedSignIns() {
        return ShadowLog.getLogsForTag("tag").stream()
                .filter(log -> log.msg.equals("ChatService _ TimerTask登录异常，继续重新登錄")).count();
    }
}
