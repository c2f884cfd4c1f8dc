/*
 * Lists notices fetched page by page into a pull-to-refresh list and opens NoticeContentActivity
 * for a tapped row. startDataRequest sends a signed request for currentPage; the reply arrives in
 * doRequestSucessedStr or doRequestFailed, which parse it and post a code to handler so list
 * updates run on the main thread. Rows accumulate in bidrecordlist, and the shared
 * AppTool.islistmore flag tells the handler whether a reply belongs to a pull-up (swap data into
 * the adapter) or to a first load or pull-down (rebuild the view). Pulling down clears the list
 * and restarts at page 1; pulling up raises currentPage by one.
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

public class InvitationActivity extends CommonActivity implements ActivityListener, View.OnClickListener {

	private String id;
	private TextView title;
	private LinearLayout linearLayout_left;
	private Context context = this;
	private GetDialog dia;
	private int currentPage = 1;
	private PullToRefreshListView invitation_list;
	private InvitationAdapter listAdapter;
	private ArrayList<InvitationBean> bidrecordlist = new ArrayList<InvitationBean>();
	private ArrayList<InvitationBean> infos;
	private String errmsg;
	private CustomProgressDialog progressDialog = null;
	
	/**
	 * Built on the thread that constructs the activity, so messages run on the main looper. Codes:
	 * 1 new rows, 2 server error with its text in obj, 3 request failure, 4 no more data.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// A pull-up reply only sets the data on the existing adapter and clears the flag;
				// any other reply rebuilds the adapter through initview from the current
				// bidrecordlist.
				if (AppTool.islistmore.equals("1")) {
					invitation_list.onRefreshComplete();
					listAdapter.setData(bidrecordlist);
					AppTool.islistmore = "";
				} else {
					initview();
				}
				break;

			case 2:
				invitation_list.onRefreshComplete();
				// A pull-up raised currentPage before its request went out, so the counter is
				// replaced by the result of AppTool.undoPullUp.
				currentPage = AppTool.undoPullUp(currentPage);
				errmsg = (String) msg.obj;
				Toast.makeText(InvitationActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;

			case 3:
				invitation_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				Toast.makeText(InvitationActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;

			case 4:
				Toast.makeText(InvitationActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
				// The list is rebuilt from the rows already held, which also clears the pull-up
				// flag.
				initview();
				break;

			default:
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_invitation);
		initview();
		startDataRequest();
	}
	
	public void initview(){
		// Clearing the flag here means a reply is treated as a full load unless a later pull-up
		// sets it again.
		AppTool.islistmore = "";
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("发标预告");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.VISIBLE);
		
		invitation_list = (PullToRefreshListView) findViewById(R.id.invitation_list);
	
		//列表下拉刷新
		invitation_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new InvitationAdapter(this);
		listAdapter.setData(bidrecordlist);
		invitation_list.setAdapter(listAdapter);
		invitation_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();
		
		invitation_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("释放财运刷新");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("财运刷新中...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放财运刷新");
				AppTool.islistmore = "";
				// A fresh list replaces the old one before the request, so page 1 rows are not
				// appended to old rows; the adapter keeps showing the old list until the reply
				// rebuilds the view.
				bidrecordlist = new ArrayList<InvitationBean>();
				currentPage = 1;
				startDataRequest();

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("更多");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在获取数据...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("松开获取更多数据");
				// The flag is set before the request so the handler appends instead of rebuilding;
				// at page 2, for example, the pull raises the counter to 3 and asks for page 3.
				AppTool.islistmore = "1";
				currentPage++;
				startDataRequest();

			}

		});
		//列表点击监听
		invitation_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				// The pull-to-refresh list puts a header row at position 0, so position 1 maps to
				// item 0 of the adapter, which holds the rows shown even while a pull-down is out.
				String noticeid = ((InvitationBean) listAdapter.getItem(position - 1)).getId();
				Intent intent = new Intent();
				intent.setClass(InvitationActivity.this, NoticeContentActivity.class);
				intent.putExtra("id", noticeid);
				intent.putExtra("which", "invitation");
				startActivity(intent);
			}
		});
	}
	
	
	private void startDataRequest(){
		// The same timestamp is sent as ts and fed to APIModel.sortStringArray to derive signa, so
		// both parameters must come from this one value.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String page = Integer.toString(this.currentPage);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("page", page);
		param.addPar("nid", "fbyg");
		
		// The reply comes back to this activity through its ActivityListener methods.
		request(BaseParam.getNotice(this), param, this);
	}
	
	@Override
	public void onClick(View v) {
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {
			this.finish();
		}
	}
	
	@Override
	public void doRequestSucessed(String actiontype, List<Object> result) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		try {
			JSONObject jsonObject = new JSONObject(result);
			Message msg1 = Message.obtain();
			// res_code "1" carries rows, "5" means no more data, and any other value is an error
			// whose text is in res_msg.
			if (jsonObject.getString("res_code").equals("1")) {
				JSONArray jsonArray = jsonObject.getJSONArray("noticeList");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject object = jsonArray.getJSONObject(i);
					InvitationBean info = new InvitationBean();
					info.setAddtime(object.getString("addtime"));
					info.setId(object.getString("id"));
					info.setTitle(object.getString("title"));
					// Both branches append: on an empty list item 0 goes to index 0, after which
					// the size is non-zero, so three items land at 0, 1 and 2 in reply order.
					if (bidrecordlist.size() == 0) {
						bidrecordlist.add(i, info);
					} else {
						bidrecordlist.add(bidrecordlist.size(), info);
					}
				}
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = bidrecordlist;
				handler.sendMessage(msg);
			} else if (jsonObject.getString("res_code").equals("5")) {
				Message msg = Message.obtain();
				msg.what = 4;
				handler.sendMessage(msg);
			}else {
				String errmsg = jsonObject.getString("res_msg");
				msg1.obj = errmsg;
				msg1.what = 2;
				handler.sendMessage(msg1);
			}

		} catch (JSONException e) {
			// A malformed body is only printed, and the handler receives no message.
			e.printStackTrace();
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		}
		// A transport failure goes to case 3, which ends the refresh and passes currentPage
		// through AppTool.undoPullUp.
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}
}
