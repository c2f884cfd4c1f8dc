/*
 * A screen that sets a new login password for the account named by the session_id its launching
 * intent carries. sendchange checks both fields locally, then sends a signed reset request with a
 * progress dialog shown. The request reports back through the ActivityListener callbacks, which
 * close the dialog and pass an outcome code to the handler: 1 for success, 2 for a server message
 * and 3 for failure. On success the handler shows a toast and closes the screen.
 */
package com.rd.grcf;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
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
import com.rd.grcf.tools.AppTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *@Description: 找回密码改登入密码
 */
public class RePasswordActivity extends CommonActivity implements ActivityListener, View.OnClickListener{

	/**
	 * session_id comes from the launching intent, and findpassword and repassword hold the trimmed
	 * text of the two fields at submit time.
	 */
	private String session_id,findpassword,repassword;
	private EditText edit_findpassword,edit_repassword;
	private GetDialog dia;
	private CustomProgressDialog progressDialog = null;
	private TextView text_regist,text_forget;
	private Button bt_ok;
	private TextView title;
	private LinearLayout linearLayout_left;
	private String errmsg;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_repassword);
		// getExtras() is null when the intent carries no extras, so this screen must be started
		// with a session_id extra.
		session_id = this.getIntent().getExtras().getString("session_id");
		initview();
	}
	private void initview() {
		// The title views are looked up inside the included layout_title, not on the whole window.
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("找回登录密码");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		edit_findpassword = (EditText) findViewById(R.id.edit_findpassword);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);
		bt_ok = (Button) findViewById(R.id.bt_ok);
		bt_ok.setOnClickListener(this);
	}
	private void sendchange() {
		// A null Editable yields null, which the check below treats the same as an empty field.
		findpassword = (edit_findpassword.getText() == null ) ? null : edit_findpassword.getText().toString().trim();
		
		repassword = (edit_repassword.getText() != null ) ? edit_repassword.getText().toString().trim():null;
		// The checks run in order: the field is non-empty, the length is 8 to 16 (7 fails and 16
		// passes), AppTool.checkpassword accepts it, the confirmation is non-empty and the two
		// match. Each failure shows its own toast and sends nothing.
		if (findpassword != null && !findpassword.equals("")) {
			if (findpassword.length() < 8 || findpassword.length() > 16) {
				Toast.makeText(this, "密码长度必须是8-16位!", Toast.LENGTH_SHORT).show();
			} else if (!AppTool.checkpassword(findpassword)) {
				Toast.makeText(this, "不能使用纯数字或纯字母作为密码!", Toast.LENGTH_SHORT).show();
			} else if(repassword != null && !repassword.equals("")){
				if(repassword.equals(findpassword)){
					dia = new GetDialog();
					progressDialog = dia.getLoginDialog(this, "正在提交...");
					progressDialog.show();

					// The same millisecond timestamp feeds the signature and is also sent as ts,
					// so both must come from this one value.
					String ts = Long.toString(System.currentTimeMillis());
					APIModel apiModel = new APIModel();
					String sign = apiModel.sortStringArray(ts);
					CallBackPARAMDetail param = CallBackPARAMDetail
					.createCommonAction("grcf");
					param.addPar("appkey",APIModel.appkey);
					param.addPar("signa",sign);
					param.addPar("ts",ts);
					param.addPar("newpswd",findpassword);
					param.addPar("conf_pwd",repassword);
					param.addPar("session_id",session_id);
					
					// The result comes back in doRequestSucessedStr on a reply, or in
					// doRequestFailed.
					request(BaseParam.getResetpassword(this), param, this);
				}else {
					Toast.makeText(this, "两次密码输入不同，请再次输入!", Toast.LENGTH_SHORT).show();
					// A mismatch clears both fields, so the user types both again.
					edit_findpassword.setText("");
					edit_repassword.setText("");
				}
			}else {
				Toast.makeText(this, "请输入确认密码!", Toast.LENGTH_SHORT).show();
			}
		}else {
			Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid == bt_ok.getId()){
			sendchange();
		}
		if (vid == linearLayout_left.getId()) {
			this.finish();
		}
	}
	
	
	@Override
	public void doRequestFailed(int errorCode) {
		// The dialog exists only once validation has passed and a request was sent, hence the null
		// check.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		// Code 3 makes the handler show the generic failure toast.
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		try {
			String res_msg;
			JSONObject jsonObject = new JSONObject(result);
			Message message = Message.obtain();
			// res_code "1" is success; otherwise res_msg is shown. Missing keys or bad JSON show
			// the request failure.
			if (jsonObject.getString("res_code").equals("1")) {
				message.what = 1;
				handler.sendMessage(message);
			} else {
				res_msg = jsonObject.getString("res_msg");
				message.obj = res_msg;
				message.what = 2;
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			handler.sendEmptyMessage(3);
		}
	}
	

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				
				Toast.makeText(RePasswordActivity.this, "新密码设置成功，请登录", Toast.LENGTH_SHORT)
						.show();
				RePasswordActivity.this.finish();
				break;
			case 2:
				// The server's res_msg is kept in errmsg and shown as given.
				errmsg = (String) msg.obj;
				Toast.makeText(RePasswordActivity.this, errmsg, Toast.LENGTH_SHORT)
					.show();
				break;
			case 3:
				Toast.makeText(RePasswordActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};
}
