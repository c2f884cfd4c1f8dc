/*
 * Shows a share panel with three tabs that send the app's link to a WeChat chat, the WeChat
 * timeline or the Sina Weibo app. onCreate registers with the WeChat SDK and passes the launching
 * intent to handleIntent, so WeChat results come back through onResp, which turns the error code
 * into a toast. Each WeChat tab builds a webpage message with the app icon as thumbnail and sends
 * it through the shared api field. The Weibo tab hands a plain-text send intent straight to the
 * Weibo activity. A touch outside the tabs, or a finished send, closes the activity.
 */
package com.rd.grcf.homepage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.tools.AppTool;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.util.List;

public class SharePopupWindow extends Activity implements View.OnClickListener,
		IWXAPIEventHandler {

	private LinearLayout share_tab0, share_tab1, share_tab2;
	private String share_description;
	private Context context = this;
	public static final String APP_ID = "YOUR_WECHAT_APP_ID";
	private IWXAPI api;
	private final String WX_PACKAGE_NAME = "com.tencent.mm";

	private String share = "0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_layout_share);
		// 注册到微信
		api = WXAPIFactory.createWXAPI(this, APP_ID, true);
		// Passing this activity as the handler routes a WeChat callback intent that started it to
		// onReq or onResp; api must be set here before any tab is clicked, since both share
		// methods call it.
		api.handleIntent(getIntent(), this);
		api.registerApp(APP_ID);
		share_tab0 = (LinearLayout) findViewById(R.id.share_tab0);
		share_tab1 = (LinearLayout) findViewById(R.id.share_tab1);
		share_tab2 = (LinearLayout) findViewById(R.id.share_tab2);
		share_tab0.setOnClickListener(this);
		share_tab1.setOnClickListener(this);
		share_tab2.setOnClickListener(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Activity.onTouchEvent only receives touches that no child view consumed, so tapping
		// outside the tabs closes the panel; returning true marks the event as handled.
		finish();
		return true;
	}

	/**
	 * 分享
	 * 
	 */

	private void wechatShare(final int flag) {
		// Without the WeChat client a toast is shown and nothing is sent, but the caller still
		// finishes the activity afterwards.
		if (!api.isWXAppInstalled()) {
			AppTool.getToast(this.context, "您还未安装微信客户端");
			return;
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = BaseParam.URL_GRCF_WEB;
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = BaseParam.GRCF_SHARE;
			msg.description = BaseParam.GRCF_SHARE;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon);
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			// The current time in milliseconds serves as the transaction tag that WeChat returns
			// with its response.
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			// flag 0 picks a one-to-one chat and any other value the timeline, so wechatShare(1)
			// from the second tab posts to the timeline.
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}

	/**
	 * 分享1
	 * 
	 */

	private void wechatShare1(final int flag) {
		// Same flow as wechatShare except for the webpage link and the title; the first tab calls
		// it with flag 0, a chat share.
		if (!api.isWXAppInstalled()) {
			AppTool.getToast(this.context, "您还未安装微信客户端");
			return;
		} else {
			WXWebpageObject webpage = new WXWebpageObject();
			webpage.webpageUrl = "http://share.example";
			WXMediaMessage msg = new WXMediaMessage(webpage);
			msg.title = "示例金融";
			msg.description = BaseParam.GRCF_SHARE;
			Bitmap thumb = BitmapFactory.decodeResource(getResources(),
					R.drawable.icon);
			msg.setThumbImage(thumb);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = String.valueOf(System.currentTimeMillis());
			req.message = msg;
			req.scene = flag == 0 ? SendMessageToWX.Req.WXSceneSession
					: SendMessageToWX.Req.WXSceneTimeline;
			api.sendReq(req);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_tab0:// 微信好友
			wechatShare1(0);
			// finish runs as soon as the share method returns, so the panel closes whether or not
			// WeChat is installed.
			finish();
			break;
		case R.id.share_tab1:// 微信朋友圈
			wechatShare(1);
			finish();
			break;
		case R.id.share_tab2:// 新浪微博
		{
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/plain");
			// Lists every activity that accepts a text/plain ACTION_SEND; the loop below keeps the
			// first one whose package is the Weibo app.
			List<ResolveInfo> resInfo = getPackageManager()
					.queryIntentActivities(sendIntent,
							PackageManager.MATCH_DEFAULT_ONLY);

			ResolveInfo resolveInfo = null;
			String weibopackeName = "com.sina.weibo";

			for (ResolveInfo info : resInfo) {
				String pkName = info.activityInfo.applicationInfo.packageName;
				if (weibopackeName.equals(pkName)) {
					resolveInfo = info;
					break;
				}
			}
			// With no match a toast is shown and the break skips finish, so the panel stays open.
			if (resolveInfo == null) {
				Toast.makeText(this, "没有找到新浪微博", Toast.LENGTH_LONG).show();
				break;
			}
			// Naming the class makes the intent explicit, so the text goes straight to Weibo
			// without a chooser.
			sendIntent.setClassName(weibopackeName,
					resolveInfo.activityInfo.name);
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, "示例金融");
			sendIntent.putExtra(Intent.EXTRA_TEXT, BaseParam.GRCF_SHARE);
			sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(sendIntent);
			finish();
			break;
		}
		default:
			break;
		}
	}

	private boolean judgeApp() {

		// 首先判断是否安装了新浪微博客户端
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		List<ResolveInfo> resInfo = getPackageManager()
				.queryIntentActivities(sendIntent,
						PackageManager.MATCH_DEFAULT_ONLY);

		ResolveInfo xinlangweibo = null;
		String weibopackeName = "com.sina.weibo";
		for (ResolveInfo info : resInfo) {
			String pkName = info.activityInfo.applicationInfo.packageName;
			if (weibopackeName.equals(pkName)) {
				xinlangweibo = info;
				break;
			}
		}

		return false;
	}

	@Override
	public void onReq(BaseReq req) {

	}

	@Override
	public void onResp(BaseResp resp) {
		// Only success, user cancel and auth denial produce a toast; any other code passes
		// silently.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			AppTool.getToast(this.getApplicationContext(), "分享成功");
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			AppTool.getToast(this.getApplicationContext(), "分享取消 ");
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			AppTool.getToast(this.getApplicationContext(), "分享拒绝");
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.finish();
	}
}
