/*
 * Collects a bid amount, or a share count for type "4" loans, and a pay password, checks them
 * against what is left on the loan, and posts the bid, reloading the account balance each time the
 * screen resumes. Every reply comes into doRequestSucessedStr, which tells bid, token-refresh and
 * balance replies apart by the issend and isrefrsh flags, not by action type. It turns each reply
 * into a numbered message for the handler, which does all UI work. A reply code "3" starts a token
 * refresh; on success the new tokens go to the "sp_user" preferences and the interrupted request
 * is sent again. Bid success or rejection opens the payment result screen and ends this one, while
 * a failed refresh sends the user to the gesture lock or the login screen.
 */
package com.rd.grcf.homepage;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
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
import com.rd.grcf.usercenter.RechargeActivity;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own requests and handles clicks on the back area, the confirm button and the
 * recharge link.
 */
public class BidNowActivity extends CommonActivity implements ActivityListener, android.view.View.OnClickListener {
    private Context context;
    /**
     * Remaining amount on the loan, taken from the intent; shown and used as the upper bound for
     * non-type-4 bids.
     */
    private String other;
    private TextView tx_surplusmoney;
    private TextView tx_accountmoney;
    private TextView tx_minmoney;
    private TextView tx_recharge;
    private TextView tx_min_flow_money;
    private TextView tx_lave_flow;
    private TextView title;
    private LinearLayout linearLayout_left;
    private Button btn_ok;
    private EditText edit_money;
    private EditText edit_password;
    /**
     * Loan id, sent as "id" with the bid.
     */
    private String id;
    private CustomProgressDialog progressDialog = null;
    /**
     * "yes" while a token refresh is in flight. The success handler sets it back to "no" before
     * resending the request that was interrupted, and a failed request sets it back too.
     */
    private String isrefrsh = "no";
    /**
     * Filled from a successful refresh reply and read later by handler case 4 on the main thread,
     * which persists them.
     */
    private String uid;
    private String refresh_token;
    private String expires_in;
    private String oauth_token;
    /**
     * True from the moment a bid is sent until a result screen opens or a request fails. While
     * true, every response but a token refresh reply is read as a bid reply.
     */
    private Boolean issend = false;
    /**
     * Trimmed text of the amount field, sent as "count" for type "4" bids and as "money"
     * otherwise.
     */
    private String money;
    private String paypassword;
    private String errmsg;
    private GetDialog dia;
    private Intent intent;
    /**
     * When "yes", the intent must also carry "pwd", which is then sent with the bid.
     */
    private String is_mb;
    private String pwd;
    private String lowest_account;
    /**
     * "4" switches the screen from amounts to share counts.
     */
    private String biao_type;
    private String min_flow_money;
    /**
     * Shares still open on a type "4" loan; also the upper bound for the share count entered.
     */
    private String lave_flow;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bidnow);
        Intent intent = this.getIntent();
        this.id = intent.getStringExtra("id");
        this.other = intent.getStringExtra("other");
        this.lowest_account = intent.getStringExtra("lowest_account");
        this.is_mb = intent.getStringExtra("is_mb");
        this.biao_type = intent.getStringExtra("biao_type");
        this.min_flow_money = intent.getStringExtra("min_flow_money");
        this.lave_flow = intent.getStringExtra("lave_flow");
        // The intent must carry is_mb, since it is compared with equals here; biao_type is
        // likewise required by initview.
        if (is_mb.equals("yes")) {
            this.pwd = intent.getStringExtra("pwd");
        }
        initview();
    }

    public void initview() {
        this.title = (TextView) findViewById(R.id.layout_title).findViewById(R.id.mytitle_name);
        this.title.setText("立刻投标");
        this.linearLayout_left = (LinearLayout) findViewById(R.id.layout_title).findViewById(R.id.linearLayout_left);
        this.linearLayout_left.setOnClickListener(this);
        this.tx_surplusmoney = (TextView) findViewById(R.id.tx_surplusmoney);
        this.tx_minmoney = (TextView) findViewById(R.id.tx_minmoney);
        this.tx_accountmoney = (TextView) findViewById(R.id.tx_accountmoney);
        this.btn_ok = (Button) findViewById(R.id.btn_ok);
        this.btn_ok.setOnClickListener(this);
        this.edit_money = (EditText) findViewById(R.id.edit_money);
        this.edit_password = (EditText) findViewById(R.id.edit_password);
        this.tx_recharge = (TextView) findViewById(R.id.tx_recharge);
        this.tx_min_flow_money = (TextView) findViewById(R.id.tx_min_flow_money);
        this.tx_lave_flow = (TextView) findViewById(R.id.tx_lave_flow);
        this.tx_recharge.setOnClickListener(this);
        // For type "4" the two rows are relabelled: the minimum row shows the price per share and
        // the surplus row the share count, so lave_flow "12" shows as "12份".
        if (this.biao_type.equals("4")) {
            tx_min_flow_money.setText("每份投标金额");
            tx_lave_flow.setText("剩余投标份数");
            tx_minmoney.setText("￥" + AppTool.addMoney(min_flow_money));
            tx_surplusmoney.setText(lave_flow + "份");
            edit_money.setHint("投资份数");
        } else {
            tx_surplusmoney.setText("￥" + AppTool.addMoney(other));
            tx_minmoney.setText("￥" + AppTool.addMoney(lowest_account));
        }

    }

    @Override
    protected void onResume() {
        // Runs on first display and again after returning from the recharge screen, so the balance
        // shown reflects a top-up.
        super.onResume();
        /*** 刷新余额 **/
        sendrequset();
    }

    /**
     * Sets isrefrsh before sending so the reply is routed to the refresh branch; a missing refresh
     * token is sent as an empty string.
     */
    private void sendrefresh() {
        this.isrefrsh = "yes";
        SharedPreferences preferences = MyApplication
                .getInstance().getSharedPreferences("sp_user",
                        Context.MODE_PRIVATE);
        String refresh_token = preferences.getString("refresh_token", "");
        // The same timestamp is both sent and signed, so ts and signa must come from one value.
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("refresh_token", refresh_token);
        request(BaseParam.getRefresh_token(this),param,this);

    }

    /**
     * Created with the no-argument constructor on the main thread, so network callbacks post here
     * and all toast and view work runs there. Codes: 1 balance loaded, 2 token expired, 3 refresh
     * failed or unknown code, 4 refresh done, 5 bid rejected, 6 transport failure, 7 bid accepted,
     * 8 balance request rejected.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    tx_accountmoney
                            .setText("￥" + AppTool.addMoney(UserStatic.acc_usemoney));
                    break;
                case 2:/** token失效 ***/
                    sendrefresh();
                    break;
                case 3:/** 刷新token时的返回失败 **/
                    // A gesture lock, when set, is offered before a full login; both paths pass
                    // "isback" "1" and close this screen.
                    if (BaseParam.islock.equals("yes")) {
                        Toast.makeText(BidNowActivity.this, "登录失效，请输入手势密码",
                                Toast.LENGTH_SHORT).show();
                        intent = new Intent();
                        intent.setClass(BidNowActivity.this, LockActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(BidNowActivity.this, "登录失效，请重新登录",
                                Toast.LENGTH_SHORT).show();
                        intent = new Intent();
                        intent.setClass(BidNowActivity.this, LoginActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                        finish();

                    }
                    break;
                case 4:/** 保存解析的数据 **/
                    // Written through the activity while reads go through MyApplication; both open
                    // "sp_user" in private mode, which the platform maps to one file.
                    SharedPreferences sp1 = getSharedPreferences(
                            "sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor1 = sp1.edit();
                    editor1.putString("oauth_token", oauth_token);
                    editor1.putString("refresh_token", refresh_token);
                    editor1.putString("expires_in", expires_in);
                    editor1.putString("uid", uid);
                    editor1.putString("islogin", "ok");
                    UserStatic.uid=uid;
                    editor1.commit();
                    // Cleared before resending, or the resent request's reply would be taken for
                    // another refresh reply.
                    isrefrsh = "no";
                    // issend is still true when the expiry hit a bid, so the bid is rebuilt from
                    // the current fields and checked again; otherwise the balance is reloaded.
                    if (issend) {
                        sendToinvest();
                    } else {
                        sendrequset();
                    }
                    break;
                case 5:/*** 投标返回错误 **/
                    // Carries the server's res_msg from the bid branch.
                    errmsg = (String) msg.obj;
                    Log.d("errHHH", errmsg);
                    Toast.makeText(BidNowActivity.this, errmsg,
                            Toast.LENGTH_SHORT).show();
                    if (issend == true) {
                        issend = false;
                        intent = new Intent();
                        intent.setClass(BidNowActivity.this,
                                PayResultActivity.class);
                        intent.putExtra("issucess", "no");
                        startActivity(intent);
                        finish();
                    }
                    break;
                case 6:
                    Toast.makeText(BidNowActivity.this, "请求失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 7:
                    Toast.makeText(BidNowActivity.this, "投标成功",
                            Toast.LENGTH_SHORT).show();
                    // Cleared before leaving so no later reply is read as a bid reply.
                    issend = false;
                    intent = new Intent();
                    intent.setClass(BidNowActivity.this,
                            PayResultActivity.class);
                    intent.putExtra("issucess", "yes");
                    startActivity(intent);
                    finish();
                    break;
                case 8:
                    // A rejected balance request only shows the server message; the screen stays
                    // open.
                    errmsg = (String) msg.obj;
                    Toast.makeText(BidNowActivity.this, errmsg,
                            Toast.LENGTH_SHORT).show();
                default:
                    break;
            }
        }
    };

    /**
     * Loads the account balance; its reply takes the balance branch because neither flag is set.
     * Without a stored token the user goes to login and this screen finishes.
     */
    private void sendrequset() {
        SharedPreferences preferences = MyApplication
                .getInstance().getSharedPreferences("sp_user",
                        Context.MODE_PRIVATE);
        String oauth_token = preferences.getString("oauth_token", "");
        String uid = preferences.getString("uid", "");
        if (oauth_token.equals("") || oauth_token.equals(null)) {
            Intent intent = new Intent();
            intent.setClass(BidNowActivity.this, LoginActivity.class);
            intent.putExtra("isback", "1");
            startActivity(intent);
            finish();
        } else {
            String ts = Long.toString(System.currentTimeMillis());
            APIModel apiModel = new APIModel();
            String sign = apiModel.sortStringArray(ts);
            CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
            param.addPar("appkey", APIModel.appkey);
            param.addPar("signa", sign);
            param.addPar("ts", ts);
            param.addPar("oauth_token", oauth_token);
            param.addPar("uid", uid);
            request(BaseParam.getAccountBasic(this),param,this);
        }

    }

    /**
     * Checks in order: password present, amount present, amount parses, amount within bounds; any
     * failure shows a toast and sends nothing.
     */
    private void sendToinvest() {
        if (this.edit_password.length() == 0) {
            Toast.makeText(BidNowActivity.this, "请输入支付密码", Toast.LENGTH_SHORT).show();
        } else if (this.edit_money.length() ==0) {
            if (this.biao_type.equals("4")) {
                Toast.makeText(BidNowActivity.this, "请输入投资份数", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(BidNowActivity.this, "请输入投资金额", Toast.LENGTH_SHORT).show();

            }
        } else {
            money = this.edit_money.getText().toString().trim();
            // Share counts apply to type "4" bids only; other bids compare amounts
            boolean byCount = this.biao_type.equals("4");
            // Only the pair for the current type is parsed; the other stays null and is never
            // read, since both bound checks test biao_type first.
            Integer fen, toufen;
            Float last, tou;
            try {
                fen = byCount ? Integer.valueOf(this.lave_flow) : null;
                toufen = byCount ? Integer.valueOf(money) : null;
                last = byCount ? null : Float.valueOf(this.other);
                tou = byCount ? null : Float.valueOf(money);
            } catch (NumberFormatException e) {
                // A lone "." or a part share is no number, so it is asked for again as if empty
                Toast.makeText(BidNowActivity.this, byCount ? "请输入投资份数" : "请输入投资金额", Toast.LENGTH_SHORT).show();
                return;
            }
            // With lave_flow "10", entering "12" gives 12 > 10 and is refused; "10" passes because
            // the test is strictly greater.
            if (this.biao_type.equals("4") && toufen > fen) {
                Toast.makeText(BidNowActivity.this, "投标份数不能大于剩余投标份数", Toast.LENGTH_SHORT).show();

            } else if (!this.biao_type.equals("4") && tou > last) {
                Log.d("剩余", last + "");
                Toast.makeText(BidNowActivity.this, "投资金额不能大于剩余投资金额", Toast.LENGTH_SHORT).show();
            } else {
                // Trimmed, so spaces around the pay password are dropped before sending.
                paypassword = this.edit_password.getText().toString().trim();
                SharedPreferences preferences = MyApplication
                        .getInstance().getSharedPreferences("sp_user",
                                Context.MODE_PRIVATE);
                String oauth_token = preferences.getString("oauth_token", "");
                String uid = preferences.getString("uid", "");
                // This path opens login without finishing, so coming back returns here and
                // onResume reloads the balance.
                if (oauth_token.equals("") || oauth_token.equals(null)) {
                    Intent intent = new Intent();
                    intent.setClass(BidNowActivity.this, LoginActivity.class);
                    intent.putExtra("isback", "1");
                    startActivity(intent);
                } else {
                    // Set before the request so its reply is routed to the bid branch.
                    this.issend = true;
                    String ts = Long.toString(System.currentTimeMillis());
                    APIModel apiModel = new APIModel();
                    String sign = apiModel.sortStringArray(ts);
                    CallBackPARAMDetail param = CallBackPARAMDetail.createCommonAction("grcf");
                    param.addPar("appkey", APIModel.appkey);
                    param.addPar("signa", sign);
                    param.addPar("ts", ts);
                    param.addPar("oauth_token", oauth_token);
                    param.addPar("uid", uid);
                    param.addPar("id", id);
                    if (this.biao_type.equals("4")) {
                        param.addPar("count", money);
                    } else {
                        param.addPar("money", money);
                    }
                    param.addPar("paypassword", paypassword);
                    if (this.is_mb.equals("yes")) {
                        param.addPar("pwd", this.pwd);
                    }
                    // The reply lands in doRequestSucessedStr with issend true.
                    request(BaseParam.getToinvest(this),param,this);

                }

            }
        }


    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == linearLayout_left.getId()) {
            finish();
        }
        if (vid == btn_ok.getId()) {
            sendToinvest();
        }
        // Opens recharge without finishing; the balance is reloaded in onResume on return.
        if (vid == tx_recharge.getId()) {
            Intent intent = new Intent();
            intent.setClass(BidNowActivity.this, RechargeActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Any transport failure, for a bid, a refresh or a balance load, ends in the same generic
     * toast. Nothing is pending any more, so the next reply is read as a balance reply.
     */
    @Override
    public void doRequestFailed(int errorCode) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        issend = false;
        isrefrsh = "no";
        Message message = Message.obtain();
        message.what = 6;
        handler.sendMessage(message);


    }

    @Override
    public void doRequestSucessed(String actiontype, List<Object> values) {

    }

    @Override
    public void doRequestSucessedStr(String actiontype, String result) {

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        JSONObject jsonObject;
        try {
            // A bid reply with code "3" keeps issend true, so the refresh that follows resends the
            // bid.
            if (issend == true && this.isrefrsh.equals("no")) {
                jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                if (jsonObject.getString("res_code").equals("1")) {
                    message.what = 7;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("3")) {
                    message.what = 2;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("0")) {
                    String res_msg = jsonObject.getString("res_msg");
                    message.obj = res_msg;
                    message.what = 5;
                    handler.sendMessage(message);
                } else {
                    // An unknown bid code ends the session just like a failed refresh, via message
                    // 3.
                    message.what = 3;
                    handler.sendMessage(message);
                }

            } else if (this.isrefrsh.equals("yes")) {/** 刷新token **/
                jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                if (jsonObject.getString("res_code").equals("1")) {
                    // Kept in fields because handler case 4 saves them later, after this callback
                    // returns.
                    oauth_token = jsonObject.getString("oauth_token");
                    refresh_token = jsonObject.getString("refresh_token");
                    expires_in = jsonObject.getString("expires_in");
                    uid = jsonObject.getString("uid");
                    message.what = 4;
                    handler.sendMessage(message);

                } else {
                    message.what = 3;
                    handler.sendMessage(message);
                }
            } else {
                jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                if (jsonObject.getString("res_code").equals("1")) {
                  /*刷新*/
                    UserStatic.acc_collection = jsonObject
                            .getString("acc_collection");
                    UserStatic.acc_nousemoney = jsonObject
                            .getString("acc_nousemoney");
                    UserStatic.acc_total = jsonObject.getString("acc_total");
                    UserStatic.acc_usemoney = jsonObject.getString("acc_usemoney");
                    UserStatic.bank_num = jsonObject.getString("bank_num");
                    // The reply's userId overwrites UserStatic.uid.
                    UserStatic.uid = jsonObject.getString("userId");
                    UserStatic.user_group = jsonObject.getString("user_group");
                    UserStatic.username = jsonObject.getString("username");
                    UserStatic.vip_status = jsonObject.getString("vip_status");

                    message.what = 1;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("3")) {
                    message.what = 2;
                    handler.sendMessage(message);

                } else if (jsonObject.getString("res_code").equals("0")) {
                    String res_msg = jsonObject.getString("res_msg");
                    message.obj = res_msg;
                    message.what = 8;
                    handler.sendMessage(message);
                } else {
                    message.what = 3;
                    handler.sendMessage(message);
                }

            }
        } catch (JSONException e) {
            // Unparseable replies are only logged; no message is posted and both flags keep their
            // values.
            e.printStackTrace();
        }

    }
}
