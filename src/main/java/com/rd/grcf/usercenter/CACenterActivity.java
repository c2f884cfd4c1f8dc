/*
 * Shows the user's verification status for real name, phone, email and VIP, and opens the matching
 * verification screen when a row is tapped. Every onResume fetches the real-info record using the
 * token stored in the "sp_user" preferences. Replies are parsed in doRequestSucessedStr into
 * numbered messages for the handler, which updates the labels and saves the statuses back to those
 * preferences. A reply with code "3" makes the handler fetch a new token, store it and fetch the
 * info again; isrefrsh tells the parser which of the two replies it is reading. Any unrecognised
 * code sends the user to the gesture-lock or login screen and closes this one.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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

public class CACenterActivity extends CommonActivity implements ActivityListener,View.OnClickListener
{
	private TextView title,tx_truename,tx_email,tx_vip,tx_phonenum;
	private LinearLayout linearLayout_left;
	private RelativeLayout rel_truename,rel_phonenum,rel_email,rel_vip;
	
	/**
	 * Each request replaces this with a new dialog, so any dialog still showing must be dismissed
	 * before the field is overwritten, or it could no longer be reached to close it.
	 */
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	
	private String errmsg,oauth_token,refresh_token,expires_in,uid;
	/**
	 * "yes" only while a token-refresh reply is awaited; it selects the parsing branch in
	 * doRequestSucessedStr.
	 */
	private String isrefrsh = "no";
	/**
	 * Set to "yes" when name_status is "2"; while set, tapping the real-name row opens nothing.
	 */
	private String iswait = "";
	private String isvipwait = "";
	
	private String username;
	private String card_id;
	private String email;
	/**
	 * The status fields stay null until the first successful reply, so checks such as
	 * "1".equals(email_status) treat "not loaded" the same as "not verified".
	 */
	private String email_status;
	private String name_status;

	private String phone_status;
	private String realname;
	private String phone;
	private String vip_status;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_authenticationcenter);
		initview();
		// onResume, which always follows, sends the one real-info request, and sends it again every
		// time this screen comes back, for example after a verification screen closes.
	}
	private void sendRealInfo(){
		// The handler reads and writes the same "sp_user" file through the activity, so the token
		// saved in case 4 is the one read here on the retry.
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(CACenterActivity.this,
				"正在获取数据...");
		progressDialog.show();
		
		// The same millisecond timestamp string is both signed and sent as "ts", so the signature
		// and the parameter always describe the same value.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("oauth_token", oauth_token);
		param.addPar("uid", uid);
		
		request(BaseParam.getRealInfo(CACenterActivity.this), param,
				CACenterActivity.this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Clears any dialog left over from an earlier request before sendRealInfo replaces the
		// field with a new one.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		sendRealInfo();
	}
	private void sendrefresh() {
		// Routes the next response to the token-refresh parsing in doRequestSucessedStr, which
		// resets it to "no", as a failed request does.
		isrefrsh = "yes";
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String refresh_token = preferences.getString("refresh_token", "");
			
			dia = new GetDialog();
			progressDialog = dia.getLoginDialog(CACenterActivity.this,
					"正在获取数据...");
			progressDialog.show();
			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);
			
			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("refresh_token", refresh_token);
			
			request(BaseParam.getRefresh_token(CACenterActivity.this), param,
					CACenterActivity.this);
	}
	 /**
	  * Must run before any click or handler message, because those paths use the views found here
	  * without null checks.
	  */
	 public void initview() {
	        title = (TextView)findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
			title.setText("认证中心");
			linearLayout_left = (LinearLayout)findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
			linearLayout_left.setOnClickListener(this);
			
			
			rel_truename = (RelativeLayout)findViewById(R.id.rel_truename);
			rel_truename.setOnClickListener(this);
			
			rel_phonenum = (RelativeLayout)findViewById(R.id.rel_phonenum);
			rel_phonenum.setOnClickListener(this);
			
			rel_email = (RelativeLayout)findViewById(R.id.rel_email);
			rel_email.setOnClickListener(this);
			
			rel_vip = (RelativeLayout)findViewById(R.id.rel_vip);
			rel_vip.setOnClickListener(this);
			
			tx_truename = (TextView)findViewById(R.id.tx_truename);
			tx_email = (TextView)findViewById(R.id.tx_email);
			tx_vip = (TextView)findViewById(R.id.tx_vip);
			tx_phonenum = (TextView)findViewById(R.id.tx_phonenum);
		
	   }
	 
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// These checks are independent ifs rather than else-ifs; this works because each view has
		// its own id, so only one branch can match.
		if(vid == linearLayout_left.getId()){
			finish();
		}
		if (vid == rel_truename.getId()) {
			// real-name verification already pending: nothing to open
			if (iswait.equals("yes")) {
				
			}else{
				startActivity(new Intent(CACenterActivity.this,TrueNameNewActivity.class));
			}
		}
		if(vid == rel_phonenum.getId()){
			startActivity(new Intent(CACenterActivity.this,PhoneNumActivity.class));
		}
		if(vid == rel_email.getId()){
			startActivity(new Intent(CACenterActivity.this,EmailsureActivity.class));
		}
		if(vid == rel_vip.getId()){
			// Email is checked before real name. For example, before the first reply both statuses
			// are null, so the email toast is the one shown.
			if(!"1".equals(email_status)){
				Toast.makeText(CACenterActivity.this, "请先进行邮箱认证", Toast.LENGTH_SHORT).show();
			}else if(!"1".equals(name_status)){
				Toast.makeText(CACenterActivity.this, "请先进行实名认证", Toast.LENGTH_SHORT).show();
			}else{
				startActivity(new Intent(CACenterActivity.this,VipSureActivity.class));
			}
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back only: if a dialog is showing, it only dismisses it. Otherwise the screen closes.
		if(keyCode != KeyEvent.KEYCODE_BACK){
			return super.onKeyDown(keyCode, event);
		}
		// Returning false after handling Back keeps the default Back behaviour from also running.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}else{
			finish();
		}
		return false;
	}
	@Override
	public void doRequestFailed(int code) {
		// Resetting the flag here means the next reply is read as real info, even if the failed
		// request was a refresh.
		isrefrsh = "no";
		if(progressDialog != null && progressDialog.isShowing()){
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
		// The dialog is dismissed before parsing, so a JSONException, which sends no message,
		// still leaves the screen usable with its previous labels.
		if(progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		if (isrefrsh.equals("yes")) {
			isrefrsh = "no";
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				// Code "1" carries a new token pair. It is only held in fields here; case 4 in the
				// handler saves it.
				if (jsonObject.getString("res_code").equals("1")) {
					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else if(jsonObject.getString("res_code").equals("0")){
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				}else{
						message.what = 3;
						handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else{
			try {
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1")) {
					// real_info arrives as a nested JSON string, so it is parsed a second time.
					// getString throws if any key is missing; for example, if "phone" is absent,
					// card_id through realname are already updated, the later fields keep their
					// old values, and no message is sent.
					String real_info  = jsonObject.getString("real_info");
					JSONObject jsonObject1 = new JSONObject(real_info);
					card_id = jsonObject1.getString("card_id");
					email = jsonObject1.getString("email");
					email_status = jsonObject1.getString("email_status");
					name_status = jsonObject1.getString("name_status");
					phone_status = jsonObject1.getString("phone_status");
					realname = jsonObject1.getString("realname");
					phone = jsonObject1.getString("phone");
					username = jsonObject1.getString("username");
					vip_status = jsonObject1.getString("vip_status");
					
					message.what = 1;
					handler.sendMessage(message);
				} else if(jsonObject.getString("res_code").equals("3")){
					// token expired: refresh it first
					message.what = 2;
					handler.sendMessage(message);
				}else if(jsonObject.getString("res_code").equals("0")){
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				}else{
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Replies are turned into messages and posted here, so every view, toast and navigation change
	 * runs on the thread that created the activity. The codes are 1 for info loaded, 2 for token
	 * expired, 3 for session invalid, 4 for token refreshed, 5 for network failure and 7 for a
	 * server message.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				SharedPreferences sp = getSharedPreferences("sp_user",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				
				// realname and card_id are saved only once the name is verified; the status
				// strings themselves are saved on every successful load, whatever their value.
				if(name_status.equals("1")){
					tx_truename.setText("已认证");
					tx_truename.setTextColor(getResources().getColor(R.color.text_grey));
					editor.putString("realname", realname);
					editor.putString("card_id", card_id);
				}
				if(phone_status.equals("1")){
					tx_phonenum.setText("已认证");
					tx_phonenum.setTextColor(getResources().getColor(R.color.text_grey));
					editor.putString("phone",phone);
				}
				
				if(vip_status.equals("1")){
					tx_vip.setText("已认证");
					tx_vip.setTextColor(getResources().getColor(R.color.text_grey));
				}
				
				if(email_status.equals("1")){
					tx_email.setText("已认证");
					tx_email.setTextColor(getResources().getColor(R.color.text_grey));
					editor.putString("email", email);
				}
				editor.putString("username", username);
				editor.putString("name_status", name_status);
				editor.putString("email_status", email_status);
				editor.putString("vip_status", vip_status);
				editor.putString("phone_status", phone_status);
				// commit writes synchronously, so the preferences are up to date before any screen
				// opened afterwards reads them.
				editor.commit();
				
				// Status "2" shows the pending label instead of "1"'s verified label; these checks
				// run after the commit, so the pending state affects only the views and the flags.
				if(name_status.equals("2")){
					tx_truename.setText("申请中");
					tx_truename.setTextColor(getResources().getColor(R.color.text_grey));
					iswait = "yes";
				}
				if (vip_status.equals("2")) {
					tx_vip.setText("申请中");
					tx_vip.setTextColor(getResources().getColor(R.color.text_grey));
					isvipwait = "yes";
				}
				
				break;
			case 2:
				sendrefresh();
				break;
				
			case 3:
				// The gesture-lock screen is shown when BaseParam.islock is "yes", otherwise the
				// login screen. Both receive isback "1", and this screen finishes in either case.
				if(BaseParam.islock.equals("yes")){
					Toast.makeText(CACenterActivity.this, "登录失效，请输入手势密码",
						     Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(CACenterActivity.this, LockActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
					finish();
				}else{
					Toast.makeText(CACenterActivity.this, "登录失效，请重新登录",
						     Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(CACenterActivity.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					startActivity(intent);
					finish();
				}
				break;
			case 4:
				SharedPreferences sp1 = getSharedPreferences("sp_user",
						Activity.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				// The new tokens are committed before sendRealInfo runs, because sendRealInfo
				// reads oauth_token and uid from preferences rather than from these fields.
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				
				// Marks the session as logged in again and mirrors the uid into UserStatic, so
				// code reading either one sees the refreshed user.
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;
				editor1.commit();
				isrefrsh = "no";
				sendRealInfo();
				break;
			case 5:
				Toast.makeText(CACenterActivity.this, "请求失败，请稍后再试",
					     Toast.LENGTH_SHORT).show();
				break;
			case 7:
				// res_msg from a code "0" reply is shown as it arrives; there is no break, so
				// control falls into default, which only breaks.
				String errmsg = (String) msg.obj;
				Toast.makeText(CACenterActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		};
	};
}
