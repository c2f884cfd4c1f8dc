/*
 * Lets a logged-in user add an email address. On open it reads email_status from sp_user and
 * either shows the verified address read-only or shows the input and the submit button. Submitting
 * checks the address and sends it with the stored oauth_token and uid; replies arrive in
 * doRequestSucessedStr and reach the handler as numbered messages. A res_code 3 reply starts a
 * token refresh, after which the new tokens are saved and the submission is repeated with the same
 * field content. On success the form is swapped for a confirmation panel that shows the address
 * through AppTool.replaceemail.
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
import com.rd.grcf.tools.AppTool;
import com.rd.grcf.tools.Check;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邮箱认证  在已登陆的状态下补填邮箱
 */
public class EmailsureActivity extends CommonActivity implements ActivityListener,View.OnClickListener{
	private TextView title;
	private LinearLayout linearLayout_left;
	private Button bt_submit,bt_ok;
	/**
	 * rel_sendemail holds the input form and email_ok the panel shown after a successful send.
	 */
	private RelativeLayout rel_sendemail,email_ok;
	private TextView text_senemail;
	private EditText edit_email;
	private TextView tx_email;
	private String uid;
	private String oauth_token;
	/**
	 * email is set from the input only after it passes Check.checkEmail, or from preferences when
	 * already verified; message 1 displays it.
	 */
	private String username,email;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	private String expires_in;
	private String refresh_token;
	private String errmsg;
	/**
	 * "yes" only while a refresh reply is awaited, which tells doRequestSucessedStr how to read
	 * the next reply.
	 */
	private String isrefrsh="no";

	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_emailsure);
		initview();
	}
	/**
	 * 初始化控件
	 */
	public void initview(){
		title=(TextView)findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("邮箱认证");
		linearLayout_left=(LinearLayout)findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		edit_email=(EditText)findViewById(R.id.edit_email);
		bt_submit=(Button)findViewById(R.id.bt_submit);
		bt_ok=(Button)findViewById(R.id.bt_ok);//确定
		text_senemail=(TextView)findViewById(R.id.text_senemail);
		tx_email=(TextView)findViewById(R.id.tx_email);
		bt_submit.setOnClickListener(this);
		bt_ok.setOnClickListener(this);
		rel_sendemail=(RelativeLayout)findViewById(R.id.rel_sendemail);
		email_ok=(RelativeLayout)findViewById(R.id.email_ok);
		   
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String email_status=sp.getString("email_status", "");
		// Only the exact value "1" counts as verified; a missing key reads as empty and shows the
		// input form.
		if(email_status.equals("1")){//邮箱验证通过
			email=sp.getString("email", "");
			edit_email.setVisibility(View.GONE);
			tx_email.setVisibility(View.VISIBLE);
			tx_email.setText(email);
			bt_submit.setVisibility(View.GONE);
			
		}
		else{
			 edit_email.setVisibility(View.VISIBLE);
			 tx_email.setVisibility(View.GONE);
			 bt_submit.setVisibility(View.VISIBLE);
		}
		
	}
	@Override
	public void onClick(View v)
	{
		int vid=v.getId();
		if(vid==bt_submit.getId()){
			startDataRequest();
		}
	
		if(vid==linearLayout_left.getId()){
			EmailsureActivity.this.finish();
		}
		if(vid==bt_ok.getId()){
			finish();
		}
	}
	
	/**
	 * This refresh shows a progress dialog, which is why the refresh branch of
	 * doRequestSucessedStr can dismiss it directly.
	 */
	private void sendrefresh()
	{
		isrefrsh="yes";
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String refresh_token = sp.getString("refresh_token", "");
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
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(EmailsureActivity.this), param, this);
	}
	private void startDataRequest(){
		// length() counts untrimmed characters, so input of only spaces passes here and is left to
		// Check.checkEmail after trimming.
		if(edit_email.length()==0){
			Toast.makeText(this, "邮箱不能为空", Toast.LENGTH_SHORT).show();
    		return;
    	}
		if(!Check.checkEmail(edit_email.getText().toString().trim())){
			Toast.makeText(this, "邮箱填写不正确" ,Toast.LENGTH_SHORT).show();
			return;
		}
		else{
		email=edit_email.getText().toString().trim();
		}
		// Tokens are read from preferences on every call, so a retry after a refresh picks up the
		// values that message 4 has just committed.
		SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
		String oauth_token = sp.getString("oauth_token", "");
		String uid = sp.getString("uid", "");
		dia=new GetDialog();
		progressDialog=dia.getLoginDialog(EmailsureActivity.this, "正在发送...");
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
		param.addPar("email", email);
		request(BaseParam.getEmail(EmailsureActivity.this), param,EmailsureActivity.this);
	}
	@Override
	public void doRequestFailed(int what)
	{
		// The flag is reset so a later reply is not read as a refresh reply; any failure is
		// handled as an expired login.
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		Message message=Message.obtain();
		message.what=3;
		handler.sendMessage(message);
	}

	/**
	 * Not used by this screen; replies arrive as strings in doRequestSucessedStr.
	 */
	@Override
	public void doRequestSucessed(String actionId, List<Object> obj)
	{
		
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String json)
	{
		// Refresh reply: res_code 1 stores the new tokens in fields for message 4, and any other
		// code sends the user to authenticate again.
		if(isrefrsh.equals("yes")){
			isrefrsh = "no";
			progressDialog.dismiss();
			try{
			JSONObject jsonObject = new JSONObject(json);
			Message message=Message.obtain();
			if(jsonObject.getString("res_code").equals("1")){
				oauth_token = jsonObject.getString("oauth_token");
				refresh_token = jsonObject.getString("refresh_token");
				expires_in = jsonObject.getString("expires_in");
				uid = jsonObject.getString("uid");
				message.what=4;
				handler.sendMessage(message);
			}
			else{
				message.what=3;
				handler.sendMessage(message);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		}
		else{
		if (progressDialog != null && progressDialog.isShowing())
		{
			progressDialog.dismiss();
		}
		// Codes of the email request: 1 sent, 3 expired token that is retried after a refresh, 0
		// error text in res_msg, and anything else is handled as an expired login.
		try
		{
			JSONObject jsonObject = new JSONObject(json);
		
			Message message=Message.obtain();
			if(jsonObject.getString("res_code").equals("1")){
				message.what=1;
				handler.sendMessage(message);
				
			}
			else if (jsonObject.getString("res_code").equals("3"))
			{
				message.what = 2;
				handler.sendMessage(message);
			}
			else if(jsonObject.getString("res_code").equals("0")){
				message.obj = jsonObject.getString("res_msg");
				message.what = 5;
				handler.sendMessage(message);
				
			}
			else{
				message.what=3;
				handler.sendMessage(message);
			}
			
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	}
	/**
	 * Runs on the thread that built the activity. Codes: 1 sent, 2 refresh needed, 3 login
	 * expired, 4 refresh done, 5 server text in obj.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				rel_sendemail.setVisibility(View.GONE);
				email_ok.setVisibility(View.VISIBLE);
				// The confirmation shows the stored email field passed through
				// AppTool.replaceemail, not the raw text of the input.
				text_senemail.setText(AppTool.replaceemail(email));
				break;
			
			case 2:
				sendrefresh();
				break;
			case 3:
				// With a gesture lock set, LockActivity is opened instead of the login screen,
				// both with isback=1; this activity is not finished.
				if (BaseParam.islock.equals("yes"))
				{
					Toast.makeText(EmailsureActivity.this, "登录失效，请输入手势密码",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(EmailsureActivity.this, LockActivity.class);
					intent.putExtra("isback", "1");
					EmailsureActivity.this.startActivity(intent);
				}
				else
				{
					Toast.makeText(EmailsureActivity.this, "登录失效，请重新登录",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent();
					intent.setClass(EmailsureActivity.this, LoginActivity.class);
					intent.putExtra("isback", "1");
					EmailsureActivity.this.startActivity(intent);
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
				UserStatic.uid = uid;
				editor1.commit();
				// The tokens are committed first because startDataRequest reads them from
				// preferences; the retry uses whatever the input field still holds.
				isrefrsh = "no";
				startDataRequest();
				break;
			case 5:
				errmsg = (String) msg.obj;
				// Only the exact server text 邮箱已经绑定 keeps the screen open with a hint to pick
				// another address; any other error text is shown and the activity closes.
				if(errmsg.equals("邮箱已经绑定")){
					Toast.makeText(EmailsureActivity.this, "邮箱已经被绑定，请换个邮箱", Toast.LENGTH_SHORT).show();
				}
				else{
					
				Toast.makeText(EmailsureActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				EmailsureActivity.this.finish();
				}
				break;
			default:
				break;
			}
		}
		
	};


}
