/*
 * Lets the user pick a wired or Bluetooth connection for the device carried in the EQUIPMENT_INFO
 * extra. Wired saves the device as the account's last-used one at once with the
 * DEVICE_LAST_USE_UPDATE request. Bluetooth forwards the equipment, waybill and login-flag extras
 * to ConnectionBluetoothActivity, which sends the same save after a device is picked. A successful
 * save opens MyTabActivity when the flow started at login, then finishes every screen registered
 * in AppConfig.qeuipmentList, and back cancels a pending save before leaving.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.MyTabActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 功能: 选择连接模式
*/
public class ConnectionModeActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG="ConnectionModeActivity";
    private Context mContext;
    private LinearLayout left_back_layout;
    private WayBillInfo waybillInfo;
    private RelativeLayout cableLayout;// 有线连接
    private RelativeLayout btLayout;// 蓝牙连接
    private boolean isFromLogin = false;// 标识，是否从登录流程跳转过来；true-登录流程跳转来
                                        // false-菜单流程（普通流程）跳转过来
    private EquipmentInfo equipmentInfo;
    /**
     * Held so onBackPressed can cancel a save that is still in flight.
     */
    private LoadControler loadControler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connectionmode);
        mContext = this;
        // Added to the shared list so a successful save from this screen or from the Bluetooth
        // screen closes both.
        AppConfig.qeuipmentList.add(this);
        initView();
        initData();
    }

    private void initView() {
        setTitleBar();
        cableLayout = (RelativeLayout) findViewById(R.id.cableLayout);
        cableLayout.setOnClickListener(this);
        btLayout = (RelativeLayout) findViewById(R.id.btLayout);
        btLayout.setOnClickListener(this);
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.app_title_text)).setText("选择连接方式");
        ((LinearLayout) findViewById(R.id.app_right_view))
                .setVisibility(View.GONE);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
    }

    private void initData() {
        // equipmentInfo and waybillInfo must be present, since the wired save dereferences both.
        isFromLogin = getIntent().getBooleanExtra("IS_FROM_LOGIN",
                false);
        equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
    }

    private void finishAll(){
        // Same loop as in the Bluetooth screen: every registered activity is finished, and none is
        // removed from the list.
        List<Activity> activityList = AppConfig.qeuipmentList;
        if(activityList != null && activityList.size()>0){
            for(int i=0; i<activityList.size(); i++){
                activityList.get(i).finish();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == left_back_layout) {
            this.finish();
        }
        // The wired choice saves at once with the equipment as received, including whatever
        // Bluetooth MAC it already holds.
        if (v == cableLayout) {// 有线连接
            saveEquipmentInfo();
        }
        if (v == btLayout) {// 蓝牙连接
            // Forwards the three extras that ConnectionBluetoothActivity reads in its initData;
            // this screen stays open and is later closed by that screen's finishAll.
            Intent intent = new Intent(mContext,ConnectionBluetoothActivity.class);
            intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
            intent.putExtra("WAYBILL_INFO", getIntent().getSerializableExtra("WAYBILL_INFO"));
            intent.putExtra("IS_FROM_LOGIN", isFromLogin);
            startActivity(intent);
        }
    }

    private void saveEquipmentInfo() {
        // The dialog is dismissed in the callback; if building the JSON throws, the exception is
        // only printed.
        showDialog(getResources().getString(R.string.save_loading));
        try {
            saveEquipmentInfoReguest();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 最近使用设备保存
     * @throws JSONException 
     */
    private void saveEquipmentInfoReguest() throws JSONException {
        JSONObject data = new JSONObject();;
        data.put("ACOUNT_CODE",waybillInfo.getMobile());
        data.put("DEVICE_TYPE_ID", equipmentInfo.getEquipmentNum());
        data.put("CONNECT_TYPE", equipmentInfo.getConnectionMode());
        data.put("BLUETOOTH_MAC", equipmentInfo.getBuleboothMac());
        OnRequestListener listener = new OnRequestListener() {

            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId) {
                switch (actionId) {
                case 0:
                    dismissDialog();
                    Log.e(TAG, "result:"+result.toString());
                    // Same rule as the Bluetooth screen: success needs STATUS_OK and no data
                    // error. STATUS_ERR with code 900002 gives the network error text, and
                    // anything else gives the busy message with the code appended.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        parseSaveEquipment();
                    } else {
                        if (OnRequestListener.STATUS_ERR == code
                                && result.optString("ACTION_RETURN_CODE")
                                        .equals("900002")) {
                            showToast(getResources().getString(
                                    R.string.network_error));
                        } else {
                            showToast("系统繁忙，请稍后重试("+result.optString("ACTION_RETURN_CODE")+")");
                        }
                    }
                    break;
                default:
                    break;
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }
        };
        Log.e(TAG, "data:"+data.toString());
        JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_UPDATE", data, this,
                ((AppConfig) this.getApplication()).getAppId(), AppConfig.ENCR);
        Log.e(TAG, "root:"+root.toString());
        // The last argument 0 is the actionId the listener switches on.
        loadControler = RequestManager.getInstance(this).post(
                AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * From login, MyTabActivity is opened with the original waybill extra; in both cases all
     * registered connection screens are then closed.
     */
    private void parseSaveEquipment() {
        if (isFromLogin) {
            Intent intent = new Intent(mContext, MyTabActivity.class);
            intent.putExtra("WAYBILL_INFO",
                    getIntent().getSerializableExtra(
                            "WAYBILL_INFO"));
            startActivity(intent);
        }
        finishAll();
    }

    @Override
    public void onBackPressed() {
        // Null until a wired save has been sent, so pressing back before any save just leaves.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }

}
