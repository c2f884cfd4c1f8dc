/*
 * Submits the user's real name and ID card number for verification or, when the stored
 * "name_status" is "1", only displays the already verified values. startDataRequest validates the
 * form and posts a timestamp-signed request with the saved oauth_token and uid.
 * doRequestSucessedStr turns the reply's res_code into a Message for the handler. The isrefrsh
 * flag tells it whether the reply belongs to the submission or to a token refresh started by
 * sendrefresh; after a successful refresh the handler saves the new tokens and submits again.
 * Failures and expired sessions send the user to LockActivity or LoginActivity.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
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
import com.rd.grcf.tools.Check;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class TrueNameActivity extends CommonActivity implements ActivityListener, OnClickListener {

	private TextView title;
	private LinearLayout linearLayout_left;
	private EditText edit_realname, edit_code;
	private Button bt_submit;
	/**
	 * Filled from a successful refresh reply and persisted by handler case 4. startDataRequest
	 * does not send these fields; it reads its own local oauth_token and uid from preferences.
	 */
	private String oauth_token, refresh_token, expires_in, uid, errmsg, card_id;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	private TextView text_head, tx_code, tx_realname;
	private String username,realname,phone;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_truename);
		initview();
	}

	public void initview() {
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("实名认证");
		linearLayout_left = (LinearLayout) this.findViewById(
				R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		edit_realname = (EditText) this.findViewById(R.id.edit_realname);
		edit_code = (EditText) this.findViewById(R.id.edit_code);
		bt_submit = (Button) this.findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		text_head = (TextView) this.findViewById(R.id.text_head);
		tx_code = (TextView) this.findViewById(R.id.tx_code);
		text_head = (TextView) this.findViewById(R.id.text_head);
		tx_realname = (TextView) this.findViewById(R.id.tx_realname);
		
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String name_status = preferences.getString("name_status", "");
		// Only "1" shows the read-only view with the stored realname and card_id; any other value,
		// including a missing key read as "", shows the editable form and the submit button.
		if (name_status.equals("1")) {
			realname = preferences.getString("realname", "");
			card_id = preferences.getString("card_id", "");
			tx_code.setText(card_id);
			tx_realname.setText(realname);
			bt_submit.setVisibility(View.GONE);
			text_head.setVisibility(View.GONE);
			edit_realname.setVisibility(View.GONE);
			edit_code.setVisibility(View.GONE);
			tx_code.setVisibility(View.VISIBLE);
			tx_realname.setVisibility (View.VISIBLE);
		} else {
			edit_realname.setVisibility(View.VISIBLE);
			edit_code.setVisibility(View.VISIBLE);
			tx_code.setVisibility(View.GONE);
			tx_realname.setVisibility (View.GONE);
			bt_submit.setVisibility(View.VISIBLE);
			text_head.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Set to "yes" while a refresh is pending, so the next doRequestSucessedStr parses a token
	 * reply instead of a submission reply; it is reset on every reply and on failure.
	 */
	private String isrefrsh = "no";

	/**
	 * 刷新oauth_token
	 */
	private void sendrefresh() {
		isrefrsh = "yes";
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String refresh_token = preferences.getString("refresh_token", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(TrueNameActivity.this, "正在获取数据...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		// signa is derived by APIModel from this same ts string, and both are sent together.
		String sign = apiModel.sortStringArray(ts);

		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(this), param,
				this);
	}

	private void startDataRequest() {
		// The checks run in order and stop at the first failure: an empty name field first, then
		// the trimmed card number through Check.chekCardid.
		if (edit_realname.length() == 0) {
			Toast.makeText(this, "真实姓名不能为空", Toast.LENGTH_SHORT).show();
		} else if (!Check.chekCardid(edit_code.getText().toString().trim())) {
			Toast.makeText(this, "身份证号码填写不正确", Toast.LENGTH_SHORT).show();
		} else {
			realname = edit_realname.getText().toString()
					.trim();
			 card_id = edit_code.getText().toString().trim();
			SharedPreferences preferences = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
			// The token and uid are read from preferences on every call, which is how a
			// resubmission from handler case 4 picks up the newly committed token.
			String oauth_token = preferences.getString("oauth_token", "");
			String uid = preferences.getString("uid", "");
			dia = new GetDialog();
			progressDialog = dia.getLoginDialog(TrueNameActivity.this, "正在登录...");
			progressDialog.show();
			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);

			CallBackPARAMDetail param = CallBackPARAMDetail
					.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("oauth_token", oauth_token);
			param.addPar("uid", uid);
			param.addPar("realname", realname);
			param.addPar("card_id", card_id);
			request(BaseParam.getRealName(this), param,
					this);
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == linearLayout_left.getId()){
			finish();
		}
		if(vid == bt_submit.getId()){
			startDataRequest();
		}
		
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
			// A reply that is not valid JSON or lacks res_code only prints the stack trace: the
			// progress dialog is already dismissed and no message is sent.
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
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// Submission codes map as follows: "1" is success (message 1), "3" is an expired
				// token (message 2, refresh and retry), "0" carries server text in res_msg
				// (message 5), and anything else is message 3. For example, a reply with res_code
				// "0" shows its res_msg and closes the screen.
				if (jsonObject.getString("res_code").equals("1")) {
					message.what = 1;

					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				}else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 5;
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
	public void doRequestFailed(int errortype) {
		// Clearing isrefrsh keeps a later submission reply from being parsed as a refresh reply;
		// every transport failure is handled like an expired login.
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
			Message message = Message.obtain();
			message.what = 3;
			handler.sendMessage(message);
	}

	
	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that
	 * constructs the activity; the listener callbacks only post messages here and leave the UI
	 * work to these cases.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(TrueNameActivity.this,
						"实名认证已提交", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 2:
				sendrefresh();
				break;
			case 3:
				// The re-entry screen is chosen by the shared BaseParam.islock, the value
				// SafeCenterActivity sets when the gesture lock is switched.
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(TrueNameActivity.this,
							"登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
					Intent i = new Intent();
					i.setClass(TrueNameActivity.this, LockActivity.class);
					i.putExtra("isback", "1");
					startActivity(i);
				} else {
					Toast.makeText(TrueNameActivity.this,
							"登录失效，请重新登录", Toast.LENGTH_SHORT).show();
					Intent i = new Intent();
					i.setClass(TrueNameActivity.this, LoginActivity.class);
					i.putExtra("isback", "1");
					startActivity(i);

				}

				break;
			case 4:
				// commit() writes synchronously, so the startDataRequest below reads the new
				// oauth_token and uid from preferences and checks the still-filled form again.
				// Trace: a submission gets res_code "3", case 2 refreshes, the refresh gets "1",
				// and this case saves the tokens and resubmits; any other refresh code leads to
				// case 3.
				SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
				Editor editor = sp.edit();
				editor.putString("oauth_token", oauth_token);
				editor.putString("refresh_token", refresh_token);
				editor.putString("expires_in", expires_in);
				editor.putString("uid", uid);
				editor.putString("islogin", "ok");
				UserStatic.uid = uid;
				editor.commit();
				isrefrsh = "no";
				startDataRequest();
				break;
			case 5:
				errmsg = (String) msg.obj;
				Toast.makeText(TrueNameActivity.this,
						errmsg, Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		}

	};

}
