/*
 * Shows the bid records of one item, whose id arrives as the "id" intent extra, in a
 * pull-to-refresh list that loads page by page. startDataRequest sends the page number with a
 * timestamp and signature. The reply reaches doRequestSucessedStr, which appends the parsed rows
 * to bidrecordlist and posts a numbered message to handler, so the list is updated on the
 * handler's thread. The static AppTool.islistmore flag is set to "1" by a pull-up and cleared by a
 * pull-down or by initview; it tells the handler whether to refresh the existing adapter or
 * rebuild the view.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

public class BidRecordActivity extends CommonActivity implements ActivityListener,
		View.OnClickListener {

	private Context context = this;

	private LinearLayout linearLayout_left;
	private TextView title;

	private PullToRefreshListView bidrecord_list;
	private BidRecordAdapter listAdapter;
	private ArrayList<BidRecordBean> infos;
	/**
	 * Page to request next: 1 means a fresh list, and each pull-up raises it by one before its
	 * request.
	 */
	private int currentPage = 1;
	/**
	 * Item id from the intent extra, sent as "bid" with every page request.
	 */
	private String id;

	/**
	 * Rows gathered across all pages loaded so far; replaced by an empty list whenever page 1 is
	 * requested, and handed to the adapter by initview and by the handler.
	 */
	private ArrayList<BidRecordBean> bidrecordlist = new ArrayList<BidRecordBean>();

	// 定义Dialog对象
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	private String errmsg;

	// 1-表示成功拿到数据，2-表示访问失败，3-表示请求网络失败，4-表示无更多数据
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// After a pull-up only the indicator and the adapter data change; any other
				// success, such as the first load or a pull-down, goes through initview, which
				// builds a new adapter over the current bidrecordlist.
				if (AppTool.islistmore.equals("1")) {
					bidrecord_list.onRefreshComplete();
					listAdapter.setData(bidrecordlist);// 动态更新列表
					AppTool.islistmore = "";
				} else {
					initview();
				}

				break;

			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(BidRecordActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				// A failed pull ends its indicator, and a failed pull-up is asked for again on
				// the next pull-up.
				bidrecord_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				break;
			case 3:
				Toast.makeText(BidRecordActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				bidrecord_list.onRefreshComplete();
				currentPage = AppTool.undoPullUp(currentPage);
				break;
			case 4:
				Toast.makeText(BidRecordActivity.this, "已无更多数据",
						Toast.LENGTH_SHORT).show();
				// The no-more-data reply leaves currentPage where the pull-up put it; initview
				// rebinds the list and clears islistmore.
				initview();
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bidrecord);
		id = getIntent().getStringExtra("id");
		// 加载页面视图
		initview();
		// 开启数据请求
		startDataRequest();
	}

	/**
	 * 加载页面视图
	 */

	public void initview() {
		// Clearing the flag here means the next success rebuilds the view unless a pull-up sets
		// the flag again first.
		AppTool.islistmore = "";
		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("投标记录");

		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.VISIBLE);

		bidrecord_list = (PullToRefreshListView) findViewById(R.id.bidrecord_list);
		// BOTH turns on pull-down for a reload and pull-up for the next page.
		bidrecord_list.setMode(PullToRefreshBase.Mode.BOTH);
		listAdapter = new BidRecordAdapter(this);
		listAdapter.setData(bidrecordlist);// 动态更新列表

		bidrecord_list.setAdapter(listAdapter);

		// 加载完毕
		bidrecord_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();

		// The listener is set again on every call, since the handler calls initview after loads.
		bidrecord_list
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {// 拉下刷新
						refreshView.getLoadingLayoutProxy().setPullLabel("释放财运刷新");
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"财运刷新中...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"释放财运刷新");
						AppTool.islistmore = "";
						// Pull-down restarts at page 1, which makes startDataRequest discard the
						// rows already held.
						currentPage = 1;
						startDataRequest();

					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {// 上拉加载更多
						refreshView.getLoadingLayoutProxy().setPullLabel("更多");
						refreshView.getLoadingLayoutProxy().setRefreshingLabel(
								"正在获取数据...");
						refreshView.getLoadingLayoutProxy().setReleaseLabel(
								"松开获取更多数据");
						// Pull-up marks the reply as an extra page and asks for the page after the
						// last one requested; e.g. after pages 1 and 2, currentPage becomes 3.
						AppTool.islistmore = "1";
						currentPage++;
						startDataRequest();
					}

				});

	}

	private void startDataRequest() {
		// Page 1 starts an empty list; the replies for later pages append to it.
		if (currentPage == 1) {
			bidrecordlist = new ArrayList<BidRecordBean>();
		}
		// 时间戳
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String currntpage = Integer.toString(currentPage);

		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("bid", id);
		param.addPar("page", currntpage);
		// The outcome comes back to this activity as listener, in doRequestFailed or
		// doRequestSucessedStr.
		request(BaseParam.getTenderlist(this), param, this);
	}

	@Override
	public void onClick(View v) {
		int ids = v.getId();
		if (ids == linearLayout_left.getId()) {
			finish();
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Code 3 shows the generic failure toast, ends the refresh indicator and passes
		// currentPage to AppTool.undoPullUp.
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> params) {

	}

	/**
	 * A res_code of "1" yields rows from tender_list, "5" means no more data, and any other code
	 * shows res_msg. A malformed reply prints a trace and is handled as a failed request.
	 */
	@Override
	public void doRequestSucessedStr(String actiontype, String content) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			Message message = Message.obtain();
			// getString throws if res_code is missing, which lands in the catch and is handled as
			// code 3.
			if (jsonObject.getString("res_code").equals("1")) {
				JSONArray array = jsonObject.getJSONArray("tender_list");
				for (int i = 0; i < array.length(); i++) {
					JSONObject subobject = array.getJSONObject(i);
					BidRecordBean info = new BidRecordBean();

					// Each row needs addtime, money and username; a missing key throws, and rows
					// added before it stay in bidrecordlist.
					info.setAddtime(subobject.getString("addtime"));
					info.setMoney(subobject.getString("money"));
					info.setUsername(subobject.getString("username"));
					// Both branches append: only the first row into an empty list uses index i =
					// 0, which is then the end, and after that size() is at least 1, so the else
					// branch adds at the end; e.g. three rows into an empty list land at 0, 1 and
					// 2.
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
			} else {
				String errormsg = jsonObject.getString("res_msg");
				message.obj = errormsg;
				message.what = 2;
				handler.sendMessage(message);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			Message message = Message.obtain();
			message.what = 3;
			handler.sendMessage(message);
		}
	}

}
