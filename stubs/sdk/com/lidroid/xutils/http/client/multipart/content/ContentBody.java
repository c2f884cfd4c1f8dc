/*
 * Stand-in for xUtils' com.lidroid.xutils.http.client.multipart.content.ContentBody (xUtils is
 * served by no registry): httpmime 4.0.3's ContentBody.
 */
package com.lidroid.xutils.http.client.multipart.content;

public interface ContentBody extends org.apache.http.entity.mime.content.ContentBody {
}
