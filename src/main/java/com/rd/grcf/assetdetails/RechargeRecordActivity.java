/*
 * Shows the signed-in user's recharge records in a pull-to-refresh list that loads one page per
 * server request. Each request goes through the inherited request() call with this activity as
 * listener. Replies come back to doRequestSucessedStr, which parses the JSON and posts a numbered
 * message to the handler; the handler updates the list, renews the token or leaves for a login
 * screen. A list call and a token-refresh call share one callback, and the isrefrsh flag tells
 * their replies apart. The page counter and the static AppTool.islistmore flag carry paging state
 * between the pull listeners and the handler.
 */
package com.rd.grcf.assetdetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 充值记录
 */

public class RechargeRecordActivity extends CommonActivity implements ActivityListener,OnClickListener{
	private TextView title;
	private LinearLayout linearLayout_left;
	private String uid;
	private PullToRefreshListView recharge_list;
	/**
	 * Bound to rechargelist in initview; records from every loaded page build up in that one list.
	 */
	private RechargeRecordAdapter listAdapter = null;//将列表数据存入该适配器
	private int currentPage = 1;//当前页数
	private ArrayList<RechargeRecordBean> rechargelist = new ArrayList<RechargeRecordBean>();
	/**
	 * Hold the values from a successful token-refresh reply until handler case 4 saves them to the
	 * "sp_user" preferences.
	 */
	private String oauth_token ,refresh_token,expires_in,islock;
	private String isrefrsh = "no";
	private ArrayList<RechargeRecordBean> infos;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_rechargerecord);
		
		initview();
		startDataRequest();
	}
	/**
	 * 初始化控件
	 */
	public void initview(){
		// Clearing the shared flag makes the next successful reply take the full rebuild path in
		// handler case 1, not the pull-up path.
		AppTool.islistmore = "";
		
		title = (TextView)findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("充值记录");
		linearLayout_left = (LinearLayout)findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		
		recharge_list = (PullToRefreshListView)findViewById(R.id.recharge_list);
		recharge_list.setMode(Mode.BOTH);
		listAdapter = new RechargeRecordAdapter(this);
		listAdapter.setData(rechargelist);
		recharge_list.setAdapter(listAdapter);
		// initview also runs again from the handler after data arrives, so this ends any pull
		// indicator that is still showing.
		recharge_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();
		
		recharge_list.setOnRefreshListener(new OnRefreshListener2<ListView>(){

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("释放财运刷新");// 下拉刷新
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("财运刷新中...");// 正在刷新
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放财运刷新");// 释放后刷新
				
				// A pull-down throws away every loaded record and starts again from page 1.
				rechargelist.clear();
				AppTool.islistmore = "";
				currentPage =  1;
				startDataRequest();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("更多");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在获取数据...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("松开获取更多数据");
			
				// Marks the reply as a pull-up, so handler case 1 appends rows in place instead of
				// calling initview again; for example, page 2 becomes 3 before the request.
				AppTool.islistmore = "1";
				currentPage ++;
				startDataRequest();
			}
		});
	}
	/**
	 * Asks the server for a new access token using the stored refresh token. It is called from
	 * handler case 2 when a list reply has res_code "3".
	 */
	private void sendrefresh(){
		// Set before the request, so that doRequestSucessedStr treats the next reply as the token
		// reply.
		isrefrsh = "yes";
		// Reads through the application object, while startDataRequest reads the same "sp_user"
		// file through the activity.
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String refresh_token = sp.getString("refresh_token", "");
		dia = new GetDialog(); 
		progressDialog =dia.getLoginDialog(this,"正在获取数据...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		// The signature is built by APIModel from the same timestamp that is sent as "ts".
		String sign = apiModel.sortStringArray(ts);
		
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey); 
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		
		request(BaseParam.getRefresh_token(this), param, this);
	}
	
	
	/**
	 * Requests page currentPage, reading the token and uid from preferences each time. Its locals
	 * shadow the fields of the same names, so a refreshed token is used only after case 4 has
	 * saved it.
	 */
	private void startDataRequest() {
		SharedPreferences sp = getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String oauth_token = sp.getString("oauth_token", "");
		String uid = sp.getString("uid", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		 
		String page = Integer.toString(currentPage);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("oauth_token", oauth_token);
		param.addPar("uid", uid);
		param.addPar("page", page);
		request(BaseParam.getRechargeList(this), param, this);
	}
	@Override
	public void doRequestFailed(int stat) {
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
		
	} 
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
		
		
	}
	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// isrefrsh routes the shared callback: "yes" means this response answers sendrefresh(),
		// not the list request. It is set in sendrefresh() and cleared by its reply or failure.
		if (isrefrsh.equals("yes")) {
			isrefrsh = "no";
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {

					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");

					message.what = 4;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("0")) {

					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);

				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {
					JSONArray jsonArray = jsonObject
							.getJSONArray("recharge_list");
					// Each item is appended after the records already held; all eight fields are
					// read with getString, so a missing key throws JSONException. That exception
					// is only printed, and no handler message is sent.
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject jsonObject2 = jsonArray.getJSONObject(i);
						RechargeRecordBean rechargeRecordBean = new RechargeRecordBean();
						rechargeRecordBean.setAddtime(jsonObject2
								.getString("addtime"));
						rechargeRecordBean
								.setId(jsonObject2.getString("id"));
						rechargeRecordBean.setStatus(jsonObject2
								.getString("status"));
						rechargeRecordBean.setMoney(jsonObject2
								.getString("money"));
						rechargeRecordBean.setRemark(jsonObject2
								.getString("remark"));
						rechargeRecordBean.setTrade_no(jsonObject2
								.getString("trade_no"));
						rechargeRecordBean.setType(jsonObject2
								.getString("type"));
						rechargeRecordBean.setUser_id(jsonObject2
								.getString("user_id"));
						
						// Both branches append. With an empty list and three items, i=0 uses
						// add(0); the list then has one item, so i=1 and i=2 go to the else branch
						// with add(1) and add(2).
						if (rechargelist.size() == 0) {
							rechargelist.add(i, rechargeRecordBean);
						}else {
							rechargelist.add(rechargelist.size(),rechargeRecordBean);
						}
					}

					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = rechargelist;
					handler.sendMessage(msg);

				} else if (jsonObject.getString("res_code").equals("5")) {
					message.what = 6;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("3")) {

					message.what = 2;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("0")) {

					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);

				} else {
					message.what = 3;
					handler.sendMessage(message);

				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if (viewId == linearLayout_left.getId()) {
			RechargeRecordActivity.this.finish();
		}
	}
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// After a pull-up, only the list is handed to the adapter again; in every other
				// case initview builds a new adapter over the same rechargelist.
				if(AppTool.islistmore.equals("1")) {
					recharge_list.onRefreshComplete();
					listAdapter.setData(rechargelist);
					AppTool.islistmore = "";
				} else {
					initview();
				}
				break;
				
			case 2:
				sendrefresh();
				break;
			case 3:
				recharge_list.onRefreshComplete();
				// The page number is replaced by whatever AppTool.undoPullUp returns for it; cases
				// 5 and 7 do the same.
				currentPage = AppTool.undoPullUp(currentPage);
				// BaseParam.islock "yes" sends the user to the gesture lock screen, otherwise to
				// the login screen, both with "isback" set to "1".
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(RechargeRecordActivity.this, "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(RechargeRecordActivity.this,LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				} else {
					Toast.makeText(RechargeRecordActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(RechargeRecordActivity.this,LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				}	
				break;

			case 4:
				// Saves the refreshed tokens, marks the user as logged in and updates
				// UserStatic.uid. It then repeats the list request for the same currentPage.
				SharedPreferences sp1 = RechargeRecordActivity.this.getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
				Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid",uid);
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;
				editor1.commit();
				isrefrsh = "no";
				startDataRequest();	
				break;
			case 5:
				recharge_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
                 Toast.makeText(RechargeRecordActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
                 break;
			case 6:
				Toast.makeText(RechargeRecordActivity.this, "无更多数据", Toast.LENGTH_SHORT).show();
				// Rebinds the list to the records already held, which also ends the pull indicator
				// and clears islistmore.
				initview();
				break;
			case 7:
				recharge_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				// Case 7 carries the server's res_msg text in msg.obj, from either kind of reply.
				String errmsg	 =	(String) msg.obj;
				Toast.makeText(RechargeRecordActivity.this,errmsg , Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
