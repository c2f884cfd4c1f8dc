/*
 * Shows the proof images of one item, whose id comes from the "id" intent extra, in a grid.
 * startDataRequest asks the content service for the "content" field. doRequestSucessedStr reads
 * the img_array inside that content, adds one bean per image path to dataprovinglist and posts
 * code 1; the handler then calls initview, which sets a new adapter over the list. The list is
 * only ever added to, so each reply's images go after those already held.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证明资料
 */
public class DataProvingActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	private Context context = this;

	private LinearLayout linearLayout_left;
	private TextView title;

	private GridView gridView_dataProving;
	private DataProvingAdapter listAdapter;
	private ArrayList<DateProvingBean> infos;
	private int currentPage = 1;

	// 定义dialog对象
	private CustomProgressDialog progressDialog = null;
	private GetDialog dia;
	private String errmsg;

	/**
	 * Image entries from the reply, shared between the reply callback and each adapter that
	 * initview creates.
	 */
	private ArrayList<DateProvingBean> dataprovinglist = new ArrayList<DateProvingBean>();

	private String id;

	// 1-表示成功拿到数据，2-表示访问失败，3-表示请求网络失败,4-表示无数据
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Success rebuilds the grid adapter over dataprovinglist rather than notifying the
			// existing one.
			case 1:
				initview();
				break;
			case 2:
				errmsg = (String) msg.obj;
				Toast.makeText(DataProvingActivity.this, errmsg,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(DataProvingActivity.this, "请求失败，请稍后再试",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(DataProvingActivity.this, "无数据",
						Toast.LENGTH_SHORT).show();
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
		setContentView(R.layout.act_dataprovingl);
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

		title = (TextView) findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("证明资料");

		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		linearLayout_left.setVisibility(View.VISIBLE);

		gridView_dataProving = (GridView) findViewById(R.id.gridView_dataProving);

		// A new adapter is made on each call from the list as it stands; onCreate calls this
		// before any data arrives, so the first grid is empty.
		listAdapter = new DataProvingAdapter(this);
		listAdapter.setData(dataprovinglist);// 动态更新列表

		gridView_dataProving.setAdapter(listAdapter);

	}

	private void startDataRequest() {
		// 时间戳
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);

		CallBackPARAMDetail param = CallBackPARAMDetail
				.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("id", id);
		// "content" selects the proof material; the same endpoint serves BorrowerActivity with
		// "borrow_user".
		param.addPar("fields", "content");
		request(BaseParam.getContent(this), param, this);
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
		Message message = Message.obtain();
		message.what = 3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> params) {

	}

	@Override
	public void doRequestSucessedStr(String actiontype, String content) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(content);
			Message message = Message.obtain();
			if (jsonObject.getString("res_code").equals("1")) {
				// content is read as a string and parsed again, which accepts a nested object as
				// well as JSON text, since getString turns an object into its JSON text.
				JSONObject subobject1 = new JSONObject(
						jsonObject.getString("content"));
				// getJSONArray throws if img_array is missing or not an array, so the text checks
				// below only ever see an array already read.
				JSONArray array = subobject1.getJSONArray("img_array");
				String bool = subobject1.getString("img_array");
				// An empty array posts code 4, and since the loop then adds nothing, the code 1
				// below is posted too: the handler shows "无数据" and rebuilds the grid twice.
				if (bool.equals(null) || bool.equals("") || bool.equals("[]")) {
					Message msg = Message.obtain();
					msg.what = 4;
					handler.sendMessage(msg);
				}

				for (int i = 0; i < array.length(); i++) {
					String item = array.getString(i);
					DateProvingBean info = new DateProvingBean();
					info.setImagepath(item);
					// Both branches append: index i equals size() only for the first item into an
					// empty list, after which the else branch adds at the end.
					if (dataprovinglist.size() == 0) {
						dataprovinglist.add(i, info);
					} else {
						dataprovinglist.add(dataprovinglist.size(), info);
					}

				}
				Message msg = Message.obtain();
				msg.what = 1;
				msg.obj = dataprovinglist;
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
			// A parse failure only prints the trace; no toast is shown and the grid keeps what it
			// had.
			e.printStackTrace();
		}
	}

}
