/*
 * Loads the saved login from the "login_set" preferences into static fields at process start, then
 * starts ChatService and ReConnectService. The static context lets code without its own Context,
 * such as MyXmppConnection, read those preferences.
 */
package db.ghapp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import db.ghapp.Service.ChatService;
import db.ghapp.Service.ReConnectService;

public class MyApplication extends Application {

    /**
     * Null when no login has been saved.
     */
    public static String UserName;
    public static String Password;
    public static String UserId;
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the services start, since they may reach the XMPP connection, which reads
        // preferences through this context.
        context = this;
        //保存的登录信息
        SharedPreferences loginSet = getSharedPreferences("login_set", MODE_PRIVATE);
        UserName = loginSet.getString("USERNAME", null);
        Password = loginSet.getString("PASSWORD", null);
        UserId = loginSet.getString("USERID", null);

        // Started in this order; AppStartTest checks ChatService first, then ReConnectService.
        startService(new Intent(this, ChatService.class));
        startService(new Intent(this, ReConnectService.class));
    }
}
