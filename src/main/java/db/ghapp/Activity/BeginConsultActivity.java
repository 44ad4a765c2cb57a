/*
 * Lets the user write a consultation question for one lawyer and submits it both to a web service
 * and over XMPP. onCreate reads the lawyer from the launching intent and fills form defaults. It
 * then starts GetQKind on background threads, which load the question kinds and post back through
 * the shared handler to fill the spinner and dismiss the progress dialog. The user picks text,
 * photo or voice: takePicture and onActivityResult leave a compressed image path in
 * picFileFullName, and the record button writes to recordPath. Submit runs addQuestionRunnable,
 * which posts the question and its first record together, then on a positive id sends an XMPP
 * message to the lawyer on the main thread and opens the message list. The listeners are wired
 * only if the XMPP connection is up and authenticated when the activity is created.
 */
package db.ghapp.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import db.ghapp.Adapter.QKindAdapter;
import db.ghapp.Model.D_qKind;
import db.ghapp.Model.IMMessage;
import db.ghapp.Model.Question;
import db.ghapp.Model.QuestionRecord;
import db.ghapp.Model.UserBase;
import db.ghapp.MyApplication;
import db.ghapp.R;
import db.ghapp.SelfView.RecordButton;
import db.ghapp.Utils.DateUtils;
import db.ghapp.Utils.ImageUtils;
import db.ghapp.Utils.MyLog;
import db.ghapp.XMPP.MyXmppConnection;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;

/**
 * Screen for starting a consultation; background runnables do the HTTP work and hand every view or
 * toast update back to the main thread through the handler field.
 */
public class BeginConsultActivity extends  ActivitySupport{

    private TextView tvLawyerName;
    private Spinner qkindSpinner;
    private  EditText tbQContent,tbQusername,tbContactWay;
    /**
     * Lawyer passed in the intent extra "lawyer"; its Name is shown in the header and its UserId
     * becomes the question's LawyerId.
     */
    private UserBase lawyer;
    /**
     * Holds the bare user name from the intent until onCreate appends the server domain; after
     * that it is the full JID used by createChat and passed on as the chat target.
     */
    private String lawyerusername;
    /**
     * Shared by the kind loading and the submit flow; background code dismisses it only through
     * handler posts.
     */
    private ProgressDialog progressDialog;
    private Button btnSubmit;
    private  RadioButton rbTxt,rbImg,rbRecord;
    private ImageView btnGoback;
    private RecordButton btnRecord;
    private Button btnCamera;
    /**
     * Set once in onCreate to a timestamped .amr file; submit reads this same file when voice is
     * chosen, so every recording made on this screen goes to one path.
     */
    public String recordPath;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there, where views and toasts may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Replaced by every createChat call below; the send path creates a fresh chat right before
     * sending.
     */
    private Chat chat = null;
    /**
     * Base address of the web service; each request appends a method name such as
     * /AddQuestionWithRecord.
     */
    private static final String SERVICE_URI = "http://demo5.consult.example/WCFPhone.svc";

    /**
     * Both roots are computed once when the class loads; the folders are created on demand before
     * a file is written into them.
     */
    public static String RECORD_ROOT_PATH=Environment.getExternalStorageDirectory().getPath()+"/mylawyer/chat/record";
    public static String IMG_ROOT_PATH=Environment.getExternalStorageDirectory().getPath()+"/mylawyer/chat/img";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry a non-null "lawyer" extra, because lawyer.Name is read a few lines
        // below without a check.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_begin_consult);

        //获取传递过来的参数
        Intent intent = getIntent();
        lawyer = (UserBase) intent.getSerializableExtra("lawyer");
        lawyerusername=intent.getStringExtra("lawyerusername");
        tvLawyerName = (TextView) findViewById(R.id.tvLawyerName);
        tbQContent = (EditText)findViewById(R.id.tvQContent);
        tbQusername=(EditText) findViewById(R.id.tvQUserName);
        tbContactWay=(EditText) findViewById(R.id.tvContactWay);

        tvLawyerName.setText("咨询律师："+lawyer.Name);
        tbQusername.setText(MyApplication.UserName);
        // The contact field is prefilled with a fixed number that the user can overwrite before
        // submitting.
        tbContactWay.setText("13000000000");

        qkindSpinner = (Spinner) findViewById(R.id.qkindSpinner);

        // 进度条的提示
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("数据加载中----");
        progressDialog.setCancelable(true);
        // Cancelable because GetQKind does not dismiss the dialog when the request fails or
        // returns a non-200 status; only its success post closes it.
        progressDialog.show();


        // 访问网络，获取问题种类的信息
        GetQKind getQKind1 = new GetQKind();
        // Each GetQKind run sets a new spinner adapter when its response arrives, so the run that
        // finishes last decides which list is shown.
        Thread thread1 = new Thread(getQKind1);
        thread1.start();
        progressDialog.show();

        // 访问网络，获取问题种类的信息
        GetQKind getQKind = new GetQKind();
        Thread thread = new Thread(getQKind);
        thread.start();

        // Turns the bare user name into a JID; this has to happen before createChat here and
        // before submit uses the value.
        lawyerusername=lawyerusername+"@consult.example";



                // If the check fails, only a toast is shown and none of the buttons below get
                // listeners, so nothing can be submitted from this screen.
                if(MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated())
                {
                    // Created with a null listener, so replies from the lawyer are not handled
                    // here.
                    chat=MyXmppConnection.getInstance().getConnection().getChatManager().createChat(lawyerusername,null);
                    btnGoback = (ImageView)findViewById(R.id.btnGoback);
                    btnGoback.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {

                            BeginConsultActivity.this.finish();

                        }
                    });


                    btnSubmit = (Button)findViewById(R.id.btnSubmit);
                    // The dialog is shown before the thread starts; addQuestionRunnable closes it
                    // from its posted callbacks.
                    btnSubmit.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            addQuestionRunnable addRun=new addQuestionRunnable();
                            Thread thread = new Thread(addRun);
                            progressDialog.show();
                            thread.start();

                        }
                    });


                    // 提交时的类型选择部分
                    rbTxt =(RadioButton)findViewById(R.id.rbTxt);
                    rbImg =(RadioButton)findViewById(R.id.rbImg);
                    rbRecord=(RadioButton)findViewById(R.id.rbRecord);

                    btnRecord=(RecordButton)findViewById(R.id.btnRecordS);
                    btnCamera=(Button)findViewById(R.id.btnCamera);
                    // onCheckedChanged also fires when a button is unchecked, so each listener
                    // acts only if its own button is now checked. Text shows the text box, image
                    // shows the camera button, and voice shows the record button.
                    rbTxt.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(rbTxt.isChecked())
                            {
                                tbQContent.setVisibility(View.VISIBLE);
                                btnRecord.setVisibility(View.GONE);
                                btnCamera.setVisibility(View.GONE);
                            }
                        }
                    });

                    rbImg.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(rbImg.isChecked())
                            {
                                tbQContent.setVisibility(View.GONE);
                                btnRecord.setVisibility(View.GONE);
                                btnCamera.setVisibility(View.VISIBLE);
                            }
                        }
                    });

                    rbRecord.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                            if(rbRecord.isChecked())
                            {
                                tbQContent.setVisibility(View.GONE);
                                btnRecord.setVisibility(View.VISIBLE);
                                btnCamera.setVisibility(View.GONE);
                            }
                        }
                    });

                    btnRecord.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });


                    // Camera button
                    btnCamera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            takePicture();
                        }
                    });

                    //录音设置
                    // set record path
                    String path = RECORD_ROOT_PATH;
                    File dir = new File(path);
                    if(!dir.exists()){
                            dir.mkdirs();
                    }
                    path = path + "/" + System.currentTimeMillis() + ".amr";

                    recordPath= path;
                    btnRecord.setSavePath(path);

                    btnRecord.setOnFinishRecordListener(new RecordButton.OnFinishedRecordListener() {
                        @Override
                        public void onFinishedRecord(String audioPath, int time) {
                            // A null path means the recording produced no file, and the user is
                            // told that sending failed.
                            if (audioPath != null) {
                                try {

                                    FileInputStream fin = new FileInputStream(audioPath);
                                    // Sizes the buffer from available(), which expects one read of
                                    // a local file stream to return the whole file.
                                    int length = fin.available();
                                    byte[] buffer = new byte[length];
                                    fin.read(buffer);
                                    android.util.Base64.encodeToString(buffer, android.util.Base64.DEFAULT);
                                    fin.close();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                            }

                        }
                    });
                }
                else
                {
                    // Tells the user they are offline and should log in again; the screen stays
                    // without working buttons.
                    Toast.makeText(this,"您已掉线，请重新登录",Toast.LENGTH_LONG).show();
                }

    }


    /**
     * Must match the check in onActivityResult so that only the camera result is handled there.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
       /**
        * File name only (timestamp plus .jpg); picFileFullName holds the full path.
        */
       private String picPath;  // 图片文件名
    /**
     * Static, so the path survives this activity instance within the process. It first holds the
     * camera output and is then repointed at the compressed copy, which submit reads.
     */
    private static String picFileFullName; // 图片全路径

    // 拍照
    public void takePicture() {
        // The camera writes to external storage, so without mounted media it only logs a hint to
        // insert an SD card and starts nothing.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String path = IMG_ROOT_PATH; // 拍照中的路径
            File dir = new File(path);
            if(!dir.exists()){
                dir.mkdirs();
            }
            picPath=System.currentTimeMillis() + ".jpg"; // 图片名字
            path = path + "/" + picPath;  // 全路径
            File file = new File(path);

            // With EXTRA_OUTPUT the camera writes straight into this file, so the path is kept
            // here instead of being read from the result intent.
            picFileFullName = file.getAbsolutePath();

            // set the image file name
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(file));
            // set the video image quality to low
            intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
            // start the image capture intent
            startActivityForResult(intent,
                    CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

        }else{
            Log.e("tag", "请确认已经插入SD卡");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On RESULT_OK the captured file is decoded by ImageUtils.getimage and written again as a
        // JPEG at quality 90 under a new timestamped name. Submit then sends the new file.
        if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                Log.e("tag", "获取图片成功，path=" + picFileFullName);
                ImageUtils iu = new ImageUtils();
                Bitmap bmp =iu.getimage(picFileFullName);

                String newPath=IMG_ROOT_PATH+"/"+System.currentTimeMillis()+".jpg";
                File f = new File(newPath);
                // Removes any file already at the new name before writing the compressed image.
                if(f.exists()){
                    f.delete();
                }

                try {
                    FileOutputStream out = new FileOutputStream(f);
                    bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.flush();
                    out.close();
                    Log.i("tag", "已经保存");
                    // 提交时发送压缩后的图片
                    picFileFullName = newPath;
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


            } else  if(resultCode==RESULT_CANCELED)
            {

            } else{
                Log.e("tag", "拍照失败");
            }

        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item is consumed with no action; other items go to the default handling.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts an empty JSON object to getQuestionKindList and expects a JSON array of D_qKind. On
     * HTTP 200 it fills the spinner on the main thread. Other statuses and I/O errors are only
     * printed.
     */
    public class GetQKind implements Runnable {
        public void run() {
            try {
                DefaultHttpClient client = new DefaultHttpClient();

                HttpPost request = new HttpPost(SERVICE_URI+"/getQuestionKindList");
                request.setHeader("Accept", "application/json");
                request.addHeader("Content-Type", "application/json; charset=utf-8");
                JSONObject jsonParams = new JSONObject();

                HttpEntity bodyEntity = new StringEntity(jsonParams.toString(), "utf8");
                request.setEntity(bodyEntity);
                HttpResponse httpResponse = client.execute(request);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();

                    // The anonymous TypeToken subclass keeps the generic type List<D_qKind>, which
                    // erasure would otherwise lose, so Gson knows what type the elements are.
                    Type type = new TypeToken<List<D_qKind>>(){}.getType();
                    // Final so the posted runnable can capture it; the adapter is built on the
                    // main thread because it feeds a view.
                    final List<D_qKind> list = gson.fromJson(result, type);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // context comes from ActivitySupport; setting the adapter here also
                            // makes getSelectedItem non-null for the submit flow.
                            QKindAdapter qkDa = new QKindAdapter(context,list);
                            qkindSpinner.setAdapter(qkDa);
                              progressDialog.dismiss();

                        }
                    });

                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts a question with empty content fields to AddQuestion. If the body parses to a positive
     * id, it opens ChatActivity aimed at the lawyer with that id as the session.
     */
    public class AddQuestion implements  Runnable{
        public void run() {
            try {

                DefaultHttpClient client = new DefaultHttpClient();

                HttpPost request = new HttpPost(SERVICE_URI+"/AddQuestion");
                request.setHeader("Accept", "application/json");
                request.addHeader("Content-Type", "application/json; charset=utf-8");

                Question q =new Question();
                q.Id=1;
                q.ContactWay="";
                q.LawyerId=lawyer.UserId;
                q.qArea=0;
                q.qContent="";
                q.qKind=0;
                q.qUserName="";
                // UserId is stored as a string; a non-numeric value throws NumberFormatException,
                // which the catch below shows as a toast.
                q.userId=Integer.parseInt(MyApplication.UserId);
                q.Status=1;
                q.qTime=DateUtils.getNowDateStr();
                Gson gson = new Gson();
                String jsonUser = gson.toJson(q);
                JSONObject jsonParams = new JSONObject();
                // The Gson output is put in as a string value, so the body is nested JSON text,
                // for example {"Question":"{\"Id\":1,...}"}.
                jsonParams.put("Question", jsonUser);

                HttpEntity bodyEntity = new StringEntity(jsonParams.toString(), "utf8");
                request.setEntity(bodyEntity);
                HttpResponse httpResponse = client.execute(request);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entitys = httpResponse.getEntity();
                    String result = EntityUtils.toString(entitys);

                    // The body must be a bare integer. For example, "42" gives rs 42, which is
                    // passed on as mainsessionid "42". A zero, negative or non-200 result does
                    // nothing visible.
                    final int rs = Integer.parseInt(result);
                    if (rs > 0) {
                        // 页面跳转  到 聊天页面

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                Toast.makeText(BeginConsultActivity.this, "添加question记录成功", Toast.LENGTH_LONG).show();
                                Intent intent = new Intent(BeginConsultActivity.this, ChatActivity.class);
                                intent.putExtra("to", lawyerusername);
                                intent.putExtra("mainsessionid", "" + rs);
                                startActivity(intent);

                                // Closes this screen so going back from the chat does not return
                                // to the form.
                                finish();
                            }
                        });

                    }
                }
            }catch (final Exception ex)
            {
                // Toast 只能在主线程显示
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread because a toast cannot be shown from this worker
                        // thread; the exception's message is the toast text.
                        Toast.makeText(BeginConsultActivity.this,ex.getMessage(),Toast.LENGTH_LONG).show();
                    }
                });
            }

        }
    }

    /**
     * The submit flow. It builds a Question from the form, plus one QuestionRecord whose content
     * is the text summary or the Base64 of the image or recording, and posts both in one request.
     * A positive id from the server triggers the XMPP message to the lawyer.
     */
    public class addQuestionRunnable implements Runnable {
        public  IMMessage msg;

        @Override
        public void run() {
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(SERVICE_URI+"/AddQuestionWithRecord");
                request.setHeader("Accept", "application/json");
                request.addHeader("Content-Type", "application/json; charset=utf-8");

                Question q =new Question();
                q.Id=1;
                q.ContactWay=tbContactWay.getText().toString();
                q.LawyerId=lawyer.UserId;
                q.qArea=0;
                // One of the three buttons is expected to be checked. Text stores the typed
                // question, while image and voice store a fixed label (picture message, voice
                // message) because the payload travels in the record.
                if(rbTxt.isChecked()==true)
                {
                    q.qContent=tbQContent.getText().toString();
                }

                if(rbImg.isChecked()==true)
                {
                    q.qContent="图片消息";
                }

                if(rbRecord.isChecked()==true)
                {
                    q.qContent="语音消息";
                }

                // If the kind list has not loaded yet, getSelectedItem is null and this cast
                // throws; the generic catch at the end then shows the failure toast and dismisses
                // the dialog.
                q.qKind=((D_qKind)qkindSpinner.getSelectedItem()).Id;
                q.qUserName=tbQusername.getText().toString();
                q.userId=Integer.parseInt(MyApplication.UserId);
                q.Status=1;
                q.qTime=DateUtils.getNowDateStr();

                Gson gson = new Gson();

                String jsonUser = gson.toJson(q);
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("Question", jsonUser);


                // Question question 信息添加完毕

                // 往服务器端传送 QuestionRecord 信息

                String mainsessionid = "1";
                // The session id "1" is a placeholder; the posted callback replaces it with the id
                // returned by the server before building the XMPP extension.
                IMMessage msg=new IMMessage();
                String msgContent="";

                if(rbTxt.isChecked()==true)
                {
                    // The text message is one line joining kind name, asker, question, contact and
                    // time, with labels in front of each value.
                    msgContent="咨询类型："+((D_qKind)qkindSpinner.getSelectedItem()).KindName+"，咨询人："+q.qUserName+"咨询问题："+q.qContent+
                            "联系方式："+q.ContactWay+"咨询时间："+q.qTime;
                    // Content type codes: 0 for text, 1 for image, 2 for voice. The same code
                    // becomes the record's rKind and the QType value in the XMPP extension.
                    msg.setMsgContentType(0);
                }

                if(rbImg.isChecked()==true)
                {
                    // Reads the whole compressed photo and Base64-encodes it with DEFAULT flags,
                    // which insert line breaks. If no photo was taken the path is null and opening
                    // fails. Errors are logged and rethrown so the outer catches report the
                    // failure and dismiss the dialog.
                    try {
                        FileInputStream fin = new FileInputStream(picFileFullName);
                        int length = fin.available();
                        byte[] buffer = new byte[length];
                        fin.read(buffer);
                        String res = android.util.Base64.encodeToString(buffer, android.util.Base64.DEFAULT);
                        fin.close();
                        msgContent=res;
                        msg.setMsgContentType(1);
                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        MyLog.i("ChatActivity",e1.getMessage());
                        throw e1;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        MyLog.i("ChatActivity", e1.getMessage());
                        throw e1;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        MyLog.i("ChatActivity", ex.getMessage());
                        throw ex;
                    }
                }

                if(rbRecord.isChecked()==true)
                {

                    try {

                        // Reads the file written by the record button at recordPath; if nothing
                        // was recorded the file may be missing, and the FileNotFoundException ends
                        // in the same failure toast.
                        FileInputStream fin = new FileInputStream(recordPath);
                        int length = fin.available();
                        byte[] buffer = new byte[length];
                        fin.read(buffer);
                        String res = android.util.Base64.encodeToString(buffer, android.util.Base64.DEFAULT);
                        fin.close();
                        msgContent=res;
                        msg.setMsgContentType(2);

                    } catch (FileNotFoundException e1) {
                        e1.printStackTrace();
                        MyLog.i("ChatActivity",e1.getMessage());
                        throw e1;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        MyLog.i("ChatActivity", e1.getMessage());
                        throw e1;
                    } catch (Exception ex)
                    {
                        ex.printStackTrace();
                        MyLog.i("ChatActivity", ex.getMessage());
                        throw ex;
                    }

                }

                     // 消息添加完毕
                msg.setMainSessionId(mainsessionid);
                msg.setMsgType(1);
                //接下来是消息的发送
                if(MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated())
                {
                    chat=MyXmppConnection.getInstance().getConnection().getChatManager().createChat(lawyerusername,null);
                }

                // The lawyer's JID is stored as the message's peer.
                msg.setFromSubJid(lawyerusername);
                msg.setContent(msgContent);
                String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
                msg.setTime(time);
                msg.setFilename("");

                // 消息记录
                QuestionRecord qr = new QuestionRecord();

                // No question id is set on the record; it travels in the same request as its
                // question under a separate key.
                qr.cAddress="";
                qr.rContent=msg.getContent();
                qr.Readed=false;
                qr.rKind=msg.getMsgContentType();
                qr.rTime=DateUtils.getNowDateStr();
                qr.rMachine=0;
                qr .UserId=Integer.parseInt(MyApplication.UserId);
                qr.Status=1;

                String jsonRecord=gson.toJson(qr);
                // The body now holds two nested JSON strings, for example
                // {"Question":"{...}","QRecord":"{...}"}.
                jsonParams.put("QRecord",jsonRecord);

                HttpEntity bodyEntity = new StringEntity(jsonParams.toString(), "utf8");
                request.setEntity(bodyEntity);
                HttpResponse httpResponse = client.execute(request);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entitys = httpResponse.getEntity();
                    String result = EntityUtils.toString(entitys);

                    // The body must parse as an integer. A positive value is the new question's
                    // id; anything else, including a parse failure in the generic catch, is
                    // reported as a failed send.
                    final int rs = Integer.parseInt(result);
                    if (rs > 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                // The Smack message body is msg's content: the summary text, or
                                // Base64 for image and voice. The send time goes in the
                                // immessage.time property.
                                String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
                                Message message = new Message();
                                message.setProperty("immessage.time", time);
                                message.setBody(msg.getContent());

                                // The server id replaces the placeholder "1" here, so QId below
                                // carries the real question id; for example, rs 42 gives QId "42".
                                msg.setMainSessionId(""+rs);

                                // 设置自定义属性
                                DefaultPacketExtension packetExtension = new DefaultPacketExtension(
                                        "Question", "jabber:client");// 通道名称
                               //记录了问题的mainsessionid 和内容的类型
                                packetExtension.setValue("QId",msg.getMainSessionId());
                                // The extension element is named Question in the jabber:client
                                // namespace and carries QId and QType, so the receiver can tie the
                                // message to the question and decode the body by type.
                                packetExtension.setValue("QType",msg.getMsgContentType()+"");
                                message.addExtension(packetExtension);
                                try {
                                    // The connection is checked again because it may have dropped
                                    // while the HTTP request ran.
                                    if(MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated())
                                    {
                                        chat=MyXmppConnection.getInstance().getConnection().getChatManager().createChat(lawyerusername,null);
                                        chat.sendMessage(message);
                                        progressDialog.dismiss();
                                        Toast.makeText(BeginConsultActivity.this,"发送成功",Toast.LENGTH_LONG).show();
                                        // 页面跳转  到 消息页面

                                        finish();
                                        // finish() only asks for the activity to close after this
                                        // callback, so starting MsgActivity afterwards still goes
                                        // through.
                                        Intent intent =new Intent(BeginConsultActivity.this,MsgActivity.class);
                                        startActivity(intent);

                                    }
                                    else
                                    {
                                        Toast.makeText(BeginConsultActivity.this,"您已掉线，请注销后重新登录",Toast.LENGTH_LONG).show();

                                    }

                                } catch (XMPPException e) {
                                    e.printStackTrace();
                                    MyLog.i("ChatActivity",e.getMessage());
                                    // An XMPP send failure after the question was already stored
                                    // on the server only shows a failure toast.
                                    Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    MyLog.i("ChatActivity",ex.getMessage());

                                    Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                                }

                            }
                        });


                    }
                    else
                    {
                        // A zero or negative id means the server did not store the question; the
                        // dialog is closed and a failure toast is shown.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog.dismiss();

                                Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else
                {
                    // Any status other than 200 is handled like a rejected submit.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();

                            Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
             catch (ClientProtocolException e) {
                e.printStackTrace();
                // Exceptions arise on the worker thread, so closing the dialog and showing the
                // toast are posted to the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", e.getMessage());
            } catch (Exception ex) {
                // Covers NumberFormatException from parseInt, the null spinner item, and the file
                // errors rethrown above.
                ex.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", ex.getMessage());
            }



        }
    }

    /**
     * Posts one QuestionRecord for an existing question under the key QuestionRecord. On a
     * positive result it sends the same content over XMPP and closes the screen without opening
     * another one.
     */
    public class AddQuestionRecord implements Runnable {
        /**
         * Must be set before the runnable is started; a null msg throws on the first getter and
         * ends in the failure toast.
         */
        public IMMessage msg;
        @Override
        public void run() {
            try {
                DefaultHttpClient client = new DefaultHttpClient();
                HttpPost request = new HttpPost(SERVICE_URI+"/AddQuestionRecord");
                request.setHeader("Accept", "application/json");
                request.addHeader("Content-Type", "application/json; charset=utf-8");

                QuestionRecord qr = new QuestionRecord();
                qr.Id=1;
                // The question id comes from the message's session id string; for example, "42"
                // becomes QId 42, and a non-numeric value lands in the generic catch.
                qr.QId=Integer.parseInt(msg.getMainSessionId()) ;
                qr.cAddress="";
                qr.rContent=msg.getContent();
                qr.Readed=false;
                qr.rKind=msg.getMsgContentType();
                qr.rTime=DateUtils.getNowDateStr();
                qr.rMachine=0;
                qr .UserId=Integer.parseInt(MyApplication.UserId);
                qr.Status=1;

                Gson gson = new Gson();
                String jsonQuestionRecord = gson.toJson(qr);

                JSONObject jsonParams = new JSONObject();

                jsonParams.put("QuestionRecord", jsonQuestionRecord);

                HttpEntity bodyEntity = new StringEntity(jsonParams.toString(), "utf8");
                request.setEntity(bodyEntity);
                HttpResponse httpResponse = client.execute(request);


                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {

                    HttpEntity entitys = httpResponse.getEntity();
                    String result = EntityUtils.toString(entitys);

                    final int rs = Integer.parseInt(result);
                    if (rs > 0) {

                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                String time = DateUtils.date2Str(Calendar.getInstance(), "yyyy-MM-dd HH:mm:ss");
                                Message message = new Message();
                                message.setProperty("immessage.time", time);
                                message.setBody(msg.getContent());

                                // 设置自定义属性
                                DefaultPacketExtension packetExtension = new DefaultPacketExtension(
                                        "Question", "jabber:client");// 通道名称
                                // Unlike the submit flow, the session id is used as is, because it
                                // already identifies the stored question.
                                packetExtension.setValue("QId", msg.getMainSessionId());
                                packetExtension.setValue("QType", msg.getMsgContentType() + "");
                                message.addExtension(packetExtension);
                                try {

                                    if(MyXmppConnection.getInstance().getConnection()!=null&&MyXmppConnection.getInstance().getConnection().isConnected()&&MyXmppConnection.getInstance().getConnection().isAuthenticated())
                                    {
                                        chat=MyXmppConnection.getInstance().getConnection().getChatManager().createChat(lawyerusername,null);
                                        chat.sendMessage(message);
                                        progressDialog.dismiss();

                                        Toast.makeText(BeginConsultActivity.this,"发送成功",Toast.LENGTH_LONG).show();

                                         // Success closes the screen only; no other activity is
                                         // started here.
                                         finish();


                                    }
                                    else
                                    {
                                        Toast.makeText(BeginConsultActivity.this,"您已掉线，请注销后重新登录",Toast.LENGTH_LONG).show();

                                    }


                                } catch (XMPPException e) {
                                    e.printStackTrace();
                                    MyLog.i("ChatActivity",e.getMessage());
                                    Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                                } catch (Exception ex)
                                {
                                    ex.printStackTrace();
                                    MyLog.i("ChatActivity",ex.getMessage());
                                    Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                                }

                            }
                        });


                    }
                    else
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progressDialog.dismiss();

                                Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                else
                {
                    // A non-200 status is reported with a network-error toast, unlike the plain
                    // failure toast used elsewhere.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();

                            Toast.makeText(BeginConsultActivity.this,"网络错误，发送失败",Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            catch (ClientProtocolException e) {
                // Each catch logs the error and posts the dialog dismissal and toast to the main
                // thread, since this code runs on a worker thread.
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", e.getMessage());
            } catch (Exception ex) {
                ex.printStackTrace();
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.dismiss();

                        Toast.makeText(BeginConsultActivity.this,"发送失败",Toast.LENGTH_LONG).show();
                    }
                });

                MyLog.i("ChatActivity", ex.getMessage());
            }

        }
    }
}
