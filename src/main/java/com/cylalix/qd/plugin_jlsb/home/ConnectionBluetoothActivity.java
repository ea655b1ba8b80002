/*
 * Scans for nearby Bluetooth devices whose names start with "QD", lists them, and saves the tapped
 * one as the account's last-used device. Each refresh, on startup or from the refresh icon, queues
 * two handler messages. The first tears down the device controller on a worker thread, waits,
 * clears the shared device list and starts discovery. The second, 8000 ms later, cancels discovery
 * and shows either the list or a "none found" message; meanwhile the ACTION_FOUND receiver appends
 * matching devices to the list the adapter reads. Tapping a row copies its MAC and name into the
 * EquipmentInfo extra and posts it to the server; on success every connection screen is finished,
 * with MyTabActivity opened first when the flow began at login.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.MyTabActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.RefreshImageView;
import com.cylalix.qd.plugin_jlsb.common.domain.BluetoothDeviceContext;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
* 功能: 连接蓝牙界面
*/
public class ConnectionBluetoothActivity extends BaseActivity implements
        View.OnClickListener {
    private static final String TAG="ConnectionBluetoothActivity";
    private Context mContext;
    private LinearLayout left_back_layout;
    private TextView blueMsg;
    private RefreshImageView refresh;
    private ListView blueLV;
    private EquipmentInfo equipmentInfo;
    private LoadControler loadControler;
    /**
     * Only destroy() is called on it here, on the worker thread of each scan, before discovery
     * restarts.
     */
    private DeviceController controller = DeviceControllerImpl.getInstance();
    /**
     * Wraps the same list object as discoveredDevices, so devices added by the receiver appear
     * only once notifyDataSetChanged runs in message 2454.
     */
    private ListAdapter listAdapter;// 适配器
    private boolean isFromLogin = false;// 标识，是否从登录流程跳转过来；true-登录流程跳转来
    // false-菜单流程（普通流程）跳转过来
    private List<BluetoothDeviceContext> discoveredDevices = new ArrayList<BluetoothDeviceContext>();
    /**
     * Fetched once when the activity is constructed; used to enable Bluetooth and to start and
     * cancel discovery.
     */
    private BluetoothAdapter bluetoothAdapter = BluetoothAdapter
            .getDefaultAdapter();
    private WayBillInfo waybillInfo;// 运单信息

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connectionbluetooth);
        mContext = this;
        // Registers this screen in the shared list that finishAll walks, so a successful save also
        // closes the mode-selection screen that opened it.
        AppConfig.qeuipmentList.add(this);
        // Only ACTION_FOUND is listened for; the receiver stays registered until onDestroy.
        registerReceiver(discoveryReciever, new IntentFilter(
                BluetoothDevice.ACTION_FOUND));
        // initView must run before initData, because initData ends in startBluetooth, which uses
        // refresh, blueMsg and blueLV.
        initView();
        initData();
    }

    private void initView() {
        setTitleBar();
        blueMsg = (TextView) findViewById(R.id.blue_loding);
        refresh = (RefreshImageView) findViewById(R.id.blue_refresh);
        blueLV = (ListView) findViewById(R.id.blue_list);
        refresh.setOnClickListener(this);
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.app_title_text)).setText("蓝牙适配");
        ((LinearLayout) findViewById(R.id.app_right_view))
                .setVisibility(View.GONE);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
    }

    private void initData() {
        // Requested before the scan is queued; discovery itself only starts after the 4000 ms wait
        // in message 2306.
        openBluetoothAdapter();
        // equipmentInfo and waybillInfo must be non-null, because a row tap and the save request
        // dereference both.
        equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra(
                "EQUIPMENT_INFO");
        isFromLogin = getIntent().getBooleanExtra("IS_FROM_LOGIN",
                false);
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
                "WAYBILL_INFO");
        listAdapter = new ListAdapter(discoveredDevices,
                ConnectionBluetoothActivity.this);
        blueLV.setAdapter(listAdapter);
        startBluetooth();
    }

    @Override
    public void onClick(View v) {
        // The checks are independent; a view matches at most one branch, and taps on any other
        // view are ignored.
        if (v == left_back_layout) {
            this.finish();
        }
        if (v == refresh) {
            startBluetooth();
        }
    }

    /**
     * Message 2306 is delivered at once and 2454 after 8000 ms, so discovery runs for about 4000
     * ms minus the time controller.destroy() takes. Each call queues its own pair of messages.
     */
    public void startBluetooth() {
        refresh.startAnim();
        sendHandler(mHandler, null, 2306, 0);
        sendHandler(mHandler, null, 2454, 8000);
    }

    private void saveEquipmentInfo() {
        // The dialog is closed in the response callback; a JSONException while building the
        // request is only printed.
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
        // Body: account from the waybill's mobile, device type and connection mode from the
        // equipment, and the MAC set by the row tap.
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
                // actionId 0 is the tag passed as the last argument to post below; any other id is
                // ignored.
                switch (actionId) {
                case 0:
                    dismissDialog();
                    Log.e(TAG, "result:"+result.toString());
                    // Success needs both STATUS_OK and no data error. Otherwise a toast is shown:
                    // with STATUS_OK, a data error and return code "X", the busy message ends in
                    // "(X)".
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        parseSaveEquipment();
                    } else {
                        // Only STATUS_ERR together with return code 900002 shows the network error
                        // text.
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
        // Wraps the body with the DEVICE_LAST_USE_UPDATE action name, the app id and
        // AppConfig.ENCR, then the result is posted uncached to AppData.appURL.
        JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_UPDATE", data, this,
                ((AppConfig) this.getApplication()).getAppId(), AppConfig.ENCR);
        Log.e(TAG, "root:"+root.toString());
        loadControler = RequestManager.getInstance(this).post(
                AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Runs only after a successful save. From login, MyTabActivity is opened with the original
     * WAYBILL_INFO extra first; from the menu, the registered connection screens are simply
     * closed.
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

    /**
     * 自定义Adapter
     */
    public class ListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater = null;
        /**
         * Same instance as discoveredDevices, not a copy, so the adapter sees both the receiver's
         * additions and the clear at each scan start.
         */
        private List<BluetoothDeviceContext> list;

        public ListAdapter(List<BluetoothDeviceContext> list, Context context) {
            this.context = context;
            this.list = list;
            inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return list.size();
        }

        /**
         * Appends straight to the shared list; the ListView changes only after
         * notifyDataSetChanged.
         */
        public void addItem(BluetoothDeviceContext item) {
            list.add(item);
        }

        public Object getItem(int position) {
            return list.get(position);
        }

        /**
         * Position doubles as id, so ids change whenever a scan clears and refills the list.
         */
        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView,
                ViewGroup parent) {
            final ViewHolder holder;
            // Rows are inflated once and reused through the ViewHolder tag; a recycled row gets
            // its text and click listener overwritten for the new position.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater
                        .inflate(R.layout.connblue_item, null);
                holder.itemLayout = (RelativeLayout) convertView
                        .findViewById(R.id.itemLayout);
                holder.img = (ImageView) convertView
                        .findViewById(R.id.connblue_img);
                holder.name = (TextView) convertView
                        .findViewById(R.id.connblue_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(list.get(position).name);
            holder.img.setBackgroundResource(R.drawable.bluetooth);
            // A fresh listener per bind captures this position and reads that entry from the list
            // when tapped.
            holder.itemLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Mutates the EquipmentInfo received as an extra; the save request then reads
                    // the MAC from it.
                    equipmentInfo.setBuleboothMac(list.get(position).address);
                    equipmentInfo.setBuleboothName(list.get(position).name);
                    Log.e("连接设备：", "：地址 " + list.get(position).address
                                    + " 名字 " + list.get(position).name);
                    saveEquipmentInfo();
                }
            });
            return convertView;
        }

        class ViewHolder {
            RelativeLayout itemLayout;
            ImageView img;
            TextView name;
        }
    }

    /**
     * 开启手机蓝牙
     */
    private void openBluetoothAdapter() {
        // Bluetooth is switched on only when it is off; the code does not wait for the adapter to
        // come up.
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
        }
    }

    /**
     * 判断一个Mac地址是否存在
     * 
     * @param addr
     * @return
     */
    private boolean ifAddressExist(String addr) {
        // Linear scan with an exact, case-sensitive MAC match; each address is kept once per scan,
        // since the list is cleared when a new scan starts.
        for (BluetoothDeviceContext devcie : discoveredDevices) {
            if (addr.equals(devcie.address)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否目标设备（名称以"QD"开头）
     * @param deviceName
     * @return
     */
    private boolean isQdEquipment(String deviceName) {
        // Case-sensitive prefix test: "QD-01" passes, "qd-01" does not; the name must be non-null.
        if(deviceName.startsWith("QD")){
            return true;
        }
        return false;
    }

    protected Handler mHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            try {
                switch (msg.what) {

                case 2306:
                    blueMsg.setText(getResources().getString(R.string.connblue_loading));
                    blueMsg.setVisibility(View.VISIBLE);
                    // The list stays hidden while a scan runs and comes back in 2454 only if
                    // something was found.
                    blueLV.setVisibility(View.GONE);

                    // The teardown and the 4000 ms sleep run off the main thread so the UI stays
                    // responsive. The list is cleared back on the main thread, where the adapter
                    // and the receiver also use it.
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            controller.destroy();
                            try {
                                Thread.sleep(4000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (discoveredDevices != null) {
                                        discoveredDevices.clear();
                                    }
                                    // Clearing right before discovery starts means each result
                                    // list holds only devices reported during this discovery.
                                    bluetoothAdapter.startDiscovery();
                                }
                            });
                        }
                    }).start();
                    break;

                case 2454:
                    // Discovery is stopped, then everything the receiver collected is pushed to
                    // the ListView in one refresh.
                    bluetoothAdapter.cancelDiscovery();
                    listAdapter.notifyDataSetChanged();
                    // Guarded so stopAnim runs only while the animation runs, for example when an
                    // earlier 2454 has already stopped it.
                    if (refresh.isStartAnim()) {
                        refresh.stopAnim();
                    }
                    if (discoveredDevices.size() == 0) {// 未发现设备
                        blueMsg.setText(getResources().getString(
                                R.string.connblue_unsearch));
                        blueMsg.setVisibility(View.VISIBLE);
                        blueLV.setVisibility(View.GONE);
                    } else {
                        blueMsg.setVisibility(View.GONE);
                        blueLV.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    break;
                }
            } catch (Exception e) {
                // Any exception in either case is printed and swallowed, so it does not escape
                // handleMessage.
                e.printStackTrace();
            }
        };
    };

    private final BroadcastReceiver discoveryReciever = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                final BluetoothDevice device = intent
                        .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device is kept only when its address is new for this scan and its name is
                // non-empty and starts with QD; unnamed devices are skipped.
                if (!ifAddressExist(device.getAddress())
                        && (!TextUtils.isEmpty(device.getName()))
                        && isQdEquipment(device.getName())) {
                    BluetoothDeviceContext tempDevice = new BluetoothDeviceContext(
                            (device.getName() == null) ? device.getAddress()
                                    : device.getName(), device.getAddress());
                    Log.d("ConnectionBluetoothActivity", "搜索到新设备 : " + tempDevice.name + "|"
                            + tempDevice.address);

                    // The receiver runs on the main thread, the same thread that clears the list
                    // and that the adapter reads from.
                    discoveredDevices.add(tempDevice);
                }
            }
        }
    };

    /**
     * 发送Handler消息
     * @param handler
     * @param msgStr
     * @param flag
     * @param time
     */
    private void sendHandler(Handler handler, String msgStr, int flag, long time) {
        // flag -1 leaves what unset, an empty or null msgStr leaves obj unset, and time 0 sends at
        // once. Any other time delays delivery by that many milliseconds: (mHandler, null, 2454,
        // 8000) arrives after 8 seconds.
        final Message msg = handler.obtainMessage();
        if (flag != -1)
            msg.what = flag;
        if (!TextUtils.isEmpty(msgStr)) {
            msg.obj = msgStr;
        }
        if (time != 0) {
            handler.sendMessageDelayed(msg, time);
        } else {
            handler.sendMessage(msg);
        }
    }

    private void unDiscoveryReceiver(){
        try{
            // Wrapped because unregisterReceiver throws if the receiver is not registered; the
            // error is only printed.
            unregisterReceiver(this.discoveryReciever);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 关闭所有连接蓝牙的界面
     */
    private void finishAll(){
        // Finishes every activity in AppConfig.qeuipmentList, this one included; the list itself
        // is not changed here.
        List<Activity> activityList = AppConfig.qeuipmentList;
        if(activityList != null && activityList.size()>0){
            for(int i=0; i<activityList.size(); i++){
                activityList.get(i).finish();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unDiscoveryReceiver();
        super.onDestroy();
    }
}
