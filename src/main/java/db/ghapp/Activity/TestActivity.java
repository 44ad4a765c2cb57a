/*
 * Sends a hard-coded IMessage, serialized to JSON with Gson, as the body of an XMPP chat message
 * when the button is tapped. SendMsgByOpenfire uses the shared MyXmppConnection singleton and
 * sends only when it holds a connected connection.
 */
package db.ghapp.Activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.gson.Gson;

import db.ghapp.Model.IMessage;
import db.ghapp.R;
import db.ghapp.Utils.DateUtils;
import db.ghapp.XMPP.MyXmppConnection;

import java.util.Calendar;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class TestActivity extends ActionBarActivity {

    private Button btnSend;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        btnSend=(Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every field gets a fixed sample value, and the object is then turned into JSON
                // for the message body.
                IMessage msg=new IMessage();
                msg.MsgMode= 3;
                msg.MsgType=2;
                msg.SendUserId=222L;
                msg.ReceiverUserId=111L;
                msg.IsRead=false;
                msg.MsgContent="hello world";
                msg.SendDate="2014-12-123";
                msg.Url="http://www.sohu.com";
                Gson gson=new Gson();
                String jsonStr=gson.toJson(msg);
                // The receiver is a bare user name; SendMsgByOpenfire appends the domain and
                // resource.
                SendMsgByOpenfire("10000000000",jsonStr);

            }
        });
    }


    public void SendMsgByOpenfire(String receiverUserName, String msgContent) {
        // When there is no connection, or it is disconnected, the method returns without sending
        // or telling the user.
        if (MyXmppConnection.getInstance().getConnection() != null && MyXmppConnection.getInstance().getConnection().isConnected()) {
            try {
                // A new Chat is created for each send, with no message listener.
                Chat newChat = MyXmppConnection.getInstance().getConnection().getChatManager().createChat(receiverUserName + "@im.msgapp.example/test-client", null);

                // The send time goes in as a message property, formatted like 2014-12-01 09:30:00,
                // alongside the JSON body.
                String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
                Message message = new Message();
                message.setProperty("immessage.time", time);
                message.setBody(msgContent);
                newChat.sendMessage(message);


            }catch (XMPPException e){
                // Runs on the calling thread, which here is the UI thread from the click handler,
                // so the toast can be shown directly.
                Toast.makeText(TestActivity.this,e.getMessage(),Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }
}
