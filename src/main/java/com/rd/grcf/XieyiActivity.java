/*
 * Shows the service agreement page in a WebView loaded from BaseParam.URL_GRCF plus a fixed path.
 * The page sits under the shared title bar, whose left area closes the screen. It implements
 * ActivityListener, but all three callbacks are empty because this screen sends no requests.
 */
package com.rd.grcf;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;

import java.util.List;

public class XieyiActivity extends CommonActivity implements ActivityListener,
		View.OnClickListener {
	private WebView mwebview;
	private String txtitle;
	private LinearLayout linearLayout_left;
	private TextView title;
	private Context context;
	private TextView text_title;
	private String which, id;
	private String errmsg;
	private String content;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_noticecontent);
		initview();
	}

	public void initview() {
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("《示例平台服务协议》");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		mwebview = (WebView) findViewById(R.id.webview);
		text_title = (TextView) findViewById(R.id.text_title);
		// The layout's separate text title is hidden, since the heading already appears in the
		// title bar.
		text_title.setVisibility(View.GONE);
		WebSettings ws = mwebview.getSettings();
		// 能够和js交互
		ws.setJavaScriptEnabled(true);
		// 允许访问文件
		ws.setAllowFileAccess(true);
		// 设置支持缩放
		ws.setBuiltInZoomControls(true);
		ws.setSupportZoom(true);
		// The page is fetched from the server on each load, so its text is not bundled with the
		// app.
		mwebview.loadUrl(BaseParam.URL_GRCF + "/mobile/webview/legal.html");
	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
	}

	/**
	 * Left empty because nothing here issues requests that could report back.
	 */
	@Override
	public void doRequestFailed(int errorCode) {
		
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
		
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		
	}

}
