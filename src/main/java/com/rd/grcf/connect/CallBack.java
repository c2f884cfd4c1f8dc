/*
 * Starts each network request on its own CallBackThread and turns the reply into ActivityListener
 * calls on the request's CallBackParam. Normal requests use this object as the thread's listener.
 * They keep one busy flag and the last action type to drop repeats, and show failures to the user
 * through a dialog posted on the handler. Silent requests use RequestSilence and do neither.
 * Replies are decoded by EncodeUtil with the same protocol flags that initHeader writes into the
 * headers, then read as UTF-8 JSON.
 */
package com.rd.grcf.connect;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.MyApplication;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

public class CallBack implements CallBackThread.CallbackListener {

	private Context context = null;
	/**
	 * 与服务器自定义协议的配置
	 */
	// 协议内容"0001:压缩；0002：加密"
	private boolean isCompress = false;
	private boolean isEncrypt = false;
	// 加密方式[1--AES,2--RSA,3--Base64]加密方式
	private int encryptiontype = 1;
	// 数据加密压缩顺序[1--先加密后压缩，2--先压缩后加密]
	private EncodeUtil.DataProcessOrder dpOrder = EncodeUtil.DataProcessOrder.ENCRYPT_FIRST;
	// 传输数据类别
	private String translatetype = "json";
	// 传输数据版本
	private String translateversion = "1.1";
	// 请求
	private Header[] headerList = null;

	// 静默请求
	private RequestSilence requestSilenceListener = null;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds this CallBack, so that
	 * thread must have one. toastMsg posts here so the dialog is built on that thread, whichever
	 * thread calls toastMsg.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Shows the text in an AlertDialog with one OK button; if building or showing it
			// throws, a short toast with the same text is shown instead.
			try {
				AlertDialog alertDialog = new AlertDialog.Builder(context)
						.create();
				if (msg.obj != null) {
					alertDialog.setMessage((String) msg.obj);
				}
				alertDialog.setButton(context.getResources().getText(
						R.string.submit),
				// 文字：确定
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alertDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, (String) msg.obj, Toast.LENGTH_SHORT)
						.show();
			}
		}
	};

	/**
	 * Clears the busy flag and tells the request's listener first, then picks a message by code. A
	 * timeout is checked against the network again, so it may be shown as 'unavailable'.
	 * REQUEST_FAILED and REQUEST_FAILED_SESSIONTIMEOUT show nothing.
	 */
	@Override
	public void doRequestFailed(CallBackParam cacheRequestVO, int errortype) {
		setIsRequesting(false);
		Log.d(this.getClass().getSimpleName(),
				"网络：请求失败：" + String.valueOf(errortype));
		cacheRequestVO.listener.doRequestFailed(errortype);

		switch (errortype) {
		case ActivityListener.REQUEST_FAILED_WRONGURL:
			// 非法服务器地址
			toastMsg(context.getString(R.string.illegalServerAddressError));
			break;
		case ActivityListener.REQUEST_FAILED_TIMEOUT:
			// 网络连接超时
			if (!isNetworkConnected(context))
				// 网络不可用
				toastMsg(context.getString(R.string.networkUnavailable));
			else
				// 连接超时
				toastMsg(context.getString(R.string.connectionTimeout));
			break;
		case ActivityListener.REQUEST_FAILED_CONNECTION:
			// 无可用网络连接
			toastMsg(context.getString(R.string.networkUnavailable));
			break;
		case ActivityListener.REQUEST_FAILED_DATA:
			// 非法处理请求参数或接收数据
			toastMsg(context.getString(R.string.illegalServerAddressOrAugumentError));
			break;
		case ActivityListener.REQUEST_FAILED_SESSIONTIMEOUT:
			// 重新登录
			break;
		default:
			break;
		}
	}

	/**
	 * An empty decoded body counts as success and hands over whatever m_Listvo already holds,
	 * possibly null. Otherwise the body must be JSON with a 'mobileUser' entry; a parse error or a
	 * missing key ends in REQUEST_FAILED_DATA through doRequestFailed.
	 */
	@Override
	public void doRequestSucessed(CallBackParam cacheRequestVO,
			Header[] responseheaders, byte[] data) {
		setIsRequesting(false);
		// 协议解析解密-解压缩，取决于服务器的配置。
		byte[] decodeData = EncodeUtil.decode(data, isEncrypt, encryptiontype,
				isCompress, dpOrder);

		try {
			String s = new String(decodeData, "utf-8");
			if ("".equals(s)) {
				cacheRequestVO.listener.doRequestSucessed(
						cacheRequestVO.getM_actiontype(),
						cacheRequestVO.m_Listvo);
			} else {
				Log.d(this.getClass().getSimpleName(), s);

				JSONObject json = new JSONObject(s);
				// Android's getString gives the text "null" for a JSON null, which is why the
				// value is also compared as a string.
				if (json.getString("mobileUser") != null
						&& !json.getString("mobileUser").equals("null")) {
					parseResultFromJSON(cacheRequestVO, json);
					cacheRequestVO.listener.doRequestSucessed(
							cacheRequestVO.getM_actiontype(),
							cacheRequestVO.m_Listvo);
				} else {
					// A null 'mobileUser' goes to the listener as REQUEST_FAILED_TIMEOUT without
					// passing through doRequestFailed, so no dialog appears; the busy flag was
					// already cleared above.
					Log.d("错误", json.getString("userQueryResult"));
					cacheRequestVO.listener
							.doRequestFailed(ActivityListener.REQUEST_FAILED_TIMEOUT);
				}
			}
		} catch (UnsupportedEncodingException e) {
			Log.d(this.getClass().getSimpleName(), "SYS：JSON接收处理中发现不支持UTF-8");
		} catch (JSONException e) {
			Log.d(this.getClass().getSimpleName(), "网络数据处理：装载数据时发生错误" + e.getMessage());
			doRequestFailed(cacheRequestVO,
					ActivityListener.REQUEST_FAILED_DATA);
			e.printStackTrace();
		}
	}
	
	/**
	 * The string is passed on as given, with no EncodeUtil step.
	 */
	@Override
	public void doRequestSucessedStr(CallBackParam cacheRequestVO,
			Header[] responseheaders, String s) {
		setIsRequesting(false);

		// 多个actiontype以逗号分隔时，按actiontype拆分结果分别回调
		String separate = ",";
		String actypeStr = cacheRequestVO.getM_actiontype();
		String[] actypes = actypeStr.split(separate);
		// A single action type gets the whole string. For "a,b" with reply
		// {"mobileUser":{"a":1,"b":2},"userQueryResult":"ok"}, the listener gets ("a",
		// {"mobileUser":1,"userQueryResult":"ok"}) and then ("b",
		// {"mobileUser":2,"userQueryResult":"ok"}).
		if (actypes.length == 1) {
			cacheRequestVO.listener.doRequestSucessedStr(cacheRequestVO.getM_actiontype(), s);
		} else {
			JSONObject json;
			try {
				json = new JSONObject(s);
				// 主体命名必须是mobileUser
				JSONObject mobileUser = json.getJSONObject("mobileUser");
				String userQueryResult = json.getString("userQueryResult");
				for (String actype : actypes) {
					JSONObject jsonObject = new JSONObject();
					// A name missing from 'mobileUser' throws here after the earlier action types
					// were already delivered, and the remaining ones end as one
					// REQUEST_FAILED_DATA.
					jsonObject.put("mobileUser", mobileUser.get(actype));
					jsonObject.put("userQueryResult", userQueryResult);
					cacheRequestVO.listener.doRequestSucessedStr(actype, jsonObject.toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
				doRequestFailed(cacheRequestVO, ActivityListener.REQUEST_FAILED_DATA);
			}
		}
	}

	/**
	 * 上一次请求的actiontype
	 */
	String m_lastaction = null;

	public CallBack(Context context) {
		this.context = context;
		initHeader();

		requestSilenceListener = new RequestSilence();
	}

	/**
	 * 初始化全局header构造头文件
	 */
	private void initHeader() {
		// Each header has a fixed slot: 0 compression, 1 encryption, 2 encryption type, 3 order, 4
		// and 5 data type and version, 6 'contaiver'. With the default flags, slot 0 stays null
		// and slots 1 to 6 are filled.
		headerList = new Header[7];

		if (isCompress) {
			headerList[0] = new BasicHeader("compress", "Y");

			if (isEncrypt) {
				return;
			}
		}

		// encryption
		Header headerEncryption;
		if (isEncrypt) {
			headerEncryption = new BasicHeader("encryption", "Y");
		} else {
			headerEncryption = new BasicHeader("encryption", "N");
		}
		headerList[1] = headerEncryption;

		// encryptiontype
		headerList[2] = new BasicHeader("encryptiontype",
				String.valueOf(encryptiontype));

		// comencorder
		// String.valueOf on the enum gives the constant name, e.g. "ENCRYPT_FIRST", not the 1 or 2
		// listed above.
		headerList[3] = new BasicHeader("comencorder",
				String.valueOf(dpOrder));

		// translatetype
		headerList[4] = new BasicHeader("translatetype",
				translatetype);

		// translateversion
		headerList[5] = new BasicHeader("translateversion",
				translateversion);

		// contaiver
		headerList[6] = new BasicHeader("contaiver", "N");
	}

	/**
	 * A parse error is passed on as a JSONException, which the callers report as REQUEST_FAILED_DATA.
	 */
	private void parseResultFromJSON(CallBackParam acceptItemVO, JSONObject json) throws JSONException {
		// Catching Exception also turns runtime errors from the param's parser into a
		// JSONException.
		try {
			acceptItemVO.parseFromJSONList(json);
		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONException(e.toString());
		}
	}

	private void request0(String url, CallBackParam cacheRequestVO,
			CallBackThread.CallbackListener cl) {
		try {
			// cl decides who receives the outcome: this object for normal requests, RequestSilence
			// for silent ones.
			new CallBackThread(url, cl, cacheRequestVO).start();
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(this.getClass().getSimpleName(), "SYS：JSON发送准备中发现出现错误");
		}
	}

	/**
	 * True only when an active network exists and reports itself available. isNetworkConnected
	 * does the same with a given context and returns false for a null one.
	 */
	protected boolean checkNetWorkStatus() {
		boolean result;
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (manager.getActiveNetworkInfo() != null) {
			result = manager.getActiveNetworkInfo().isAvailable();
		} else {
			result = false;
		}
		return result;

	}

	public boolean isNetworkConnected(Context context) {
		if (context != null) {
			ConnectivityManager mConnectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mConnectivityManager
					.getActiveNetworkInfo();
			if (mNetworkInfo != null) {
				return mNetworkInfo.isAvailable();
			}
		}
		return false;
	}

	/**
	 * 是否正在进行联网请求
	 */
	protected boolean isRequesting = false;

	/**
	 * One flag for the whole instance. It is set when a normal request starts and cleared by any
	 * success or failure callback on this object, whichever request that callback belongs to.
	 */
	protected boolean isRequesting() {
		return isRequesting;
	}

	protected void setIsRequesting(boolean isRequesting) {
		this.isRequesting = isRequesting;
	}

	protected void toastMsg(String str) {
		Message msg = new Message();
		msg.obj = new String(str);
		handler.sendMessage(msg);
	}

	/**
	 * 标记常规网络请求状态（不发送请求）
	 * 
	 * @param url
	 * @param cacheRequestVO
	 */
	public void requestbak(String url, CallBackParam cacheRequestVO) {
		// Only marks the instance busy. No thread starts, so the flag stays set until another
		// request's callback clears it.
		Log.d(this.getClass().getSimpleName(), "网络：开始-普通请求");

		if (!isRequesting()) {
			setIsRequesting(true);
		} else {
			Log.d(this.getClass().getSimpleName(), "网络：忽略重复的网络请求");
		}
	}
	
	/**
	 * 发送常规网络请求
	 * 
	 * @param url
	 * @param cacheRequestVO
	 */
	public void request(String url, CallBackParam cacheRequestVO) {
		Log.d(this.getClass().getSimpleName(), "网络：开始-普通请求");
		
		// A request is dropped only while one is in flight and its action type equals the last one
		// sent; seeding the value on the first call makes that comparison possible. Example: while
		// 'A' is pending a second 'A' is ignored, but 'B' is sent and becomes the last action.
		if (m_lastaction == null) {
			m_lastaction = cacheRequestVO.getM_actiontype();
		}
		
		if (isRequesting() && m_lastaction.equals(cacheRequestVO.getM_actiontype())) {
			Log.d(this.getClass().getSimpleName(), "网络：忽略重复的网络请求");
		} else {
			setIsRequesting(true);
			m_lastaction = cacheRequestVO.getM_actiontype();
			request0(url, cacheRequestVO, this);
		}
		
	}

	/**
	 * 发送登录,预登请求
	 * 
	 * @param url
	 * @param activityListener
	 */
	public void requestPreLogin(String url, ActivityListener activityListener) {
		// Copies the seven shared headers, leaving the last four of the eleven slots for the login
		// headers.
		Header[] headInLogin = new Header[headerList.length + 4];
		System.arraycopy(headerList, 0, headInLogin, 0, headerList.length);

		// apphv
		Header headerApphv = new BasicHeader("apphv", "2.0");

		// appid
		Header headerAppid = new BasicHeader("appid", "");

		// applv
		Header headerApplv = new BasicHeader("applv", "0.7");

		// enterpriseid
		Header headerEnterpriseid = new BasicHeader("enterpriseid", "");

		headInLogin[headInLogin.length - 4] = headerApphv;
		headInLogin[headInLogin.length - 3] = headerAppid;
		headInLogin[headInLogin.length - 2] = headerApplv;
		headInLogin[headInLogin.length - 1] = headerEnterpriseid;

		String json = null;
		try {
			Log.d("PreLogin", json);
			json.getBytes("utf-8");
		} catch (UnsupportedEncodingException e) {
			json.getBytes();
			e.printStackTrace();
		}
	}

	/**
	 * 后台静默模式发送网络请求
	 * 
	 * @param url
	 * @param cacheRequestVO
	 */
	public void requestSilence(String url, CallBackParam cacheRequestVO) {
		// Neither checks nor sets the busy flag or the last action, so silent requests are not
		// deduplicated and do not block normal ones.
		Log.d(this.getClass().getSimpleName(), "网络：开始-后台请求");

		request0(url, cacheRequestVO, requestSilenceListener);
	}

	/**
	 * 后台静默请求监听类
	 */
	class RequestSilence implements CallBackThread.CallbackListener {
		@Override
		public void doRequestFailed(CallBackParam cacheRequestVO, int errortype) {
			Log.d(this.getClass().getSimpleName(),
					"网络：请求失败-后台模式-" + String.valueOf(errortype));
			cacheRequestVO.listener.doRequestFailed(errortype);
		}

		/**
		 * A response header named 'Sessiontimout' ends handling with no callback at all. Otherwise
		 * the reply is decoded and parsed as on the normal path, but without the 'mobileUser'
		 * check.
		 */
		@Override
		public void doRequestSucessed(CallBackParam cacheRequestVO,
				Header[] responseheaders, byte[] data) {
			for (int i = 0, j = responseheaders.length; i < j; i++) {
				if ("Sessiontimout".equals(responseheaders[i].getName())) {
					Log.d(this.getClass().getSimpleName(), "网络：Session超时-后台模式");
					return;
				}
			}

			byte[] decodeData = EncodeUtil.decode(data, isEncrypt,
					encryptiontype, isCompress, dpOrder);
			try {
				String s = new String(decodeData, "utf-8");
				if ("".equals(s)) {
					cacheRequestVO.listener.doRequestSucessed(
							cacheRequestVO.getM_actiontype(),
							cacheRequestVO.m_Listvo);
				} else {
					Log.d(this.getClass().getSimpleName(), s);

					JSONObject json = new JSONObject(s);
					parseResultFromJSON(cacheRequestVO, json);
					cacheRequestVO.listener.doRequestSucessed(
							cacheRequestVO.getM_actiontype(),
							cacheRequestVO.m_Listvo);
				}
			} catch (UnsupportedEncodingException e) {
				Log.d(this.getClass().getSimpleName(),
						"SYS：JSON接收处理中发现不支持UTF-8");
			} catch (JSONException e) {
				Log.d(this.getClass().getSimpleName(), "网络数据处理：装载数据时发生错误"
						+ e.getMessage());
				// Resolves to RequestSilence's own doRequestFailed, so the data error is logged
				// and passed on without a dialog.
				doRequestFailed(cacheRequestVO,
						ActivityListener.REQUEST_FAILED_DATA);
				e.printStackTrace();
			}
		}

		/**
		 * Empty, so a string reply to a silent request reaches no listener.
		 */
		@Override
		public void doRequestSucessedStr(CallBackParam param,
				Header[] responseheaders, String vo) {
		}
	}

	/**
	 * Holds the request to repeat after a re-login. The stored context must be the MyApplication
	 * instance because of the cast in doRequestFailed.
	 */
	class ReloginListener implements ActivityListener {
		private CallBackParam cacheRequestVO = null;

		ReloginListener(CallBackParam cacheRequestVO) {
			this.cacheRequestVO = cacheRequestVO;
		}

		@Override
		public void doRequestFailed(int errortype) {
			Log.d(this.getClass().getSimpleName(), "网络：重登录失败，切换到登录界面");

			Intent intent = new Intent(context, LoginActivity.class);
			MyApplication myapp = (MyApplication) context;
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setAction("logout");
			myapp.getTopActivity().startActivity(intent);
		}

		@Override
		public void doRequestSucessed(String actiontype, List<Object> vo) {
			// Resends the saved request to its stored url through the shared network instance,
			// then still runs the failure path, so the login screen opens on success too.
			MyApplication.getNetworkInstance().request(cacheRequestVO.url,
					cacheRequestVO);

			doRequestFailed(ActivityListener.REQUEST_FAILED);
		}


		@Override
		public void doRequestSucessedStr(String actiontype, String vo) {
		}
	}

	private JSONObject jsonSession = null;

}
