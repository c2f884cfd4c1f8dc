/*
 * Shows the login form, sends the trimmed username and password with an appkey, a timestamp and a
 * signature, and handles the JSON reply through a Handler. On res_code "1" the tokens and uid are
 * kept in fields and then written to the "sp_user" preferences together with login flags, and
 * UserStatic.uid and BaseParam flags are set. The "isback" extra chosen by the caller decides
 * whether the screen just finishes or restarts the app's launch activity with a cleared task.
 * Pressing the title back area or pressing Back twice also restarts the app instead of returning
 * to the previous screen.
 */
package com.rd.grcf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.MD5Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录界面
 */
public class LoginActivity extends CommonActivity implements ActivityListener,OnClickListener {
	private LinearLayout linearLayout_left;
	private TextView title;
	private TextView text_forget;
	private TextView text_regist;
	private EditText edit_userName;
	private String username;
	private EditText edit_password;
	private Button loginbutton;
	private String password;
	private String oauth_token;
	private String refresh_token;
	private String expires_in;
	private String uid;
	private String errmsg;
	private GetDialog dia;
	/**
	 * Read from the launching intent in onCreate; "1" and "2" just finish after login, and "4" or
	 * any other value restarts the app.
	 */
	private String isback;
	private String islock;
	private CustomProgressDialog progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logining);
		// The launching intent must carry extras with "isback", because it is used in the success
		// handler without a null check.
		isback = this.getIntent().getExtras().getString("isback");
		MyApplication.getInstance().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		islock ="no";
		initview();
	}

	private void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("登录");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		text_forget = (TextView) findViewById(R.id.text_forget);
		text_regist = (TextView) findViewById(R.id.text_regist);
		loginbutton = (Button) findViewById(R.id.loginbutton);
		loginbutton.setOnClickListener(this);
		text_regist.setOnClickListener(this);
		text_forget.setOnClickListener(this);
		edit_userName = (EditText) findViewById(R.id.edit_userName);
		edit_password = (EditText) findViewById(R.id.edit_password);
	}

	/**
	 * Checks the raw field lengths before any trimming, then delegates to sendlogin.
	 */
	private void checknullandsend(){
		if (edit_userName.length() == 0) {
			Toast.makeText(this, "用户名不能为空", Toast.LENGTH_SHORT).show();
		} else if (edit_password.length() == 0) {
			Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
		} else {
			sendlogin();
		}
	}

	/**
	 * The trimmed values stay in fields because the success handler later stores the username and
	 * password.
	 */
	private void sendlogin() {
		username = edit_userName.getText().toString().trim();
		password = edit_password.getText().toString().trim();

			dia = new GetDialog();
			progressDialog = dia.getLoginDialog(this, "正在登录...");
			progressDialog.show();
			String ts=Long.toString(System.currentTimeMillis());
			APIModel apiModel=new APIModel();
			// signa is derived from the same ts value that is sent with it, so both must come from
			// this one timestamp.
			String sign=apiModel.sortStringArray(ts);
			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("username", username);
			param.addPar("password", password);
		    request(BaseParam.getLogin(this), param, this);

	}


	public void onClick(View v) {
		int VId = v.getId();
		// Instead of finishing, this relaunches the app's launch activity with NEW_TASK and
		// CLEAR_TASK, which drops every activity in the current task.
		if (VId == linearLayout_left.getId()) {
			Intent i = getBaseContext().getPackageManager()
					.getLaunchIntentForPackage(getBaseContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(i);

		}
		if (VId == loginbutton.getId()) {
			checknullandsend();
		}

		if (VId == text_regist.getId()) {
			startActivity(new Intent(this, RegistActivity.class));
		}
		if (VId == text_forget.getId()) {
			startActivity(new Intent(this, ForgetPasswordActivity.class));
		}

	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	/**
	 * The reply is read as JSON; a JSONException is only printed, so the user sees no message
	 * after the dialog closes.
	 */
	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			Message message = Message.obtain();
			// The tokens are copied into fields before message 3 is sent, because the handler
			// reads them from there rather than from the message.
			if (jsonObject.getString("res_code").equals("1")) {
				oauth_token = jsonObject.getString("oauth_token");
				refresh_token = jsonObject.getString("refresh_token");
				expires_in = jsonObject.getString("expires_in");
				uid = jsonObject.getString("uid");
				message.what = 3;
				handler.sendMessage(message);
			} else {
				// The server's res_msg is passed in obj and shown as a toast by case 4.
				String res_msg= jsonObject.getString("res_msg");
				message.obj =res_msg;
				message.what = 4;
				handler.sendMessage(message);

			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A transport failure closes the dialog and always shows the fixed retry text through message
	 * 5.
	 */
	@Override
	public void doRequestFailed(int step) {
		if(progressDialog!=null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}
	/**
	 * Codes 3, 4 and 5 are the ones posted by the callbacks above; 1 and 2 put an error on a field
	 * and focus it.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
				case 1:
					edit_userName.requestFocus();
					Spanned name = Html
							.fromHtml("<font color='red'>用户名不能为空!</font>");
					edit_userName.setError(name);
					break;
				case 2:
					edit_password.requestFocus();
					Spanned passwordTip = Html
							.fromHtml("<font color='red'>密码不能为空!</font>");
					edit_password.setError(passwordTip);
					break;
				// Saves the session to "sp_user" and resets iskill and size to empty strings;
				// commit writes synchronously before the navigation below runs.
				case 3:
					Toast.makeText(LoginActivity.this,"登录成功",Toast.LENGTH_SHORT).show();
					SharedPreferences sp = LoginActivity.this.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("oauth_token", oauth_token);
					editor.putString("refresh_token", refresh_token);
					editor.putString("expires_in", expires_in);
					editor.putString("uid", uid);
					editor.putString("islogin", "ok");
					editor.putString("username",username);
					// The password is passed through MD5Utils.convertMD5 before it is stored; the
					// password field then holds the converted value.
					password = MD5Utils.convertMD5(password);
					editor.putString("password",password);
					editor.putString("iskill","");
					editor.putString("size","");
					// These static flags are set here so that other screens can see that a login
					// has just happened.
					BaseParam.isfirstlogin = "yes";
					UserStatic.uid = uid;
					editor.putString("islock","no");
					editor.commit();
					// Only "2" also sets BaseParam.isopen; "4" and the default branch both set
					// ishome and restart the launch activity.
					if (isback.equals("1")) {
						LoginActivity.this.finish();
					} else if (isback.equals("2")) {
						BaseParam.isopen = "yes";
						LoginActivity.this.finish();
					} else if(isback.equals("4")){
						// finish is called before the restart here, but the launch intent's
						// CLEAR_TASK still removes any remaining activities.
						LoginActivity.this.finish();
						BaseParam.ishome = "yes";
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						LoginActivity.this.startActivity(i);
					}else{
						BaseParam.ishome = "yes";
						LoginActivity.this.finish();
						Intent i = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName());
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
						LoginActivity.this.startActivity(i);

					}

					break;

				case 4:
					errmsg =(String) message.obj;
					Toast.makeText(LoginActivity.this,  errmsg, Toast.LENGTH_SHORT).show();
					break;
				// Shown for network failures only, not for server error codes.
				case 5:
					Toast.makeText(LoginActivity.this, "登录失败，请稍后再试。", Toast.LENGTH_SHORT).show();
					break;

			}
		}
	};

	/**
	 * Time of the last Back press that showed the hint; starting at 0 means the first press always
	 * shows the hint.
	 */
	private long exitTime = 0;
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// A second press within 2000 ms restarts the app: a press at 1500 ms after the hint
			// restarts it, while one at 2500 ms shows the hint again and resets the timer.
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this.getApplicationContext(), "再按一次重启程序", Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
				return true;
			} else {
				// Sets ishome and relaunches with a cleared task, the same way the title back area
				// does.
				this.finish();
				BaseParam.ishome="yes";
				Intent i = getBaseContext().getPackageManager()
						.getLaunchIntentForPackage(getBaseContext().getPackageName());
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(i);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
