/*
 * Shows the user's fund records as a paged pull-to-refresh list. Pull-down resets to page 1 and
 * pull-up asks for the next page; startDataRequest signs the request and sends it with credentials
 * read from sp_user. Every server reply comes back through doRequestSucessedStr, which turns it
 * into a numeric message for the handler, and the handler updates the UI on the main thread. An
 * expired-token reply sets isrefrsh and calls sendrefresh. The next reply is then read as new
 * tokens, saved to sp_user, and the list request is sent again. A failed refresh leads to the
 * gesture-lock or login screen.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资金记录
 * 
 */
public class FundRecordActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	private GetDialog dia;
	private TextView title;// 标题
	private LinearLayout linearLayout_left; // 左上角按钮
	private PullToRefreshListView fundrecord_list;// 资金记录列表
	private FundRecordAdapter listAdapter;
	private ArrayList<FundRecordBean> infos;
	private String uid;
	private String oauth_token;
	private String refresh_token;// 刷新token
	private String expires_in;// token过期时间
	/**
	 * Page number sent to the server: pull-down sets it back to 1 and pull-up adds one before the
	 * request, so pages 1, 2, 3 go out in order.
	 */
	private int currentPage = 1;
	/**
	 * Records from every page loaded so far, in arrival order; the adapter only shows a copy of
	 * it, taken whenever setData is called.
	 */
	private ArrayList<FundRecordBean> fundrecordlist = new ArrayList<FundRecordBean>();
	/**
	 * Holds "yes" only from sendrefresh until the next reply or failure, and tells
	 * doRequestSucessedStr to read that reply as a token refresh instead of as records.
	 */
	private String isrefrsh = "no";
	private CustomProgressDialog progressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.act_fundrecord);
		initview();
		startDataRequest();

	}

	// 初始化组件
	public void initview() {
		// AppTool.islistmore is a shared flag: "1" marks a pull-up load, so handler case 1 only
		// rebinds the adapter; any other value makes the handler call initview again.
		AppTool.islistmore = "";
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("资金记录");
		linearLayout_left = (LinearLayout) this
				.findViewById(R.id.layout_title).findViewById(
						R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		fundrecord_list = (PullToRefreshListView) findViewById(R.id.fundrecord_list);
		fundrecord_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new FundRecordAdapter(this);
		// The adapter clones the list in setData, so records appended to fundrecordlist later only
		// appear after another setData or initview.
		listAdapter.setData(fundrecordlist);
		listAdapter.notifyDataSetChanged();
		fundrecord_list.setAdapter(listAdapter);
		// initview is re-run by the handler after loads, so this also ends a pull-down indicator
		// that is still spinning.
		fundrecord_list.onRefreshComplete();

		// 下拉刷新、上拉加载更多
		fundrecord_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy().setPullLabel(
								"释放财运刷新");// 下拉
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"财运刷新中...");// 正在刷新
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"释放财运刷新");// 释放
						AppTool.islistmore = "";
						// Emptying the list matters for the parser, whose first-page branch checks
						// for size 0.
						fundrecordlist.clear();
						fundrecordlist = new ArrayList<FundRecordBean>();
						currentPage = 1;
						startDataRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy().setPullLabel("更多");// 下拉
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"正在获取数据...");// 正在刷新
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"松开获取更多数据");// 释放
						// Marks this as a pull-up so case 1 of the handler rebinds the adapter
						// instead of rebuilding the view.
						AppTool.islistmore = "1";
						currentPage++;
						startDataRequest();
					}
				});
	}

	/**
	 * Created with the activity on the main thread, so network callbacks post here to touch views.
	 * Codes: 1 records parsed, 2 token expired, 3 send to login, 4 tokens refreshed, 5 request
	 * failed, 6 no data, 8 server error text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A pull-up only rebinds the adapter to the longer list; a first load or pull-down
				// runs initview, which builds a new adapter from fundrecordlist and resets
				// islistmore.
				if (AppTool.islistmore.equals("1")) {
					fundrecord_list.onRefreshComplete();
					listAdapter.setData(fundrecordlist);
					AppTool.islistmore = "";
				} else {
					initview();
				}
				break;
			case 2:// 刷新token
				sendrefresh();
				break;
			case 3:// 未登陆重定向
				fundrecord_list.onRefreshComplete();
				// When BaseParam.islock is "yes" the user goes to the gesture lock screen,
				// otherwise to the login screen; both get "isback" = "1".
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(FundRecordActivity.this, "登录失效，请输入手势密码",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(FundRecordActivity.this, LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				} else {
					Toast.makeText(FundRecordActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(FundRecordActivity.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				}

				break;
			// 重新登陆成功回调
			case 4:
				// Saves the tokens that doRequestSucessedStr stored in fields. commit runs before
				// startDataRequest, which reads oauth_token and uid from these same preferences,
				// so the retried request carries the new values.
				SharedPreferences sp1 = FundRecordActivity.this
						.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;

				editor1.commit();
				// Cleared before the retry so its reply is parsed as records, not as tokens.
				isrefrsh = "no";
				startDataRequest();
				break;
			case 5:
				fundrecord_list.onRefreshComplete();
				// A failed pull-up gives back its page, so the next pull-up asks for it again.
				currentPage = AppTool.undoPullUp(currentPage);
				Toast.makeText(FundRecordActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			// 无数据
			case 6:
				// Sent when res_code is "5"; initview still runs so the list is rebound and the
				// indicator stops.
				Toast.makeText(FundRecordActivity.this, "无相关数据",
						Toast.LENGTH_SHORT).show();
				initview();
				break;
			case 7:
				fundrecord_list.onRefreshComplete();
				initview();
				break;
			case 8:
				fundrecord_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				// msg.obj carries the server's res_msg text from a res_code "0" reply.
				String errmsg = (String) msg.obj;
				Toast.makeText(FundRecordActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			}
		}

	};

	// 发送刷新
	private void sendrefresh() {
		// Set before the request goes out so the reply reaches the token branch of
		// doRequestSucessedStr.
		isrefrsh = "yes";
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		// This local refresh token, read from preferences, hides the field of the same name; the
		// field is only filled from the refresh reply.
		String refresh_token = sp.getString("refresh_token", "");
		dia = new GetDialog();
		// The dialog is dismissed by both doRequestFailed and doRequestSucessedStr, whichever
		// runs.
		progressDialog = dia.getLoginDialog(this, "正在获取数据...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(FundRecordActivity.this), param, this);
	}

	// 资金记录列表数据请求
	private void startDataRequest() {
		// Credentials are read fresh on each call, so a request sent after case 4 uses the
		// refreshed token.
		SharedPreferences sp = this.getSharedPreferences("sp_user",
				Context.MODE_PRIVATE);
		String oauth_token = sp.getString("oauth_token", "");
		String uid = sp.getString("uid", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String page = Integer.toString(currentPage);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("oauth_token", oauth_token);
		param.addPar("uid", uid);
		param.addPar("page", page);
		request(BaseParam.getFundRecord(this), param, this);
	}

	// 点击事件
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// 退出当前页面
		if (vid == this.linearLayout_left.getId()) {
			finish();
		}
	}

	// 请求失败
	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Resets the flag so a failed token refresh does not make the next list reply be parsed as
		// tokens.
		isrefrsh = "no";
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype,
			List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {

		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Token refresh replies and record replies share this callback; only the flag tells them
		// apart.
		if (isrefrsh.equals("yes")) {
			isrefrsh = "no";
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// res_code "1" fills the token fields and case 4 saves them; any other code is
				// treated as a lost login (case 3).
				if (jsonObject.getString("res_code").equals("1")) {
					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			// 获取资金记录JSON数据
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {
					JSONArray array = jsonObject.getJSONArray("cashlog_list");
					for (int i = 0; i < array.length(); i++) {
						JSONObject jsonObject2 = array.getJSONObject(i);
						FundRecordBean info = new FundRecordBean();
						info.setAddtime(jsonObject2.getString("addtime"));// 时间
						info.setType(jsonObject2.getString("type"));// 概要
						info.setMoney(jsonObject2.getString("money"));// 实扣
						// 第一次数据请求添加数据
						if (fundrecordlist.size() == 0) {
							fundrecordlist.add(i, info);
						} else {
							// 再次加载往后添加数据
							fundrecordlist.add(fundrecordlist.size(), info);
						}
					}
					// Case 1 of the handler reads fundrecordlist itself, not msg.obj.
					Message msg = Message.obtain();
					msg.what = 1;
					msg.obj = fundrecordlist;
					handler.sendMessage(msg);
				} else if (jsonObject.getString("res_code").equals("5")) {
					message.what = 6;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 8;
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
}
