/*
 * Hosts the app's four main screens as tabs and drives them from a custom bottom bar instead of
 * the TabHost's own indicators. onCreate must run prepareIntent, setupIntent and prepareView in
 * that order: the tab specs need the intents, and the tab-change listener restyles the bar views
 * that prepareView finds. The TabHost, the selected index and this activity are stored in the
 * shared MyApplication object. A click on a bar item sets that index and switches tabs, and the
 * tab-change listener then highlights the chosen item. A broadcast receiver, live from onCreate to
 * onDestroy, shows or hides a badge image, and the back key exits only on a second press within
 * two seconds.
 */
package com.rd.grcf;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.assetdetails.AssetdetailsActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.homepage.HomePageActivity;
import com.rd.grcf.more.MoreAct;
import com.rd.grcf.usercenter.UserCenterAct;
import com.umeng.update.UmengUpdateAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description: 底部菜单栏
 */
public class MainTabAct extends TabActivity{
	
	// nav tab item
	private LinearLayout mBut0;
	/**
	 * Tab 3's container is a RelativeLayout, while tabs 0 to 2 use LinearLayout, so the cast in
	 * prepareView must match the layout file.
	 */
	private LinearLayout mBut1;
	private LinearLayout mBut2;
	private RelativeLayout mBut3;
	private ImageView mIv0;
	private ImageView mIv1;
	private ImageView mIv2;
	private ImageView mIv3;
	private TextView mTv0;
	private TextView mTv1;
	private TextView mTv2;
	private TextView mTv3;
	private ImageView more_messageremind_btn;
	private Typeface iconfont = null;
	
	/**
	 * The shared application object; this class writes its tabHost, tabHostId and context fields.
	 */
	private MyApplication myApp;
	
	/**
	 * Each intent becomes the content of one tab in setupIntent, so these must be built first.
	 */
	private Intent mHomepageIntent;
	private Intent mAssetdetailsIntent;
	private Intent mMyIntent;
	private Intent mMoreIntent;
	
	

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_tab);
        
        // The cast only works if the manifest declares MyApplication as the application class.
        myApp = (MyApplication)getApplication();
        
        //友盟自动更新
    	UmengUpdateAgent.setDefault();
    	// Checks for updates on any network, not only on Wi-Fi.
    	UmengUpdateAgent.setUpdateOnlyWifi(false);
    	UmengUpdateAgent.update(this);
        myApp.context = MainTabAct.this;
        iconfont = Typeface.createFromAsset(getAssets(), "iconfont.ttf");
        //初始化各个页面
        prepareIntent();
        //设置各个标签页
        setupIntent();
        //初始化各个底部Button
        prepareView();
        
        // Registered here and unregistered in onDestroy, so the receiver lives as long as this
        // activity.
        registerBoradcastReceiver();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unRegisterMyBoradcastReceiver();
	}
	
	/**
	 * 注册广播
	 */
	public void registerBoradcastReceiver() {
		IntentFilter myIntentFilter = new IntentFilter();		
		// Only broadcasts whose action is exactly this string reach the receiver, so senders must
		// use the same literal.
		myIntentFilter.addAction("消息公告");
		// 注册广播
		registerReceiver(mBroadcastReceiver, myIntentFilter);
	}

	/**
	 * 接受广播
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("消息公告")) {
				// A latestDate extra of "1" shows the badge on the last bar item, and any other
				// value hides it.
				if(intent.getExtras().getString("latestDate").equals("1")){
					more_messageremind_btn.setVisibility(View.VISIBLE);
				}else{
					more_messageremind_btn.setVisibility(View.GONE);
				}
			}
		}
	};
	
	/**
	 * 注销广播
	 */
	public void unRegisterMyBoradcastReceiver() {
		if (null != mBroadcastReceiver) {
			unregisterReceiver(mBroadcastReceiver);
		}
	}

    private void prepareIntent () {
    	
    	mHomepageIntent = new Intent(this, HomePageActivity.class);
    	mAssetdetailsIntent = new Intent(this, AssetdetailsActivity.class);
    	mMyIntent = new Intent(this, UserCenterAct.class);
    	mMoreIntent = new Intent(this, MoreAct.class);
    }
    
    private void setupIntent () {
        // The TabHost is stored on myApp so that code holding the application object can reach it,
        // and setup() must run before any addTab.
        this.myApp.tabHost = getTabHost();
        this.myApp.tabHost.setup();
        
        // The tag and the indicator text are the same string, but the change listener below
        // switches on the tab index, not on this tag.
        TabHost.TabSpec recommend_tab = myApp.tabHost.newTabSpec("首页")
        		.setIndicator("首页")
        		.setContent(mHomepageIntent);
        TabHost.TabSpec assetdetails_tab = myApp.tabHost.newTabSpec("资产详情")
        		.setIndicator("资产详情")
        		.setContent(mAssetdetailsIntent);
        TabHost.TabSpec my_tab = myApp.tabHost.newTabSpec("个人中心")
        		.setIndicator("个人中心")
        		.setContent(mMyIntent);
        TabHost.TabSpec more_tab = myApp.tabHost.newTabSpec("更多")
        		.setIndicator("更多")
        		.setContent(mMoreIntent);
        
       
        
        // The order of addTab fixes the indices 0 to 3 that both the switch below and MyListener
        // depend on.
        myApp.tabHost.addTab(recommend_tab); 
        myApp.tabHost.addTab(assetdetails_tab); 
        myApp.tabHost.addTab(my_tab); 
        myApp.tabHost.addTab(more_tab); 
       
        // The listener is attached only after all tabs are added, so it does not style the first
        // selection; prepareView highlights tab 0 itself.
        myApp.tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            public void onTabChanged(String tabId) {
                // Each case gives the current tab its pressed icon and the select colour, and
                // resets the other three to their normal icon and the default colour; for example,
                // index 2 turns mIv2 into tab_account_pressed and mTv2 into tab_select.
                switch (myApp.tabHost.getCurrentTab()) {
                //这里是底部导航，点击变换状态
                case 0:
                	tianchongtext(mIv0, R.drawable.tab_home_pressed);
                	tianchongColors(mTv0, R.color.tab_select);
                	
                	tianchongtext(mIv1, R.drawable.tab_asset_normal);
                	tianchongColors(mTv1, R.color.tab_default);
                	
                	tianchongtext(mIv2, R.drawable.tab_account_normal);
                	tianchongColors(mTv2, R.color.tab_default);
                	
                	tianchongtext(mIv3, R.drawable.tab_more_normal);
                	tianchongColors(mTv3, R.color.tab_default);
                    break;
                case 1:
                	tianchongtext(mIv0, R.drawable.tab_home_normal);
                	tianchongColors(mTv0, R.color.tab_default);
                	
                	tianchongtext(mIv1, R.drawable.tab_asset_pressed);
                	tianchongColors(mTv1, R.color.tab_select);
                	
                	tianchongtext(mIv2, R.drawable.tab_account_normal);
                	tianchongColors(mTv2, R.color.tab_default);
                	
                	tianchongtext(mIv3, R.drawable.tab_more_normal);
                	tianchongColors(mTv3, R.color.tab_default);
                    break;
                case 2:
                	tianchongtext(mIv0, R.drawable.tab_home_normal);
                	tianchongColors(mTv0, R.color.tab_default);
                	
                	tianchongtext(mIv1, R.drawable.tab_asset_normal);
                	tianchongColors(mTv1, R.color.tab_default);
                	
                	tianchongtext(mIv2, R.drawable.tab_account_pressed);
                	tianchongColors(mTv2, R.color.tab_select);
                	
                	tianchongtext(mIv3, R.drawable.tab_more_normal);
                	tianchongColors(mTv3, R.color.tab_default);
                    break;
                case 3:
                	tianchongtext(mIv0, R.drawable.tab_home_normal);
                	tianchongColors(mTv0, R.color.tab_default);
                	
                	tianchongtext(mIv1, R.drawable.tab_asset_normal);
                	tianchongColors(mTv1, R.color.tab_default);
                	
                	tianchongtext(mIv2, R.drawable.tab_account_normal);
                	tianchongColors(mTv2, R.color.tab_default);
                	
                	tianchongtext(mIv3, R.drawable.tab_more_pressed);
                	tianchongColors(mTv3, R.color.tab_select);
                    break;
                }
            }
        });
       
    }
    
    private void prepareView() {
    	//底部导航按钮
    	mBut0 = (LinearLayout)findViewById(R.id.main_tab0);
    	mIv0 = (ImageView)findViewById(R.id.main_tab0_iv);
    	mTv0 = (TextView)findViewById(R.id.main_tab0_tv);
    	
    	//底部导航按钮
    	mBut1 = (LinearLayout)findViewById(R.id.main_tab1);
    	mIv1 = (ImageView)findViewById(R.id.main_tab1_iv);
    	mTv1 = (TextView)findViewById(R.id.main_tab1_tv);
   
    	//底部导航按钮
    	mBut2 = (LinearLayout)findViewById(R.id.main_tab2);
    	mIv2 = (ImageView)findViewById(R.id.main_tab2_iv);
    	mTv2 = (TextView)findViewById(R.id.main_tab2_tv);
    	
    	//底部导航按钮
    	mBut3 = (RelativeLayout)findViewById(R.id.main_tab3);
    	mIv3 = (ImageView)findViewById(R.id.main_tab3_iv);
    	mTv3 = (TextView)findViewById(R.id.main_tab3_tv);
    	
    	// The badge image toggled by the broadcast receiver.
    	more_messageremind_btn = (ImageView)findViewById(R.id.more_messageremind_btn);

    	// Matches the initial tab 0, because the change listener did not run for it.
    	tianchongtext(mIv0, R.drawable.tab_home_pressed);
    	tianchongColors(mTv0, R.color.tab_select);
    	
    	// One shared listener for all four items; it tells them apart by view id.
    	MyListener myListener = new MyListener();
    	mBut0.setOnClickListener(myListener);
    	mBut1.setOnClickListener(myListener);
    	mBut2.setOnClickListener(myListener);
    	mBut3.setOnClickListener(myListener);

    }
    /**
     * 更改文字颜色
     * @param textViews
     * @param clolors
     */
    
    private void tianchongColors(TextView textViews,int clolors)
    {
    	// getColor turns the colour resource id into an ARGB value, which setTextColor needs
    	// instead of the raw id.
    	textViews.setTextColor(getResources().getColor(clolors));
    }
    
    /**
     * 更改图片
     * @param imageviews
     * @param fonts
     */
    private void tianchongtext(ImageView imageviews,int fonts){
    	imageviews.setImageResource(fonts);
    }
    
    
    private class MyListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Only these four views get this listener, so one case always matches and tabHostId is
			// always set before it is used.
			switch (v.getId()) {
			case R.id.main_tab0:
				myApp.tabHostId = 0;
				break;
			case R.id.main_tab1:
				myApp.tabHostId = 1;
				break;
			case R.id.main_tab2:
				myApp.tabHostId = 2;
				break;
			case R.id.main_tab3:
				myApp.tabHostId = 3;
				break;
			}
			// Changing the current tab fires the OnTabChangeListener from setupIntent, which
			// updates the icons and text colours.
			myApp.tabHost.setCurrentTab(myApp.tabHostId);
		}
	}
    
    /**
     * Every key code returns false; only the back key has any effect here.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}
		return false;
	}

    
    /**
     * The field is static, so the flag is shared by every instance of this activity in the
     * process.
     */
    private static Boolean isExit1 = false;
	private long exitTime = 0;
	
	/**
	 *@Description: 返回按钮
	 */
	private void exitBy2Click() {
		// 双击退出
		if (!isExit1) {
			// The first press only arms the flag and shows a hint.
			isExit1 = true; // 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			// A new Timer is made on each first press and ends its thread once it has run. A second
			// press within 2000 ms exits; after that the flag is back to false.
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit1 = false; // 取消退出
					tExit.cancel();
				}
			}, 2000); // 2秒后重置退出标志
		} else {
			
			finish();
			// After finish(), System.exit(0) ends the whole process, not just this activity.
			System.exit(0);
		}
	}
}
