/*
 * Lists the offline banks held in the shared BaseParam.list. Picking one writes its name, payment
 * and account into static BaseParam fields, sets result 0 and closes, so the caller reads the
 * choice from BaseParam and not from the result.
 */
package com.rd.grcf.usercenter;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;

/**
 * 线下充值银行选择
 * 
 */
public class OutbankActivity extends Activity implements AdapterView.OnItemClickListener {
	ListView my_bank_list;
	OutlinebankAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_finance_bank_list);
		my_bank_list = (ListView) findViewById(R.id.my_bank_list);
		my_bank_list.setOnItemClickListener(this);

		adapter = new OutlinebankAdapter(this);
		adapter.setData(BaseParam.list);
		my_bank_list.setAdapter(adapter);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// When the shared list is empty, taps do nothing and the screen stays open.
		int sum = BaseParam.list.size();

		if (sum > 0) {
			OutLineBank bean = (OutLineBank) my_bank_list
					.getItemAtPosition(position);
			BaseParam.chosebankrealname = bean.getBank_realname();
			BaseParam.chosebankpayment = bean.getPayment();
			// An account value of "1" is replaced by a fixed label; any other value is stored as
			// it is.
			if (bean.getAccount().equals("1")) {
				BaseParam.chosebankaccout = "支付宝充值";
			} else {
				BaseParam.chosebankaccout = bean.getAccount();
			}
			// Result code 0 has the same value as Activity.RESULT_CANCELED, so the caller cannot
			// treat RESULT_OK as a sign that a bank was chosen.
			setResult(0);
			finish();
		}

	}

}
