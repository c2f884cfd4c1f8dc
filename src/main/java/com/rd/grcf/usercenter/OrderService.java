/*
 * Runs behind a modal dialog: it reads a saved orderNo from sp_user in the background, then on the
 * main thread either opens BaofooPayActivity with it or shows a failure dialog. The pay screen is
 * started through the owning RechargeActivity with request code 100, so that activity's
 * onActivityResult receives the result. md5 is a stand-alone helper and the task does not call it.
 */
package com.rd.grcf.usercenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.EditText;

import com.baofoo.sdk.vip.BaofooPayActivity;
import com.rd.grcf.common.MyApplication;

import java.security.MessageDigest;

/**
 * 异步读取宝付订单号，并启动宝付支付SDK
 */
@SuppressLint("SimpleDateFormat")
public class OrderService extends AsyncTask<Integer, Void, Boolean> {
	private static final String URL_OK = "0000";
	private static final String URL_BAOFOO_GATEWAY_TEST = "http://tgw.baofoo.com/rsa/merchantPost.action"; // 宝付接口
	/**
	 * RechargeActivity's onActivityResult has to match this code (100) to pick up the payment
	 * result.
	 */
	public static final int REQUEST_CODE_BAOFOO_SDK = 100; // 请求码

	private RechargeActivity RechargeActivity;
	private AlertDialog dialog;
	/**
	 * Written in doInBackground and read in onPostExecute; AsyncTask runs them in that order.
	 */
	private String orderNo = null;
	private String msg="";
	EditText name_ed;// 姓名
	EditText id_card_ed;// 身份证号
	EditText ipt_money_ed;// 充值金额
	EditText bank_card_ed;// 银行卡号
	EditText mobile_ed;// 银行预留手机号码

	// 构造函数
	public OrderService(RechargeActivity RechargeActivity) {
		this.RechargeActivity = RechargeActivity;
	};

	protected void onPreExecute() {
		Log.i("orderService", "onPreExecute");
		dialog = new AlertDialog(RechargeActivity) {
		};
		dialog.setMessage("正在创建宝付支付订单");
		dialog.setCancelable(false);
		dialog.show();
	};

	@Override
	protected Boolean doInBackground(Integer... params) {
		Log.i("orderService", "doInBackground");
		try {
			// 从SharedPreferences临时文件中获取订单号
			SharedPreferences sp = MyApplication.getInstance()
					.getSharedPreferences("sp_user", 0);
			orderNo = sp.getString("orderNo", "");
			// A missing or empty orderNo returns false, so the failure dialog is shown instead of
			// the pay screen.
			if ((orderNo != null && !orderNo.equals(""))) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			System.out.println(e);
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean isOk) {
		Log.i("orderService", "onPostExecute");
		dialog.dismiss();
		// orderNo goes in as PAY_TOKEN; the dialog is dismissed first in both branches.
		if (isOk) { // 足够的参数，启动宝付一站收银台sdk
			Intent payintent = new Intent(RechargeActivity,
					BaofooPayActivity.class);
			payintent.putExtra("PAY_TOKEN", orderNo); // 宝付流水号
			payintent.putExtra("PAY_BUSINESS", false); // 填写false
			RechargeActivity.startActivityForResult(payintent, REQUEST_CODE_BAOFOO_SDK);
		} else {
			AlertDialog msgdialog = new AlertDialog(RechargeActivity) {
			};
			msgdialog.setMessage("创建订单失败 "+msg);
			msgdialog.show();
		}
	}

	// md5加密
	public String md5(String s, String encode) throws Exception {
		// Returns null for null input; an unknown charset name makes getBytes throw.
		if (s == null)
			return null;
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(s.getBytes(encode));

		byte[] md = md5.digest();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < md.length; i++) {
			// OR-ing with 0xFFFFFF00 always gives eight hex digits, and substring(6) keeps the
			// last two, so byte 0x0A gives "ffffff0a" and then "0a", keeping the leading zero.
			String strTemp = Integer.toHexString(md[i] & 0xFF | 0xFFFFFF00)
					.substring(6);
			sb.append(strTemp);
		}
		s = sb.toString();
		return s;
	}
}
