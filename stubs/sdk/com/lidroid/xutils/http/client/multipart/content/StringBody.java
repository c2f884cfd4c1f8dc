/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.content.StringBody (xUtils is
 * served by no registry): hands on to httpmime 4.0.3's StringBody.
 */
package com.lidroid.xutils.http.client.multipart.content;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

public class StringBody extends org.apache.http.entity.mime.content.StringBody implements ContentBody {

	public StringBody(String text, Charset charset) throws UnsupportedEncodingException {
		super(text, charset);
	}
}
