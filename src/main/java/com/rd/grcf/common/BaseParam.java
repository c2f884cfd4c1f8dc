/*
 * Central table of server addresses plus static fields that screens read and write to share state.
 * URL_GRCF is read once when the class loads. URL_HOST and URL_GRCF_WEB are derived from it at
 * that moment, so reassigning URL_GRCF later changes neither.
 */
package com.rd.grcf.common;

import java.util.ArrayList;

import android.content.Context;

import com.rd.grcf.usercenter.OutLineBank;

/**
 * Addresses of the site's API and the flags that the screens share.
 * The site's address comes from the system property grcf.url.
 */
public class BaseParam {

	/** Site root, no trailing slash. */
	public static String URL_GRCF = System.getProperty("grcf.url", "http://www.lending-site.example");
	/** API base, ending in "/". */
	public static String URL_HOST = URL_GRCF + "/api/";
	/** The page a WeChat share links to. */
	public static String URL_GRCF_WEB = URL_GRCF + "/mobile/";
	/**
	 * Plain literal rather than a resource, so it is not localized.
	 */
	public static String GRCF_SHARE = "示例金融：安全透明的网络借贷平台";

	/**
	 * LockSetupActivity opens a preferences file with the same literal "sp_user", so the two names
	 * must stay equal.
	 */
	public static String GRCF_SHAREDPREFERENCES_USER = "sp_user";
	public static String GRCF_SHAREDPREFERENCES_USER_SHARE = "user_share";

	/**
	 * Shared string flags that live only as long as the process and restart from these defaults.
	 * LockSetupActivity sets islock and isopen to "yes" after saving a pattern, and on back it
	 * resets isopen from the saved preference.
	 */
	public static String ishome = "";
	public static String islock = "";
	public static String isopen = "";
	/**
	 * Starts as "0", unlike the empty defaults around it.
	 */
	public static String isonlineopen = "0";
	public static String istruename = "";
	public static String isfirstlogin = "";

	/**
	 * Bank choice values handed from one screen to another. list is a single shared ArrayList, so
	 * every screen that touches it sees the same contents.
	 */
	public static String chosebankrealname = "";
	public static String chosebankpayment = "";
	public static String chosebankaccout = "";
	public static ArrayList<OutLineBank> list = new ArrayList<OutLineBank>();

	/**
	 * Plain concatenation: path must not start with "/" because URL_HOST already ends with one.
	 * For a root R, "oauth/login.html" becomes R + "/api/oauth/login.html".
	 */
	private static String api(String path) {
		return URL_HOST + path;
	}

	/**
	 * Each getter rebuilds its address from URL_HOST on every call, so assigning URL_HOST at run
	 * time redirects all of them at once.
	 */
	public static String getLogin(Context context) { return api("oauth/login.html"); }
	public static String getPhonecode(Context context) { return api("oauth/phonecode.html"); }
	public static String getCheckcode(Context context) { return api("oauth/checkcode.html"); }
	public static String getCheckphonecode(Context context) { return api("oauth/checkphonecode.html"); }
	public static String getRegister(Context context) { return api("oauth/register.html"); }
	public static String getResetpassword(Context context) { return api("oauth/resetpassword.html"); }
	public static String getRefresh_token(Context context) { return api("oauth/refresh_token.html"); }
	public static String getrealphone(Context context) { return api("account/realphone.html"); }
	public static String getAccountBasic(Context context) { return api("account/basic.html"); }
	public static String getRealInfo(Context context) { return api("account/realinfo.html"); }
	public static String getRealName(Context context) { return api("account/checkcardid.html"); }
	public static String getAddbank(Context context) { return api("account/addbank.html"); }
	public static String getBanklist(Context context) { return api("account/banklist.html"); }
	public static String getBankcancel(Context context) { return api("account/bankcancel.html"); }
	public static String getCashlist(Context context) { return api("account/cashlist.html"); }
	public static String getChangepassword(Context context) { return api("account/changepassword.html"); }
	public static String getDownrecharge(Context context) { return api("account/downrecharge.html"); }
	public static String getOrderNo(Context context) { return api("account/orderno.html"); }
	public static String getOutlinebank(Context context) { return api("account/outlinebank.html"); }
	public static String getEmail(Context context) { return api("account/email.html"); }
	public static String getFundRecord(Context context) { return api("account/fundrecord.html"); }
	public static String getHastender(Context context) { return api("account/hastender.html"); }
	public static String getInitnewcash(Context context) { return api("account/initnewcash.html"); }
	public static String getTonewcash(Context context) { return api("account/tonewcash.html"); }
	public static String getRechargeList(Context context) { return api("account/rechargelist.html"); }
	public static String getVIPInfo(Context context) { return api("account/vip.html"); }
	public static String getHomepage(Context context) { return api("borrow/list.html"); }
	public static String getContent(Context context) { return api("borrow/content.html"); }
	public static String getTenderlist(Context context) { return api("borrow/tenderlist.html"); }
	public static String getToinvest(Context context) { return api("borrow/toinvest.html"); }
	public static String getVerifyPwd(Context context) { return api("borrow/verifypwd.html"); }
	public static String getNotice(Context context) { return api("article/list.html"); }
	public static String getNoticeContent(Context context) { return api("article/content.html"); }
}
