/*
 * Runs the app under Robolectric and checks what starts. One test saves a login and reruns
 * onCreate, then expects the saved values in MyApplication's statics and the two services started
 * in order. The other sends the boot-completed broadcast and expects ChatService to start.
 */
package db.ghapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import db.ghapp.Service.ChatService;
import db.ghapp.Service.ReConnectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startLoadsTheSavedLoginAndStartsBothServices() {
        // Writes "login_set" and clears recorded service starts before onCreate, so only this
        // start is seen.
        MyApplication app = AppHelper.startWithLogin("zhangsan", "123456", "1", "xmpp.example");

        assertEquals("zhangsan", MyApplication.UserName);
        assertEquals("123456", MyApplication.Password);
        assertEquals("1", MyApplication.UserId);
        ShadowApplication shadow = shadowOf(app);
        // getNextStartedService takes starts in order, so the two asserts also check the order.
        assertEquals(ChatService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        assertEquals(ReConnectService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void bootCompletedStartsChatService() {
        ShadowApplication shadow = shadowOf(RuntimeEnvironment.getApplication());
        // Clears earlier starts, so any ChatService seen here comes from the broadcast.
        shadow.clearStartedServices();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the main looper so the broadcast is delivered before the check.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(ChatService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
    }
}
