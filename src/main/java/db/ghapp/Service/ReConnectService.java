/*
 * Watches network connectivity broadcasts and restores the shared XMPP connection when the network
 * returns. On each change it queues a reconnect task if the network is up and the connection is
 * down, or records the online or offline state through sendIntentAndPre. reConnect runs on the
 * timer thread, retries every 2 seconds after an XMPPException, and shows toasts through a
 * main-thread Handler. The state is saved as IS_ONLINE in the LOGIN_SET preferences and broadcast
 * as action_reconnect_state.
 */
package db.ghapp.Service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import db.ghapp.Model.LoginConfig;
import db.ghapp.XMPP.MyXmppConnection;

import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;

/**
 * @类功能描述：网络状态监听，当网络状态改变时进入此广播接收器接收消息
 */

public class ReConnectService extends Service {
	/**
	 * Re-read from preferences on every connectivity broadcast.
	 */
	private LoginConfig loginConfig;   //用户登陆配置信息
	private Context context;       //上下文
	private ConnectivityManager connectivityManager;     //当前网络状态管理器
	private NetworkInfo networkInfo;         //当前网络信息
	/**
	 * Created with the service on the main thread, so runnables posted from the timer thread run
	 * where Toast can be shown.
	 */
	private Handler handler = new Handler();
	private Timer timer = new Timer();       //重连在定时器线程上进行，不占主线程
	/*
	 * 重连广播，当网络状态监听有变化时，此方法会接收到广播
	 */
	BroadcastReceiver  reConnectionBroadcastReceiver=new BroadcastReceiver() {
		
			@SuppressWarnings("unused")
			@Override
			public void onReceive(final Context context ,Intent intent ){
			 //判断网络状态是否改变
					 if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
						 Log.d("mark", "网络状态已经改变");
				         Toast.makeText(context, "网络状态已经改变", Toast.LENGTH_LONG).show();
				         // getActiveNetworkInfo returns null when there is no active network,
				         // which takes the offline branch.
				         connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
				         loginConfig=getLoginConfig();  //获取用户账号信息
				         XMPPConnection conn=MyXmppConnection.getInstance().getConnection();
				         networkInfo = connectivityManager.getActiveNetworkInfo();
				         
				         //判断网络是否可用
				         if(networkInfo != null && networkInfo.isAvailable()) {
				        	    //如果用户不在线 进行重连接操作
				        	 if(!conn.isConnected()){
				        		 Toast.makeText(context, "开始重新连接", Toast.LENGTH_LONG).show();
				        	  // A zero delay runs the task on the timer thread as soon as it is
				        	  // free.
				        	  timer.schedule(new reConnectTask(), 0);
				        	 }
				        	  
				        	 else{
				        		 //如果用户在线 发送通知信号到广播接收器 
				        		 sendIntentAndPre(true);
				        		 Toast.makeText(context, "用户已上线", Toast.LENGTH_LONG).show();
				        	 }
				        }else{
				        	//如果用户不在线 发送通知信号到广播接收器 
				        	sendIntentAndPre(false);
				        	Toast.makeText(context, "网络已断开，用户已离线", Toast.LENGTH_LONG).show();
				        }
		}
					      		
		}
	};
	
	//仍未连接时重连
	class reConnectTask extends TimerTask {
		@Override
		public void run() {
			// Rechecks the state, since it may have changed since the broadcast and several queued
			// tasks may be pending.
			if (!MyXmppConnection.getInstance().getConnection().isConnected()) {
				reConnect();
			}
		}
	}

	   /*
	    * 连接xmpp服务器，失败时2秒后再试
	    */
	public void  reConnect(){
         	try{
 		        //获取xmpp连接并重新连接
 		        XMPPConnection conn=MyXmppConnection.getInstance().getConnection();
         		// connect blocks until it finishes and throws XMPPException on failure.
         		conn.connect();
 		        if(conn.isConnected()){
 		        	Presence presence = new Presence(Presence.Type.available); 
 				    conn.sendPacket(presence);
 				    handler.post(new Runnable() {
 				    	@Override
 				    	public void run() {
 				    		Toast.makeText(context, "用户已上线", Toast.LENGTH_LONG).show();
 				    	}
 				    });
 		        	}
         	}catch(XMPPException ex){
         		Log.e("error", "xmpp连接失败" + ex.getMessage().toString(),ex);
         		// Each retry queues a new task, so the chain lasts until a connect succeeds or
         		// onDestroy cancels the timer.
         		timer.schedule(new reConnectTask(), 2000);
         	}
         }

	
	/*
	 * 发送通知信号到广播接收器  以及通过偏好设置设置用户是否在线
	 */
     private void sendIntentAndPre(boolean isSuccess){
    	 Intent intent=new Intent();
    	 // Preference names are case-sensitive, so "LOGIN_SET" here and "login_set" in
    	 // getLoginConfig are separate files.
    	 SharedPreferences   login_set=getSharedPreferences("LOGIN_SET", MODE_PRIVATE);
    	 login_set.edit().putBoolean("IS_ONLINE", isSuccess).commit();
     	intent.setAction("action_reconnect_state");
         intent.putExtra("reconnect_state",isSuccess);
         sendBroadcast(intent);
     }
     
 
	@Override
	public void onCreate() {
		context=this;
		IntentFilter mFilter = new IntentFilter();
		mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state and
		// runs one check at once.
		registerReceiver(reConnectionBroadcastReceiver, mFilter);
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(reConnectionBroadcastReceiver);
		// Cancelling drops pending retries; the timer cannot be reused afterwards.
		timer.cancel();
		super.onDestroy();
	}

	public LoginConfig getLoginConfig() {
		// Missing keys fall back to the defaults below, with a null username and password when
		// none are stored.
		SharedPreferences loginSet = getSharedPreferences("login_set", MODE_PRIVATE);
		LoginConfig loginConfig = new LoginConfig();
		   loginConfig.setXmppHost(loginSet.getString("XMPP_HOST", "203.0.113.10"));
		   loginConfig.setXmppPort(loginSet.getInt("XMPP_PORT",5222));
		   loginConfig.setUsername(loginSet.getString("USERNAME",null));
		   loginConfig.setPassword(loginSet.getString("PASSWORD",null));
		   loginConfig.setXmppServiceName(loginSet.getString("XMPP_SEIVICE_NAME", "xmpp.example"));
		   loginConfig.setAutoLogin(loginSet.getBoolean("IS_AUTOLOGIN", false));
		   loginConfig.setRemember(loginSet.getBoolean("IS_REMEMBER", false));
		   loginConfig.setFirstStart(loginSet.getBoolean("IS_FIRSTSTART",true));
		return loginConfig;
	}

}
