/*
 * Runs the recharge screen, which offers an online top-up or an offline bank-transfer form, chosen
 * by BaseParam.isonlineopen and the two tab buttons. Each action builds a signed request from the
 * tokens in the sp_user preferences and sends it with this activity as the listener. The field
 * isrefrsh, with isgetno as a tie-breaker, records which request is in flight, so
 * doRequestSucessedStr can tell the replies apart. That method parses the JSON, stores values in
 * fields and posts a numbered message to handler, which updates views, saves preferences or opens
 * other screens. An expired token (res_code 3) triggers a refresh, and a successful refresh saves
 * the new tokens and reloads the real-name data. The offline bank list goes to OutbankActivity
 * through BaseParam.list, and the chosen bank is read back from static BaseParam fields.
 */
package com.rd.grcf.usercenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RechargeActivity extends CommonActivity implements ActivityListener, View.OnClickListener {
    private LinearLayout linearLayout_left, lin_name;
    private GetDialog dia;
    /**
     * Order number from the last successful order-number reply; handler case 6 saves it under
     * orderNo in sp_user.
     */
    private String orderNo;
    private EditText edit_orderMoney, edit_mark;

    /**
     * Trimmed amount of the last submit, taken from the online box in sendgetNO or the offline box
     * in sendoutline; handler case 8 passes it on as the money extra.
     */
    private String orderMoney;
    private ScrollView rel_outline;
    private RelativeLayout rel_online;
    private RelativeLayout rel2_out;
    private ImageView radio_baofu, radio_huicaopay;
    private Button submit, submit_out;
    private TextView tx_realname, tx_email;
    private Button bt_online, bt_outline;
    private EditText edit_orderMoney_out;
    private TextView tx_realname_out, tx_email_out, bankrealname, bankaccount, mytitle_name;

    private String whichpay = null;

    private TextView title;
    /**
     * Created anew by each request method except sendrefresh. Every dismiss site first checks that
     * it is non-null and showing, so a missing or hidden dialog does no harm.
     */
    private CustomProgressDialog progressDialog = null;
    private String errmsg;
    /**
     * Which request the next reply belongs to: yes for a token refresh, sendoutline for an offline
     * submit, getbank for the bank list, and no for the order number or real-name info, which
     * isgetno then separates. Only one request is tracked at a time, so starting a new request
     * before the last reply arrives changes how that reply is read.
     */
    private String isrefrsh = "no";
    /**
     * Real-name fields filled from the real_info reply and read by handler case 1.
     */
    private String name_status, email_status, card_id, realname, email, phone_status, phone, username;
    /**
     * New token data from a refresh reply, saved to sp_user by handler case 4.
     */
    private String oauth_token, refresh_token, expires_in, uid;
    /**
     * When isrefrsh is no, true routes the reply to the order-number parser and false to the
     * real-name parser. getoutbank leaves it unchanged, but the getbank check comes first, so bank
     * replies are not affected.
     */
    private Boolean isgetno = false;
    /**
     * Filled from the bank list reply and handed to OutbankActivity through BaseParam.list.
     * getoutbank clears it before each fetch.
     */
    private ArrayList<OutLineBank> list = new ArrayList<OutLineBank>();
    private String mark;

    /**
     * Tracks which tab is shown, so a second tap on the active tab does nothing.
     */
    private Boolean isonline = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_rechargenew);

        initview();
        // With isonlineopen equal to 1 only the offline form is used: the online panel and name
        // row are hidden, the title text is shown and the bank list is fetched. Otherwise the
        // online tab is highlighted and the real-name data is loaded, and its reply decides
        // whether the user may stay.
        if (BaseParam.isonlineopen.equals("1")) {
            rel_online.setVisibility(View.GONE);
            rel_outline.setVisibility(View.VISIBLE);
            mytitle_name.setVisibility(View.VISIBLE);
            lin_name.setVisibility(View.GONE);
            getoutbank();
        } else {
            bt_online.setBackgroundColor(getResources().getColor(R.color.common_button_color_pressed));
            bt_outline.setBackgroundColor(getResources().getColor(R.color.red));
            isonline = true;
            rel_online.setVisibility(View.VISIBLE);
            rel_outline.setVisibility(View.GONE);
            lin_name.setVisibility(View.VISIBLE);
            mytitle_name.setVisibility(View.GONE);
            sendRealInfo();
        }
    }

    /**
     * Looks up the views and attaches the click listeners. It starts with the online panel visible
     * and the online button highlighted, which onCreate may then undo.
     */
    public void initview() {
        linearLayout_left = (LinearLayout) findViewById(R.id.linearLayout_left);
        linearLayout_left.setOnClickListener(this);
        lin_name = (LinearLayout) findViewById(R.id.lin_name);
        mytitle_name = (TextView) findViewById(R.id.mytitle_name);
        rel_outline = (ScrollView) findViewById(R.id.rel_outline);
        rel_online = (RelativeLayout) findViewById(R.id.rel_online);
        rel_online.setVisibility(View.VISIBLE);
        rel_outline.setVisibility(View.GONE);

        // 在线充值
        radio_baofu = (ImageView) findViewById(R.id.radio_baofu);
        radio_huicaopay = (ImageView) findViewById(R.id.radio_huicaopay);
        radio_baofu.setOnClickListener(this);
        radio_huicaopay.setOnClickListener(this);

        tx_realname = (TextView) findViewById(R.id.tx_realname);
        tx_email = (TextView) findViewById(R.id.tx_email);
        submit = (Button) findViewById(R.id.submit);
        edit_orderMoney = (EditText) findViewById(R.id.edit_orderMoney);
        edit_orderMoney_out = (EditText) findViewById(R.id.edit_orderMoney_out);
        edit_mark = (EditText) findViewById(R.id.edit_mark);
        submit.setOnClickListener(this);

        bt_online = (Button) findViewById(R.id.bt_online);
        bt_outline = (Button) findViewById(R.id.bt_outline);
        bt_online.setBackgroundColor(getResources().getColor(R.color.common_button_color_pressed));
        bt_online.setOnClickListener(this);
        bt_outline.setOnClickListener(this);

        tx_realname_out = (TextView) findViewById(R.id.tx_realname_out);
        tx_email_out = (TextView) findViewById(R.id.tx_email_out);
        submit_out = (Button) findViewById(R.id.submit_out);
        submit_out.setOnClickListener(this);

        bankrealname = (TextView) findViewById(R.id.bankrealname);
        bankaccount = (TextView) findViewById(R.id.bankaccount);

        rel2_out = (RelativeLayout) findViewById(R.id.rel2_out);
        rel2_out.setOnClickListener(this);
    }

    /**
     * Shows the chosen bank from static BaseParam fields, so it reflects whatever was last written
     * there, for example by handler case 9.
     */
    private void setbanktext() {
        bankrealname.setText(BaseParam.chosebankrealname);
        bankaccount.setText(BaseParam.chosebankaccout);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key press, not only back, first closes a showing progress dialog and otherwise
        // finishes the activity.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        } else {
            finish();
        }

        return false;
    }

    @Override
    public void onResume() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Runs on first start and on every return, such as from OutbankActivity, so the bank
        // labels follow the current BaseParam choice.
        setbanktext();
        super.onResume();
    }// onResume结束

    @Override
    public void onClick(View v) {
        if (v.getId() == linearLayout_left.getId()) {
            finish();
        }
        if (v.getId() == submit.getId()) {
            sendgetNO();
        }
        // The two payment images only swap between the selected and normal pictures.
        if (v.getId() == radio_baofu.getId()) {
            radio_baofu.setImageResource(R.drawable.radio_btn_selected);
            radio_huicaopay.setImageResource(R.drawable.radio_btn_normal);
        }
        if (v.getId() == radio_huicaopay.getId()) {
            radio_baofu.setImageResource(R.drawable.radio_btn_normal);
            radio_huicaopay.setImageResource(R.drawable.radio_btn_selected);
        }

        // Switching to online shows the online panel but does not reload the real-name data; that
        // load happens only in onCreate.
        if (v.getId() == bt_online.getId()) {
            if (!isonline) {
                bt_online.setBackgroundColor(getResources().getColor(R.color.common_button_color_pressed));
                bt_outline.setBackgroundColor(getResources().getColor(R.color.red));
                isonline = true;
                rel_online.setVisibility(View.VISIBLE);
                rel_outline.setVisibility(View.GONE);
            }
        } else if (v.getId() == bt_outline.getId()) {
            // Every switch to offline clears and reloads the bank list.
            if (isonline) {
                isonline = false;
                bt_online.setBackgroundColor(getResources().getColor(R.color.red));
                bt_outline.setBackgroundColor(getResources().getColor(R.color.common_button_color_pressed));
                rel_online.setVisibility(View.GONE);
                rel_outline.setVisibility(View.VISIBLE);
                getoutbank();
            }
        } else {

            // Reached only when the clicked view is neither tab button.
            if (v.getId() == submit_out.getId()) {
                sendoutline();
            }

            if (v.getId() == rel2_out.getId()) {
                // The list is shared by reference. OutbankActivity starts with request code 0,
                // which onActivityResult answers by refreshing the bank labels.
                BaseParam.list = list;
                Intent intent = new Intent();
                intent.setClass(this, OutbankActivity.class);
                startActivityForResult(intent, 0);
            }
        }
    }// onClick结束

    /**
     * Fetches the offline bank accounts. list is cleared first, so the reply, parsed under the
     * getbank mode, replaces it rather than adding to it; a failed or rejected reply leaves it
     * empty.
     */
    private void getoutbank() {
        isrefrsh = "getbank";
        list.clear();

        // Missing tokens fall back to empty strings and are sent as they are.
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", 0);
        String oauth_token = preferences.getString("oauth_token", "");
        String uid = preferences.getString("uid", "");

        dia = new GetDialog();
        progressDialog = dia.getLoginDialog(this, "正在获取数据...");
        progressDialog.show();
        // Each request carries the current time in milliseconds as ts, a signature built from that
        // time by APIModel.sortStringArray, and the app key.
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("oauth_token", oauth_token);
        param.addPar("uid", uid);

        this.request(BaseParam.getOutlinebank(this), param, this);
    }

    /**
     * Loads the real-name and email status. Resetting isgetno sends the reply to the real-name
     * parser, and handler case 1 then decides whether the screen stays open.
     */
    private void sendRealInfo() {
        isrefrsh = "no";
        isgetno = false;

        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", 0);
        String oauth_token = preferences.getString("oauth_token", "");
        String uid = preferences.getString("uid", "");

        dia = new GetDialog();
        progressDialog = dia.getLoginDialog(this, "正在获取数据...");
        progressDialog.show();
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("oauth_token", oauth_token);
        param.addPar("uid", uid);
        this.request(BaseParam.getRealInfo(this), param, this);
    }

    /**
     * Trades the stored refresh token for new tokens. Unlike the other requests it shows no
     * progress dialog and sends neither uid nor oauth_token.
     */
    private void sendrefresh() {
        isrefrsh = "yes";

        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", 0);
        String refresh_token = preferences.getString("refresh_token", "");

        dia = new GetDialog();
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("refresh_token", refresh_token);
        this.request(BaseParam.getRefresh_token(this), param, this);

    }

    /**
     * Requests an order number for an online top-up. Only an empty box is rejected; the amount is
     * trimmed after the check, so input made only of spaces is sent as an empty string.
     */
    private void sendgetNO() {
        if (edit_orderMoney.length() == 0) {
            Toast.makeText(RechargeActivity.this, "提现金额不能为空", Toast.LENGTH_SHORT).show();
        } else {
            orderMoney = edit_orderMoney.getText().toString().trim();
            isrefrsh = "no";
            isgetno = true;

            SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", 0);
            String oauth_token = preferences.getString("oauth_token", "");
            String uid = preferences.getString("uid", "");

            dia = new GetDialog();
            progressDialog = dia.getLoginDialog(this, "正在获取数据...");
            progressDialog.show();
            String ts = Long.toString(System.currentTimeMillis());
            APIModel apiModel = new APIModel();
            String sign = apiModel.sortStringArray(ts);
            CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
            param.addPar("appkey", APIModel.appkey);
            param.addPar("signa", sign);
            param.addPar("ts", ts);
            param.addPar("oauth_token", oauth_token);
            param.addPar("uid", uid);
            param.addPar("orderMoney", orderMoney);
            this.request(BaseParam.getOrderNo(this), param, this);
        }
    }

    /**
     * Submits an offline transfer record with the amount, the remark and the payment value of the
     * bank chosen in BaseParam. The mode is set before the checks, so it changes even when a toast
     * stops the send.
     */
    private void sendoutline() {
        isrefrsh = "sendoutline";
        if (edit_orderMoney_out.length() == 0) {
            Toast.makeText(RechargeActivity.this, "提现金额不能为空", Toast.LENGTH_SHORT).show();

        } else if (edit_mark.length() == 0) {
            Toast.makeText(RechargeActivity.this, "备注不能为空,请注明您的用户名，转账银行卡号和转账流水号以及转账时间，谢谢配合",
                    Toast.LENGTH_SHORT).show();
        } else {
            orderMoney = edit_orderMoney_out.getText().toString().trim();
            mark = edit_mark.getText().toString().trim();
            if (edit_mark.length() == 0) {
                mark = "";
            }
            isgetno = true;

            SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", 0);
            String oauth_token = preferences.getString("oauth_token", "");
            String uid = preferences.getString("uid", "");

            dia = new GetDialog();
            progressDialog = dia.getLoginDialog(this, "正在获取数据...");
            progressDialog.show();
            String ts = Long.toString(System.currentTimeMillis());
            APIModel apiModel = new APIModel();
            String sign = apiModel.sortStringArray(ts);
            CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
            param.addPar("appkey", APIModel.appkey);
            param.addPar("signa", sign);
            param.addPar("ts", ts);
            param.addPar("oauth_token", oauth_token);
            param.addPar("uid", uid);
            param.addPar("money", orderMoney);
            param.addPar("remark", mark);
            // Handler case 9 sets chosebankpayment to the first bank's value. The field is static,
            // so if no list has loaded, an earlier value stays.
            param.addPar("payment", BaseParam.chosebankpayment);
            AppTool.Log("payment=============" + BaseParam.chosebankpayment);
            this.request(BaseParam.getDownrecharge(this), param, this);
        }

    }

    /**
     * Does the UI work for each reply; the msg.what values are posted by doRequestSucessedStr and
     * doRequestFailed.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:// 请求成功
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    SharedPreferences sp = getSharedPreferences("sp_user", 0);
                    SharedPreferences.Editor editor = sp.edit();
                    // Name verification is required first, then email verification, and failing
                    // either shows a toast and finishes. realname and card_id are saved once the
                    // name is verified, the rest only when the email is verified too. finish does
                    // not stop this method, so the commit below still runs.
                    if (name_status.equals("1")) {
                        editor.putString("realname", realname);
                        editor.putString("card_id", card_id);
                        tx_realname.setText(realname);
                        tx_realname_out.setText(realname);
                        if (email_status.equals("1")) {
                            editor.putString("email", email);
                            editor.putString("phone", phone);
                            editor.putString("username", username);
                            editor.putString("name_status", name_status);
                            editor.putString("email_status", email_status);
                            tx_email.setText(email);
                            tx_email_out.setText(email);
                            tx_realname.setText(realname);
                            tx_realname_out.setText(realname);

                        } else {
                            Toast.makeText(RechargeActivity.this, "请先进行邮箱认证", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(RechargeActivity.this, "请先进行实名认证", Toast.LENGTH_SHORT).show();
                        finish();
                    }

                    editor.commit();

                    break;
                case 2:// 刷新令牌
                    // The refresh reply comes back under the yes mode of doRequestSucessedStr.
                    sendrefresh();
                    break;
                case 3:// 登陆过期
                    // Chooses between the gesture lock and the login screen by BaseParam.islock;
                    // this activity is not finished and stays behind it.
                    if (BaseParam.islock.equals("yes")) {
                        Toast.makeText(RechargeActivity.this, "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(RechargeActivity.this, LockActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                    } else {
                        Toast.makeText(RechargeActivity.this, "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(RechargeActivity.this, LoginActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                    }

                    break;
                case 4:// 保存刷新后的令牌
                    // Saves the refreshed tokens, marks the login as ok, copies uid into
                    // UserStatic and then reloads the real-name data, whichever request had
                    // expired.
                    SharedPreferences sp1 = RechargeActivity.this.getSharedPreferences("sp_user", 0);
                    SharedPreferences.Editor editor1 = sp1.edit();
                    editor1.putString("oauth_token", oauth_token);
                    editor1.putString("refresh_token", refresh_token);
                    editor1.putString("expires_in", expires_in);
                    editor1.putString("uid", uid);
                    editor1.putString("islogin", "ok");
                    UserStatic.uid = uid;
                    editor1.commit();
                    isrefrsh = "no";
                    sendRealInfo();

                    break;
                case 5:// 请求失败
                    Toast.makeText(RechargeActivity.this, "请求失败，请稍后再试", Toast.LENGTH_SHORT).show();
                    break;
                case 6:// 充值
                    SharedPreferences sp2 = RechargeActivity.this.getSharedPreferences("sp_user", 0);
                    SharedPreferences.Editor editor2 = sp2.edit();
                    // The order number is saved to sp_user before OrderService is started with
                    // this activity.
                    editor2.putString("orderNo", orderNo);
                    editor2.commit();
                    OrderService orderService = new OrderService(RechargeActivity.this);
                    orderService.execute();

                    break;
                case 7:// 错误信息
                    errmsg = (String) msg.obj;
                    Toast.makeText(RechargeActivity.this, errmsg, Toast.LENGTH_SHORT).show();
                    break;
                case 8:// 线下充值提交成功
                    // Offline submit accepted: opens the details screen with the amount, the
                    // recharge marker and blank bank fields, then closes this screen.
                    Intent intent = new Intent();
                    intent.setClass(RechargeActivity.this, WithDrawalsDetailsActivity.class);
                    intent.putExtra("money", orderMoney);
                    intent.putExtra("bank_name", "");
                    intent.putExtra("bank_account", "");
                    intent.putExtra("which", "recharge");
                    startActivity(intent);
                    finish();
                    break;
                case 9:// 获取到银行的信息
                    // Makes the first entry the default choice; an account of 1 is shown as a
                    // fixed label in place of a number. An empty list keeps the previous choice.
                    if (list.isEmpty()) {
                        break;
                    }
                    BaseParam.chosebankrealname = list.get(0).getBank_realname();
                    BaseParam.chosebankpayment = list.get(0).getPayment();

                    if (list.get(0).getAccount().equals("1")) {
                        BaseParam.chosebankaccout = "支付宝充值";
                    } else {
                        BaseParam.chosebankaccout = list.get(0).getAccount();
                    }
                    setbanktext();

                    break;

                default:
                    break;
            }
        }

        ;
    };

    @Override
    public void doRequestSucessed(String actiontype, List<Object> values) {
    }

    @Override
    public void doRequestFailed(int errortype) {

        // Any request failure ends in the generic toast, and isrefrsh is left as it was.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Message message = Message.obtain();
        message.what = 5;
        handler.sendMessage(message);

    }

    @Override
    public void doRequestSucessedStr(String actiontype, String result) {

        // Routes by isrefrsh first and by isgetno last. In every branch res_code 1 means success,
        // 0 shows the server message and 3 starts a token refresh. Other codes either show the
        // message or send the user to log in, depending on the branch. A JSONException is only
        // printed, so no message is posted and the screen stays as it is.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (isrefrsh.equals("yes")) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                String res_code = jsonObject.getString("res_code");
                // Here a code other than 1 or 0 means the refresh itself failed, so the user is
                // sent to log in instead of refreshing again.
                if (res_code.equals("1")) {
                    oauth_token = jsonObject.getString("oauth_token");
                    refresh_token = jsonObject.getString("refresh_token");
                    expires_in = jsonObject.getString("expires_in");
                    uid = jsonObject.getString("uid");
                    message.what = 4;
                    handler.sendMessage(message);

                } else if (res_code.equals("0")) {
                    // 错误提示
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                } else {// 登录过期
                    message.what = 3;

                    handler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isrefrsh.equals("sendoutline")) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();

                if (jsonObject.getString("res_code").equals("1")) {
                    message.what = 8;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("3")) {//登录过期
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    // 错误提示
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                } else {

                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isrefrsh.equals("getbank")) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();

                if (jsonObject.getString("res_code").equals("1")) {
                    // 解析
                    JSONArray array = jsonObject.getJSONArray("bankList");
                    // If an entry fails to parse, the earlier entries stay in list but message 9
                    // is never sent.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject2 = array.getJSONObject(i);
                        OutLineBank info = new OutLineBank();

                        info.setAccount(jsonObject2.getString("account"));
                        info.setBank_realname(jsonObject2.getString("bank_realname"));
                        info.setPayment(jsonObject2.getString("payment"));

                        // The effect is to append in array order. The first add happens when the
                        // list is empty and i is 0, and every later add goes to the end.
                        if (list.size() == 0) {
                            list.add(i, info);
                        } else {
                            list.add(list.size(), info);
                        }
                    }
                    message.what = 9;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("3")) {//登录过期
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    // 错误提示
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                } else {
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isgetno) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();

                // A code of 0 reads its error text from retMsg, not from res_msg as the other
                // branches do; an unknown code is treated as an expired login.
                if (jsonObject.getString("res_code").equals("1")) {
                    // 解析
                    orderNo = jsonObject.getString("orderNo");
                    message.what = 6;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("3")) {//登录过期
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    // 错误提示
                    message.obj = jsonObject.getString("retMsg");
                    message.what = 7;
                    handler.sendMessage(message);
                } else {
                    // 登录过期
                    message.what = 3;

                    handler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {// 获取实名信息
            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();

                if (jsonObject.getString("res_code").equals("1")) {
                    // 解析
                    String real_info = jsonObject.getString("real_info");
                    JSONObject jsonObject1 = new JSONObject(real_info);
                    card_id = jsonObject1.getString("card_id");
                    email = jsonObject1.getString("email");
                    email_status = jsonObject1.getString("email_status");
                    name_status = jsonObject1.getString("name_status");
                    phone_status = jsonObject1.getString("phone_status");
                    realname = jsonObject1.getString("realname");
                    phone = jsonObject1.getString("phone");
                    username = jsonObject1.getString("username");
                    message.what = 1;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("3")) {//登录过期
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    // 错误提示
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 7;
                    handler.sendMessage(message);
                } else {
                    // 登录过期
                    message.what = 3;

                    handler.sendMessage(message);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 100 shows the payment result: the PAY_MESSAGE extra, or a cancel message
        // when no extras come back.
        if (100 == requestCode) {
            String str_msg;
            if (null != data && null != data.getExtras()) {
                // 支付工具返回支付结果
                data.getExtras().getString("PAY_RESULT");
                str_msg = data.getExtras().getString("PAY_MESSAGE");
            } else {
                str_msg = "支付已被取消";
            }

            AlertDialog alertDialog = new AlertDialog(this) {
            };

            alertDialog.setMessage(str_msg);
            // A null listener makes the button only close the dialog.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定", (DialogInterface.OnClickListener) null);
            // The activity finishes once the dialog is closed.
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    finish();// 销毁页面
                }
            });
            alertDialog.show();

        } else if (requestCode == 0) {// 选择银行卡返回
            // Back from the bank picker started in onClick; the labels reread BaseParam whatever
            // the resultCode.
            setbanktext();

        }
    }
}
