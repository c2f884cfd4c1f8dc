/*
 * Wraps one result descriptor and its listener in a new CallBackParam and passes it, with the url,
 * to the application-wide network instance.
 */
package com.rd.grcf.common;

import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.connect.CallBackParam;

/**
 * 各界面的基类：发送请求。
 */
public class CommonActivity extends KeyPatternActivity {

	public void request(String url, CallBackPARAMDetail detail, ActivityListener listener) {
		CallBackParam cbp = new CallBackParam(listener);
		cbp.addWAActionVO(detail);
		MyApplication.getNetworkInstance().request(url, cbp);
	}

	public boolean isSystemActivity() {
		return false;
	}
}
