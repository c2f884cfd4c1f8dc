/*
 * Shows the account totals and repayment counts of one borrower, for the item whose id comes from
 * the "id" intent extra. onCreate binds the text views through initview before startDataRequest
 * asks the content service for the "borrow_user" fields. doRequestSucessedStr copies fourteen
 * values from the reply into string fields and posts code 1, and the handler then calls settext to
 * write them into the views. The string fields carry the data from the reply callback to the
 * handler, so settext shows what the last successful reply stored.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.tools.AppTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 借款人资料
 */
public class BorrowerActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	private Context context;

	private LinearLayout linearLayout_left;
	private TextView title;

	private TextView text_sum, text_balance, text_freeze, text_borrowsum,
			text_endpayment, text_nopayment, text_successsum, text_waitpay,
			text_okpay, text_aheadpay, text_latepay, text_overduepay,
			text_30overduepay, text_overduenopay;

	/**
	 * Assigned only by doRequestSucessedStr when res_code is "1"; until then they are null.
	 */
	private String accountTotal, accountUseMoney, accountNoUseMoney,
			borrowTotal, repaidTotal, notRepayTotal, repament_scuess,
			repament_failure, borrowFlowCount, earlyRepaymentCount,
			lateRepaymentCount, overdueRepaymentCount, overdueRepaymentsCount,
			overdueNoRepaymentsCount;

	private String id;

	private String errmsg;

	// 1-表示成功拿到数据，2-表示访问失败，3-表示请求网络失败
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				settext();
				break;

			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(BorrowerActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(BorrowerActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(BorrowerActivity.this, "已无更多数据",
						Toast.LENGTH_SHORT).show();
				initview();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_borrower);
		id = getIntent().getStringExtra("id");
		context = this;
		// 加载页面视图
		initview();
		// Must come after initview, because the reply ends in settext, which writes into the views
		// that initview looks up.
		startDataRequest();
	}

	private void startDataRequest() {
		// 时间戳
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		// The signature is built from the same ts string that is sent, so both use one timestamp.
		String sign = apiModel.sortStringArray(ts);

		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("id", id);
		// "borrow_user" selects the borrower fields from the same content endpoint that
		// DataProvingActivity queries with "content".
		param.addPar("fields", "borrow_user");
		request(BaseParam.getContent(this), param, this);
	}

	/**
	 * The six money amounts go through AppTool.addMoney before display, while the eight counts are
	 * shown as received.
	 */
	public void settext() {
		text_sum.setText(AppTool.addMoney(accountTotal));
		text_balance.setText(AppTool.addMoney(accountUseMoney));
		text_freeze.setText(AppTool.addMoney(accountNoUseMoney));
		text_borrowsum.setText(AppTool.addMoney(borrowTotal));
		text_endpayment.setText(AppTool.addMoney(repaidTotal));
		text_nopayment.setText(AppTool.addMoney(notRepayTotal));
		text_successsum.setText(repament_scuess);
		text_waitpay.setText(repament_failure);
		text_okpay.setText(borrowFlowCount);
		text_aheadpay.setText(earlyRepaymentCount);
		text_latepay.setText(lateRepaymentCount);
		text_overduepay.setText(overdueRepaymentCount);
		text_30overduepay.setText(overdueRepaymentsCount);
		text_overduenopay.setText(overdueNoRepaymentsCount);
	}

	/**
	 * 加载页面视图
	 */

	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("借款人");

		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);

		// Every view found here is written by settext, so none of these lookups may be dropped
		// while settext still uses the field.
		text_sum = (TextView) findViewById(R.id.text_sum);
		text_balance = (TextView) findViewById(R.id.text_balance);
		text_freeze = (TextView) findViewById(R.id.text_freeze);
		text_borrowsum = (TextView) findViewById(R.id.text_borrowsum);
		text_endpayment = (TextView) findViewById(R.id.text_endpayment);
		text_nopayment = (TextView) findViewById(R.id.text_nopayment);
		text_successsum = (TextView) findViewById(R.id.text_successsum);
		text_waitpay = (TextView) findViewById(R.id.text_waitpay);
		text_okpay = (TextView) findViewById(R.id.text_okpay);
		text_aheadpay = (TextView) findViewById(R.id.text_aheadpay);
		text_latepay = (TextView) findViewById(R.id.text_latepay);
		text_overduepay = (TextView) findViewById(R.id.text_overduepay);
		text_30overduepay = (TextView) findViewById(R.id.text_30overduepay);
		text_overduenopay = (TextView) findViewById(R.id.text_overduenopay);
	}

	@Override
	public void onClick(View v) {
		int ids = v.getId();
		if (ids == linearLayout_left.getId()) {
			finish();
		}
	}

	/**
	 * A network failure gives code 3, the generic failure toast; nothing is retried.
	 */
	@Override
	public void doRequestFailed(int errortype) {
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> params) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String content) {

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			Message message = Message.obtain();
			// All fourteen keys are read with getString, so one missing key throws and no message
			// is posted at all.
			if (jsonObject.getString("res_code").equals("1")) {
				accountTotal = jsonObject.getString("accountTotal");
				accountUseMoney = jsonObject.getString("accountUseMoney");
				accountNoUseMoney = jsonObject.getString("accountNoUseMoney");
				borrowTotal = jsonObject.getString("borrowTotal");
				repaidTotal = jsonObject.getString("repaidTotal");
				// notRepayTotal is read from the "acc_repaytotal" key.
				notRepayTotal = jsonObject.getString("acc_repaytotal");

				// "loan_conut" fills repament_scuess, which settext shows in text_successsum,
				// while the "repament_scuess" key fills borrowFlowCount, shown in text_okpay.
				repament_scuess = jsonObject.getString("loan_conut");
				repament_failure = jsonObject.getString("repament_failure");
				borrowFlowCount = jsonObject.getString("repament_scuess");
				earlyRepaymentCount = jsonObject
						.getString("earlyRepaymentCount");

				lateRepaymentCount = jsonObject.getString("lateRepaymentCount");

				overdueRepaymentCount = jsonObject
						.getString("overdueRepaymentCount");
				overdueRepaymentsCount = jsonObject
						.getString("overdueRepaymentsCount");
				overdueNoRepaymentsCount = jsonObject
						.getString("overdueNoRepaymentsCount");

				message.what = 1;
				handler.sendMessage(message);
			} else {
				// Any other res_code, including "5", shows res_msg; a reply without res_msg throws
				// and shows nothing.
				message.obj = jsonObject.getString("res_msg");
				message.what = 2;
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			// A parse failure only prints the trace, so the screen keeps its empty views and no
			// toast appears.
			e.printStackTrace();
		}
	}

}
