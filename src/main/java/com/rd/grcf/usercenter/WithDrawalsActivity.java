/*
 * Runs the withdrawal screen: on creation it loads the user's bank card and usable balance, then
 * the real-name profile, and fills the form. On submit it posts a withdrawal with the amount, pay
 * password and bank id. Every request goes through the inherited request method and comes back in
 * doRequestSucessedStr, which picks a parser by the mode string isrefrsh that the last send method
 * set, then posts a numbered message to handler for the UI work. A response code of 3 starts a
 * token refresh; once the new tokens are saved, iscash decides whether the withdrawal or the
 * bank-info load is retried. A successful withdrawal opens WithDrawalsDetailsActivity with the
 * amount and card.
 */
package com.rd.grcf.usercenter;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithDrawalsActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {

	private LinearLayout linearLayout_left;
	private TextView title;
	private TextView tx_realname;
	private TextView tx_canpay;
	private TextView tx_bank;
	private TextView tx_bankcardnum;
	private EditText edit_money;
	private EditText edit_paypassword;
	private Button submit;
	private Intent intent;
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	/**
	 * Tokens and uid parsed from a refresh response, held until handler case 4 writes them to the
	 * sp_user preferences; the send methods read their tokens from preferences into locals, not
	 * from these fields.
	 */
	private String oauth_token;
	private String refresh_token;
	private String expires_in;
	private String uid;
	private String errmsg;
	/**
	 * Amount read at submit, kept so the success case can pass it on to the details screen.
	 */
	private String money;
	/**
	 * Profile values from the real-info response, stored by handler case 1; realname is also shown
	 * by settext.
	 */
	private String realname;
	private String phone;
	/**
	 * bank_account, bank_name and bank_id are set from the bank-info response and shown in the
	 * form; bank_id is sent with the withdrawal.
	 */
	private String bank_account;
	private String bank_name;
	private String card_id;
	private String username;
	private String email;
	private String email_status;
	private String name_status;
	/**
	 * Usable balance from the bank-info response; settext shows it and closes the screen when it
	 * reads "0".
	 */
	private String usemoney;
	private String bank_id;
	private String phone_status;
	private String paypassword;
	private ImageView radio_baofu;
	
	/**
	 * what=1实名信息获取成功
	 * what=2刷新token
	 * what=3登录失效
	 * what=4更新token
	 * what=5联网失败
	 * what=6提示错误信息
	 * what=7获取实名信息
	 * what=8提示信息并退出
	 * what=9提示信息并退出
	 * what=10提现成功
	 * what=11提示错误信息
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler was built with the no-argument constructor, so it runs on the looper of
			// the thread that created the activity, and each case may touch views and start
			// screens; codes not listed fall through with no effect.
			switch (msg.what) {
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// Only a verified name (status "1") lets the form fill in, otherwise the screen
				// closes; the email is stored only when its own status is also "1".
				if (name_status.equals("1")) {
					editor.putString("realname", realname);
					editor.putString("card_id", card_id);
					if (email_status.equals("1")) {
						editor.putString("email", email);
					}
					editor.putString("phone", phone);
					editor.putString("username", username);
					editor.putString("name_status", name_status);
					editor.putString("email_status", email_status);
					// commit writes the profile before the view is filled, but settext reads the
					// fields, not the preferences.
					editor.commit();
					settext();
				} else {
					Toast.makeText(WithDrawalsActivity.this, "请先进行实名认证，请重新登录",
							Toast.LENGTH_SHORT).show();
					finish();

				}
				break;
			case 2:
				sendrefresh();
				break;
			case 3:
				// With the gesture lock on, the user re-authenticates through LockActivity, else
				// through LoginActivity; both get isback=1 and this screen is not finished.
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(WithDrawalsActivity.this, "登录失效，请输入手势密码",
							Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(WithDrawalsActivity.this, LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				} else {
					Toast.makeText(WithDrawalsActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(WithDrawalsActivity.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
				}
				break;
			case 4:
				SharedPreferences sp1 = getSharedPreferences("sp_user", MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				editor1.putString("islogin", "ok");
				// The static uid is updated too, so other screens see the refreshed id.
				UserStatic.uid=uid;
				editor1.commit();
				// iscash is true only after a withdrawal was sent, so a refresh caused by the cash
				// call retries it, while one caused by the bank-info or real-info call restarts at
				// sendBankinfo, which then triggers sendRealInfo again.
				if (iscash) {
					// sendCash reads the amount and password from the edit boxes again, so the
					// retry uses whatever they hold now.
					sendCash();
				} else {
					sendBankinfo();
				}
				break;
			case 5:
				Toast.makeText(WithDrawalsActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				errmsg = (String) msg.obj;
				Toast.makeText(WithDrawalsActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
			break;
			case 7:
				// Second step of the load chain: the bank info has arrived, now the profile is
				// fetched.
				sendRealInfo();
			break;
			case 8:
				errmsg = (String) msg.obj;
				Toast.makeText(WithDrawalsActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				finish();
			break;
			case 9:
				errmsg = (String) msg.obj;
				Toast.makeText(WithDrawalsActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				finish();
			break;
			case 10:
				// Cleared so a later refresh does not resubmit the withdrawal.
				iscash = false;
				Toast.makeText(WithDrawalsActivity.this, "提现成功",
						Toast.LENGTH_SHORT).show();
				intent=new Intent();
				intent.setClass(WithDrawalsActivity.this, WithDrawalsDetailsActivity.class);
				intent.putExtra("money", money);
				intent.putExtra("bank_name", bank_name);
				intent.putExtra("bank_account", bank_account);
				intent.putExtra("which", "withdrawals");
				startActivity(intent);
				// Finishing keeps this form off the back stack behind the details screen.
				finish();
			break;
			case 11:
				errmsg = (String) msg.obj;
				Toast.makeText(WithDrawalsActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
			break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_withdrawalsc);
		initview();
		// Starts the load chain; sendRealInfo runs only after a successful bank-info response,
		// through handler case 7.
		sendBankinfo();
	}
   
	/**
	 * 发送获取实名信息请求
	 */
	private void sendRealInfo() {
		// Mode "no" matches none of the named branches in doRequestSucessedStr, so its response
		// falls into the final real-info parser.
		isrefrsh = "no";
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		// Tokens are read from preferences on each call, so a token saved by case 4 is used by the
		// retry.
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(WithDrawalsActivity.this, "正在获取数据...");
		progressDialog.show();
		// The same millisecond timestamp is both signed and sent as ts.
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
		request(BaseParam.getRealInfo(WithDrawalsActivity.this), param,
				WithDrawalsActivity.this);
	}
	
	private void sendBankinfo(){
		// Mode "send" routes the response to the bank-list parser.
		isrefrsh = "send";
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(WithDrawalsActivity.this, "正在获取数据...");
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
		request(BaseParam.getInitnewcash(WithDrawalsActivity.this), param,
				WithDrawalsActivity.this);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	private void sendrefresh() {
		// Mode "yes" routes the response to the token parser; only the refresh token is sent, with
		// no access token or uid.
		isrefrsh = "yes";
		SharedPreferences shared = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		String refresh_token = shared.getString("refresh_token", "");

		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(WithDrawalsActivity.this, "正在获取数据...");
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
		
		request(BaseParam.getRefresh_token(WithDrawalsActivity.this), param,
				WithDrawalsActivity.this);
	}

	/**
	 * 初始化控件
	 */
	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("提现");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		tx_realname=(TextView) findViewById(R.id.tx_realname);
		tx_canpay=(TextView) findViewById(R.id.tx_canpay);
		tx_bank=(TextView) findViewById(R.id.tx_bank);
		tx_bankcardnum=(TextView) findViewById(R.id.tx_bankcardnum);
		edit_money=(EditText) findViewById(R.id.edit_money);
		edit_paypassword=(EditText) findViewById(R.id.edit_paypassword);
		submit=(Button) findViewById(R.id.submit);
		radio_baofu=(ImageView) findViewById(R.id.radio_baofu);
		radio_baofu.setOnClickListener(this);
		submit.setOnClickListener(this);
		
	}
     /**
      * Fills the form from fields set by both responses, so it must run after the bank info and
      * profile are parsed; only the exact string "0" closes the screen as having no balance.
      */
     private void settext(){
    	 tx_realname.setText(realname);
    	 tx_canpay.setText(AppTool.addMoney(usemoney)+"元");
    	 tx_bank.setText(bank_name);
    	 tx_bankcardnum.setText(bank_account);
    	 if (usemoney.equals("0")) {
			Toast.makeText(WithDrawalsActivity.this, "没有可提现余额", Toast.LENGTH_SHORT).show();
			finish();
		}
     }
     private void sendCash(){
    	 // Validation comes before any state change, so an empty field leaves isrefrsh and iscash
    	 // as they were and sends nothing.
    	 if (edit_money.length()==0) {
			Toast.makeText(WithDrawalsActivity.this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
		}else if (edit_paypassword.length()==0) {
			Toast.makeText(WithDrawalsActivity.this, "支付密码不能为空", Toast.LENGTH_SHORT).show();
		}else{
    	money=edit_money.getText().toString().trim();
    	 paypassword = edit_paypassword.getText().toString()
					.trim();
		// Both markers are set before the request, so the reply is parsed as a withdrawal result
		// and a token refresh knows to retry it.
		isrefrsh = "cash";
		iscash=true;
		 SharedPreferences preferences = MyApplication.getInstance()
					.getSharedPreferences("sp_user", MODE_PRIVATE);
			 String oauth_token = preferences.getString("oauth_token", "");
			 String uid = preferences.getString("uid", "");
		 dia = new GetDialog();
			progressDialog = dia.getLoginDialog(WithDrawalsActivity.this,
					"正在提交...");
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
			param.addPar("money", money);
			param.addPar("paypassword", paypassword);
			// bank_id is the one kept from the last entry of the bank list.
			param.addPar("bank_id", bank_id);
			request(BaseParam.getTonewcash(WithDrawalsActivity.this), param, WithDrawalsActivity.this);
		}
     }
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		if (vid == submit.getId()) {
			sendCash();
		}
		// Only swaps the image; nothing stores the choice and sendCash sends no value for it.
		if (vid==radio_baofu.getId()) {
			radio_baofu.setImageResource(R.drawable.radio_btn_selected);
		}
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	
	@Override
	public void doRequestFailed(int errortype) {
		// Each send method shows a new dialog before requesting, so failure closes it here just as
		// success does in doRequestSucessedStr.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}
	/**
	 * Mode marker for the next response: "send" bank info, "no" real info, "yes" token refresh,
	 * "cash" withdrawal; a response is parsed by the mode of the most recent send, not of the
	 * request it answers.
	 */
	private String isrefrsh = "no";
	/**
	 * Set in sendCash and cleared only by handler case 10; read by case 4 to choose what to retry.
	 */
	private  Boolean iscash=false;
	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		
		if (isrefrsh.equals("yes")) {
			try {
				JSONObject rootobject = new JSONObject(result);
				Message message = Message.obtain();
				// Code 1 carries new tokens; any other code is treated as an expired login.
				if (rootobject.getString("res_code").equals("1")) {
					oauth_token = rootobject.getString("oauth_token");
					refresh_token = rootobject.getString("refresh_token");
					expires_in = rootobject.getString("expires_in");
					uid = rootobject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if (isrefrsh.equals("cash")) {
			try {
				JSONObject rootobject = new JSONObject(result);
				Message message = Message.obtain();
				// Code 1 succeeds, 3 refreshes the token and retries, 0 shows the message and
				// closes the screen, and any other code shows the message and keeps the form open
				// for another try.
				if (rootobject.getString("res_code").equals("1")) {
					message.what = 10;
					handler.sendMessage(message);
				
				} else if (rootobject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} 
				else if (rootobject.getString("res_code").equals("0")) {
					message.obj = rootobject.getString("res_msg");
					message.what = 8;
					handler.sendMessage(message);
					}
				else {
					message.obj = rootobject.getString("res_msg");
					message.what = 11;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Only this branch reports a malformed body to the user; the others just log it.
				handler.sendEmptyMessage(5);
			}
		}else if (isrefrsh.equals("send")) {
			try {
				JSONObject rootobject = new JSONObject(result);
				Message message = Message.obtain();
				if (rootobject.getString("res_code").equals("1")) {
					JSONArray bank_listarray = rootobject.getJSONArray("bank_list");
					// Each entry overwrites the same three fields, so with several cards the last
					// one is used; an empty list leaves them at their prior values.
					for (int i = 0; i < bank_listarray.length(); i++) {
						JSONObject bank_listobject = bank_listarray.getJSONObject(i);
						bank_account=bank_listobject.getString("bank_account");
						bank_name=bank_listobject.getString("bankname");
						bank_id=bank_listobject.getString("bank_id");
					}
					usemoney=rootobject.getString("use_money");
					
					// A fresh Message is used here, and the one obtained above stays unsent on
					// this path.
					Message msg = Message.obtain();
					msg.what = 7;
					handler.sendMessage(msg);
				
				} else if (rootobject.getString("res_code").equals("5")) { //错误代码
					
					// Code 5 only shows the message; codes 6 and 0 show it and close the screen;
					// any code not listed is treated as an expired login.
					message.obj = rootobject.getString("res_msg");
					message.what = 6;
					handler.sendMessage(message);
				} 
				else if (rootobject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} 
				else if (rootobject.getString("res_code").equals("6")) {
					message.obj = rootobject.getString("res_msg");
					message.what = 8;
					handler.sendMessage(message);
				} 
				else if (rootobject.getString("res_code").equals("0")) {
				message.obj = rootobject.getString("res_msg");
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
		else {
			// Reached in mode "no", the real-info request.
			try {
				JSONObject rootobject = new JSONObject(result);
				Message message = Message.obtain();
				if (rootobject.getString("res_code").equals("1")) {
					// real_info is fetched as a string and parsed again; org.json turns a nested
					// object into its JSON text, so either form parses.
					String real_info = rootobject.getString("real_info");
					JSONObject object = new JSONObject(real_info);
					card_id = object.getString("card_id");
					email = object.getString("email");
					email_status = object.getString("email_status");
					name_status = object.getString("name_status");
					phone_status = object.getString("phone_status");
					realname = object.getString("realname");
					phone = object.getString("phone");
					username = object.getString("username");
					message.what = 1;
					handler.sendMessage(message);
				} else if (rootobject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} 
				else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
}
