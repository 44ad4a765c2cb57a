/*
 * Robolectric tests that fill in the consultation form while signed in as a client, submit a text,
 * photo or voice question, and check what a separate XMPP client signed in as the lawyer receives
 * in chat. Setup starts the web service, signs in once per JVM, opens the lawyer's connection with
 * a collector for chat messages, and launches BeginConsultActivity with the lawyer's UserBase and
 * username. submitAndReceive clicks submit, waits for the message, and checks its QId against the
 * static counter nextId. Expected ids therefore depend on how many questions earlier tests in the
 * same JVM have submitted.
 */
package db.ghapp;

import static db.ghapp.AppHelper.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import db.ghapp.Activity.BeginConsultActivity;
import db.ghapp.Activity.MsgActivity;
import db.ghapp.Model.UserBase;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import webservice.WebServiceStub;

/** Submitting a question to a lawyer, signed in: the lawyer's own client receives it. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class SubmitQuestionTest {

    /**
     * The lawyer's own connection, opened before each test and disconnected after it; the app's
     * sign-in is kept.
     */
    private XMPPConnection lawyer;
    /**
     * Queues the chat messages that arrive for the lawyer; submitAndReceive polls it, and the
     * failure test expects it to be empty.
     */
    private PacketCollector inbox;
    private BeginConsultActivity activity;
    /** The seed holds questions 1 to 12: each question submitted in this JVM gets the next id. */
    private static int nextId = 13;

    @Before
    public void openTheFormSignedIn() throws Exception {
        // start() returns at once after its first call, so the questions that earlier tests added
        // stay in memory, and nextId keeps counting from them.
        WebServiceStub.start();
        MyApplication app = AppHelper.startWithLogin("zhangsan", AppHelper.PASSWORD, "1", "xmpp.example");
        // one sign-in serves the whole class: the connection outlives each test
        if (!AppHelper.signedIn()) {
            AppHelper.startChatService(app);
            waitUntil("the sign-in", 20000, AppHelper::signedIn);
        }
        // A second XMPP client, signed in as the lawyer named in the intent below, so delivery is
        // observed from the receiving side.
        lawyer = AppHelper.client("lawyer101", "consult.example", "test");
        inbox = lawyer.createPacketCollector(new MessageTypeFilter(Message.Type.chat));

        UserBase lawyerBase = new UserBase();
        lawyerBase.UserId = 101;
        lawyerBase.Name = "王明";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BeginConsultActivity.class)
                .putExtra("lawyer", lawyerBase).putExtra("lawyerusername", "lawyer101");
        activity = Robolectric.buildActivity(BeginConsultActivity.class, intent).setup().get();
        Spinner kinds = activity.findViewById(R.id.qkindSpinner);
        // The question kinds arrive asynchronously from the web service; submitting before all
        // four are loaded would leave the kind spinner empty.
        waitUntil("the question kinds", 10000, () -> kinds.getCount() == 4);
    }

    @After
    public void closeTheLawyer() {
        lawyer.disconnect();
    }

    /** Submits the form; returns what the lawyer received, checked against the new question's id and qType. */
    private Message submitAndReceive(int qType) throws Exception {
        activity.findViewById(R.id.btnSubmit).performClick();
        Message[] got = new Message[1];
        // pollResult gives null until a message is queued; the lambda cannot assign a local, so it
        // keeps the first non-null result in the one-slot array.
        waitUntil("the lawyer to receive it", 15000, () -> (got[0] = (Message) inbox.pollResult()) != null);
        Message received = got[0];
        DefaultPacketExtension question = (DefaultPacketExtension) received.getExtension("Question", "jabber:client");
        // Post-increment compares with the current value and then advances it: the first
        // submission in a JVM must carry QId 13, the next 14.
        assertEquals(String.valueOf(nextId++), question.getValue("QId"));
        assertEquals(String.valueOf(qType), question.getValue("QType"));
        assertNotNull(received.getProperty("immessage.time"));
        // peek leaves the started intent in place, so getNextStartedActivity below can still read
        // it.
        waitUntil("the message screen", 10000, () -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(ShadowToast.showedToast("发送成功"));
        assertEquals(MsgActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        return received;
    }

    @Test
    public void aTextQuestionReachesTheLawyer() throws Exception {
        ((EditText) activity.findViewById(R.id.tvQContent)).setText("房屋买卖合同违约怎么办");

        // qType is 0 for text, 1 for a photo and 2 for a voice recording, matching the three
        // tests.
        Message received = submitAndReceive(0);
        assertTrue(received.getBody(), received.getBody().contains("咨询问题：房屋买卖合同违约怎么办"));
        // No kind is picked, so the expected kind is the one the spinner shows by default.
        assertTrue(received.getBody(), received.getBody().contains("咨询类型：婚姻家庭"));
    }

    @Test
    public void aPhotoIsScaledAndSavedAndReachesTheLawyer() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((RadioButton) activity.findViewById(R.id.rbImg)).setChecked(true);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnCamera).getVisibility());
        activity.findViewById(R.id.btnCamera).performClick();
        // The activity asks for the picture with an output Uri, and the test plays the camera by
        // writing a JPEG to that path.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // the camera leaves its picture where it was asked to
        File picture = new File(((android.net.Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 1200×1600 source; the saved copy checked below is 300×400, a quarter of it on each
            // side.
            Bitmap.createBitmap(1200, 1600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // No data intent is passed, because the picture is already at the requested output path.
        shadowOf(activity).callOnActivityResult(100, android.app.Activity.RESULT_OK, null);
        // The scaled copy is whatever other file appears beside the original; there must be
        // exactly one.
        File[] saved = picture.getParentFile().listFiles((dir, name) -> !name.equals(picture.getName()));
        assertEquals(1, saved.length);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // Only the size and MIME type are read, without decoding the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved[0].getPath(), bounds);
        assertEquals("image/jpeg", bounds.outMimeType);
        assertEquals(300, bounds.outWidth);
        assertEquals(400, bounds.outHeight);

        Message received = submitAndReceive(1);
        // the scaled copy is sent
        assertEquals(Base64.encodeToString(Files.readAllBytes(saved[0].toPath()), Base64.DEFAULT), received.getBody());
    }

    @Test
    public void aVoiceRecordingReachesTheLawyer() throws Exception {
        ((RadioButton) activity.findViewById(R.id.rbRecord)).setChecked(true);
        View record = activity.findViewById(R.id.btnRecordS);
        assertEquals(View.VISIBLE, record.getVisibility());

        // While the button is held, the test writes the bytes that a recorder would leave at
        // activity.recordPath, then releases the button.
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
        // what the microphone leaves at the save path
        byte[] voice = "#!AMR\n voice".getBytes();
        Files.write(new File(activity.recordPath).toPath(), voice);
        record.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        assertFalse(ShadowToast.showedToast("发送失败"));

        Message received = submitAndReceive(2);
        // The body is the recording's bytes in Base64 with DEFAULT flags, which include line
        // breaks.
        assertEquals(Base64.encodeToString(voice, Base64.DEFAULT), received.getBody());
    }

    @Test
    public void aVoiceQuestionWithNoRecordingFailsAndIsNotSent() throws Exception {
        ((RadioButton) activity.findViewById(R.id.rbRecord)).setChecked(true);
        // submitAndReceive is not used here, so nextId does not advance.
        activity.findViewById(R.id.btnSubmit).performClick();
        waitUntil("the failure", 10000, () -> ShadowToast.showedToast("发送失败"));
        // pollResult does not wait, so this checks only that nothing has arrived by the time the
        // failure toast has shown.
        assertNull(inbox.pollResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
