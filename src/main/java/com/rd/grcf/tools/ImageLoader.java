/*
 * Shows remote images in ImageViews without blocking the UI thread. DisplayImage checks a shared
 * memory cache first. On a miss it starts a thread that reads the file cache or downloads, caches
 * the bitmap and posts it to the main thread. The per-view URL map makes only the latest request
 * for a recycled view take effect.
 */
package com.rd.grcf.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 异步加载网络图片,内存和文件两级缓存
 */
public class ImageLoader {
	/**
	 * Static, so every loader shares it. Since sizeOf is not overridden, LruCache counts entries,
	 * which keeps at most 30 bitmaps.
	 */
	private static LruCache<String, Bitmap> memoryCache = new LruCache<String, Bitmap>(30);
	private File cacheDir;
	private Handler handler = new Handler(Looper.getMainLooper());
	// 每个ImageView最后要显示的url,防止列表复用时显示错图
	private Map<ImageView, String> imageViews = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	public ImageLoader(Context context) {
		cacheDir = context.getCacheDir();
	}

	/**
	 * @param isLoadOnlyFromCache true时只从内存缓存取,不下载
	 */
	public void DisplayImage(final String url, final ImageView imageView, boolean isLoadOnlyFromCache) {
		imageViews.put(imageView, url);
		Bitmap bitmap = memoryCache.get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		if (isLoadOnlyFromCache)
			return;
		new Thread() {
			public void run() {
				final Bitmap b = getBitmap(url);
				if (b == null)
					return;
				memoryCache.put(url, b);
				handler.post(new Runnable() {
					public void run() {
						// A view reused for another URL since this request began now maps to that
						// URL, so the stale bitmap is dropped.
						if (url.equals(imageViews.get(imageView)))
							imageView.setImageBitmap(b);
					}
				});
			}
		}.start();
	}

	private Bitmap getBitmap(String url) {
		// Files are named by the URL's hash code inside the app cache directory.
		File f = new File(cacheDir, String.valueOf(url.hashCode()));
		Bitmap b = BitmapFactory.decodeFile(f.getPath());
		if (b != null)
			return b;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			InputStream is = conn.getInputStream();
			OutputStream os = new FileOutputStream(f);
			byte[] buffer = new byte[1024];
			int n;
			while ((n = is.read(buffer)) != -1)
				os.write(buffer, 0, n);
			os.close();
			is.close();
			conn.disconnect();
			return BitmapFactory.decodeFile(f.getPath());
		} catch (Exception e) {
			// Deletes a partly written file, so a later call downloads again instead of decoding
			// it.
			f.delete();
			return null;
		}
	}
}
