/*
 * Asks the user to redraw their saved gesture pattern before letting them back into the app.
 * onCreate loads the stored pattern and the remaining-attempt counter, and LockPatternView
 * callbacks then drive onPatternDetected. A match calls sendrefresh, which logs in again with
 * stored credentials; the server reply reaches doRequestSucessedStr, which posts message 3 or 4 to
 * the handler. Case 4 stores the new tokens and leaves according to the "isback" extra given at
 * launch. The "sp_user" preferences hold the shared state: credentials, tokens, the attempt count
 * "size", and flags such as "iskill" and "islock".
 */
package com.rd.grcf.gustruelock;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.LoginActivity;
import com.rd.grcf.MainTabAct;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.MD5Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LockActivity extends CommonActivity implements LockPatternView.OnPatternListener, ActivityListener, View.OnClickListener {
    private static final String TAG = "LockActivity";
    private LockPatternView lockPatternView;
    private TextView count;
    private List<LockPatternView.Cell> lockPattern;
    private MyApplication myApp;
    private TextView forget;
    private TextView other;
    private TextView name;
    private String oauth_token;
    private String refresh_token;
    private String expires_in;
    private String uid;
    private String isback;
    Dialog dialog;
    /**
     * Remaining wrong attempts before lockout. It is loaded from "size" in onCreate, decremented
     * on each counted miss, and written back so a restart resumes from the saved count.
     */
    private int size = 5;
    private String sizes = "";
    private GetDialog dia;
    private CustomProgressDialog progressDialog = null;
    /**
     * The handler is bound to the thread that builds the activity, so the network callback posts
     * message codes here instead of touching preferences and views directly: 3 means the login was
     * rejected and 4 means it succeeded.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    sendrefresh();
                    break;
                // The stored credentials no longer work, so the user is sent to a full login with
                // isback "1".
                case 3:
                    Toast.makeText(LockActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.setClass(LockActivity.this, LoginActivity.class);
                    intent.putExtra("isback", "1");
                    startActivity(intent);
                    finish();
                    break;
                case 4:
                    // Saves the new tokens, marks the user logged in and locked, clears "iskill",
                    // and resets "size" to "5", so a success restores the full attempt count.
                    SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("oauth_token", oauth_token);
                    editor.putString("refresh_token", refresh_token);
                    editor.putString("expires_in", expires_in);
                    editor.putString("uid", uid);
                    editor.putString("islogin", "ok");
                    editor.putString("islock", "yes");
                    editor.putString("iskill", "");
                    editor.putString("size", "5");
                    UserStatic.uid = uid;
                    editor.commit();
                    // The isback value passed at launch decides where to go: "1" simply returns to
                    // the caller.
                    if (isback.equals("1")) {
                        finish();
                    } else if (isback.equals("2")) {
                        BaseParam.isopen = "no";
                        finish();
                    } else if (isback.equals("3")) {
                        Intent i = new Intent();
                        i.setClass(LockActivity.this, LockSetupActivity.class);
                        i.putExtra("isback", "3");
                        startActivity(i);
                        finish();
                    } else if (isback.equals("4")) {
                        SharedPreferences s = getSharedPreferences("sp_user", MODE_PRIVATE);
                        SharedPreferences.Editor e = s.edit();
                        e.putString("isrestartlock", "");
                        e.commit();
                        finish();
                    } else {
                        finish();
                        Intent i = new Intent(LockActivity.this, MainTabAct.class);
                        startActivity(i);
                    }
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller must pass an "isback" extra, because later equals calls on it assume it is
        // present.
        Bundle bundle = this.getIntent().getExtras();
        isback = bundle.getString("isback");
        SharedPreferences setting = getSharedPreferences("lock",
                MODE_PRIVATE);
        String patternString = setting.getString("lock_key", null);
        SharedPreferences preferences = getSharedPreferences("sp_user", MODE_PRIVATE);
        sizes = preferences.getString("size", "");
        // Example: a stored "3" gives three attempts left, and an empty or missing value gives the
        // default of 5.
        if (sizes.equals("")) {
            size = 5;
        } else if (sizes.equals(null)) {
            size = 5;
        } else {
            size = Integer.valueOf(sizes);
        }
        // With no saved pattern there is nothing to verify, so the activity closes before any
        // layout is set.
        if (patternString == null) {
            finish();
        } else {
            myApp = (MyApplication) getApplication();
            // The stored string is turned into a cell list, which onPatternDetected compares with
            // each drawn pattern.
            lockPattern = LockPatternView.stringToPattern(patternString);
            setContentView(R.layout.activity_lock);
            lockPatternView = (LockPatternView) findViewById(R.id.lock_pattern);
            count = (TextView) findViewById(R.id.count);
            lockPatternView.setOnPatternListener(this);
            forget = (TextView) findViewById(R.id.forget);
            other = (TextView) findViewById(R.id.other);
            name = (TextView) findViewById(R.id.name);
            // In change-pattern mode the prompt asks for the original pattern, and the forget and
            // switch-account links are hidden because both wipe the login.
            if (isback.equals("3")) {
                count.setText("请输入原手势密码");
                forget.setVisibility(View.GONE);
                other.setVisibility(View.GONE);
            }
            String names = getSharedPreferences("sp_user", MODE_PRIVATE).getString("username", "示例金融欢迎你!");
            name.setText("Hi," + names);
            forget.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showDialog("忘记手势密码,你需要重新登录");
                }
            });

            other.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    showDialog("切换账号,你需要重新登录");
                }
            });
            // "iskill" stays "yes" while the lock screen is active; it is cleared on a successful
            // login in case 4 and on back in change-pattern mode.
            SharedPreferences s = getSharedPreferences("sp_user", MODE_PRIVATE);
            SharedPreferences.Editor e = s.edit();
            e.putString("iskill", "yes");
            e.commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    //控制回退键
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed. Only in change-pattern mode does it leave, restoring
        // BaseParam.isopen from "islock" and saving the counter; otherwise the lock screen stays
        // until a pattern or a re-login resolves it.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isback.equals("3")) {
                SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", MODE_PRIVATE);
                String islock = preferences.getString("islock", "");
                if (islock.equals("yes")) {
                    BaseParam.isopen = "yes";
                } else {
                    BaseParam.isopen = "no";
                }
                String sizes = String.valueOf(size);
                SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("size", sizes);
                editor.putString("iskill", "");
                editor.commit();
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Logs in again with the username and password stored in "sp_user", the password first passed
     * through MD5Utils.convertMD5. The timestamp is the current time in milliseconds and signa is
     * derived from it by APIModel.sortStringArray. The reply comes back through
     * doRequestSucessedStr because this activity is passed as the listener.
     */
    private void sendrefresh() {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", MODE_PRIVATE);
        String username = preferences.getString("username", "");
        String password = preferences.getString("password", "");
        password = MD5Utils.convertMD5(password);
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String signa = apiModel.sortStringArray(ts);
        CallBackPARAMDetail cb = CallBackPARAMDetail.createCommonAction("grcf");
        cb.addPar("appkey", APIModel.appkey);
        cb.addPar("signa", signa);
        cb.addPar("ts", ts);
        cb.addPar("username", username);
        cb.addPar("password", password);
        request(BaseParam.getLogin(this), cb, this);
    }

    /**
     * Shared by the forget and switch-account links. Confirm wipes all of "sp_user" (credentials,
     * tokens and counter), clears isopen and opens LoginActivity with isback "4"; cancel only
     * dismisses the dialog.
     */
    private void showDialog(String text) {

        dialog = new Dialog(this, R.style.dialog_kuang);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.my_dialog_lock);
        TextView title = (TextView) dialog.findViewById(R.id.title);
        title.setText(text);
        Button yes = (Button) dialog.findViewById(R.id.confirm);
        Button no = (Button) dialog.findViewById(R.id.cancel);
        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
            }
        });
        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.clear();
                editor.commit();
                BaseParam.isopen = "no";
                Intent intent = new Intent();
                intent.setClass(LockActivity.this, LoginActivity.class);
                intent.putExtra("isback", "4");
                startActivity(intent);
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onPatternStart() {
        Log.d(TAG, "onPatternStart");
    }

    @Override
    public void onPatternCleared() {
        Log.d(TAG, "onPatternCleared");
    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternCellAdded");
    }

    @Override
    public void onPatternDetected(List<LockPatternView.Cell> pattern) {
        Log.d(TAG, "onPatternDetected");
        // List equality compares cells in order, so the same cells drawn in a different order do
        // not match.
        if (pattern.equals(lockPattern)) {
            // Records the unlock time in whole seconds since the epoch and resets myApp.isSeccess
            // before logging in again.
            myApp.time = (int) (System.currentTimeMillis() / 1000);
            myApp.isSeccess = 0;
            sendrefresh();
        } else {
            lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            // Patterns shorter than four cells are rejected without using up an attempt.
            if (pattern.size() < 4) {
                count.setText(R.string.lockpattern_recording_incorrect_too_short);
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                lockPatternView.setDisplayMode(LockPatternView.DisplayMode.Wrong);
            } else {
                // Example: starting from 5, the fifth wrong pattern of four or more cells brings
                // size to 0 and triggers the reset below. The count is saved on each miss.
                size--;
                count.setText("密码不正确,你还以尝试" + size + "次");
                String sizes = String.valueOf(size);
                SharedPreferences sp = getSharedPreferences("sp_user", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("size", sizes);
                editor.putString("iskill", "yes");
                editor.commit();
                lockPatternView.clearPattern();
                lockPatternView.enableInput();
                // At zero every "sp_user" entry is cleared, and the user must log in fully with
                // isback "0".
                if (size <= 0) {
                    SharedPreferences ssp = getSharedPreferences("sp_user", MODE_PRIVATE);
                    SharedPreferences.Editor ssed = ssp.edit();
                    ssed.clear();
                    ssed.commit();
                    Intent intent = new Intent();
                    intent.setClass(LockActivity.this, LoginActivity.class);
                    intent.putExtra("isback", "0");
                    startActivity(intent);
                    finish();
                }
            }
        }

    }
    private static String replaceChar(String temp) {
        return temp.replace(temp.substring(3, 7), "****");
    }
    @Override
    public void doRequestFailed(int errorcode) {
    }

    @Override
    public void doRequestSucessed(String actioncode, List<Object> datas) {
    }

    /**
     * A res_code of "1" means success: the tokens are kept in fields for case 4 and the handler
     * does the rest. If parsing fails or a key is missing, the JSONException is caught, no message
     * is posted and the lock screen stays as it is.
     */
    @Override
    public void doRequestSucessedStr(String actioncode, String jsonstr) {
        try {
            JSONObject json = new JSONObject(jsonstr);
            Message msg = Message.obtain();
            String code = json.getString("res_code");
            if (code.equals("1")) {
                oauth_token = json.getString("oauth_token");
                refresh_token = json.getString("refresh_token");
                expires_in = json.getString("expires_in");
                uid = json.getString("uid");
                msg.what = 4;
                handler.sendMessage(msg);
            } else {
                msg.what = 3;
                handler.sendMessage(msg);
            }
        } catch (JSONException e) {

            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View arg0) {

    }

}
