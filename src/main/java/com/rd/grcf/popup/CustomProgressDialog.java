/*
 * Builds a waiting dialog through createDialog, which applies the custom style and the loading
 * layout. setMessage finds its text view in that layout, so it is meant for dialogs made by
 * createDialog.
 */
package com.rd.grcf.popup;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.rd.grcf.R;

/**
 * 等待中的Dialog：图标加一行提示文字。
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
	}

	public static CustomProgressDialog createDialog(Context context) {
		CustomProgressDialog dialog = new CustomProgressDialog(context, R.style.CustomProgressDialog);
		dialog.setContentView(R.layout.loading_dialog);
		return dialog;
	}

	public void setMessage(String message) {
		((TextView) findViewById(R.id.id_tv_loadingmsg)).setText(message);
	}
}
