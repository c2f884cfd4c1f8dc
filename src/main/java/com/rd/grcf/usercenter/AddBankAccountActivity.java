/*
 * Adds a bank card to the signed-in account. On creation it loads the user's verified identity.
 * The user then picks a bank on a separate list screen and a province, city and district in a
 * bottom dialog, and the card is posted. The identity, token-refresh and submit requests all
 * answer through doRequestSucessedStr, which uses the string flags issend and isrefrsh to tell
 * them apart and passes each outcome to the handler as a message code. A res_code of 3 starts a
 * token refresh; the handler then stores the new tokens and repeats the pending submit or identity
 * load. Area lists are fetched separately, one level at a time, with the level held in type.
 */
package com.rd.grcf.usercenter;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.HttpApi;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddBankAccountActivity extends CommonActivity implements
		ActivityListener, View.OnClickListener {
	private Context context = this;
	/**
	 * Filled from the real_info object of the identity reply and read by handler case 1.
	 */
	private String card_id,email,email_status,name_status,phone_status,realname,phone,username;
	private GetDialog dia;
	private EditText edit_openbankname, edit_bankaccount;
	private RelativeLayout rel_chosebank,rel_bankplace;
	private LinearLayout linearLayout_left;
	private TextView  tx_realname, tx_username,
			tx_bankname;
	private Button bt_submit;
	private String openbankname, bankname, bankaccount;
	private TextView title;
	private String expires_in, oauth_token, refresh_token, uid, errmsg;
	private CustomProgressDialog progressDialog = null;
	/**
	 * Shown in tx_bankname on every resume, and chonsebankID is sent as bank_code on submit;
	 * neither is assigned in this class beyond its empty start value.
	 */
	public static String chonsebankname = "";
	public static String chonsebankID = "";
	/**
	 * Request code used when the bank list screen is started from rel_chosebank.
	 */
	public static final int requestCodeBank = 1;
	public ArrayList<String> param = new ArrayList<String>();
	public ArrayList<String> value = new ArrayList<String>();
	/**
	 * Shared by reference with the three AreaAdapters, so requestArea refills them in place and
	 * only has to call notifyDataSetChanged.
	 */
	private List<BankParam> provinceList=new ArrayList<BankParam>();
	private List<BankParam> cityList=new ArrayList<BankParam>();
	private List<BankParam> areaList=new ArrayList<BankParam>();
	/**
	 * Built once in onCreate; onClick calls show on it without a null check.
	 */
	private Dialog areaDialog=null;


	private ListView pListView,cListView,aListView;
	private TextView tv_area;
	private BaseAdapter pAdapter;		//全局变量--省
	private BaseAdapter cAdapter;	//市
	private BaseAdapter aAdapter;	//区
	/**
	 * Region codes chosen in the dialog. Submit refuses unless all three are non-empty, and
	 * choosing a province or city blanks the codes below it.
	 */
	private String pro_code;
	private String city_code;
	private String area_code;
	/**
	 * Display names joined into tv_area once a district is picked, e.g. pro "A", city "B", area
	 * "C" shows "ABC".
	 */
	private String pro = "";
	private String city = "";
	private String area = "";
	private View v_divide;
	private static final String REQUEST_TYPE_PROVINCE="p";	//省
	private static final String REQUEST_TYPE_CITY="c";		//市
	private static final String REQUEST_TYPE_AREA="a";		//区
	/**
	 * Selects which list requestArea fetches and which list its reply fills: 0 provinces, 1 cities
	 * of pro_code, 2 districts of city_code; the list handlers set it to 1 or 2 and nothing sets
	 * it back to 0.
	 */
	private int type=0;
	/**
	 * Set true by the first area reply that parses, so later dialog openings reuse the loaded
	 * lists instead of fetching provinces again.
	 */
	private boolean isRequestArea=false;

	private boolean isCheck=false;
	 /**
	  * "yes" while a token refresh is in flight, and issend is "yes" from a validated submit until
	  * a successful submit reply; together they route replies and choose what handler case 4
	  * retries.
	  */
	 private String  isrefrsh="no";
	 private String  issend="no";
	 
	 
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_addbankaccount);
		// Views must be bound before the identity request goes out, because its reply fills
		// tx_realname and tx_username; the area dialog is built before any click can open it.
		initview();
		sendRealInfo();
		initAreaDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the activity returns to the front, which covers coming back from the bank
		// list.
		tx_bankname.setText(chonsebankname);
	}
	
	public void initview() {
		title = (TextView) this.findViewById(R.id.layout_title).findViewById(
				R.id.mytitle_name);
		title.setText("添加银行卡");
		linearLayout_left = (LinearLayout) this.findViewById(R.id.layout_title)
				.findViewById(R.id.linearLayout_left);
		linearLayout_left.setOnClickListener(this);
		bt_submit = (Button) findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		rel_chosebank = (RelativeLayout) findViewById(R.id.rel_chosebank);
		rel_bankplace = (RelativeLayout) findViewById(R.id.rel_bankplace);
		rel_chosebank.setOnClickListener(this);
		rel_bankplace.setOnClickListener(this);
		tx_realname = (TextView) findViewById(R.id.tx_realname);
		tx_username = (TextView) findViewById(R.id.tx_username);
		tx_bankname = (TextView) findViewById(R.id.tx_bankname);
		tv_area=(TextView)findViewById(R.id.tx_bankplace);
		tv_area.setOnClickListener(this);
		edit_openbankname = (EditText) this.findViewById(R.id.edit_openbankname);
		edit_bankaccount = (EditText) this.findViewById(R.id.edit_bankaccount);
	}

	
	
	private void sendRealInfo() {
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		// Stored token and user id; a missing key is sent as an empty string.
		final String oauth_token = preferences.getString("oauth_token", "");
		final String uid = preferences.getString("uid", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(AddBankAccountActivity.this, "正在获取数据...");
		progressDialog.show();
	 	String ts = Long.toString(System.currentTimeMillis());
	 	APIModel apiModel = new APIModel();
	 	// The same timestamp string is signed here and sent as ts.
	 	String sign = apiModel.sortStringArray(ts);
			CallBackPARAMDetail param = CallBackPARAMDetail
					.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("oauth_token", oauth_token);
			param.addPar("uid", uid);
		 // With issend and isrefrsh both "no", the reply is parsed as identity data.
		 request(BaseParam.getRealInfo(this), param, this);
	}


	
	private void sendrefresh(){
		// Set before the request so its reply goes to the refresh branch rather than being parsed
		// as identity or submit data.
		isrefrsh="yes";
		SharedPreferences preferences = MyApplication.getInstance()
				.getSharedPreferences("sp_user", MODE_PRIVATE);
		final String refresh_token = preferences.getString("refresh_token", "");
		dia = new GetDialog();
		progressDialog = dia.getLoginDialog(AddBankAccountActivity.this, "正在获取数据...");
		progressDialog.show();
	 	String ts = Long.toString(System.currentTimeMillis());
	 	APIModel apiModel = new APIModel();
	 	String sign = apiModel.sortStringArray(ts);
			CallBackPARAMDetail param = CallBackPARAMDetail
					.createCommonAction("grcf");
			param.addPar("appkey", APIModel.appkey);
			param.addPar("signa", sign);
			param.addPar("ts", ts);
			param.addPar("refresh_token", refresh_token);
		// Only the refresh token is sent; the new token pair and uid in the reply are stored by
		// handler case 4.
		request(BaseParam.getRefresh_token(this), param, this);
	}
	
	private void sendaddbankaccount() {
		// Every field is re-read from the views here, so a retry after a token refresh resubmits
		// what is on screen at that moment.
		openbankname = edit_openbankname.getText().toString().trim();
		realname = tx_realname.getText().toString().trim();
		username = tx_username.getText().toString().trim();
		bankname = tx_bankname.getText().toString().trim();
		bankaccount = edit_bankaccount.getText().toString().trim();
		if (bankaccount == null || bankaccount.equals("")) {
			Toast.makeText(AddBankAccountActivity.this, "请输入银行卡账号!",
					Toast.LENGTH_SHORT).show();
		} else {
			   // Accounts under 11 characters are refused, then a missing bank or location.
			   if(bankaccount.length()<11){
					Toast.makeText(AddBankAccountActivity.this, "银行卡号过短！请确认后输入", Toast.LENGTH_SHORT).show();
					return;
			   }else if (bankname == null || bankname.equals("")) {
						Toast.makeText(AddBankAccountActivity.this, "请选择银行!", Toast.LENGTH_SHORT).show();
						return;
					}else if (pro_code == null || pro_code.equals("") || city_code == null || city_code.equals("") || area_code == null || area_code.equals("")) {
						Toast.makeText(this, "请选择所在地!", Toast.LENGTH_SHORT).show();
						return;
					} 
			    	   // Marked only after validation passes, so a refused form does not change
			    	   // how the next reply is routed.
			    	   issend="yes";
						dia = new GetDialog();
						progressDialog = dia.getLoginDialog(AddBankAccountActivity.this, "正在提交...");
						progressDialog.show();
						// 获得用户信息--token
						SharedPreferences preferences = MyApplication
								.getInstance().getSharedPreferences("sp_user",
										MODE_PRIVATE);
						final String oauth_token = preferences.getString(
								"oauth_token", "");
						final String uid = preferences.getString("uid", "");
						String ts = Long.toString(System.currentTimeMillis());
						APIModel apiModel = new APIModel();
						String sign = apiModel.sortStringArray(ts);
						CallBackPARAMDetail param = CallBackPARAMDetail
								.createCommonAction("grcf");
						param.addPar("appkey", APIModel.appkey);
						param.addPar("signa", sign);
						param.addPar("ts", ts);
						param.addPar("oauth_token", oauth_token);
						param.addPar("uid", uid);
						param.addPar("bank_code", chonsebankID);
						param.addPar("bank_account", bankaccount);
						// The branch name is optional and is sent only when typed.
						if (openbankname != null && !openbankname.equals("")) {
							param.addPar("branch", openbankname);
						}
						param.addPar("pro_code", pro_code);
						param.addPar("city_code", city_code);
						param.addPar("area_code", area_code);
					    request(BaseParam.getAddbank(this), param, this);
		

		}

	}

	@Override
	public void onClick(View v) {
		int vid = v.getId();
		// The checks are separate ifs rather than else-if, so every one whose id matches runs.
		if (vid == linearLayout_left.getId()) {
			finish();
		}
		if (vid == bt_submit.getId()) {
			sendaddbankaccount();
		}
		// The location row and its text both open the dialog; provinces are requested until one
		// area reply has loaded.
		if (vid==rel_bankplace.getId()){
			areaDialog.show();
			if(!isRequestArea){
				requestArea();
			}
		}
		if (vid==tv_area.getId()) {
			areaDialog.show();
			if(!isRequestArea){
				requestArea();
			}

		}
		if (vid == rel_chosebank.getId()) {
			Intent intent = new Intent(getApplicationContext(),
					BankListActivity.class);
			// The chosen bank name is shown by onResume on return.
			startActivityForResult(intent, requestCodeBank);
		}
	}

	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Any failed request clears the refresh flag so a later reply is not parsed as refresh
		// data, then the generic failure toast is shown through case 5.
		isrefrsh="no";
		Message message = Message.obtain();
		message.what = 5;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	@Override
	public void doRequestSucessedStr(final String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		 // One callback serves all three requests, so these flags pick the parser. A refresh
		 // reply comes first, then a submit reply. Otherwise the reply is read as the real-info response.
		 if(issend.equals("yes") && !isrefrsh.equals("yes")){
			 try {
					JSONObject jsonObject = new JSONObject(result);
					Message message = Message.obtain();
					// 判断是否成功
					if (jsonObject.getString("res_code").equals("1")) {
						// Cleared only on success, so after a code 3 the submit is still pending
						// and handler case 4 resends it.
						issend="no";
						message.what = 6;
						handler.sendMessage(message);

					}else if(jsonObject.getString("res_code").equals("3")){
						 message.what = 2;
						 handler.sendMessage(message);
					}
					else if(jsonObject.getString("res_code").equals("0")){
						message.obj= jsonObject.getString("res_msg");
						message.what = 7;
						handler.sendMessage(message);						
					}
					else {					
						message.what = 3;
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 }else if(isrefrsh.equals("yes")){
				// Cleared before parsing, so later replies fall back to submit or identity routing
				// even if this one is malformed.
				isrefrsh="no";
				try {
					JSONObject jsonObject = new JSONObject(result);
					Message message = Message.obtain();
					// 判断是否成功
					if (jsonObject.getString("res_code").equals("1")) {
						// Kept in fields because the handler, not this callback, writes them to
						// preferences.
						oauth_token = jsonObject.getString("oauth_token");
						refresh_token = jsonObject.getString("refresh_token");
						expires_in = jsonObject.getString("expires_in");
						uid=jsonObject.getString("uid");
						message.what = 4;
						handler.sendMessage(message);
					}
					else if(jsonObject.getString("res_code").equals("0")){
						message.obj= jsonObject.getString("res_msg");
						message.what = 7;
						handler.sendMessage(message);						
					}
					else {					
						message.what = 3;
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 }else{
				try {
					JSONObject jsonObject = new JSONObject(result);
					Message message = Message.obtain();
					// 判断是否成功
					if (jsonObject.getString("res_code").equals("1")) {
						// real_info arrives as a nested JSON string and is parsed by a second
						// JSONObject.
						String real_info=jsonObject.getString("real_info");
					    JSONObject jsonObject1 = new JSONObject(real_info);
						card_id =jsonObject1.getString("card_id");
						email=jsonObject1.getString("email");
						email_status =jsonObject1.getString("email_status");
						name_status = jsonObject1.getString("name_status");
						phone_status=jsonObject1.getString("phone_status");					
						realname=jsonObject1.getString("realname");
						phone = jsonObject1.getString("phone");
						username=jsonObject1.getString("username");
						message.what = 1;
						handler.sendMessage(message);

					}else if(jsonObject.getString("res_code").equals("3")){
						 message.what = 2;
						 handler.sendMessage(message);
					}
					else if(jsonObject.getString("res_code").equals("0")){
						message.obj= jsonObject.getString("res_msg");
						message.what = 7;
						handler.sendMessage(message);						
					}
					else {					
						message.what = 3;
						handler.sendMessage(message);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 }

	}
	
	// 更新UI
	   private Handler handler = new Handler() {
		   // The no-arg Handler takes the looper of the thread that builds the activity, so views
		   // are updated there. Codes: 1 identity, 2 refresh, 3 expired login, 4 new tokens, 5
		   // request failure, 6 card added, 7 server message.
		   public void handleMessage(Message msg) {
			   switch (msg.what) {
			   case 1:
				   if (progressDialog!=null && progressDialog.isShowing()) {
					    progressDialog.dismiss();
					   }
				SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				// An unverified user is told to verify and the screen closes, but the editor below
				// still commits phone, username and both statuses.
				if (name_status.equals("1")) {
					editor.putString("realname", realname);
					editor.putString("card_id", card_id);
					tx_realname.setText(realname);
					tx_username.setText(username);
				}else{
					Toast.makeText(AddBankAccountActivity.this, "请先进行实名认证",Toast.LENGTH_SHORT).show();
					finish();
				}
				if (email_status.equals("1")) {
					editor.putString("email", email);
				}
				editor.putString("phone", phone);
				editor.putString("username", username);
				editor.putString("name_status", name_status);
				editor.putString("email_status", email_status);
				editor.commit();
				break;
			   case 2:
					sendrefresh();
					break;
			   case 3:
					// With islock "yes" the user goes to the gesture lock screen, otherwise to the
					// login screen; both get isback "1".
					if(BaseParam.islock.equals("yes")){
						Toast.makeText(AddBankAccountActivity.this, "登录失效，请输入手势密码",
								Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(AddBankAccountActivity.this, LockActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					}else{
						Toast.makeText(AddBankAccountActivity.this, "登录失效，请重新登录",Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.setClass(AddBankAccountActivity.this, LoginActivity.class);
						intent.putExtra("isback", "1");
						startActivity(intent);
					}
				break;
			   case 4:
					SharedPreferences sp1 = getSharedPreferences("sp_user", MODE_PRIVATE);
					SharedPreferences.Editor editor1 = sp1.edit();
					editor1.putString("oauth_token", oauth_token);
					editor1.putString("refresh_token", refresh_token);
					editor1.putString("expires_in", expires_in);
					editor1.putString("uid", uid);
					editor1.putString("islogin", "ok");
					// The new uid is also copied to the static UserStatic.uid.
					UserStatic.uid=uid;
					editor1.commit();
					isrefrsh="no";
					// Retries the request that hit the expired token: a pending submit is resent,
					// otherwise the identity load.
					if(issend.equals("yes")){
						sendaddbankaccount();
					}else{
						sendRealInfo();
					}
					break;
			   case 5:
					Toast.makeText(AddBankAccountActivity.this,"请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
			   case 6:
					Toast.makeText(AddBankAccountActivity.this,"添加银行卡成功", Toast.LENGTH_SHORT).show();
					// Opens the account list and closes this screen, so back does not return to
					// the filled form.
					startActivity(new Intent(AddBankAccountActivity.this,BankaccountActivity.class));
					finish();
					break;
			   case 7:
					String errmsg = (String) msg.obj;
					Toast.makeText(AddBankAccountActivity.this,errmsg,Toast.LENGTH_SHORT).show() ;
					break;
			default:
				break;
			   }
		   };
		};
		
	//初始化区域选择dialog
	private void initAreaDialog(){
		// The dialog holds three side-by-side lists; a tap on one level loads the next, and a
		// district tap completes the choice.
		areaDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_area, null);
		pListView=(ListView)view.findViewById(R.id.list_erea_p);
		cListView=(ListView)view.findViewById(R.id.list_erea_c);
		aListView=(ListView)view.findViewById(R.id.list_erea_a);
		v_divide=view.findViewById(R.id.dialog_area_divide);
		pAdapter=new AreaAdapter(provinceList);
		cAdapter=new AreaAdapter(cityList);
		aAdapter=new AreaAdapter(areaList);
		pListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
				// Single selection: every province is unmarked, then the tapped one gets status 1,
				// which AreaAdapter draws grey.
				for (BankParam area : provinceList) {
					area.setStatus(0);
				}
				provinceList.get(arg2).setStatus(1);
				pro_code = provinceList.get(arg2).getId();
				// Lower levels are cleared and type moves to 1 so requestArea fetches this
				// province's cities; that reply also empties the district list.
				city_code = area_code = "";
				pro=provinceList.get(arg2).getName();
				type=1;
				tv_area.setText("");
				pAdapter.notifyDataSetChanged();
				requestArea();
			}
		});
		cListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				for (BankParam area : cityList) {
					area.setStatus(0);
				}
				cityList.get(arg2).setStatus(1);
				city_code = cityList.get(arg2).getId();
				city=cityList.get(arg2).getName();
				area_code = "";
				// Type 2 makes requestArea fetch the districts of city_code.
				type=2;
				tv_area.setText("");
				cAdapter.notifyDataSetChanged();
				requestArea();
			}
		});
		aListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				for (BankParam area : areaList) {
					area.setStatus(0);
				}
				areaList.get(arg2).setStatus(1);
				area_code = areaList.get(arg2).getId();
				area=areaList.get(arg2).getName();
				aAdapter.notifyDataSetChanged();

				tv_area.setText(pro+city+area);

				// The dialog closes only after a district pick; province and city taps keep it
				// open.
				areaDialog.dismiss();
			}
		});
		pListView.setAdapter(pAdapter);
		cListView.setAdapter(cAdapter);
		aListView.setAdapter(aAdapter);
		Window window = areaDialog.getWindow();
		window.setContentView(view);
		window.setGravity(Gravity.BOTTOM);
		// Docked at the bottom at full width; an outside tap closes it without touching the chosen
		// codes.
		window.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		window.setWindowAnimations(R.style.popup_anim_style);
		areaDialog.setCanceledOnTouchOutside(true);
	}
	/**
	 * 地址选择下拉项
	 */
	protected class AreaAdapter extends BaseAdapter{
		protected List<BankParam> list;
		/**
		 * Keeps the caller's list itself, so refills of provinceList, cityList or areaList appear
		 * after notifyDataSetChanged.
		 */
		private AreaAdapter(List<BankParam> list) {
			this.list=list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; items are looked up through the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// Rows are recycled: a new row stores its views in a ViewHolder tag, and a reused row
			// reads them back.
			if (convertView==null) {
				holder=new ViewHolder();
				convertView = ((LayoutInflater)context.getSystemService(context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listitem_area, null);
				holder.tv_name=(TextView)convertView.findViewById(R.id.itemlist_area_tv);
				holder.ll_item=(LinearLayout) convertView.findViewById(R.id.itemlist_area_ll);
				convertView.setTag(holder);
			}else{
				holder=(ViewHolder)convertView.getTag();
			}
			if (list.size()>0) {
				holder.tv_name.setText(list.get(position).getName());
				// Status 1 marks the selected entry, set by the list click handlers.
				if (list.get(position).getStatus()==1) {
					holder.ll_item.setBackgroundColor(getResources().getColor(R.color.text_grey));
				}else{
					holder.ll_item.setBackgroundColor(getResources().getColor(R.color.background));
				}
			}
			return convertView;
		}
	}
	class ViewHolder{
		TextView tv_name;
		LinearLayout ll_item;
	}


	//网络请求获取地址
	private void requestArea(){
		SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
		final  String refreshToken = preferences.getString("refresh_token", "");
		// These locals shadow the fields of the same name; entry i of param is the name for entry
		// i of value, so both are appended in pairs.
		final ArrayList<String> param = new ArrayList<String>();
		final ArrayList<String> value = new ArrayList<String>();
		String ts = Long.toString(System.currentTimeMillis());

		APIModel apiModel = new APIModel();
		String sign = apiModel.sortStringArray(ts);
		param.add("appkey");
		value.add(APIModel.appkey);
		param.add("signa");
		value.add(sign);
		param.add("ts");
		value.add(ts);
		// Province requests carry no id; city and district requests add the parent code as id.
		if(type==0){	//省
			param.add("type");
			value.add(REQUEST_TYPE_PROVINCE);
		} else if(type==1) {		//市
			param.add("type");
			value.add(REQUEST_TYPE_CITY);
			param.add("id");
			value.add(String.valueOf(pro_code));
		}else if(type==2){	//区
			param.add("type");
			value.add(REQUEST_TYPE_AREA);
			param.add("id");
			value.add(String.valueOf(city_code));
		}
		HttpApi.generalRequest("common/arealist.html",new HttpApi.HttpRequestListener<String>() {
			@Override
			public void requestListener(String data) {
				try {
					JSONObject rootObject=new JSONObject(data);						
					Gson gson = new Gson();
					// Set on any parsed reply before the array is read, so even a reply without
					// the expected array counts as loaded.
					isRequestArea=true;
				JSONArray jsonArray;
					// The branch follows type as it stands when the reply arrives.
					if(type==0){
						jsonArray = rootObject.getJSONArray("province_list");
						provinceList.clear();
						for(int i = 0; i < jsonArray.length(); i++) {
							BankParam vo = gson.fromJson(jsonArray.getString(i), BankParam.class);
							provinceList.add(vo);
						}
						pAdapter.notifyDataSetChanged();
					}else if(type==1){
						jsonArray = rootObject.getJSONArray("city_list");
						cityList.clear();
						// Clearing districts here stops the districts of a previously chosen city
						// from showing under a new province.
						areaList.clear();
						for(int i = 0; i < jsonArray.length(); i++) {
							BankParam vo = gson.fromJson(jsonArray.getString(i), BankParam.class);
							cityList.add(vo);
						}
						cAdapter.notifyDataSetChanged();
						aAdapter.notifyDataSetChanged();
						// The divider is shown once the city column has content.
						v_divide.setVisibility(View.VISIBLE);
					}else{
						jsonArray = rootObject.getJSONArray("area_list");
						areaList.clear();
						for(int i = 0; i < jsonArray.length(); i++) {
							BankParam vo = gson.fromJson(jsonArray.getString(i), BankParam.class);
							areaList.add(vo);
						}
						aAdapter.notifyDataSetChanged();
					}

				} catch (JSONException e) {
					// Any JSON error, including a missing array key, shows a network toast; a
					// missing key throws before the clear, so the lists keep their old entries.
					Toast.makeText(context,"网络异常，请检查网络设置",3000).show();
				}
				
			}
		}, param, value, true, true);
	}

}
