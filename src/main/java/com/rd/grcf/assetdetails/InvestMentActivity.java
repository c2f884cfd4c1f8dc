/*
 * Shows the user's investment records in a pull-to-refresh list that loads page by page. Pulling
 * down clears the list and requests page 1. Pulling up increments currentPage and sets
 * AppTool.islistmore to "1", so the handler appends to the current adapter instead of rebuilding
 * it. doRequestSucessedStr appends each invest_list entry to investmentlist and posts numbered
 * messages to handler. A res_code of "3" runs a refresh_token exchange, saves the new tokens and
 * requests the same page again. On failure, currentPage is passed through AppTool.undoPullUp.
 */
package com.rd.grcf.assetdetails;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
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
import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvestMentActivity extends CommonActivity implements ActivityListener, View.OnClickListener
{
	private String oauth_token;
	private String refresh_token;
	private String expires_in;
	/**
	 * A 1-based page number sent as "page". Pull-down resets it to 1, and pull-up adds 1 before
	 * the request is sent.
	 */
	private int currentPage = 1;
	private LinearLayout linearLayout_left;
	private TextView title;
	private PullToRefreshListView investment_list;
	private String uid;
	private String islock;
	private InvestMentAdapter listAdapter;
	private GetDialog dia;
	/**
	 * Holds items from every loaded page and is handed to each new adapter through setData. Only
	 * pull-down clears it.
	 */
	private ArrayList<InvestMentbean> investmentlist = new ArrayList<InvestMentbean>();
	private ArrayList<InvestMentbean> infos;
	private String isrefrsh = "no";
	private CustomProgressDialog progressDialog = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_investment);
		islock = MyApplication.getInstance().getSharedPreferences("sp_user", MODE_PRIVATE)
				.getString("islock", "");
		initview();
		startDataRequest();
	}
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				case 1:
					// islistmore "1" marks a reply to a pull-up. The existing adapter gets the
					// longer list and the flag is reset. Any other reply makes initview build a
					// new adapter over investmentlist.
					if (AppTool.islistmore.equals("1"))
					{
						investment_list.onRefreshComplete();
						listAdapter.setData(investmentlist);
						AppTool.islistmore = "";
					} else
					{
						
						// initview looks up the views again, attaches a fresh adapter and listener
						// over the same list, and resets islistmore.
						initview();
					}
					
					break;
				case 2:
					sendrefresh();
					break;
				case 3:
					investment_list.onRefreshComplete();
					// The page counter goes through undoPullUp, so a failed pull-up does not leave
					// currentPage past the last page that loaded.
					currentPage = AppTool.undoPullUp(currentPage);
					// Uses the islock value read from "sp_user" in onCreate. Neither branch
					// finishes this activity.
					if (islock.equals("yes"))
					{
						Toast.makeText(InvestMentActivity.this, "登录失效，请输入手势密码",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(InvestMentActivity.this, LockActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					} else
					{
						Toast.makeText(InvestMentActivity.this, "登录失效，请重新登录",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(InvestMentActivity.this, LoginActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					}
					break;
				case 4:
					// The tokens are saved before startDataRequest runs, because it reads them
					// from "sp_user". currentPage is unchanged, so the same page is requested
					// again.
					SharedPreferences sp1 = getSharedPreferences("sp_user", MODE_PRIVATE);
					SharedPreferences.Editor editor1 = sp1.edit();
					editor1.putString("oauth_token", oauth_token);
					editor1.putString("refresh_token", refresh_token);
					editor1.putString("expires_in", expires_in);
					editor1.putString("uid", uid);
					editor1.putString("islogin", "ok");
					
					UserStatic.uid = uid;
					
					editor1.commit();
					isrefrsh = "no";
					startDataRequest();
					break;
				case 5:
					investment_list.onRefreshComplete();
					currentPage = AppTool.undoPullUp(currentPage);
					Toast.makeText(InvestMentActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT)
							.show();
					break;
				case 6:
					Toast.makeText(InvestMentActivity.this, "无更多数据", Toast.LENGTH_SHORT).show();
					// res_code "5" lands here. The list is rebuilt from the items already loaded.
					// Unlike cases 3, 5 and 7, currentPage is not passed through undoPullUp here.
					initview();
					break;
				case 7:
					investment_list.onRefreshComplete();
					currentPage = AppTool.undoPullUp(currentPage);
					String errmsg = (String) msg.obj;
					Toast.makeText(InvestMentActivity.this, errmsg, Toast.LENGTH_SHORT).show();
					break;
				
				default:
					break;
			}
		}
		
	};
	
	public void initview()
	{
		// Cleared so that a rebuild is not read later as a pull-up reply.
		AppTool.islistmore = "";
		
		title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title.setText("投资记录");
		linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(
				R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		investment_list = (PullToRefreshListView) findViewById(R.id.investment_list);
		// BOTH lets the list respond to pulls from the top and from the bottom.
		investment_list.setMode(PullToRefreshBase.Mode.BOTH);
		
		listAdapter = new InvestMentAdapter(this);
		listAdapter.setData(investmentlist);
		investment_list.setAdapter(listAdapter);
		// Ends any refresh indicator still showing from the pull that led to this rebuild.
		investment_list.onRefreshComplete();
		listAdapter.notifyDataSetChanged();
		investment_list
		.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>()
		{
			
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				refreshView.getLoadingLayoutProxy().setPullLabel("释放财运刷新");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("财运刷新中...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("释放财运刷新");
				AppTool.islistmore = "";
				// The list is emptied and the page reset before the request, so page 1 replaces
				// the old items instead of being added to them.
				investmentlist.clear();
				currentPage = 1;
				startDataRequest();
				
			}
			
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
			{
				refreshView.getLoadingLayoutProxy().setPullLabel("更多");
				refreshView.getLoadingLayoutProxy().setRefreshingLabel("正在获取数据...");
				refreshView.getLoadingLayoutProxy().setReleaseLabel("松开获取更多数据");
				AppTool.islistmore = "1";
				// Incremented before the request. Cases 3, 5 and 7 of handler undo it through
				// undoPullUp.
				currentPage += 1;
				startDataRequest();
				
			}
		});
	}
	
	private void sendrefresh()
	{
		isrefrsh = "yes";
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user",
				MODE_PRIVATE);
		String refresh_token = preferences.getString("refresh_token", "");
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("refresh_token", refresh_token);
		request(BaseParam.getRefresh_token(this), param, this);
		
	}
	
	/**
	 * Signs the timestamp the same way as sendrefresh and sends token, uid and page. It sends the
	 * request even when the stored token is empty, and the server's res_code decides what follows.
	 */
	private void startDataRequest()
	{
		SharedPreferences preferences = getSharedPreferences("sp_user", MODE_PRIVATE);
		String oauth_token = preferences.getString("oauth_token", "");
		String uid = preferences.getString("uid", "");
		
		String ts = Long.toString(System.currentTimeMillis());
		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		String page = Integer.toString(currentPage);
		CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("oauth_token", oauth_token);
		param.addPar("uid", uid);
		param.addPar("page", page);
		request(BaseParam.getHastender(this), param, this);
		
	}
	
	@Override
	public void onClick(View v)
	{
		int vid = v.getId();
		// The title's back arrow closes this screen.
		if (vid == linearLayout_left.getId())
		{
			finish();
		}
	}
	
	@Override
	public void doRequestFailed(int errortype)
	{
		isrefrsh = "no";
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}
	
	@Override
	public void doRequestSucessedStr(String actiontype, String result)
	{
		// token refresh responses carry credentials and are not logged
		if (!isrefrsh.equals("yes"))
			AppTool.Log(result);
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
		// isrefrsh, set by sendrefresh, decides whether this reply is a refresh reply or a page of
		// records. Refresh replies map to what 4, 7 or 3, and page replies map to what 1, 6, 2, 7
		// or 3.
		if (isrefrsh.equals("yes"))
		{
			isrefrsh = "no";
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1"))
				{
					oauth_token = jsonObject.getString("oauth_token");
					refresh_token = jsonObject.getString("refresh_token");
					expires_in = jsonObject.getString("expires_in");
					uid = jsonObject.getString("uid");
					message.what = 4;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0"))
				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				} else
				{
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
			
		} else
		{
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				Message message = Message.obtain();
				if (jsonObject.getString("res_code").equals("1"))
				{
					// Entries are appended in the order the server returns them. A JSONException
					// on any entry stops the loop and posts nothing, but the entries added before
					// it stay in the list.
					JSONArray array = jsonObject.getJSONArray("invest_list");
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject jsonObject2 = array.getJSONObject(i);
						final InvestMentbean info = new InvestMentbean();
						info.setAddtime(jsonObject2.getString("addtime"));
						info.setId(jsonObject2.getString("id"));
						info.setAccount(jsonObject2.getString("account"));
						info.setTitle(jsonObject2.getString("title"));
						info.setStatus(jsonObject2.getString("status"));
						
						// Both branches append at the end. Starting empty, i = 0 inserts at index
						// 0 and the size becomes 1. Every later item takes the else branch and
						// goes in at index size.
						if (investmentlist.size() == 0)
						{
							investmentlist.add(i, info);
						} else
						{
							investmentlist.add(investmentlist.size(), info);
						}
					}
					Message msg = Message.obtain();
					msg.what = 1;
					// Handler case 1 reads the investmentlist field directly, not obj.
					msg.obj = investmentlist;
					handler.sendMessage(msg);
				} else if (jsonObject.getString("res_code").equals("5"))
				{
					message.what = 6;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("3"))
				{
					// expired token: request a new one
					message.what = 2;
					handler.sendMessage(message);
				} else if (jsonObject.getString("res_code").equals("0"))
				{
					message.obj = jsonObject.getString("res_msg");
					message.what = 7;
					handler.sendMessage(message);
				}

				else
				{
					message.what = 3;
					handler.sendMessage(message);
				}
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		
	}
}
