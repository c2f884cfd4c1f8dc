/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.HttpMultipartMode (xUtils is served
 * by no registry). The modes hand on to httpmime 4.0.3's org.apache.http.entity.mime.HttpMultipartMode.
 */
package com.lidroid.xutils.http.client.multipart;

public enum HttpMultipartMode {
	STRICT, BROWSER_COMPATIBLE
}
