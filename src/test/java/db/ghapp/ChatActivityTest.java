/*
 * Drives a full chat round trip between the app's signed-in XMPP user and a second client acting
 * as the lawyer. The chat service signs the app in, and the test then opens ChatActivity for one
 * question and sends typed text. The lawyer's packet collector checks the body, a Question
 * extension carrying the question id and type, and a time property. The lawyer then replies to the
 * sender's full address, and the test waits until the chat list shows both messages in order.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import db.ghapp.Activity.ChatActivity;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    @Test
    public void sendsTypedTextToTheLawyerAndShowsHisReply() throws Exception {
        MyApplication app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        // ChatActivity sends over the shared connection, so the sign-in must finish before the
        // screen is opened.
        AppHelper.startChatService(app);
        waitUntil("the sign-in", 20000, AppHelper::signedIn);
        XMPPConnection lawyer = AppHelper.client("lawyer101", "lawservice.example", "test");
        // Created before anything is sent, so no chat message reaching the lawyer can be missed.
        PacketCollector inbox = lawyer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        Intent open = new Intent(app, ChatActivity.class)
                .putExtra("to", "lawyer101@lawservice.example").putExtra("mainsessionid", "4");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertEquals("与 lawyer101@lawservice.example 的对话", ((TextView) chat.findViewById(R.id.tvChatTo)).getText().toString());
        ((EditText) chat.findViewById(R.id.tbChatContent)).setText("请问什么时候方便通话？");
        chat.findViewById(R.id.btnChatSend).performClick();

        // nextResult waits up to ten seconds and returns null on timeout, which then fails at
        // getBody.
        Message received = (Message) inbox.nextResult(10000);
        assertEquals("请问什么时候方便通话？", received.getBody());
        DefaultPacketExtension question = (DefaultPacketExtension) received.getExtension("Question", "jabber:client");
        // The QId is the mainsessionid extra the activity was opened with.
        assertEquals("4", question.getValue("QId"));
        assertEquals("0", question.getValue("QType"));
        assertNotNull(received.getProperty("immessage.time"));

        // Addressed to received.getFrom(), the full JID with its resource, so the reply reaches
        // the exact connection that asked.
        Message reply = new Message(received.getFrom(), Message.Type.chat);
        reply.setBody("明天上午十点");
        lawyer.sendPacket(reply);
        ListView shown = chat.findViewById(R.id.chatList);
        // A count of two means both the sent text and the reply are listed; their order is checked
        // next.
        waitUntil("the reply", 10000, () -> shown.getCount() == 2);
        assertEquals("请问什么时候方便通话？", shown.getItemAtPosition(0));
        assertEquals("明天上午十点", shown.getItemAtPosition(1));
        lawyer.disconnect();
    }
}
