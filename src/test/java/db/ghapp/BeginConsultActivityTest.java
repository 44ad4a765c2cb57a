/*
 * Opens the consult form for a lawyer passed in the intent while there is a saved login but no
 * XMPP sign-in. It checks that the header names the lawyer, a signed-out toast appears and the
 * submit button has no click listener, and that the question kinds still load from the web
 * service. It then lets background work run and checks that no other screen was started.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import db.ghapp.Activity.BeginConsultActivity;
import db.ghapp.Model.D_qKind;
import db.ghapp.Model.UserBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

@RunWith(RobolectricTestRunner.class)
public class BeginConsultActivityTest {

    @Test
    public void showsTheLawyerAndTheKindsAndAsksNothingBeforeTheFormIsSubmitted() throws Exception {
        // Started first so that the kinds request the activity makes on creation has something to
        // answer it.
        WebServiceStub.start();
        // No chat service is started, so no connection is signed in, and the form reports being
        // signed out.
        AppHelper.startWithLogin("lisi", AppHelper.PASSWORD, "2", "xmpp.example");
        UserBase lawyer = new UserBase();
        lawyer.UserId = 101;
        lawyer.Name = "王明";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeginConsultActivity.class)
                .putExtra("lawyer", lawyer).putExtra("lawyerusername", "lawyer101");

        BeginConsultActivity activity = Robolectric.buildActivity(BeginConsultActivity.class, intent).setup().get();

        assertEquals("咨询律师：王明", ((TextView) activity.findViewById(R.id.tvLawyerName)).getText().toString());
        // signed out: the form is not wired
        assertTrue(ShadowToast.showedToast("您已掉线，请重新登录"));
        // performClick returns false when the view has no click listener, so this proves the
        // submit button was never wired.
        assertFalse(activity.findViewById(R.id.btnSubmit).performClick());

        Spinner kinds = activity.findViewById(R.id.qkindSpinner);
        // The spinner fills in the background, hence the polling wait for the four served kinds.
        waitUntil("the question kinds", 10000, () -> kinds.getCount() == 4);
        assertEquals("婚姻家庭", ((D_qKind) kinds.getItemAtPosition(0)).KindName);
        // no empty question is added, and the form stays open
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
