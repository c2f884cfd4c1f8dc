/*
 * Static helpers over SharedPreferences, both files opened in private mode and read with an
 * empty-string default. The user-share string lives in the "grcf_user_status" file, and the
 * "oauth_token" value in the file named by BaseParam.GRCF_SHAREDPREFERENCES_USER.
 */
package com.rd.grcf.common;

import android.content.Context;
import android.content.SharedPreferences;

public class Profile {
	public static String TAG_USER_STATUE_NAME = "grcf_user_status";
	
	public static void setUserShare(String user_share){
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(TAG_USER_STATUE_NAME, Context.MODE_PRIVATE);
		// commit writes synchronously on the calling thread, and its boolean result is ignored.
		sp.edit().putString(BaseParam.GRCF_SHAREDPREFERENCES_USER_SHARE, user_share).commit();
	}
	
	public static String getUserShare(){
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(TAG_USER_STATUE_NAME, Context.MODE_PRIVATE);
		return sp.getString(BaseParam.GRCF_SHAREDPREFERENCES_USER_SHARE, "");
	}
	
	public static String getoAutoToken(){
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(BaseParam.GRCF_SHAREDPREFERENCES_USER, Context.MODE_PRIVATE);
		return sp.getString("oauth_token", "");
	}
}
