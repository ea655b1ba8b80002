/*
 * Confirms an order before card reading and blocks payment when the battery is low. On start it
 * posts the mobile, order id and amount cipher from the intent as PLUGIN_LOGININ. A good reply
 * fills a WayBillInfo and the order fields; a 900002 error switches to the retry layout through
 * myHandler, and any other error opens PayFailActivity and closes this screen. Submit queries the
 * last used device, checks its connection, may ask for the card type, then posts
 * PLUGIN_ORDER_CREATE, whose reply opens CheckEquipmentActivity. loadControler holds the latest
 * request so back can cancel it.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.SelectPopupWindow;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ExitAppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.home.others.PayFailActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认界面
 */
public class ConfirmActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ConfirmActivity";

    /**
     * Set to this in onCreate and used as the context for intents and the exit dialog, including
     * inside the anonymous listeners.
     */
    private Context mContext;

    /**
     * Card-type popup, created only when the device number is EQUI_ITRON or EQUI_YITIJI;
     * popOnClick dismisses it before creating the order.
     */
    private SelectPopupWindow sweepWindow;

    /**
     * Built by paserCheckResult from the check-user reply and null until then; the device query,
     * order creation and popup handler all read it, so they need a successful check first.
     */
    private WayBillInfo waybillInfo;

    /**
     * Handle of the most recent post; each request overwrites it, and both onBackPressed and the
     * amount-limit check cancel through it.
     */
    private LoadControler loadControler;

    private EquipmentInfo equipmentInfo;

    /**
     * Starts as the THIRD_ORDER_ID extra, sent unchanged in the check request, then is replaced by
     * the id from the check reply, which is what gets shown and sent on order creation.
     */
    private String thirdOrderId;

    private String mobileStr;

    /**
     * Used only as TAMOUNT in the check request; the amount shown and ordered comes from the
     * reply.
     */
    private String amountCipher;

    /**
     * Battery percentage from the last ACTION_BATTERY_CHANGED broadcast; it stays 0 until one
     * arrives, which would make submit refuse.
     */
    private int level;

    private TextView confirmOrderId;

    private TextView confirmAmount;

    private TextView confirmMerchantName;

    private TextView confirmMerchantCode;

    private TextView confirmMerchantPhone;

    /**
     * Text whose characters at index 9 and 10 are turned into a link by setTextStyle.
     */
    private TextView devChange;

    private Button submit;

    /**
     * Assigned only when the device-types string is non-empty; otherwise getEquipmentType hands
     * back whatever it held before, null on first use.
     */
    private ArrayList<String> equipmentList;

    private Button refresh, getUndo;

    /**
     * Only one of these two is made visible at a time, switched by myHandler in reaction to the
     * check request.
     */
    private LinearLayout contentLayout, refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        mContext = this;
        AppConfig.activityList.add(this);
        // ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current level
        // to batteryReceiver at once and level is filled before the user can press submit.
        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        setContentView(R.layout.confirm);
        setTitleBar();
        initView();
        // The extras are read after the views are bound and all three go straight into checkUer,
        // which starts the first network call.
        thirdOrderId = getIntent().getStringExtra("THIRD_ORDER_ID");
        mobileStr = getIntent().getStringExtra("MOBILE");
        amountCipher = getIntent().getStringExtra("AMOUNT_CIPHER");
        checkUer();
    }

    /**
     * Sets the shared title bar text and hides both side areas, so the bar offers no navigation;
     * leaving goes through onBackPressed.
     */
    private void setTitleBar() {
        TextView metro_refill = (TextView) findViewById(R.id.app_title_text);
        metro_refill.setText("订单确认");
        LinearLayout app_left_view = (LinearLayout) findViewById(R.id.app_left_view);
        app_left_view.setVisibility(View.GONE);
        LinearLayout app_right_view = (LinearLayout) findViewById(R.id.app_right_view);
        app_right_view.setVisibility(View.GONE);
    }

    /**
     * 初始化控件
     */
    private void initView() {
        contentLayout = (LinearLayout) findViewById(R.id.confirm_content);
        refreshLayout = (LinearLayout) findViewById(R.id.net_error_layout);
        refresh = (Button) findViewById(R.id.net_error_again);
        submit = (Button) findViewById(R.id.confirm_swipecard);
        getUndo = (Button) findViewById(R.id.get_undo);
        confirmOrderId = (TextView) findViewById(R.id.confirm_order_id);
        confirmAmount = (TextView) findViewById(R.id.confirm_amount);
        confirmMerchantName = (TextView) findViewById(R.id.confirm_merchant_name);
        confirmMerchantCode = (TextView) findViewById(R.id.confirm_merchant_code);
        confirmMerchantPhone = (TextView) findViewById(R.id.confirm_merchant_mobile);
        devChange = (TextView) findViewById(R.id.devChange);
        submit.setOnClickListener(this);
        getUndo.setOnClickListener(this);
        refresh.setOnClickListener(this);
        // Must run after devChange is bound, since it builds the span from that view's current
        // text.
        setTextStyle();
    }

    /**
     * 将设备切换文字中的一段设为可点击链接，点击进入设备选择界面
     */
    private void setTextStyle() {
        try {
            // The span works on a copy of the layout text; if that text is shorter than 11
            // characters setSpan throws and the catch leaves the text plain.
            SpannableString sp = new SpannableString(devChange.getText()
                    .toString());
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(ConfirmActivity.this,
                            EquipmentSelectActivity.class);
                    // Only the mobile is passed here, unlike the 140016 path, which also passes
                    // the waybill and IS_FROM_LOGIN.
                    intent.putExtra("MOBILE", mobileStr);
                    startActivity(intent);
                }
            };
            // Covers characters 9 and 10, the end index being exclusive.
            sp.setSpan(span, 9, 11, 33);
            devChange.setText(sp);
            // Without LinkMovementMethod, taps on the text never reach the ClickableSpan.
            devChange.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setTextStyle error");
        }

    }

    @Override
    public void onClick(View view) {
        // Submit is refused at 5 percent or less: level 5 shows the low battery toast, while level
        // 6 starts the last-device query.
        if (view == submit) {
            if (level <= 5) {
                showToast("手机电量过低，无法保证正常交易!");
            } else {
                getLastEquipmentInfo();
            }

        }

        // The retry button lives in the error layout and simply repeats the user check.
        if (view == refresh) {
            checkUer();
        }
    }

    /**
     * 校验用户
     */
    private void checkUer() {
        // The dialog opened here is closed by every branch of the check listener.
        showDialog(false);
        try {
            queryCheckUser(mobileStr, thirdOrderId, amountCipher);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the account code, order id and amount exactly as received; the listener only handles
     * action 0, the tag passed to post below.
     */
    private void queryCheckUser(final String userId, String cipherOrderId,
                                String cipherAmount) throws JSONException {
        JSONObject bodyObject = new JSONObject();
        bodyObject.put("ACOUNT_CODE", userId);
        bodyObject.put("THIRD_ORDER_ID", cipherOrderId);
        bodyObject.put("TAMOUNT", cipherAmount);
        OnRequestListener queryListener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String str, int action) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRequested(int code, JSONObject result, int action) {
                if (action == 0) {
                    dismissDialog();
                    // STATUS_OK without a data error shows the content layout and fills the order
                    // from the reply.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        netOk();
                        paserCheckResult(result);
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        // Code 900002 under STATUS_ERR keeps the screen and shows the retry
                        // layout.
                        netFailure();
                    } else {
                        dismissDialog();
                        // Unregistered before finish because this screen is about to close.
                        unregisterReceiver(batteryReceiver);
                        String string = "校验用户失败, 请查证后重试！";
                        // Codes 000006 and 100023 pick a specific message, 100023 using the
                        // server's tip text; any other code keeps the general text, and the code
                        // is appended in brackets, e.g. the key message followed by (000006).
                        if (result.optString("ACTION_RETURN_CODE").equals(
                                "000006")) {
                            string = "密钥错误, 请查证后重试！";
                        } else if (result.optString("ACTION_RETURN_CODE")
                                .equals("100023")) {
                            string = result.optString("ACTION_RETURN_TIPS");
                        }
                        Intent intent = new Intent(mContext,
                                PayFailActivity.class);
                        intent.putExtra("MSG", string + "("
                                + result.optString("ACTION_RETURN_CODE") + ")");
                        intent.putExtra("TYPE", 2);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        };
        // Uses the fixed app id 2001, while the later requests take the id from the AppConfig
        // application; AppConfig.ENCR also decides later whether ACTION_INFO must be decoded.
        JSONObject jsonObject = JsonUtil.buildJSON("PLUGIN_LOGININ",
                bodyObject, this, "2001", AppConfig.ENCR);
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                jsonObject.toString(), RequestManager.LOAD_NO_CACHE, queryListener, 0);
    }

    /**
     * optString returns an empty string rather than null for a missing key, so an absent
     * ACTION_INFO passes the check and fails in new JSONObject; that failure, like a non-numeric
     * TAMOUNT, switches to the retry layout.
     */
    private void paserCheckResult(JSONObject result) {
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "平台返回--->> " + data.toString());
                JSONObject infoObject = new JSONObject(data);
                waybillInfo = new WayBillInfo();
                // The server's order id replaces the one from the intent.
                thirdOrderId = infoObject.optString("THIRD_ORDER_ID");
                // The mobile comes from the intent, not from the reply.
                waybillInfo.setMobile(mobileStr);
                waybillInfo.setAmount(infoObject.optString("TAMOUNT"));
                waybillInfo
                        .setMerchantCode(infoObject.optString("MERCHANT_CODE"));
                waybillInfo.setMerchantId(infoObject.optString("MER_ID"));
                waybillInfo.setMerchantName(infoObject
                        .optString("MERCHANT_NAME"));
                waybillInfo.setMerchantShortName(infoObject
                        .optString("MER_SHORT_NAME"));
                waybillInfo.setAcountName(infoObject.optString("ACOUNT_NAME"));
                waybillInfo.setOperaterId(infoObject.optString("OPERATER_ID"));
                waybillInfo.setUserId(infoObject.optString("USER_ID"));
                waybillInfo.setNetName(infoObject.optString("NET_NAME"));

                // Device types arrive as one comma-separated string and are stored as a list.
                waybillInfo.setEquipmentTypeList(getEquipmentType(infoObject
                        .optString("NET_DEVICE_TYPES")));
                Log.d(TAG, infoObject.optString("TAMOUNT"));
                // The amount is parsed as a long: 999999999 passes, while 1000000000 or more shows
                // the limit toast, cancels the pending request and finishes the screen.
                if (Long.parseLong(waybillInfo.getAmount()) >= 1000000000) {
                    showToast("对不起, 金额超限");
                    if (loadControler != null) {
                        loadControler.cancel();
                    }
                    finish();
                }
                confirmOrderId.setText(thirdOrderId);
                // The amount text is built from AppUtils.parseToYuan with the 元 unit appended.
                confirmAmount.setText(AppUtils.parseToYuan(
                        waybillInfo.getAmount()) + "元");
                confirmMerchantName.setText(AppUtils.getMerName(
                        waybillInfo.getMerchantShortName(),
                        waybillInfo.getMerchantName()));
                confirmMerchantCode.setText(waybillInfo.getMerchantCode());
                confirmMerchantPhone.setText(mobileStr);
            } catch (Exception e) {
                e.printStackTrace();
                netFailure();
            }
        }
    }

    /**
     * 解析交易可用设备类型串
     */
    private ArrayList<String> getEquipmentType(String equipmentStr) {
        // Null or empty input leaves equipmentList unchanged. Otherwise "1,3,5" gives [1, 3, 5];
        // split keeps empty inner pieces, so "1,,3" gives three items, but drops trailing empty
        // ones.
        if (!TextUtils.isEmpty(equipmentStr)) {
            equipmentList = new ArrayList<String>();
            String[] equipment = equipmentStr.split(",");
            for (int i = 0; i < equipment.length; i++) {
                equipmentList.add(equipment[i]);
            }
        }
        return equipmentList;
    }

    /**
     * 创建充值订单
     * 
     * @param amount
     * @throws JSONException
     */
    private void createOrderReguest(String amount) throws JSONException {
        // The order id and amount are sent both at top level and inside TRANSRECORDS; every other
        // field comes from waybillInfo, so paserCheckResult must have filled it.
        JSONObject bodyObject = new JSONObject();
        HashMap<String, String> recordHashMap = new HashMap<String, String>();
        recordHashMap.put("THIRD_ORDER_ID", thirdOrderId);
        recordHashMap.put("AMOUNT", amount);
        bodyObject.put("USER_ID", waybillInfo.getUserId());
        bodyObject.put("MER_ID", waybillInfo.getMerchantId());
        bodyObject.put("TAMOUNT", amount);
        bodyObject.put("OPERATER_ID",
                waybillInfo.getOperaterId());
        bodyObject.put("ACOUNT_CODE", waybillInfo.getMobile());
        bodyObject.put("ACOUNT_NAME", waybillInfo.getAcountName());
        // The map holds two entries, so getJSONArray's loop from 1 to size runs once and
        // TRANSRECORDS carries a single record.
        bodyObject.put("TRANSRECORDS", getJSONArray(recordHashMap));
        bodyObject.put("THIRD_ORDER_ID", thirdOrderId);
        OnRequestListener orderListener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String str, int action) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRequested(int code, JSONObject result, int action) {
                if (action == 0) {
                    Log.e(TAG, "result: " + result);
                    dismissDialog();
                    // On success the reply moves on to CheckEquipmentActivity; both error branches
                    // only toast and keep the screen, so submit can be pressed again.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        parseCreatOrderResult(result);
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        showToast(getResources().getString(
                                R.string.network_error));
                    } else {
                        // Any other failure shows the submit_error text with the return code in
                        // brackets.
                        showToast(getResources().getString(
                                R.string.submit_error)
                                + "("
                                + result.optString("ACTION_RETURN_CODE") + ")");
                    }
                }
            }
        };
        Log.e(TAG, "data: " + bodyObject.toString());
        // Unlike the check request, the app id here comes from the AppConfig application.
        JSONObject jsonObject = JsonUtil.buildJSON("PLUGIN_ORDER_CREATE",
                bodyObject, this, ((AppConfig) getApplication()).getAppId(),
                AppConfig.ENCR);
        Log.e(TAG, "root: " + jsonObject.toString());
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                jsonObject.toString(), RequestManager.LOAD_NORMAL, orderListener, 0);
    }

    /**
     * 解析充值记录封装成json格式
     * 
     * @param map
     */
    private JSONArray getJSONArray(HashMap<String, String> map) {
        // Each loop pass writes the same two keys, and the number of passes is map.size() minus 1:
        // size 2 gives one object, while size 1 or 0 gives an empty array.
        JSONObject infoObject = null;
        JSONArray arrayObject = new JSONArray();
        int i = 1;
        try {
            for (; i < map.size(); i++) {
                infoObject = new JSONObject();
                infoObject.put("THIRD_ORDER_ID", map.get("THIRD_ORDER_ID"));
                infoObject.put("AMOUNT", map.get("AMOUNT"));
                arrayObject.put(infoObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayObject;
    }

    /**
     * Adds the pay and order ids from the reply to waybillInfo and hands it, equipmentInfo and the
     * amount to CheckEquipmentActivity; a decode or parse error is only printed, leaving the user
     * on this screen.
     */
    private void parseCreatOrderResult(JSONObject result) {
        Intent intent = null;
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.e(TAG, "data:" + data);
                JSONObject infoObject = new JSONObject(data);
                waybillInfo.setPayOrderId(infoObject.optString("PAY_ORDER_ID"));
                waybillInfo.setOrderId(infoObject.optString("ORDER_ID"));
                intent = new Intent(mContext, CheckEquipmentActivity.class);
                // Both objects travel as intent extras, so they must be Serializable or Parcelable
                // for putExtra to accept them.
                intent.putExtra("WAYBILL_INFO", waybillInfo);
                intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
                intent.putExtra("TOTAL_AMOUNT",
                        AppUtils.parseToYuan(waybillInfo.getAmount()));
                startActivity(intent);
                // This screen stays open, but the receiver is unregistered only once startActivity
                // has run; an exception before it leaves the receiver registered.
                unregisterReceiver(batteryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取上次使用的设备
     */
    private void getLastEquipmentInfo() {
        // The dialog stays open until a listener branch or parseLastEquipment closes it, or until
        // order creation finishes.
        showDialog(getResources().getString(R.string.data_loading));
        try {
            getLastEquipmentInfoReguest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void getLastEquipmentInfoReguest() throws JSONException {
        JSONObject bodyObject = new JSONObject();
        // Reads waybillInfo, so it relies on an earlier successful user check.
        bodyObject.put("ACOUNT_CODE", waybillInfo.getMobile());
        OnRequestListener lastListener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String str, int action) {

            }

            @Override
            public void onStart() {

            }

            @Override
            public void onRequested(int code, JSONObject result, int action) {
                if (action == 0) {
                    Log.e(TAG, "result:" + result.toString());
                    // On success the dialog stays open; parseLastEquipment either closes it or
                    // leaves it for the order request.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        parseLastEquipment(result);
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        dismissDialog();
                        showToast(getResources()
                                .getString(R.string.network_error));
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "140016")) {
                        dismissDialog();
                        showToast(getResources().getString(
                                R.string.submit_equipemnt_set));
                        Intent intent = new Intent(mContext,
                                EquipmentSelectActivity.class);
                        intent.putExtra("WAYBILL_INFO", waybillInfo);
                        intent.putExtra("MOBILE", mobileStr);
                        intent.putExtra("IS_FROM_LOGIN", true);
                        startActivity(intent);
                    } else {
                        dismissDialog();
                        showToast("系统繁忙，请稍后重试("
                                + result.optString("ACTION_RETURN_CODE") + ")");
                    }
                }
            }
        };
        Log.e(TAG, "data:" + bodyObject.toString());
        JSONObject jsonObject = JsonUtil.buildJSON(
                "DEVICE_LAST_USE_QUERY", bodyObject, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
        Log.e(TAG, "root:" + jsonObject.toString());
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                jsonObject.toString(), RequestManager.LOAD_NO_CACHE, lastListener, 0);
    }

    /**
     * Reads device type, connection type and, for connection type 1 only, the Bluetooth MAC, then
     * builds equipmentInfo through EquipmentUtils. If checkConnectMode passes, device numbers
     * other than EQUI_ITRON and EQUI_YITIJI create the order at once, while those two first ask
     * for the card type.
     */
    private void parseLastEquipment(JSONObject result) {
        String deviceId = null;
        String connectMode = null;
        String data = result.optString("ACTION_INFO");
        String mac = null;
        if (data != null) {
            try {
                if (AppConfig.ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                JSONObject infoObject = new JSONObject(data);
                deviceId = infoObject.optString("DEVICE_TYPE_ID");
                connectMode = infoObject.optString("CONNECT_TYPE");
                // An empty or non-numeric CONNECT_TYPE makes parseInt throw; the catch keeps mac
                // null, and values already read still reach getEuipmentInfo.
                if (1 == Integer.parseInt(connectMode)) {
                    mac = infoObject.optString("BLUETOOTH_MAC");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            equipmentInfo = EquipmentUtils.getEuipmentInfo(mContext, deviceId,
                    connectMode, "", mac);
            Log.d(TAG, "equipmentInfo: " + equipmentInfo);
            // When this returns false, checkConnectMode has already closed the dialog and shown a
            // toast, so nothing more is done.
            if (checkConnectMode(equipmentInfo)) {
                if (EquipmentInfo.EQUI_ITRON != Integer.parseInt(equipmentInfo.getEquipmentNum())
                        && EquipmentInfo.EQUI_YITIJI != Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                    try {
                        createOrderReguest(waybillInfo.getAmount()); // 充值请求
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // The dialog is closed while the popup waits, and popOnClick opens it again
                    // before the order request.
                    dismissDialog();
                    sweepWindow = new SelectPopupWindow(ConfirmActivity.this,
                            popOnClick);
                    sweepWindow.showAtLocation(submit,
                            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                }
            }
        }
    }

    /**
     * Returns false only for a cable device while AppData.hasDevice is false. A Bluetooth device
     * gets its adapter switched on when it is off, without waiting for it to be ready, and any
     * other mode returns true.
     */
    private boolean checkConnectMode(EquipmentInfo equipmentInfo) {
        boolean result = true;
        if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {//有线
            if (!AppData.hasDevice) {
                dismissDialog();
                showToast(R.string.equipment_unconnected);
                result = false;
            }
        } else if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {//蓝牙
            BluetoothAdapter bdadapt = BluetoothAdapter.getDefaultAdapter();// 获取蓝牙适配器
            if (!bdadapt.isEnabled()) {
                bdadapt.enable();// 打开蓝牙
            }
        }
        return result;
    }

    /**
     * 卡类型选择弹窗的点击处理，记录是否为IC卡后创建订单
     */
    private View.OnClickListener popOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any click dismisses the popup; ids other than pop_ic and pop_ct leave isICCard as it
            // was and still create the order.
            sweepWindow.dismiss();
            switch (v.getId()) {
                case R.id.pop_ic:
                    waybillInfo.isICCard = true;
                    break;
                case R.id.pop_ct:
                    waybillInfo.isICCard = false;
                    break;
                default:
                    break;
            }
            try {
                showDialog();
                createOrderReguest(waybillInfo.getAmount());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 根据网络状态切换错误界面与内容界面
     */
    final Handler myHandler = new Handler() {
        // Value 0 shows the retry layout and 1 the content, while other values are ignored; this
        // Handler is built on the main thread at field setup, so the switch runs on the main
        // looper.
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    refreshLayout.setVisibility(View.VISIBLE);
                    contentLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    refreshLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };

    /**
     * Sends 1 to myHandler, which shows the content and hides the retry layout; netFailure below
     * sends 0 for the reverse.
     */
    private void netOk() {
        Message message = myHandler.obtainMessage();
        message.what = 1;
        myHandler.sendMessage(message);
    }

    private void netFailure() {
        Message message = myHandler.obtainMessage();
        message.what = 0;
        myHandler.sendMessage(message);
    }

    @Override
    protected boolean isDialogShowing() {
        return super.isDialogShowing();
    }

    @Override
    public void dismissDialog() {
        super.dismissDialog();
    }

    /**
     * Keeps level current while registered; a broadcast without the level extra sets it to 0.
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getIntExtra("level", 0);
            Log.e(TAG, level + "%");
        }
    };


    @Override
    public void onBackPressed() {
        // Cancels the latest request before the exit dialog appears, even if the user then
        // declines to exit.
        if(loadControler!=null){
            loadControler.cancel();
        }
        exit();
    }

    /**
     * Confirming unregisters the battery receiver and calls ExitAppUtils.exit, while cancelling or
     * dismissing the dialog leaves the screen as it is.
     */
    public void exit() {
        DialogUtils.createDialog(mContext)
                .setMessage(R.string.app_exit_text)
                .setPositiveButton(R.string.app_confirm,
                        new BaseDialog.ButtonClickListener() {

                            @Override
                            public void onButtonClick(int which,View msgView) {
                                unregisterReceiver(batteryReceiver);
                                ExitAppUtils.getInstance().exit();
                            }
                        })
                .setNegativeButton(R.string.app_cancel, null).setCancelable(true).show();
    }

    @Override
    protected void onResume() {
        // Registers batteryReceiver on each resume, so a fresh level arrives when the screen
        // returns from another activity.
        registerReceiver(batteryReceiver, new IntentFilter(
                Intent.ACTION_BATTERY_CHANGED));
        super.onResume();
    }
}
