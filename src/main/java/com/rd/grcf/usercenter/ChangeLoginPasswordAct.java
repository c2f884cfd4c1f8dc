/*
 * Lets a logged-in user change the login password: the form is checked locally against the
 * password stored in the sp_user preferences, and then sent to the change-password endpoint. That
 * request and a token refresh both report back through doRequestSucessedStr. It uses the isrefrsh
 * flag to tell which reply arrived and turns the reply into a numbered message for the handler.
 * The handler saves the new password on success, starts a refresh when the server answers res_code
 * 3, and after a good refresh stores the tokens and calls startDataRequest again. Failures and
 * unknown codes send the user to the gesture lock or the login screen.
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
import com.rd.grcf.tools.MD5Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 修改登录密码
 */
public class ChangeLoginPasswordAct extends CommonActivity implements ActivityListener,
		View.OnClickListener
{

	private TextView title;
	private LinearLayout linearLayout_left;
	private EditText edit_originalpassword, edit_findpassword, edit_repassword;// 原密码
																				// ,新密码,确认密码
	private Button bt_submit, bt_ok;
	private Intent intent;
	private TextView text_forget, text_regist;
	private String uid;
	private String oauth_token;
	private String username, realname,phone;
	private GetDialog dia;
	/**
	 * Holds the trimmed new password from startDataRequest until message 1, where it is converted
	 * and saved; every submit attempt overwrites it.
	 */
	private String newpswd;
	private CustomProgressDialog progressDialog = null;
	/**
	 * expires_in, refresh_token, oauth_token and uid are filled from a refresh reply in
	 * doRequestSucessedStr and read only by message 4, which writes them to preferences.
	 */
	private String expires_in;
	private String refresh_token;
	private String errmsg;
	/**
	 * Set to "yes" just before a refresh is sent and back to "no" when any reply or failure
	 * arrives, so the shared callback can tell a refresh reply from a change-password reply.
	 */
	private String isrefrsh = "no";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_changeloginpassword);
		initview();
	}

	/**
	 * 初始化控件
	 */
	public void initview()
	{
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("修改登录密码");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(
				R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
		edit_originalpassword = (EditText) findViewById(R.id.edit_originalpassword);
		edit_findpassword = (EditText) findViewById(R.id.edit_findpassword);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);

	}

	/**
	 * Built on the thread that constructs the activity, so the UI and preference work for each
	 * message runs there. Codes: 1 success, 2 refresh needed, 3 login expired, 4 refresh done, 5
	 * server text in obj.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 1:
				Toast.makeText(ChangeLoginPasswordAct.this, "修改密码成功", Toast.LENGTH_SHORT).show();
				SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// The typed new password goes through MD5Utils.convertMD5 before it is stored, the
				// same call startDataRequest applies to the stored value before comparing it with
				// the typed original.
				newpswd = MD5Utils.convertMD5(newpswd);
				editor.putString("password", newpswd);
				editor.commit();
				finish();
				break;

			
			case 3:
				// With a gesture lock set, the user unlocks through LockActivity instead of
				// logging in again; both screens get isback=1, and this activity stays open
				// underneath.
				if (BaseParam.islock.equals("yes"))
				{
					Toast.makeText(ChangeLoginPasswordAct.this, "登录失效，请输入手势密码",
							Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(ChangeLoginPasswordAct.this, LockActivity.class);
					intent.putExtra("isback", "1");
					ChangeLoginPasswordAct.this.startActivity(intent);
				}
				else
				{
					Toast.makeText(ChangeLoginPasswordAct.this, "登录失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					intent = new Intent();
					intent.setClass(ChangeLoginPasswordAct.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					ChangeLoginPasswordAct.this.startActivity(intent);
				}
				
				
				break;

			case 2:
				sendrefresh();
				break;
			case 4:
				SharedPreferences sp1 = getSharedPreferences("sp_user", MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;
				editor1.commit();
				// The tokens are committed before the retry because startDataRequest reads
				// oauth_token and uid from preferences, not from these fields; the retry also
				// rereads the form, so validation runs again.
				isrefrsh = "no";
				startDataRequest();
				break;

			case 5:
				errmsg = (String) msg.obj;
				Toast.makeText(ChangeLoginPasswordAct.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests new tokens with the stored refresh_token; the reply comes back through
	 * doRequestSucessedStr while isrefrsh is "yes". No progress dialog is shown for this request.
	 */
	private void sendrefresh()
	{
		
		isrefrsh = "yes";
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String refresh_token = sp.getString("refresh_token", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		// The signature is derived from the same timestamp that is sent as ts.
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(ChangeLoginPasswordAct.this), param, this);
		
	}

	/**
	 * 进行修改密码的网络请求
	 */
	private void startDataRequest()
	{
		// A missing key reads as an empty string.
		SharedPreferences prefe = getSharedPreferences("sp_user", MODE_PRIVATE);
		String oauth_token = prefe.getString("oauth_token", "");
		String uid=prefe.getString("uid","");
		String password=MD5Utils.convertMD5(prefe.getString("password",""));
		
		String pswd = edit_originalpassword.getText().toString().trim();
		newpswd = edit_findpassword.getText().toString().trim();
		String renewpwd = edit_repassword.getText().toString().trim();
		if (pswd == null || pswd.equals("")) {
			Toast.makeText(this, "原始密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (newpswd == null || newpswd.equals("")) {
			Toast.makeText(this, "新密码不能为空!", Toast.LENGTH_SHORT).show();
			return;
		}
		// Length is counted after trimming: 7 or 17 characters are rejected, and 8 through 16
		// pass.
		if (newpswd.length()<8 || newpswd.length()>16) {
			Toast.makeText(this, "密码长度必须是8-16位!", Toast.LENGTH_SHORT).show();
			return;
		}
		// A false result from AppTool.checkpassword is reported to the user as a password made
		// only of digits or only of letters.
		if(!AppTool.checkpassword(newpswd)){
			Toast.makeText(this, "不能使用纯数字或纯字母作为密码!", Toast.LENGTH_SHORT).show();
			return;
		}
		if (renewpwd == null || renewpwd.equals("")) {
			Toast.makeText(this, "请确认新密码!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The original password is checked locally, so a mismatch never reaches the server.
		// Example: if the stored value converts to abc12345, typing abc1234 stops here.
		if(!pswd.equals(password)){
			Toast.makeText(this, "原始密码输入错误，请重新输入!", Toast.LENGTH_SHORT).show();
			return;
		}
		
		
		if(!newpswd.equals(renewpwd)){
			Toast.makeText(this, "新密码两次输入不一致，请重新输入!", Toast.LENGTH_SHORT).show();
			return;
		}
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
		param.addPar("uid", 	uid);
		// Both passwords are sent as typed after trimming; only the stored copy goes through
		// convertMD5.
		param.addPar("pswd", pswd);
		param.addPar("newpswd", newpswd);
		param.addPar("type", "userpwd");
		request(BaseParam.getChangepassword(ChangeLoginPasswordAct.this), param, this);

	}

	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		if (vid == linearLayout_left.getId())
		{
			finish();
		}
		else if (vid == bt_ok.getId())
		{
			startDataRequest();
		}
	}

	@Override
	public void doRequestFailed(int what)
	{
		// The flag is reset so a later reply is not taken for a refresh reply. A failure of either
		// request is handled as an expired login (message 3).
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	/**
	 * Not used by this screen; every reply arrives as a string in doRequestSucessedStr.
	 */
	@Override
	public void doRequestSucessed(String actionId, List<Object> obj)
	{

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String json)
	{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		if (isrefrsh.equals("yes"))
		{
			isrefrsh = "no";
			try{
			JSONObject jsonObject = new JSONObject(json);
			Message message = Message.obtain();
			// res_code 1 carries new tokens; any other code means the refresh failed and the user
			// must authenticate again.
			if (jsonObject.getString("res_code").equals("1"))
			{
				oauth_token = jsonObject.getString("oauth_token");
				refresh_token = jsonObject.getString("refresh_token");
				expires_in = jsonObject.getString("expires_in");
				uid = jsonObject.getString("uid");
				message.what = 4;
				handler.sendMessage(message);
			}
			else
			{
				message.what = 3;
				handler.sendMessage(message);
			}
		}
		catch(JSONException e){
			// A malformed reply is only logged and no message is sent, so the screen stays as it
			// is with the dialog already dismissed.
			e.printStackTrace();
		}
		}
		else
		{
			if (progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
			}
			
			try
			{
				JSONObject jsonObject = new JSONObject(json);
				Message message = Message.obtain();
				// Codes of the change request: 1 success, 3 expired token that is retried after a
				// refresh, 0 error text in res_msg, and anything else is handled as an expired
				// login. Example: res_code "3" leads to message 2, then sendrefresh, then message
				// 4 and a second submit.
				if (jsonObject.getString("res_code").equals("1"))
				{
					message.what = 1;
					handler.sendMessage(message);
				}
				else if (jsonObject.getString("res_code").equals("3"))
				{
					message.what = 2;
					handler.sendMessage(message);
				}
				else if (jsonObject.getString("res_code").equals("0"))
				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 5;
					handler.sendMessage(message);
				}
				else
				{
					message.what = 3;
					handler.sendMessage(message);
				}
				
			}
			catch(JSONException e){
				
				e.printStackTrace();
				
			}
		}
	}

}
