/*
 * Shows a pull-to-refresh list of items fetched page by page from the server, and opens a detail
 * screen for a tapped item only when the stored login flag is "ok". startDataRequest sends a
 * signed request for currentPage, and doRequestSucessedStr or doRequestFailed turns the reply into
 * a numbered Message for handler, which updates the list on the main thread. All pages are
 * collected in homepagelist, and islistresfsh tells handler whether the pending request was a
 * pull-up ("1") or a first load or pull-down (""). On create it may open the gesture lock screen,
 * and Back must be pressed twice to exit.
 */
package com.rd.grcf.homepage;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class HomePageActivity extends CommonActivity implements
        ActivityListener, View.OnClickListener {
    /**
     * Kept so the anonymous listeners below can start activities with the activity as their
     * context.
     */
    private Context context = this;

    private PullToRefreshListView homepage_list;
    private HomePageAdapter listAdapter;
    /**
     * One-based page number sent as "page": reset to 1 by pull-down, raised by pull-up, and
     * lowered again when a pull-up request fails.
     */
    private int currentPage = 1;
    private LinearLayout linearLayout_left;

    private String islogin;
    private String errmsg;
    private ArrayList<HomePageBean> infos;
    private GetDialog dia;
    private TextView title;
    private CustomProgressDialog progressDialog = null;
    private ArrayList<HomePageBean> homepagelist = new ArrayList<HomePageBean>();
    /**
     * "1" while the last request came from a pull-up, "" for the first load or a pull-down;
     * handler reads it to choose between updating the adapter and rebuilding the view.
     */
    private String islistresfsh = "";
    private String islock;
    private String iskill;
    private String isrestartlock;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_homepage);
        getAndroiodScreenProperty(); // 获取手机分辨率
        initview();

        // The first page is requested before the lock screen starts, so the list can load behind
        // it.
        startDataRequest();// 首页列表

        // 首页手势锁开关
        SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // The empty default means a missing key never opens the lock screen; only the exact string
        // "yes" does.
        this.islock = sp.getString("islock", "");
        if (islock.equals("yes")) {
            Intent intent = new Intent();
            intent.setClass(this, LockActivity.class);
            intent.putExtra("isback", "1");// 是否返回
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    // 获取手机分辨率
    public void getAndroiodScreenProperty() {
        WindowManager wm = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = wm.getDefaultDisplay();
        display.getMetrics(dm);

        int screenWidth = dm.widthPixels; // 获取分辨率宽度
        int screenHeight = dm.heightPixels;

        UserStatic.screenWidth = screenWidth;

        float density = dm.density; // 屏幕密度（0.75 / 1.0 / 1.5）

        UserStatic.density = density;

        int densityDpi = dm.densityDpi; // 屏幕密度dpi（120 / 160 / 240）

        homepagelist = new ArrayList<HomePageBean>();

    }

    /**
     * Builds the title, list, adapter and listeners; handler calls it again after a first load, a
     * pull-down or a "no more data" reply, so each time a new adapter is made from the current
     * homepagelist and the listeners are set again.
     */
    public void initview() {
        // Cleared so the next successful reply rebuilds the view unless a pull-up sets it to "1"
        // again.
        islistresfsh = "";

        title = (TextView) findViewById(R.id.layout_title).findViewById(
                R.id.mytitle_name);
        title.setText("示例理财");

        linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
                .findViewById(R.id.linearLayout_left);
        linearLayout_left.setOnClickListener(this);
        linearLayout_left.setVisibility(View.GONE);

        homepage_list = (PullToRefreshListView) findViewById(R.id.homepage_list);
        // BOTH lets a pull-down reload page 1 and a pull-up fetch the next page.
        homepage_list.setMode(PullToRefreshBase.Mode.BOTH);// 可上拉刷新可下拉加载

        listAdapter = new HomePageAdapter(this);
        // The adapter keeps its own copy, so later changes to homepagelist show only after another
        // setData call or a new adapter.
        listAdapter.setData(homepagelist);

        homepage_list.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        // Ends any refresh indicator still showing when the view is rebuilt after a reply.
        homepage_list.onRefreshComplete();

        homepage_list
                .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        SharedPreferences sp = MyApplication.getInstance()

                                .getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                        // Read on every tap, so a login made elsewhere takes effect without
                        // reloading the list.
                        islogin = sp.getString("islogin", "");
                        AppTool.Log("islogin=================" + islogin);
                        // 判断是否登录
                        if (islogin.equals("ok")) {
                            Intent intent = new Intent();
                            // 列表带有下拉头部，位置需减一
                            // The adapter holds the rows shown, also while a reload has emptied
                            // homepagelist.
                            intent.putExtra("id", ((HomePageBean) listAdapter.getItem(position - 1))
                                    .getId());
                            intent.setClass(context,
                                    ProjectDetailsActivity.class);
                            startActivity(intent);
                        } else {
                            showoutLoginDialog();// 登录提示弹窗
                        }
                    }
                });

        // 刷新
        homepage_list
                .setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

                    @Override
                    public void onPullDownToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 下拉
                        refreshView.getLoadingLayoutProxy().setPullLabel(
                                "释放财运刷新");
                        refreshView.getLoadingLayoutProxy().setRefreshingLabel(
                                "财运刷新中...");
                        refreshView.getLoadingLayoutProxy().setReleaseLabel(
                                "释放财运刷新");

                        // Emptied so the reloaded page 1 replaces the old items instead of being
                        // appended; the adapter keeps showing its copy until the reply arrives.
                        homepagelist.clear();
                        islistresfsh = "";

                        currentPage = 1;
                        startDataRequest(); // 数据请求

                    }

                    @Override
                    public void onPullUpToRefresh(
                            PullToRefreshBase<ListView> refreshView) {
                        // 上拉
                        refreshView.getLoadingLayoutProxy()
                                .setPullLabel("更多");
                        refreshView.getLoadingLayoutProxy().setRefreshingLabel(
                                "正在获取数据...");
                        refreshView.getLoadingLayoutProxy().setReleaseLabel(
                                "松开获取更多数据");

                        // For example, with two pages loaded this asks for page 3; if that request
                        // fails, handler sets it back to 2 so the next pull-up asks for page 3
                        // again.
                        currentPage += 1;
                        islistresfsh = "1";
                        // 数据请求
                        startDataRequest();

                    }
                });

    }

    /**
     * Held in a field so the button listeners can dismiss the same dialog they belong to.
     */
    Dialog dialog;

    private void showoutLoginDialog() {
        dialog = new Dialog(this, R.style.dialog_theme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(R.layout.dialog_islogin);
        Button bt_sure = (Button) dialog.findViewById(R.id.bt_sure);
        Button bt_cancle = (Button) dialog.findViewById(R.id.bt_cancle);

        TextView tx_logintx = (TextView) dialog.findViewById(R.id.tx_logintx);
        tx_logintx.setText("登录后方可查看详情，去登录");

        // Only the two buttons close the dialog.
        dialog.setCanceledOnTouchOutside(false);

        bt_sure.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent();
                intent.setClass(context, LoginActivity.class);
                intent.putExtra("isback", "1");// 是否返回
                startActivity(intent);

            }
        });
        bt_cancle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Static, so it is shared by every instance: set by the first Back press and cleared by a
     * timer after 2000 ms.
     */
    private static Boolean isExit1 = false;

    // 首页数据请求

    private void startDataRequest() {
        // The same ts string is both sent as "ts" and used to derive "signa", so the two must
        // always come from one value.
        String ts = Long.toString(System.currentTimeMillis());

        APIModel apimodel = new APIModel();
        String sign = apimodel.sortStringArray(ts);

        String page = Integer.toString(currentPage);

        CallBackPARAMDetail parmDetail = CallBackPARAMDetail
                .createCommonAction("grcf");
        parmDetail.addPar("appkey", APIModel.appkey);
        parmDetail.addPar("signa", sign);
        parmDetail.addPar("ts", ts);
        parmDetail.addPar("page", page);

        request(BaseParam.getHomepage(this), // actionName
                parmDetail, this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            default:
                break;
        }

    }

    /**
     * Message codes are 1 for list loaded, 2 for server error text in obj, 3 for request failed
     * (or a reply that cannot be read), and 4 for no more data (res_code "5").
     */
    private Handler handler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that creates the activity, so
        // these UI updates run there even when the replies are delivered elsewhere.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // 刷新
                    if (islistresfsh.equals("1")) {
                        // A pull-up gives the adapter a fresh copy of homepagelist, which now
                        // holds every page loaded so far, and then ends the pull indicator.
                        listAdapter.setData(homepagelist);
                        homepage_list.onRefreshComplete();
                    } else {
                        // A first load or a pull-down rebuilds the view, which also resets
                        // islistresfsh.
                        initview();
                    }
                    break;
                case 2:
                    errmsg = (String) msg.obj;
                    Toast.makeText(HomePageActivity.this, errmsg,
                            Toast.LENGTH_SHORT).show();
                    // A failed pull ends its indicator, and a failed pull-up is asked for again
                    // on the next pull-up.
                    homepage_list.onRefreshComplete();
                    if (islistresfsh.equals("1")) {
                        currentPage -= 1;
                    }
                    break;
                case 3:
                    Toast.makeText(HomePageActivity.this, "请求失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                    homepage_list.onRefreshComplete();
                    if (islistresfsh.equals("1")) {
                        currentPage -= 1;
                    }
                    break;
                case 4:
                    Toast.makeText(HomePageActivity.this, "已无更多数据",
                            Toast.LENGTH_SHORT).show();
                    // Rebuilding the view ends the pull indicator and keeps the items already
                    // loaded on screen.
                    initview();
                    break;
            }
        }
    };

    @Override
    public void doRequestFailed(int errorCode) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Message message = Message.obtain();
        message.what = 3;
        handler.sendMessage(message);
    }

    @Override
    public void doRequestSucessed(String actiontype, List<Object> values) {

    }

    /**
     * Reply code "1" appends the items to homepagelist, "5" means no more data, and any other code
     * passes res_msg on as an error; a JSONException, including a missing key, becomes message 3,
     * and items parsed before it stay in homepagelist.
     */
    @Override
    public void doRequestSucessedStr(String actiontype, String result) {
        AppTool.Log(result);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject json = new JSONObject(result);
            Message message = Message.obtain();
            if (json.getString("res_code").equals("1")) {
                JSONArray list = json.getJSONArray("information_list");
                // Each field is read with getString, so a single missing key stops the whole loop.
                for (int i = 0; i < list.length(); i++) {
                    JSONObject jsonData = list.getJSONObject(i);
                    HomePageBean info = new HomePageBean();
                    info.setAccount(jsonData.getString("account"));
                    info.setAlready_flow(jsonData.getString("already_flow"));
                    info.setApr(jsonData.getString("apr"));
                    info.setAward(jsonData.getString("award"));
                    info.setAward_account(jsonData.getString("award_account"));
                    info.setBiao_type(jsonData.getString("biao_type"));
                    info.setCredit_jifen(jsonData.getString("credit_jifen"));
                    info.setCredit_pic(jsonData.getString("credit_pic"));
                    info.setId(jsonData.getString("id"));
                    info.setInvest_type(jsonData.getString("invest_type"));
                    info.setIs_mb(jsonData.getString("is_mb"));
                    info.setIsday(jsonData.getString("isday"));
                    info.setLave_time(jsonData.getString("lave_time"));
                    info.setScale(jsonData.getString("scale"));
                    info.setStatus(jsonData.getString("status"));
                    info.setTime_limit(jsonData.getString("time_limit"));
                    info.setTime_limit_day(jsonData
                            .getString("time_limit_day"));
                    info.setTitle(jsonData.getString("title"));
                    info.setUsername(jsonData.getString("username"));
                    info.setVerify_time(jsonData.getString("verify_time"));

                    // Both branches append: the list can be empty only before the first add in
                    // this loop, when i is 0, so add(i, info) inserts at index 0, which is also
                    // its size.
                    if (homepagelist.size() == 0) {
                        homepagelist.add(i, info);
                    } else {
                        homepagelist.add(homepagelist.size(), info);
                    }
                }
                Message msg = Message.obtain();
                msg.what = 1;
                // handler reads homepagelist through the field, not through obj.
                msg.obj = homepagelist;
                handler.sendMessage(msg);
            } else if (json.getString("res_code").equals("5")) {
                Message msg = Message.obtain();
                msg.what = 4;
                handler.sendMessage(msg);
            } else {
                // A reply without res_msg throws here and is reported as message 3.
                String msg = json.getString("res_msg");

                message.obj = msg;
                message.what = 2;
                handler.sendMessage(message);
            }
        } catch (JSONException e) {

            e.printStackTrace();
            Message message = Message.obtain();
            message.what = 3;
            handler.sendMessage(message);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
        }
        return false;
    }

    /**
     * Exits only on a second Back press within two seconds: a press at 0 s shows the toast,
     * another at 1.5 s finishes the activity and ends the process, while one at 2.5 s just shows
     * the toast again.
     */
    private void exitBy2Click() {
        Timer tExit = null;
        if (isExit1 == false) {
            isExit1 = true; // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit1 = false; // 取消退出
                }
            }, 2000); // 如果2秒钟内没有按下返回键，则取消

        } else {
            finish();
            System.exit(0);
        }
    }

}
