/*
 * Shows one investment project, chosen by the "id" extra of the launching Intent, and routes taps
 * to the bidding, detail, borrower, bid-record and calculator screens. Each onResume chains two
 * requests. The detail response fills the string fields and posts message 5, which starts the
 * bid-record request. That response stores the record count and posts message 1, whose handler
 * writes every field into the views through settext. Both responses arrive at the same
 * doRequestSucessedStr, and the shared isbind flag tells it which parser to use; the calculator
 * popup reads the same fields to compute income as the user types.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.VolleyLoadPicture;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ProjectDetailsActivity extends CommonActivity implements ActivityListener, View.OnClickListener{
	private CustomProgressDialog progressDialog = null;
	/**
	 * Filled by settext; text_statrmoney and text_okpaymoney are looked up only there, when
	 * biao_type is "4", to relabel the two amount rows.
	 */
	private TextView product_title,tx_money,tx_yearrate,tx_deadline,tx_incentives,tx_payway,tx_statrmoney,tx_okpaymoney,tx_reviewtime,tx_bidrecord,text_statrmoney,text_okpaymoney;
	private Button btn_bid;
	/**
	 * settext shows at most one of the six type icons (mortgage, credit, dan, liu, jing, miao) per
	 * biao_type; listpassword_img, award_img and day_img are toggled on their own, and
	 * creditlevel_img is loaded from a URL.
	 */
	private ImageView mortgage_img,credit_img,listpassword_img,award_img,day_img,creditlevel_img,    
	liu_img,dan_img,jing_img,miao_img;
	private RelativeLayout rel_loandetails,rel_loanperson,rel_bidrecord,rel_calculation;
	private PopupWindow popupWindow;
	/**
	 * Raw strings copied from the detail response. They stay null until the first successful
	 * detail response, and settext, onClick and the calculator compare or parse them as they are.
	 */
	private String id,account,title,apr,use,award,award_account,scale,biao_type,is_mb,
	credit_jifen,credit_pic,username,isday,verify_time,already_flow,
	status,min_flow_money,most_account,other,lowest_account,
	lave_flow,content,invest_type,time_limit,time_limit_day;
	private String islogin,errmsg;
	/**
	 * Read with getLong; for every biao_type other than "4", only a positive value lets status "1"
	 * offer investing.
	 */
	private long lave_time;
	/**
	 * bindrecordnum holds total_number from the record response; isbind is "no" while a detail
	 * response is expected and "yes" while a record response is expected.
	 */
	private String bindrecordnum,isbind="no";
	private GetDialog dia;
	private Context context;
	private TextView title1;
	private LinearLayout linearLayout_left;
	/**
	 * Set only by settext; while false, taps on the bid button do nothing.
	 */
	private boolean isToinvest=false;
	/**
	 * Replaced by a newly inflated layout each time the calculator opens.
	 */
	private View contentView;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_projectdetails);
		id = getIntent().getStringExtra("id");
		Log.d("id", id);
		context = this;
		initview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetching on every resume means values shown after returning from a bid screen come
		// from a new server response.
		startDataRequest();
	}

	private void settext(){
		// bindrecordnum only comes from the second response, which is why settext is reached only
		// through handler case 1.
		tx_bidrecord.setText(bindrecordnum+"笔");
		product_title.setText(title);
		tx_money.setText("¥"+AppTool.addMoney(account));
		tx_yearrate.setText(apr+"%");
		// Term is in days when isday is "1" or invest_type is "1"; for example isday "0",
		// invest_type "3", time_limit "6" shows "6个月" and hides day_img.
		if(isday.equals("1")||invest_type.equals("1")){
			tx_deadline.setText(time_limit_day+"天");
			day_img.setVisibility(View.VISIBLE);
		}else{
			tx_deadline.setText(time_limit+"个月");
			day_img.setVisibility(View.GONE);
		}
		// "bl" shows award_account as a percent and "gd" as formatted money; any other award hides
		// the icon and leaves tx_incentives as it was.
		if(award.equals("bl")){
			award_img.setVisibility(View.VISIBLE);
			tx_incentives.setText(award_account+"%奖励");
		}else if(award.equals("gd")){
			award_img.setVisibility(View.VISIBLE);
			tx_incentives.setText(AppTool.addMoney(award_account)+"元奖励");
		}else{
			award_img.setVisibility(View.GONE);
		}
		// An invest_type outside "1" to "5" leaves tx_payway unchanged.
		if(invest_type.equals("1")){
			tx_payway.setText("到期全额还款");
		}else if(invest_type.equals("2")){
			tx_payway.setText("系统自动还款");
		}else if(invest_type.equals("3")){
			tx_payway.setText("按月分期还款");
		}else if(invest_type.equals("4")){
			tx_payway.setText("每月还息到期还本");
		}else if(invest_type.equals("5")){
			tx_payway.setText("一次性还款");
		}
		// For biao_type "4" the rows show min_flow_money per share and already_flow shares;
		// otherwise they show lowest_account and account minus other, e.g. account "10000" and
		// other "2500" give "7500". Both must be integer strings, since Integer.parseInt throws on
		// text such as "10000.00".
		if(biao_type.equals("4")){
			text_statrmoney=(TextView) findViewById(R.id.text_statrmoney);
			text_statrmoney.setText("每份金额");
			tx_statrmoney.setText(AppTool.addMoney(min_flow_money)+"元");
			text_okpaymoney=(TextView) findViewById(R.id.text_okpaymoney);
			text_okpaymoney.setText("已投份数");
			tx_okpaymoney.setText(AppTool.addMoney(already_flow)+"份");
		}else{
			tx_statrmoney.setText(AppTool.addMoney(lowest_account)+"元");
			String okpaymoney=String.valueOf(Integer.parseInt(account)-Integer.parseInt(other));
			tx_okpaymoney.setText(AppTool.addMoney(okpaymoney)+"元");
		}

		tx_reviewtime.setText(AppTool.addTime(verify_time));
		if(is_mb.equals("1")){
			listpassword_img.setVisibility(View.VISIBLE);
		}else{
			listpassword_img.setVisibility(View.GONE);
		}

		// Type icon choice: "5" credit, "2" jing, "3" miao, "4" liu, "14" dan, "13" mortgage; any
		// other value hides all six.
		if(biao_type.equals("5")){
			credit_img.setVisibility(View.VISIBLE);
			mortgage_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.GONE);
		}else if(biao_type.equals("2")){
			mortgage_img.setVisibility(View.GONE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.VISIBLE);
			miao_img.setVisibility(View.GONE);
		}else if(biao_type.equals("3")){
			mortgage_img.setVisibility(View.GONE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.VISIBLE);
		}else if(biao_type.equals("4")){
			mortgage_img.setVisibility(View.GONE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.VISIBLE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.GONE);
		}else if(biao_type.equals("14")){
			mortgage_img.setVisibility(View.GONE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.VISIBLE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.GONE);
		}else if(biao_type.equals("13")){
			mortgage_img.setVisibility(View.VISIBLE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.GONE);
		}else{
			mortgage_img.setVisibility(View.GONE);
			credit_img.setVisibility(View.GONE);
			dan_img.setVisibility(View.GONE);
			liu_img.setVisibility(View.GONE);
			jing_img.setVisibility(View.GONE);
			miao_img.setVisibility(View.GONE);
		}

		// Loads the credit_pic URL into creditlevel_img through the Volley image loader and the
		// listener VolleyLoadPicture supplies.
		VolleyLoadPicture vlp = new VolleyLoadPicture(ProjectDetailsActivity.this, creditlevel_img);
		vlp.getmImageLoader().get(
				credit_pic,vlp.getOne_listener());

		AppTool.Log("status+++++++++"+status);
		Log.d("status",status);
		// Parsed for every biao_type though compared only for "4"; a non-numeric lave_flow throws
		// here before the button is set.
		long lave_flow1=Long.valueOf(lave_flow);
		// Only status "1" with a positive remaining value (lave_flow for type "4", lave_time
		// otherwise) enables investing. Status "1" at zero or below shows the ended label, "2",
		// "3" and "4" have fixed labels, and any other status shows the full label. Example: type
		// "4", status "1", lave_flow "0" gives a gray, disabled button.
		if(biao_type.equals("4")){//流转标
			if(status.equals("1")&&lave_flow1>0){
				isToinvest=true;
				btn_bid.setBackgroundResource(R.anim.shape);
				btn_bid.setText("立即投资");
			}else if(status.equals("1")&&lave_flow1<=0){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已结束");
			}else if (status.equals("2")) {
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("还款中");
			}else if(status.equals("3")){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已经还款");
			}else if (status.equals("4")){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("流转中");
			}else{
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已满标");
			}
		}else{//其他标
			if(status.equals("1")&&lave_time>0){
				isToinvest=true;
				btn_bid.setBackgroundResource(R.anim.shape);
				btn_bid.setText("立即投资");
			}else if(status.equals("1")&&lave_time<=0){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已结束");
			}else if (status.equals("2")) {
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("还款中");
			}else if(status.equals("3")){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已经还款");
			}else if (status.equals("4")){
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("流转中");
			}else{
				isToinvest=false;
				btn_bid.setBackgroundResource(R.anim.shape_gray);
				btn_bid.setText("已满标");
			}
		}

	}

	private void startDataRequest() {
		// Resetting to "no" before sending routes the coming response to the detail parser.
		isbind="no";
		// The same ts is sent as a parameter and used to build signa, so both must come from this
		// one value.
		String ts=Long.toString(System.currentTimeMillis());
		APIModel apiModel=new APIModel();
		String sign=apiModel.sortStringArray(ts);
		dia = new GetDialog();
		// Dismissed by doRequestSucessedStr or doRequestFailed, whichever callback runs.
		progressDialog = dia.getLoginDialog(ProjectDetailsActivity.this, "正在获取数据...");
		progressDialog.show();
		CallBackPARAMDetail param=CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("id", id);
		param.addPar("fields", "detail");
		// The response comes back to this activity through its ActivityListener methods.
		request(BaseParam.getContent(this), param, this);
	}

	/**
	 * Runs only from handler case 5, after the detail fields are parsed; it shows no progress
	 * dialog and sends the project id under the key "bid".
	 */
	private void startBidrecord() {
		// Set before sending so the response is parsed as a record count.
		isbind="yes";
		String ts=Long.toString(System.currentTimeMillis());
		APIModel apiModel=new APIModel();
		String sign=apiModel.sortStringArray(ts);
		CallBackPARAMDetail param=CallBackPARAMDetail.createCommonAction("grcf");
		param.addPar("appkey", APIModel.appkey);
		param.addPar("signa", sign);
		param.addPar("ts", ts);
		param.addPar("bid", id);
		request(BaseParam.getTenderlist(this), param, this);
	}

	/**
	 * Looks up each view and makes this activity the click listener. Called from onCreate and
	 * again from handler cases 1 and 4, which repeats the lookups and listener setup on the same
	 * layout.
	 */
	private void initview(){
		// Title and back views sit inside the included R.id.layout_title, so they are found
		// through it.
		title1 = (TextView)findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
		title1.setText("项目详情");
		linearLayout_left = (LinearLayout)findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);//返回键.
		linearLayout_left.setOnClickListener(this);
		mortgage_img=(ImageView) findViewById(R.id.mortgage_img);
		credit_img=(ImageView) findViewById(R.id.credit_img);
		listpassword_img=(ImageView) findViewById(R.id.listpassword_img);
		award_img=(ImageView) findViewById(R.id.award_img);
		day_img=(ImageView) findViewById(R.id.day_img);
		creditlevel_img=(ImageView) findViewById(R.id.creditlevel_img);
		dan_img=(ImageView) findViewById(R.id.dan_img);
		liu_img=(ImageView) findViewById(R.id.liu_img);
		jing_img=(ImageView) findViewById(R.id.jing_img);
		miao_img=(ImageView) findViewById(R.id.miao_img);
		rel_loandetails=(RelativeLayout) findViewById(R.id.rel_loandetails);
		rel_loanperson=(RelativeLayout) findViewById(R.id.rel_loanperson);
		rel_bidrecord=(RelativeLayout) findViewById(R.id.rel_bidrecord);
		btn_bid=(Button) findViewById(R.id.btn_bid);
		btn_bid.setOnClickListener(this);
		rel_loandetails.setOnClickListener(this);
		rel_loanperson.setOnClickListener(this);
		rel_bidrecord.setOnClickListener(this);
		rel_calculation=(RelativeLayout) findViewById(R.id.rel_calculation);

		rel_calculation.setOnClickListener(this);

		product_title=(TextView) findViewById(R.id.product_title);
		tx_money=(TextView) findViewById(R.id.tx_money);
		tx_yearrate=(TextView) findViewById(R.id.tx_yearrate);
		tx_deadline=(TextView) findViewById(R.id.tx_deadline);
		tx_incentives=(TextView) findViewById(R.id.tx_incentives);
		tx_payway=(TextView) findViewById(R.id.tx_payway);
		tx_statrmoney=(TextView) findViewById(R.id.tx_statrmoney);
		tx_okpaymoney=(TextView) findViewById(R.id.tx_okpaymoney);
		tx_reviewtime=(TextView) findViewById(R.id.tx_reviewtime);
		tx_bidrecord=(TextView) findViewById(R.id.tx_bidrecord);
	}

	@Override
	public void onClick(View v) {
		// Separate if checks, each comparing the tapped view's id against one known view.
		int vid = v.getId();
		if (vid == linearLayout_left.getId()) {  //返回键.
			finish();
		}

		if(vid==btn_bid.getId()){//去投资
			// isToinvest comes from settext, so a gray button does nothing here.
			if(isToinvest){
				// is_mb "0" goes straight to BidNowActivity with extra is_mb "no"; any other value
				// goes through InputTargetActivity with the same extras except is_mb.
				if(is_mb.equals("0")){//不需要交易密码
					Intent intent=new Intent();
					intent.putExtra("id", id);
					intent.putExtra("other", other);
					intent.putExtra("lowest_account", lowest_account);
					intent.putExtra("is_mb", "no");
					intent.putExtra("biao_type", biao_type);
					intent.putExtra("min_flow_money",min_flow_money);
					intent.putExtra("lave_flow",lave_flow);
					intent.setClass(context, BidNowActivity.class);
					startActivity(intent);
				}else{//需要交易密码
					Intent intent=new Intent();
					intent.putExtra("id", id);
					intent.putExtra("other", other);
					intent.putExtra("lowest_account", lowest_account);
					intent.putExtra("biao_type", biao_type);
					intent.putExtra("min_flow_money",min_flow_money);
					intent.putExtra("lave_flow",lave_flow);
					intent.setClass(context, InputTargetActivity.class);
					startActivity(intent);
				}
			}

		}
		if(vid==rel_calculation.getId()){//显示计算器
			// A new popup is built on every tap, so popupWindow is never null here; the isShowing
			// check keeps it from being shown twice.
			initPopupWindowView();
			if(popupWindow!=null&&!popupWindow.isShowing()){
				showPopupWindow();
			}
		}
		if(vid==rel_loandetails.getId()){//显示详情
			Intent intent=new Intent();
			intent.putExtra("id", id);
			intent.setClass(context, LoanDetailsActivity.class);
			startActivity(intent);
		}
		if(vid==rel_loanperson.getId()){//借款人信息
			Intent intent=new Intent();
			intent.putExtra("id", id);
			intent.setClass(context, BorrowerActivity.class);
			startActivity(intent);
		}
		if(vid==rel_bidrecord.getId()){//投标记录
			Intent intent=new Intent();
			intent.putExtra("id", id);
			intent.setClass(context, BidRecordActivity.class);
			startActivity(intent);
		}

	}
	/**
	 * Builds a full-screen calculator popup from dialog_calculation, fills its rate and term the
	 * same way settext does, and attaches a watcher that recomputes income on every edit.
	 */
	private void initPopupWindowView() {
		// 获取计算器布局的视图
		contentView = LayoutInflater.from(context).inflate(
				R.layout.dialog_calculation, null, false);
		// 创建PopupWindow实例,宽度和高度均为MATCH_PARENT
		popupWindow = new PopupWindow(contentView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setAnimationStyle(R.style.AnimationPopupWindow); //设置动画
		popupWindow.setTouchable(true);
		// Focusable lets the popup's EditText receive keyboard input.
		popupWindow.setFocusable(true);
		popupWindow.setOnDismissListener(new poponDismissListener());
		// Alpha 1 keeps the activity window fully opaque behind the popup.
		backgroundAlpha(1f);
		ImageView notify_right_cancel_btn=(ImageView) contentView.findViewById(R.id.notify_right_cancel_btn);
		notify_right_cancel_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				closePopupWindow();
			}
		});
		final EditText edit_money=(EditText) contentView.findViewById(R.id.edit_money);
		final TextView tx_income=(TextView) contentView.findViewById(R.id.tx_income);
		TextView tx_yearrate=(TextView) contentView.findViewById(R.id.tx_yearrate);
		TextView tx_deadline=(TextView) contentView.findViewById(R.id.tx_deadline);
		tx_yearrate.setText(apr+"%");
		// Same day-or-month rule as settext, so the popup term matches the main screen.
		if(isday.equals("1")||invest_type.equals("1")){
			tx_deadline.setText(time_limit_day+"天");
		}else{
			tx_deadline.setText(time_limit+"个月");
		}

		edit_money.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Read from the field, not from s, and trimmed; an empty box shows income "0".
				String money=edit_money.getText().toString().trim();
				if(money.equals("")){
					tx_income.setText("0");
				}
				else if (money != null && !money.equals("")) {
					Double account;
					try {
						account=Double.parseDouble(money);
					} catch (NumberFormatException e) {
						// A lone "." is no amount yet, so it counts as an empty box
						tx_income.setText("0");
						return;
					}
					String day;
					if(isday.equals("1")||invest_type.equals("1")){
						day=time_limit_day;
					}else{
						// Month terms become days at 30 per month, e.g. time_limit "3" gives
						// "90.0".
						day=String.valueOf(Double.parseDouble(time_limit)*30);
					}
					// invest_type must be an integer string here, or parseInt throws inside the
					// watcher.
					int repayment_type=Integer.parseInt(invest_type);
					Double maward=0.0;
					// "bl" and "gd" both pass award_account as a number, and award itself goes to
					// calculate as well; any other award passes 0.0.
					if(award.equals("bl")){
						maward=Double.parseDouble(award_account);
					}else if(award.equals("gd")){
						maward=Double.parseDouble(award_account);
					}else{
						maward=Double.parseDouble("0");
					}
					// calculate receives the money text, not the parsed double; the parse above
					// only rejects input that is not a number.
					String rate=AppTool.calculate(apr, day, money, repayment_type, award, maward);
					tx_income.setText(rate);
				}
			}
		});
	}




	/**
	 * Anchored below home_container_top at zero offset, after onshow sets its background.
	 */
	private void showPopupWindow() {
		// 设置PopupWindow显示在Activity的某个控件的位置
		View parent =findViewById(R.id.home_container_top);
		onshow();
		popupWindow.showAsDropDown(parent, 0, 0);
	}

	private void closePopupWindow() {
		popupWindow.dismiss();
	}
	/**
	 * Runs whenever the popup closes, by the cancel button or otherwise, and leaves the window at
	 * alpha 1 with the dim flag set.
	 */
	class poponDismissListener implements PopupWindow.OnDismissListener{

		@Override
		public void onDismiss() {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.alpha = 1f;
			ProjectDetailsActivity.this.getWindow().setAttributes(lp);
			ProjectDetailsActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		}
	}

	/**
	 * Gives the popup a ColorDrawable from text_black_dark and keeps the activity window at alpha
	 * 1.
	 */
	public void onshow(){
		ColorDrawable cd = new ColorDrawable(getResources().getColor(R.color.text_black_dark));
		popupWindow.setBackgroundDrawable(cd);
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha =1f; 
		getWindow().setAttributes(lp);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	public void onDismiss(){
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = 1f;
		getWindow().setAttributes(lp);
	}
	/**
	 * Sets the window alpha to bgAlpha and adds the dim-behind flag; initPopupWindowView passes
	 * 1f.
	 */
	public void backgroundAlpha(float bgAlpha)  
	{  
		WindowManager.LayoutParams lp = getWindow().getAttributes();  
		lp.alpha = bgAlpha; //0.0-1.0  
		getWindow().setAttributes(lp);  
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}

	@Override
	public void doRequestSucessed(String actiontype, List<Object> values) {

	}

	/**
	 * Dismisses the progress dialog and posts message 3, which shows a generic failure toast.
	 */
	@Override
	public void doRequestFailed(int errortype) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		Message message=Message.obtain();
		message.what=3;
		handler.sendMessage(message);
	}

	@Override
	public void doRequestSucessedStr(String actiontype, String result) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		JSONObject jsonObject;
		try {
			// A JSONException anywhere leaves earlier fields assigned and posts no message, so the
			// screen keeps its old text.
			jsonObject = new JSONObject(result);
			Message message=Message.obtain();
			// One callback serves both requests, so isbind picks the parser: "no" reads the
			// project detail and "yes" reads the bid-record count. startBidrecord sets it to "yes"
			// and startDataRequest sets it back to "no".
			if(isbind.equals("no")){//如果是给是绑定为no
				String res_code=jsonObject.getString("res_code");
				if(res_code.equals("1")){//如果请求成功
					// content is read with getString and parsed again, which accepts it whether
					// sent as a nested object or as JSON text.
					JSONObject jsonObject2 = new JSONObject(jsonObject.getString("content"));
					this.title=jsonObject2.getString("title");
					// id is replaced by the server's value, which later requests and Intents use.
					this.id=jsonObject2.getString("id");
					this.account=jsonObject2.getString("account");
					this.apr=jsonObject2.getString("apr");
					this.use=jsonObject2.getString("use");
					this.award=jsonObject2.getString("award");
					this.award_account=jsonObject2.getString("award_account");
					this.scale=jsonObject2.getString("scale");
					this.lave_time=jsonObject2.getLong("lave_time");
					this.biao_type=jsonObject2.getString("biao_type");
					this.is_mb=jsonObject2.getString("is_mb");
					this.invest_type=jsonObject2.getString("invest_type");
					this.time_limit_day=jsonObject2.getString("time_limit_day");
					this.time_limit=jsonObject2.getString("time_limit");
					this.credit_jifen=jsonObject2.getString("credit_jifen");
					this.credit_pic=jsonObject2.getString("credit_pic");
					this.username=jsonObject2.getString("username");
					this.isday=jsonObject2.getString("isday");
					this.verify_time=jsonObject2.getString("verify_time");
					this.already_flow=jsonObject2.getString("already_flow");
					this.status=jsonObject2.getString("status");
					this.min_flow_money=jsonObject2.getString("min_flow_money");
					this.most_account=jsonObject2.getString("most_account");
					this.other=jsonObject2.getString("other");
					this.lowest_account=jsonObject2.getString("lowest_account");
					this.lave_flow=jsonObject2.getString("lave_flow");
					// Message 5 chains the bid-record request; any other res_code posts message 2
					// without obj.
					message.what=5;
					handler.sendMessage(message);
				}else{
					message.what=2;
					handler.sendMessage(message);
				}
			}else{//如果是给是绑定为yes
				String res_code=jsonObject.getString("res_code");
				if(res_code.equals("1")){//如果请求成功
					// res_code "1" and "5" are handled alike: both read total_number and post
					// message 1.
					bindrecordnum=jsonObject.getString("total_number");
					Message msg=Message.obtain();
					msg.what=1;
					handler.sendMessage(msg);
				}else if(res_code.equals("5")){//如果没有更多数据.
					bindrecordnum=jsonObject.getString("total_number");
					Message msg=Message.obtain();
					msg.what=1;
					handler.sendMessage(msg);
				}else{
					// Any other code shows res_msg through handler case 2.
					String res_msg=jsonObject.getString("res_msg");
					message.obj=res_msg;
					message.what=2;
					handler.sendMessage(message);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
	/*处理handler消息*/
	private Handler handler=new Handler(){
		// Built with the no-argument constructor, so it runs on the thread that created the
		// activity and callbacks reach the views only through these messages.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Resetting to "no" makes the next response parse as detail, ahead of the next
				// onResume.
				isbind="no";
				settext();
				// Repeats the view lookups after settext; the text set there stays on the same
				// views.
				initview();
				break;
			case 2:
				// obj is cast to String; message 2 from the detail branch carries no obj.
				errmsg=(String) msg.obj;
				Toast.makeText(ProjectDetailsActivity.this, errmsg, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(ProjectDetailsActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(ProjectDetailsActivity.this, "已无更多数据", Toast.LENGTH_SHORT).show();
				initview();
				break;
			case 5:
				startBidrecord();
				break;
			default:
				break;
			}
		};
	};
}
