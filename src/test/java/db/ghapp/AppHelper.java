package db.ghapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: waiting for the app's threads, its saved login, and XMPP clients of their own. */
public final class AppHelper {

    public static final String PASSWORD = "123456";

    private AppHelper() {
    }

    /** Idles the main looper until done holds; fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Saves a login as the app keeps it, its XMPP host pointed at this machine, and starts the app again. */
    public static MyApplication startWithLogin(String user, String password, String userId, String service) {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.getSharedPreferences("login_set", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", user).putString("PASSWORD", password).putString("USERID", userId)
                .putString("XMPP_HOST", "localhost").putString("XMPP_SEIVICE_NAME", service).commit();
        shadowOf(app).clearStartedServices();
        app.onCreate();
        return app;
    }

    /** A signed-in Smack client of the test's own, playing a lawyer or a sender. */
    public static XMPPConnection client(String user, String domain) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, PASSWORD, "test");
        return connection;
    }
}
