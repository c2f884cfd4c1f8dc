/*
 * Gives each caller a Volley ImageLoader plus a listener bound to one ImageView. The loader, its
 * request queue and its cache are created by the first instance and shared by all later ones.
 */
package com.rd.grcf.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ImageView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * 用Volley把网络图片加载到指定的ImageView
 */
public class VolleyLoadPicture {
	private static ImageLoader mImageLoader;
	private ImageLoader.ImageListener one_listener;

	public VolleyLoadPicture(Context context, ImageView imageView) {
		if (mImageLoader == null) {
			// LruCache with the default sizeOf counts entries, so up to 20 bitmaps are kept no
			// matter how many bytes they take.
			final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);
			// The application context is used so the shared queue does not hold on to the first
			// caller's activity.
			mImageLoader = new ImageLoader(Volley.newRequestQueue(context.getApplicationContext()), new ImageLoader.ImageCache() {
				@Override
				public Bitmap getBitmap(String url) {
					return cache.get(url);
				}

				@Override
				public void putBitmap(String url, Bitmap bitmap) {
					cache.put(url, bitmap);
				}
			});
		}
		// Resource ids of 0 mean no placeholder or error image is set on the view.
		one_listener = ImageLoader.getImageListener(imageView, 0, 0);
	}

	public ImageLoader getmImageLoader() {
		return mImageLoader;
	}

	public ImageLoader.ImageListener getOne_listener() {
		return one_listener;
	}
}
