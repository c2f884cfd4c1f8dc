/*
 * Shows the user's VIP membership state, loads the user's details and a gallery of service staff,
 * and submits a VIP application with the chosen staff member and a remark. onCreate finds the
 * views and calls getinfo, which picks a panel from the stored vip_status and requests the VIP
 * info. Every server reply lands in doRequestSucessedStr, which uses the isrefrsh mode ("no" load,
 * "send" apply, "yes" token refresh) to choose how to parse it. It then posts a numbered message
 * to handler, which does the screen work. A res_code of 3 starts a token refresh; when the refresh
 * succeeds, the new tokens are saved and the request kept in retry is sent again.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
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
 * Acts as its own click listener and as the ActivityListener passed to request(...), so every
 * network result for this screen comes back to the callbacks below.
 */
public class VipSureActivity extends CommonActivity implements ActivityListener,View.OnClickListener {
	private TextView title, tx_username, tx_realname, tx_email,tx_wen, tx_mystatus,tx_mystatussure,tx_usenamesure,tx_realnamesure,tx_emailsure,tx_contentsure;
	private LinearLayout linearLayout_left;

	private RelativeLayout rel_nosure,rel_sure;
	private Gallery gallery;

	private Button bt_send;

	private VipSureAdapter adapter;
	private EditText text_content;
	private ArrayList<VipMMBean> list = new ArrayList<VipMMBean>();
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	/**
	 * The fields oauth_token, refresh_token, expires_in and uid are written only by the refresh
	 * reply and read by message 6. The request methods read their own copies from preferences
	 * instead. The detail fields (username, realname, email, account_use) are filled by the load
	 * reply and shown by setlist.
	 */
	private String kefu_userid, oauth_token, refresh_token, expires_in, uid,content,realname, email, account_use, username, errmsg, typename,realnamesure, emailsure,usenamesure,contentsure,vip_status,mystatus,mystatussure,vip_remark;
	/**
	 * Replies are told apart only by this field, so it must hold the right mode before a request
	 * goes out.
	 */
	private String isrefrsh = "no";
	/** The request ("no" load, "send" apply) to send again after a token refresh. */
	private String retry = "no";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_vipsure);

		// initview must run first, because getinfo shows and hides panels and sets text on the
		// views found there.
		initview();
		getinfo();

	}

	/**
	 * 初始化控件
	 */
	public void initview() {
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("VIP认证");
		linearLayout_left = (LinearLayout) this.findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);

		gallery = (Gallery) this.findViewById(R.id.gallery);
		adapter = new VipSureAdapter(this);
		// The adapter holds this same list object, so staff added later by the load reply appear
		// once setlist sets the adapter again.
		adapter.setData(list);
		gallery.setAdapter(adapter);

		// Reads the id text that VipSureAdapter writes into each item's tx_id and keeps it in
		// kefu_userid, which sendvip sends as the chosen staff member.
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				TextView tx_id = (TextView) view.findViewById(R.id.tx_id);
				kefu_userid = tx_id.getText().toString().trim();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		
		tx_mystatus = (TextView) findViewById(R.id.tx_mystatus);
		tx_username = (TextView) findViewById(R.id.tx_usename);
		tx_realname = (TextView) findViewById(R.id.tx_realname);
		tx_email = (TextView) findViewById(R.id.tx_email);
		
		tx_mystatussure = (TextView) findViewById(R.id.tx_mystatussure);
		tx_usenamesure = (TextView) findViewById(R.id.tx_usenamesure);
		tx_realnamesure = (TextView) findViewById(R.id.tx_realnamesure);
		tx_emailsure = (TextView) findViewById(R.id.tx_emailsure);
		

		tx_contentsure = (TextView) findViewById(R.id.tx_contentsure);
		
		text_content = (EditText) findViewById(R.id.text_content);
		
		rel_nosure=(RelativeLayout) findViewById(R.id.rel_nosure);
		rel_sure=(RelativeLayout) findViewById(R.id.rel_sure);
		
		tx_wen = (TextView) findViewById(R.id.tx_wen);

		bt_send = (Button) findViewById(R.id.bt_send);
		bt_send.setOnClickListener(this);

	}

	/**
	 * Runs on message 1 after the load reply has filled the fields. Setting the adapter again
	 * makes the gallery rebuild from the list. Both panels get the same name and email, since only
	 * one of them is visible.
	 */
	private void setlist() {
		adapter.setData(list);
		gallery.setAdapter(adapter);
		tx_username.setText(username);
		tx_realname.setText(realname);
		tx_email.setText(email);
		
		tx_usenamesure.setText(username);
		tx_realnamesure.setText(realname);
		tx_emailsure.setText(email);
	
		// account_use is inserted exactly as received, e.g. "12.50" gives "…可用余额12.50元".
		tx_wen.setText(Html.fromHtml("<font color=\"#f34752\">温馨提示：</font>申请VIP会员账号内金额必须≥0元，您的当前可用余额" + account_use + "元。本网站非VIP会员期间投标不享有本网站的垫付保障权益！"));
	}

	/**
	 * 获取信息
	 */
	private void getinfo() {
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		// Defaults to "" when missing, which falls into the last branch and shows the "application
		// pending" label.
		vip_status = sp.getString("vip_status", "");

		// Every branch resets isrefrsh to "no" and loads the info; only the visible panel and the
		// status label differ.
		if (vip_status.equals("0")) {
			isrefrsh = "no";
			rel_nosure.setVisibility(View.VISIBLE);
			rel_sure.setVisibility(View.GONE);
			tx_mystatus.setText("普通会员");
			getnosureinfo();
		} else if (vip_status.equals("1")) {
			isrefrsh = "no";
			rel_nosure.setVisibility(View.GONE);
			rel_sure.setVisibility(View.VISIBLE);
			tx_mystatussure.setText("VIP会员");
			getnosureinfo();

		} else {
			isrefrsh = "no";
			rel_nosure.setVisibility(View.GONE);
			rel_sure.setVisibility(View.VISIBLE);
			tx_mystatussure.setText("会员申请中");
			getnosureinfo();

		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return super.onKeyDown(keyCode, event);
		}
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		} else {
			finish();
		}
		return false;
	}
	private void sendrefresh(){
		// Keeps the mode whose request was refused ("no" or "send") before switching to "yes", so
		// message 6 knows which request to send again.
		retry = isrefrsh;
		isrefrsh="yes";
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String refresh_token = sp.getString("refresh_token", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(VipSureActivity.this, "正在获取数据...");
		progressDialog.show();
		// Each request gets a fresh millisecond timestamp, and the signature is computed from that
		// same ts, so both values must come from one reading.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apimodel = new APIModel();
		String sign = apimodel.sortStringArray(ts);
		CallBackPARAMDetail action = CallBackPARAMDetail.createCommonAction("grcf");
		action.addPar("appkey", APIModel.appkey);
		action.addPar("signa", sign);
		action.addPar("ts", ts);
		action.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(this), action, this);
	}

	/**
	 * 获取VIP信息
	 * */
	private void getnosureinfo() { 
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String oauth_token = sp.getString("oauth_token", "");
		String uid = sp.getString("uid", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(VipSureActivity.this, "正在获取数据...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apimodel = new APIModel();
		String sign = apimodel.sortStringArray(ts);
		CallBackPARAMDetail action = CallBackPARAMDetail.createCommonAction("grcf");
		action.addPar("appkey", APIModel.appkey);
		action.addPar("signa", sign);
		action.addPar("ts", ts);
		action.addPar("oauth_token", oauth_token);
		action.addPar("uid", uid);
		action.addPar("type", "");
		request(BaseParam.getVIPInfo(this), action, this);
	}

	/**
	 * 提交
	 * */
	private void sendvip() {
		// Set first so the reply is parsed as an application result, and so a refresh triggered by
		// it sends the application again.
		isrefrsh="send";
		vip_remark=text_content.getText().toString().trim();
		if(vip_remark==null){
			vip_remark="";
		}
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		String oauth_token = sp.getString("oauth_token", "");
		String uid = sp.getString("uid", "");
		
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(VipSureActivity.this, "正在发送数据...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apimodel = new APIModel();
		String sign = apimodel.sortStringArray(ts);
		CallBackPARAMDetail action = CallBackPARAMDetail.createCommonAction("grcf");
		action.addPar("appkey", APIModel.appkey);
		action.addPar("signa", sign);
		action.addPar("ts", ts);
		action.addPar("oauth_token", oauth_token);
		action.addPar("uid", uid);
		action.addPar("type", "apply");
		// Holds the id from the gallery's last selection.
		action.addPar("kefu_userid", kefu_userid);
		action.addPar("vip_remark", vip_remark);
		request(BaseParam.getVIPInfo(this), action, this);
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// Two separate checks, one for the title bar's back area and one for the submit button.
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		if (vid == bt_send.getId()) {
			sendvip();
		}

	}

	/**
	 * Created in a field initializer on the main thread, so handleMessage runs the screen updates
	 * there whatever thread the request callbacks use.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 render data, 2 refresh token, 3 session expired, 4 done and close,
			// 5 network failure, 6 tokens refreshed, 7 show the server's res_msg.
			switch (msg.what) {
			case 1:
				setlist();
				break;
			case 2:
				sendrefresh();
				break;
			case 3:// 登录失效
				// With BaseParam.islock set to "yes" the user goes to the gesture lock screen,
				// otherwise to login; both pass isback "1" and close this screen.
				if (BaseParam.islock.equals("yes")) {
					Toast.makeText(VipSureActivity.this, "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
					Intent vipg = new Intent();
					vipg.setClass(VipSureActivity.this, LockActivity.class);
					vipg.putExtra("isback", "1");
					startActivity(vipg);
					finish();
				} else {
					Toast.makeText(VipSureActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
					Intent vipg = new Intent();
					vipg.setClass(VipSureActivity.this, LoginActivity.class);
					vipg.putExtra("isback", "1");
					startActivity(vipg);
					finish();
				}
				break;
			case 4:
				Toast.makeText(VipSureActivity.this, "VIP申请提交成功", Toast.LENGTH_SHORT).show();
				finish();
				break;
			case 5:
				Toast.makeText(VipSureActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 6:
				// commit writes synchronously, so the retried request, which reads oauth_token and
				// uid from preferences, already sees the new values.
				getSharedPreferences("sp_user", Activity.MODE_PRIVATE).edit().putString("oauth_token", oauth_token)
						.putString("refresh_token", refresh_token).putString("expires_in", expires_in)
						.putString("uid", uid).putString("islogin", "ok").commit();
				// "send" repeats the application with the current remark and kefu_userid.
				// Otherwise getinfo reloads from the start and resets isrefrsh to "no".
				if (retry.equals("send")) {
					sendvip();
				} else {
					getinfo();
				}
				break;
			case 7:
				String errmsg = (String) msg.obj;
				Toast.makeText(VipSureActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;

			}
		}
	};

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
	}

	@Override
	public void doRequestFailed(int errortype) {
		// Any transport failure closes the dialog and shows a generic toast through message 5;
		// isrefrsh is left unchanged.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message msg = Message.obtain();
		msg.what = 5;
		handler.sendMessage(msg);
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		// the token refresh response carries the new tokens, so it is not logged
		if (!isrefrsh.equals("yes")) {
			AppTool.Log(result);
		}
		// The dialog is closed before parsing, so every outcome, including a JSON error, ends the
		// progress display.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// In refresh mode, res_code 1 carries new tokens, 0 carries a message to show, and
		// anything else means the session cannot be renewed. A JSON error is only printed, so no
		// message is posted.
		if(isrefrsh.equals("yes")){
			try {
				
				JSONObject obj = new JSONObject(result);
				Message msg = Message.obtain();
				String res_code = obj.getString("res_code");
				if (res_code.equals("1")) {  //刷新接口成功
					oauth_token = obj.getString("oauth_token");
					refresh_token = obj.getString("refresh_token");
					expires_in = obj.getString("expires_in");
					uid = obj.getString("uid");
					// Message 6 saves the new tokens and sends the refused request again.
					msg.what = 6;
					handler.sendMessage(msg);
				} else if(res_code.equals("0")) { // 失败的
					msg.obj = obj.getString("res_msg");
					msg.what = 7;
					handler.sendMessage(msg);
				}else{//  刷新失败的
					msg.what = 3;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(isrefrsh.equals("no")){
		try {
			JSONObject obj = new JSONObject(result);
			Message msg = Message.obtain();
			String res_code = obj.getString("res_code");
			// A successful load reply must hold detailUser, kflist and userCache. A missing key
			// throws JSONException, which is caught below, and then nothing is shown.
			if (res_code.equals("1")) {
				String userinfo = obj.getString("detailUser");
				JSONObject userobj = new JSONObject(userinfo);
				email = userobj.getString("email");
				realname = userobj.getString("realname");
				username = userobj.getString("username");
				typename = userobj.getString("typename");// 会员类型...
				// Stored only in the field; the panel chosen in getinfo still follows the
				// preferences value.
				vip_status = userobj.getString("vip_status");
				
				JSONArray array_mm =obj.getJSONArray("kflist");
				// Both branches append. The list is empty only when i is 0, and there add(0) and
				// add(size()) are the same position, so three staff end up at positions 0, 1 and
				// 2.
				for(int i=0; i<array_mm.length(); i++){
					JSONObject obj_mm = array_mm.getJSONObject(i);
					VipMMBean vipmmbean = new VipMMBean();
					vipmmbean.setVipmm_id(obj_mm.getString("user_id"));
					vipmmbean.setVipmm_name(obj_mm.getString("realname"));
					if(list.size()==0){
						list.add(i, vipmmbean);
					}
					else{
					list.add(list.size(), vipmmbean);
					}
				}
				String accountusrinfo=obj.getString("userCache");
				JSONObject accountobj = new JSONObject(accountusrinfo);
				account_use=accountobj.getString("account_use");
				
				msg.what =1;
				handler.sendMessage(msg);
			} else if (res_code.equals("3")) {// 登录失效的
				msg.what = 2;
				handler.sendMessage(msg);
			} else if(res_code.equals("0")) { // 失败的
				msg.obj = obj.getString("res_msg");
				msg.what = 7;
				handler.sendMessage(msg);
			}else{
				msg.what = 3;
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		else{//提交
			try {
				JSONObject obj = new JSONObject(result);
				Message msg = Message.obtain();
				String res_code = obj.getString("res_code");
				// Success shows a toast and closes the screen through message 4.
				if (res_code.equals("1")) {
					msg.what = 4;
					handler.sendMessage(msg);
				} else if (res_code.equals("3")) {// 登录失效的
					msg.what = 2;
					handler.sendMessage(msg);
				} else if(res_code.equals("0")) { // 失败的
					msg.obj = obj.getString("res_msg");
					msg.what = 7;
					handler.sendMessage(msg);
				}else{
					msg.what = 3;
					handler.sendMessage(msg);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		}
	}

}
