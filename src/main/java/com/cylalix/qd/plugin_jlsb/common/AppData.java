/*
 * Holds the plugin's process-wide settings as static fields. These cover server endpoint URLs,
 * runtime flags, the last known coordinates, a trade-code lookup table, and the fixed codes for
 * trade types, card types, signature modes, channels and handler messages. The class is never
 * instantiated, and every caller reads and writes these fields directly, so a value set by one
 * screen is seen by all. initTradeCode must run before tradeCodes is read, or the map is empty.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class AppData {

    /**
     * These flags are shared by every caller. Whoever sets one must also reset it, because nothing
     * in this class does.
     */
    public static boolean uploadOk = false;
    public static String SP;
    public static boolean printOk = false;
    public static boolean hasDevice = true;
    public static String UPayURL = "http://203.0.113.10:8080/Gateway/MobilePayment";
    /**
     * This URL, MPIURL and BusinessURL copy SP's value once, when the class is initialized, so
     * assigning SP later does not change them.
     */
    public static String AppVersionUrl = "http://mall.example/mall/onlinefrm?os=Android_Pos&sp=" + SP;
    public static String appURL = "http://mpos.example/mposmall/commonServer";
    public static String appSignUrl = "http://mpos.example/mposmall/imageServer";
    public static String appUndoUrl = "http://mpos.example/mposmall/cancelImageServer";

    public static String MPIURL = "http://remotepay.example/mpi/terminalServer"
            + "?sp=" + SP;
    public static String BusinessURL = "http://mall.example/mall/paymentServer"
            + "?sp=" + SP;
    public static String sdpUrl = "http://mall.example/mall/paymentServer";
    public static String sdpOnLine = "http://203.0.113.20:8880/sdp/onlineSDP";
    /**
     * Both coordinates are kept as strings and stay empty until a caller stores a position, so a
     * blank value means no fix has been recorded.
     */
    public static String LATITUDE = "";// 纬度
    public static String LONGITUDE = "";//经度

    /**
     * initTradeCode fills this map from a JSON resource, and both keys and values are strings.
     */
    public static Map<String, String> tradeCodes = new HashMap<String, String>();// 交易代码

    /**
     * Copies every top-level key of the raw trade JSON into tradeCodes, turning each value into
     * text with optString, so {"A":1} becomes "A" -> "1". Existing entries are kept and equal keys
     * are overwritten, so a second call gives the same map. A failure is only printed: entries
     * added before it stay and the rest are missing.
     */
    public static void initTradeCode(Context mContext) {
        String result = null;
        try {
            result = JsonUtil.loadTextFromResource(mContext, R.raw.trade);
            JSONObject obj = new JSONObject(result);
            Iterator<?> itt = obj.keys();
            while (itt.hasNext()) {
                String i = itt.next().toString();
                tradeCodes.put(i, obj.optString(i));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static final String QR_PAY = "1";// 扫码支付
    public static final String ALL_PAY = "-1";// 其他缴费

    public static final String QR_MSG = "nihao";// 测试用

    public static final int GET_TRACK_SUCCESS = 1;
    public static final int GET_TRACK_FAILURE = 2;

    public static final int CHECK_SUCCESS = 0;
    public static final int CHECK_FAILURE = -1;

    public static final int TYPE_GET_TRACK = 0;
    public static final int TYPE_GET_BALANCE = 1;
    public static final int TYPE_GET_CARD_NO = 2;
    public static final int TYPE_GET_UNDO = 3;//撤销
    public static final int TYPE_ORDER_PAY = 4;//快捷支付. 获取密码.
    public static final int TYPE_CREDIT_PAY = 5;//信用卡支付 .
    public static final int TYPE_MULTICHANNEL_SHUI = 6;//水费
    public static final int TYPE_MULTICHANNEL_DIAN = 7;//电费
    public static final int TYPE_BLUETOOTH_CHECKN = 8;//蓝牙验签

    /**
     * STATE_ERROR and IC_CARD are both "01", so the field being compared decides which meaning
     * applies.
     */
    public static final String STATE_ERROR = "01";
    public static final String IC_CARD = "01";
    public static final String MAGNETIC_CARD = "00";

    public static final String PAPER_TYPE_SIGN = "1";//电子签名
    public static final String PAPER_TYPE_PRINT = "2";//个人印模
    public static final String PAPER_TYPE_NULL = "3";//无需签名

    public static final int CHANNEL_SIGN = 0;
    public static final int CHANNEL_PAPER = 1;
    public static final int CHANNEL_PRINT = 2;
    public static final int CHANNEL_CONFIRM = 3;//交易确认

    public static final String SIGN_BROADCAST = "com.cylalix.qd.plugin_jlsb_sign";
    public static final String UNDO_BROADCAST = "com.cylalix.qd.plugin_jlsb_undo";
    public static String CERTIF_UP_SING_URL = "http://merchant.example/hqy/realNameAuthServlet";
    public static String CERTIF_URL = "http://merchant.example/hqy/fastAutoMerServer";

    public static final String APP_ID = "2001";// app ID
    /**
     * SWEEP_PAY and SUCCESS_PAY are both "0", so the field being compared decides which meaning
     * applies.
     */
    public static final String SWEEP_PAY = "0";// 扫码支付
    public static final String UNDO_PAY = "2";// 撤销
    public static final String SUCCESS_PAY = "0";// 支付成功
    public static final String FAILURE_PAY = "1";// 支付失败

    public static final String CONFIRM_FLAG_NO = "0";// 不需签名即可支付
    public static final String CONFIRM_FLAG_OK = "1";// 需要电签

    public static final int REMOVE = 3;
    public static final int CANCEL = 4;
    /**
     * BAN_ELECTRICITY and SWEEP_PHONE are both 5, so they cannot be separate case labels in one
     * switch.
     */
    public static final int BAN_ELECTRICITY = 5;//禁用
    public static final int SWEEP_PHONE = 5;// 扫机

    public static final int CHECK_INS = 6;//判断是否有电子签名.
    public static final int CHECK_IN_ERR = 7;//判断是否有电子签名.

    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_READ = 2;
    public static final int MESSAGE_WRITE = 3;
    public static final int MESSAGE_DEVICE_NAME = 4;
    public static final int MESSAGE_TOAST = 5;

public static final int CHECK_UNIONPAY_MESSAGE = 25; //银联插入，请勿拨打电话
public static final String UNIONPAY_SUCCESS = "00";
}
