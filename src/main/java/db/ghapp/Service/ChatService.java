/*
 * Keeps a chat session alive on the shared XMPP connection and turns incoming chat packets into
 * status-bar notifications. On creation it tries to attach the packet listener and starts a timer
 * task that reschedules itself every 2 seconds. Each run either finishes sign-in on an
 * authenticated connection or tries to log in or reopen it with the credentials held in
 * MyApplication. finishSignIn remembers the adopted connection in conn, so listener registration,
 * the offline-message drain in getHisMessage and the available presence happen once per connection
 * object.
 */
package db.ghapp.Service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.google.gson.Gson;

import db.ghapp.Activity.ChatActivity;
import db.ghapp.Activity.ViewNoticeActivity;
import db.ghapp.Model.IMMessage;
import db.ghapp.Model.IMessage;
import db.ghapp.Model.Notice;
import db.ghapp.MyApplication;
import db.ghapp.R;
import db.ghapp.Utils.DateUtils;
import db.ghapp.Utils.MyLog;
import db.ghapp.XMPP.MyXmppConnection;
import db.ghapp.XMPP.NoticeManger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.OfflineMessageManager;

public class ChatService extends Service {
	
	/**
	 * Set in initChatManager; the packet listener and setNotiType both post through it.
	 */
	private NotificationManager notificationManager; 
	private Timer tExit;
	private Context context;
	private boolean isok=true;
	/**
	 * Connection on which finishSignIn last registered the listener; it is compared by reference
	 * to spot a new connection, and stays null until the first adoption.
	 */
	private XMPPConnection  conn;
	

	/**
	 * Each path is built once, when the class loads, from the external storage root.
	 */
	public static String FILE_ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/mylawyer/chat/file";
	public static String RECORD_ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/mylawyer/chat/record";
	public static String IMG_ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/mylawyer/chat/img";
	public ChatService() {
	}

	@Override
	public void onCreate() {
		context=this;
		super.onCreate();
		
		
		//消息监听器
		initChatManager();
		
		tExit = new Timer();
		// schedule with a delay runs the task once, and a TimerTask cannot be scheduled twice, so
		// each run queues a new timetask to keep the loop going.
		tExit.schedule(new timetask(), 2000);// 2秒后执行定时任务，任务执行完后会重新安排自己
	}

	@Override
	public IBinder onBind(Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	@Override
	public void onDestroy() {
		//停止定时重连，移除消息监听
		tExit.cancel();
		// conn is still null if no connection was ever adopted, so there is nothing to detach.
		if (conn != null) {
			conn.removePacketListener(pListener);
		}
		super.onDestroy();
	}
	
	
	//初始化消息监听器
	private void initChatManager() {
		try {
			
			notificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);
			
			// The listener is attached only to a connection that is both connected and
			// authenticated; otherwise the timer task adopts one later.
			if (MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated()) {
				MyXmppConnection.getInstance().getConnection().addPacketListener(pListener,new MessageTypeFilter(Message.Type.chat));
				isok=true;
			}
						
		} catch (Exception e) {
			MyLog.i("tag", "ChatService:initChatManager-error:" + e.getMessage());
		}
	}
	
	//消息监听器
	PacketListener pListener=new PacketListener() {
		@Override
		public void processPacket(Packet packet) {
			MyLog.i("tag", "PacketListener:收到消息");
			try {
				// The MessageTypeFilter passes only chat-type Message packets, so the cast holds
				// for what this listener receives.
				final Message message=(Message)packet;
				if(message!=null){
					// Bodies that are missing or are the literal text "null" are ignored.
					if(message.getBody()!=null&&!message.getBody().equals("null")){
						
						String content=message.getBody();
						Gson gson=new Gson();
						// The body must be JSON for IMessage; malformed text throws and is only
						// logged by the catch below.
						final IMessage msg=gson.fromJson(content, IMessage.class);
						if(msg!=null){
							// Only MsgType 2 with MsgMode 3 produces a notification; types 0 and 1
							// are accepted but do nothing.
							if(msg.MsgType==2){//消息类型为广播消息
				    		     //广播消息
				    			if(msg.MsgMode==3){//消息模式:系通通知
				    				
				    				//通知
				    				Intent notifyIntent = new Intent(context,ViewNoticeActivity.class);
				    		        notifyIntent.putExtra("url", msg.Url);
				    		        // SendUserId, narrowed to int, is both the request code and
				    		        // the notification id, so a later notice from the same sender
				    		        // replaces the earlier one, and FLAG_UPDATE_CURRENT refreshes
				    		        // its url extra.
				    		        int nid=(int)msg.SendUserId;
				    		        PendingIntent appIntent = PendingIntent.getActivity(context, nid,  notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				    		        Notification myNoti = new Notification();
				    		        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
				    		        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
				    		        myNoti.icon = R.drawable.ic_launcher;//设置状态栏里面的图标（小图标）
				    		        myNoti.tickerText = msg.MsgContent;//下拉状态栏时显示的提示信息
				    		        myNoti.defaults = Notification.DEFAULT_SOUND;
				    		        myNoti.setLatestEventInfo(context, "通知",  msg.MsgContent, appIntent);
				    		        notificationManager.notify(nid, myNoti);
				    			}
				    			
				    		}else if(msg.MsgType==0){//消息类型为个人消息
				    			
				    		}else if(msg.MsgType==1){//消息类型为群组消息
				    			
				    		}
						}	
					}
				}
			} catch (Exception e) {
				MyLog.i("tag", "PacketListener:error:" + e.getMessage());
			}
			
		}
	};

	/**
	 * 通知栏消息
	 * @param iconId  图标
	 * @param contentTitle  标题
	 * @param contentText  内容
	 * @param activity  点击要跳转的activity
	 * @param from 用户jid
	 * @param mainsessionid 会话id，同时用作通知id和 PendingIntent 的请求码
	 */
	private void setNotiType(int iconId, String contentTitle, String contentText,
	        Class activity, String from, String mainsessionid) {
	        Intent notifyIntent = new Intent(this, activity);
	        notifyIntent.putExtra("to", from);
	        notifyIntent.putExtra("mainsessionid", mainsessionid);
	        // mainsessionid must be decimal integer text, or NumberFormatException reaches the
	        // caller; for "42", id 42 is used, so a second message in the same session replaces
	        // the notification.
	        int nid=Integer.parseInt(mainsessionid);
	        PendingIntent appIntent = PendingIntent.getActivity(this, nid,
	                notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        Notification myNoti = new Notification();
	        myNoti.flags = Notification.FLAG_AUTO_CANCEL;
	        myNoti.icon = iconId;
	        myNoti.tickerText = contentTitle;
	        myNoti.defaults = Notification.DEFAULT_SOUND;
	        myNoti.setLatestEventInfo(this, contentTitle, contentText, appIntent);
	       
	        notificationManager.notify(nid, myNoti);
	    }
	//获取离线消息
	public Map<String, List<HashMap<String, String>>> getHisMessage() {
		// Returns null until finishSignIn has adopted a connection.
		if (conn == null) {
			return null;
		}

		Map<String, List<HashMap<String, String>>> offlineMsgs = null;
		try {
			OfflineMessageManager offlineManager = new OfflineMessageManager(
					conn);
			Iterator<Message> it = offlineManager.getMessages();
			// An empty offline store gives null rather than an empty map.
			if (offlineManager.getMessageCount() <= 0) {
				return null;
			} else {
				offlineMsgs = new HashMap<String, List<HashMap<String, String>>>();
				while (it.hasNext()) {
					Message message = it.next();
					if(message!=null&&message.getBody()!=null&&!message.getBody().equals("null")){
		    		
						String filename="";
		    		
						// These defaults remain when the message has no extension or reading it
						// throws, because the inner catch only prints the error.
						String qId = "99";
						// 获取消息附加信息
						String qtype = "0";
						try {
							Collection<PacketExtension> list = message
									.getExtensions();
							// Only the first extension is read, for both QId and QType.
							qId = ((DefaultPacketExtension) list.toArray()[0])
									.getValue("QId");

							qtype = ((DefaultPacketExtension) list.toArray()[0])
									.getValue("QType");
						} catch (Exception e) {
							e.printStackTrace();
						}
					
						String strType = message.getBody();
						// QType "1" and "2" swap the notice text for image or voice labels; any
						// other value keeps the raw body.
						if (qtype.equals("1")) {
							strType = "收到图片消息";
						} else if (qtype.equals("2")) {
							strType = "收到语音消息";
						}
						
						//保存离线消息
						IMMessage msg=new IMMessage();
						
						// The timestamp is when this client read the message, not when it was
						// sent.
						String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss SSS");
						msg.setTime(time);
						msg.setContent(message.getBody());
						msg.setMainSessionId(qId);
						// A non-numeric qtype throws here, and the outer catch returns the senders
						// grouped so far.
						msg.setMsgContentType(Integer.parseInt(qtype));
						msg.setFilename(filename);
						
						// Error-type messages are stored with type 1 and all others with type 0.
						if (Message.Type.error == message.getType()) {
							msg.setType(1);
						} else {
							msg.setType(0);
						}
						
						// Drops the resource part after "/" to keep the bare JID.
						String from = message.getFrom().split("/")[0];
						msg.setFromSubJid(from);
						
						NoticeManger  mNoticemanger  =  NoticeManger.getInstance(context);
					    Notice  notice = new Notice();
						notice.setTitle("会话消息");
						notice.setNoticeType(3);
						notice.setContent(strType);
						// 通知发送者
						notice.setFrom(from);
						notice.setStatus(1);
						notice.setNoticeTime(time);
						notice.setMainsessionId(qId);
						
						IMMessage tmsg=new IMMessage();
						tmsg.setMsgType(0);
						tmsg.setFromSubJid(from);
						tmsg.setContent(message.getBody());
						tmsg.setTime(time);
						tmsg.setMsgContentType(Integer.parseInt(qtype));
						tmsg.setMainSessionId(qId);
						tmsg.setFilename(filename);
						// The broadcast and notification happen only when saveNotice does not
						// return -1.
						if(mNoticemanger.saveNotice(notice)!=-1){
							//新消息分发给 ChatActivity来拦截处理
							Intent intent = new Intent("roster.newmessage");
							intent.putExtra("immessage.key", tmsg);
							intent.putExtra("notice", notice);
							sendBroadcast(intent);
							
							setNotiType(R.drawable.icon, getResources().getString(
										R.string.new_message), notice.getContent(),
										ChatActivity.class, from, qId);
						}
					}
					
					
					// This grouping sits outside the body check, so every message, including ones
					// with a missing or "null" body, adds a history entry under its sender's name.
					String fromUser = StringUtils.parseName(message.getFrom());
					HashMap<String, String> history = new HashMap<String, String>();
					history.put("useraccount",
							StringUtils.parseName(conn.getUser()));
					history.put("friendaccount", fromUser);
					history.put("info", message.getBody());
					history.put("type", "left");
					if (offlineMsgs.containsKey(fromUser)) {
						offlineMsgs.get(fromUser).add(history);
					} else {
						List<HashMap<String, String>> temp = new ArrayList<HashMap<String, String>>();
						temp.add(history);
						offlineMsgs.put(fromUser, temp);
					}
				}
				// Messages are deleted from the server only after the whole loop succeeds; an
				// exception earlier leaves them stored and returns a partial map.
				offlineManager.deleteMessages();
				return offlineMsgs;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 出错时返回已读取的部分离线消息
		return offlineMsgs;
	}
	
	//在已登录的连接上注册消息监听、取离线消息，再发送上线状态；每个连接只做一次
	private void finishSignIn() {
		// Reference comparison: a connection re-created elsewhere is adopted again, while the same
		// object is skipped.
		if (MyXmppConnection.getInstance().getConnection() != conn) {
			conn = MyXmppConnection.getInstance().getConnection();
			conn.addPacketListener(pListener,new MessageTypeFilter(Message.Type.chat));
			// The returned map is discarded; the call is made for its notices, broadcasts and
			// notifications.
			getHisMessage();
			// Available presence is sent last, after the listener is attached and the offline
			// store is drained.
			conn.sendPacket(new Presence(Presence.Type.available));
		}
	}

	//定时器实现
		class timetask extends TimerTask {
			@Override
			public void run() {// 每隔2秒访问一次服务器是否断线，断线的话重连。
				try {
					// Connected and authenticated: only adoption is needed, which finishSignIn
					// skips for an already adopted connection.
					if(MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated()){
						MyLog.i("tag", "smack工作正常");
						//别处（如 MyConnectionListener 断线重连）登录的连接
						finishSignIn();
					}else{
						MyLog.i("tag", "ChatSercice-TimerTask :网络已经断开");
						
						String username = MyApplication.UserName;
						String password = MyApplication.Password;
						
						MyLog.i("tag", "用户名"+username);
						// With no stored credentials nothing is tried this round; the task still
						// reschedules itself below.
						if (username != null && password != null) {
							MyLog.i("tag", "嘗試登錄"+username);
							
							// Connected but not authenticated leads to a login; otherwise
							// openConnection runs, and login is tried on a later round once
							// connected.
							if (MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&!MyXmppConnection.getInstance().getConnection().isAuthenticated()) {
								// 已连接,但是未授权(掉线)
								if (MyXmppConnection.getInstance().login(username, password)) {
									// 表示登录成功
									MyLog.i("tag", "登錄成功,注册监听消息事件");
									finishSignIn();
								} else {
									// 表示登录失败
									MyLog.i("tag", "ChatService _ TimerTask登录异常，继续重新登錄");
								}
							} else {
								// 未连接
								MyXmppConnection.getInstance().openConnection();
								MyLog.i("tag", "ChatService _ TimerTask登录异常,connection未连接，继续重新登錄");
							}
						}
					}
					
					// Rescheduling 2 seconds after the current run ends keeps attempts from
					// overlapping.
					tExit.schedule(new timetask(), 2000);// 每隔2秒执行如上事务
				} catch (Exception e) {
					e.printStackTrace();
					MyLog.i("tag", "ChatSercice-TimerTask :建立新的监听发生异常"+e.getMessage());
					// The loop also continues after an exception in this run.
					tExit.schedule(new timetask(), 2000);

				}
			}
		}
}
