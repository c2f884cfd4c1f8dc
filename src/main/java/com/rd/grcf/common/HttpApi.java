/*
 * Runs HTTP GET, form POST and multipart image uploads on background threads, then hands each
 * response body, as a string, to a listener on the thread that started the request. Each public
 * entry point builds a HttpRequestHandler on the caller's thread and a Runnable that calls one of
 * the private request methods. The Runnable puts the result under the bundle key "resMsg" and
 * sends it to that handler, which passes it to the listener. Parameter names and values travel as
 * two parallel lists matched by index.
 */
package com.rd.grcf.common;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lidroid.xutils.http.client.multipart.HttpMultipartMode;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.ContentBody;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

@SuppressLint("DefaultLocale")
public class HttpApi {
	
	public static final String WEBREQUSET_ERR = "网络请求异常";
	/**
	 * The literal text holds no format specifiers, so the five empty arguments each request passes
	 * to String.format fill nothing in.
	 */
	private static String userAgent = "(Android " + Build.VERSION.RELEASE
			+ ";AiYou/Version " + "1.0)";
	
	/**
	 * Appends every name/value pair to the caller's builder as query parameters, so the builder
	 * passed in is changed, and paramsValue must have at least as many entries as paramsName. Only
	 * a 5000 ms connect timeout is set; there is no read timeout. The body is read line by line
	 * and joined without separators, so line breaks are dropped. A response with no entity yields
	 * an empty string.
	 */
	private static String generalRequestGet(Uri.Builder builder, ArrayList<String> paramsName, ArrayList<String> paramsValue) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpResponse response;
		StringBuilder ret_builder = new StringBuilder();
		for(int i=0;i<paramsName.size();i++){
			builder.appendQueryParameter(paramsName.get(i), paramsValue.get(i));
		}
		HttpGet myget = new HttpGet(builder.build().toString());
		myget.setHeader("User-Agent", String.format(userAgent, "", "", "", "", ""));
		response = client.execute(myget);
		if (response.getEntity() == null) {
			return "";
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				response.getEntity().getContent()));
		for (String s = reader.readLine(); s != null; s = reader.readLine()) {
			ret_builder.append(s);
		}
		return ret_builder.toString();
	}
	
	/**
	 * Sends the pairs as a UTF-8 application/x-www-form-urlencoded body to the builder's URL and
	 * leaves its query untouched. Unlike the GET path, EntityUtils returns the whole body with its
	 * line breaks.
	 */
	private static String generalRequestPost(Uri.Builder builder, ArrayList<String> paramsName, ArrayList<String> paramsValue) throws IOException {
		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 5000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpPost post = new HttpPost(builder.toString());
		post.setHeader("User-Agent", String.format(userAgent, "", "", "", "", ""));
		List <NameValuePair> pairs = new ArrayList<NameValuePair>();
		for(int i=0;i<paramsName.size();i++){
			pairs.add(new BasicNameValuePair(paramsName.get(i), paramsValue.get(i)));
		}
		System.out.println("post" + paramsName);
		post.setEntity(new UrlEncodedFormEntity(pairs,"UTF-8"));
		HttpResponse response = client.execute(post);
		return EntityUtils.toString(response.getEntity());
	}
	
	/**
	 * Posts a multipart form to BaseParam.URL_HOST followed by urlHost. Any exception is printed
	 * and swallowed, and the method returns what was read so far, so a failure yields an empty or
	 * partial string.
	 */
	private static String generalRequestToImage(String urlHost, ArrayList<String> paramsName, ArrayList<String> paramsValue) {
		//拼接上主机地址
		//执行结果
		String result = "";
	        StringBuilder builder = new StringBuilder();
	        HttpClient httpclient = new DefaultHttpClient();  
	        HttpContext localContext = new BasicHttpContext();  
	        Uri.Builder url_builder = new Uri.Builder();
			url_builder.encodedPath(BaseParam.URL_HOST);
			url_builder.appendEncodedPath(urlHost);
	        try {  
	        	MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,
	                    null, Charset.forName("UTF-8")); 
				for (int i = 0; i < paramsName.size(); i++) {
					// Names matching photo, card_pic_f or card_pic_o, in any case, are treated as
					// local file paths and sent as image/jpg file parts. The two card_pic names
					// also copy the path into the query string; photo does not. Every other pair
					// goes both into the query string and into a UTF-8 text part.
					if (paramsName.get(i).equalsIgnoreCase("photo")) {
						ContentBody cbFile = new FileBody(new File(paramsValue.get(i)), "image/jpg");
						entity.addPart(paramsName.get(i), cbFile);
						System.out.println("File" + cbFile.toString());
					} else if (paramsName.get(i).equalsIgnoreCase("card_pic_f")) {
						ContentBody cbFile = new FileBody(new File(
								paramsValue.get(i)), "image/jpg");
						entity.addPart(paramsName.get(i), cbFile);
						
						System.out.println("File" + cbFile.toString());
						url_builder.appendQueryParameter(paramsName.get(i),
								paramsValue.get(i));
					} else if (paramsName.get(i).equalsIgnoreCase(
							"card_pic_o")) {
						ContentBody cbFile = new FileBody(new File(
								paramsValue.get(i)), "image/jpg");
						entity.addPart(paramsName.get(i), cbFile);
						url_builder.appendQueryParameter(paramsName.get(i),
								paramsValue.get(i));
						System.out.println("File" + cbFile.toString());
					} else {
						url_builder.appendQueryParameter(paramsName.get(i),
								paramsValue.get(i));
						entity.addPart(paramsName.get(i), new StringBody(paramsValue.get(i), Charset.forName("UTF-8")));
					}
				}
	            System.out.println("url  + " + urlHost + paramsName);
				Uri uri = url_builder.build();
				HttpPost httppost = new HttpPost(uri.toString());
				httppost.setHeader("User-Agent", String.format(userAgent, "",
						"", "", "", ""));
	            httppost.setEntity(entity);  
	            httppost.addHeader("charset", "UTF-8");  
	            HttpResponse response = httpclient.execute(httppost,  
	                    localContext);  
	            if (response.getEntity() == null) {  
	                return result;  
	            }  
	            BufferedReader reader = new BufferedReader(  
	                    new InputStreamReader(response.getEntity().getContent()));  
	            for (String s = reader.readLine(); s != null; s = reader.readLine()) {  
	                builder.append(s);  
	            }  
	        } catch (Exception e) {  
	            e.printStackTrace();
	        }  
	        result = builder.toString(); 
		return result;
	}
	
	//多线程上传照片
	public static void generalRequestToImage(String urlHost, HttpRequestListener<String> httpRequsetListener, ArrayList<String> params, ArrayList<String> vaules){
		// HttpRequestHandler uses the no-argument Handler constructor, which binds to the calling
		// thread's Looper. This must therefore be called from a thread that has one, such as the
		// UI thread, and the listener later runs there.
		HttpRequestHandler handler = new HttpRequestHandler(httpRequsetListener);//创建handler对象
		HttpRequestThreadToImage thread = new HttpRequestThreadToImage(urlHost,params,vaules,httpRequsetListener,handler);//创建线程
	    new Thread(thread).start();
	}
	//多线程上传照片
	public static void generalRequestToImage1(String urlHost, HttpRequestListener<String> httpRequsetListener, ArrayList<String> params, ArrayList<String> vaules){
		// Identical in effect to generalRequestToImage above.
		HttpRequestHandler handler = new HttpRequestHandler(httpRequsetListener);//创建handler对象
		HttpRequestThreadToImage thread = new HttpRequestThreadToImage(urlHost,params,vaules,httpRequsetListener,handler);//创建线程
	    new Thread(thread).start();
	}
	// 多线程完成http请求
	public static void generalRequest(String url,
			HttpRequestListener<String> httpRequsetListener,
			ArrayList<String> paramsName, ArrayList<String> paramsValue,
			Boolean isJoint, Boolean isGet) {
		// isJoint and isGet are unboxed, so neither may be null. With isJoint, url is a path
		// appended to BaseParam.URL_HOST; otherwise url is used whole as the encoded path.
		Uri.Builder builder = new Uri.Builder();
		if (isJoint) {
			builder.encodedPath(BaseParam.URL_HOST);
			builder.appendEncodedPath(url);
		} else {
			builder.encodedPath(url);
		}

		HttpRequestHandler handler = new HttpRequestHandler(httpRequsetListener);// 创建handler对象
		HttpRequestThread thread = new HttpRequestThread(builder, paramsName,
				paramsValue, isGet, handler);// 创建线程
		new Thread(thread).start();
	}
	
	/**
	 * 拼接url
	 */
	public static String setWebUrl(String url ,ArrayList<String> param, ArrayList<String> value ){
		// Builds the same URL a joined GET request would send and returns it as text instead, with
		// values percent-encoded.
		Uri.Builder builder = new Uri.Builder();
		builder.encodedPath(BaseParam.URL_HOST);
		builder.appendEncodedPath(url);
		for(int i=0;i<param.size();i++){
			builder.appendQueryParameter(param.get(i), value.get(i));
		}
		return	builder.build().toString();
	}
	/**
	 *post方式
	 *拼接字符串
	 */
	public static String setPostDate(ArrayList<String> param, ArrayList<String> value){
		// A builder with only a query prints as a question mark followed by the pairs, so param
		// [a, b] with value [1, 2] gives "?a=1&b=2".
		Uri.Builder builder = new Uri.Builder();
		for(int i=0;i<param.size();i++){
			builder.appendQueryParameter(param.get(i), value.get(i));
		}
		System.out.println(builder.build().toString());
		return	builder.build().toString();
	}
	
	/**
	 * 将请求结果交给回调
	 *
	 */
	static class HttpRequestHandler extends Handler {
		HttpRequestListener<String> httpRequsetListener;
		public HttpRequestHandler(HttpRequestListener<String> httpRequsetListener) {
			this.httpRequsetListener = httpRequsetListener;
		}
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Reads the string the worker stored under "resMsg". The listener receives it on this
			// handler's thread.
			String result = msg.getData().getString("resMsg");
			httpRequsetListener.requestListener(result);
		}
	}
	

	/**
	 * 在子线程中以get或post方式提交数据
	 */
	public static class HttpRequestThread implements Runnable {
		Uri.Builder builder;
		ArrayList<String> paramsName;
		ArrayList<String> paramsValue;
		Boolean isGet;
		Handler handler;

		public HttpRequestThread(Uri.Builder uri, ArrayList<String> paramsName,
				ArrayList<String> paramsValue, Boolean isGet, Handler handler) {
			this.builder = uri;
			this.paramsName = paramsName;
			this.paramsValue = paramsValue;
			this.isGet = isGet;
			this.handler = handler;
		}

		@Override
		public void run() {
			
			// Stays WEBREQUSET_ERR when the request throws IOException, so a listener can detect
			// that network failure only by comparing the result with this constant.
			String result = WEBREQUSET_ERR;
			try {
				if (isGet) {
					result = generalRequestGet(builder, paramsName, paramsValue);
				} else {
					result = generalRequestPost(builder, paramsName, paramsValue);
				}
			} catch (IOException e) {
			}
			// Sent after a success or an IOException alike, so the listener is called once for
			// either outcome.
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("resMsg", result);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	//图片上传
	public static class HttpRequestThreadToImage implements Runnable {
		String urlHost;
		ArrayList<String> paramsName;
		ArrayList<String> paramsValue;
		Handler handler;
		HttpRequestListener<String> httpRequsetListener;

		public HttpRequestThreadToImage(String urlHost,
				ArrayList<String> paramsName, ArrayList<String> paramsValue,
				HttpRequestListener<String> httpRequsetListener, Handler handler) {
			this.urlHost = urlHost;
			this.paramsName = paramsName;
			this.paramsValue = paramsValue;
			this.httpRequsetListener = httpRequsetListener;
			this.handler = handler;
		}

		/**
		 * post线程处理
		 */
		@Override
		public void run() {
			
			// Failures inside the upload method's own try block are caught there and come back as
			// an empty or partial string. This constant reaches the listener only when the upload
			// method itself throws.
			String result = WEBREQUSET_ERR;

			try {
				result = generalRequestToImage(urlHost, paramsName, paramsValue);
			} catch (Exception e) {
				
			}
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("resMsg", result);
			message.setData(bundle);
			handler.sendMessage(message);
		}
	}

	/**
	 * 用外部类实现回調函数
	 *
	 * @param <T>
	 */
	public interface HttpRequestListener<T> {
		/**
		 * Called on the handler's thread with the response text, or with a failure value such as
		 * WEBREQUSET_ERR or an empty string.
		 */
		void requestListener(T result);
	}
}
