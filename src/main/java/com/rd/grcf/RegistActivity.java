/*
 * Collects registration details, checks them locally, and then registers the user through two
 * chained server requests. A separate request sends a verification code to the phone. The isok
 * field records which request is in flight: "no" for sending the code, "check" for verifying it,
 * and "ok" for registering. doRequestSucessedStr reads isok to decide how to parse each reply,
 * then posts a Message code to handler. The handler shows toasts, starts the resend countdown,
 * closes the screen on success, or calls checkcode once verification passes, so registration
 * always goes sendregister, a successful check reply, then checkcode.
 */
package com.rd.grcf;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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
import com.rd.grcf.tools.AppTool;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册
 * 
 */
public class RegistActivity extends CommonActivity implements ActivityListener,
		View.OnClickListener {
	private TextView title;
	private LinearLayout linearLayout_left;
	private Button retrieve_phone_verify_btn;
	private TextView reg_xieyi;
	/**
	 * Replaced on each sendregister and sendphonecode call, and dismissed by whichever request
	 * callback arrives first.
	 */
	private CustomProgressDialog progressDialog = null;
	private Button registerok;
	private EditText edit_userName, edit_password, edit_repassword,
			edit_phonenum, edit_code, edit_realname, edit_referee;
	private CheckBox rem_pwd_cb;
	private String username;
	private String password;
	private String repassword;
	private String realname;
	private String referee;
	private String phonenum;
	private String code;
	private String errmsg;
	private GetDialog dia;
	/**
	 * Request phase marker read by doRequestSucessedStr; it starts as "no", so a reply with no
	 * other phase set is parsed as a code-send reply.
	 */
	private String isok = "no";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_regist);
		initview();
	}

	private void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("注册");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		registerok = (Button) findViewById(R.id.registerok);
		registerok.setOnClickListener(this);
		retrieve_phone_verify_btn = (Button) findViewById(R.id.retrieve_phone_verify_btn);
		retrieve_phone_verify_btn.setOnClickListener(this);
		edit_userName = (EditText) findViewById(R.id.edit_userName);
		edit_password = (EditText) findViewById(R.id.edit_password);
		edit_repassword = (EditText) findViewById(R.id.edit_repassword);
		edit_phonenum = (EditText) findViewById(R.id.edit_phonenum);
		edit_code = (EditText) findViewById(R.id.edit_code);
		edit_realname = (EditText) findViewById(R.id.edit_realname);
		edit_referee = (EditText) findViewById(R.id.edit_referee);
		rem_pwd_cb = (CheckBox) findViewById(R.id.rem_pwd_cb);
		reg_xieyi = (TextView) findViewById(R.id.reg_xieyi);
		reg_xieyi.setOnClickListener(this);
	}

	
	/**
	 * Reads and trims every field, then checks them in a fixed order and stops at the first
	 * failure with a toast. The order is username, 11-character phone, 8–16-character password
	 * accepted by AppTool.checkpassword, matching confirmation, non-empty real name passing
	 * AppTool.checkNameChese with 2–8 characters, non-empty code, and the agreement checkbox. Only
	 * when all pass does it send the code-check request; registration itself waits for that reply.
	 */
	public void sendregister() {
		username = edit_userName.getText() == null ? null : edit_userName
				.getText().toString().trim();
		password = edit_password.getText() == null ? null : edit_password
				.getText().toString().trim();
		repassword = edit_repassword.getText() == null ? null
				: edit_repassword.getText().toString().trim();
		phonenum = edit_phonenum.getText() == null ? null : edit_phonenum
				.getText().toString().trim();
		realname = edit_realname.getText() == null ? null : edit_realname
				.getText().toString().trim();
		referee = edit_referee.getText() == null ? null : edit_referee.getText()
				.toString().trim();
		code = edit_code.getText() != null ? edit_code.getText().toString().trim()
				: null;
		if (username == null || username.equals("")) {
			Toast.makeText(this, "请输入用户名!", Toast.LENGTH_SHORT).show();
		} else {

			if (!isUsernameNO(username)) {
				
				Toast.makeText(this,
								"用户名格式不正确，请输入最短4个字符最长不超过15个字符且不含特殊字符的用户名!",
								Toast.LENGTH_SHORT).show();
			} else {
				if (phonenum == null || phonenum.equals("")) {
					Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
				} else {
					// The phone is checked by length alone, 11 characters after trimming.
					if (phonenum.length() != 11) {
						Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT)
								.show();
					} else {
						if (password == null || password.equals("")) {
							Toast.makeText(this, "请输入密码!", Toast.LENGTH_SHORT)
									.show();
						} else {
							if (password.length() < 8
									|| password.length() > 16) {
								Toast.makeText(this, "密码长度必须是8-16位!",
										Toast.LENGTH_SHORT).show();
							} else {
								if (AppTool.checkpassword(password) == false) {
									Toast.makeText(this, "不能使用纯数字或纯字母作为密码!",
											Toast.LENGTH_SHORT).show();
								} else {
									if (repassword == null
											|| repassword.equals("")) {
										Toast.makeText(this, "请输入确认密码!",
												Toast.LENGTH_SHORT).show();
									} else {
										if (!repassword.equals(password)) {
											Toast.makeText(this, "两次密码输入不同，请再次输入!",
													Toast.LENGTH_SHORT).show();
											// On a mismatch both password fields are cleared so
											// the user re-enters them together.
											edit_password.setText("");
											edit_repassword.setText("");
										} else {
											if (realname == null
													|| realname.equals("")) {
												Toast.makeText(this, "真实姓名不能为空!",
														Toast.LENGTH_SHORT)
														.show();
											} else {
												if (!AppTool
														.checkNameChese(realname)) {
													Toast.makeText(this, "真实姓名需为中文!",
															Toast.LENGTH_SHORT)
															.show();
												} else {
													if (realname.length() < 2
															|| realname
																	.length() > 8) {
														Toast.makeText(
																this,
																"真实姓名需为2-8位中文!", Toast.LENGTH_SHORT).show();
													} else {
														if (code == null || code.equals("")) {
															Toast.makeText(
																	this,
																	"验证码不能为空!",
																	Toast.LENGTH_SHORT).show();
														} else {
															if (rem_pwd_cb
																	.isChecked() == false) {
																Toast.makeText(
																		this,
																		"请阅读《示例平台服务协议》!",
																		Toast.LENGTH_SHORT)
																		.show();
															} else {
																// 先校验验证码
																isok = "check";
																dia = new GetDialog();
																progressDialog = dia
																		.getLoginDialog(
																				this,
																				"正在提交...");
																progressDialog
																		.show();
																// The same millisecond reading is sent as ts and fed
																// to APIModel.sortStringArray to produce signa;
																// every request here builds appkey, signa and ts
																// this way.
																String ts = Long
																		.toString(System.currentTimeMillis());
																APIModel apiModel = new APIModel();
																String sign = apiModel
																		.sortStringArray(ts);
																CallBackPARAMDetail param = CallBackPARAMDetail
																		.createCommonAction("grcf");
																param.addPar(
																		"appkey",
																		APIModel.appkey);
																param.addPar(
																		"signa",
																		sign);
																param.addPar(
																		"ts", ts);
																param.addPar(
																		"phone_code",
																		code);
																param.addPar(
																		"phone",
																		phonenum);
																// Sends only the phone and code to the check
																// endpoint; the reply arrives in
																// doRequestSucessedStr with isok already "check".
																request(BaseParam
																		.getCheckcode(this),
																		param,
																		this);
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}

				}
			}

		}
	}

	/** 提交注册 */
	private void checkcode() {
		// Sets the phase before requesting so the reply is parsed as a registration result. No
		// progress dialog is shown here, because sendregister's dialog was already dismissed when
		// the check reply arrived.
		isok = "ok";
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("phone_code", code);
		param.addPar("phone", phonenum);
		// Resends the checked phone and code together with the account fields; referee goes as
		// inviter and may be an empty string, since sendregister never requires it.
		param.addPar("username", username);
		param.addPar("password", password);
		param.addPar("realname", realname);
		param.addPar("inviter", referee);
		request(BaseParam.getRegister(this), param, this);
	}

	/** 发送手机验证码 */
	private void sendphonecode() {
		// Phase "no" makes the reply parse as a code-send result, which can start the countdown.
		isok = "no";
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(this, "正在提交...");
		progressDialog.show();
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		// The phone number goes under pwd_identify, with an empty type.
		param.addPar("pwd_identify", phonenum);
		param.addPar("type", "");
		request(BaseParam.getPhonecode(this), param, this);
	}

	public boolean isUsernameNO(String username) {
		Pattern p = Pattern.compile("^[_\\u4e00-\\u9fa5a-zA-Z0-9]{4,15}$");

		Matcher m = p.matcher(username);
		return m.matches();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == registerok.getId()) {
			sendregister();
		}
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		if (vid == reg_xieyi.getId()) {
			// 打开协议
			startActivity(new Intent(this, XieyiActivity.class));
		}
		// 获取验证码
		if (vid == retrieve_phone_verify_btn.getId()) {
			// Reads the phone field afresh because sendregister may not have run yet; this also
			// overwrites phonenum for any later request.
			phonenum = edit_phonenum.getText() == null ? null : edit_phonenum
					.getText().toString().trim();
			if (phonenum == null || phonenum.equals("")) {
				Toast.makeText(this, "请输入手机号!", Toast.LENGTH_SHORT).show();
			} else {
				if (phonenum.length() != 11) {
					Toast.makeText(this, "手机号码必须为11位!", Toast.LENGTH_SHORT)
							.show();
				} else {
					sendphonecode();

				}
			}
		}

	}

	@Override
	public void doRequestFailed(int errorCode) {
		// Dismisses the dialog and posts code 3, a generic failure toast, whatever errorCode is.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	/**
	 * List-based results are ignored; this screen handles only string replies.
	 */
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		// The dialog is dismissed in every phase before the reply is parsed.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (isok.equals("ok")) {
			// 解析数据
			try {
				JSONObject jsonObject = new JSONObject(result);
				String res_msg;
				Message message = Message.obtain();
				// res_code "1" means success; any other code, "0" or not, posts code 2 carrying
				// the server's res_msg.
				if (jsonObject.getString("res_code").equals("1")) {
					// 注册成功
					res_msg = jsonObject.getString("res_msg");
					message.obj = res_msg;
					message.what = 1;
					handler.sendMessage(message);
				} else {
					if (jsonObject.getString("res_code").equals("0")) {
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 2;
						handler.sendMessage(message);
					} else {
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 2;
						handler.sendMessage(message);
					}
				}

			} catch (JSONException e) {
				// A malformed reply or missing key is only logged and no message is posted, so the
				// user gets no feedback beyond the dismissed dialog.
				e.printStackTrace();
			}
		} else {
			if (isok.equals("check")) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String res_msg;
					Message message = Message.obtain();
					if (jsonObject.getString("res_code").equals("1")) {
						// 验证码验证获取成功,发送注册请求
						message.what = 6;
						handler.sendMessage(message);
					} else {
						if (jsonObject.getString("res_code").equals("0")) {
							res_msg = jsonObject.getString("res_msg");
							message.obj = res_msg;
							message.what = 2;
							handler.sendMessage(message);
						} else {
							res_msg = jsonObject.getString("res_msg");
							message.obj = res_msg;
							message.what = 2;
							handler.sendMessage(message);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				// 解析数据
				try {
					JSONObject jsonObject = new JSONObject(result);
					String res_msg;
					Message message = Message.obtain();
					if (jsonObject.getString("res_code").equals("1")) {
						// 验证码发送成功，开始倒计时
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 5;
						handler.sendMessage(message);
					} else if (jsonObject.getString("res_code").equals("11")) {
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 2;
						handler.sendMessage(message);
					} else if (jsonObject.getString("res_code").equals("0")) {
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 2;
						handler.sendMessage(message);
					} else {
						res_msg = jsonObject.getString("res_msg");
						message.obj = res_msg;
						message.what = 4;
						handler.sendMessage(message);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

	}

	/**
	 * Created on the thread that constructs the activity, so its toasts, finish and checkcode run
	 * on that thread's looper. Codes: 1 success and close, 2 server message, 3 request failed, 4
	 * code send failed, 5 start countdown, 6 submit registration.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				errmsg = (String) msg.obj;
				Toast.makeText(RegistActivity.this, errmsg, Toast.LENGTH_SHORT)
						.show();
				// 注册成功后关闭页面
				finish();
				break;
			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(RegistActivity.this, errmsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case 3:
				Toast.makeText(RegistActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(RegistActivity.this, "验证码发送失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// 倒计时操作
				MyCount mc = new MyCount(60000, 1000);
				mc.start();
				errmsg = (String) msg.obj;
				Toast.makeText(RegistActivity.this, errmsg, Toast.LENGTH_SHORT)
						.show();
				break;
			case 6:
				checkcode();
				break;
			default:
				break;
			}

		}
	};

	/** 倒计时计时器 */
	class MyCount extends CountDownTimer {

		public MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		/**
		 * Restores the button label, the selectable background and clickability, allowing a new
		 * code request.
		 */
		@Override
		public void onFinish() {
			retrieve_phone_verify_btn.setText("立即获取");
			retrieve_phone_verify_btn
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.register_yzmbtn_selected));
			retrieve_phone_verify_btn.setClickable(true);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division drops the fraction, e.g. 45300 ms left shows 45.
			retrieve_phone_verify_btn.setText(millisUntilFinished / 1000
					+ "秒后重新获取 ");
			retrieve_phone_verify_btn
					.setBackgroundDrawable(getResources().getDrawable(
							R.drawable.register_yzmbtn));
			// Kept unclickable on every tick, so no new code can be requested until onFinish.
			retrieve_phone_verify_btn.setClickable(false);
		}
	}
}
