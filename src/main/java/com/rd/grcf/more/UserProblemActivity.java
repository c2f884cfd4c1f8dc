/*
 * Loads the frequently-asked-questions notice list from the server page by page and shows it in a
 * pull-to-refresh list whose rows open NoticeContentActivity. onCreate builds the views and
 * requests page 1. Server replies arrive in doRequestSucessedStr or doRequestFailed, which parse
 * them and post a code from 1 to 4 to the handler, and the handler changes the list and shows
 * messages on the main thread. The callbacks and the handler share bidrecordlist, currentPage and
 * the static AppTool.islistmore flag, which is "1" only while a pull-up load is pending.
 */
package com.rd.grcf.more;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  常见问题
 *
 */
public class UserProblemActivity extends CommonActivity implements ActivityListener, View.OnClickListener{

	
	private Context context = this;
	private LinearLayout linearLayout_left;
	/**
	 * One-based page number sent as the page parameter; a pull-down resets it to 1 and a pull-up
	 * increments it before requesting.
	 */
	private int currentPage = 1;
	private ArrayList<InvitationBean> infos;
	
	/**
	 * Holds rows across pages: each successful reply appends to it, and a pull-down replaces it
	 * with a new empty list.
	 */
	private ArrayList<InvitationBean> bidrecordlist = new ArrayList<InvitationBean>();
	/** 列表列表 */
	private PullToRefreshListView invitation_list;
	private InvitationAdapter listAdapter;
	
	private TextView title;
	/** 等待框 */
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	private String errmsg,id;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_noticecenter);
		initview();
		startDataRequest();
	}

	/**
	 * Codes are 1 for rows parsed, 2 for a server error with its text in obj, 3 for a failed
	 * request and 4 for no more data.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// After a pull-up the existing adapter only gets the grown list; otherwise
				// initview builds a new adapter over the current list, which also clears the flag.
				if (AppTool.islistmore.equals("1")) {
					invitation_list.onRefreshComplete();
					listAdapter.setData(UserProblemActivity.this.bidrecordlist);
					AppTool.islistmore = "";
				} else {
					initview();
				}
				break;
			case 2:
				invitation_list.onRefreshComplete();
				// The page counter is replaced by AppTool.undoPullUp's result, so the next
				// request's page depends on that method.
				currentPage = AppTool.undoPullUp(currentPage);
				errmsg = (String) msg.obj;
				Toast.makeText(UserProblemActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				invitation_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				Toast.makeText(UserProblemActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			// No rows were added, so the rebuild shows the rows already held.
			case 4:
				Toast.makeText(UserProblemActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
				initview();
				break;
			}
		}
	};
	
	public void initview(){
		
		// Cleared first so that a rebuild is never taken for a pending pull-up.
		AppTool.islistmore = "";
		
		/** 标题 */
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("常见问题");		
		
		/** 返回 */
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this); 
		linearLayout_left.setVisibility(View.VISIBLE);
		
		invitation_list = (PullToRefreshListView) findViewById(R.id.nontice_list);
		// BOTH turns on pull-down (reload from page 1) and pull-up (next page).
		invitation_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new InvitationAdapter(this);
		listAdapter.setData(bidrecordlist);
		invitation_list.setAdapter(listAdapter);
		invitation_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();

		invitation_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy().setPullLabel(
								"释放财运刷新");
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"财运刷新中...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"释放财运刷新");

						AppTool.islistmore = "";
						// A new list is assigned rather than cleared, so page 1's rows fill it
						// from empty instead of being appended to the old rows.
						bidrecordlist = new ArrayList<InvitationBean>();
						currentPage = 1;
						startDataRequest();

					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						refreshView.getLoadingLayoutProxy().setPullLabel("更多");
						refreshView.getLoadingLayoutProxy()
								.setRefreshingLabel("正在获取数据...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"松开获取更多数据");

						// Setting the flag before the request tells the handler to only refresh
						// the adapter when this page arrives.
						AppTool.islistmore = "1";
						currentPage++;

						startDataRequest();
					}
				});
		
		invitation_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long itemId) {
				// position counts the pull-to-refresh header row, so it is one above the matching
				// index in the adapter, which holds the rows shown even while a pull-down is out.
				String noticeid = ((InvitationBean) listAdapter.getItem(position-1)).getId();
				Intent intent = new Intent();
				intent.setClass(UserProblemActivity.this, NoticeContentActivity.class);
				intent.putExtra("id", noticeid);
				intent.putExtra("which", "userproblem");
				startActivity(intent);		
			}
		});
		
	}
	
	private void startDataRequest() {
		// The signature is derived from the current time in milliseconds, and the same ts value is
		// sent beside it.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String page = Integer.toString(currentPage);
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		// Example: after one pull-up currentPage is 2, so page is sent as "2".
		param.addPar("page", page);
		param.addPar("nid", "cjwt");
		request(BaseParam.getNotice(this), param, this);
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		
	}

	@Override
	public void doRequestFailed(int code) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		// The failure is handed to the handler as code 3 so list and toast changes happen on the
		// main thread.
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
		
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {
		
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if(progressDialog!=null&&progressDialog.isShowing()){
			progressDialog.dismiss();
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			Message message = Message.obtain();
			// res_code "1" means rows in noticeList, "5" means no more data, and any other code
			// carries its text in res_msg.
			if(jsonObject.getString("res_code").equals("1")){
				
				JSONArray jsonArray = jsonObject.getJSONArray("noticeList");
				for (int i = 0; i <jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					InvitationBean bean = new InvitationBean();
					bean.setAddtime(item.getString("addtime"));
					bean.setId(item.getString("id"));
					bean.setTitle(item.getString("title"));
					// Both branches append: with an empty list and three items, i=0 adds at 0,
					// then size is 1 so the next adds go to 1 and 2.
					if(bidrecordlist.size() == 0){
						bidrecordlist.add(i, bean);
					}else{
						bidrecordlist.add(bidrecordlist.size(), bean);
					}
				}
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = bidrecordlist;
				handler.sendMessage(msg);
			}else if(jsonObject.getString("res_code").equals("5")){
				Message msg = Message.obtain();
				msg.what = 4;
				handler.sendMessage(msg);
			}else {
				String res_msg = jsonObject.getString("res_msg");
				message.obj = res_msg;
				message.what = 2;
				handler.sendMessage(message);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

}
