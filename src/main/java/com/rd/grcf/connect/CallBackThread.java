/*
 * Runs one form POST on its own thread. Each parameter becomes a UTF-8 form field, a 200 response
 * body is read as UTF-8 text, and exactly one callback reports either that text or an error code.
 * Failures are sorted into timeout, connection, wrong-url or data errors by exception type.
 * Callbacks come from this thread, so listeners must move to the UI thread themselves.
 */
package com.rd.grcf.connect;

import com.rd.grcf.connect.param.NetPARAM;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * 发送一个请求：参数以UTF-8表单POST到url，结果只回调一次。
 */
public class CallBackThread extends Thread {

	public interface CallbackListener {
		public void doRequestFailed(CallBackParam cacheRequestVO, int errortype);

		public void doRequestSucessed(CallBackParam cacheRequestVO,
				Header[] responseheaders, byte[] data);

		public void doRequestSucessedStr(CallBackParam cacheRequestVO,
				Header[] responseheaders, String s);
	}

	private String url;
	private CallbackListener listener;
	private CallBackParam param;

	public CallBackThread(String url, CallbackListener listener, CallBackParam param) {
		this.url = url;
		this.listener = listener;
		this.param = param;
	}

	@Override
	public void run() {
		// Starts as the wrong-url code and stays that way when the server answers with any status
		// other than 200, because no exception is thrown and body stays null.
		int errortype = ActivityListener.REQUEST_FAILED_WRONGURL;
		Header[] headers = null;
		String body = null;
		HttpParams httpParams = new BasicHttpParams();
		// 15000 ms is allowed both for connecting and for waiting between reads.
		HttpConnectionParams.setConnectionTimeout(httpParams, 15000);
		HttpConnectionParams.setSoTimeout(httpParams, 15000);
		DefaultHttpClient client = new DefaultHttpClient(httpParams);
		try {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			for (NetPARAM p : param.getParamList()) {
				// String.valueOf turns a null value into the text "null".
				pairs.add(new BasicNameValuePair(p.key, String.valueOf(p.getRetObject())));
			}
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(pairs, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				headers = response.getAllHeaders();
				// A 200 with no entity still counts as success, with an empty body.
				body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), HTTP.UTF_8);
			}
		} catch (InterruptedIOException e) {
			errortype = ActivityListener.REQUEST_FAILED_TIMEOUT;
		} catch (ClientProtocolException e) {
			errortype = ActivityListener.REQUEST_FAILED_WRONGURL;
		} catch (IOException e) {
			errortype = ActivityListener.REQUEST_FAILED_CONNECTION;
		} catch (IllegalArgumentException e) {
			errortype = ActivityListener.REQUEST_FAILED_WRONGURL;
		} catch (IllegalStateException e) {
			errortype = ActivityListener.REQUEST_FAILED_WRONGURL;
		} catch (Exception e) {
			errortype = ActivityListener.REQUEST_FAILED_DATA;
		} finally {
			// Runs on every path, so the connection is released whether or not the request worked.
			client.getConnectionManager().shutdown();
		}
		// A non-null body is the only sign of success, even an empty one.
		if (body != null) {
			listener.doRequestSucessedStr(param, headers, body);
		} else {
			listener.doRequestFailed(param, errortype);
		}
	}
}
