/*
 * Runs card-reader transactions through a DeviceController. Each public method sends one reader
 * command, with a timeout in milliseconds where one is taken. Where the code checks a reply
 * string, its last four characters are the status, and "9000" counts as success. inputDCData sends
 * the issuer's tag 91 data, or zeros in its place, back to the card. preEvent and EventHolder
 * support event-based device calls: preEvent turns a failed event into an exception or null, and
 * EventHolder lets a thread block until a listener receives an event.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland.me31;

import android.os.Handler;
import android.text.TextUtils;

import com.newland.mtype.DeviceRTException;
import com.newland.mtype.event.AbstractProcessDeviceEvent;
import com.newland.mtype.event.DeviceEvent;
import com.newland.mtype.event.DeviceEventListener;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CardUtilsMe31 {

    /**
     * Clears the screen, then sends the APDU with an insert-card prompt and waits up to time
     * milliseconds. Any exception is caught, logged by printStackTrace, and replaced by the string
     * "0000".
     */
    public static String sendADPU(DeviceController controller, String adpu, long time) {
        String result;
        try {
            controller.clearScreen();
            result = controller.sendADPU("请插入IC卡...", adpu, time, TimeUnit.MILLISECONDS);
            Log.d("supperUtils", "返回的透传数据: " + result);
        } catch (Exception ex) {
            ex.printStackTrace();
            result = "0000";
        }
        return result;

    }

    /**
     * The result always has state. On "9000" it also gets type (the reply's first two characters)
     * and data (the whole reply). Any exception returns null, including a reply shorter than four
     * characters, which makes substring throw.
     */
    public static JSONObject getCardCipher(DeviceController controller, String amount, byte[] random, long time) {

        JSONObject obj = null;
        try {
            obj = new JSONObject();
            controller.clearScreen();
            String cardNo = controller.getCardInfo("请刷磁条卡/插入IC卡", amount, random, time, TimeUnit.MILLISECONDS);
            Log.d("supperUtils", "返回的卡片密文数据: " + cardNo);

            // For example, a reply ending in "9000" gives returnCode "9000" and takes the success
            // branch.
            String returnCode = cardNo.substring(cardNo.length() - 4, cardNo.length());
            String cardType = cardNo.substring(0, 2);
            Log.e("CardUtilsMe31", "returnCode: " + returnCode);
            if ("9000".equals(returnCode)) {
                obj.put("state", returnCode);
                obj.put("type", cardType);
                obj.put("data", cardNo);
            } else {
                obj.put("state", returnCode);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            obj = null;
        }
        return obj;
    }

    /**
     * The card gets the tag 91 value from DCData only when responseCode is exactly "00" and both
     * strings are non-empty. Every other case sends ten zero bytes instead.
     */
    public static void inputDCData(DeviceController controller, String DCData, String responseCode) throws JSONException {


        String responseCodeRES = responseCode;
        Log.e("CardUtilsMe31", "responseCode: " + responseCodeRES);
        Log.e("CardUtilsMe31", "DcData: " + DCData);
        String inputDcData = "";
        if (!TextUtils.isEmpty(responseCodeRES) && !TextUtils.isEmpty(DCData) && "00".equals(responseCodeRES)) {
            String dataField91 = AppUtils.getTLV(DCData, "91");
            if (dataField91 == null) {
                Log.d("supperUtils", "银联返回DCData中未找到TAG 91");
                inputDcData = "910A" + "00000000000000000000";
            } else {
                // Builds tag 91 from the value found in DCData; a 10-byte value is expected
                // ("910A" + 20 hex digits).
                inputDcData = "910A" + dataField91;
            }
        } else {
            inputDcData = "910A" + "00000000000000000000";
        }

        Log.e("CardUtilsMe31", "inputDcData: " + inputDcData);

        try {
            // substring(4) drops the "910A" tag and length, so only the 20-hex-digit value follows
            // the command header. With no tag 91, for example, the command is "008200000a"
            // followed by twenty zeros. Exceptions are logged and swallowed, and the reply is only
            // logged.
            String ResultRES = controller.SendAPDU("008200000a" + inputDcData.substring(4));
            Log.e("CardUtilsMe31", "DCData returnCode: " + ResultRES);

        } catch (Exception ex) {
            ex.printStackTrace();

        }
    }

    /**
     * Unlike getCardCipher, exceptions reach the caller. A reply shorter than four characters
     * makes substring throw, and a null reply causes a NullPointerException.
     */
    public static JSONObject getCardNo(DeviceController controller, long time) throws JSONException {

        JSONObject obj = new JSONObject();

        controller.clearScreen();
        String cardNo = controller.getCardNo("请刷磁条卡...", time, TimeUnit.MILLISECONDS);
        String returnCode = cardNo.substring(cardNo.length() - 4, cardNo.length());
        Log.e("CardUtilsMe31", "returnCode: " + returnCode);
        if ("9000".equals(returnCode)) {
            obj.put("state", returnCode);
            obj.put("cardNo", cardNo);
        } else {
            obj.put("state", returnCode);
        }
        return obj;
    }

///////////////////////////////IC卡////////////////////////////////////////////////

    public static String sendAPDU(DeviceController controller, String str) {

        // Returns the controller's selectPBOC reply.
        return controller.selectPBOC();
    }

    // Returns the event on success, null if the user cancelled; otherwise throws.
    private static <T extends AbstractProcessDeviceEvent> T preEvent(T event, int defaultExCode) {


        if (!event.isSuccess()) {
            if (event.isUserCanceled()) {

                event = null;
            } else if (event.getException() == null) {

                // A failure with no attached exception becomes a DeviceRTException with code -100,
                // carrying defaultExCode in its message.
                throw new DeviceRTException(-100, "unknown exception!defaultExCode:" + defaultExCode);
            } else if (event.getException() instanceof RuntimeException) {


                throw (RuntimeException) event.getException();
            } else {

                // Non-runtime exceptions are wrapped with code 1003 so they can be thrown
                // unchecked.
                throw new DeviceRTException(1003, "open card reader meet error!", event.getException());

            }
        }

        return event;

    }

    /**
     * This is an inner, non-static class, so creating one needs an enclosing CardUtilsMe31
     * instance. startWait blocks the caller until onEvent runs on another thread. Because isClosed
     * is set under the same lock, startWait returns at once if the event arrived first, so no
     * notification is lost.
     */
    public class EventHolder<T extends DeviceEvent> implements DeviceEventListener<T> {
        private final Object syncObj = new Object();
        private boolean isClosed = false;
        private T event;

        void startWait() throws InterruptedException {
            synchronized (syncObj) {
                if (!this.isClosed) {

                    syncObj.wait();

                }
            }
        }

        @Override
        public Handler getUIHandler() {
            return null;
        }

        @Override
        public void onEvent(T eventt, Handler handler) {
            this.event = eventt;
            synchronized (syncObj) {
                isClosed = true;
                syncObj.notify();
            }

        }


    }

}
