/*
 * Shows a splash layout, then opens MainTabAct and finishes itself. The 3000 ms wait is skipped
 * once when BaseParam.ishome is "yes"; that flag is reset, so later launches wait again.
 */
package com.rd.grcf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.rd.grcf.common.BaseParam;

/**
 * 欢迎界面
 * 
 */
public class SplashActivity extends Activity {
	private static final long SPLASH_DELAY_MILLIS = 3000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		if(BaseParam.ishome.equals("yes")){
			//处理handler之后跳转的时候这个置空
			BaseParam.ishome = "";
			goHome();
		}else{
			// 启动一个Handler，当一定时间到了之后跳转页面MainTabAct
			new Handler().postDelayed(new Runnable() {
	
				@Override
				public void run() {
					goHome();
				}
			}, SPLASH_DELAY_MILLIS);
		}
		
	}

	private void goHome() {
		Intent intent = new Intent(this, MainTabAct.class);
		startActivity(intent);
		// Finishing removes the splash from the back stack.
		finish();
	}
}
