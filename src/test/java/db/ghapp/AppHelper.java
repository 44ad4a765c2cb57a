package db.ghapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import db.ghapp.Model.IMessage;
import db.ghapp.Service.ChatService;
import db.ghapp.XMPP.MyXmppConnection;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.robolectric.Robolectric;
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

    /** Creates the ChatService that the app started, as the device would. */
    public static ChatService startChatService(MyApplication app) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ChatService.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildService(ChatService.class, intent).create().get();
    }

    public static boolean signedIn() {
        XMPPConnection connection = MyXmppConnection.getInstance().getConnection();
        return connection.isConnected() && connection.isAuthenticated();
    }

    /** Whether the XMPP server has the user's session as available. */
    public static boolean available(String user, String domain) {
        return ejabberdctl("get_presence", user, domain).contains("\tavailable");
    }

    /** A signed-in, available Smack client of the test's own, playing a lawyer or a sender. */
    public static XMPPConnection client(String user, String domain, String resource) throws Exception {
        ConnectionConfiguration config = new ConnectionConfiguration("localhost", 5222, domain);
        config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
        config.setReconnectionAllowed(false);
        XMPPConnection connection = new XMPPConnection(config);
        connection.connect();
        connection.login(user, PASSWORD, resource);
        // one round trip, so that the server has the presence before anything is sent to this client
        ServiceDiscoveryManager.getInstanceFor(connection).discoverInfo(domain);
        return connection;
    }

    /** Sends to as a chat message the broadcast notice (MsgType 2, MsgMode 3) of sendUserId that opens url. */
    public static void sendNotice(XMPPConnection sender, String to, long sendUserId, String content, String url) {
        IMessage notice = new IMessage();
        notice.MsgMode = 3;
        notice.MsgType = 2;
        notice.SendUserId = sendUserId;
        notice.MsgContent = content;
        notice.Url = url;
        Message message = new Message(to, Message.Type.chat);
        message.setBody(new Gson().toJson(notice));
        sender.sendPacket(message);
    }

    /** Runs an ejabberdctl command on the test server and returns what it printed. */
    public static String ejabberdctl(String... args) {
        List<String> command = new ArrayList<>(List.of("ejabberdctl"));
        command.addAll(List.of(args));
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectInput(ProcessBuilder.Redirect.from(new File("/dev/null"))).start();
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            process.waitFor();
            return out.trim();
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The notification that the app posted under id. */
    public static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(id);
    }
}
