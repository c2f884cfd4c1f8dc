/*
 * Shared string constants: the preferences store name, a version string, the names of remote
 * methods, and message status values, with STATUS_MSG_ALL beside the read and unread labels.
 */
package com.rd.grcf.constants;

public class WholeConstants {
	//存储名称
	public static final String STORAGE_NAME = "userInfo";
	//通用应用版本号
	public static final String NC_VERSION = "5.0"; 
	//新信息通用方法名称
	public static final String NC_METHOD_INCOME = "getCurReceiptInfos"; 
	//转让账户方法名称
	public static final String TRANSFER_ACCOUNT = "getAccountAppDetail"; 
	//临期到账方法名称
	public static final String TEMP_INCOME = "getReceiptDetail"; 
	//已到账账户方法名称
	public static final String FIXED_INCOME = "getFixAccountInfo"; 
	//消息状态标示
	public static final String STATUS_MSG_UNREAD = "已接收";
	public static final String STATUS_MSG_READ = "已查看";
	public static final String STATUS_MSG_ALL = "all";
}
