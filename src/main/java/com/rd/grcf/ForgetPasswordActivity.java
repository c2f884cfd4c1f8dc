/*
 * Runs the first step of password recovery: the user requests an SMS code for a phone number, then
 * submits the number and code for checking. Both requests go through the inherited request() with
 * this activity as listener. The string callback parses the JSON reply and posts a numbered
 * Message to the handler, which shows toasts, starts the resend countdown or opens
 * RePasswordActivity with the returned session_id. The isok field, set just before each request,
 * tells the shared callback which of the two replies it is parsing.
 */
package com.rd.grcf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 输入手机号和短信确认码进行校验  校验成功后进入设置新密码的页面
 *
 */
public class ForgetPasswordActivity extends CommonActivity implements ActivityListener,OnClickListener {
	private LinearLayout linearLayout_left;
	private TextView title;
	private Button nextstep;
	private Button retrieve_verify_btn;
	private EditText edit_phonenum;
	private EditText edit_code;
	private String code;
	private String phonenum;
	private String errmsg;
	private GetDialog dia;
	private String session_id;
	private TextView text_forget;
	private TextView text_regist;
	private CheckBox rem_pwd_cb;
	/**
	 * "ok" means the last request sent was the code check and "no" means it was the SMS send;
	 * doRequestSucessedStr branches on it, so a reply is always read as belonging to the most
	 * recently pressed button.
	 */
	private String isok="no";
	private CustomProgressDialog progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_forgetpassword);
		initview();
	}

	private void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("忘记密码");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		nextstep = (Button) findViewById(R.id.nextstep);
		nextstep.setOnClickListener(this);
		retrieve_verify_btn = (Button) findViewById(R.id.retrieve_verify_btn);
		retrieve_verify_btn.setOnClickListener(this);
		edit_phonenum = (EditText) findViewById(R.id.edit_phonenum);
		edit_code = (EditText) findViewById(R.id.edit_code);
		rem_pwd_cb=(CheckBox) findViewById(R.id.rem_pwd_cb);
	}

	/**
	 * Validates the inputs, then sends phone, phone_code and type "userpwd" together with appkey,
	 * ts and signa to the check endpoint; any failed check shows a toast and sends nothing.
	 */
	private void sendproving() {
		phonenum = (edit_phonenum.getText() == null) ? null : edit_phonenum.getText().toString().trim();
		code = (edit_code.getText() == null) ? null : edit_code.getText().toString().trim();
		if (phonenum == null || phonenum.equals("")) {
			Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Only the length is checked, so the input must be exactly 11 characters after trimming; a
		// 10- or 12-character number is rejected here.
		if (phonenum.length() != 11) {
			Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (code == null || code.equals("")) {
			Toast.makeText(this, "验证码不能为空!",  Toast.LENGTH_SHORT).show();
			return;
		}

		 // Must be set before the request goes out so the reply is parsed as a code-check result.
		 isok="ok";
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(this, "正在验证...");
		progressDialog.show();
		// The current time in milliseconds is sent as ts, and signa is derived from that same ts
		// by APIModel, so both must come from this one value.
		String ts=Long.toString(System.currentTimeMillis());
		APIModel apiModel=new APIModel();
		String sign=apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("phone_code", code);
		param.addPar("phone", phonenum);
		param.addPar("type", "userpwd");
		request(BaseParam.getCheckphonecode(this), param, this);
	}

	/**
	 * Sends the phone number as pwd_identify to the SMS endpoint after the same empty and
	 * 11-character checks; no code is needed at this step.
	 */
	private void sendphonecode() {
		phonenum = (edit_phonenum.getText() == null) ? null : edit_phonenum.getText().toString().trim();
		if (phonenum == null || phonenum.equals("")) {
			Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (phonenum.length() != 11) {
			Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT).show();
			return;
		}
		isok="no";
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(this, "正在发送...");
		progressDialog.show();
		String ts=Long.toString(System.currentTimeMillis());
		APIModel apiModel=new APIModel();
		String sign=apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("pwd_identify", phonenum);
		param.addPar("type", "userpwd");
		request(BaseParam.getPhonecode(this), param, this);
	}

	/**
	 * Compares the clicked view's id against each control; the back area only finishes this
	 * activity.
	 */
	public void onClick(View v) {
		int VId = v.getId();
		if (VId == nextstep.getId()) {
			sendproving();
		}
		if (VId == linearLayout_left.getId()) {
			this.finish();
		}
		if (VId == retrieve_verify_btn.getId()) {
			sendphonecode();

		}
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	/**
	 * A transport failure closes the progress dialog and always shows the generic failure toast
	 * through message 4.
	 */
	@Override
	public void doRequestFailed(int step) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 4;
		handler.sendMessage(message);

	}

	/**
	 * Message codes: 1 means the check passed and obj holds session_id, 2 and 3 show the server
	 * text in obj, 4 shows a fixed failure text, and 5 means the SMS was sent.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
				// The session_id is handed to RePasswordActivity, and this screen finishes so that
				// Back does not return to it.
				case 1:
					Toast.makeText(ForgetPasswordActivity.this,"校验成功",Toast.LENGTH_SHORT).show();
					session_id=(String)message.obj;
					Intent intent =new Intent();
					intent.setClass(ForgetPasswordActivity.this,RePasswordActivity.class);
                    intent.putExtra("session_id", session_id);
                    startActivity(intent);
                    finish();
					break;
				case 2:
					errmsg = (String) message.obj;
					Toast.makeText(ForgetPasswordActivity.this,  errmsg, Toast.LENGTH_SHORT).show();
					break;

				case 3:
					errmsg =(String) message.obj;
					Toast.makeText(ForgetPasswordActivity.this,  errmsg, Toast.LENGTH_SHORT).show();
					break;
				// This case never reads obj, so a res_msg attached by doRequestSucessedStr is not
				// shown.
				case 4:
					Toast.makeText(ForgetPasswordActivity.this, "验证码发送失败，请稍后再试",  Toast.LENGTH_SHORT).show();
					break;
				// Each successful send starts a new 60-second timer ticking every second, which
				// keeps the resend button disabled until it finishes.
				case 5:
					MyCount mc = new MyCount(60*1000,1000);
					mc.start();
					errmsg =(String) message.obj;
					Toast.makeText(ForgetPasswordActivity.this,  errmsg, Toast.LENGTH_SHORT).show();
					break;
			}
		}
	};
	/* 定义一个倒计时的内部类 */
	class MyCount extends CountDownTimer {
		/**
		 * Takes the total duration and the tick interval in milliseconds; the handler passes 60000
		 * and 1000.
		 */
		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {//计时完毕时触发
			// Restores the original label and background and makes the button clickable again.
			retrieve_verify_btn.setText("立即获取");
			retrieve_verify_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_yzmbtn_selected));
			retrieve_verify_btn.setClickable(true);
		}
		@Override
		public void onTick(long millisUntilFinished){//计时过程显示
			// Integer division drops the fraction, so 59500 ms remaining shows as 59 seconds.
			retrieve_verify_btn.setText(millisUntilFinished /1000+"秒后重新获取 ");
			retrieve_verify_btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.register_yzmbtn));
			retrieve_verify_btn.setClickable(false);
		}
	}

	/**
	 * Always dismisses the dialog first, then reads res_code as a string and chooses a handler
	 * message according to isok.
	 */
	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		// For a code check, res_code "1" carries session_id, and any other value shows res_msg.
		if(isok.equals("ok")){
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {
					String sessionId=jsonObject.getString("session_id");
					message.obj =sessionId;
					message.what = 1;
					handler.sendMessage(message);
				}else{
					String res_msg=jsonObject.getString("res_msg");
					message.obj =res_msg;
					message.what = 2;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				// A malformed reply is only printed, so the dialog closes without any toast.
				e.printStackTrace();
			}
		}else{
			// For an SMS send, "1" starts the countdown, "11" and "0" show res_msg, and any other
			// code falls through to the generic failure toast.
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {
					String res_msg =jsonObject.getString("res_msg");
					message.obj =res_msg;
					message.what = 5;
					handler.sendMessage(message);
				}
				else if(jsonObject.getString("res_code").equals("11")){
					String res_msg=jsonObject.getString("res_msg");
					message.obj =res_msg;
					message.what = 2;
					handler.sendMessage(message);
				}else if(jsonObject.getString("res_code").equals("0")){
					String res_msg=jsonObject.getString("res_msg");
					message.obj =res_msg;
					message.what = 2;
					handler.sendMessage(message);
				}
				else{
					String res_msg=jsonObject.getString("res_msg");
					message.obj =res_msg;
					message.what = 4;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
