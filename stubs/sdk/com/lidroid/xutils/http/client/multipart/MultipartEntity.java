/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.MultipartEntity (xUtils is served
 * by no registry): hands on to httpmime 4.0.3's MultipartEntity.
 */
package com.lidroid.xutils.http.client.multipart;

import java.nio.charset.Charset;

public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {

	public MultipartEntity(HttpMultipartMode mode, String boundary, Charset charset) {
		super(org.apache.http.entity.mime.HttpMultipartMode.valueOf(mode.name()), boundary, charset);
	}
}
