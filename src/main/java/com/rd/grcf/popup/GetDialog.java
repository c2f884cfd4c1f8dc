/*
 * Builds dialogs and keeps one of each kind per GetDialog instance: a non-cancelable progress
 * dialog and two two-button dialogs that differ only in layout. Each getter creates its dialog on
 * the first call and returns the same object on later calls. The two-button dialogs inflate their
 * layout and attach the given listeners in onCreate, which Android runs only when the dialog is
 * first shown.
 */
package com.rd.grcf.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.rd.grcf.R;

/**
 * 获取Dialog的类
 */

public class GetDialog {
	
	private CustomProgressDialog progressDialog = null;
	
	private Dialog closeDialog= null;
	
	private Dialog zxDialog= null;
	
	/**
	 * 按钮操作显示的等待的Dialog
	 * @param activity
	 * @param message
	 * @return
	 */
	public CustomProgressDialog getLoginDialog(Activity activity,String message)
	{
		// Reused across calls; only the message and the non-cancelable setting are applied on each
		// call.
		if (progressDialog == null) {
			progressDialog = CustomProgressDialog.createDialog(activity);
		}
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
		return progressDialog;
	}
	
	/**
	 * 退出
	 * @param context
	 * @param closeListener
	 * @return
	 */
	public Dialog getCloseDialog(final Context context, final View.OnClickListener closeListener, final View.OnClickListener qxListener, final int width) {
		// Later calls return the cached dialog, and their listeners and width are ignored because
		// only the first call's values are captured by the anonymous subclass.
		if (closeDialog == null) {
			closeDialog = new Dialog(context,R.style.closedialog) {
                LinearLayout layout;
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = (LinearLayout) inflater.inflate(R.layout.close_dialog_layout, null);
                    //取消
                    layout.findViewById(R.id.qx).setOnClickListener(qxListener);
                    // Each button gets a third of the given width, rounded down by integer
                    // division first: 1080 gives 360, but 100 gives (100/6)*2 = 32.
                    layout.findViewById(R.id.qx).getLayoutParams().width = (width/6)*2;
                    //确定
                    layout.findViewById(R.id.tc).setOnClickListener(closeListener);
                    layout.findViewById(R.id.tc).getLayoutParams().width = (width/6)*2;
                    
                    setContentView(layout);
                    Window win = this.getWindow();  
                    WindowManager.LayoutParams lp = win.getAttributes();  
                    win.setAttributes(lp); 
                }
                @Override
                public void show() {
                    super.show();
                   
                }
            };
	       
	    }
		
		return closeDialog;
	}
	
	
	/**
	 * @param context
	 * @param closeListener
	 * @return
	 */
	public Dialog getZxDialog(final Context context, final View.OnClickListener closeListener, final View.OnClickListener qxListener, final int width) {
		// Follows getCloseDialog but inflates zx_dialog_layout and is cached in its own field, so
		// both dialogs can exist side by side.
		if (zxDialog == null) {
			zxDialog = new Dialog(context,R.style.closedialog) {
                LinearLayout layout;
                @Override
                protected void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    layout = (LinearLayout) inflater.inflate(R.layout.zx_dialog_layout, null);
                    //取消
                    layout.findViewById(R.id.qx).setOnClickListener(qxListener);
                    layout.findViewById(R.id.qx).getLayoutParams().width = (width/6)*2;
                    //确定
                    layout.findViewById(R.id.tc).setOnClickListener(closeListener);
                    layout.findViewById(R.id.tc).getLayoutParams().width = (width/6)*2;
                    
                    setContentView(layout);
                    Window win = this.getWindow();  
                    WindowManager.LayoutParams lp = win.getAttributes();  
                    win.setAttributes(lp); 
                }
                @Override
                public void show() {
                    super.show();
                   
                }
            };
	       
	    }
		
		return zxDialog;
	}
}
