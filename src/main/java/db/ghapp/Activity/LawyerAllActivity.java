/*
 * Shows a paged list of lawyers, lets the user narrow it by a three-level area chain and a
 * specialty, and starts a consultation or chat with a chosen lawyer. Each network call runs as a
 * Runnable on a new thread, posts JSON to a remote service, parses the reply with Gson and returns
 * results to the UI thread through the shared handler. The search dialog's spinners set selArea
 * and selGood, which getLawyer reads together with pageIndex. Tapping a lawyer first checks for an
 * existing question, which leads either to a chat or to a new consultation screen.
 */
package db.ghapp.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import db.ghapp.Adapter.AreaAdapter;
import db.ghapp.Adapter.GoodAdapter;
import db.ghapp.Adapter.LawyerAdapter;
import db.ghapp.ImageLoader.ImageLoader;
import db.ghapp.Model.D_Area;
import db.ghapp.Model.D_BeGood;
import db.ghapp.Model.Question;
import db.ghapp.Model.User;
import db.ghapp.Model.UserBase;
import db.ghapp.MyApplication;
import db.ghapp.R;
import db.ghapp.Utils.MyLog;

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

//通用律师列表的Activiy


public class LawyerAllActivity extends Activity {

    /**
     * Base address of the user-center service; only GetUserName posts here, to its getUserInfo
     * method.
     */
    private final static String NEW_SERVICE_URI = "http://user.usercenter.example/NewUserCenterService.svc";

    /**
     * Base address for the lawyer, question, area and specialty methods; each Runnable other than
     * GetUserName appends a method name to it.
     */
    private final static String SERVICE_URI = "http://api.lawservice.example/WCFPhone.svc";

    /**
     * Set to this activity in onCreate; getGood and the area loaders pass it to the adapters they
     * build on the UI thread.
     */
    private Context context = null;

    /**
     * The area spinners form a chain: a choice in spinnerArea1 loads spinnerArea2, and a choice
     * there loads spinnerArea3. spinnerGood holds specialties.
     */
    private Spinner spinnerArea1, spinnerArea2, spinnerArea3, spinnerGood;

    private Button btnLoadMore;
    private RelativeLayout btnFind;
    private ImageView btnGoback;
    private ImageView btnScan;

    private ListView listLawyer;

    /**
     * Parent id for the next child-area request. The spinner listeners write it on the UI thread
     * and getArea1 or getArea2 read it on their worker thread, so it must be set before that
     * thread starts.
     */
    private int upAreaId = 0;

    private int selArea0 = -1;
    private int selArea1 = -1;
    private int selArea2 = -1;
    /**
     * Area id and specialty id that getLawyer sends as areaId and BegoodIds. Both start at 0,
     * which is also the Id of the leading 'all' entries, so the first load goes out with 0 for
     * both.
     */
    private int selArea = 0;
    private int selGood = 0;
    private int ItemCount;
    /**
     * Created while the activity is constructed on the main thread, so each Runnable posted to it
     * runs on the UI thread; the worker threads route all view and dialog changes through it.
     */
    private Handler handler = new Handler();
    private int LastIndex = 0;

    /**
     * Lawyer last tapped in the list; CheckQuestion reads this field when it builds its filter.
     */
    private UserBase lawyer;

    private LawyerAdapter lawyerAdapter;

    /**
     * Backing list handed to lawyerAdapter; pages are appended through the adapter's addItems.
     */
    private List<UserBase> userBaseList = new ArrayList<>();

    /**
     * 1-based page number for getLawyer. Load more raises it before the request and the failure
     * path steps it back, so a failed page can be retried; a confirmed search resets it to 1.
     */
    private int pageIndex = 1;

    private AlertDialog.Builder customDia = null;
    /**
     * Search dialog, built once at the end of onCreate from customDia and shown each time the
     * header's find area is tapped.
     */
    private AlertDialog dialog = null;

    private ProgressDialog progressDialog;

    /**
     * searchView is the non-selectable list header holding the find area; loadMoreView is the
     * footer with the load-more button, attached only after a full page arrives.
     */
    private View searchView;
    private View loadMoreView;
    /**
     * Request code matched in onActivityResult to pick out a scan result.
     */
    private static final int SCANNING_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alllawyer);

        context = this;

        btnGoback = (ImageView) findViewById(R.id.btnGoback);
        btnGoback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Inflated once and reused; getLawyer removes and re-adds this same view as the list
        // footer.
        loadMoreView = getLayoutInflater().inflate(R.layout.loadmore, null);
        btnLoadMore = (Button) loadMoreView.findViewById(R.id.btnLoadMore);
        btnLoadMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page counter moves up before the request so getLawyer sends the next page;
                // the failed runnable undoes this step if the request does not succeed.
                progressDialog.show();

                pageIndex++;
                getLawyer r = new getLawyer();
                Thread t = new Thread(r);
                t.start();

            }
        });

        searchView = getLayoutInflater().inflate(R.layout.header_search_lawyer, null);
        btnFind = (RelativeLayout) searchView.findViewById(R.id.layout_find);
        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //刷新三级地区列表
                getArea getar = new getArea();
                // Each opening of the search dialog reloads the top-level areas and the specialty
                // list, so the spinners are refilled from the server every time. Both loaders
                // dismiss the progress dialog on success, whichever returns first.
                Thread t = new Thread(getar);
                progressDialog.show();
                t.start();

                getGood getg = new getGood();
                Thread t1 = new Thread(getg);
                t1.start();
                // The dialog appears at once; its spinners stay empty until the loaders post their
                // adapters.
                dialog.show();
            }
        });

        // Created after the click listeners above, which is enough because they only touch it when
        // clicked, after onCreate has returned.
        progressDialog = new ProgressDialog(LawyerAllActivity.this);
        progressDialog.setTitle("提示");
        progressDialog.setMessage("数据加载中----");
        progressDialog.setCancelable(true);

        listLawyer = (ListView) findViewById(R.id.listLawyer);
        // Added before setAdapter with isSelectable false. The header takes position 0, so lawyer
        // rows start at position 1.
        listLawyer.addHeaderView(searchView, null, false);

        pageIndex = 1;

        lawyerAdapter = new LawyerAdapter(this, R.layout.lawyercontent, userBaseList);
        listLawyer.setAdapter(lawyerAdapter);


        //初始化进来就刷新律师列表
        final getLawyer loadLawyer = new getLawyer();
        // First page, loaded with selArea and selGood both 0. No progress dialog is shown for this
        // load, although its result path dismisses one.
        Thread t = new Thread(loadLawyer);
        t.start();

        listLawyer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent,
                                    View view, int pos, long id) {

                // getItemAtPosition goes through the header-aware wrapper adapter, so pos already
                // counts the header row.
                lawyer = (UserBase) listLawyer.getItemAtPosition(pos);

                // The tapped lawyer is held both in the lawyer field and in mLawyer: the request
                // filter reads the field, while the consultation screen receives mLawyer.
                CheckQuestion checkQuestion = new CheckQuestion();
                checkQuestion.UserId = MyApplication.UserId;
                checkQuestion.mLawyer = lawyer;
                Thread t = new Thread(checkQuestion);
                t.start();
            }
        });

        // The spinners live in the dialog's own view, not the activity layout, so they are looked
        // up on viewDia.
        View viewDia = LayoutInflater.from(this).inflate(R.layout.searchlawyer_dialog, null);
        spinnerArea1 = (Spinner) viewDia.findViewById(R.id.spinnerArea1);
        spinnerArea2 = (Spinner) viewDia.findViewById(R.id.spinnerArea2);
        spinnerArea3 = (Spinner) viewDia.findViewById(R.id.spinnerArea3);
        spinnerGood = (Spinner) viewDia.findViewById(R.id.spinnerGood);

        spinnerArea1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Unless the 'all' entry with Id 0 was chosen, the children of this area are
                // loaded into spinnerArea2. upAreaId is set before the thread starts because
                // getArea1 reads it.
                D_Area d_area = (D_Area) spinnerArea1.getItemAtPosition(i);
                selArea0 = d_area.Id;
                selArea = d_area.Id;
                Toast.makeText(LawyerAllActivity.this, d_area.AreaName, Toast.LENGTH_LONG).show();
                upAreaId = d_area.Id;
                //下级地区随之清空，待重新加载
                spinnerArea2.setAdapter(null);
                spinnerArea3.setAdapter(null);

                if (d_area.Id != 0) {
                    getArea1 r0 = new getArea1();
                    Thread t = new Thread(r0);
                    t.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        spinnerArea2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int i, long l) {
                // Choosing a level-2 area clears spinnerArea3 and, unless Id is 0, loads its
                // children there through getArea2, again keyed by upAreaId.
                D_Area d_area = (D_Area) spinnerArea2.getItemAtPosition(i);
                selArea0 = d_area.Id;
                selArea = d_area.Id;
                Toast.makeText(LawyerAllActivity.this, d_area.AreaName, Toast.LENGTH_LONG).show();
                upAreaId = d_area.Id;
                spinnerArea3.setAdapter(null);

                if (d_area.Id != 0) {
                    getArea2 r0 = new getArea2();
                    Thread t = new Thread(r0);
                    t.start();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });


        customDia = new AlertDialog.Builder(LawyerAllActivity.this);
        customDia.setTitle("搜索条件");
        customDia.setView(viewDia);

        customDia.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                //先清空
                lawyerAdapter.clearItems();
                lawyerAdapter.notifyDataSetChanged();


                pageIndex = 1;


                // selArea ends as the deepest selected level with a non-zero Id, except that level
                // 1 is taken even when its Id is 0. Example: level 1 Id 5, level 2 the 'all' entry
                // with Id 0, and level 3 with no adapter give 5. Level 2 Id 12 with level 3 Id 40
                // gives 40.
                selArea = 0;
                String tvArea = "";
                if (spinnerArea1.getSelectedItem() != null) {
                    D_Area d_area1 = (D_Area) spinnerArea1.getSelectedItem();
                    selArea = d_area1.Id;
                    tvArea = d_area1.AreaName;
                }
                if (spinnerArea2.getSelectedItem() != null) {
                    D_Area d_area2 = (D_Area) spinnerArea2.getSelectedItem();
                    if (d_area2.Id != 0) {
                        selArea = d_area2.Id;
                        tvArea = d_area2.AreaName;
                    }
                }
                if (spinnerArea3.getSelectedItem() != null) {
                    D_Area d_area3 = (D_Area) spinnerArea3.getSelectedItem();
                    if (d_area3.Id != 0) {
                        selArea = d_area3.Id;
                        tvArea = d_area3.AreaName;
                    }
                }
                tvArea = tvArea + " ";

                // selGood is the selected specialty's Id, or 0 when the spinner has no adapter
                // yet.
                selGood = 0;
                if (spinnerGood.getSelectedItem() != null) {
                    D_BeGood d_beGood = (D_BeGood) spinnerGood.getSelectedItem();
                    selGood = d_beGood.Id;
                    tvArea = tvArea + d_beGood.BeGood;
                }

                getLawyer f = new getLawyer();
                Thread t0 = new Thread(f);
                progressDialog.show();
                t0.start();

            }
        });


        dialog = customDia.create();



    }

    @Override
    protected void onDestroy() {
        //加载网络图片Adapter

        ImageLoader imageLoader = lawyerAdapter.getImageLoader();

        if (imageLoader != null) {

            imageLoader.clearCache();

        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case SCANNING_REQUEST_CODE:
                // data is read only on RESULT_OK, and the scanned text is expected under the
                // 'result' extra.
                if (resultCode == RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    String scanResult = bundle.getString("result");


                    // The marker is matched in lower case and must start after index 0.
                    // substring(startPos + 7) skips 'userid' and the character after it. If
                    // 'userid' begins at index 40, the id is read from index 47 to the end, so
                    // text ending in 'userid=42' yields '42'.
                    if (scanResult.toLowerCase().indexOf("api.lawservice.example/phone?userid") > 0) {
                        int startPos = scanResult.toLowerCase().indexOf("userid");
                        String userId = scanResult.substring(startPos + 7);
                        GetUserBase get = new GetUserBase();
                        get.userId = userId;
                        Thread t = new Thread(get);
                        t.start();
                    } else {

                        Toast.makeText(this, "二维码格式错误", Toast.LENGTH_LONG).show();
                    }


                }
                break;

        }
    }

    /**
     * Fetches a user's record by id from the user-center service and opens ChatActivity, addressed
     * to that user name with a fixed domain suffix and passing questionid as the session id. A
     * non-OK status and each of the three caught exception types dismiss the progress dialog and
     * show a toast on the UI thread.
     */
    public class GetUserName implements Runnable {
        public String userId;
        public String questionid;

        @Override
        public void run() {


            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(NEW_SERVICE_URI + "/getUserInfo");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("userId", userId);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();

                    // Parsed on the worker thread and made final so the posted UI Runnable can
                    // read it.
                    final User user = gson.fromJson(result, User.class);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            progressDialog.dismiss();

                            Intent intent = new Intent(LawyerAllActivity.this, ChatActivity.class);
                            intent.putExtra("to", user.UserName + "@lawservice.example");
                            intent.putExtra("mainsessionid", questionid);
                            startActivity(intent);
                        }
                    });
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LawyerAllActivity.this, "网络发生异常", Toast.LENGTH_LONG).show();
                            progressDialog.dismiss();
                        }
                    });
                }
            } catch (ClientProtocolException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(LawyerAllActivity.this, "发生错误", Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("tag", e.getMessage());
                e.printStackTrace();
            } catch (IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(LawyerAllActivity.this, "发生错误", Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("tag", e.getMessage());
                e.printStackTrace();
            } catch (JSONException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(LawyerAllActivity.this, "发生错误", Toast.LENGTH_LONG).show();
                    }
                });
                Log.i("tag", e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks whether the current user already has a question with the tapped lawyer, requesting page
     * 1 with 10 entries. A non-empty reply continues into GetUserName with the first question's
     * lawyer id and question id, which then opens a chat. A null or empty reply opens
     * BeginConsultActivity for mLawyer.
     */
    public class CheckQuestion implements Runnable {

        public UserBase mLawyer;

        public String UserId;

        @Override
        public void run() {
            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getPageQuestionList");

                httpPost.setHeader("Accept", "application/json");
                httpPost.addHeader("Range", "bytes=");
                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("cPage", 1);
                jsonObject.put("pSize", 10);
                // The filter joins MyApplication.UserId with the UserId of the activity's lawyer
                // field, not with the UserId member of this Runnable.
                jsonObject.put("Filter", "userId=" + MyApplication.UserId + " and lawyerId=" + lawyer.UserId);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());


                    // Question dates are parsed with the pattern yyyy-MM-dd HH:mm:ss. A date in
                    // another format makes fromJson throw, which lands in the final catch below.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

                    final List<Question> list = gson.fromJson(result, new TypeToken<List<Question>>() {
                    }.getType());

                    handler.post(new Runnable() {


                        @Override
                        public void run() {

                            try {

                                if (list != null && list.size() != 0) {

                                    // Only the first question in the reply is used.
                                    Question question = list.get(0);

                                    int lawyerid = question.LawyerId;


                                    GetUserName getUserName = new GetUserName();
                                    getUserName.userId = "" + lawyerid;
                                    getUserName.questionid = "" + question.Id;
                                    Thread t = new Thread(getUserName);

                                    // Shown here because the item click did not show it;
                                    // GetUserName dismisses it on each of its handled outcomes.
                                    progressDialog.show();

                                    t.start();
                                } else {
                                    progressDialog.dismiss();
                                    Intent intent = new Intent(LawyerAllActivity.this, BeginConsultActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("lawyer", mLawyer);
                                    intent.putExtras(bundle);
                                    intent.putExtra("lawyerusername", mLawyer.UserName);
                                    startActivity(intent);
                                }
                            } catch (Exception ex) {
                                // A failure while reading the question or starting the next step
                                // only dismisses the dialog and logs.
                                ex.printStackTrace();

                                progressDialog.dismiss();

                                Log.i("tag", ex.getMessage());
                            }
                        }
                    });
                } else {
                    // A non-OK status shows a toast and leaves the progress dialog as it is.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(LawyerAllActivity.this, "网络发生异常", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            } catch (ClientProtocolException e) {
                // Exceptions on the worker thread are only logged; nothing is shown to the user.
                e.printStackTrace();
                Log.i("tag", "MsgActive:GetQuestion" + e.getMessage());
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("tag", "MsgActive:GetQuestion" + e.getMessage());
            } catch (JSONException e) {
                e.printStackTrace();
                Log.i("tag", "MsgActive:GetQuestion" + e.getMessage());
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("tag", "MsgActive:GetQuestion" + e.getMessage());
            }
        }
    }

    /**
     * Fetches the base record for a scanned user id and opens BeginConsultActivity for it.
     * userBase is written on the worker thread before the UI Runnable that reads it is posted. A
     * non-OK status or a caught exception produces no visible result.
     */
    public class GetUserBase implements Runnable {
        public String userId;
        public UserBase userBase;

        @Override
        public void run() {


            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getUserBase");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("userId", userId);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    userBase = gson.fromJson(result, UserBase.class);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            Intent intent = new Intent(LawyerAllActivity.this, BeginConsultActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("lawyer", userBase);
                            intent.putExtras(bundle);
                            intent.putExtra("lawyerusername", userBase.UserName);
                            startActivity(intent);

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
     * Loads one page of lawyers for the current pageIndex, selArea and selGood and appends it to
     * the list. The initial load, load more and a confirmed search each start it on a new thread,
     * and it reads those shared fields when the request is built.
     */
    public class getLawyer implements Runnable {
        //加载失败：关闭进度框，提示用户，加载更多的页码退回
        private Runnable failed = new Runnable() {
            @Override
            public void run() {
                // A failed first page stays at 1, while a failed page 3 returns the counter to 2,
                // so the next load more asks for page 3 again.
                if (pageIndex > 1) {
                    pageIndex--;
                }
                progressDialog.dismiss();
                Toast.makeText(LawyerAllActivity.this, "网络发生错误", Toast.LENGTH_LONG).show();
            }
        };

        @Override
        public void run() {


            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getFilterLawyers");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("cPage", pageIndex);
                // This page size has to match the 10 used below to decide whether another page may
                // follow.
                jsonObject.put("pSize", 10);
                jsonObject.put("areaId", selArea);
                jsonObject.put("BegoodIds", selGood);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    final List<UserBase> list = gson.fromJson(result, new TypeToken<List<UserBase>>() {
                    }.getType());

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // A null or empty reply is treated as the end of the list; on a first
                            // page with no matches the same end-of-list toast appears.
                            if (list != null && list.size() != 0) {
                                lawyerAdapter.addItems(list);
                                lawyerAdapter.notifyDataSetChanged();

                                // The footer is removed before the check below so it is never
                                // added twice; loadMoreView is the only footer this list receives.
                                if (listLawyer.getFooterViewsCount() > 0) {
                                    listLawyer.removeFooterView(loadMoreView);
                                }

                                // A full page of 10 means more rows may follow, so the load-more
                                // footer is shown; a page of 7 means the end was reached and no
                                // footer is added. A final page of exactly 10 still shows it, and
                                // the next load then returns an empty list.
                                if (list.size() >= 10) {
                                    listLawyer.addFooterView(loadMoreView);
                                }

                                progressDialog.dismiss();
                            } else {
                                progressDialog.dismiss();
                                Toast.makeText(LawyerAllActivity.this, "已经到最后一页", Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    handler.post(failed);
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                handler.post(failed);
            } catch (IOException e) {
                e.printStackTrace();
                handler.post(failed);
            } catch (JSONException e) {
                e.printStackTrace();
                handler.post(failed);
            } catch (Exception e) {
                // Catches the remaining exceptions, including Gson parse errors, so they too close
                // the dialog and roll the page back.
                MyLog.i("tag","getlawyer"+e.getMessage());
                handler.post(failed);
            }
        }
    }

    /**
     * Loads the specialty list for spinnerGood with an empty JSON body and puts an 'all' entry
     * with Id 0 first, so the first choice carries the same Id as selGood's default.
     */
    public class getGood implements Runnable {
        @Override
        public void run() {

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getBeGoodList");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    final List<D_BeGood> list = gson.fromJson(result, new TypeToken<List<D_BeGood>>() {
                    }.getType());

                    D_BeGood d_beGood = new D_BeGood();
                    d_beGood.Id = 0;
                    d_beGood.BeGood = "全部";

                    //添加一个空值在前面
                    list.add(0, d_beGood);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            GoodAdapter adapter = new GoodAdapter(context, list);

                            spinnerGood.setAdapter(adapter);

                            // Either this or getArea's success closes the progress dialog opened
                            // by the find button.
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
     * Loads the children of upAreaId, the level-2 area just chosen, into spinnerArea3 with an
     * 'all' entry of Id 0 first. The request matches getArea1 and getArea; only the target spinner
     * differs.
     */
    public class getArea2 implements Runnable {
        @Override
        public void run() {

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getChildAreaList");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("upId", upAreaId);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    final List<D_Area> area2List = gson.fromJson(result, new TypeToken<List<D_Area>>() {
                    }.getType());

                    D_Area d_area = new D_Area();
                    d_area.Id = 0;
                    d_area.AreaName = "全部";

                    //添加一个空值在前面
                    area2List.add(0, d_area);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            AreaAdapter adapter = new AreaAdapter(context, area2List);

                            spinnerArea3.setAdapter(adapter);

                            // The level-2 listener does not show the dialog, so this dismiss only
                            // closes one that another load left open.
                            progressDialog.dismiss();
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
     * Loads the children of upAreaId, the top-level area just chosen, into spinnerArea2 with an
     * 'all' entry of Id 0 first. Choosing one of them then drives getArea2 through the level-2
     * listener.
     */
    public class getArea1 implements Runnable {
        @Override
        public void run() {

            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getChildAreaList");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("upId", upAreaId);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    final List<D_Area> area1List = gson.fromJson(result, new TypeToken<List<D_Area>>() {
                    }.getType());

                    D_Area d_area = new D_Area();
                    d_area.Id = 0;
                    d_area.AreaName = "全部";

                    //添加一个空值在前面
                    area1List.add(0, d_area);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            AreaAdapter adapter = new AreaAdapter(context, area1List);

                            spinnerArea2.setAdapter(adapter);

                            // The level-1 listener does not show the dialog, so this only closes
                            // one that another load left open.
                            progressDialog.dismiss();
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
     * Loads the top-level areas, requested with upId 0, into spinnerArea1 with an 'all' entry of
     * Id 0 first. When the spinner reports that first entry as selected, the level-1 listener sees
     * Id 0, clears the lower spinners and loads no children.
     */
    public class getArea implements Runnable {
        @Override
        public void run() {


            try {

                DefaultHttpClient httpClient = new DefaultHttpClient();

                HttpPost httpPost = new HttpPost(SERVICE_URI + "/getChildAreaList");

                httpPost.setHeader("Accept", "application/json");

                httpPost.addHeader("Content-Type", "application/json; charset=utf-8");

                JSONObject jsonObject = new JSONObject();

                jsonObject.put("upId", 0);

                StringEntity s = new StringEntity(jsonObject.toString(), "utf8");

                httpPost.setEntity(s);//设置参数到请求对象中


                HttpResponse httpResponse = httpClient.execute(httpPost);

                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(httpResponse.getEntity());
                    Gson gson = new Gson();
                    final List<D_Area> area0List = gson.fromJson(result, new TypeToken<List<D_Area>>() {
                    }.getType());

                    D_Area d_area = new D_Area();
                    d_area.Id = 0;
                    d_area.AreaName = "全部";

                    //添加一个空值在前面
                    area0List.add(0, d_area);

                    handler.post(new Runnable() {
                        @Override
                        public void run() {

                            // Built on the UI thread because the spinner may only be changed
                            // there.
                            AreaAdapter adapter = new AreaAdapter(context, area0List);
                            spinnerArea1.setAdapter(adapter);

                            progressDialog.dismiss();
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

}
