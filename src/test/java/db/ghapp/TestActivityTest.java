/*
 * A single test signs in on another domain, then waits for both sign-in and the user's available
 * presence. It sends from TestActivity and waits for notification 222. Then it follows the
 * notification's content intent to ViewNoticeActivity and checks the URL that the activity's
 * WebView last loaded.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import db.ghapp.Activity.TestActivity;
import db.ghapp.Activity.ViewNoticeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TestActivityTest {

    @Test
    public void theSentNoticeIsNotifiedAndOpensItsPage() throws Exception {
        MyApplication app = AppHelper.startWithLogin("10000000000", AppHelper.PASSWORD, "3", "im.msgapp.example");
        AppHelper.startChatService(app);
        // signed in, with the offline messages fetched and presence sent
        waitUntil("the sign-in", 30000, () -> AppHelper.signedIn()
                && AppHelper.available("10000000000", "im.msgapp.example"));

        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.findViewById(R.id.btnSend).performClick();

        // The notification is posted asynchronously after the message round-trips, so the test
        // polls for it.
        waitUntil("the notification", 10000, () -> AppHelper.notification(222) != null);
        // The intent saved in the PendingIntent is the one a tap would launch.
        Intent open = shadowOf(AppHelper.notification(222).contentIntent).getSavedIntent();
        assertEquals(ViewNoticeActivity.class.getName(), open.getComponent().getClassName());
        ViewNoticeActivity notice = Robolectric.buildActivity(ViewNoticeActivity.class, open).setup().get();
        // The WebView is expected to be the activity's only content view, which is child 0 of the
        // content frame.
        WebView page = (WebView) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.sohu.com", shadowOf(page).getLastLoadedUrl());
    }
}
