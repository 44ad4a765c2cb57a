/*
 * Handles Smack connection events for the app's shared MyXmppConnection, mostly by logging. A
 * clean close closes the shared connection. An error other than a stream conflict also closes it,
 * then starts a timer whose task reads the credentials from MyApplication and tries to log in
 * again. That task reschedules itself on the tExit timer, so it relies on connectionClosedOnError
 * having set tExit first.
 */
package db.ghapp.XMPP;

import android.content.Context;
import android.util.Log;

import db.ghapp.MyApplication;
import db.ghapp.Utils.MyLog;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionListener;

public class MyConnectionListener implements ConnectionListener {
	private Timer tExit;
	/**
	 * Delay in milliseconds before the first attempt and before each rescheduled one.
	 */
	private int logintime = 2000;
	private String username;
	private String password;
	public Context context;

	@Override
	public void connectionClosed() {
		MyLog.i("tag", "MyConnectionListener -連接正常關閉");
		MyXmppConnection.getInstance().closeConnection();
	}

	@Override
	public void connectionClosedOnError(Exception error) {
		MyLog.i("tag", "connectionClosedOnError-連接關閉異常" + error.getMessage());
		error.printStackTrace();

		// On a stream conflict the connection is left as it is
		boolean isConflict = "stream:error (conflict)".equals(error.getMessage());
		// Any other error closes the connection, and a failure while closing is only logged; then the
		// timetask tries to log in again every logintime ms.
		if (isConflict == false) {
			try {

				MyXmppConnection.getInstance().closeConnection();

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.i("tag", "connectionClosedOnError错误：" + e.getMessage());
			}
			// Each error makes a new Timer and stores it in tExit; the retry task reschedules on
			// whatever timer tExit holds when it runs.
			tExit = new Timer();
			tExit.schedule(new timetask(), logintime);
		}
	}

	/**
	 * The three reconnection callbacks only write to the log and change no state.
	 */
	@Override
	public void reconnectingIn(int seconds) {
		Log.i("tag", "登录中");
	}

	@Override
	public void reconnectionFailed(Exception error) {
		Log.i("tag", "连接失败");
	}

	@Override
	public void reconnectionSuccessful() {
		Log.i("tag", "连接成功");
	}

	// Tries to log in again, rescheduling itself after logintime ms on failure
	class timetask extends TimerTask {
		@Override
		public void run() {
			try {
				// Credentials are read again on every run, so changes in MyApplication apply to
				// the next attempt.
				username = MyApplication.UserName;
				password = MyApplication.Password;
				MyLog.i("tag", "用户名" + username);
				MyLog.i("tag", "密码" + password);
				// If either credential is null the task ends without rescheduling, so the retries
				// stop.
				if (username != null && password != null) {
					MyLog.i("tag", "嘗試登錄" + username);
					if (MyXmppConnection.getInstance() != null) {
						if (MyXmppConnection.getInstance().getConnection() != null) {
							// If connected and not authenticated, it logs in; if already
							// authenticated, it does nothing; if not connected, it reopens the
							// connection and then logs in.
							if (MyXmppConnection.getInstance().getConnection()
									.isConnected() == true) {
								if (MyXmppConnection.getInstance()
										.getConnection().isAuthenticated() == false) {
									if (MyXmppConnection.getInstance().login(
											username, password) == true) {
										MyLog.i("tag", "登錄成功");
									} else {
										MyLog.i("tag",
												"TimerTask登录异常，继续重新登錄");
										MyConnectionListener.this.tExit
												.schedule(new timetask(),
														logintime);
									}

								} else {
									MyLog.i("tag",
											"MyConnectionLisener,timertask,已经登录了");
								}
							} else {
								MyLog.i("tag",
										"MyConnectionLisener,timertask,连接已经不存在，重新建立连接");
								MyXmppConnection.getInstance().openConnection();
								if (MyXmppConnection.getInstance().login(
										username, password) == true) {
									MyLog.i("tag", "登錄成功");
								} else {
									MyLog.i("tag",
											"TimerTask登录异常，继续重新登錄");
									MyConnectionListener.this.tExit
											.schedule(new timetask(), logintime);
								}
							}
						} else {
							MyLog.i("tag",
									"TimerTask登录异常connection=null，继续重新登錄");

							MyConnectionListener.this.tExit.schedule(
									new timetask(), logintime);

						}

					} else {
						MyLog.i("tag",
								"MyConnectionListener--获取连接失败,进入下一次循环");
						MyConnectionListener.this.tExit.schedule(
								new timetask(), logintime);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
				MyLog.i("tag", "TimerTaskMyConnectionListener登录发生错误，继续重试"
						+ e.getMessage());
				// Only this exact message stops the retries; any other exception schedules another
				// attempt.
				if ("Already logged in to server.".equals(e.getMessage())) {
					MyLog.i("tag", "TimerTask：MyConnectionListener用户已经登录了");

				} else {
					MyLog.i("tag", "TimerTask接着试");
					MyConnectionListener.this.tExit.schedule(new timetask(),
							logintime);

				}

			}

		}
	}

}
