/*
 * Loads one notice by id and shows its title and HTML body. onCreate reads id and which from the
 * intent and sends the request straight away. doRequestSucessedStr stores the title and content
 * and posts what=1. Only then does the handler call initview, which binds the views, picks the
 * heading from which and renders the content in the WebView. A failed request posts what=3, which
 * shows a toast.
 */
package com.rd.grcf.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NoticeContentActivity extends CommonActivity implements ActivityListener,View.OnClickListener{

	private WebView mwebview;
	private TextView title,text_title;
	private LinearLayout linearLayout_left;
	/**
	 * txtitle and content stay null until a successful reply sets them; initview reads them.
	 */
	private String id,txtitle,content;
	private String which;
	private Context context;
	private String errmsg;
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 成功
				initview();
				break;
			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(NoticeContentActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(NoticeContentActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:// 请求数据已没有更多的数据
				Toast.makeText(NoticeContentActivity.this, "无数据", Toast.LENGTH_SHORT).show();
				initview();
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_noticecontent);
		Intent intent = getIntent();
		id = intent.getStringExtra("id");
		which = intent.getStringExtra("which");
		context = this;
		// No views are bound here; they are looked up in initview once the reply has arrived.
		startDataRequest();

	}

	
	public void initview(){
		title = ((TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name));
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		 mwebview = (WebView)findViewById(R.id.webview);
	   	 text_title = (TextView)findViewById(R.id.text_title);
		 // "invitation" and "notice" each set a fixed heading and put the notice title in
		 // text_title; "userproblem" uses the title as the heading and hides text_title; any other
		 // value leaves the layout's text.
		 if(which.equals("invitation")){//投标信息
			 title.setText("发标详情");
			 text_title.setText(txtitle);
		 }else if(which.equals("notice")){//公告详情
			 title.setText("公告详情");
			 text_title.setText(txtitle);
		 }
		 if(which.equals("userproblem")){
			 title.setText(txtitle);
				text_title.setVisibility(View.GONE);
		 }
	       WebSettings ws = mwebview.getSettings(); 
	       ws.setJavaScriptEnabled(true);
	       ws.setAllowFileAccess(true);
	       ws.setBuiltInZoomControls(true);
	       ws.setSupportZoom(true);
	       // Appended after the body so that every image is capped at 80% of the width, with its
	       // height scaled to keep the aspect ratio.
	       String div ="<style>img{ max-width:80%;height:auto;}</style>";
	       // With a null base URL, the body is rendered as UTF-8 HTML.
	       mwebview.loadDataWithBaseURL(null, content + div, "text/html", "utf-8", null);
	}
	
	
	
	private void startDataRequest()
	{
		String ts =Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		//申请请求数据
		CallBackPARAMDetail param=CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		
		param.addPar("id", id);
		
		request(BaseParam.getNoticeContent(NoticeContentActivity.this), param, this);
	}
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		
	}

	@Override
	public void doRequestFailed(int errortype) {
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
	
		
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
	    
		try {
			JSONObject jsonObject = new JSONObject(result);
			// The nested object is read as a string and parsed again; getString returns an
			// object's JSON text, so this works whether the server sends an object or a JSON
			// string.
			JSONObject jsonObject2=new JSONObject(jsonObject.getString("getContent"));
			content=jsonObject2.getString("content");
			txtitle=jsonObject2.getString("title");
			Message msg = Message.obtain();
			msg.what = 1;
			handler.sendMessage(msg);
			
		} catch (JSONException e) {
			// Parse errors are only printed; with no message posted, the screen stays unbound and
			// blank.
			e.printStackTrace();
		}
	}

}
