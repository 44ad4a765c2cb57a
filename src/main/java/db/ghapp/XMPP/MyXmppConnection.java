/*
 * Single shared XMPP connection. getConnection opens it on first use, and openConnection replaces
 * a missing or dropped connection using host, port and service name from "login_set", or built-in
 * defaults. login authenticates on whatever getConnection returns. closeConnection drops the
 * connection so the next call builds a new one. The methods that touch the field are synchronized,
 * so one connection is built at a time.
 */
package db.ghapp.XMPP;

import android.content.Context;
import android.content.SharedPreferences;

import db.ghapp.MyApplication;
import db.ghapp.Utils.MyLog;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;

//与 XMPP 服务器的连接，服务器地址取自登录设置 login_set
public class MyXmppConnection {

    private static MyXmppConnection instance = new MyXmppConnection();
    private XMPPConnection connection;

    public static MyXmppConnection getInstance() {
        return instance;
    }

    //没有连接时先建立连接
    public synchronized XMPPConnection getConnection() {
        // Only a null field triggers opening; a disconnected connection is returned as it is.
        if (connection == null) {
            openConnection();
        }
        return connection;
    }

    public synchronized boolean openConnection() {
        try {
            if (connection == null || !connection.isConnected()) {
                // Keys must match those the login is saved under, spelled exactly as here, or the
                // defaults are used.
                SharedPreferences loginSet = MyApplication.context.getSharedPreferences("login_set", Context.MODE_PRIVATE);
                ConnectionConfiguration config = new ConnectionConfiguration(
                        loginSet.getString("XMPP_HOST", "203.0.113.10"),
                        loginSet.getInt("XMPP_PORT", 5222),
                        loginSet.getString("XMPP_SEIVICE_NAME", "xmpp.example"));
                config.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
                //先取离线消息，再发送上线状态
                config.setSendPresence(false);
                //断线重连由 MyConnectionListener 和 ChatService 负责
                config.setReconnectionAllowed(false);
                // Assigned before connect, so after a failed connect the field holds an
                // unconnected object rather than null.
                connection = new XMPPConnection(config);
                connection.connect();
                // The listener is added only after a successful connect.
                connection.addConnectionListener(new MyConnectionListener());
            }
            return true;
        } catch (XMPPException e) {
            MyLog.i("tag", "MyXmppConnection:openConnection-error:" + e.getMessage());
            return false;
        }
    }

    public boolean login(String username, String password) {
        try {
            // Opens a connection first if none exists; any failure, including a missing
            // connection, returns false.
            getConnection().login(username, password);
            return true;
        } catch (Exception e) {
            MyLog.i("tag", "MyXmppConnection:login-error:" + e.getMessage());
            return false;
        }
    }

    public synchronized void closeConnection() {
        if (connection != null) {
            // The field is cleared before disconnecting, so the next getConnection builds a new
            // connection; listeners added to the old one stay with it.
            XMPPConnection closing = connection;
            connection = null;
            closing.disconnect();
        }
    }
}
