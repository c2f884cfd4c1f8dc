/*
 * Shows the confirmation after a withdrawal or an offline recharge request, chosen by the "which"
 * extra. With "recharge" it hides the bank rows, relabels the buttons and shows a support phone
 * that can be dialled. Any other value shows the bank name, the card text from
 * AppTool.addBanklast4 and the amount. The two buttons lead to the matching record list or to a
 * fresh request form.
 */
package com.rd.grcf.usercenter;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rd.grcf.R;
import com.rd.grcf.assetdetails.RechargeRecordActivity;
import com.rd.grcf.assetdetails.WithDrawalscActivity;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.tools.AppTool;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WithDrawalsDetailsActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {

	private LinearLayout linearLayout_left;
	private TextView title;
	private Button submit;
	private TextView tx_money;
	private TextView tx_bank;
	private TextView text_notice;
	private TextView tx_bankcardnum;
	private TextView tx_phone;
	private RelativeLayout rel1;
	private String money;
	private String bank_name;
	private String bank_account;
	private String which;
	private String call;
	private Button bt_next;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_withdrawalsdetails);
		// Every caller must supply "which", since initview calls equals on it; WithDrawalsActivity
		// passes "withdrawals".
		Intent intent = getIntent();
		money = intent.getStringExtra("money");
		bank_name = intent.getStringExtra("bank_name");
		bank_account = intent.getStringExtra("bank_account");
		which = intent.getStringExtra("which");
		initview();
	}

	/**
	 * 初始化控件
	 */
	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(this);
		bt_next = (Button) findViewById(R.id.bt_next);
		bt_next.setOnClickListener(this);
		tx_money = (TextView) findViewById(R.id.tx_money);
		tx_bank = (TextView) findViewById(R.id.tx_bank);
		text_notice = (TextView) findViewById(R.id.text_notice);
		tx_bankcardnum = (TextView) findViewById(R.id.tx_bankcardnum);
		tx_phone = (TextView) findViewById(R.id.tx_phone);
		rel1 = (RelativeLayout) findViewById(R.id.rel1);
		if (which.equals("recharge")) {
			title.setText("线下充值详情");
			tx_bank.setVisibility(View.GONE);
			tx_bankcardnum.setVisibility(View.GONE);
			submit.setText("充值记录");
			bt_next.setText("继续充值");
			text_notice.setText("线下充值已申请提交,\n充值成功请联系客服");
			tx_phone.setVisibility(View.VISIBLE);
			rel1.setVisibility(View.GONE);
			tx_phone.setOnClickListener(this);
			// The dial number is the phone text set in the layout with every hyphen removed, e.g.
			// "400-1-2" becomes "40012".
			call = tx_phone.getText().toString().trim();
			Pattern p = Pattern.compile("-");
			Matcher m = p.matcher(call);
			call = m.replaceAll("");
		} else {
			title.setText("提现详情");
			tx_bank.setText(bank_name);
			tx_bankcardnum.setText(AppTool.addBanklast4(bank_account));
			text_notice.setText("提现申请已提交");
			tx_phone.setVisibility(View.GONE);
			// tx_money is set only on this path; the recharge view keeps the layout's own text.
			tx_money.setText(AppTool.addMoney(money) + "元");
		}
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		if (vid == submit.getId()) {
			if (which.equals("recharge")) {
				// Record screens open on top, and this screen stays beneath them.
				startActivity(new Intent(WithDrawalsDetailsActivity.this,
						RechargeRecordActivity.class));
			} else {
				startActivity(new Intent(WithDrawalsDetailsActivity.this,
						WithDrawalscActivity.class));
			}
		}
		if (vid == bt_next.getId()) {
			if (which.equals("recharge")) {
				startActivity(new Intent(WithDrawalsDetailsActivity.this,
						RechargeActivity.class));
				// Finishing replaces this screen with a new request form instead of stacking one
				// on it.
				finish();
			} else {
				startActivity(new Intent(WithDrawalsDetailsActivity.this,
						WithDrawalsActivity.class));
				finish();
			}

		}
		if (vid == tx_phone.getId()) {
			// ACTION_CALL dials at once with no dialer confirmation, which Android allows only
			// when the app holds the CALL_PHONE permission.
			Intent intent = new Intent(Intent.ACTION_CALL,
					Uri.parse("tel:" + call));
			startActivity(intent);
		}
	}

	/**
	 * The listener callbacks are empty because this screen sends no requests.
	 */
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestFailed(int errortype) {

	}


	@Override
	public void doRequestSucessedStr(String actiontype,String result) {
		
	}

}
