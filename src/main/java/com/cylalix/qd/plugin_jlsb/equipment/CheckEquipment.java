/*
 * Detects the reader named by a numeric equipment type as soon as the object is constructed. It
 * queries that vendor's reader and puts EQUIPMENT, PSAM_NO and SN into one shared map. It posts
 * the map to the caller's Handler with what 0 on success, -1 on failure and 3 when the device is
 * unplugged. The removal listener writes into the same map. The isChecked flag carries a failure
 * from any branch to the final check, which posts the failure message.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtilsSupperPay;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 检测并初始化不同的厂商设备
 */
public class CheckEquipment {
    private static final String TAG = "CheckEquipment";
    private Context mContext;
    private Handler mHandler;
    /**
     * Shared singleton controller, used only by the ME30 and ME31 branches, which call connect()
     * on it and then read device info.
     */
    private DeviceController controller = DeviceControllerImpl.getInstance();
    private CommandService command;
    private HashMap<String, String> data;
    /**
     * Both start empty and are overwritten by each branch; the ITRON and YITIJI branches never set
     * sn.
     */
    private String psamNo = "";
    private String sn = "";
    /**
     * 设备检测标识，false为检测失败
     */
    private boolean isChecked = true;

    /**
     * Detection runs inside the constructor, so results arrive on the handler before the caller
     * gets the object back; the handler must be non-null because sendHandler calls obtainMessage
     * on it.
     */
    public CheckEquipment(Context context, String equipmentType, Handler handler) {
        this.mContext = context;
        this.mHandler = handler;
        checkEquipment(equipmentType);
    }

    /**
     * A new map is made on each call. A non-numeric type makes parseInt throw
     * NumberFormatException. An unmatched type hits default with isChecked still true, so no
     * message is posted at all.
     */
    public void checkEquipment(String equipmentType) {
        data = new HashMap<String, String>();
        switch (Integer.parseInt(equipmentType)) {
            case EquipmentInfo.EQUI_SUPPERPAY:
                //天喻
                Log.e(TAG, "设备: 天喻 -- supPay");
                //监听设备连接状态
                AppUtils.setDeviceChangeListener(deviceChangeListener);
                // Passing true opens the headset audio channel. The else branch passes false to
                // release it after a failed open.
                if(DovilaSDKInterface.handleHeadSet(mContext, true)){
                    JSONObject json = null;
                    try {
                        json = CardUtilsSupperPay.checkEquipment();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only a state string equal to "9000" counts as success; a JSONException
                    // leaves json null and takes the failure path.
                    if (json != null && "9000".equals(json.optString("state"))) {
                        psamNo = json.optString("PSAM_NO");
                        // Drops the last four characters, e.g. a 12-character PSAM_NO becomes its
                        // first 8. A value shorter than 4 characters throws
                        // StringIndexOutOfBoundsException.
                        psamNo = psamNo.substring(0, psamNo.length() - 4);
                        sn = json.optString("SN");
                        // The EQUIPMENT codes "2" to "6" tell the receiver which branch produced
                        // the result.
                        data.put("EQUIPMENT", "2");
                        data.put("PSAM_NO", psamNo);
                        data.put("SN",sn);
                        sendHandler(mHandler, data, 0);
                    } else {
                        isChecked = false;
                    }
                }else{
                    Log.d(TAG, "supperPay初始化失败");
                    Log.d(TAG, "释放音频通道");
                    isChecked = false;
                    DovilaSDKInterface.handleHeadSet(mContext, false);
                }
                break;

            case EquipmentInfo.EQUI_ITRON:
                //点付宝
                Log.e(TAG, "设备: 艾创 -- 点付宝");
                Log.e(TAG, "开始关闭supPay音频通道..");
                Log.e(TAG, "supPay音频通道完成");
                //监听设备连接状态
                AppUtils.setDeviceChangeListener(deviceChangeListener);
                command = new CommandService();
                //若为null,则表示设备初始化没有成功
                psamNo = CardUtils.getInstance(mContext, command).checkEquipment();
                //检测设备完成之后,停止监听，释放
                CardUtils.getInstance(mContext, command).stopCSwiper();
                // stopCSwiper has already run, so the reader is released whether or not the check
                // succeeded.
                if(null != psamNo){
                    data.put("EQUIPMENT", "3");
                    data.put("PSAM_NO", psamNo);
                    Log.d(TAG, "data: " + data.toString());
                    sendHandler(mHandler, data, 0);
                }else{
                    isChecked = false;
                }
                break;

            case EquipmentInfo.EQUI_ME30:
                //新大陆ME30
                Log.e(TAG, "设备: 新大陆 -- ME30");
                try {
                    // connectionDevice swallows its own exceptions, so a failed connect only shows
                    // up here as an exception from getDeviceInfo or a null CSN.
                    connectionDevice();
                    // The device CSN is stored as sn and the device SN as psamNo, and they are
                    // posted under those keys.
                    sn = controller.getDeviceInfo().getCSN();
                    psamNo = controller.getDeviceInfo().getSN();
                    Log.d(TAG, "sn: " + sn);
                    Log.d(TAG, "psamNo: " + psamNo);
                    // Only sn is tested, so PSAM_NO may be put into the map as null.
                    if (sn != null) {
                        data.put("EQUIPMENT", "4");
                        data.put("PSAM_NO", psamNo);
                        data.put("SN", sn);
                        // The success message is posted from a separate thread after 1300 ms, so
                        // checkEquipment returns before the receiver sees the result.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendHandler(mHandler, data, 0);
                            }
                        }).start();
                    } else {
                        isChecked = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // isChecked stays true on this path, so the final block does not post a second
                    // -1.
                    data.put("MSG", mContext.getResources().getString(R.string.equipment_bluetooth_communication_failed));
                    sendHandler(mHandler, data, -1);
                }
                break;

            case EquipmentInfo.EQUI_YITIJI:
                //一体机
                Log.e(TAG, "设备: 艾创 -- 一体机");
                Log.e(TAG, "开始关闭supPay音频通道..");
                Log.e(TAG, "supPay音频通道完成");
                //监听设备连接状态
                AppUtils.setDeviceChangeListener(deviceChangeListener);
                command = new CommandService();
                //若为null,则表示设备初始化没有成功
                psamNo = CardUtils.getInstance(mContext, command).checkEquipment();
                //检测设备完成之后,停止监听，释放
                CardUtils.getInstance(mContext, command).stopCSwiper();
                if(null != psamNo){
                    data.put("EQUIPMENT", "5");
                    data.put("PSAM_NO", psamNo);
                    sendHandler(mHandler, data, 0);
                }else{
                    isChecked = false;
                }
                break;

            // Same steps as ME30; only the EQUIPMENT code "6" differs.
            case EquipmentInfo.EQUI_ME31:
                //新大陆ME31
                Log.e(TAG, "设备: 新大陆 -- ME31");
                try {
                    connectionDevice();
                    sn = controller.getDeviceInfo().getCSN();
                    psamNo = controller.getDeviceInfo().getSN();
                    Log.d(TAG, "sn: " + sn);
                    Log.d(TAG, "psamNo: " + psamNo);
                    if (sn != null) {
                        data.put("EQUIPMENT", "6");
                        data.put("PSAM_NO", psamNo);
                        data.put("SN", sn);
                        //延时后通知检测结果
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                sendHandler(mHandler, data, 0);
                            }
                        }).start();
                    } else {
                        isChecked = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    data.put("MSG", mContext.getResources().getString(R.string.equipment_bluetooth_communication_failed));
                    sendHandler(mHandler, data, -1);
                }
                break;

            default:
                break;
        }

        // A single -1 message with the general communication-failure text covers every branch that
        // cleared isChecked.
        if (isChecked == false) {
            data.put("MSG", mContext.getResources().getString(R.string.equipment_communication_failed));
            sendHandler(mHandler, data, -1);
        }
    }

    /**
     * 连接设备
     */
    private void connectionDevice() {
        // Errors are only printed. Callers read device info afterwards and detect failure there.
        try {
            controller.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设备移除监听
     */
    private AppUtils.DeviceChangeListener deviceChangeListener = new AppUtils.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(boolean isConnection) {
            // Only disconnect events act. MSG is put into the same map the result uses, and what=3
            // is posted.
            if (!isConnection) {
                data.put("MSG", mContext.getResources().getString(R.string.equipment_remove));
                sendHandler(mHandler, data, 3);
            }
        }
    };

    private void sendHandler(Handler handler, HashMap<String, String> data, int resCode) {
        Message msg = handler.obtainMessage();
        msg.what = resCode;
        // The map itself, not a copy, is sent, so later puts (e.g. a removal MSG) are visible to a
        // receiver that holds it.
        msg.obj = data;
        handler.sendMessage(msg);
    }
}
