/*
 * Shows the signed-in user's account center. It loads account figures and real-name verification
 * details from the server, gates the money screens on those details, and lets the user replace the
 * avatar. Loading is a chain driven by whichsend and the handler: onResume sends the account
 * request, its success triggers the real-info request, and that success fills the views. An
 * expired-token reply switches to a refresh request whose new tokens are saved before the account
 * request is sent again; other failures lead to the lock or login screen. The avatar path runs the
 * album or camera, then the crop screen, then an upload through HttpApi.
 */
package com.rd.grcf.usercenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.HttpApi;
import com.rd.grcf.common.HttpApi.HttpRequestListener;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.RoundImageView;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.common.VolleyLoadPicture;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.crop.CropImageActivity;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for its own requests and as the click listener for every tappable view,
 * so both interfaces route back into the same fields.
 */
public class UserCenterAct extends CommonActivity implements ActivityListener,
		OnClickListener {
	private TextView title;
	private Context context;
	private LinearLayout linearLayout_left, linearLayout_right;
	private RelativeLayout rel_safecenter, rel_centerofsure, rel_recharge,
			rel_withdrawals, rel_bankaccount, rel_fundrecord;
	private TextView tx_username, tx_accountnum;
	private Intent dataIntent = null;
	private String islogin;
	private String iswait;
	private String oauth_token, refresh_token, expires_in, uid;
	/**
	 * Names the request whose reply is awaited, so doRequestSucessedStr picks the matching parser:
	 * "0" account basics, "1" token refresh, "2" real-name details. Each send method sets it
	 * before calling request.
	 */
	private String whichsend = "0";
	private String card_id, email, phone_status,
			realname, phone, username;
	private String errmsg;
	private byte[] bytes = null;
	private CustomProgressDialog progressDialog = null;
	private RelativeLayout rel_popw,rel_cancel;
	private RoundImageView pic_head;
	private RelativeLayout rel_photograph,rel_album;
	private GetDialog dia;
	private View contentView;
	Dialog dialog;
	private Dialog picChooseDialog;
	private Dialog shareDialog;
	private PopupWindow popupWindow;
	/**
	 * These start empty, so before real-name details arrive the recharge, withdraw and bank-card
	 * gates stop at their first check, the real-name prompt.
	 */
	private String email_status = "",name_status = "";
	private String path;
	/**
	 * Request codes that onActivityResult tells apart: picking from the album, taking a photo, and
	 * the crop screen returning.
	 */
	private static final int FLAG_CHOOSE_IMG = 5;
	private static final int FLAG_CHOOSE_PHONE = 6;
	private static final int FLAG_MODIFY_FINISH = 7;
	/**
	 * Static so the camera branch of onActivityResult can rebuild the photo's file from the same
	 * name chosen in showShareDialog, since that result is read from the file and not from a
	 * returned path.
	 */
	private static String localTempImageFileName = "";
	
	
	
	
	public static final File FILE_SDCARD = Environment
			.getExternalStorageDirectory() ;
	/**
	 * Camera photos are written under the external storage root in grcf/images/screenshots.
	 */
	public static final File FILE_LOCAL = new File(FILE_SDCARD, "grcf");
	public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
			"images/screenshots");

	public ArrayList<String> param = new ArrayList<String>();
	public ArrayList<String> value = new ArrayList<String>();

	/**
	 * Runs the step that follows each server reply on the thread that created this handler;
	 * msg.what is the step code posted by doRequestSucessedStr or doRequestFailed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Real-name details are loaded. The avatar is redrawn and the views are rebound so the
			// username and bank count pick up the new UserStatic values.
			case 1:
				setImagetou();//设置头像
				initview();//给各个控件赋值
				checkCA();
				break;
			// The server reported an expired access token (res_code 3), so a refresh is sent
			// instead of failing.
			case 2:
				sendrefresh();
				break;
			case 3:// 重新登录
				// Only a user marked as signed in is sent away. With the gesture lock on, the lock
				// screen opens and this screen closes; otherwise the login screen opens on top of
				// this one.
				if (islogin.equals("ok")) {
					if (BaseParam.islock.equals("yes")) {
						Toast.makeText(UserCenterAct.this, "登录失效，请输入手势密码",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(UserCenterAct.this, LockActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
						finish();
					} else {
						Toast.makeText(UserCenterAct.this, "登录失效，请重新登录",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(UserCenterAct.this, LoginActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					}
				}
				break;
			// Refresh succeeded. The tokens are committed to sp_user before sendrequset runs,
			// because sendrequset reads oauth_token and uid back from there; calling it first
			// would resend the stale token.
			case 4:
				SharedPreferences sp1 = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor1 = sp1.edit();
				editor1.putString("oauth_token", oauth_token);
				editor1.putString("refresh_token", refresh_token);
				editor1.putString("expires_in", expires_in);
				editor1.putString("uid", uid);
				editor1.putString("islogin", "ok");
				UserStatic.uid = uid;
				editor1.commit();
				sendrequset();
				break;
			case 5:
				Toast.makeText(UserCenterAct.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 6:
				Toast.makeText(UserCenterAct.this, "无相关数据",
						Toast.LENGTH_SHORT).show();
				break;
			// Account basics are loaded; the real-name request follows.
			case 7:
				sendRealInfo();
				break;
			// Shows the server's own error text from res_msg, passed in msg.obj.
			case 9:
				String errmsg = (String) msg.obj;
				Toast.makeText(UserCenterAct.this, errmsg, Toast.LENGTH_SHORT)
						.show();
				break;

			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_centerofuser);
		context = UserCenterAct.this;
		//清除退出标记
		SharedPreferences sp1 = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor1 = sp1.edit();
		editor1.putString("isexit", "");
		editor1.commit();
		// The account (账户信息) is loaded by onResume, which always follows.
		initview();
	}

	/**
	 * Closes a progress dialog left open while another screen was in front, then loads the
	 * account: first when the screen opens, then again so changes made elsewhere show up.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		sendrequset();
	}

	/**
	 * Binds the title bar, the rows and the avatar, then fills the username and bank count from
	 * sp_user and UserStatic. It runs at creation and again after each real-info load, so it must
	 * stay repeatable; listeners are simply set again. The right title button, which opens login,
	 * stays visible only while islogin is not "ok".
	 */
	public void initview() {
		
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("个人中心");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_right = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_right);
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.GONE);
		linearLayout_right.setOnClickListener(this);
		linearLayout_right.setVisibility(View.VISIBLE);

		tx_username = (TextView) findViewById(R.id.tx_username);
		tx_accountnum = (TextView) findViewById(R.id.tx_accountnum);
		rel_safecenter = (RelativeLayout) findViewById(R.id.rel_safecenter);
		rel_safecenter.setOnClickListener(this);
		rel_centerofsure = (RelativeLayout) findViewById(R.id.rel_centerofsure);
		rel_centerofsure.setOnClickListener(this);
		rel_recharge = (RelativeLayout) findViewById(R.id.rel_recharge);
		rel_recharge.setOnClickListener(this);
		rel_withdrawals = (RelativeLayout) findViewById(R.id.rel_withdrawals);
		rel_withdrawals.setOnClickListener(this);
		rel_bankaccount = (RelativeLayout) findViewById(R.id.rel_bankaccount);
		rel_bankaccount.setOnClickListener(this);
		rel_fundrecord = (RelativeLayout) findViewById(R.id.rel_fundrecord);
		rel_fundrecord.setOnClickListener(this);

		pic_head = (RoundImageView) findViewById(R.id.personal_iv_head);
		pic_head.setOnClickListener(this);
		
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		islogin = preferences.getString("islogin", "");
		String username = preferences.getString("username", "");
		if (islogin.equals("ok")) {
			linearLayout_right.setVisibility(View.GONE);
			tx_username.setText(username);

			// bank_num comes from the account reply and can be empty before that reply, in which
			// case "0张" is shown; for example bank_num "2" shows "2张".
			if (UserStatic.bank_num.equals("") || UserStatic.bank_num.equals(null)) {
				tx_accountnum.setText("0张");
			} else {
				tx_accountnum.setText(UserStatic.bank_num + "张");
			}
		}
	}

	/**
	 * Fetches account basics only when a token is stored; with no token nothing is sent, so a
	 * signed-out user gets no toast or redirect. Requests are signed the same way throughout: a
	 * millisecond timestamp ts is sent as a field and also passed to sortStringArray to produce
	 * signa.
	 */
	private void sendrequset() {
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		islogin = preferences.getString("islogin", "");

		if (!oauth_token.equals("") && !oauth_token.equals(null)) {
			whichsend = "0";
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
			request(BaseParam.getAccountBasic(UserCenterAct.this), param, this);
		}
	}

	/**
	 * Trades the stored refresh_token for new tokens, and the reply is parsed by branch "1".
	 * Unlike sendrequset, it sends even when the stored value is empty.
	 */
	private void sendrefresh() {
		whichsend = "1";
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		String refresh_token = preferences.getString("refresh_token", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(UserCenterAct.this), param, this);
	}

	/**
	 * Fetches real-name and verification status; it is only reached through handler case 7, after
	 * the account basics succeed.
	 */
	private void sendRealInfo() {
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");

		whichsend = "2";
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
		request(BaseParam.getRealInfo(UserCenterAct.this), param, this);
	}
	public void checkCA(){
	}
	/**
	 * Each view id is tested in turn against the clicked one, and every action needs islogin "ok"
	 * as last read in initview or sendrequset. Recharge and withdraw need real-name, phone and
	 * email status "1", in that order, plus a bank count other than "0" or empty; the first
	 * failing check picks the toast. For example, name_status "1" with phone_status "0" shows the
	 * phone prompt even when email is also unverified.
	 */
	@Override
	public void onClick(View v) {
		Intent intent;
		if (v.getId() == linearLayout_right.getId()) {
			intent = new Intent();
			intent.setClass(UserCenterAct.this, LoginActivity.class);
			intent.putExtra("isback", "1");
			startActivity(intent);
		}
		if (v.getId() == rel_safecenter.getId()) {
			if (islogin.equals("ok")) {
				startActivity(new Intent(UserCenterAct.this,
						SafeCenterActivity.class));
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (v.getId() == rel_centerofsure.getId()) {
			if (islogin.equals("ok")) {
				startActivity(new Intent(UserCenterAct.this,
						CACenterActivity.class));
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (v.getId() == rel_recharge.getId()) {
			if (islogin.equals("ok")) {
				if(!name_status.equals("1")){
					Toast.makeText(UserCenterAct.this, "请先进行实名认证", Toast.LENGTH_SHORT)
					.show();
				}else{
					if(!phone_status.equals("1")){
						Toast.makeText(UserCenterAct.this, "请先进行手机认证", Toast.LENGTH_SHORT).show();
					}else{
						if(!email_status.equals("1")){
							Toast.makeText(UserCenterAct.this, "请先进行邮箱认证", Toast.LENGTH_SHORT).show();
						}else{
							if(UserStatic.bank_num.equals("0")||UserStatic.bank_num.equals("")||UserStatic.bank_num.equals(null)){
								Toast.makeText(UserCenterAct.this, "请先绑定银行卡", Toast.LENGTH_SHORT).show();
							}else{
								startActivity(new Intent(UserCenterAct.this,
										RechargeActivity.class));
							}
						}
					}
				}
				
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (v.getId() == rel_withdrawals.getId()) {
			if (islogin.equals("ok")) {
				if(!name_status.equals("1")){
					Toast.makeText(UserCenterAct.this, "请先进行实名认证", Toast.LENGTH_SHORT)
					.show();
				}else{
					if(!phone_status.equals("1")){
						Toast.makeText(UserCenterAct.this, "请先进行手机认证", Toast.LENGTH_SHORT).show();
					}else{
						if(!email_status.equals("1")){
							Toast.makeText(UserCenterAct.this, "请先进行邮箱认证", Toast.LENGTH_SHORT).show();
						}else{
							if(UserStatic.bank_num.equals("0")||UserStatic.bank_num.equals("")||UserStatic.bank_num.equals(null)){
								Toast.makeText(UserCenterAct.this, "请先绑定银行卡", Toast.LENGTH_SHORT).show();
							}else{
								startActivity(new Intent(UserCenterAct.this,
										WithDrawalsActivity.class));
							}
						}
					}
				}				
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// The bank-card screen needs the three verifications but not an existing card, so it stays
		// reachable when bank_num is "0".
		if (v.getId() == rel_bankaccount.getId()) {
			if (islogin.equals("ok")) {
				if(!name_status.equals("1")){
					Toast.makeText(UserCenterAct.this, "请先进行实名认证", Toast.LENGTH_SHORT)
					.show();
				}else{
					if(!phone_status.equals("1")){
						Toast.makeText(UserCenterAct.this, "请先进行手机认证", Toast.LENGTH_SHORT).show();
					}else{
						if(!email_status.equals("1")){
							Toast.makeText(UserCenterAct.this, "请先进行邮箱认证", Toast.LENGTH_SHORT).show();
						}else{
							startActivity(new Intent(UserCenterAct.this,
									BankaccountActivity.class));
						}
					}
				}
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		if (v.getId() == rel_fundrecord.getId()) {
			if (islogin.equals("ok")) {
				startActivity(new Intent(UserCenterAct.this,
						FundRecordActivity.class));
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
		// Tapping the avatar opens the album or camera chooser for a new picture.
		if (v.getId() == pic_head.getId()) {
			if (islogin.equals("ok")) {
				showShareDialog();
			} else {
				Toast.makeText(UserCenterAct.this, "请先登录", Toast.LENGTH_SHORT)
						.show();
			}
		}
	}

	/**
	 * Network failure for any request: the open progress dialog is closed and handler case 5 shows
	 * a generic retry toast.
	 */
	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype,
			List<Object> values) {

	}

	/**
	 * Parses the reply according to whichsend. Each branch only posts a step code to the handler,
	 * so all UI work happens in handleMessage. A JSONException is only printed and no message is
	 * posted, so the chain stops without a toast.
	 */
	@Override
	public void doRequestSucessedStr(String actiontype, String json) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		JSONObject jsonObject;
		if (whichsend.equals("1")) {
			try {
				jsonObject = new JSONObject(json);
				Message message = Message.obtain();
				String res_code = jsonObject.getString("res_code");
				// New tokens are kept in fields until handler case 4 saves them; any other
				// res_code means re-login through case 3.
				if (res_code.equals("1")) {
					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (whichsend.equals("0")) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			try {
				jsonObject = new JSONObject(json);
				Message message = Message.obtain();
				String res_code = jsonObject.getString("res_code");
				// res_code 1 means data, 5 no data, 3 an expired token, 0 a server message, and
				// anything else re-login. On success the fields are copied into UserStatic, whose
				// bank_num later drives the card gates in onClick.
				if (res_code.equals("1")) {
					UserStatic.acc_collection = jsonObject
							.getString("acc_collection");
					UserStatic.acc_nousemoney = jsonObject
							.getString("acc_nousemoney");
					UserStatic.acc_total = jsonObject.getString("acc_total");
					UserStatic.acc_usemoney = jsonObject.getString("acc_usemoney");
					UserStatic.avatar_url = jsonObject.getString("avatar_url");
					UserStatic.bank_num = jsonObject.getString("bank_num");
					UserStatic.uid = jsonObject.getString("userId");
					UserStatic.user_group = jsonObject.getString("user_group");
					UserStatic.username = jsonObject.getString("username");
					UserStatic.vip_status = jsonObject.getString("vip_status");
					UserStatic.acc_usemoney = jsonObject
							.getString("acc_usemoney");
					message.what = 7;
					handler.sendMessage(message);
				} else if (res_code.equals("5")) {
					message.what = 6;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 9;
					handler.sendMessage(message);
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (whichsend.equals("2")) {
			try {
				jsonObject = new JSONObject(json);
				Message message = Message.obtain();
				String res_code = jsonObject.getString("res_code");
				if (res_code.equals("1")) {
					// real_info is read as text and parsed again as its own object. The status
					// fields taken from it are what the onClick gates test.
					String real_info = jsonObject.getString("real_info");
					JSONObject jsonObject1 = new JSONObject(real_info);
					card_id = jsonObject1.getString("card_id");
					email = jsonObject1.getString("email");
					email_status = jsonObject1.getString("email_status");
					name_status = jsonObject1.getString("name_status");
					phone_status = jsonObject1.getString("phone_status");
					realname = jsonObject1.getString("realname");
					phone = jsonObject1.getString("phone");
					username = jsonObject1.getString("username");
					
					message.what = 1;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3")) {
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0")) {
					message.obj = jsonObject.getString("res_msg");
					message.what = 9;
					handler.sendMessage(message);
				} else {
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns false for every key; a back press also runs the two-press exit check.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click(); // 调用双击退出函数
		}
		return false;
	}

	/**
	 * 双击返回键退出
	 */
	private static Boolean isExit1 = false;

	/**
	 * isExit1 is static, so the pending-exit state is shared across instances. The first back
	 * press sets it and a Timer clears it after 2000 ms: a second press at 1500 ms finishes, while
	 * one at 2500 ms only starts a new window. finish closes just this activity.
	 */
	private void exitBy2Click() {
		Timer tExit = null;
		if (isExit1 == false) {
			isExit1 = true; // 准备退出
			Toast.makeText(UserCenterAct.this, "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit1 = false; // 取消退出
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务
		} else {
			finish();
		}
	}
	/**
	 * Builds a full-width dialog anchored to the bottom from usercenter_popwin on every call. The
	 * outer area and cancel only dismiss it; album and camera dismiss it before starting an
	 * activity for result, so it is gone when the picker returns.
	 */
	private void showShareDialog() {
		shareDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
		View contentView = View.inflate(context, R.layout.usercenter_popwin, null);
		rel_popw = (RelativeLayout) contentView.findViewById(R.id.rel_popw);
		rel_popw.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
			}
		});
		rel_cancel = (RelativeLayout) contentView.findViewById(R.id.rel_cancel);
		rel_cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
			}
		});
		rel_album = (RelativeLayout) contentView.findViewById(R.id.rel_album);
		rel_album.setOnClickListener(new OnClickListener() {
			

			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
				Intent intent = new Intent();
				// The picked image comes back in onActivityResult under FLAG_CHOOSE_IMG as a
				// content or file Uri.
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, FLAG_CHOOSE_IMG);
			}
		});
		rel_photograph = (RelativeLayout) contentView.findViewById(R.id.rel_photograph);
		rel_photograph.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				shareDialog.dismiss();
				// The camera is offered only when external storage is mounted, since the photo is
				// written there; otherwise the tap just closes the dialog.
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					try {
						localTempImageFileName = "";
						// The file name is the current time in milliseconds, so a time of 12345 ms
						// gives "12345.png".
						localTempImageFileName =  String.valueOf((new Date())
								.getTime())
								+ ".png";
						File filePath = FILE_PIC_SCREENSHOT;
						if (!filePath.exists()) {
							filePath.mkdirs();
						}

						Intent intent = new Intent(
								MediaStore.ACTION_IMAGE_CAPTURE);
						File f = new File(filePath, localTempImageFileName);
						Uri u = Uri.fromFile(f);
						intent.putExtra("orientation", 0);
						// EXTRA_OUTPUT asks the camera app to save into this file, which is why
						// the camera result is read from the file and not from the returned
						// Intent.
						intent.putExtra(MediaStore.EXTRA_OUTPUT, u);
						startActivityForResult(intent, FLAG_CHOOSE_PHONE);
					} catch (ActivityNotFoundException e) {
						// When no activity handles image capture, the exception is only printed
						// and nothing else happens.
						e.printStackTrace();
					}
				}
			}
		});
		Window window = shareDialog.getWindow();
		window.setContentView(contentView);
		window.setGravity(Gravity.BOTTOM);
		window.setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.popup_anim_style);
		shareDialog.setCanceledOnTouchOutside(true);
		shareDialog.show();
	}
	
	/**
	 * With no avatar URL, the default drawable is shown. A value starting with "htt" is loaded as
	 * it is; anything else is treated as relative to BaseParam.URL_HOST, so "/up/a.png" becomes
	 * URL_HOST + "/up/a.png".
	 */
	private void setImagetou() {
		pic_head = (RoundImageView) findViewById(R.id.personal_iv_head);
		
		if (UserStatic.avatar_url==null||UserStatic.avatar_url.equals("")) {
			pic_head.setImageResource(R.drawable.img);
		} else {
			if (UserStatic.avatar_url.substring(0,3).equals("htt")) {
				VolleyLoadPicture vlp = new VolleyLoadPicture(UserCenterAct.this, pic_head);
				vlp.getmImageLoader().get(UserStatic.avatar_url, vlp.getOne_listener());
				
			}else{
				VolleyLoadPicture vlp = new VolleyLoadPicture(UserCenterAct.this, pic_head);
				vlp.getmImageLoader().get(BaseParam.URL_HOST+UserStatic.avatar_url, vlp.getOne_listener());
			}
		}

	}


	@SuppressLint("ShowToast")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// The three checks below run separately, one per request code. Both album and camera hand
		// a file path to CropImageActivity, whose result comes back under FLAG_MODIFY_FINISH.
		if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
			 
			if (data != null) {
				// 得到图片的全路径
				Uri uri = data.getData();
				// A Uri with an authority, a content Uri, is resolved to a file path through the
				// DATA column; one without, a file Uri, already holds the path.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = getContentResolver().query(uri,
							new String[] { MediaColumns.DATA }, null, null,
							null);
					// 返回 没找到选择图片
					if (null == cursor) {
						Toast.makeText(context,
								getString(R.string.none_picture),
								Toast.LENGTH_SHORT).show();
						return;
					}
					// 光标移动至开头 获取图片路径
					cursor.moveToFirst();
					String path = cursor.getString(cursor
							.getColumnIndex(MediaColumns.DATA));
					cursor.close();
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", path);
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				} else {
					Intent intent = new Intent(this, CropImageActivity.class);
					intent.putExtra("path", uri.getPath());
					startActivityForResult(intent, FLAG_MODIFY_FINISH);
				}
			}
		}
		if (requestCode == FLAG_CHOOSE_PHONE) {
			if (resultCode != RESULT_OK) {
				return;
			}
		// The photo was written to the file named in showShareDialog, so its path is rebuilt from
		// FILE_PIC_SCREENSHOT and localTempImageFileName.
		File file = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
		Intent intent = new Intent(this, CropImageActivity.class);
		intent.putExtra("path", file.getAbsolutePath());
		startActivityForResult(intent, FLAG_MODIFY_FINISH);
		}
		if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) {
			if (data != null) {
				// path holds the cropped file's location, used both for the upload and later to
				// show the image locally.
				path = data.getStringExtra("path");
				System.out.println("zuihou "+ path);
				requestToImage();
				
			}
		}
	}

	/**
	 * Uploads the cropped image to account/toimage.html with the same signed fields as other
	 * requests, plus photo set to the local path. param and value are parallel lists in which the
	 * name at index i pairs with the value at index i, so any added field must go into both at the
	 * same place. Without a connection only a toast is shown and no dialog opens.
	 */
	private void requestToImage() {

		if (!AppTool.hasInternet(context)) {
			Toast.makeText(context,
					getString(R.string.network_err), 3000).show();
		} else {
			dia = new GetDialog();
			progressDialog = dia.getLoginDialog(UserCenterAct.this, "正在获取数据...");
			progressDialog.show();

			SharedPreferences preferences = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
			String oauth_token = preferences.getString("oauth_token", "");
			String uid = preferences.getString("uid", "");
			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);
			ArrayList<String> param = new ArrayList<String>();
			ArrayList<String> value = new ArrayList<String>();
			param.add("appkey");
			value.add(APIModel.appkey);
			param.add("signa");
			value.add(sign);
			param.add("oauth_token");
			value.add(oauth_token);
			param.add("ts");
			value.add(ts);
			param.add("uid");
			value.add(uid);
			param.add("photo");
			value.add(path);
			HttpApi.generalRequestToImage("account/toimage.html",
					new HttpRequestListener<String>() {
						@Override
						public void requestListener(String result) {
							try {
								JSONObject jsonObject = new JSONObject(result);
								// optInt gives 0 when res_code is absent, so a missing code counts
								// as failure. On success the server's URL is stored in UserStatic,
								// but the view shows the local file after a 3000 ms delay, when
								// the dialog closes and the toast appears.
								if (jsonObject.optInt("res_code") == 1) {
									UserStatic.avatar_url = jsonObject
											.getString("url");
									new Handler()
											.postDelayed(
													new Runnable() {
														public void run() {
															if (progressDialog != null
																	&& progressDialog
																			.isShowing()) {
																progressDialog
																		.dismiss();
															}
															pic_head = (RoundImageView) findViewById(R.id.personal_iv_head);
															Bitmap bitmap = BitmapFactory
																	.decodeFile(path);
															pic_head.setImageBitmap(bitmap);
															Toast.makeText(
																	UserCenterAct.this,
																	"头像上传成功",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													}, 3000);
								} else {
									progressDialog.dismiss();
									AppTool.getToast(
											context,
											jsonObject.getString("res_msg"));
								}
							} catch (Exception e) {
								// Any parsing error closes the dialog and is printed, with no
								// toast.
								progressDialog.dismiss();
								e.printStackTrace();
							}

						}
					}, param, value);
		}

	}

}
