/*
 * Covers the screen that lists the user's own questions. It checks paging, refreshing by pulling
 * the list down or by calling refresh, and failure handling that must end both the progress dialog
 * and the pull-down state. It also checks opening the chat for a tapped question and handling a
 * scanned lawyer code. Touch events are dispatched straight to the pull-to-refresh list, so its
 * own gesture handling is what gets exercised.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import db.ghapp.Activity.BeginConsultActivity;
import db.ghapp.Activity.ChatActivity;
import db.ghapp.Activity.MsgActivity;
import db.ghapp.Model.Question;
import db.ghapp.Model.UserBase;
import db.ghapp.SelfView.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class MsgActivityTest {

    private MsgActivity activity;
    private PullToRefreshListView list;

    @Before
    public void openMyQuestions() throws Exception {
        WebServiceStub.start();
        AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        activity = Robolectric.buildActivity(MsgActivity.class).setup().get();
        list = activity.findViewById(R.id.msglist);
        // the pull-down header, ten questions and the "load more" footer
        waitUntil("the first page", 10000, () -> list.getAdapter().getCount() == 12);
    }

    private Question question(int position) {
        return (Question) list.getItemAtPosition(position);
    }

    private void touch(int action, float y) {
        // A touch at x 100 and the given y, sent through the list's own dispatch.
        list.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 100, y, 0));
    }

    /** Pulls the list down past its header and lets go. */
    private void pullDownAndLetGo() {
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_MOVE, 100);
        touch(MotionEvent.ACTION_MOVE, 600);
        touch(MotionEvent.ACTION_UP, 600);
    }

    @Test
    public void listsMyQuestionsPageByPageAndRefreshes() throws Exception {
        // The first question after the header has id 12, and its text and time fields show what
        // was served.
        assertEquals(12, question(1).Id);
        assertEquals("试用期被辞退有补偿吗？", ((TextView) list.getChildAt(1).findViewById(R.id.tvQContent)).getText().toString());
        assertEquals("2026-11-12 10:00:00", ((TextView) list.getChildAt(1).findViewById(R.id.tvQTime)).getText().toString());
        // The second page adds one question, id 1, bringing the count to thirteen.
        activity.findViewById(R.id.btnLoadMore).performClick();
        waitUntil("the second page", 10000, () -> list.getAdapter().getCount() == 13);
        assertEquals(1, question(12).Id);

        // pulled down past the header and let go, the list starts again from the first page
        pullDownAndLetGo();
        // A refresh replaces the loaded pages with the first page alone, dropping the second
        // page's row.
        waitUntil("the refreshed first page", 10000, () -> list.getAdapter().getCount() == 12);
        assertEquals(12, question(1).Id);

        activity.findViewById(R.id.btnLoadMore).performClick();
        waitUntil("the second page", 10000, () -> list.getAdapter().getCount() == 13);
        // refresh gives the same reload without the gesture.
        activity.refresh();
        waitUntil("the refreshed first page", 10000, () -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void aListThatFailsToLoadIsShownAndEndsTheProgressAndTheRefresh() throws Exception {
        // With the service stopped, every request fails.
        WebServiceStub.stop();
        pullDownAndLetGo();
        TextView tip = list.findViewById(R.id.txtHeadTip);
        // Checked straight after the release, while the request is still under way, so the header
        // shows its refreshing tip.
        assertEquals("正在刷新...", tip.getText().toString());
        // On failure the header goes back to its pull-down tip, so the refresh state ends along
        // with the error toast.
        waitUntil("the refresh to end", 10000, () -> tip.getText().toString().equals("下拉刷新..."));
        assertEquals("网络发生错误", ShadowToast.getTextOfLatestToast());

        activity.refresh();
        // refresh shows a progress dialog at once, and the failure must dismiss it.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        waitUntil("the progress to end", 10000, () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void tappingAQuestionOpensTheChatWithItsLawyer() throws Exception {
        // A null row view works, which shows the click handler goes by position alone.
        list.performItemClick(null, 1, 0);
        // The chat address comes from a lookup, so the intent appears only after it returns.
        waitUntil("the chat", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lawyer103@msgapp.example", chat.getStringExtra("to"));
        assertEquals("12", chat.getStringExtra("mainsessionid"));

        // question 3 was put to a lawyer whom the user center no longer knows
        list.performItemClick(null, 10, 0);
        waitUntil("the error", 10000, () -> "数据出错".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aScannedCodeOpensTheConsultFormOfItsLawyer() throws Exception {
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://demo5.msgapp.example/phone?userid=107"));
        waitUntil("the consult form", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent consult = shadowOf(activity).getNextStartedActivity();
        assertEquals(BeginConsultActivity.class.getName(), consult.getComponent().getClassName());
        assertEquals("赵磊", ((UserBase) consult.getSerializableExtra("lawyer")).Name);
        assertEquals("lawyer107", consult.getStringExtra("lawyerusername"));

        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://elsewhere.example/phone?userid=107"));
        assertEquals("二维码格式错误", ShadowToast.getTextOfLatestToast());
    }
}
