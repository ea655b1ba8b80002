/*
 * Wraps the PSAM card reader API for a payment flow: reading the card number from a response,
 * requesting card cipher data for a consumption or balance query, sending the bank's reply back to
 * the device, checking the device connection, and shutting the device down. The query methods
 * return a JSONObject whose "state" key carries the reader's status, or null when the reader gives
 * no answer. getCardCipher builds its request from CommonUtils.strToBCD, getTransType and the
 * class constants. inputDCData returns nothing to its caller.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.text.TextUtils;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.pSamCardLib.PSamCardApi;
import com.cylalix.qd.plugin_jlsb.common.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class CardUtilsSupperPay {
    /**
     * 消费
     */
    private static final String CONSUMPTION = "00";
    /**
     * 查询余额
     */
    private static final String BALANCE = "31";
    /**
     * 超时
     */
    private static final String TIME_OUT = "3C";

    /**
     * 获取卡号指令
     * @return 返回码标签为 "state"，无响应时返回 null
     * @throws JSONException
     */
    public static JSONObject getCardNo(byte[] responseCode) throws JSONException {
        JSONObject js = new JSONObject();

        // Return_PAN extracts the card number from the given response bytes; a null result means
        // none came back, and the method then returns null instead of a JSON object.
        byte[] isSucceed = PSamCardApi.Return_PAN(responseCode);
        if (isSucceed != null) {
            String cardNo = bytesToHexString(isSucceed);
            // Only the last four hex characters are kept, so the hex form must be at least two
            // bytes long. bytesToHexString yields lowercase, so for bytes 0x12 0xAB this stores
            // "12ab".
            cardNo = cardNo.substring(cardNo.length() - 4, cardNo.length());
            Log.e("supperUtils", cardNo);
            js.put("state", cardNo);
        } else {
            Log.e("supperUtils", "returnCode: " + null);
            js = null;
        }

        return js;
    }

    /**
     * 根据响应码组装回包指令并发送给设备
     *
     * @param responseCode
     * @throws JSONException
     */
    public static void inputDCData(String outDcData, String responseCode) throws JSONException {
        String inputDcData = "";

        Log.d("supperUtils", "组装回包指令..");
        Log.e("supperUtils", "responseCode: " + responseCode);
        Log.e("supperUtils", "outDcData: " + outDcData);

        // The reply is chosen by three cases. A "00" code copies the tag 91 value from the bank's
        // DC data. Any other non-empty code sends a zero-filled tag 91. An empty or null code
        // sends a fixed all-F string with no code in it.
        if (!TextUtils.isEmpty(responseCode) && "00".equals(responseCode)) {
            if (!TextUtils.isEmpty(outDcData) && AppUtils.getTLV(outDcData,"91") != null) {
                // The tag 91 value must be at least 20 hex characters long, because exactly its
                // first 20 are appended after the fixed 910A prefix.
                inputDcData = AppUtils.StringToAsciiString(responseCode)
                        + "910A" + AppUtils.getTLV(outDcData,"91").substring(0, 20);
            } else {
                Log.d("supperUtils", "银联返回DCData为空或未找到TAG 91");
                inputDcData = AppUtils.StringToAsciiString(responseCode)
                        + "910A00000000000000000000";
            }
        } else if (!TextUtils.isEmpty(responseCode)
                && !"00".equals(responseCode)) {
            Log.d("supperUtils", "银联有响应,且返回非00");
            inputDcData = AppUtils.StringToAsciiString(responseCode)
                    + "910A00000000000000000000";
        } else if (TextUtils.isEmpty(responseCode)) {
            Log.d("supperUtils", "银联无响应,无返回");
            inputDcData = "FFFFFFFFFFFFFFFFFFFFFFFFFFFF";
        }

        Log.e("supperUtils", "回包指令: " + inputDcData);
        // The hex reply is decoded to bytes and passed to the reader. Its answer is only logged,
        // so the caller gets no sign of whether the device accepted it.
        byte[] res = PSamCardApi.BANK_RESPONSE(SecurityUtil.hexDecode(inputDcData));
        String responses = SecurityUtil.bytesToHexString(res).toUpperCase();
        Log.e("supperUtils", "回包返回:" + responses);
    }

    /**
     * 获取卡片密文数据
     *
     * @param pinRandom  随机数
     * @param cash       交易金额
     * @param submitTime 交易时间
     * @return 状态、卡片类型及密文数据；无响应或出错时返回 null
     * @throws JSONException
     */
    public static JSONObject getCardCipher(byte[] pinRandom, String cash, String submitTime) throws JSONException {
        JSONObject js = null;
        try {
            Log.d("suppay","cash: " +cash);

            // getTransType compares strings, so only exactly "0" selects the balance query; "0.00"
            // or "0.0" is sent as a consumption.
            String payType = getTransType(cash);
            // strToBCD packs the amount in cents into six BCD bytes, giving 12 hex digits; for
            // cash "0.01" this is 000000000001.
            String transMoney = SecurityUtil.bytesToHexString(CommonUtils.strToBCD(cash));
            Log.d("supperUtils", "cash: " + transMoney);
            // The request is built in a fixed order: amount, then the time minus its first two
            // characters (a 14-digit getSubmitTime value becomes 12 digits), then the transaction
            // type, the random bytes as hex, and finally the TIME_OUT code.
            String param = transMoney + submitTime.substring(2)
                    + payType
                    + ConversionUtils.hexEncode(pinRandom)
                    + TIME_OUT;
            Log.i("supperUtils", "submitTime: " + submitTime.substring(2));
            Log.i("supperUtils", "param: " + param);

            js = new JSONObject();
            byte[] arrayOfByte =
                    PSamCardApi.COMBIN_TRADE_REQ(SecurityUtil.str2bytes(param));
            if (arrayOfByte != null) {
                String ef = bytesToHexString(arrayOfByte).toUpperCase();
                Log.d("supperUtils", "返回的卡片密文数据: " + ef);
                // The reply's last four hex characters are read as the status and its first two as
                // the card type. A reply ending in 9000 yields state 9000, with the whole
                // uppercase hex string stored under data.
                String returnCode = ef.substring(ef.length() - 4, ef.length());
                String cardType = ef.substring(0, 2);
                Log.e("supperUtils", "returnCode: " + returnCode);

                if ("9000".equals(returnCode)) {
                    js.put("state", "9000");
                    js.put("type", cardType);
                    js.put("data", ef);
                } else if ("9F27".equals(returnCode)) {
                    js.put("state", "8027");
                } else {
                    js.put("state", returnCode);
                }
                Log.e("supperUtils", "返回11: " + js.optString("data"));
            } else {
                Log.e("supperUtils", "returnCode: " + null);
                js = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return js;
    }


    /**
     * 关闭耳机口设备
     */
    public static void stopCSwiper(Context mContext) {
        try {
            Log.e("catdUtils", "remove 3");
            // Passing false to handleHeadSet closes the headset-port device. Failures are only
            // printed, so callers cannot tell whether it stopped.
            DovilaSDKInterface.handleHeadSet(mContext, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the card API; any exception is printed and swallowed.
     */
    public static void exit() {
        try {
            PSamCardApi.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 检测设备连接状态
     */
    public static JSONObject checkEquipment() throws JSONException {
        JSONObject js = new JSONObject();
        byte[] isOneConnect = PSamCardApi.Return_PSAMNo();
        String isTwoConnect = PSamCardApi.GET_DEVICE_SN();
        Log.d("super", "PSAMNO: " + bytesToHexString(isOneConnect));
        Log.d("super", "SN: " + isTwoConnect);
        // The device counts as connected only when both the PSAM number and a non-empty serial
        // number come back. Otherwise state is 9001 and neither value is included.
        if (isOneConnect == null || TextUtils.isEmpty(isTwoConnect)) {
            js.put("state", "9001");
        } else {
            js.put("state", "9000");
            js.put("PSAM_NO", bytesToHexString(isOneConnect));
            js.put("SN", isTwoConnect);
        }
        return js;
    }

    /**
     * Turns each byte into two lowercase hex digits, padding values below 16 with a leading zero,
     * so {0x0A, 0xFF} gives "0aff". A null array gives an empty string, which keeps the logging in
     * checkEquipment from failing.
     */
    private static String bytesToHexString(byte[] src) {

        if (src != null) {
            StringBuffer stringBuilder = new StringBuffer();
            for (int i = 0, len = src.length; i < len; i++) {
                int v = src[i] & 0xFF;
                if (v < 16) {
                    stringBuilder.append('0');
                }
                stringBuilder.append(Integer.toHexString(v));
            }
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * 获取交易类型
     *
     * @return
     */
    private static String getTransType(String cash) {
        // An empty or null cash returns null rather than either transaction code.
        String type = null;
        if (!TextUtils.isEmpty(cash)) {
            if (cash.equals("0")) {
                Log.e("1111111", "余额: " + BALANCE);
                type = BALANCE;
            } else {
                Log.e("1111111", "消费: " + CONSUMPTION);
                type = CONSUMPTION;
            }
        }

        return type;
    }
}
