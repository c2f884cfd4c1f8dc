/*
 * Runs the real-name verification screen. If the stored sp_user status is "1", it only shows the
 * saved name and ID number; otherwise it shows a form for name, ID number, sex, nation, birthday,
 * native place and front and back ID photos. Native place is picked in a bottom dialog whose
 * province, city and area columns are filled by successive server requests keyed by the field
 * type. Photos arrive through onActivityResult from the gallery or camera, and the static ispront
 * flag decides which side receives each path. sendcheck validates the form before requestToImage
 * uploads it, and a Handler reacts to token-refresh and session-expiry message codes.
 */
package com.rd.grcf.usercenter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.rd.grcf.LoginActivity;
import com.rd.grcf.R;
import com.rd.grcf.common.APIModel;
import com.rd.grcf.common.BaseParam;
import com.rd.grcf.common.CommonActivity;
import com.rd.grcf.common.HttpApi;
import com.rd.grcf.common.MyApplication;
import com.rd.grcf.common.UserStatic;
import com.rd.grcf.connect.ActivityListener;
import com.rd.grcf.connect.CallBackPARAMDetail;
import com.rd.grcf.gustruelock.LockActivity;
import com.rd.grcf.popup.CustomProgressDialog;
import com.rd.grcf.popup.GetDialog;
import com.rd.grcf.tools.AppTool;
import com.rd.grcf.tools.DateTimePickDialogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实名认证
 */
public class TrueNameNewActivity extends CommonActivity implements ActivityListener, View.OnClickListener {
    private TextView title;
    private LinearLayout linearLayout_left;
    /**
     * initview makes exactly one of these visible: layout_realname for an already verified user,
     * layout_inputrealname for the entry form.
     */
    private RelativeLayout layout_realname, layout_inputrealname;// 姓名身份证
    private EditText edit_realname, edit_code;
    private Button bt_submit;
    private TextView tx_code, tx_realname, tx_username;
    /**
     * birthday is not typed by the user; sendcheck reads it back from text_date, which the date
     * picker writes into.
     */
    private String realname, card_id, birthday = "";// 姓名身份证
    private RadioGroup group;
    /**
     * Id of the currently checked sex radio button, recorded by the group's change listener.
     */
    private Integer radioButtonId;
    private RelativeLayout inputlinear_date, inputlinear_nation, inputlinear_place;
    private TextView text_nation, text_date, text_place;
    private CustomProgressDialog progressDialog = null;
    private GetDialog dia;
    private Context context;
    /**
     * Request code for a result that carries an image path in its "path" extra, handled in the
     * last branch of onActivityResult.
     */
    private static final int FLAG_MODIFY_FINISH = 7;
    private String phone;
    private RelativeLayout rel_album, rel_photograph, rel_cancel, rel_popw;
    private View contentView;
    private ImageView image_pront, image_back;
    /**
     * These three codes are sent as the "type" parameter by requestArea, which chooses one from
     * the field type (0, 1 or 2).
     */
    private static final String REQUEST_TYPE_PROVINCE = "p";// 省级
    private static final String REQUEST_TYPE_CITY = "c";// 市级
    private static final String REQUEST_TYPE_AREA = "a";// 区级
    /**
     * Camera photos are written under FILE_PIC_SCREENSHOT, a folder two levels below FILE_LOCAL on
     * external storage.
     */
    public static final File FILE_SDCARD = Environment
            .getExternalStorageDirectory();
    public static final File FILE_LOCAL = new File(FILE_SDCARD, "grcf");
    public static final File FILE_PIC_SCREENSHOT = new File(FILE_LOCAL,
            "images/screenshots"); // 截图存放
    /**
     * Name of the file the camera was told to write to; set in showShareDialog just before
     * launching the camera and used again in onActivityResult to rebuild the same File.
     */
    private static String localTempImageFileName = "";
    private String path;
    /**
     * Request codes that tell onActivityResult whether the result came from the gallery picker (5)
     * or the camera (6).
     */
    private static final int FLAG_CHOOSE_IMG = 5;
    private static final int FLAG_CHOOSE_PHONE = 6;
    /**
     * Set to "yes" by sendrefresh while a token refresh runs and back to "no" by handler case 4
     * once new tokens are stored.
     */
    private String isrefrsh = "no";
    private String uid;
    private String oauth_token;
    private String refresh_token;
    private String username;
    private String expires_in;
    private String errmsg;
    private String startDateTime;
    /**
     * true after the front image is tapped and false after the back image is tapped; every branch
     * of onActivityResult uses it to decide whether the new path goes to prontpath or backpath.
     */
    public static Boolean ispront = false;
    /**
     * An empty path means that side has not been chosen yet, and a null one that the gallery gave
     * no file for it; sendcheck blocks submission until both are set.
     */
    private String prontpath = "";
    private String backpath = "";
    /**
     * Holds the trimmed text of the checked radio button; requestToImage maps it to "1" or "2" for
     * the server.
     */
    private String sex = "";
    /**
     * Ids of the chosen province, city and area; pro_code and city_code also become the "id"
     * parameter for the next level's request.
     */
    private String pro_code;
    private String area_code;
    private String nation_code;
    /**
     * The nation name, not nation_code, is what sendcheck validates and requestToImage sends.
     */
    private String nation = "";

    private String city_code;
    /**
     * Each adapter keeps a reference to one of these lists, so responses clear and refill them in
     * place and then call notifyDataSetChanged; replacing a list object would leave its adapter
     * showing the old one.
     */
    private List<BankParam> provinceList = new ArrayList<BankParam>();
    private List<BankParam> cityList = new ArrayList<BankParam>();
    private List<BankParam> areaList = new ArrayList<BankParam>();
    private List<BankParam> nationList = new ArrayList<BankParam>();

    private ListView pListView, cListView, aListView;
    private ListView list_nation;
    /**
     * Assigned in both initAreaDialog and initNationDialog; since onCreate runs the nation setup
     * second, the field holds the view found in the nation dialog's layout.
     */
    private View v_divide;
    private BaseAdapter pAdapter, cAdapter, aAdapter;
    private BaseAdapter nationAdapter;
    /**
     * Both dialogs are built once in onCreate and only shown or dismissed afterwards.
     */
    private Dialog areaDialog = null;
    private Dialog nationDialog = null;
    /**
     * Names of the chosen native place levels; an empty string means that level is not chosen, and
     * sendcheck requires all three.
     */
    private String pro = "";
    private String city = "";
    private String area = "";
    /**
     * Level of the next area request: 0 loads provinces, 1 loads cities of pro_code, 2 loads areas
     * of city_code. The same value later tells the response handler which list to fill.
     */
    private int type = 0;
    /**
     * Set once an area response parses, so later taps on the place row only reopen the dialog and
     * keep the lists already loaded.
     */
    private boolean isRequestArea = false;
    /**
     * Same role as isRequestArea, for the nation list.
     */
    private boolean isRequestnation = false;
    private PopupWindow popupWindow;
    private boolean isCheck = false;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // context is set before the dialog setups because both inflate their layouts through it;
        // the dialogs must exist before any click, as onClick calls show on them directly.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_truenamenew);
        context = this;
        initview();
        initAreaDialog();
        initNationDialog();
    }

    /**
     * Binds every view and click listener, fills the header from sp_user, and picks between the
     * verified view and the entry form.
     */
    public void initview() {
        title = (TextView) findViewById(R.id.layout_title).findViewById(
                R.id.mytitle_name);
        title.setText("实名认证");
        linearLayout_left = (LinearLayout) findViewById(R.id.layout_title)
                .findViewById(R.id.linearLayout_left);
        linearLayout_left.setOnClickListener(this);
        layout_realname = (RelativeLayout) findViewById(R.id.layout_realname);
        layout_inputrealname = (RelativeLayout) findViewById(R.id.layout_inputrealname);
        inputlinear_nation = (RelativeLayout) findViewById(R.id.inputlinear_nation);
        inputlinear_nation.setOnClickListener(this);
        inputlinear_date = (RelativeLayout) findViewById(R.id.inputlinear_date);
        inputlinear_date.setOnClickListener(this);
        inputlinear_place = (RelativeLayout) findViewById(R.id.inputlinear_place);
        inputlinear_place.setOnClickListener(this);
        bt_submit = (Button) findViewById(R.id.bt_submit);
        bt_submit.setOnClickListener(this);
        tx_code = (TextView) findViewById(R.id.tx_code);
        tx_realname = (TextView) findViewById(R.id.tx_realname);
        tx_username = (TextView) findViewById(R.id.tx_username);
        text_nation = (TextView) findViewById(R.id.text_nation);
        text_nation.setOnClickListener(this);
        text_date = (TextView) findViewById(R.id.text_date);
        text_date.setOnClickListener(this);
        text_place = (TextView) findViewById(R.id.text_place);
        text_place.setOnClickListener(this);
        image_pront = (ImageView) findViewById(R.id.image_pront);
        image_pront.setOnClickListener(this);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_back.setOnClickListener(this);
        edit_realname = (EditText) findViewById(R.id.edit_realname);
        edit_code = (EditText) findViewById(R.id.edit_code);

        // Starting value handed to each date picker, built by AppTool from the current time in
        // milliseconds.
        startDateTime = AppTool.addchineseTime(String.valueOf(System.currentTimeMillis()));
        SharedPreferences preferences = MyApplication.getInstance()
                .getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        // A name_status of "1" means verification is done, so the stored realname and card_id are
        // shown read-only and the form stays hidden.
        String name_status = preferences.getString("name_status", "");
        String username = preferences.getString("username", "");
        tx_username.setText(username);
        if (name_status.equals("1")) {// 已实名认证
            layout_realname.setVisibility(View.VISIBLE);
            layout_inputrealname.setVisibility(View.GONE);
            realname = preferences.getString("realname", "");
            card_id = preferences.getString("card_id", "");
            tx_code.setText(card_id);
            tx_realname.setText(realname);
        } else {
            layout_realname.setVisibility(View.GONE);
            layout_inputrealname.setVisibility(View.VISIBLE);
        }

        // 性别
        group = (RadioGroup) findViewById(R.id.radiogroup_sex);
        // sex follows whatever radio button is checked, so sendcheck sees the latest choice
        // without reading the group itself.
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // 获取变更后的选中项的ID
                radioButtonId = group.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) findViewById(radioButtonId);
                sex = rb.getText() == null ? null : rb.getText().toString()
                        .trim();
            }
        });
        // On a fresh instance radioButtonId is still null, so no button is pre-checked; the call
        // only restores an id that has already been recorded.
        if (radioButtonId != null) {
            group.check(radioButtonId);
        }

    }

    /**
     * Starts a token refresh: it marks isrefrsh, shows a progress dialog, and signs a request with
     * the current millisecond timestamp and the stored refresh_token. The result returns through
     * this class's ActivityListener callbacks.
     */
    private void sendrefresh() {
        isrefrsh = "yes";
        SharedPreferences preferences = MyApplication.getInstance()
                .getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        String refresh_token = preferences.getString("refresh_token", "");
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
        param.addPar("refresh_token", refresh_token);
        request(BaseParam.getRefresh_token(this), param, this);

    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a toast, so the user
     * sees one problem at a time; only when every check passes does it call requestToImage.
     */
    private void sendcheck() {
        realname = edit_realname.getText().toString().trim();
        card_id = edit_code.getText().toString().trim();
        birthday = text_date.getText() == null ? null : text_date.getText()
                .toString().trim();
        // Checks the raw field length; the trimmed realname is what the Chinese-character and
        // length checks below use.
        if (edit_realname.length() == 0) {
            Toast.makeText(this, "真实姓名不能为空", Toast.LENGTH_SHORT).show();
        } else if (!AppTool.checkNameChese(realname)) {
            Toast.makeText(this, "真实姓名需为中文!", Toast.LENGTH_SHORT).show();
        } else if (realname.length() < 2 || realname.length() > 8) {
            Toast.makeText(this, "真实姓名需为2-8位中文!", Toast.LENGTH_SHORT).show();
        } else if (edit_code.length() == 0) {
            Toast.makeText(this, "身份证号不能为空", Toast.LENGTH_SHORT).show();
        } else if (sex.equals(null) || sex.equals("")) {
            Toast.makeText(this, "请选择性别", Toast.LENGTH_SHORT).show();
        } else if (nation.equals(null) || nation.equals("")) {
            Toast.makeText(this, "请选择民族", Toast.LENGTH_SHORT).show();
        } else if (birthday.equals(null) || birthday.equals("")
                || birthday.equals("请选择出生日期")
                || birthday.equals("请选择") ) {
            Toast.makeText(this, "请选择出生日期", Toast.LENGTH_SHORT).show();
        } else if (pro.equals(null) || pro.equals("") || city.equals(null)
                || city.equals("") || area.equals(null) || area.equals("")) {
            Toast.makeText(this, "请选择籍贯", Toast.LENGTH_SHORT).show();
        } else if (prontpath == null || prontpath.equals("")) {
            Toast.makeText(this, "请选择上传身份证正面照", Toast.LENGTH_SHORT).show();
        } else if (backpath == null || backpath.equals("")) {
            Toast.makeText(this, "请选择上传身份证反面照", Toast.LENGTH_SHORT).show();
        } else {
            requestToImage();
        }
    }

    @Override
    public void onClick(View v) {
        int vid = v.getId();
        if (vid == linearLayout_left.getId()) {
            finish();
        }
        if (vid == bt_submit.getId()) {
            sendcheck();
        }
        if (vid == inputlinear_place.getId()) {
            // The dialog opens at once; the province list is fetched only on the first open, or
            // until a response has parsed.
            areaDialog.show();
            if (!isRequestArea)
                requestArea();
        }
        if (vid == text_place.getId()) {
            areaDialog.show();
            if (!isRequestArea)
                requestArea();
        }
        if (vid == inputlinear_nation.getId()) {
            nationDialog.show();
            if (!isRequestnation)
               requestNation();
        }
        if (vid == text_nation.getId()) {
            nationDialog.show();
            if (!isRequestnation)
                requestNation();
        }
        if (vid == inputlinear_date.getId()) {
            // A new picker is made on each tap, seeded with startDateTime, and it writes the
            // chosen date into text_date, where sendcheck reads it.
            DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                    this, startDateTime);
            dateTimePicKDialog.dateTimePicKDialog(text_date);
        }
        if (vid == text_date.getId()) {
            DateTimePickDialogUtil dateTimePicKDialog = new DateTimePickDialogUtil(
                    this, startDateTime);
            dateTimePicKDialog.dateTimePicKDialog(text_date);
        }
        if (vid == image_pront.getId()) {
            // istruename stays "1" while an ID photo is being chosen, and onActivityResult clears
            // it once an image arrives; ispront records which side was tapped.
            BaseParam.istruename = "1";
            ispront = true;
            showShareDialog();
        }
        if (vid == image_back.getId()) {
            BaseParam.istruename = "1";
            ispront = false;
            showShareDialog();
        }

    }

    /**
     * Message codes: 2 starts a token refresh, 3 sends the user to the gesture lock or login
     * screen, 4 saves refreshed tokens and retries the upload, and 5 shows msg.obj as a toast.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    sendrefresh();
                    break;
                case 3:
                    // When BaseParam.islock is "yes", the user re-enters through LockActivity
                    // instead of LoginActivity; both get isback "1".
                    if (BaseParam.islock.equals("yes")) {
                        Toast.makeText(TrueNameNewActivity.this,
                                "登录失效，请输入手势密码", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(TrueNameNewActivity.this, LockActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                    } else {
                        Toast.makeText(TrueNameNewActivity.this, "登录失效，请重新登录",
                                Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent();
                        intent.setClass(TrueNameNewActivity.this, LoginActivity.class);
                        intent.putExtra("isback", "1");
                        startActivity(intent);
                    }
                    break;
                case 4:
                    SharedPreferences sp = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp
                            .edit();
                    // The tokens are committed before requestToImage runs, because that method
                    // reads oauth_token and uid back from the same sp_user preferences.
                    editor.putString("oauth_token", oauth_token);
                    editor.putString("refresh_token", refresh_token);
                    editor.putString("expires_in", expires_in);
                    editor.putString("uid", uid);
                    editor.putString("islogin", "ok");
                    UserStatic.uid = uid;
                    editor.commit();
                    isrefrsh = "no";
                    requestToImage();
                    break;
                case 5:
                    errmsg = (String) msg.obj;
                    Toast.makeText(TrueNameNewActivity.this, errmsg,
                            Toast.LENGTH_SHORT).show();

                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public void doRequestSucessed(String actiontype, List<Object> values) {

    }

    @Override
    public void doRequestSucessedStr(String actiontype, String values) {

    }

    @Override
    public void doRequestFailed(int code) {

    }

    /**
     * Builds the bottom native place dialog with three list columns whose adapters wrap
     * provinceList, cityList and areaList.
     */
    private void initAreaDialog() {
        areaDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_area,
                null);
        pListView = (ListView) view.findViewById(R.id.list_erea_p);
        cListView = (ListView) view.findViewById(R.id.list_erea_c);
        aListView = (ListView) view.findViewById(R.id.list_erea_a);
        v_divide = view.findViewById(R.id.dialog_area_divide);
        pAdapter = new AreaAdapter(provinceList);
        cAdapter = new AreaAdapter(cityList);
        aAdapter = new AreaAdapter(areaList);
        pListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Single selection: every item's status is reset to 0 before the clicked one gets
                // 1, and the adapter shades status-1 rows grey.
                for (BankParam vo : provinceList) {
                    vo.setStatus(0);
                }
                provinceList.get(position).setStatus(1);
                pro_code = provinceList.get(position).getId();
                pro = provinceList.get(position).getName();
                // Choosing a province clears the city and area names and the place text, then sets
                // type to 1 so requestArea loads that province's cities.
                city = area = "";
                type = 1;
                text_place.setText("");
                pAdapter.notifyDataSetChanged();
                requestArea();
            }
        });
        cListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                for (BankParam vo : cityList) {
                    vo.setStatus(0);
                }
                cityList.get(position).setStatus(1);
                city_code = cityList.get(position).getId();
                city = cityList.get(position).getName();
                // area_code and area are both set to "" by the chained assignment, so a previously
                // chosen area cannot stay attached to the new city.
                area_code = area = "";
                type = 2;
                text_place.setText("");
                cAdapter.notifyDataSetChanged();
                requestArea();
            }
        });
        aListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                for (BankParam vo : areaList) {
                    vo.setStatus(0);
                }
                areaList.get(position).setStatus(1);
                area_code = areaList.get(position).getId();
                area = areaList.get(position).getName();
                aAdapter.notifyDataSetChanged();
                // The place text is the three names joined with no separator, for example "A" +
                // "B" + "C" gives "ABC"; the dialog closes only after this third-level pick.
                text_place.setText(pro + city + area);
                areaDialog.dismiss();
            }
        });

        pListView.setAdapter(pAdapter);
        cListView.setAdapter(cAdapter);
        aListView.setAdapter(aAdapter);
        // The window sits at the bottom, fills the screen width, and wraps its content height.
        Window window = areaDialog.getWindow();
        window.setContentView(view);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.popup_anim_style);
        areaDialog.setCanceledOnTouchOutside(true);
    }
    /**
     * Sends the signed appkey, signa and ts parameters plus a type, and an id for city or area
     * requests. The response branch reads the field type when the answer arrives, so it fills the
     * list for the level last requested.
     */
    private void requestArea() {
        SharedPreferences preferences = MyApplication.getInstance().getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        String refresh_token = preferences.getString("refresh_token", "");
        ArrayList<String> param = new ArrayList<String>();
        ArrayList<String> value = new ArrayList<String>();
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        param.add("appkey");
        value.add(APIModel.appkey);
        param.add("signa");
        value.add(sign);
        param.add("ts");
        value.add(ts);
        if (type == 0) {
            param.add("type");
            value.add(REQUEST_TYPE_PROVINCE);// 省
        } else if (type == 1) {
            param.add("type");
            value.add(REQUEST_TYPE_CITY);// 市
            param.add("id");
            value.add(String.valueOf(pro_code));
        } else if (type == 2) {
            param.add("type");
            value.add(REQUEST_TYPE_AREA);// 区
            param.add("id");
            value.add(String.valueOf(city_code));
        }

        HttpApi.generalRequest("common/arealist.html",
                new HttpApi.HttpRequestListener<String>() {

                    @Override
                    public void requestListener(String result) {
                        try {
                            JSONObject rootObject = new JSONObject(result);
                            Gson gson = new Gson();
                            // Set before the arrays are read, so a response that parses as JSON
                            // marks the data as loaded even if the expected array key is missing.
                            isRequestArea = true;
                            if (type == 0) {
                                JSONArray array = rootObject.getJSONArray("province_list");
                                provinceList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    BankParam vo = gson.fromJson(
                                            array.getString(i), BankParam.class);
                                    provinceList.add(vo);
                                }
                                pAdapter.notifyDataSetChanged();
                            } else if (type == 1) {
                                JSONArray array = rootObject.getJSONArray("city_list");
                                cityList.clear();
                                // Clearing areas together with cities stops the third column from
                                // showing areas of a previously chosen city.
                                areaList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    BankParam vo = gson.fromJson(
                                            array.getString(i), BankParam.class);
                                    cityList.add(vo);
                                }
                                cAdapter.notifyDataSetChanged();
                                aAdapter.notifyDataSetChanged();
                                v_divide.setVisibility(View.VISIBLE);
                            } else {
                                JSONArray array = rootObject.getJSONArray("area_list");
                                areaList.clear();
                                for (int i = 0; i < array.length(); i++) {
                                    BankParam vo = gson.fromJson(
                                            array.getString(i), BankParam.class);
                                    areaList.add(vo);
                                }
                                aAdapter.notifyDataSetChanged();
                            }
                        } catch (JSONException e) {
                            // Only JSON errors are caught here; any of them shows the network
                            // message.
                            Toast.makeText(context,
                                    "网络异常，请检查网络设置", 3000)
                                    .show();
                        }
                    }
                }, param, value, true, true);

    }
    // 弹出框
    private void initNationDialog() {
        // Builds the nation picker as a one-column bottom dialog backed by nationList.
        nationDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_nation,
                null);
        list_nation = (ListView) view.findViewById(R.id.list_nation);
        v_divide = view.findViewById(R.id.dialog_area_divide);
        nationAdapter = new AreaAdapter(nationList);
        list_nation.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                for (BankParam vo : provinceList) {
                    vo.setStatus(0);
                }

                // Picking a nation stores its id and name, shows the name in text_nation and
                // closes the dialog.
                nation_code = nationList.get(position).getId();
                nation = nationList.get(position).getName();
                nationAdapter.notifyDataSetChanged();
                text_nation.setText(nation);
                nationDialog.dismiss();
            }
        });
        list_nation.setAdapter(nationAdapter);
        Window window = nationDialog.getWindow();
        window.setContentView(view);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.popup_anim_style);
        nationDialog.setCanceledOnTouchOutside(true);
    }

    /**
     * Signed like requestArea but without type or id; the response's "nationlist" array refills
     * nationList in place.
     */
    private void requestNation() {
        SharedPreferences preferences = MyApplication.getInstance()
                .getSharedPreferences("sp_user", Context.MODE_PRIVATE);
        String refresh_token = preferences.getString("refresh_token", "");
        ArrayList<String> param = new ArrayList<String>();
        ArrayList<String> value = new ArrayList<String>();
        String ts = Long.toString(System.currentTimeMillis());
        APIModel apiModel = new APIModel();
        String sign = apiModel.sortStringArray(ts);
        param.add("appkey");
        value.add(APIModel.appkey);

        param.add("signa");
        value.add(sign);
        param.add("ts");
        value.add(ts);

        HttpApi.generalRequest("oauth/nationlist.html",
                new HttpApi.HttpRequestListener<String>() {

                    @Override
                    public void requestListener(String result) {
                        try {
                            JSONObject rootObject = new JSONObject(result);
                            Gson gson = new Gson();
                            isRequestnation = true;
                            JSONArray array = rootObject.getJSONArray("nationlist");
                            nationList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                BankParam vo = gson.fromJson(array.getString(i),
                                        BankParam.class);
                                nationList.add(vo);
                            }
                            nationAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            Toast.makeText(context,
                                    "网络异常，请检查网络设置", 3000)
                                    .show();
                        }
                    }
                }, param, value, true, true);

    }

    // 弹出框
    private Dialog imageDialog;

    /**
     * A fresh dialog is built on each call. The outer area and cancel row only close it, while the
     * album and camera rows close it and start an activity whose result comes back to
     * onActivityResult.
     */
    private void showShareDialog() {

        imageDialog = new Dialog(context, R.style.pic_choose_dialog_progress);
        View contentView = View.inflate(context,
                R.layout.usercenter_popwin, null);
        rel_popw = (RelativeLayout) contentView.findViewById(R.id.rel_popw);
        rel_popw.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                imageDialog.dismiss();
            }
        });
        rel_cancel = (RelativeLayout) contentView.findViewById(R.id.rel_cancel);
        rel_cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                imageDialog.dismiss();
            }
        });
        rel_album = (RelativeLayout) contentView.findViewById(R.id.rel_album);
        rel_album.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                imageDialog.dismiss();
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_PICK);
                intent.setType("image/*");
                startActivityForResult(intent, FLAG_CHOOSE_IMG);
            }
        });
        rel_photograph = (RelativeLayout) contentView
                .findViewById(R.id.rel_photograph);
        rel_photograph.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {

                imageDialog.dismiss();
                // The camera is started only when external storage is mounted; otherwise this tap
                // just closes the dialog.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    try {
                        localTempImageFileName = "";
                        // The file name is the current millisecond count plus ".png", which gives
                        // each shot its own name in the screenshots folder.
                        localTempImageFileName = String.valueOf((new Date())
                                .getTime())
                                + ".png";
                        File filePath = FILE_PIC_SCREENSHOT;
                        if (!filePath.exists()) {
                            filePath.mkdirs();
                        }
                        Intent intent = new Intent(
                                MediaStore.ACTION_IMAGE_CAPTURE);
                        File file = new File(filePath, localTempImageFileName);
                        // 下面这句指定调用相机拍照后的照片存储的路径
                        Uri uri = Uri.fromFile(file);

                        intent.putExtra("orientation", 0);
                        // EXTRA_OUTPUT makes the camera write the photo to this file, so the
                        // camera branch of onActivityResult rebuilds the File from
                        // localTempImageFileName instead of reading the returned Intent.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        startActivityForResult(intent, FLAG_CHOOSE_PHONE);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }

                }
            }
        });

        Window window = imageDialog.getWindow();
        window.setContentView(contentView);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setWindowAnimations(R.style.popup_anim_style);
        imageDialog.setCanceledOnTouchOutside(true);
        imageDialog.show();
    }

    @SuppressLint("ShowToast")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled picks leave the previous image and path unchanged.
        if (requestCode == FLAG_CHOOSE_IMG && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                // A Uri with an authority is a content Uri, so the file path is looked up in its
                // DATA column; a Uri without one is used through getPath directly.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    // 查询选择图片
                    Cursor cursor = getContentResolver().query(uri,
                            new String[]{MediaStore.Images.Media.DATA}, null,
                            null, null);
                    // 返回 没找到选择图片
                    if (null == cursor) {
                        Toast.makeText(context,
                                getString(R.string.none_picture), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // 光标移动至开头 获取图片路径
                    cursor.moveToFirst();
                    String path = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Images.Media.DATA));

                    cursor.close();
                    // Clearing istruename marks that the image choice started by onClick has
                    // completed.
                    BaseParam.istruename = "";
                    Bitmap photo;
                    if (ispront) {
                        prontpath = path;
                        image_pront = (ImageView) findViewById(R.id.image_pront);
                        photo = BitmapFactory.decodeFile(prontpath);
                        image_pront.setImageBitmap(photo);
                    } else {
                        backpath = path;
                        image_back = (ImageView) findViewById(R.id.image_back);
                        photo = BitmapFactory.decodeFile(backpath);
                        image_back.setImageBitmap(photo);
                    }

                } else {
                    // 直接使用返回

                    BaseParam.istruename = "";
                    Bitmap photo;
                    if (ispront) {
                        prontpath = uri.getPath();
                        image_pront = (ImageView) findViewById(R.id.image_pront);
                        photo = BitmapFactory.decodeFile(prontpath);
                        image_pront.setImageBitmap(photo);
                    } else {
                        backpath = uri.getPath();
                        image_back = (ImageView) findViewById(R.id.image_back);
                        photo = BitmapFactory.decodeFile(backpath);
                        image_back.setImageBitmap(photo);
                    }
                }
            }

        } else if (requestCode == FLAG_CHOOSE_PHONE && resultCode == RESULT_OK) {// 调用相机拍照
            // The camera wrote to the file named before launch, so the path is rebuilt from
            // FILE_PIC_SCREENSHOT and localTempImageFileName.
            File temp = new File(FILE_PIC_SCREENSHOT, localTempImageFileName);
            System.out.println("zuihou " + temp.getAbsolutePath());
            Bitmap photo;
            BaseParam.istruename = "";
            if (ispront) {

                prontpath = temp.getAbsolutePath();
                image_pront = (ImageView) findViewById(R.id.image_pront);
                photo = BitmapFactory.decodeFile(prontpath);
                image_pront.setImageBitmap(photo);
            } else {
                backpath = temp.getAbsolutePath();
                image_back = (ImageView) findViewById(R.id.image_back);
                photo = BitmapFactory.decodeFile(backpath);
                image_back.setImageBitmap(photo);
            }

        } else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK
                && data != null) {
            path = data.getStringExtra("path");
            Bitmap photo;
            System.out.println("zuihou " + path);
            BaseParam.istruename = "";
            if (ispront) {
                prontpath = path;
                image_pront = (ImageView) findViewById(R.id.image_pront);
                photo = BitmapFactory.decodeFile(prontpath);
                image_pront.setImageBitmap(photo);
            } else {
                backpath = path;
                image_back = (ImageView) findViewById(R.id.image_back);
                photo = BitmapFactory.decodeFile(backpath);
                image_back.setImageBitmap(photo);
            }

        }
    }

    /**
     * Without a connection it only shows a toast. Otherwise it shows a progress dialog and sends
     * the form with the session tokens read from sp_user, then finishes the activity when the
     * server's res_code is 1.
     */
    private void requestToImage() {
        if (!AppTool.hasInternet(context)) {
            Toast.makeText(context, getString(R.string.network_err), 3000)
                    .show();
        } else {
            dia = new GetDialog();
            progressDialog = dia.getLoginDialog(this, "正在提交...");
            progressDialog.show();
            SharedPreferences preferences = getSharedPreferences("sp_user", Context.MODE_PRIVATE);
            String oauth_token = preferences.getString("oauth_token", "");
            String uid = preferences.getString("uid", "");
            String ts = Long.toString(System.currentTimeMillis());
            APIModel apiModel = new APIModel();
            String sign = apiModel.sortStringArray(ts);
            ArrayList<String> param = new ArrayList<String>();
            ArrayList<String> value = new ArrayList<String>();
            param.add("appkey");
            value.add(APIModel.appkey);
            param.add("signa");
            value.add(sign);
            param.add("oauth_token");
            value.add(oauth_token);
            param.add("ts");
            value.add(ts);
            param.add("uid");
            value.add(uid);
            // The photos are passed as local file paths under card_pic_o (front) and card_pic_f
            // (back).
            param.add("card_pic_o");
            value.add(prontpath);
            param.add("card_pic_f");
            value.add(backpath);
            param.add("realname");
            value.add(realname);
            param.add("card_id");
            value.add(card_id);
            param.add("province");
            value.add(pro_code);
            param.add("ctiy");
            value.add(city_code);
            param.add("area");
            value.add(area_code);
            // "男" becomes "1" and "女" becomes "2"; any other text sends no sex parameter at all.
            if(sex.equals("男")){
                param.add("sex");
                value.add("1");
            }else if(sex.equals("女")){
                param.add("sex");
                value.add("2");
            }
            param.add("nation");
            value.add(nation);
            param.add("birthday");
            value.add(birthday);

            HttpApi.generalRequestToImage("account/realname.html",
                    new HttpApi.HttpRequestListener<String>() {

                        @Override
                        public void requestListener(String result) {
                            try {
                                // The progress dialog is dismissed before parsing, so it also
                                // closes when parsing throws.
                                if (progressDialog != null) {
                                    if (progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                }
                                JSONObject jsonObject = new JSONObject(result);
                                // A res_code of 1 means the submission was accepted, so the screen
                                // closes; any other code shows res_msg, and the form stays open
                                // for another try.
                                if (jsonObject.optInt("res_code") == 1) {
                                    AppTool.getToast(context,
                                            "实名认证已提交，请等待审核");
                                    finish();
                                } else {
                                    AppTool.getToast(context,
                                            jsonObject.getString("res_msg"));
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, param, value);

        }

    }



    /**
     * Holds one list row's views and is stored with setTag, so a recycled row is rebound without
     * calling findViewById again.
     */
    class ViewHolder {
        LinearLayout ll_item;
        TextView tv_name;
    }

    /**
     * Same row layout and status-based shading as AreaAdapter, over the list passed in.
     */
    protected class NationAdapter extends BaseAdapter {

        protected List<BankParam> list;

        private NationAdapter(List<BankParam> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.listitem_area, null);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.itemlist_area_tv);
                holder.ll_item = (LinearLayout) convertView
                        .findViewById(R.id.itemlist_area_ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Rows are bound only when the list has items; a status of 1 marks the selected row
            // grey and any other value gives the normal background.
            if (list.size() > 0) {
                holder.tv_name.setText(list.get(position).getName());
                if (list.get(position).getStatus() == 1) {
                    holder.ll_item.setBackgroundColor(getResources().getColor(R.color.text_grey));
                } else {
                    holder.ll_item.setBackgroundColor(getResources().getColor(R.color.background));
                }
            }
            return convertView;
        }

    }

    /**
     * Keeps a reference to the list it is given, so clearing and refilling that list and then
     * calling notifyDataSetChanged is what updates the column.
     */
    protected class AreaAdapter extends BaseAdapter {

        protected List<BankParam> list;

        private AreaAdapter(List<BankParam> list) {
            super();
            this.list = list;
        }

        @Override
        public int getCount() {
            // The count is read live from the shared list, so it reflects the latest clear and
            // refill.
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is just its position, since the items have no stable numeric id here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = ((LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                        .inflate(R.layout.listitem_area, null);
                holder.tv_name = (TextView) convertView
                        .findViewById(R.id.itemlist_area_tv);
                holder.ll_item = (LinearLayout) convertView
                        .findViewById(R.id.itemlist_area_ll);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The list.size() guard skips binding when the list is empty; otherwise status 1
            // shades the selected row grey and other rows use the normal background.
            if (list.size() > 0) {
                holder.tv_name.setText(list.get(position).getName());
                if (list.get(position).getStatus() == 1) {
                    holder.ll_item.setBackgroundColor(getResources().getColor(
                            R.color.text_grey));
                } else {
                    holder.ll_item.setBackgroundColor(getResources().getColor(
                            R.color.background));
                }
            }
            return convertView;
        }

    }
}
