/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.content.FileBody (xUtils is served
 * by no registry): hands on to httpmime 4.0.3's FileBody.
 */
package com.lidroid.xutils.http.client.multipart.content;

import java.io.File;

public class FileBody extends org.apache.http.entity.mime.content.FileBody implements ContentBody {

	public FileBody(File file, String mimeType) {
		super(file, mimeType);
	}
}
