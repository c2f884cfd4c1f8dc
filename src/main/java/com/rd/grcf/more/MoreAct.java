/*
 * Builds the More tab: rows that open the notice, invitation, FAQ and about screens, plus a share
 * row, an update row and a logout button. The logout button shows only while the sp_user
 * preferences hold islogin equal to "ok". initview sends most rows to the shared onClick
 * dispatcher, then starts a silent Umeng update check. That check's listener records isUpdata and
 * switches the update row between its text and a new-version marker. A later tap on the update row
 * either runs a second check with Umeng's own popup or shows a toast, depending on that flag. Back
 * presses go through a two-press exit guarded by a static flag, and onResp turns WeChat share
 * results into toasts.
 */
package com.rd.grcf.more;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.MainTabAct;
import com.rd.grcf.R;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.homepage.SharePopupWindow;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description:更多
 */
public class MoreAct extends CommonActivity implements ActivityListener,View.OnClickListener, IWXAPIEventHandler{
	/**
	 * Captures the activity itself, so the anonymous listeners below can pass a Context without
	 * using their own this.
	 */
	private Context context = MoreAct.this;

	private Button bt_exit;
	/**
	 * Kept in a field so the confirm and cancel listeners, built before the dialog exists, can
	 * dismiss the same dialog when clicked.
	 */
	Dialog dialog;

	private TextView title;
	private LinearLayout linearLayout_left;

	private RelativeLayout rel_noticecenter;

	private RelativeLayout rel_invitation;
	private RelativeLayout rel_commonproblem;
	private RelativeLayout rel_aboutus;
	private RelativeLayout rel_update;// 版本更新
	private RelativeLayout rel_share;// 分享

	/**
	 * Only the exact string "ok" counts as logged in; a missing key reads as "" and hides the
	 * logout button.
	 */
	private String islogin;

	// 版本更新
	private ImageView iv_updata;
	private TextView tv_updata;
	/**
	 * Written by the Umeng listener and read by the update row's click handler, so a tap before
	 * the first check answers is treated as no new version.
	 */
	private boolean isUpdata = false; // 是否有新版本
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_more);
		initview();
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// Re-read on every resume, so coming back after a login or logout elsewhere shows or hides
		// the logout button without recreating the screen.
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
				"sp_user", Context.MODE_PRIVATE);
		islogin = sp.getString("islogin", "");
		AppTool.Log("islogin=================" + islogin);
		if(islogin.equals("ok")){
			bt_exit.setVisibility(View.VISIBLE);
		}else{
			bt_exit.setVisibility(View.GONE);
			
		}
	}

	public void initview() {
		
		// title
		title = ((TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name));
		title.setText("更多");
		linearLayout_left = ((LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left));
		linearLayout_left.setOnClickListener(this);
		// The back arrow is hidden on this tab root, though its click listener is still attached.
		linearLayout_left.setVisibility(View.GONE);
		
		rel_noticecenter = (RelativeLayout) findViewById(R.id.rel_noticecenter);
		rel_invitation = (RelativeLayout) findViewById(R.id.rel_invitation);
		rel_commonproblem = (RelativeLayout) findViewById(R.id.rel_commonproblem);
		rel_aboutus = (RelativeLayout) findViewById(R.id.rel_aboutus);
		rel_update = (RelativeLayout) findViewById(R.id.rel_update);
		rel_share = (RelativeLayout) findViewById(R.id.rel_share);

		rel_noticecenter.setOnClickListener(this);
		rel_invitation.setOnClickListener(this);
		rel_commonproblem.setOnClickListener(this);
		rel_aboutus.setOnClickListener(this);
		rel_update.setOnClickListener(this);
		rel_share.setOnClickListener(this);

		bt_exit = (Button) findViewById(R.id.bt_exit);
		bt_exit.setOnClickListener(this);
		// Same check as onResume; on first show both run, since onResume follows onCreate.
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
				"sp_user", Context.MODE_PRIVATE);
		islogin = sp.getString("islogin", "");
		if(islogin.equals("ok")){
			bt_exit.setVisibility(View.VISIBLE);
		}else{
			bt_exit.setVisibility(View.GONE);
			
		}
		
		
		tv_updata = (TextView) findViewById(R.id.other_tv_updata);
		iv_updata = (ImageView) findViewById(R.id.other_iv_updata);
		// Auto popup is off, so this first check only reports a status to the listener, which
		// swaps the text for the new-version marker. Any status other than Yes or No leaves isUpdata
		// at its previous value.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			
			@Override
			public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
				switch (updateStatus) {
				case UpdateStatus.Yes: // has update
					isUpdata = true;
					break;
				case UpdateStatus.No: // has no update
					isUpdata = false;
					break;
				}
				if (isUpdata) {
					tv_updata.setVisibility(View.GONE);
					iv_updata.setVisibility(View.VISIBLE);
				} else {
					tv_updata.setVisibility(View.VISIBLE);
					iv_updata.setVisibility(View.GONE);
				}
			}
		});
		// Until this check answers, the text and marker keep the visibility set in the layout.
		UmengUpdateAgent.update(this);
		
		// Replaces the shared listener given to rel_update earlier in this method, so taps on this
		// row run here instead of in onClick.
		rel_update.setOnClickListener(new View.OnClickListener() { // 升级按钮点击事件
					public void onClick(View v) {
						if (isUpdata) { // 如果有新版本
							// Auto popup is switched back on before the second update call so
							// Umeng can present its own prompt; without it the second call would
							// only reach the listener again.
							UmengUpdateAgent.setUpdateAutoPopup(true);
							UmengUpdateAgent.setUpdateCheckConfig(false);
							UmengUpdateAgent.update(context);
						} else {
							Toast.makeText(context, getString(R.string.other_updata_no),Toast.LENGTH_LONG).show();
						}

					}

				});
	}

	@Override
	public void onClick(View v) {
		// Each block compares the clicked id with one row's id; they are separate ifs, so with
		// distinct ids exactly one block runs.
		int vid = v.getId();
		if (vid == rel_noticecenter.getId()) {
			Intent in = new Intent(MoreAct.this,
					NoticeCenterActivity.class);
			startActivity(in);
		}
		
		if (vid == rel_aboutus.getId()) {
			Intent in = new Intent(context, AboutusActivity.class);
			startActivity(in);
		}
		
		if (vid == rel_invitation.getId()) {
			Intent in = new Intent(context, InvitationActivity.class);
			startActivity(in);
		}
		if (vid == rel_commonproblem.getId()) {
			Intent in = new Intent(context,UserProblemActivity.class);
			startActivity(in);
		}
		
		// After a confirm, logout clears the whole sp_user file, not just the login flag, then opens the main tab
		// and closes this screen.
		if (vid == bt_exit.getId()) {
			// 注销前确认
			dialog = new GetDialog().getZxDialog(context, new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
					SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					editor.clear();
					editor.commit();
					Intent in = new Intent(context, MainTabAct.class);
					startActivity(in);
					finish();
				}
			}, new View.OnClickListener() {
				public void onClick(View view) {
					dialog.dismiss();
				}
			}, getWindowManager().getDefaultDisplay().getWidth());
			dialog.show();
		}
		
		if (vid == rel_share.getId()) {
			Intent in = new Intent();
			in.setClass(context, SharePopupWindow.class);
			// The share screen is opened as an activity with the int extra share set to 1.
			in.putExtra("share", 1);
			startActivity(in);

		}
		
		if (vid == rel_update.getId()) {
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		

	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
		

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String values) {
		

	}
	
	/**
	 * Static, so it is shared by every MoreAct instance; the first back press sets it and a timer
	 * clears it 2000 ms later.
	 */
	private static Boolean isExit1 = false;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode ==KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

	/**
	 * Trace: a press at t=0 sets the flag and shows the toast; a second press before t=2000 ms
	 * finishes and exits; after 2000 ms the timer task clears the flag, and the next press starts
	 * over.
	 */
	private void exitBy2Click() {
		if (!isExit1) {
			isExit1 = true;
			Toast.makeText(MoreAct.this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				public void run() {
					
					isExit1 = false;
				}
			}, 2000);// 2秒后将启动任务
		} else {
			finish();
			// Ends the whole process, not just this activity, so every other screen goes with it.
			System.exit(0);
		}
	}

	@Override
	public void onReq(BaseReq req) {// 微信方法
		

	}

	@Override
	public void onResp(BaseResp resp) {
		// Any error code other than the three handled ones falls to the default message.
		String result = null;
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "发送成功";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "取消";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "发送失败";
			break;
		default:
			result = "出现异常";
			break;
		}
		Toast.makeText(this, result, Toast.LENGTH_LONG).show();

	}

}
