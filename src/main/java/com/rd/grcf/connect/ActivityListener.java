/*
 * Callback contract for network requests: success brings a parsed object list or a raw string with
 * its action type, and failure brings one of the codes 0 to 5 below.
 */
package com.rd.grcf.connect;

import java.util.List;

public interface ActivityListener {
	/**
	 * 
	 * 	REQUEST_FAILED	请求失败	0
	 * 	REQUEST_FAILED_WRONGURL	非法服务器地址，请检查网络设置和服务器设置	1
	 * REQUEST_FAILED_TIMEOUT	网络连接超时，请检查网络设置	2
	 * REQUEST_FAILED_CONNECTION	无可用网络连接	3
	 * REQUEST_FAILED_DATA	非法处理请求参数或接收数据	4
	 * REQUEST_FAILED_SESSIONTIMEOUT	Session登录超时	5
	 */
	public static final int REQUEST_FAILED = 0;
	public static final int REQUEST_FAILED_WRONGURL = 1;
	public static final int REQUEST_FAILED_TIMEOUT = 2;
	public static final int REQUEST_FAILED_CONNECTION = 3;
	public static final int REQUEST_FAILED_DATA = 4;
	public static final int REQUEST_FAILED_SESSIONTIMEOUT = 5;
	
	public void doRequestSucessed( String actiontype, List<Object> vo );
	public void doRequestFailed( int errortype );
	/**
	 * CallBack may call this several times for one request, once per comma-separated action type,
	 * each time with its own slice of the reply.
	 */
	public void doRequestSucessedStr(String actiontype,String vo);
	
}
