/*
 * Stand-in for the pay SDK's cashier screen (com.baofoo.sdk.vip.BaofooPayActivity), which no
 * registry serves. A billing stand-in: it takes no payment and finishes at once with PAY_RESULT
 * "-1" and an unpaid PAY_MESSAGE. Only a test's own call to setAnswerPaid(true) makes it answer
 * paid ("1").
 */
package com.baofoo.sdk.vip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BaofooPayActivity extends Activity {
	private static boolean answerPaid = false;

	/** For tests only. */
	public static void setAnswerPaid(boolean paid) {
		answerPaid = paid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent data = new Intent();
		data.putExtra("PAY_RESULT", answerPaid ? "1" : "-1");
		data.putExtra("PAY_MESSAGE", answerPaid ? "支付成功" : "支付未完成");
		setResult(RESULT_OK, data);
		finish();
	}
}
