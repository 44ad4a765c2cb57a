/*
 * Shows one chat with the user in the "to" extra about the question in the "mainsessionid" extra.
 * Lines arrive two ways: a broadcast of IMMessage objects, kept only when their session id
 * matches, and a Smack packet listener for live chat messages from that user. Both append to one
 * string adapter, and sent lines are appended after a successful send. onCreate registers the
 * receiver and the listener, and onDestroy removes both from the same connection.
 */
package db.ghapp.Activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import db.ghapp.Model.IMMessage;
import db.ghapp.R;
import db.ghapp.Utils.DateUtils;
import db.ghapp.XMPP.MyXmppConnection;

import java.util.Calendar;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromContainsFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/*
 * 与 to 就问题 mainsessionid 的对话
 */
public class ChatActivity extends ActivitySupport {

    /**
     * Bare XMPP address of the other party, used as the listener filter and as the chat target.
     */
    private String to;
    /**
     * Question id that filters broadcasts and is sent as QId with every outgoing message.
     */
    private String mainsessionid;
    private EditText tbChatContent;
    private ArrayAdapter<String> messageAdapter;
    private XMPPConnection conn;
    /**
     * Created while the activity is constructed on the main thread, so posts through it run where
     * the adapter may be touched.
     */
    private Handler handler = new Handler();

    //ChatService 分发的新消息
    private BroadcastReceiver newMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            IMMessage msg = (IMMessage) intent.getSerializableExtra("immessage.key");
            // Broadcasts for other questions are dropped.
            if (mainsessionid.equals(msg.getMainSessionId())) {
                messageAdapter.add(msg.getContent());
            }
        }
    };

    //对方发来的消息
    private PacketListener chatListener = new PacketListener() {
        @Override
        public void processPacket(Packet packet) {
            // The filter admits only Message packets, so the cast holds; messages with no body are
            // skipped.
            final String body = ((Message) packet).getBody();
            if (body != null) {
                // processPacket can run outside the main thread, so the adapter update is posted
                // to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        messageAdapter.add(body);
                    }
                });
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);

        // Both extras must be present: a null mainsessionid would fail in onReceive at equals.
        to = getIntent().getStringExtra("to");
        mainsessionid = getIntent().getStringExtra("mainsessionid");
        ((TextView) findViewById(R.id.tvChatTo)).setText("与 " + to + " 的对话");

        messageAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.chatList)).setAdapter(messageAdapter);
        tbChatContent = (EditText) findViewById(R.id.tbChatContent);

        // Registered before the packet listener so neither source is missed once the view is
        // ready.
        registerReceiver(newMessageReceiver, new IntentFilter("roster.newmessage"));
        // Kept in a field so onDestroy removes the listener from this connection even if the
        // singleton later opens a new one.
        conn = MyXmppConnection.getInstance().getConnection();
        //离线消息由 ChatService 广播过来
        conn.addPacketListener(chatListener, new AndFilter(new MessageTypeFilter(Message.Type.chat), new FromContainsFilter(to),
                new NotFilter(new PacketExtensionFilter("offline", "http://jabber.org/protocol/offline"))));

        // Sends the whole text of the input box on each press.
        findViewById(R.id.btnChatSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage(tbChatContent.getText().toString());
            }
        });
    }

    /**
     * Builds the message, sends it through a new chat with to, and updates the list only on
     * success.
     */
    private void sendMessage(String content) {
        String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
        Message message = new Message();
        // Send time travels as a message property in the form yyyy-MM-dd HH:mm:ss.
        message.setProperty("immessage.time", time);
        message.setBody(content);
        // The Question extension carries QId and a QType of "0" so the receiving side can tie the
        // line to this question.
        DefaultPacketExtension packetExtension = new DefaultPacketExtension("Question", "jabber:client");
        packetExtension.setValue("QId", mainsessionid);
        packetExtension.setValue("QType", "0");
        message.addExtension(packetExtension);
        try {
            // If this throws, the line is neither listed nor cleared from the input, so it can be
            // sent again.
            MyXmppConnection.getInstance().getConnection().getChatManager().createChat(to, null).sendMessage(message);
            messageAdapter.add(content);
            tbChatContent.setText("");
        } catch (Exception e) {
            // Any failure, including a lost connection, ends in this toast.
            Toast.makeText(this, "发送失败", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Without these two removals, the receiver and the listener would keep adding to this
     * activity's adapter after it is gone.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(newMessageReceiver);
        conn.removePacketListener(chatListener);
        super.onDestroy();
    }
}
