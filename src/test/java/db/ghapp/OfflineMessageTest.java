/*
 * Checks what happens to chat messages that reach the server while the app is signed out. Three
 * messages from two lawyers about two questions are sent first and counted as offline on the
 * server. A chat for one question is then opened and the chat service started. The test expects
 * that question's two messages in the open chat and in the local database, the server's offline
 * store emptied, one notification per question opening its own chat, and no message shown twice.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import db.ghapp.Activity.ChatActivity;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineMessageTest {

    @Test
    public void messagesSentWhileSignedOutAreSavedShownNotifiedAndDeletedAfterSignIn() throws Exception {
        MyApplication app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        // lawyer, question, text
        for (String[] sent : new String[][] {{"lawyer101", "4", "第一条留言"}, {"lawyer101", "4", "第二条留言"},
                {"lawyer102", "5", "另一个问题的留言"}}) {
            // Each message goes out on its own short-lived connection, with the same Question
            // extension the app attaches to its own messages.
            XMPPConnection lawyer = AppHelper.client(sent[0], "lawservice.example", "test");
            // Addressed to the bare JID while no resource of the user is signed in, so the server
            // stores it offline.
            Message message = new Message("zhangsan@xmpp.example", Message.Type.chat);
            message.setBody(sent[2]);
            DefaultPacketExtension question = new DefaultPacketExtension("Question", "jabber:client");
            question.setValue("QId", sent[1]);
            question.setValue("QType", "0");
            message.addExtension(question);
            lawyer.sendPacket(message);
            lawyer.disconnect();
        }
        // ejabberdctl returns the count as text, so it is compared with a string, and polling
        // waits until all three are stored.
        waitUntil("the server to keep them", 10000,
                () -> AppHelper.ejabberdctl("get_offline_count", "zhangsan", "xmpp.example").equals("3"));

        Intent open = new Intent(app, ChatActivity.class)
                .putExtra("to", "lawyer101@lawservice.example").putExtra("mainsessionid", "4");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        // The chat is opened before the service signs in, so the fetched messages arrive while it
        // is on screen.
        AppHelper.startChatService(app);

        ListView shown = chat.findViewById(R.id.chatList);
        // Only messages for the open chat's question are listed, so two of the three.
        waitUntil("both in the open chat", 30000, () -> shown.getCount() == 2);
        assertEquals("第一条留言", shown.getItemAtPosition(0));
        assertEquals("第二条留言", shown.getItemAtPosition(1));

        // Read straight from the app's SQLite file; ordering by _id gives the order in which rows
        // were saved.
        try (Cursor saved = app.openOrCreateDatabase("ghapp.db", Context.MODE_PRIVATE, null)
                .rawQuery("SELECT content FROM notice WHERE mainsessionid = ? ORDER BY _id", new String[] {"4"})) {
            assertEquals(2, saved.getCount());
            saved.moveToLast();
            assertEquals("第二条留言", saved.getString(0));
        }
        // After sign-in the fetched messages are removed from the server's offline store.
        waitUntil("the server to delete them", 10000,
                () -> AppHelper.ejabberdctl("get_offline_count", "zhangsan", "xmpp.example").equals("0"));
        // each question's notification opens its own chat
        for (String[] question : new String[][] {{"4", "lawyer101"}, {"5", "lawyer102"}}) {
            // The notification id is the question id, so question 5 gets a notification too,
            // though its chat is not open.
            Intent notified = shadowOf(AppHelper.notification(Integer.parseInt(question[0])).contentIntent).getSavedIntent();
            assertEquals(ChatActivity.class.getName(), notified.getComponent().getClassName());
            assertEquals(question[1] + "@lawservice.example", notified.getStringExtra("to"));
            assertEquals(question[0], notified.getStringExtra("mainsessionid"));
        }
        // shown once each: the fetched messages are not taken for live ones
        assertEquals(2, shown.getCount());
    }
}
