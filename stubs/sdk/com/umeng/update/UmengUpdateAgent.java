/*
 * Stand-in for the app-update SDK (com.umeng.update.UmengUpdateAgent), which no registry serves.
 * Only the members the app calls. The update service always answers that there is no newer
 * version (UpdateStatus.No), on the main thread, to the listener set.
 */
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void setDefault() {
		listener = null;
	}

	/**
	 * These three setters ignore their argument; the real agent stores each setting.
	 */
	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateCheckConfig(boolean checkConfig) {
	}

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void update(Context context) {
		final UmengUpdateListener l = listener;
		if (l == null)
			return;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				l.onUpdateReturned(UpdateStatus.No, null);
			}
		});
	}
}
