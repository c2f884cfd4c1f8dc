/*
 * Asks for the password of a listing, has the server check it, and on success passes the listing's
 * values on to BidNowActivity. The confirm button sends the check with the stored oauth_token.
 * Each reply reaches doRequestSucessedStr, which turns it into a numbered message for handler, so
 * all screen changes run on the thread that built the handler. The isrefrsh flag tells which
 * request a reply belongs to. A res_code 3 answer refreshes the token, saves it and sends the
 * check again, while a failed refresh leads to the lock or login screen.
 */
package com.rd.grcf.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Title: InputTargetActivity 
 * Description: 输入定向标密码页面
 */

public class InputTargetActivity extends CommonActivity implements
		ActivityListener, OnClickListener {

	private Context context;
	private LinearLayout linearLayout_left;
	private TextView title;
	private EditText edit_repassword;
	private Button btn_ok;
	/**
	 * Keeps the trimmed text that was sent, so the same value is passed on to BidNowActivity once
	 * the server accepts it.
	 */
	private String pwd;
	private String other;
	private String lowest_account;
	private String id;
	private String biao_type;
	private String min_flow_money;
	private String lave_flow;
	private Intent intent;
	/**
	 * These are filled from a successful refresh reply and written to sp_user by handler case 4.
	 * The password check itself reads its token from sp_user, not from these fields.
	 */
	private String oauth_token;
	private String refresh_token;
	private String expires_in;
	private String uid;
	private String errmsg;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Routing flag read by doRequestSucessedStr: yes means the next reply answers the token
	 * refresh, and no means it answers the password check.
	 */
	private String isrefrsh = "no";
	private GetDialog dia;
	private String card_id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_inputtarget);
		context = InputTargetActivity.this;
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		other = intent.getStringExtra("other");
		lowest_account = intent.getStringExtra("lowest_account");
		biao_type = intent.getStringExtra("biao_type");
		min_flow_money = intent.getStringExtra("min_flow_money");
		lave_flow = intent.getStringExtra("lave_flow");
		initview();
	}

	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("立刻投标");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
	}

	/**
	 * 刷新token
	 */
	private void sendrefresh() {
		// Set before the request goes out so its reply is read as a refresh result. Handler case 4
		// and doRequestFailed set it back to no.
		isrefrsh = "yes";
		SharedPreferences sp = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		// Reads the refresh token from the same sp_user file that handler case 4 writes. If none
		// is stored, the empty string is sent.
		String refresh_token = sp.getString("refresh_token", "");
		// 计算时间戳和签名
		String ts = Long.toString(System.currentTimeMillis());
		// The timestamp is sent as ts and is also the input for signa, so both must come from the
		// same value. A new one is taken for each request.
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail params = CallBackPARAMDetail
				.createCommonAction("grcf");
		params.addPar("appkey", APIModel.appkey);
		params.addPar("signa", sign);
		params.addPar("ts", ts);
		params.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(this), params, this);
	}

	/**
	 * 输入定向标密码请求数据方法
	 */
	private void sendrequset() {
		// Tests the raw length before trimming. An empty box only shows a prompt and sends
		// nothing.
		if (edit_repassword.length() == 0) {
			Toast.makeText(InputTargetActivity.this, "请输入定向标密码", Toast.LENGTH_SHORT).show();
		} else {
			pwd = edit_repassword.getText().toString().trim();
			SharedPreferences preferences = MyApplication.getInstance()
					.getSharedPreferences("sp_user", InputTargetActivity.this.MODE_PRIVATE);
			// The token and uid are read from sp_user on every call, which is how the retry after
			// a refresh picks up the newly saved token.
			String oauth_token = preferences.getString("oauth_token", "");
			String uid = preferences.getString("uid", "");
			// With no stored token the user is sent to LoginActivity with isback 1, and this
			// screen is not finished.
			if (oauth_token.equals("") || oauth_token.equals(null)) {
				Toast.makeText(InputTargetActivity.this, "请先登录", Toast.LENGTH_SHORT).show();
				Intent intent = new Intent();
				intent.setClass(InputTargetActivity.this, LoginActivity.class);
				intent.putExtra("isback", "1");
				startActivity(intent);
			} else {
				// 计算时间戳和签名
				String ts = Long.toString(System.currentTimeMillis());
				APIModel apiModel = new APIModel();
				String sign = apiModel.sortStringArray(ts);
				dia = new GetDialog();
				progressDialog = dia.getLoginDialog(InputTargetActivity.this,"正在提交...");

				progressDialog.show();
				// 校验定向标密码
				CallBackPARAMDetail params = CallBackPARAMDetail
						.createCommonAction("grcf");
				params.addPar("appkey", APIModel.appkey);
				params.addPar("signa", sign);
				params.addPar("ts", ts);
				params.addPar("oauth_token", oauth_token);
				params.addPar("uid", uid);
				params.addPar("id", id);
				params.addPar("pwd", pwd);
				request(BaseParam.getVerifyPwd(this), params, this);
			}
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == linearLayout_left.getId()) {
			InputTargetActivity.this.finish();
		}
		if (id == btn_ok.getId()) {
			sendrequset();
		}
	}

	@Override
	public void doRequestFailed(int request_type) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// A failed request leaves nothing pending, so the next reply is read as a password check.
		isrefrsh = "no";
		Message message = Message.obtain();
		message.what = 6;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actionType, List<Object> obj) {

	}

	@Override
	public void doRequestSucessedStr(String actionType, String returnStr) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (isrefrsh.equals("yes")) {
			try {
				JSONObject jsonObject = new JSONObject(returnStr);
				Message message = Message.obtain();
				// A refresh reply with res_code 1 must carry all four token fields, which are kept
				// for case 4 to save. Any other code counts as an expired login.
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
				// A reply that is not JSON or lacks res_code only prints a stack trace. No message
				// is sent and the dialog is already closed.
				e.printStackTrace();
			}
		} else {
			try {
				// 得到大致结果对应JSON
				JSONObject jsonObject = new JSONObject(returnStr);
				Message message = Message.obtain();
				// Password-check codes: 1 accepted (case 1); 0 rejected, with the server's res_msg
				// shown (case 5); 3 token to be refreshed (case 2). Any other code is treated as
				// an expired login (case 3).
				if (jsonObject.getString("res_code").equals("1")) {
					message.what = 1;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0")) {
					String res_msg = jsonObject.getString("res_msg");
					message.obj = res_msg;
					message.what = 5;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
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

	/**
	 * Message codes: 1 open BidNowActivity, 2 refresh the token, 3 login lost, 4 save the
	 * refreshed token and retry, 5 show the server message, 6 request failed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				intent = new Intent();
				intent.putExtra("id", id);
				intent.putExtra("other", other);
				intent.putExtra("lowest_account", lowest_account);
				intent.putExtra("pwd", pwd);
				// is_mb is always yes here, because case 1 is sent only when the password check
				// returned res_code 1.
				intent.putExtra("is_mb", "yes");
				intent.putExtra("biao_type", biao_type);
				intent.putExtra("min_flow_money", min_flow_money);
				intent.putExtra("lave_flow", lave_flow);
				intent.setClass(context, BidNowActivity.class);
				startActivity(intent);
				InputTargetActivity.this.finish();
				break;
			case 2:
				// 需要刷新token
				sendrefresh();
				break;
			case 3:
				// 登录失效
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(InputTargetActivity.this, "登录失效，请输入手势密码",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(InputTargetActivity.this,
							LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
					InputTargetActivity.this.finish();
				} else {
					Toast.makeText(InputTargetActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(InputTargetActivity.this,
							LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
					InputTargetActivity.this.finish();
				}
				break;
			case 4:
				// 保存刷新后的token到本地
				SharedPreferences sp = getSharedPreferences("sp_user",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("oauth_token", oauth_token);
				editor.putString("refresh_token", refresh_token);
				editor.putString("expires_in", expires_in);
				editor.putString("uid",uid);
				 editor.putString("islogin", "ok");
				 UserStatic.uid = uid;
				// commit writes synchronously, so the retry below reads the new token from
				// sp_user. UserStatic.uid is updated too.
				editor.commit();
				isrefrsh = "no";
				sendrequset();
				break;
			case 5:
				errmsg = (String) msg.obj;
				Toast.makeText(InputTargetActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(InputTargetActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT)
						.show();
			default:
				break;
			}
		};
	};
}
