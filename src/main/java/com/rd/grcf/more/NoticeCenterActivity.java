/*
 * Shows a paged list of notices fetched from the server, and opens one in NoticeContentActivity
 * when it is tapped. startDataRequest sends the current page. The reply arrives in
 * doRequestSucessedStr or doRequestFailed, which parse rows into bidrecordlist and post a what
 * code to the handler so list updates happen there. Pull-down starts again at page 1 with a fresh
 * list. Pull-up bumps the page and sets the static AppTool.islistmore to "1". The handler reads
 * that flag to either hand the grown list to the existing adapter or rebuild the view through
 * initview.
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
 * @Description:公告中心Activity
 */
public class NoticeCenterActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	private Context context = this;
	private TextView title;
	private LinearLayout linearLayout_left;
	private PullToRefreshListView invitation_list;
	/**
	 * 1-based page number sent as "page"; only a pull-down resets it to 1.
	 */
	private int currentPage = 1;

	/**
	 * Holds rows across pages; a pull-down swaps in a new list, and the adapter keeps the old one
	 * until the handler's initview builds a new adapter.
	 */
	private ArrayList<InvitationBean> bidrecordlist = new ArrayList<InvitationBean>();
	private ArrayList<InvitationBean> infos;
	private 	InvitationAdapter listAdapter;
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	private String errmsg;
	private String id;

	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 成功
				// islistmore is "1" only between a pull-up and its reply; otherwise the reply is a
				// refresh, and initview rebuilds the adapter around the new list.
				if (AppTool.islistmore.equals("1")) {// 加载更多
					invitation_list.onRefreshComplete();
					listAdapter.setData(bidrecordlist);
					AppTool.islistmore = "";
				} else {// 刷新数据
					/**
					 * 数据向listview中添加
					 */
					initview();
				}
				break;
			case 2:
				invitation_list.onRefreshComplete();
				// Both error cases stop the spinner and roll the page back, so the next pull-up
				// asks for the same page again.
				currentPage = AppTool.undoPullUp(currentPage);
				errmsg = (String) msg.obj;
				Toast.makeText(NoticeCenterActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				invitation_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				Toast.makeText(NoticeCenterActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT)
						.show();
				break;
			// Sent for res_code "5": a toast, then initview rebuilds the adapter from the list as
			// it stands, which also ends a pending refresh.
			case 4:// 请求数据已没有更多的数据
				Toast.makeText(NoticeCenterActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
				initview();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_noticecenter);
		initview();
		startDataRequest();
	}

	public void initview() {
		// Each call re-finds the views and replaces the adapter and both listeners, which is how
		// the handler redraws after a refresh; the load-more flag is cleared first.
		AppTool.islistmore = "";
		title = ((TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name));
		title.setText("公告中心");
		linearLayout_left = ((LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left));
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.VISIBLE);
		invitation_list = (PullToRefreshListView) findViewById(R.id.nontice_list);
		// BOTH turns on pull-down for refresh and pull-up for the next page.
		invitation_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new InvitationAdapter(context);
		listAdapter.setData(bidrecordlist);
		invitation_list.setAdapter(listAdapter);
		invitation_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();
		invitation_list.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("释放财运刷新");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel(
						"财运刷新中...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放财运刷新");
				/**
				 * 刷新数据
				 */
				AppTool.islistmore = "";
				// A new list rather than clear(), so the current adapter keeps its rows during the
				// request and the reply fills the fresh list.
				bidrecordlist = new ArrayList<InvitationBean>();
				currentPage = 1;
				startDataRequest();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				refreshView.getLoadingLayoutProxy().setPullLabel("更多");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel(
						"正在获取数据...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("松开获取更多数据");
				/**
				 * 获取更多
				 */
				AppTool.islistmore = "1";
				// Incremented before the request; a failed load-more gives it back (AppTool.undoPullUp).
				currentPage++;
				startDataRequest();
			}
		});

		invitation_list
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// The list index is offset by one because the pull-to-refresh list puts a
						// header view at position 0. The adapter holds the rows shown, even while
						// a pull-down is out.
						String noticeid = ((InvitationBean) listAdapter.getItem(position - 1))
								.getId();
						Intent in = new Intent();
						in.setClass(context, NoticeContentActivity.class);
						in.putExtra("id", noticeid);
						in.putExtra("which", "notice");
						startActivity(in);
					}
				});
	}

	private void startDataRequest() {
		// One millisecond timestamp is sent as ts and also passed to APIModel.sortStringArray to
		// produce signa, so both parameters come from the same value.
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String page = Integer.toString(currentPage);
		// 申请请求数据
		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("page", page);
		param.addPar("nid", "notice");

		request(BaseParam.getNotice(NoticeCenterActivity.this), param, this);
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
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// Posts what=3, which stops the spinner, rolls back the page and shows the generic failure
		// toast.
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		try {
			JSONObject jsonObject = new JSONObject(result);
			Message message = Message.obtain();
			// res_code is compared as a string: "1" carries rows, "5" means no more data, and
			// anything else shows res_msg.
			if (jsonObject.getString("res_code").equals("1")) {
				JSONArray array = jsonObject.getJSONArray("noticeList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject jsonObject2 = array.getJSONObject(i);

					InvitationBean info = new InvitationBean();
					info.setAddtime(jsonObject2.getString("addtime"));
					info.setId(jsonObject2.getString("id"));
					info.setTitle(jsonObject2.getString("title"));

					// Both branches append: on an empty list i equals the size, so three rows go
					// to 0, 1 and 2, and after that size() is the end.
					if (bidrecordlist.size() == 0) {
						bidrecordlist.add(i, info);
					} else {
						bidrecordlist.add(bidrecordlist.size(), info);
					}
				}
				// A separate message is used here; the one obtained above is sent only on the
				// error branch.
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = bidrecordlist;
				handler.sendMessage(msg);
			} else if (jsonObject.getString("res_code").equals("5")) {

				Message msg = Message.obtain();
				msg.what = 4;
				handler.sendMessage(msg);
			} else {
				String res_msg = jsonObject.getString("res_msg");
				message.obj = res_msg;
				message.what = 2;
				handler.sendMessage(message);
			}

		} catch (JSONException e) {
			// A parse error is only printed; no message is posted, so the list and page number
			// stay as they were.
			e.printStackTrace();
		}

	}

}
