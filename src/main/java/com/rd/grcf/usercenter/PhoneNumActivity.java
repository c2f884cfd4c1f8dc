/*
 * Phone verification screen. If the stored phone_status is "1", it only shows the saved number.
 * Otherwise the user enters a phone number, asks for an SMS code and then submits number and code.
 * The code request and the verification share one response callback, so isok records which one was
 * sent last ("no" for the code, "ok" for verification). A successful code request starts the
 * 60-second MyCount timer, which disables the retrieve button until the timer ends.
 */
package com.rd.grcf.usercenter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneNumActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {

	private TextView title;
	private LinearLayout linearLayout_left;

	private EditText edit_phonenum, edit_code;
	private Button nextstep, retrieve_verify_btn;
	private RelativeLayout rel_phonenosure, rel_phonesure;
	private TextView tx_phonenum;

	private String phonenum, code,session_id;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	private String errmsg;
	/**
	 * This is set just before each request, so a late answer to an earlier request is parsed by
	 * the rules of the later one.
	 */
	private String isok = "no";

	/**
	 * Message codes: 1 means verified, so the screen closes; 2 and 3 show the server's res_msg; 4
	 * shows a fixed send-failure text; 5 starts the countdown and shows res_msg.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(PhoneNumActivity.this, "校验成功",
						Toast.LENGTH_SHORT).show();
				session_id=(String)msg.obj;
				PhoneNumActivity.this.finish();
				break;
			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(PhoneNumActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				errmsg = (String) msg.obj;
				Toast.makeText(PhoneNumActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(PhoneNumActivity.this, "验证码发送失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// The timer runs 60000 ms with a tick every 1000 ms, so the button label counts
				// down from about 60 seconds.
				MyCount mc = new MyCount(60 * 1000, 1000);
				mc.start();
				errmsg = (String) msg.obj;
				Toast.makeText(PhoneNumActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_phonesure);
		initview();
	}

	public void initview() {

		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("手机认证");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);

		tx_phonenum = (TextView) findViewById(R.id.tx_phonenum);
		rel_phonesure = (RelativeLayout) findViewById(R.id.rel_phonesure);
		rel_phonenosure = (RelativeLayout) findViewById(R.id.rel_phonenosure);

		edit_phonenum = (EditText) findViewById(R.id.edit_phonenum);
		edit_code = (EditText) findViewById(R.id.edit_code);

		nextstep = (Button) findViewById(R.id.nextstep);
		nextstep.setOnClickListener(this);
		retrieve_verify_btn = (Button) findViewById(R.id.retrieve_verify_btn);
		retrieve_verify_btn.setOnClickListener(this);

		// Only phone_status "1" counts as verified; a missing value reads as "" and shows the
		// entry form.
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
				"sp_user", Context.MODE_PRIVATE);
		if (!sp.getString("phone_status", "").equals("1")) {// 未认证
			rel_phonenosure.setVisibility(View.VISIBLE);
			rel_phonesure.setVisibility(View.GONE);
			nextstep.setVisibility(View.VISIBLE);
		} else {
			rel_phonenosure.setVisibility(View.GONE);
			rel_phonesure.setVisibility(View.VISIBLE);
			nextstep.setVisibility(View.GONE);
			String phone = sp.getString("phone", "");
			tx_phonenum.setText(phone);
		}

	}

	private void sendproving() {

		// The null guard keeps a missing Editable from throwing before validation runs.
		phonenum = edit_phonenum.getText() == null ? null : edit_phonenum
				.getText().toString().trim();
		code = edit_code.getText() != null ? edit_code.getText().toString()
				.trim() : null;

		if (phonenum == null || phonenum.equals("")) {
			Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
			return;
		} else if (phonenum.length() != 11) {
			Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT).show();
			return;
		} else if (code == null || code.equals("")) {
			Toast.makeText(this, "验证码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// This must be set before request() so doRequestSucessedStr treats the answer as a
			// verification result.
			isok = "ok";
			dia = new GetDialog();

			SharedPreferences sp = MyApplication.getInstance()
					.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
			String oauth_token = sp.getString("oauth_token", "");
			String uid = sp.getString("uid", "");
			// The dialog stays open until doRequestSucessedStr or doRequestFailed dismisses it.
			progressDialog = dia.getLoginDialog(this, "正在验证...");
			progressDialog.show();

			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);

			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("oauth_token", oauth_token);
			param.addPar("uid", uid);
			param.addPar("ts", ts);
			param.addPar("phone_code", code);
			param.addPar("phone", phonenum);
			param.addPar("type", "realphone");

			// The number, the code and the user's oauth_token and uid go together so the server
			// can check the code for that account.
			request(BaseParam.getrealphone(this), param, PhoneNumActivity.this);
		}

	}

	private void sendphonecode() {
		phonenum = edit_phonenum.getText() == null ? null : edit_phonenum
				.getText().toString().trim();

		if (phonenum == null || phonenum.equals("")) {
			Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
			return;
		} else if (phonenum.length() != 11) {
			Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT).show();
			return;
		} else {
			// Resetting to "no" makes the next response be parsed as a code-request answer.
			isok = "no";
			dia = new GetDialog();

			progressDialog = dia.getLoginDialog(this, "正在发送...");
			progressDialog.show();

			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);

			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			// The phone number is sent under the key pwd_identify, and no token or uid is included
			// for this request.
			param.addPar("pwd_identify", phonenum);
			param.addPar("type", "realphone");
			request(BaseParam.getPhonecode(this), param,
					PhoneNumActivity.this);
		}
	}

	@Override
	public void onClick(View v) {
		// The checks are separate ifs, but each view id matches at most one of them.
		if (v.getId() == linearLayout_left.getId()) {
			this.finish();
		}
		if (v.getId() == nextstep.getId()) {
			sendproving();
		}

		if (v.getId() == retrieve_verify_btn.getId()) {
			sendphonecode();
		}
	}

	/* 定义一个倒计时的内部类 */
	class MyCount extends CountDownTimer {
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			// The button goes back to its clickable look and label once the full 60 seconds pass.
			retrieve_verify_btn.setText("立即获取");
			retrieve_verify_btn.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.register_yzmbtn_selected));
			retrieve_verify_btn.setClickable(true);// 重新获得点击
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the remainder. Example: 45500 ms left shows "45".
			retrieve_verify_btn.setText(millisUntilFinished / 1000 + "秒后重新获取 ");
			retrieve_verify_btn.setBackgroundDrawable(getResources()
					.getDrawable(R.drawable.register_yzmbtn));
			// This is set on every tick, so the button cannot be tapped again until onFinish.
			retrieve_verify_btn.setClickable(false);// 防止重复点击
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		// A network failure of either request shows the code-send failure toast, even during
		// verification.
		message.what = 4;
		handler.sendMessage(message);

	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		// The raw server response is logged before it is parsed.
		AppTool.Log(result);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (isok.equals("ok")) {

			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// Verification answers: only "1" counts as success; every other code shows the
				// server's res_msg through message 2.
				if (jsonObject.getString("res_code").equals("1")) {

					message.what = 1;

					handler.sendMessage(message);

				} else {
					message.obj = jsonObject.getString("res_msg");
					message.what = 2;
					handler.sendMessage(message);

				}

			} catch (JSONException e) {
				// A parse failure sends no message, so the user sees only the dialog close.
				e.printStackTrace();
			}

		} else {
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// Code-request answers: "1" starts the countdown; "11" and "0" show res_msg; any
				// other code shows the fixed failure text, because message 4 ignores obj.
				if (jsonObject.getString("res_code").equals("1")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 5;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("11")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 2;
					handler.sendMessage(message);

				} else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 2;
					handler.sendMessage(message);

				} else

				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 4;
					handler.sendMessage(message);
				}

			} catch (JSONException e) {
				// As in the verification branch, a parse error leaves the screen unchanged with no
				// toast.
				e.printStackTrace();
			}

		}

	}

}
