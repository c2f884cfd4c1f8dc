/*
 * Shows the outcome of an investment, chosen by the issucess extra, and offers only ways to close
 * the screen. No request is made, so the three ActivityListener callbacks are left empty.
 */
package com.rd.grcf.homepage;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;

import java.util.List;

/**
 * Title: PayResultActivity 
 * Description: 投标结果页面
 */

public class PayResultActivity extends CommonActivity implements
		ActivityListener, OnClickListener {
	private LinearLayout linearLayout_left;
	private TextView title;
	private String issucess;
	/**
	 * Exactly one of these panels is visible, and it is set once in initview from issucess.
	 */
	private LinearLayout succeed, failed;
	private Button btn_ok;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_payresult);
		Intent intent = getIntent();
		issucess = intent.getStringExtra("issucess");
		initview();
	}

	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("投资结果");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		succeed = (LinearLayout) findViewById(R.id.succeed);
		failed = (LinearLayout) findViewById(R.id.failed);
		btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(this);
		// Only the exact string yes shows the success panel and the continue label. Any other
		// value shows the failure panel.
		if (issucess.equals("yes")) {
			succeed.setVisibility(View.VISIBLE);
			failed.setVisibility(View.GONE);
			btn_ok.setText("继续投资");
		} else {
			succeed.setVisibility(View.GONE);
			failed.setVisibility(View.VISIBLE);
			btn_ok.setText("我知道了");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == linearLayout_left.getId()) {
			PayResultActivity.this.finish();
		}
		// Both button labels lead to the same action: the screen closes and returns to whatever
		// started it.
		if (id == btn_ok.getId()) {
			finish();
		}
	}

	@Override
	public void doRequestFailed(int request_type) {

	}

	@Override
	public void doRequestSucessed(String actionType, List<Object> obj) {

	}

	@Override
	public void doRequestSucessedStr(String actionType, String returnStr) {

	}

}
