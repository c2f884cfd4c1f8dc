/*
 * Shows the signed-in user's account figures (available, frozen, awaiting collection and awaiting
 * repayment) and opens the recharge, withdrawal and investment record screens. Every onResume
 * sends a signed account request built from the oauth_token and uid in the "sp_user" preferences.
 * doRequestSucessedStr parses the JSON reply, copies fields into UserStatic and posts a numbered
 * message to handler, which updates the views or navigates. A res_code of "3" starts a
 * refresh_token request, and the isrefrsh flag tells the callback to read the next reply as the
 * refresh reply. A successful refresh saves the new tokens and repeats the account request.
 */
package com.rd.grcf.assetdetails;

import android.annotation.SuppressLint;
import android.app.Dialog;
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
import com.rd.grcf.tools.AppTool;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetdetailsActivity extends CommonActivity implements ActivityListener,View.OnClickListener
{
	private RelativeLayout rel_rechargerecord;
	private RelativeLayout rel_withdrawals;
	private RelativeLayout rel_investment;
	private TextView title;
	private TextView tx_accountmoney;
	private TextView tx_forzen;
	private TextView tx_waitmoney;
	private TextView tx_waitpaymoney;
	private LinearLayout linearLayout_left;
	/**
	 * Holds "yes" only while a refresh_token request is outstanding. sendrefresh sets it and the
	 * refresh's reply or failure clears it.
	 */
	private String isrefrsh = "no";
	private String errmsg;
	private String uid;
	private String username;
	private String islock;
	/**
	 * These three fields and uid hold the credentials parsed from a refresh reply until handler
	 * case 4 writes them to preferences.
	 */
	private String oauth_token;
	private String refresh_token;
	private String expires_in;
	private GetDialog dia;
	Dialog dialog;
	private CustomProgressDialog progressDialog = null;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_assetdetails);
		islock = MyApplication.getInstance().getSharedPreferences("sp_user", MODE_PRIVATE)
				.getString("islock", "");
		initview();
		
	}
	
	
	
	/**
	 * Message codes: 1 the account figures are in UserStatic, 2 the token expired, 3 the login is
	 * invalid, 4 the refresh succeeded, 5 the request failed, 6 there is no data, 7 a server
	 * message is in obj. The Handler binds to the looper of the thread that builds the activity,
	 * so these view updates run there.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// doRequestSucessedStr fills UserStatic before it posts what 1, so these reads
					// show the latest reply.
					tx_accountmoney.setText(AppTool.addMoney(UserStatic.acc_usemoney) + "元");
					tx_forzen.setText(AppTool.addMoney(UserStatic.acc_nousemoney) + "元");
					tx_waitmoney.setText(AppTool.addMoney(UserStatic.acc_collection) + "元");
					tx_waitpaymoney.setText(AppTool.addMoney(UserStatic.acc_repaytotal) + "元");
					break;
				case 2:
					sendrefresh();
					break;
				case 3:
					// With gesture lock on, the lock screen opens on top of this one, which stays
					// alive. Otherwise the login screen opens and this activity finishes, so back
					// cannot return to a page whose session is invalid.
					if (BaseParam.islock.equals("yes"))
					{
						Toast.makeText(AssetdetailsActivity.this, "登录失效，请输入手势密码", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						intent.setClass(AssetdetailsActivity.this, LockActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					} else
					{
						Toast.makeText(AssetdetailsActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent();
						intent.setClass(AssetdetailsActivity.this, LoginActivity.class);
						intent.putExtra("isback", "0");
						startActivity(intent);
						finish();
					}
					break;
				case 4:
					// The new tokens must be stored before sendrequset runs, because sendrequset
					// reads oauth_token and uid from "sp_user" and not from these fields. commit()
					// writes synchronously before the retry.
					SharedPreferences sp1 = getSharedPreferences("sp_user", MODE_PRIVATE);
					SharedPreferences.Editor editor1 = sp1.edit();
					editor1.putString("oauth_token", oauth_token);
					editor1.putString("refresh_token", refresh_token);
					editor1.putString("expires_in", expires_in);
					editor1.putString("uid", uid);
					editor1.putString("islogin", "ok");
					
					UserStatic.uid = uid;
					
					editor1.commit();
					isrefrsh = "no";
					sendrequset();
					break;
				case 5:
					Toast.makeText(AssetdetailsActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT)
							.show();
					break;
				case 6:
					Toast.makeText(AssetdetailsActivity.this, "无相关数据", Toast.LENGTH_SHORT).show();
					break;
				case 7:
					errmsg = (String) msg.obj;
					Toast.makeText(AssetdetailsActivity.this, errmsg, Toast.LENGTH_SHORT).show();
					break;
				
				default:
					break;
			}
			
		}
		
	};
	
	public void initview()
	{
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("资产详情");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(
				R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		// The title's back arrow is hidden, so the user leaves through onKeyDown's double-press
		// exit.
		linearLayout_left.setVisibility(View.GONE);
		rel_rechargerecord = (RelativeLayout) findViewById(R.id.rel_rechargerecord);
		rel_withdrawals = (RelativeLayout) findViewById(R.id.rel_withdrawals);
		rel_investment = (RelativeLayout) findViewById(R.id.rel_investment);
		rel_rechargerecord.setOnClickListener(this);
		rel_withdrawals.setOnClickListener(this);
		rel_investment.setOnClickListener(this);
		tx_accountmoney = (TextView) findViewById(R.id.tx_accountmoney);
		tx_forzen = (TextView) findViewById(R.id.tx_forzen);
		tx_waitmoney = (TextView) findViewById(R.id.tx_waitmoney);
		tx_waitpaymoney = (TextView) findViewById(R.id.tx_waitpaymoney);
		
	}
	
	/**
	 * Signs the request by passing the millisecond timestamp through APIModel.sortStringArray and
	 * sends appkey, signature, ts, token and uid. An empty stored token means there is no session,
	 * so it goes to the login screen and finishes instead.
	 */
	private void sendrequset()
	{
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		if (!oauth_token.equals("") && !oauth_token.equals(null))
		{
			
			// The same ts string is signed and sent, so both carry the same value.
			String ts = Long.toString(System.currentTimeMillis());
			APIModel apiModel = new APIModel();
			String sign = apiModel.sortStringArray(ts);
			CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("oauth_token", oauth_token);
			param.addPar("uid", uid);
			request(BaseParam.getAccountBasic(this), param, this);
		} else
		{
			Intent intent = new Intent();
			intent.setClass(AssetdetailsActivity.this, LoginActivity.class);
			intent.putExtra("isback", "0");
			startActivity(intent);
			finish();
		}
		
	}
	
	/**
	 * isrefrsh is set before the request goes out, so the callback reads the reply as a refresh
	 * reply. This request carries only refresh_token and the signature, without uid.
	 */
	private void sendrefresh()
	{
		isrefrsh = "yes";
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String refresh_token = preferences.getString("refresh_token", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(this), param, this);
		
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// The figures are fetched again each time the screen returns to the foreground, including
		// after the login or lock screen closes.
		sendrequset();
	}
	
	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		// The three checks are independent ifs. Each row has its own id, so a click opens at most
		// one record screen.
		if (vid == rel_rechargerecord.getId())
		{
			startActivity(new Intent(this, RechargeRecordActivity.class));
			
		}
		if (vid == rel_withdrawals.getId())
		{
			startActivity(new Intent(this, WithDrawalscActivity.class));
			
		}
		
		if (vid == rel_investment.getId())
		{
			startActivity(new Intent(this, InvestMentActivity.class));
			
		}
		
	}
	
	/**
	 * Clearing isrefrsh means a failed refresh leaves nothing pending, and the next reply is
	 * parsed as an account reply.
	 */
	@Override
	public void doRequestFailed(int errortype)
	{
		// Balance and refresh failures both end up as what 5.
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
		
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {




	}


	/**
	 * The branch is chosen by isrefrsh and not by actiontype. A refresh reply gives res_code 1 →
	 * what 4, 0 → what 7, anything else → what 3. An account reply gives 1 → what 1, 5 → what 6, 3
	 * → what 2, 0 → what 7, anything else → what 3. A JSONException is only printed and posts
	 * nothing, so the screen stays unchanged.
	 */
	@Override
	public void doRequestSucessedStr(String actiontype, String result)
	{
		// token refresh responses carry credentials and are not logged
		if (!isrefrsh.equals("yes"))
			AppTool.Log("result=================" + result);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		if (isrefrsh.equals("yes"))
		{
			// The flag is cleared before parsing, so a refresh reply that fails to parse still
			// frees the next reply to be read as account data.
			isrefrsh = "no";
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1"))
				{
					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0"))
				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				} else
				{
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		} else
		{
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1"))
				{
					// getString throws if a key is missing. In that case the fields already
					// assigned stay changed in UserStatic, but what 1 is never posted.
					UserStatic.acc_collection = jsonObject.getString("acc_collection");
					UserStatic.acc_nousemoney = jsonObject.getString("acc_nousemoney");
					UserStatic.acc_total = jsonObject.getString("acc_total");
					UserStatic.acc_usemoney = jsonObject.getString("acc_usemoney");
					UserStatic.bank_num = jsonObject.getString("bank_num");
					UserStatic.uid = jsonObject.getString("userId");
					UserStatic.user_group = jsonObject.getString("user_group");
					UserStatic.username = jsonObject.getString("username");
					UserStatic.vip_status = jsonObject.getString("vip_status");
					UserStatic.acc_repaytotal = jsonObject.getString("acc_repaytotal");
					message.what = 1;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("5"))
				{
					message.what = 6;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3"))
				{
					// expired token: request a new one
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0"))
				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				}

				else
				{
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Static, so it is shared by every instance. It is true for 2000 ms after the first back
	 * press.
	 */
	private static Boolean isExit1 = false;
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (progressDialog != null && progressDialog.isShowing())
				progressDialog.dismiss();
			exitBy2Click();
			
		}
		
		return false;
	}
	
	/**
	 * A first press sets isExit1, shows a hint and schedules a Timer task that clears the flag
	 * after 2000 ms on the Timer's own thread. A second press inside that window finishes the
	 * activity and ends the process with System.exit(0).
	 */
	private void exitBy2Click()
	{
		Timer tExit = null;
		if (isExit1 == false)
		{
			isExit1 = true;
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			tExit = new Timer();
			tExit.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					isExit1 = false;
				}
			}, 2000);
			
		} else
		{
			finish();
			System.exit(0);
		}
		
	}
	
	
}
