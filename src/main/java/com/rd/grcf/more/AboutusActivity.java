/*
 * Shows the About Us screen with a back button in the title bar and two controls that place a
 * phone call. initview reads the number once from the tel text view, strips its dashes and keeps
 * it in call, so the number view and the rel_investment row dial the same number.
 */
package com.rd.grcf.more;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;

import java.util.List;
import java.util.regex.Pattern;

public class AboutusActivity extends CommonActivity implements ActivityListener, View.OnClickListener {

	private RelativeLayout rel_investment;
	private LinearLayout linearLayout_left;
	private TextView title,tel;
	private String call;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_aboutus);
		initview();
	}

	public void initview(){
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("关于我们");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		rel_investment = (RelativeLayout) findViewById(R.id.rel_investment);
		rel_investment.setOnClickListener(this);
		tel = (TextView) findViewById(R.id.tel);
		tel.setOnClickListener(this);
		
		// The number is captured once at setup, so later changes to the tel text are not dialled;
		// text such as "12-34" becomes "1234".
		call = tel.getText().toString().trim();
		call = Pattern.compile("-").matcher(call).replaceAll("");
		
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			this.finish();
		}
		if(vid == tel.getId()){
			// ACTION_CALL places the call at once instead of opening the dialer, which needs the
			// CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+call));
			startActivity(intent);
		}
		if(vid == rel_investment.getId()){
			Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"+call));
			startActivity(intent);
		}
	}
	
	/**
	 * This class starts no request, and the three listener callbacks do nothing.
	 */
	@Override
	public void doRequestSucessed(String actiontype, List<Object> result) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {

	}

	@Override
	public void doRequestFailed(int errortype) {

	}
}
