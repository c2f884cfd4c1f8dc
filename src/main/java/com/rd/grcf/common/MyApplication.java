/*
 * Process-wide application object that activities read and write directly. It holds the session
 * ID, UI flags, red-packet and bank fields, and a key/value map of global variables. onCreate
 * registers the singleton, sets isApplication to 1, and creates the activity stack and the
 * CallBack network object, so the stack methods and getNetworkInstance depend on it having run.
 * Activities are tracked in two separate collections. mList is filled by addActivity and emptied
 * by exitApplication or finishActivities. The activityList stack is used by
 * removeActivity(CommonActivity) and isLogin.
 */
package com.rd.grcf.common;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;
import android.widget.TabHost;

import com.rd.grcf.connect.CallBack;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * JSESSIONID 全局参数
 * 
 */
public class MyApplication extends Application {
	public static final String appId_CUSTOM = "YOUR_APP_ID";
	public static final String appId_TEST = "YOUR_APP_ID";
	public static String appId = appId_TEST;
	
	public static String JSESSIONID = null;

	private static MyApplication mInstance = null;

	public String GRCF_VERSIONNAME = "";
	public String PLATFORM_ID = "-1";
	public String service = "login";
	public String signType = "MD5";
	public String xilie = "1";
	public List<Map<String, String>> myWithdraw_list;
	public Map<String, String> myWithdraw_map;
	public List<Map<String, String>> redpacket_list;
	
	public boolean isReturn = false;
	public int homeCount = 0;
	public int isApplication = 0;
	public int time = 0;
	public int isSeccess = 0;
	public boolean isReg = false;
	public String redPacketAmount = "";
	public String redPacketOpen = "";
	public String redPacketType = "";	
	public boolean isProduct = false;
	public boolean isMyRecharge = false;
	public boolean isMyAddRechargeBank = false;
	public boolean isMyAddBank = false;
	public boolean isMyRechargeShuaxin = false;
	public boolean isMyBankShuaxin = false;
	public boolean isAnzhuang = false;
	public final String ACTION_NAME = "消息公告";
	public String latestDate = "";
	public boolean homepage = false;
	public boolean isLock = false;
	public boolean real_back = false;
	public String real_name = "";
	public String bank_name = "";
	public String uniqNo = "";
	public String hiddenCardNo = "";
	public String bankId = "";
	public boolean isMyGongGao = true;
	public boolean isMyGongStyle = true;

	// 下面管理页面Actitiy的变量
	private Stack<Activity> activityList = null;
	private Map<String, Object> globalVariables = new HashMap<String, Object>();

	private static CallBack networkInstance = null; // 用于向服务器发送数据的类
	public Context context;
	public Intent intentServiceStart = null;

	// 当前栈顶的Activity
	private CommonActivity topActivity = null;
	public TabHost tabHost;
	public int tabHostId = 0;
	
	// 单例模式获取Application实例对象
	public static MyApplication getInstance() {
		// Returns the object onCreate registered. If called earlier, it constructs a plain
		// instance that the system has not attached to a Context.
		if (mInstance == null) {
			mInstance = new MyApplication();
		}
		return mInstance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i("--", "onCreate.............");
		mInstance = this;
		// KeyPatternActivity.onRestart treats 1 as the first restart and moves it to 2 after
		// stamping its timer.
		isApplication = 1;
		activityList = new Stack<Activity>();
		networkInstance = new CallBack(MyApplication.this);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		System.out.println("onConfigurationChanged ==================");
	}

	public void addActivity(Activity activity) {
		mList.add(activity);
	}

	public List<Activity> getActivityList() {
		return mList;
	}

	public void removeActivity(List<Activity> activityList){
		if(activityList != null){
			// Decrementing i after each removal keeps the index at 0. The loop therefore finishes
			// and removes entries from the front until the list passed in is empty; passing
			// getActivityList() empties mList itself.
			for(int i = 0; i < activityList.size(); i++){
				activityList.get(i).finish();
				activityList.remove(i);
				i--;
			}
		}
	}
	public void exitApplication() {
		try {
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
			mList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Sits in finally, so the process ends even if finishing an activity throws.
			System.exit(0);
		}
	}

	/**
	 * Field initializers run at construction, so mList exists before onCreate, unlike
	 * activityList.
	 */
	private List<Activity> mList = new LinkedList<Activity>();

	/**
	 * Same as exitApplication but leaves the process running.
	 */
	public void finishActivities() {
		try {
			for (Activity activity : mList) {
				if (activity != null)
					activity.finish();
			}
			mList.clear();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Null until onCreate has created the CallBack.
	 */
	public static CallBack getNetworkInstance() {
		return networkInstance;
	}

	// 上面管理页面Actitiy的方法
	public void addGlobalVariable(String key, Object value) {
		globalVariables.put(key, value);
	}

	public boolean debugNotification() {
		return false;
	}

	public void processNotification(CommonActivity activity) {
	}

	public boolean isRunning() {
		return true;
	}

	/**
	 * 废除时才使用删除方法
	 * 
	 * @param activity
	 */
	public void removeActivity(CommonActivity activity) {
		// topActivity follows the stack top after each removal and becomes null once the stack is
		// empty.
		activityList.remove(activity);
		if (activityList.isEmpty())
			topActivity = null;
		else
			topActivity = (CommonActivity) activityList.peek();
	}

	public Object getGlobalVariables(String key) {
		return globalVariables.get(key);
	}

	public Object removeGlobalVariable(String key) {
		return globalVariables.remove(key);
	}

	public CommonActivity getTopActivity() {
		return topActivity;
	}
	
	public boolean isLogin() {
		boolean flag = false;
		// Returns false at the first activity whose isSystemActivity() is false. It returns true
		// only when every tracked activity is a system activity, which includes an empty stack.
		// Each entry is cast to CommonActivity.
		for (Activity activity : activityList) {
			if (!((CommonActivity) activity).isSystemActivity()) {
				return flag;
			}
		}
		flag = true;
		return flag;
	}

}
