/*
 * Lists the user's bound bank accounts from the server and lets a row be swiped to reveal a delete
 * area that unbinds that card after a confirm dialog. Each request records its kind in isrefrsh
 * ("no" for the list, "yes" for a token refresh, "cancel" for an unbind), and doRequestSucessedStr
 * uses that flag to decide how to parse the reply. Parsed outcomes become what-codes posted to the
 * handler, which changes visibility, shows toasts, starts a token refresh, saves refreshed tokens
 * and reloads, or sends the user to the lock or login screen. A refresh or a successful unbind
 * both end by calling startDataRequest again, so the list is always rebuilt from a fresh server
 * reply.
 */
package com.rd.grcf.usercenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.SilderListView;
import com.rd.grcf.common.SliderView;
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

@SuppressLint("InflateParams")
public class BankaccountActivity extends CommonActivity implements
        ActivityListener, View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Only sendrefresh creates and shows this dialog; both response callbacks dismiss it when it
     * is showing, so the other requests run without one.
     */
    private CustomProgressDialog progressDialog = null;
    private GetDialog dia;
    /**
     * Set in onCreate and used as the context for the unbind dialog.
     */
    private Context context;
    private View contentView;
    // 共享保存
    private String oauth_token;
    /**
     * Together with oauth_token, expires_in and uid, these hold the values parsed from a
     * successful refresh reply until handler case 4 writes them to the "sp_user" preferences.
     */
    private String refresh_token;
    private String expires_in;
    private String uid;

    /**
     * Request mode: "no" = bank list, "yes" = token refresh, "cancel" = unbind. Every request
     * method sets it before sending, and only the latest value decides how the next reply is
     * parsed.
     */
    private String isrefrsh = "no"; // 判断是刷新session
    /**
     * "yes" shows the list and swipe hint; any other value shows the empty-state layout.
     */
    private String havebank = "no"; // 判断是否有数据

    /**
     * Shared backing store read directly by SlideAdapter; cleared and refilled on each successful
     * list reply.
     */
    private ArrayList<BankaccountBean> bankaccountlist = new ArrayList<BankaccountBean>();
    private LinearLayout linearLayout_left;
    private TextView title;
    private RelativeLayout rel_popw;
    private RelativeLayout rel_cancel, rel_photograph, rel1;
    // popupwindow
    private PopupWindow popupWindow;// 底部弹出框
    private Dialog shareDialog;
    // 数据
    private String bank, bank_account, bank_name, id;
    /**
     * Empty-state layout, visible while havebank is not "yes".
     */
    private RelativeLayout relativeLayout1;
    private SilderListView bankaccount_list;
    private SlideAdapter listAdapter;
    private TextView text_nonticedele;

    private String memo;

    // handler
    private Handler handler = new Handler() {
        // What-codes: 1 = accounts present, 2 = token expired so refresh, 3 = session invalid, 4 =
        // refresh succeeded, 5 = network failure, 6 = no accounts, 7 = unbind succeeded, 8 = show
        // the server's res_msg.
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Setting the flag before initVisble makes it take the list branch and attach a
                // new adapter over the current bankaccountlist.
                case 1:
                    havebank = "yes";
                    initVisble();
                    break;
                // Changes the mode to "yes", so the next reply is parsed as new tokens instead of
                // a list.
                case 2:// refresh刷新
                    sendrefresh();
                    break;

                case 3:// 登录失效
                    // With a gesture lock set the user is sent to LockActivity, otherwise to
                    // LoginActivity; both pass isback="1" and close this screen.
                    if (BaseParam.islock.equals("yes")) {
                        Toast.makeText(BankaccountActivity.this,
                                "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(BankaccountActivity.this,
                                LockActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                        finish();
                    } else {
                        Toast.makeText(BankaccountActivity.this,
                                "登录失效，请重新登录", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(BankaccountActivity.this,
                                LoginActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                        finish();
                    }
                    break;
                // The new tokens are committed to "sp_user" synchronously before startDataRequest
                // runs, because that method reads oauth_token and uid back from the same
                // preferences; committing afterwards would resend the expired token.
                case 4: // refresh刷新s
                    SharedPreferences sp1 = getSharedPreferences("sp_user",
                            Context.MODE_PRIVATE);
                    Editor editor1 = sp1.edit();
                    editor1.putString("oauth_token", oauth_token);
                    editor1.putString("refresh_token", refresh_token);
                    editor1.putString("expires_in", expires_in);
                    editor1.putString("uid", uid);
                    editor1.putString("islogin", "ok");
                    // Also updates the in-memory uid so other code using UserStatic sees the
                    // refreshed account.
                    UserStatic.uid = uid;
                    editor1.commit();
                    isrefrsh = "no";
                    startDataRequest();
                    break;
                case 5:
                    Toast.makeText(BankaccountActivity.this, "请求失败，请稍后再试",
                            Toast.LENGTH_SHORT).show();
                    break;
                // Switches back to the empty-state view; the old list contents are left in
                // bankaccountlist but the list view is hidden.
                case 6:// 没数据
                    havebank = "no";
                    initVisble();
                    break;
                // Reloads so the removed card disappears, since nothing removes it from
                // bankaccountlist locally.
                case 7:// 解除绑定成功
                    Toast.makeText(BankaccountActivity.this, "解除绑定成功",
                            Toast.LENGTH_SHORT).show();
                    startDataRequest();
                    break;
                case 8:
                    // Code 8 always carries the server's res_msg string in obj.
                    String errmsg = (String) msg.obj;
                    Toast.makeText(BankaccountActivity.this, errmsg,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };

    @SuppressLint("ResourceAsColor")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_bankaccount);
        context = this;

        // Views must be bound before the request starts, because the reply handling calls
        // initVisble, which touches these views.
        initview();

        // 网络查询数据
        startDataRequest();
    }

    // 控件描述
    public void initview() {
        // The title and back button belong to an included title layout, so they are looked up
        // inside R.id.layout_title.
        title = (TextView) findViewById(R.id.layout_title).findViewById(
                R.id.mytitle_name);
        title.setText("银行账户");
        linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
                .findViewById(R.id.linearLayout_left);
        linearLayout_left.setOnClickListener(this);

        // Tapping this row opens the add-account screen.
        rel1 = (RelativeLayout) findViewById(R.id.rel1);
        rel1.setOnClickListener(this);

        text_nonticedele = (TextView) findViewById(R.id.text_nonticedele);
        text_nonticedele.setText("<<向左滑动解除银行卡绑定");

        bankaccount_list = (SilderListView) findViewById(R.id.bankaccount_list);
        relativeLayout1 = (RelativeLayout) findViewById(R.id.relativeLayout1);
        // havebank still starts as "no" here, so the screen opens on the empty state until the
        // first list reply arrives.
        initVisble();
    }

    // 初始化控件隐藏显示
    public void initVisble() {

        if (havebank.equals("yes")) {
            relativeLayout1.setVisibility(View.GONE);
            bankaccount_list.setVisibility(View.VISIBLE);
            text_nonticedele.setVisibility(View.VISIBLE);
            // A new SlideAdapter on each call makes the list redraw from the current
            // bankaccountlist contents.
            bankaccount_list.setAdapter(new SlideAdapter());
        } else {
            relativeLayout1.setVisibility(View.VISIBLE);
            bankaccount_list.setVisibility(View.GONE);
            text_nonticedele.setVisibility(View.GONE);
        }
    }

    // 发送服务器请求
    private void sendrefresh() {
        // Must be set before request() so the reply is parsed as a token refresh.
        isrefrsh = "yes";
        SharedPreferences preferences = MyApplication.getInstance()
                .getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // This local shadows the field; it reads the stored token to send, while the field later
        // receives the new token from the reply.
        String refresh_token = preferences.getString("refresh_token", "");
        dia = new GetDialog();
        progressDialog = dia.getLoginDialog(BankaccountActivity.this,
                "正在获取数据...");
        progressDialog.show();
        // The same millisecond timestamp string is signed by sortStringArray and sent as ts, so
        // the signa and ts values are produced from one value.
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail
                .createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("refresh_token", refresh_token);
        request(BaseParam.getRefresh_token(this), param, this);
    }

    // 发送服务器请求
    private void sendBankcancel() {
        // Neither "yes" nor "no", so the reply falls into the unbind branch of
        // doRequestSucessedStr.
        isrefrsh = "cancel";
        SharedPreferences preferences = getSharedPreferences("sp_user",
                Context.MODE_PRIVATE);
        // Missing preference keys fall back to empty strings, which are still sent.
        String oauth_token = preferences.getString("oauth_token", "");
        String uid = preferences.getString("uid", "");
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail
                .createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("oauth_token", oauth_token);
        param.addPar("uid", uid);
        // id holds the tag of the delete area last tapped, which onClick stores before opening the
        // dialog.
        param.addPar("id", id);// 销毁银行卡id
        request(BaseParam.getBankcancel(this), param, this);
    }

    // 发送服务器请求
    private void startDataRequest() {
        // Resets the mode so that a reload after a refresh or an unbind is parsed as a list again.
        isrefrsh = "no";
        SharedPreferences preferences = getSharedPreferences("sp_user",
                Context.MODE_PRIVATE);
        String oauth_token = preferences.getString("oauth_token", "");
        String uid = preferences.getString("uid", "");
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        CallBackPARAMDetail param = CallBackPARAMDetail
                .createCommonAction("grcf");
        param.addPar("appkey", APIModel.appkey);
        param.addPar("signa", sign);
        param.addPar("ts", ts);
        param.addPar("oauth_token", oauth_token);
        param.addPar("uid", uid);
        request(BaseParam.getBanklist(this), param, this);
    }

    // 控件点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayout_left:
                finish();
                break;
            // Opens the add-account screen and closes this one, so the list is reloaded from
            // onCreate when the user comes back.
            case R.id.rel1:
                startActivity(new Intent(BankaccountActivity.this,
                        AddBankAccountActivity.class));
                finish();
                break;

            // A row's delete area is tagged in getView with the account id, which is kept for
            // sendBankcancel before the confirm dialog opens.
            case R.id.holder:// delete
                id = (String) v.getTag();
                showShareDialog();
                break;
        }
    }

    /**
     * Caches a row's child view lookups so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        public ViewGroup deleteHolder;
        public TextView tx_bank;
        public TextView tx_openbank;
        public TextView tx_bankcardnum;
        public ImageView img_bank;

        ViewHolder(View convertView) {
            tx_bank = (TextView) convertView.findViewById(R.id.tx_bank);
            tx_openbank = (TextView) convertView.findViewById(R.id.tx_openbank);
            tx_bankcardnum = (TextView) convertView
                    .findViewById(R.id.tx_bankcardnum);
            deleteHolder = (ViewGroup) convertView.findViewById(R.id.holder);
            img_bank = (ImageView) convertView.findViewById(R.id.img_bank);

        }
    }

    /**
     * Reads bankaccountlist directly, so its count and items always match the current list
     * contents.
     */
    private class SlideAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        SlideAdapter() {
            super();
            mInflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return bankaccountlist.size();
        }

        @Override
        public Object getItem(int position) {
            return bankaccountlist.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id; the account's server id is carried in the
            // delete area's tag instead.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because getView only ever returns SliderView instances, so any
            // recycled view is one.
            SliderView slideView = (SliderView) convertView;
            ViewHolder holder;
            // A new row inflates the item layout, wraps it in a SliderView, and builds the holder
            // from the wrapper, whose children include the item's views.
            if (slideView == null) {
                View itemView = mInflater.inflate(R.layout.item_bankaccount,
                        null);
                slideView = new SliderView(BankaccountActivity.this);
                slideView.setContentView(itemView);
                holder = new ViewHolder(slideView);
                slideView.setTag(holder);
            } else {
                holder = (ViewHolder) slideView.getTag();
            }
            // Runs on every bind, so a recycled row gets the same reset as a newly built one
            // before its data is filled in.
            slideView.shrink();
            holder.deleteHolder.setOnClickListener(BankaccountActivity.this);
            // Tags the delete area with this row's id so the click handler knows which card to
            // unbind.
            holder.deleteHolder.setTag(bankaccountlist.get(position).getId());
            // AppTool.BankIcon2 picks the icon from the bank name, and the card number goes
            // through AppTool.replacebankaccount before it is displayed.
            holder.img_bank.setImageResource(AppTool.BankIcon2(bankaccountlist
                    .get(position).getBank_name()));
            holder.tx_bank.setText(bankaccountlist.get(position).getBank_name());
            holder.tx_bankcardnum.setText(AppTool.replacebankaccount(bankaccountlist.get(position).getBank_account()));
            return slideView;
        }

    }

    @Override
    public void doRequestFailed(int errortype) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Message message = Message.obtain();
        message.what = 5;
        handler.sendMessage(message);
    }

    @Override
    public void doRequestSucessed(String actiontype, List<Object> values) {
    }

    @Override
    public void doRequestSucessedStr(String actiontype, String result) {

        // Dismissed first so the dialog closes however the reply is parsed, including when the
        // JSON fails.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        if (isrefrsh.equals("yes")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                // In refresh mode only res_code "1" counts as success; any other code is treated
                // as an invalid session (code 3).
                if (jsonObject.getString("res_code").equals("1")) {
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
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (isrefrsh.equals("no")) {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                // List mode maps res_code 1 to a list, 5 to empty, 3 to a token refresh, 0 to a
                // server message, and anything else to an invalid session.
                if (jsonObject.getString("res_code").equals("1")) {
                    JSONArray array = jsonObject.getJSONArray("bank_list");
                    // Cleared before refilling so repeated reloads do not duplicate rows.
                    bankaccountlist.clear();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject2 = array.getJSONObject(i);
                        BankaccountBean info = new BankaccountBean();
                        info.setBank(jsonObject2.getString("bank"));
                        info.setBank_account(jsonObject2
                                .getString("bank_account"));
                        info.setBank_name(jsonObject2.getString("bank_name"));
                        info.setId(jsonObject2.getString("id"));
                        // These fields are overwritten on each pass and end up holding the last
                        // entry; id keeps that value until a delete tap replaces it.
                        bank = jsonObject2.getString("bank");
                        bank_account = jsonObject2.getString("bank_account");
                        bank_name = jsonObject2.getString("bank_name");
                        id = jsonObject2.getString("id");
                        bankaccountlist.add(info);
                        // A code-1 message is posted after each entry is added; for an array of 3
                        // entries the view is rebuilt three times, and an empty array posts
                        // nothing, so the view keeps its previous state.
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = bankaccountlist;
                        handler.sendMessage(msg);
                    }


                } else if (jsonObject.getString("res_code").equals("5")) {
                    message.what = 6;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("3")) {
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 8;
                    handler.sendMessage(message);
                } else {
                    message.what = 3;
                    handler.sendMessage(message);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                JSONObject jsonObject = new JSONObject(result);
                Message message = Message.obtain();
                // Success reloads the list through code 7.
                if (jsonObject.getString("res_code").equals("1")) {
                    Message msg = Message.obtain();
                    msg.what = 7;
                    handler.sendMessage(msg);
                } else if (jsonObject.getString("res_code").equals("5")) {
                    message.what = 6;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("3")) {
                    message.what = 2;
                    handler.sendMessage(message);
                } else if (jsonObject.getString("res_code").equals("0")) {
                    message.obj = jsonObject.getString("res_msg");
                    message.what = 8;
                    handler.sendMessage(message);
                } else {
                    message.what = 3;
                    handler.sendMessage(message);

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Does nothing; deletion is started from the delete area's own click listener instead.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
    }

    // 解除绑定弹窗
    @SuppressLint("ResourceAsColor")
    private void showShareDialog() {
        // A new bottom dialog is built on each call; the backdrop and cancel rows only dismiss it,
        // and only the confirm row sends the unbind request.
        shareDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
        View contentView = View.inflate(context, R.layout.dele_bankaccount_popwin,
                null);
        rel_popw = (RelativeLayout) contentView.findViewById(R.id.rel_popw);
        rel_popw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareDialog.dismiss();
            }
        });
        rel_cancel = (RelativeLayout) contentView.findViewById(R.id.rel_cancel);
        rel_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                shareDialog.dismiss();
            }
        });
        rel_photograph = (RelativeLayout) contentView
                .findViewById(R.id.rel_photograph);
        rel_photograph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Dismissed before the request so it cannot be tapped again while the unbind is in
                // flight; sendBankcancel uses the id stored by the last delete tap.
                shareDialog.dismiss();
                // 发送解除绑定请求
                sendBankcancel();
            }
        });
        Window window = shareDialog.getWindow();
        window.setContentView(contentView);
        // Anchored to the bottom at full width with wrapped height, so it slides up as a sheet.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.popup_anim_style);
        // A tap outside closes the dialog without sending a request.
        shareDialog.setCanceledOnTouchOutside(true);
        shareDialog.show();
    }
}
