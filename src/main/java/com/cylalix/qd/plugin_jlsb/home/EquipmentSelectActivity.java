/*
 * Shows a grid of card-reader device types for the account's mobile number and lets the user pick
 * one. On start it asks the server for the device type last used by that account. Whatever the
 * reply, initData fills the grid, and when the reply carries code "000000" the matching tile is
 * drawn translucent. Tapping a tile builds an EquipmentInfo and either passes it, with the waybill
 * and login flag, to a connection-mode or Bluetooth screen, or saves it to the server directly.
 * Both requests report back through an OnRequestListener that closes the loading dialog.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentSelectActivity extends BaseActivity {
	private static final String TAG = "EquipmentSelectActivity";
	private Button setting;
	private Context mContext;
	private GridView gridView;
	private GirdAdapter gridAdapter;
	/**
	 * Handle of the most recent post, replaced by each request.
	 */
	private LoadControler loadControler; 
	/**
	 * Set when a tile is tapped and read by saveEquipmentInfoReguest, so a save needs a prior tap.
	 */
	private EquipmentInfo equipmentInfo;
	private WayBillInfo waybillInfo;
	private LinearLayout left_back_layout;// TitleBar上的返回按钮
	
	
	/**
	 * Built in initData and shared by reference with the adapter.
	 */
	private List<HashMap<String, Object>> equipmentList;
	
	
	private boolean isFromLogin = false;
	/**
	 * Stays empty until a server reply with code "000000" is parsed; the adapter compares it with
	 * each item's NUM.
	 */
	private String selectEquipment = "";
	private String mobileStr = "";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.euqipment_select);
		mContext = this;
		
		// Null when the extra is absent, which the check below relies on.
		mobileStr = getIntent().getStringExtra("MOBILE");
		isFromLogin = getIntent().getBooleanExtra("IS_FROM_LOGIN",false);
		waybillInfo = (WayBillInfo)getIntent().getSerializableExtra("WAYBILL_INFO");
		if(waybillInfo == null){
			waybillInfo = new WayBillInfo();
		}
		// The mobile from the intent overwrites any mobile already in the passed waybill; without
		// the extra the waybill's own mobile is used.
		if (mobileStr == null) {
			mobileStr = waybillInfo.getMobile();
		}
		waybillInfo.setMobile(mobileStr);
		
		// The grid must be found before the request starts, because the reply handler calls
		// initData, which sets the adapter on gridView.
		initView();
		getEquipment();
	}
	
	private void initView(){
		setTitleBar();
		gridView = (GridView) findViewById(R.id.equipment_grid);
		setting = (Button) findViewById(R.id.setting);
		setting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
			}
		});
		
	}
	
	//设置标题栏
	private void setTitleBar(){
		TextView titleView = (TextView) this.findViewById(R.id.app_title_text);
		titleView.setText("选择刷卡设备");
		
		LinearLayout rightButtonLayout = (LinearLayout)this.findViewById(R.id.app_right_view);
		rightButtonLayout.setVisibility(View.GONE);//隐藏标题栏右侧设置按钮
		
		//back
		left_back_layout = (LinearLayout)this.findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
	}
	
	/**
	 * 获取手机号是否选择过设备
	 */
	private void getEquipment(){
		// The dialog is closed in the reply handler. If building the request throws, the exception
		// is only printed, no request is sent and the grid is not filled.
		showDialog(getResources().getString(R.string.data_loading));
		try {
			getLastEquipmentInfoReguest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getLastEquipmentInfoReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", mobileStr);// 传账号

		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int statusCode, JSONObject result, int type) {
				// Only type 0 is handled, matching the last argument given to post below.
				if (type == 0) {
					dismissDialog();
					Log.e(TAG, "result:" + result.toString());
					// When the status is OK and the payload is not a data error, the reply is
					// parsed. With code "140016" the reply is also parsed, but parseLastEquipment
					// reads data only for "000000". The grid is therefore filled with no tile
					// highlighted.
					if (statusCode == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseLastEquipment(result);
					} else if (statusCode == OnRequestListener.STATUS_OK
							&& result.optString("ACTION_RETURN_CODE").equals("140016")) {
						parseLastEquipment(result);
					} else if (statusCode == OnRequestListener.STATUS_ERR
							&& result.optString("ACTION_RETURN_CODE").equals("900002")) {
						// Failures still call initData, so the grid appears without a highlighted
						// tile.
						showToast(getResources().getString(R.string.network_error));
						initData();
					} else {
						showToast("系统繁忙，请稍后重试("
								+ result.optString("ACTION_RETURN_CODE") + ")");
						initData();
					}
				}
			}
			@Override
			public void onStrRequested(int arg0, String arg1, int arg2) {

			}
		};
		Log.e(TAG, "data:" + data.toString());
		// The query is wrapped under its action name with the app id. ENCR is passed as the flag
		// for the request body.
		JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_QUERY",
				data, this, ((AppConfig) getApplication()).getAppId(),AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		// No cache is used, so every launch asks the server again.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(),RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	
	// 解析从服务器获取的最后使用设备
	private void parseLastEquipment(JSONObject result) {
		// Any other code goes straight to initData and leaves selectEquipment unchanged.
		if ("000000".equals(result
				.optString("ACTION_RETURN_CODE"))) {
			String data = result.optString("ACTION_INFO");
			if (data != null) {
				try {
					// When ENCR is on, ACTION_INFO is decoded by SafeUtil before being parsed as
					// JSON. A parse failure is printed and the grid is still filled.
					if(AppConfig.ENCR){
						data = SafeUtil.DecodeDataToText(data);
					}
					JSONObject json = new JSONObject(data);
					Log.d(TAG, "data: " + json);
					// optString gives an empty string when the key is missing, which leaves no
					// tile highlighted.
					selectEquipment = json.optString("DEVICE_TYPE_ID");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		initData();
	}

	/**
	 * 加载设备数据
	 */
	private void initData(){
		// The ids "2" and "4" are handed to EquipmentUtils. Each returned map must hold the keys
		// the adapter reads: IMG as an Integer resource, NAME, NUM, and CONNECTION_MODE as integer
		// text.
		List<String> equipment2List = new ArrayList<String>();
		equipment2List.add("2");
		equipment2List.add("4");
		equipmentList = EquipmentUtils.getEquipmentList(mContext, equipment2List);
		
		// A new adapter is made on every call and replaces the previous one.
		gridAdapter = new GirdAdapter(equipmentList, this);
		gridView.setAdapter(gridAdapter);
		
		
	}
	
	@Override  
    public boolean dispatchKeyEvent(KeyEvent event) {  
        boolean ret = true;  
        // Back is handled on key-down only: the screen finishes and true is returned without
        // calling super. The back key-up and every other event take the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK){  
        	finish();  
        }else{  
            ret = super.dispatchKeyEvent(event);  
        }  
        return ret;  
    }
	
	private void saveEquipmentInfo() {

		showDialog(getResources().getString(R.string.save_loading));
		try {
			saveEquipmentInfoReguest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveEquipmentInfoReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", mobileStr);// 传账号
		// Every field comes from the tile tapped last. CONNECT_TYPE is the same connection-mode
		// text the tap handler parsed.
		data.put("DEVICE_TYPE_ID", equipmentInfo.getEquipmentNum());
		data.put("CONNECT_TYPE", equipmentInfo.getConnectionMode());
		data.put("BLUETOOTH_MAC", equipmentInfo.getBuleboothMac());
		
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int statusCode, JSONObject result, int type) {
				// As in the query, only replies tagged 0 are handled.
				if (type == 0) {
					dismissDialog();
					Log.e(TAG, "result:" + result.toString());
					if (statusCode == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						// A successful save closes this screen, after login opening the main
						// tabs as the connection screens do; failures keep it open with a toast.
						if (isFromLogin) {
							Intent intent = new Intent(mContext, MyTabActivity.class);
							intent.putExtra("WAYBILL_INFO", waybillInfo);
							startActivity(intent);
						}
						finish();
					} else if (statusCode == OnRequestListener.STATUS_ERR
							&& result.optString("ACTION_RETURN_CODE").equals("900002")) {
						showToast(getResources().getString(
								R.string.network_error));
					} else {
						showToast("系统繁忙，请稍后重试("
								+ result.optString("ACTION_RETURN_CODE") + ")");
					}
				}
			}

			@Override
			public void onStrRequested(int arg0, String arg1, int arg2) {

			}
		};
		Log.e(TAG, "data:" + data.toString());
		// The same envelope as the query is used, under the update action.
		JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_UPDATE",
				data, this, ((AppConfig) getApplication()).getAppId(),AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(),
				RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 数据加载适配器
	 *
	 */
	public class GirdAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Context context;
		private List<HashMap<String, Object>> list;

		public GirdAdapter(List<HashMap<String, Object>> list,
				Context context) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			// The list is the activity's equipmentList itself. addItem appends to it but does not
			// refresh the grid.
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

		public void addItem(final HashMap<String, Object> map) {
			list.add(map);

		}

		@Override
		public View getView(final int position, View view, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a new row is inflated only when no old view is given, and its
			// views are cached in a ViewHolder tag.
			if (view == null) {
				holder = new ViewHolder();
				view = inflater.inflate(R.layout.equipment_select_item, null);
				holder.itemLayout = (LinearLayout) view
						.findViewById(R.id.equi_item_layout);
				
				holder.img = (ImageView) view.findViewById(R.id.equi_img);
				holder.name = (TextView) view.findViewById(R.id.equi_name);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			// IMG must be an Integer drawable id, because it is cast directly.
			holder.img.setBackgroundResource((Integer) list.get(position).get(
					"IMG"));

			Log.e(TAG,"selectEquipment: "+selectEquipment);
			// equals is true only when NUM is a String with the same characters. For example, a
			// server DEVICE_TYPE_ID of "2" matches an item whose NUM is "2" and gives alpha 80.
			if(!TextUtils.isEmpty(selectEquipment) && selectEquipment.equals(list.get(position).get("NUM"))){
				Log.e(TAG,"出现匹配Num: "+selectEquipment);
				holder.img.getBackground().setAlpha(80);//背景半透明
			}else{
				// Both branches set alpha because a recycled row keeps the alpha from its earlier
				// position. 255 is fully opaque.
				holder.img.getBackground().setAlpha(255);
			}
			
			holder.name.setText(list.get(position).get("NAME") + "");
			holder.itemLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Each tap adds this activity to the static AppConfig.qeuipmentList, so
					// repeated taps add it more than once.
					AppConfig.qeuipmentList.add(EquipmentSelectActivity.this);
					equipmentInfo = new EquipmentInfo();
					// Values are turned into text by concatenation, so a missing key becomes the
					// text "null".
					equipmentInfo.setEquipmentNum(list.get(position).get("NUM")
							+ "");
					equipmentInfo.setEquipmentName(list.get(position).get(
							"NAME")
							+ "");
					equipmentInfo.setConnectionMode(list.get(position).get(
							"CONNECTION_MODE")
							+ "");

					Intent intent = new Intent();
					// The waybill goes on the intent before the branch, so both connection screens
					// receive it along with the device and login flag.
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					// The connection mode is parsed as an integer on each comparison. Composite
					// devices open ConnectionModeActivity, Bluetooth devices open
					// ConnectionBluetoothActivity, and cable devices are saved at once. Any other
					// value does nothing.
					if (EquipmentInfo.COMPOSITE_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {
						intent.setClass(mContext,
								ConnectionModeActivity.class);
						intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
						intent.putExtra("IS_FROM_LOGIN", isFromLogin);
						startActivity(intent);
					} else if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {
						intent.setClass(mContext,
								ConnectionBluetoothActivity.class);
						intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
						intent.putExtra("IS_FROM_LOGIN", isFromLogin);
						startActivity(intent);
					} else if (Integer.parseInt(equipmentInfo.getConnectionMode())==EquipmentInfo.CABLE_EQUIOMENT){
						saveEquipmentInfo();
						
					}

				}
			});

			return view;
		}

	}

	/**
	 * The class is static, so it holds no reference to the activity; it only caches one row's
	 * views.
	 */
	static class ViewHolder {
		LinearLayout itemLayout;
		ImageView img;
		TextView name;
	}
	
}
