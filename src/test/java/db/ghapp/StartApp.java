/*
 * Brings the app up as on a device and prints what two list screens show. It starts the web
 * service, restores a saved login, starts the chat and reconnect services, then opens the lawyer
 * list and the question list. On each it waits for at least one row beyond the header and prints
 * every row. It ends by waiting for the XMPP sign-in and printing the user it signed in as.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;

import android.widget.ListAdapter;
import android.widget.ListView;

import db.ghapp.Activity.LawyerAllActivity;
import db.ghapp.Activity.MsgActivity;
import db.ghapp.Model.Question;
import db.ghapp.Model.UserBase;
import db.ghapp.Service.ReConnectService;
import db.ghapp.XMPP.MyXmppConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import webservice.WebServiceStub;

/**
 * Not a test: the README's start command. Starts the app in its host, Robolectric, against the
 * stand-ins, as a device would (MyApplication with a saved login, its services, each launcher
 * screen), and prints what each screen lists.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        WebServiceStub.start();
        MyApplication app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        AppHelper.startChatService(app);
        Robolectric.buildService(ReConnectService.class).create();

        ListView lawyers = Robolectric.buildActivity(LawyerAllActivity.class).setup().get().findViewById(R.id.listLawyer);
        // More than one row, because the header row is always present.
        waitUntil("the lawyers", 20000, () -> lawyers.getAdapter().getCount() > 1);
        System.out.println("LawyerAllActivity (律师列表):");
        print(lawyers.getAdapter());

        ListView questions = Robolectric.buildActivity(MsgActivity.class).setup().get().findViewById(R.id.msglist);
        waitUntil("the questions", 20000, () -> questions.getAdapter().getCount() > 1);
        System.out.println("MsgActivity (我的问题):");
        print(questions.getAdapter());

        waitUntil("the sign-in", 20000, AppHelper::signedIn);
        System.out.println("ChatService signed in as " + MyXmppConnection.getInstance().getConnection().getUser());
    }

    /**
     * Prints rows in adapter order; header and footer rows are neither lawyers nor questions and
     * are skipped.
     */
    private static void print(ListAdapter rows) {
        for (int i = 0; i < rows.getCount(); i++) {
            Object row = rows.getItem(i);
            if (row instanceof UserBase) {
                UserBase lawyer = (UserBase) row;
                System.out.println("  " + lawyer.Name + " (" + lawyer.UserName + ") " + lawyer.Photo);
            } else if (row instanceof Question) {
                Question question = (Question) row;
                System.out.println("  #" + question.Id + " " + question.qContent + " " + question.qTime);
            }
        }
    }
}
