/*
 * Shows a paged list of the current user's questions, fetched as JSON from a web service, and
 * opens a chat or consultation screen from it. onCreate wires the list, pull-to-refresh, a
 * load-more footer and item clicks, and each of these starts a Runnable on a new thread. That
 * Runnable posts JSON with HttpClient and hands UI work back through the shared Handler to the
 * main thread. pageIndex is shared state: load more raises it before fetching, refresh and the
 * first load set it to 1, and the failure path lowers it again. GetUserName looks up a name before
 * starting a chat, and GetUserBase acts on a scanned code returned to onActivityResult.
 */
package db.ghapp.Activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import db.ghapp.Adapter.MsgContentAdapter;
import db.ghapp.Model.Question;
import db.ghapp.Model.User;
import db.ghapp.Model.UserBase;
import db.ghapp.MyApplication;
import db.ghapp.R;
import db.ghapp.SelfView.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/*
 *  该页面为消息主页
 */
public class MsgActivity extends ActivitySupport {

    private ImageView btnGoback, btnScan;
    private PullToRefreshListView list;
    private MsgContentAdapter msgContentAdapter;
    private ProgressDialog progressDialog;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it from
     * worker threads run where views, toasts and the dialog may be touched.
     */
    private Handler handler = new Handler();
    /**
     * Handed to the adapter when it is built; rows are then added and cleared only through the
     * adapter's addItem and clearItems.
     */
    private List<Question> listQuestion = new ArrayList<Question>();
    //当前数据的页码
    private int pageIndex = 1;
    //加载更多的按钮
    private Button btnLoadMore;
    /**
     * Footer holding btnLoadMore; GetQuestion adds or removes this same instance depending on how
     * many rows a page returned.
     */
    private View loadMoreView;
    private int LastIndex = 0;
    /**
     * Request code that onActivityResult matches in order to treat the returned extras as a
     * scanned code.
     */
    private static final int SCANNING_REQUEST_CODE = 1;
    /**
     * Base address; GetQuestion and GetUserBase append their method names to it.
     */
    private static final String SERVICE_URI = "http://demo5.msgapp.example/WCFPhone.svc";
    /**
     * Separate service used only by GetUserName.
     */
    private static final String NEW_SERVICE_URI = "http://user.usercenter.example/NewUserCenterService.svc";
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_msg);

        // A single dialog is shared by every load; GetQuestion and GetUserName dismiss it on their
        // success and error paths. Cancelable lets the user close it with back.
        progressDialog= new ProgressDialog(this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("数据加载中----");
        progressDialog.setCancelable(true);

        // Inflated once and kept, so removeFooterView later receives the same view that
        // addFooterView added.
        loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
        btnLoadMore = (Button) loadMoreView.findViewById(R.id.btnLoadMore);

        btnGoback = (ImageView) findViewById(R.id.btnGoback);
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        list = (PullToRefreshListView) findViewById(R.id.msglist);
        pageIndex = 1;
        msgContentAdapter = new MsgContentAdapter(this, R.layout.msgcontent, listQuestion);
        list.setAdapter(msgContentAdapter);

        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Raised before the fetch so GetQuestion asks for the next page. If that fetch
                // fails, the failed runnable lowers it again, so a failed page 3 leaves pageIndex
                // at 2.
                pageIndex++;
                final GetQuestion getQuestion = new GetQuestion();
                Thread thread = new Thread(getQuestion);
                progressDialog.show();
                thread.start();
            }
        });

        // Pull-to-refresh resets to page 1 and empties the adapter before fetching, so the results
        // replace the old rows instead of being appended. Unlike the other paths, it does not show
        // the progress dialog; GetQuestion ends it with onRefreshFinished.
        list.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener() {
            @Override
            public void toRefresh() {
                GetQuestion getQuestion;
                pageIndex = 1;
                msgContentAdapter.clearItems();
                msgContentAdapter.notifyDataSetChanged();
                getQuestion = new GetQuestion();
                Thread thread = new Thread(getQuestion);
                thread.start();
            }
        });

            // First load of page 1 when the screen opens, shown with the progress dialog.
            pageIndex = 1;
            GetQuestion getQuestion = new GetQuestion();
            Thread thread = new Thread(getQuestion);
            progressDialog.show();
            thread.start();

        // The tapped question's LawyerId and Id are passed to GetUserName as strings, and it opens
        // the chat once the user name is known.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Question question=(Question)list.getItemAtPosition(position);
                int lawyerid=question.LawyerId;

                GetUserName getUserName=new GetUserName();
                getUserName.userId = ""+lawyerid;
                getUserName.questionid=""+question.Id;
                Thread thread=new Thread(getUserName);
                progressDialog.show();
                thread.start();
            }
        });
    }

    /**
     * Same reset-and-reload as pull-to-refresh, but shows the progress dialog while loading.
     */
    public void refresh(){
        GetQuestion getQuestion;
        pageIndex = 1;
        msgContentAdapter.clearItems();
        msgContentAdapter.notifyDataSetChanged();
        getQuestion = new GetQuestion();
        Thread thread = new Thread(getQuestion);
        progressDialog.show();
        thread.start();
    }



    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode){
            case SCANNING_REQUEST_CODE:
                if(resultCode==RESULT_OK){
                    Bundle bundle=data.getExtras();
                    Toast.makeText(MsgActivity.this,bundle.getString("result"),Toast.LENGTH_LONG).show();

                    String str=bundle.getString("result");
                    // The scanned text is compared in lower case. n>0 requires the marker to
                    // appear after the first character; a missing marker (-1) is reported as a
                    // format error.
                    int n=str.toLowerCase().indexOf("demo5.msgapp.example/phone?userid");
                    if(n>0){
                        // i is the first place "userid" occurs. Adding 7 skips those six letters
                        // plus one separator, so text ending "?userid=42" yields "42".
                        int i=str.toLowerCase().indexOf("userid");
                        String userid=str.substring(i+7);
                        GetUserBase getUserBase=new GetUserBase();
                        getUserBase.userId=userid;
                        Thread thread=new Thread(getUserBase);
                        thread.start();

                    }else{
                        Toast.makeText(MsgActivity.this,"二维码格式错误",Toast.LENGTH_LONG).show();
                    }
                }
                 break;

            default:break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
    扫描二维码获取用户信息
     */
    public class GetUserBase implements Runnable{
        /**
         * Filled on the worker thread before the UI runnable is posted, and read inside that
         * runnable.
         */
        public UserBase userBase;
        public String userId;

        @Override
        public void run() {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(SERVICE_URI+"/getUserBase");

                httpPost.setHeader("Accept", "application/json");
                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
                JSONObject j = new JSONObject();
                // Body is a single field, e.g. {"userId":"42"}.
                j.put("userId", userId);

                HttpEntity httpEntity = new StringEntity(j.toString(), "utf8");
                httpPost.setEntity(httpEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                // Only a 200 response leads anywhere. Other statuses and exceptions just print a
                // stack trace, and no message reaches the user.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    final String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new  Gson();
                    userBase=gson.fromJson(result,UserBase.class);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Opens BeginConsultActivity with the whole UserBase under "lawyer"
                            // and its UserName under "lawyerusername", then toasts the raw
                            // response text.
                            Intent intent=new Intent(MsgActivity.this,BeginConsultActivity.class);
                            Bundle bundle=new Bundle();
                            bundle.putSerializable("lawyer",userBase);
                            intent.putExtras(bundle);
                            intent.putExtra("lawyerusername",userBase.UserName);
                            startActivity(intent);
                            Toast.makeText(MsgActivity.this, result, Toast.LENGTH_LONG).show();

                        }
                    });
                }

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * 获取问题消息的成员内部类
     */
    public class GetQuestion implements Runnable {
        //加载失败：关闭进度框和下拉刷新，提示用户，加载更多的页码退回
        private Runnable failed = new Runnable() {
            @Override
            public void run() {
                // Lowered only above 1, so a failed refresh or first load stays on page 1 instead
                // of dropping to 0.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                progressDialog.dismiss();
                list.onRefreshFinished();
                Toast.makeText(MsgActivity.this, "网络发生错误", Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void run() {
            try {
                DefaultHttpClient httpClient = new DefaultHttpClient();
                // Request body looks like {"cPage":2,"pSize":10,"Filter":"userId=<current id>"},
                // where the id comes from the static MyApplication.UserId.
                HttpPost httpPost = new HttpPost(SERVICE_URI+"/getPageQuestionList");

                httpPost.setHeader("Accept", "application/json");
                httpPost.addHeader("Range", "bytes=");
                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
                JSONObject j = new JSONObject();
                j.put("cPage", pageIndex);
                j.put("pSize", 10);
                j.put("Filter", "userId=" + MyApplication.UserId);
                HttpEntity httpEntity = new StringEntity(j.toString(), "utf8");
                httpPost.setEntity(httpEntity);
                HttpResponse httpResponse = httpClient.execute(httpPost);
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    // Date strings in the response must match this pattern to be parsed into the
                    // Question fields.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                    // The TypeToken carries the generic List<Question> type, which a plain class
                    // literal cannot express, so Gson builds Question elements.
                    final List<Question> questions = gson.fromJson(result, new TypeToken<List<Question>>() {
                    }.getType());
                    // Adapter and footer changes are posted to the main thread because this method
                    // runs on a worker thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A null result, for example a body of "null", or an empty list is
                                // taken to mean there are no more pages.
                                if (questions != null && questions.size() != 0) {
                                    msgContentAdapter.addItem(questions);
                                    msgContentAdapter.notifyDataSetChanged();
                                    progressDialog.dismiss();

                                    // The footer is removed first so it is never added twice. It
                                    // is then re-added only for a full page: 10 rows show load
                                    // more, while 7 rows leave it hidden.
                                    if (list.getFooterViewsCount() > 0) {
                                        list.removeFooterView(loadMoreView);
                                    }

                                    // A last page holding exactly 10 rows still shows the button.
                                    // The next press then returns an empty list and shows the
                                    // last-page toast.
                                    if (questions.size() >= 10) {
                                        //默认10条数据显示加载更多
                                        list.addFooterView(loadMoreView);
                                    }
                                    list.onRefreshFinished();

                                } else {
                                    //已经加载到最后一页
                                    progressDialog.dismiss();
                                    list.onRefreshFinished();
                                    Toast.makeText(MsgActivity.this, "已经到最后一页", Toast.LENGTH_LONG).show();
                                }

                            } catch (Exception ex) {
                                ex.printStackTrace();
                                progressDialog.dismiss();
                                Log.i("tag", ex.getMessage());
                            }

                        }
                    });

                } else {
                    // Non-200 statuses take the same failure path as exceptions: the page is
                    // rolled back, the dialog closed, refresh ended and a toast shown.
                    handler.post(failed);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                handler.post(failed);
                Log.i("tag","MsgActive:GetQuestion"+e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(failed);
                Log.i("tag","MsgActive:GetQuestion"+e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                handler.post(failed);
                Log.i("tag","MsgActive:GetQuestion"+e.getMessage());
            }catch (Exception e){
                e.printStackTrace();
                handler.post(failed);
                Log.i("tag","MsgActive:GetQuestion"+e.getMessage());
            }
        }
    }

    /**
    用于获取用户名
     */
    public class GetUserName implements Runnable{
        /**
         * Both ids are set by the item-click handler before the thread starts.
         */
        public String userId;
        public String questionid;

        @Override
        public void run() {
            try{
                DefaultHttpClient httpClient=new DefaultHttpClient();
                // Posts {"userId": ...} to the user service and expects a single User object in
                // reply.
                HttpPost httpPost=new HttpPost(NEW_SERVICE_URI+"/getUserInfo");
                httpPost.setHeader("Accept", "application/json");
                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");
                JSONObject j = new JSONObject();
                j.put("userId", userId);
                HttpEntity httpEntity = new StringEntity(j.toString(), "utf8");
                httpPost.setEntity(httpEntity);
                HttpResponse httpResponse=httpClient.execute(httpPost);
                if(httpResponse.getStatusLine().getStatusCode()==HttpStatus.SC_OK){
                    String result=EntityUtils.toString(httpResponse.getEntity());
                    Gson gson=new Gson();
                    final User user=gson.fromJson(result,User.class);
                    // A null parse result, such as a body of "null", leads to the data error toast
                    // instead of opening the chat.
                    if(user!=null){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Intent intent=new Intent(MsgActivity.this,ChatActivity.class);
                                // The chat address is the user's UserName with a fixed domain
                                // appended, and the question id is passed under "mainsessionid".
                                intent.putExtra("to",user.UserName+"@msgapp.example");//用户名
                                intent.putExtra("mainsessionid",questionid);//问题的id
                                startActivity(intent);

                            }
                        });

                    }else{
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                                Toast.makeText(MsgActivity.this,"数据出错",Toast.LENGTH_LONG).show();
                            }
                        });

                    }
                }else{
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MsgActivity.this,"网络发生异常",Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    });

                }

            }catch (ClientProtocolException e){
                // Each exception path posts the same dismiss-and-toast to the main thread, because
                // this code runs on a worker thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(MsgActivity.this,"发生错误",Toast.LENGTH_LONG).show();
                    }
                });

               Log.i("tag",e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(MsgActivity.this,"发生错误",Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("tag",e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(MsgActivity.this,"发生错误",Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("tag",e.getMessage());

                e.printStackTrace();
            }
        }
    }

}
