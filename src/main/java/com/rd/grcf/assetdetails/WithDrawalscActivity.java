/*
 * Shows the user's paged list of withdrawal records in a pull-to-refresh list. initview wires the
 * list and its adapter, and startDataRequest posts a signed page request through the inherited
 * request method. Replies come back through the ActivityListener callbacks, which parse them and
 * post a numbered message to the handler so list and UI work runs there. The isrefrsh flag tells
 * the callback whether a reply belongs to a token refresh or a list page. An expired-token code
 * triggers sendrefresh; a successful refresh stores the new tokens and repeats the page request.
 */
package com.rd.grcf.assetdetails;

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

public class WithDrawalscActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	/**
	 * Declared but never assigned or read here; rows live in withdrawalsc.
	 */
	private ArrayList<WithDrawalscBean> infos;
	private PullToRefreshListView withdrawals_list;
	private WithDrawalscAdapter listAdapter;
	/**
	 * One-based page number sent with each list request; pull-down resets it to 1 and pull-up
	 * increments it.
	 */
	private int currentPage = 1;
	/**
	 * Rows gathered across all loaded pages; pull-down clears it and each successful page appends
	 * to it.
	 */
	private ArrayList<WithDrawalscBean> withdrawalsc = new ArrayList<WithDrawalscBean>();
	private TextView title;
	private LinearLayout linearLayout_left;
	private GetDialog dia;
	/**
	 * Tokens and uid from the latest refresh reply, held until message 4 saves them.
	 */
	private String oauth_token, refresh_token, expires_in, uid;
	/**
	 * "yes" only while a token refresh is in flight, so doRequestSucessedStr parses the next reply
	 * as refresh data rather than a cash list.
	 */
	private String isrefrsh = "no";
	private CustomProgressDialog progressDialog = null;

	/**
	 * Created on the main thread during construction, so handleMessage runs there and may touch
	 * views and show toasts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 page loaded, 2 token expired, 3 login needed, 4 refresh succeeded,
			// 5 network failure, 6 no more data, 7 server error text in obj.
			switch (msg.what) {
				case 1:
					// After a pull-up load the existing adapter just gets a fresh copy of the
					// rows; otherwise initview rebuilds the adapter over the whole list.
					if (AppTool.islistmore.equals("1")) {
						withdrawals_list.onRefreshComplete();
						listAdapter.setData(withdrawalsc);
						AppTool.islistmore = "";
					} else {
						initview();
					}
					break;
				case 2:
					sendrefresh();
					break;
				case 3:
					withdrawals_list.onRefreshComplete();
					// Cases 3, 5 and 7 let AppTool.undoPullUp recompute the page, so a failed
					// load-more can be retried without skipping a page.
					currentPage = AppTool.undoPullUp(currentPage);
					// Gesture-lock users are sent to LockActivity, all others to LoginActivity;
					// both get "isback" set to "1".
					if (BaseParam.islock.equals("yes")) {
						Toast.makeText(
								WithDrawalscActivity.this,
								"登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(WithDrawalscActivity.this,
								LockActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					} else {
						Toast.makeText(
								WithDrawalscActivity.this,
								"登录失效，请重新登录", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(WithDrawalscActivity.this,
								LoginActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					}
					break;
				case 4:
					// The tokens are committed synchronously before startDataRequest, because that
					// method reads oauth_token and uid back from these same preferences.
					SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("oauth_token", oauth_token);
					editor.putString("refresh_token", refresh_token);
					editor.putString("expires_in", expires_in);
					editor.putString("uid", uid);
					editor.putString("islogin", "ok");
					UserStatic.uid = uid;
					editor.commit();
					// Clearing the flag makes the retried request's reply parse as a cash list.
					isrefrsh = "no";
					startDataRequest();
					break;
				case 5:
					withdrawals_list.onRefreshComplete();
					currentPage = AppTool.undoPullUp(currentPage);
					Toast.makeText(
							WithDrawalscActivity.this,
							"请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				case 6:
					Toast.makeText(
							WithDrawalscActivity.this,
							"无更多数据", Toast.LENGTH_SHORT).show();
					// Rebuilding the view also resets AppTool.islistmore and completes the pull
					// animation.
					initview();
					break;
				case 7:
					withdrawals_list.onRefreshComplete();
					currentPage = AppTool.undoPullUp(currentPage);
					String errmsg = (String)msg.obj;
					Toast.makeText(
							WithDrawalscActivity.this,
							errmsg, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_withdrawals);
		initview();
		startDataRequest();
	}

	public void initview() {
		// Clearing the flag first means the next page reply is handled as a full reload unless a
		// pull-up sets it again.
		AppTool.islistmore = "";
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("提现记录");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		withdrawals_list = (PullToRefreshListView) findViewById(R.id.withdrawals_list);
		// BOTH enables pull-down for reload and pull-up for the next page.
		withdrawals_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new WithDrawalscAdapter(WithDrawalscActivity.this);
		listAdapter.setData(withdrawalsc);
		withdrawals_list.setAdapter(listAdapter);
		withdrawals_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();
		withdrawals_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 下拉刷新操作
						refreshView.getLoadingLayoutProxy().setPullLabel(
								"释放财运刷新");
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"财运刷新中...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"释放财运刷新");
						// Pull-down discards all loaded rows and restarts from page 1 before
						// requesting.
						withdrawalsc.clear();
						AppTool.islistmore = "";
						currentPage = 1;
						startDataRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 上拉加载更多
						refreshView.getLoadingLayoutProxy().setPullLabel("更多");
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"正在获取数据...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"松开获取更多数据");
						// The flag makes handler case 1 update the adapter in place instead of
						// rebuilding the view.
						AppTool.islistmore = "1";
						currentPage++;
						startDataRequest();
					}
				});
	}

	/**
	 * Asks the server for new tokens using the stored refresh_token, showing a progress dialog
	 * that either callback dismisses.
	 */
	private void sendrefresh() {
		isrefrsh = "yes";
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		String refresh_token = sp.getString("refresh_token", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(WithDrawalscActivity.this,
				"正在获取数据...");
		progressDialog.show();
		// The millisecond timestamp is both sent as ts and used to derive the signa value, so the
		// two must come from the same string.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(WithDrawalscActivity.this),
				param, this);

	}

	/**
	 * Requests page currentPage of the withdrawal list with the stored oauth_token and uid; an
	 * empty string is sent when a value is missing.
	 */
	private void startDataRequest() {
		SharedPreferences preferences = getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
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
		request(BaseParam.getCashlist(WithDrawalscActivity.this),
				param, this);
	}

	@Override
	public void onClick(View v) {
		final int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
	}

	@Override
	public void doRequestFailed(final int errortype) {
		// Resetting the flag keeps a later list reply from being parsed as a refresh reply after a
		// failed refresh.
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		final Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(final String actiontype, final List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(final String actiontype, final String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (isrefrsh.equals("yes")) {
			isrefrsh = "no";
			try {
				JSONObject jsonObject = new JSONObject(result);
				final Message message = Message.obtain();
				// Refresh reply codes: 1 carries new tokens, 0 carries a message, anything else
				// forces a new login.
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
			} catch (final JSONException e) {
				e.printStackTrace();
			}

		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				final Message message = Message.obtain();
				// List reply codes: 1 carries cash_list, 5 means no more data, 3 means the token
				// expired, 0 carries a message, anything else forces a new login.
				if (jsonObject.getString("res_code").equals("1")) {
					JSONArray info = jsonObject.getJSONArray("cash_list");
					for (int j = 0; j < info.length(); j++) {
						JSONObject jsonInfos = info.getJSONObject(j);
						WithDrawalscBean withdrawalscbean = new WithDrawalscBean();
						withdrawalscbean.setAddtime(jsonInfos
								.getString("addtime"));
						withdrawalscbean
								.setAccount(jsonInfos.getString("account"));
						withdrawalscbean.setStatus(jsonInfos
								.getString("status"));
						withdrawalscbean.setBank_name(jsonInfos
								.getString("bank_name"));
						withdrawalscbean.setCredited(jsonInfos
								.getString("credited"));
						withdrawalscbean.setFee(jsonInfos.getString("fee"));
						withdrawalscbean.setTotal(jsonInfos.getString("total"));
						// Both branches append: with an empty list the first row goes at index 0
						// and later rows at the current size, so a page of 3 rows on 10 existing
						// rows fills indexes 10 to 12.
						if (withdrawalsc.size() == 0) {
							withdrawalsc.add(j, withdrawalscbean);
						} else {
							withdrawalsc.add(withdrawalsc.size(),
									withdrawalscbean);
						}
					}
					final Message msg = Message.obtain();
					msg.what = 1;
					// The handler reads withdrawalsc directly; obj is not read.
					msg.obj = withdrawalsc;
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
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
