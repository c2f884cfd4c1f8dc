/*
 * Screen for changing the payment password: it checks the old, new and repeated password fields,
 * sends a signed change request, and turns the server's res_code into Handler messages. When the
 * server answers code "3", it sends a refresh-token request instead. The isrefrsh flag tells the
 * shared response callback which request it is answering. A successful refresh stores the new
 * tokens in "sp_user" and resends the change request. Network failures and unrecognised codes send
 * the user to the gesture lock or login screen, chosen by BaseParam.islock.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.rd.grcf.tools.AppTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPasswordActivity extends CommonActivity implements ActivityListener, View.OnClickListener {

	private TextView title;
	private LinearLayout linearLayout_left;
	private EditText edit_originalpassword, edit_findpassword, edit_repassword;
	private Button bt_ok;
	private TextView text_forget, text_regist;
	private Button bt_submit;

	private String username, phone, realname;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	private String errmsg;

	private Intent intent;
	/**
	 * "yes" only while a refresh-token request is waiting for its answer; doRequestSucessedStr
	 * reads it to choose how to parse the response.
	 */
	private String isrefrsh = "no";
	/**
	 * Filled from a successful refresh response and written to preferences by message 4.
	 */
	private String oauth_token, expires_in, refresh_token, uid;

	/**
	 * Message codes: 1 means the change succeeded, 2 means the token expired and must be
	 * refreshed, 3 means the user must log in again, 4 means the refreshed tokens are ready to
	 * save, 5 means show the server's res_msg.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(PayPasswordActivity.this, "修改支付密码成功，请重新登录", Toast.LENGTH_SHORT).show();

				// Closing the screen is the only action after success; the toast asks the user to
				// log in again, but this screen does not start that itself.
				PayPasswordActivity.this.finish();
				break;
			case 2:
				// The change request answered code "3", so the token is refreshed before the
				// change is tried again.
				sendrefresh();
				break;
			case 3:
				// Both targets get isback "1"; this screen stays on the back stack under them.
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(PayPasswordActivity.this, "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(PayPasswordActivity.this, LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				} else {
					Toast.makeText(PayPasswordActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(PayPasswordActivity.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				}

				break;
			case 4:
				// commit() writes synchronously, so startDataRequest below already reads the new
				// oauth_token and uid from the same preferences.
				SharedPreferences sp1 = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;

				editor1.commit();

				isrefrsh = "no";
				// The retry reads the three fields again, so any edits made since the first tap
				// are what gets sent.
				startDataRequest();
				break;
			case 5:
				errmsg = (String) msg.obj;
				Toast.makeText(PayPasswordActivity.this, errmsg, Toast.LENGTH_SHORT).show();

				break;

			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_paypassword);
		initview();
	}

	public void initview() {

		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("修改支付密码");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);

		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
		edit_originalpassword = (EditText) findViewById(R.id.edit_originalpassword);
		edit_findpassword = (EditText) findViewById(R.id.edit_findpassword);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);

	}

	/**
	 * Sends the stored refresh_token to the refresh endpoint; the answer arrives in
	 * doRequestSucessedStr with isrefrsh set to "yes".
	 */
	private void sendrefresh() {

		// This must be set before request() so the response is parsed as a refresh rather than as
		// a password change.
		isrefrsh = "yes";
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		// This local variable shadows the field; the field is only set from the server's refresh
		// response.
		String refresh_token = sp.getString("refresh_token", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(this, "正在获取数据...");
		progressDialog.show();

		// The timestamp in milliseconds is both sent as ts and used to build the signa signature.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);

		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);

		request(BaseParam.getRefresh_token(this), param, PayPasswordActivity.this);

	}

	private void startDataRequest() {

		// Tokens are read on every call rather than cached, so the retry after a refresh uses the
		// updated token.
		SharedPreferences preferences = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		String pswd, newpswd, renewpwd;
		pswd = edit_originalpassword.getText().toString().trim();
		newpswd = edit_findpassword.getText().toString().trim();
		renewpwd = edit_repassword.getText().toString().trim();

		// Checks run in order and only the first failure is shown. Example: "abc1234" has 7
		// characters and is rejected by the length rule before the mixed-character rule runs.
		if (pswd == null || pswd.equals("")) {
			Toast.makeText(this, "原始密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		} else if (newpswd == null || newpswd.equals("")) {
			Toast.makeText(this, "新密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		} else if (newpswd.length() < 8 || newpswd.length() > 16) {
			Toast.makeText(this, "密码长度必须是8-16位!", Toast.LENGTH_SHORT).show();
			return;
		} else if (!AppTool.checkpassword(newpswd)) {
			Toast.makeText(this, "不能使用纯数字或纯字母作为密码!", Toast.LENGTH_SHORT).show();
			return;
		} else if (renewpwd == null || renewpwd.equals("")) {
			Toast.makeText(this, "请确认新密码!", Toast.LENGTH_SHORT).show();
			return;
		} else if (!newpswd.equals(renewpwd)) {
			Toast.makeText(this, "新密码两次输入不一致，请重新输入!", Toast.LENGTH_SHORT).show();

		} else {

			dia = new GetDialog();
			progressDialog = dia.getLoginDialog(this, "正在获取数据...");
			progressDialog.show();

			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);

			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("oauth_token", oauth_token);
			param.addPar("uid", uid);
			param.addPar("pswd", pswd);
			param.addPar("newpswd", newpswd);
			// type "paypwd" is sent to the shared change-password endpoint.
			param.addPar("type", "paypwd");

			request(BaseParam.getChangepassword(this), param, PayPasswordActivity.this);

		}

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == linearLayout_left.getId()) {
			this.finish();
		} else if (v.getId() == bt_ok.getId()) {

			startDataRequest();
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		// Clearing the flag stops a later change response from being read as a refresh.
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 3;
		// A failure of either request, change or refresh, ends at the re-authentication screen
		// through message 3.
		handler.sendMessage(message);

	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (isrefrsh.equals("yes")) {
			isrefrsh = "no";
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// The refresh branch has no case for code "3", so an expired refresh token goes to
				// message 3, not to another refresh.
				if (jsonObject.getString("res_code").equals("1")) {

					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");

					message.what = 4;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 5;
					handler.sendMessage(message);

				} else {
					message.what = 3;
					handler.sendMessage(message);
				}

			} catch (JSONException e) {
				// After a parse error the dialog is already gone and no message is sent, so the
				// screen stays as it was with no feedback.
				e.printStackTrace();
			}
		} else {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// Change-request codes: "1" means success, "3" means refresh the token, "0" means
				// show res_msg, and any other code means log in again.
				if (jsonObject.getString("res_code").equals("1")) {

					message.what = 1;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0")) {

					message.obj = jsonObject.getString("res_msg");
					message.what = 5;
					handler.sendMessage(message);

				} else

				{
					message.what = 3;
					handler.sendMessage(message);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

	}

}
