/*
 * Exposes showMsg, which shows the given string as a short toast on the WebViewAct it was built
 * with.
 */
package com.rd.grcf;

import android.widget.Toast;

public class  JSKit2 {
    
    //弹窗显示
    private WebViewAct activity;
    public JSKit2(WebViewAct context){
        this.activity=context;
    }
    
    public void showMsg(String str){
        Toast.makeText(activity, str, Toast.LENGTH_SHORT).show();
    }
    
}
