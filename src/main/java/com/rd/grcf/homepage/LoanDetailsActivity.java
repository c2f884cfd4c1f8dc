/*
 * Shows the detail text of one listing, whose id arrives in the starting Intent. onCreate sends
 * one signed request, and the reply is parsed in doRequestSucessedStr and passed to handler as a
 * numbered message. Only then does initview wire the views and load the stored HTML into the
 * WebView. The content field is the state shared between the reply and initview: it stays null
 * unless the reply had res_code 1.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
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
 * Title: LoanDetailsActivity 
 * Description: 标的详情界面
 */

public class LoanDetailsActivity extends CommonActivity implements
		ActivityListener, OnClickListener {
	private Context context;
	private LinearLayout linearLayout_left;
	private TextView title;
	private WebView mwebview;
	private String errmsg;
	/**
	 * Holds the HTML taken from the reply. initview turns a null value into an empty page.
	 */
	private String content;
	private RelativeLayout rel_Loandescription;
	private RelativeLayout rel_repaymentguarantee;
	private RelativeLayout rel_dataproving;
	private String id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_loandetails);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		context = LoanDetailsActivity.this;
		// Views are built only after the reply arrives (handler cases 1 and 4, which also takes a
		// reply that cannot be read). On a failed request or an error code, initview never runs.
		startDataRequest();
	}

	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("借款详情");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);

		linearLayout_left.setOnClickListener(this);
		rel_Loandescription = (RelativeLayout) findViewById(R.id.rel_Loandescription);
		rel_repaymentguarantee = (RelativeLayout) findViewById(R.id.rel_repaymentguarantee);
		rel_dataproving = (RelativeLayout) findViewById(R.id.rel_dataproving);
		rel_Loandescription.setOnClickListener(this);
		rel_repaymentguarantee.setOnClickListener(this);
		rel_dataproving.setOnClickListener(this);
		mwebview = (WebView) findViewById(R.id.webview);
		WebSettings ws = mwebview.getSettings();
		// JavaScript and file access are off, so the server HTML is shown as static markup that
		// can only be zoomed.
		ws.setJavaScriptEnabled(false);
		ws.setAllowFileAccess(false);
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);// 支持缩放
		// 无数据时内容为空
		if (content == null) {
			content = "";
		}
		// Every occurrence of /data becomes URL_GRCF plus /data, so src="/data/a.jpg" turns into
		// an address under BaseParam.URL_GRCF. This is needed because the page is loaded with a
		// null base URL.
		content = content.replace("/data", BaseParam.URL_GRCF+"/data");
		// Appended after the content so that images are scaled to at most 80% of the page width
		// while keeping their aspect ratio.
		String div = "<style>img{ max-width:80%;height:auto;}</style>";
		mwebview.loadDataWithBaseURL(null, content + div, "text/html", "utf-8", null);
	}

	/**
   	 * 标详情 数据  请求
   	 */
   	private void startDataRequest()  {
   		String timeStamp = Long.toString(System.currentTimeMillis());
   		
   		APIModel apiModel = new APIModel();
   		String sign = apiModel.sortStringArray(timeStamp);
   		
   		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
   		param.addPar("appkey", APIModel.appkey);
   		param.addPar("signa", sign);
   		param.addPar("ts", timeStamp);
   		param.addPar("id",id);
   		// fields detail asks for the detail text. The reply is expected to hold content as a JSON
   		// string nested inside content.
   		param.addPar("fields", "detail");
   		request(BaseParam.getContent(this), param, this);
   	}

	@Override
	public void onClick(View v) {
		// This local shadows the id field, so the extras below use this.id to pass the listing id
		// on.
		int id = v.getId();
		if (id == linearLayout_left.getId()) {
			LoanDetailsActivity.this.finish();
		}
		// Both this row and the guarantee row start a new LoanDetailsActivity for the same id.
		// Only the data row opens DataProvingActivity.
		if (id == rel_Loandescription.getId()) {
			Intent intent = new Intent();
			intent.putExtra("id", this.id);
			intent.setClass(context, LoanDetailsActivity.class);
			startActivity(intent);
		}
		if (id == rel_repaymentguarantee.getId()) {
			Intent intent = new Intent();
			intent.putExtra("id", this.id);
			intent.setClass(context, LoanDetailsActivity.class);
			startActivity(intent);
		}
		if (id == rel_dataproving.getId()) {
			Intent intent = new Intent();
			intent.putExtra("id", this.id);
			intent.setClass(context, DataProvingActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void doRequestFailed(int request_type) {
		// No view is built on failure, so the user sees only the toast over the bare layout.
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actionType, List<Object> obj) {

	}

	@Override
	public void doRequestSucessedStr(String actionType, String returnStr) {
		AppTool.Log(returnStr);
		try {
			// 得到大致结果对应JSON
			JSONObject jsonObject = new JSONObject(returnStr);
			Message message = Message.obtain();
			// res_code 1 parses the nested content string as its own JSON, and res_code 5 means no
			// data. Any other code shows res_msg; if res_msg is missing, getString throws and the
			// catch shows no data instead.
			if (jsonObject.getString("res_code").equals("1")) {
				JSONObject jsonObject2 = new JSONObject(jsonObject
						.getString("content"));
				content = jsonObject2.getString("content");
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}else if (jsonObject.getString("res_code").equals("5")) {
				Message msg = Message.obtain();
				msg.what = 4;
				handler.sendMessage(msg);
			}  else {
				String res_msg = jsonObject.getString("res_msg");
				message.obj = res_msg;
				message.what = 2;
				handler.sendMessage(message);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			// A reply that cannot be read is shown as no data, with the empty page and its back key.
			Message message = Message.obtain();
			message.what = 4;
			handler.sendMessage(message);
		}

	}

	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				initview();
				break;
			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(LoanDetailsActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(LoanDetailsActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT)
						.show();
				break;
			case 4: 
				Toast.makeText(LoanDetailsActivity.this, "无数据", Toast.LENGTH_SHORT)
				.show();
				initview();
				break;
			default:
				break;
			}
		};
	};

}
