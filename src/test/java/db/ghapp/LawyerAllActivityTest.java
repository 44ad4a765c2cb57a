/*
 * Exercises the lawyer list screen against the web service. It covers paging with a header row and
 * a load-more footer, and a search dialog of three linked area spinners and a specialty spinner.
 * It also checks the error shown when a page fails and where picking a lawyer or scanning a code
 * leads. Positions count the header as row zero, so lawyers begin at position one.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import db.ghapp.Activity.BeginConsultActivity;
import db.ghapp.Activity.ChatActivity;
import db.ghapp.Activity.LawyerAllActivity;
import db.ghapp.Model.D_Area;
import db.ghapp.Model.D_BeGood;
import db.ghapp.Model.UserBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class LawyerAllActivityTest {

    private LawyerAllActivity activity;
    private ListView list;

    @Before
    public void openTheLawyerList() throws Exception {
        WebServiceStub.start();
        AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        activity = Robolectric.buildActivity(LawyerAllActivity.class).setup().get();
        list = activity.findViewById(R.id.listLawyer);
        // More than one row means at least one lawyer besides the search header.
        waitUntil("the first page", 10000, () -> list.getAdapter().getCount() > 1);
    }

    /**
     * Takes an adapter position, with the header included.
     */
    private UserBase lawyer(int position) {
        return (UserBase) list.getItemAtPosition(position);
    }

    /**
     * Waits because the next screen may open only after a background lookup; peek leaves the
     * intent in place, and get consumes it, so a later call sees the following one.
     */
    private Intent nextStarted() throws InterruptedException {
        waitUntil("a screen to open", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void listsTenLawyersWithPhotosAndLoadsTheNextPage() throws Exception {
        // the search header, ten lawyers and the "load more" footer
        assertEquals(12, list.getAdapter().getCount());
        // Child one is the first lawyer after the header; Robolectric lays the list out, so child
        // views exist.
        assertEquals("王明", ((TextView) list.getChildAt(1).findViewById(R.id.tvName)).getText().toString());
        ImageView photo = list.getChildAt(1).findViewById(R.id.imgPhoto);
        // The photo loads in the background, and an ImageView can hold a drawable before its
        // bitmap exists, so both are checked.
        waitUntil("a lawyer's photo", 10000,
                () -> photo.getDrawable() != null && ((BitmapDrawable) photo.getDrawable()).getBitmap() != null);

        activity.findViewById(R.id.btnLoadMore).performClick();
        // The second page holds a single lawyer, so the count goes from twelve to thirteen.
        waitUntil("the second page", 10000, () -> list.getAdapter().getCount() == 13);
        assertEquals("孙丽", lawyer(12).Name);
        // A short page removes the footer, since there is nothing more to load.
        assertEquals(0, list.getFooterViewsCount());
    }

    @Test
    public void searchFiltersByTheDeepestAreaChosenAndTheSpecialty() throws Exception {
        // Row zero is the search header; clicking it opens the search dialog.
        list.getChildAt(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        Spinner area1 = dialog.findViewById(R.id.spinnerArea1);
        Spinner area2 = dialog.findViewById(R.id.spinnerArea2);
        Spinner area3 = dialog.findViewById(R.id.spinnerArea3);
        Spinner good = dialog.findViewById(R.id.spinnerGood);
        // Four provinces and five specialties, each list starting with its entry for all.
        waitUntil("the areas and specialties", 10000, () -> area1.getCount() == 4 && good.getCount() == 5);
        assertEquals("全部", ((D_Area) area1.getItemAtPosition(0)).AreaName);
        assertEquals("全部", ((D_BeGood) good.getItemAtPosition(0)).BeGood);

        area1.setSelection(1); // 北京市
        // Choosing a province loads its districts, and a district its streets; each list fills in
        // the background, hence the waits.
        waitUntil("its districts", 10000, () -> area2.getCount() == 3);
        area2.setSelection(1); // 朝阳区
        waitUntil("its streets", 10000, () -> area3.getCount() == 3);
        area3.setSelection(2); // 三里屯街道
        good.setSelection(3); // 合同纠纷
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 王明 in 望京街道 also does contracts, in 朝阳区 but not in 三里屯街道
        waitUntil("the filtered list", 10000, () -> list.getAdapter().getCount() == 2);
        // One matching lawyer plus the header.
        assertEquals("张伟", lawyer(1).Name);

        area1.setSelection(2); // 上海市, whose lawyers don't do criminal defence
        // Waiting on the second entry as well as the count confirms that the district list now
        // belongs to the new province.
        waitUntil("its districts", 10000,
                () -> area2.getCount() == 2 && ((D_Area) area2.getItemAtPosition(1)).AreaName.equals("浦东新区"));
        good.setSelection(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty result is reported as the last page by a toast, and only the header row is
        // left.
        waitUntil("the empty page", 10000, () -> "已经到最后一页".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, list.getAdapter().getCount());

        // back to every area and specialty: the lower levels go with the province
        area1.setSelection(0);
        good.setSelection(0);
        // Choosing the all-provinces entry clears the district and street spinners, so nothing
        // deeper narrows the search.
        waitUntil("the lower levels to go", 10000, () -> area2.getSelectedItem() == null && area3.getSelectedItem() == null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The header, ten lawyers and the footer again.
        waitUntil("every lawyer's first page", 10000, () -> list.getAdapter().getCount() == 12);
    }

    @Test
    public void aPageThatFailsToLoadIsShownAndEndsTheProgress() throws Exception {
        // With the web service stopped, the next page request fails.
        WebServiceStub.stop();
        activity.findViewById(R.id.btnLoadMore).performClick();
        waitUntil("the error", 10000, () -> "网络发生错误".equals(ShadowToast.getTextOfLatestToast()));
        // The progress dialog must be dismissed on failure, not left showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void pickingALawyerOpensTheChatAboutAnEarlierQuestionOrTheConsultForm() throws Exception {
        // 王明 has been asked before: question 4 is the latest
        list.performItemClick(list.getChildAt(1), 1, 0);
        Intent chat = nextStarted();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("lawyer101@lawservice.example", chat.getStringExtra("to"));
        assertEquals("4", chat.getStringExtra("mainsessionid"));

        // 李华 has not
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent consult = nextStarted();
        assertEquals(BeginConsultActivity.class.getName(), consult.getComponent().getClassName());
        assertEquals("李华", ((UserBase) consult.getSerializableExtra("lawyer")).Name);
        assertEquals("lawyer102", consult.getStringExtra("lawyerusername"));
    }

    @Test
    public void aScannedCodeOpensTheConsultFormOfItsLawyer() throws Exception {
        // Request code 1 with RESULT_OK is how a scan result comes back, with the scanned text in
        // the result extra.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://api.lawservice.example/phone?userid=105"));
        // The user id comes from the query of the scanned address, and the consult intent carries
        // a lawyer with that id and the matching user name.
        Intent consult = nextStarted();
        assertEquals(BeginConsultActivity.class.getName(), consult.getComponent().getClassName());
        assertEquals(105, ((UserBase) consult.getSerializableExtra("lawyer")).UserId);
        assertEquals("lawyer105", consult.getStringExtra("lawyerusername"));

        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK,
                new Intent().putExtra("result", "http://elsewhere.example/phone?id=105"));
        // An address with another host or parameter name is rejected with a format-error toast.
        assertEquals("二维码格式错误", ShadowToast.getTextOfLatestToast());
    }
}
