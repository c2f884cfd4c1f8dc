/*
 * Shows the security-center screen: a gesture-lock switch plus rows that open the login-password,
 * pay-password and gesture-change screens. onCreate reads the stored "islock" value and login
 * password from the "sp_user" preferences, and initview draws the switch and sets the shared
 * BaseParam.isopen flag. onResume then calls isopenhand, which consumes that flag, writes "islock"
 * back to preferences and flips the local islock field so it names the action the next switch tap
 * will take. Tapping the switch opens a dialog that checks the typed login password before either
 * launching LockSetupActivity or turning the lock off.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.gustruelock.LockSetupActivity;
import com.rd.grcf.tools.MD5Utils;

import java.util.List;

/**
 * 安全中心
 */
public class SafeCenterActivity extends CommonActivity implements
		ActivityListener, OnClickListener {

	private TextView title;
	private LinearLayout linearLayout_left;
	private ImageView img_handpassword;
	/**
	 * Holds the action the next switch tap performs, not the stored state: after isopenhand runs,
	 * "yes" means the tap enables the lock and anything else means it disables it.
	 */
	private String islock;
	private String isopen = "";
	/**
	 * Stored login password after MD5Utils.convertMD5, compared directly with the text typed in
	 * the dialog; it is read again in onResume so a password changed on another screen is used.
	 */
	private String password;
	private RelativeLayout rel_loginpassword, rel_paypassword, rel_changehandpassword;
	MyApplication myApp = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_safecenter);
		myApp = (MyApplication) this.getApplication();
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Activity.MODE_PRIVATE);
		islock = preferences.getString("islock", "");
		password = preferences.getString("password", "");
		password = MD5Utils.convertMD5(password);
		initview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		password = MD5Utils.convertMD5(getSharedPreferences("sp_user", MODE_PRIVATE).getString("password", ""));
		isopenhand();//判断是否显示隐藏手势切换按钮
	}
	
	public void initview() {
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("安全中心");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.VISIBLE);
		img_handpassword = (ImageView) this
				.findViewById(R.id.img_handpassword);
		img_handpassword.setOnClickListener(this);
		rel_loginpassword = (RelativeLayout) this.findViewById(R.id.rel_loginpassword);
		rel_loginpassword.setOnClickListener(this);
		rel_paypassword = (RelativeLayout) this.findViewById(R.id.rel_paypassword);
		rel_paypassword.setOnClickListener(this);
		rel_changehandpassword = (RelativeLayout) this.findViewById(R.id.rel_changehandpassword);
		rel_changehandpassword.setOnClickListener(this);

		// Only the exact string "yes" counts as on; a missing key reads as "" and takes the off
		// branch. The BaseParam.isopen value set here is consumed by isopenhand in the onResume
		// that follows onCreate.
		if (islock.equals("yes")) {
			img_handpassword.setImageResource(R.drawable.switch_on);
			rel_changehandpassword.setVisibility(View.VISIBLE);
			BaseParam.isopen = "yes";
		} else {
			BaseParam.isopen = "no";
			img_handpassword.setImageResource(R.drawable.switch_off);
			rel_changehandpassword.setVisibility(View.GONE);
		}

	}

	Dialog dialog;

	/**
	 * Applies the pending BaseParam.isopen request. "yes" stores islock=yes, shows the switch on
	 * and sets the local islock to "no", so the next tap turns the lock off; "no" does the
	 * reverse. Any other value, including the "" it is reset to afterwards, changes nothing, so
	 * later onResume calls do not apply the change again.
	 */
	public void isopenhand() {
		if (BaseParam.isopen.equals("yes")) {
			SharedPreferences sp = getSharedPreferences("sp_user",Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			islock = "no";
			BaseParam.islock = "yes";
			editor.putString("islock", BaseParam.islock);
			img_handpassword.setImageResource(R.drawable.switch_on);
			rel_changehandpassword.setVisibility(View.VISIBLE);
			editor.commit();
			BaseParam.isopen = "";
		} else if (BaseParam.isopen.equals("no")) {
			SharedPreferences sp = getSharedPreferences("sp_user",Context.MODE_PRIVATE);
			Editor editor = sp.edit();
			islock = "yes";
			BaseParam.islock = "no";
			editor.putString("islock", BaseParam.islock);
			img_handpassword.setImageResource(R.drawable.switch_off);
			rel_changehandpassword.setVisibility(View.GONE);
			editor.commit();
			BaseParam.isopen = "";
		}
	}

	

	private void showDialog() {
		dialog = new Dialog(this, R.style.dialog_kuang);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_lock_loginpassword);
		Button confirm = (Button) dialog.findViewById(R.id.confirm);
		Button cancel = (Button) dialog.findViewById(R.id.cancel);
		confirm.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				EditText edit_pasword = (EditText) dialog.findViewById(R.id.edit_pasword);
				String epassword = null;
				// epassword stays null when the field has no text; the check below treats null and
				// blank alike and asks for a password.
				if(edit_pasword.getText()==null){
					epassword = null;
				}else{
					epassword =	edit_pasword.getText().toString().trim();
				}
				
				if (epassword != null && !epassword.equals("")) {
					if (!epassword.equals(password)) {
						Toast.makeText(SafeCenterActivity.this, "输入登录密码错误!",
								Toast.LENGTH_SHORT).show();
					} else {
						// Enabling goes through LockSetupActivity to record a gesture; the switch
						// image and the change-gesture row are not updated in this branch.
						if(islock.equals("yes")){
							dialog.dismiss();
							Intent i = new Intent();
							i.setClass(SafeCenterActivity.this, LockSetupActivity.class);
							i.putExtra("isback", "3");
							startActivity(i);
						}else{
							dialog.dismiss();
							// Disabling takes effect at once: "no" is queued and isopenhand runs
							// directly, storing islock=no and hiding the change-gesture row.
							BaseParam.isopen="no";
							isopenhand();
						}
					}

				} else {
					Toast.makeText(SafeCenterActivity.this, "请输入登录密码!",
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if(vid==img_handpassword.getId()){
			showDialog();
		}
		if(vid == linearLayout_left.getId()){
			finish();
		}
		if(vid==rel_loginpassword.getId()){
			startActivity(new Intent(SafeCenterActivity.this,
					ChangeLoginPasswordAct.class));
		}
		if(vid==rel_changehandpassword.getId()){
			Intent i = new Intent();
			i.setClass(SafeCenterActivity.this, LockActivity.class);
			i.putExtra("isback", "3");
			startActivity(i);
		}
		if(vid==rel_paypassword.getId()){
			startActivity(new Intent(SafeCenterActivity.this,
					PayPasswordActivity.class));
		}
	}

	/**
	 * This screen sends no network requests, so the listener callbacks are left empty.
	 */
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
		
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String values) {
		
	}

	@Override
	public void doRequestFailed(int errortype) {
		
	}

}
