/*
 * Shows a bare WebView, created in code, as the whole screen; no page is loaded and no settings
 * are changed here.
 */
package com.rd.grcf;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 网页界面,JSKit2以它为Context弹出提示
 */
public class WebViewAct extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new WebView(this));
	}
}
