/*
 * Shows a one-time red-packet dialog and, when the app comes back from the background after a long
 * gap, reopens the gesture lock screen. It reads and resets flags held on the shared MyApplication
 * object. The red-packet fields are handled in onStart; isApplication, time, isSeccess and
 * homeCount are handled in onRestart, with the login token and lock setting taken from the
 * "sp_user" preferences.
 */
package com.rd.grcf.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.gustruelock.LockActivity;

public class KeyPatternActivity extends Activity
{
	MyApplication myApp = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myApp = (MyApplication) getApplication();
    }
    
    @Override
   	protected void onStart() {
    	super.onStart();
    	System.out.println("myApp.redPacketOpen = "+myApp.redPacketOpen);
    	// Both branches clear the three red-packet fields, so the dialog appears once each time
    	// redPacketOpen is set to "1".
    	if (myApp.redPacketOpen.equals("1")) {
			dialogShow(myApp.redPacketAmount,myApp.redPacketType);
			myApp.redPacketOpen = "";
			myApp.redPacketAmount = "";
			myApp.redPacketType = "";
		}else{
			myApp.redPacketOpen = "";
			myApp.redPacketAmount = "";
			myApp.redPacketType = "";
		}
    }

    @Override
	protected void onResume() {
		super.onResume();
	}
    protected void onDestory(){
		super.onDestroy();
	}
    
    @Override
	protected void onRestart() {
		super.onRestart();
		// On the first restart after application start, when isApplication is 1, the timer is
		// stamped. The block below then runs at once with a zero gap, so no lock is shown yet.
		if(myApp.isApplication == 1){
			myApp.isApplication = 2;
			myApp.time = (int)((System.currentTimeMillis())/1000);
		}
		
		if(myApp.isApplication == 2){
			int now_time = (int)((System.currentTimeMillis())/1000);
			SharedPreferences preferences = getSharedPreferences("sp_user", MODE_PRIVATE);
			String oauth_token = preferences.getString("oauth_token", "");
			String islock = preferences.getString("islock", "");
			preferences.getString("isrestartlock", "");
			if(!oauth_token.equals("")){
				// 在后台停留超过300秒后重新显示手势锁
				if(now_time - myApp.time>300){
					// isSeccess becomes 1 when the lock is launched, and the lock is launched only
					// while it is 0.
					if(myApp.isSeccess == 0){
						if(islock.equals("yes")){
							Intent intent = new Intent();
							intent.setClass(this, LockActivity.class);
							intent.putExtra("isback", "1");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
							myApp.isSeccess = 1;
						}
						
						// homeCount and the timer are updated even when islock is not "yes", so
						// the next check measures from this restart.
						myApp.homeCount = 1;
						myApp.time = now_time;
					}
				}else{
					myApp.time = now_time;
				}
			}else{
				myApp.time = (int)((System.currentTimeMillis())/1000);
			}
			
			
		}
	}
	public void showDialog(String title,String content){
		dialog = new Dialog(this, R.style.dialog_kuang);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.my_dialog_notice);
		
		TextView notice_message = (TextView) dialog.findViewById(R.id.notice_message);
		TextView notice_title = (TextView) dialog.findViewById(R.id.notice_title);
		notice_title.setText(title);
		notice_message.setText(content);
		 Button confirm = (Button) dialog.findViewById(R.id.confirm);
		 // Anonymous classes can only capture final locals, hence this copy of the field.
		 final Dialog notice = dialog;
		 confirm.setOnClickListener(new View.OnClickListener() {
		
		 @Override
		 public void onClick(View arg0) {
		 notice.dismiss();
		 }
		 });
		 
		dialog.show();
	}
	/**
	 * Holds the dialog shown last; each click handler dismisses its own dialog.
	 */
	Dialog dialog;
	public void dialogShow(String value1,String value2) {
		dialog = new Dialog(this, R.style.dialog_kuang);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.toast_reg);
		ImageView close = (ImageView) dialog.findViewById(R.id.close);
		TextView textView1 = (TextView) dialog.findViewById(R.id.toast_txt1);
		TextView textView2 = (TextView) dialog.findViewById(R.id.toast_txt2);
		// value1 gets the yuan suffix and value2 the red-packet suffix, so "50" is shown as "50元".
		textView1.setText(value1+"元");
		textView2.setText(value2+"红包");
		final Dialog redPacket = dialog;
		close.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				redPacket.dismiss();
			}
		});
		dialog.show();
	}

}
