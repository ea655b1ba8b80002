/*
 * Builds a tools screen: a grid whose first two cells are fixed balance-query and
 * card-swipe-practice entries, and whose remaining cells are businesses listed by an SDPApi
 * instance. On create it starts the SDPApi process, and that process reports back through handler,
 * which rebuilds the grid list. A grid tap stores the chosen tool in TOOLS_TEMP and asks the
 * server for the account's last-used device. The reply becomes equipmentInfo and is posted to
 * tHandler under that tool code. tHandler checks the device connection, then opens the balance or
 * practice screen, shows a card-type popup, or launches, updates or downloads the business's app
 * through toSdp. waybillInfo comes in as an intent extra and is shared by every step.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.ImageManage;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.SelectPopupWindow;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.InstallUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.home.practice.PracticeStartActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;
import com.cylalix.qd.plugin_jlsb.more.DownloadThread;
import com.cylalix.qd.plugin_jlsb.more.SoftwareUtils;
import com.cylalix.qd.plugin_jlsb.more.UpdateDialogUtils;
import com.cylalix.qd.upay.business.BusinessItem;
import com.cylalix.qd.upay.business.CategoryItem;
import com.cylalix.qdone.sdpapi.SDPApi;
import com.cylalix.qdone.sdpapi.SdpBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * Key passed to AppUtils.setLaunched when the practice screen is opened.
	 */
	private static final String HAS_PRACTICE_FLAG = "HAS_PRACTICE_FLAG";
	private static final String TAG = "ToolsActivity";
	private LinearLayout bottomlayout;
	private GridView mGridView;
	/**
	 * Tool code remembered between the tap and the asynchronous device reply, so
	 * parseLastEquipment knows which tool to dispatch to tHandler.
	 */
	private int TOOLS_TEMP = -1;

	private ImageManage imageManage;
	/**
	 * Message codes for tHandler. TOOLS_HISTORY also matches grid position 6, and TOOLS_SDP covers
	 * every other business cell.
	 */
	private static final int TOOLS_BALANCE = 0;
	private static final int TOOLS_PRACTICE = 1;
	private static final int TOOLS_SDP = 3;
	private static final int TOOLS_HISTORY = 6;

	private WayBillInfo waybillInfo;
	private EquipmentInfo equipmentInfo;

	private LoadControler loadControler;
	private List<BusinessItem> gridViewItems;
	/**
	 * Business item of the last tapped cell at position 2 or later, read later by toSdp.
	 */
	private BusinessItem businessesInfo;
	private Context mContext;
	/**
	 * Stays false in this class, so initView always starts the SDP request.
	 */
	private boolean mIsLocal = false;
	private SelectPopupWindow sweepWindow;

	private SDPApi api;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		imageManage = ImageManage.getInstance(mContext);
		initView();

	}

	private void initView() {
		// Must be present in the starting intent, because onResume and every later step
		// dereference waybillInfo.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");

		setContentView(R.layout.tools);
		bottomlayout  = (LinearLayout) findViewById(R.id.bottom_layout);
		mGridView = (GridView) findViewById(R.id.gridview);
		mGridView.setOnItemClickListener(this);
		// The loading dialog shown here is dismissed by handler once SDPApi reports a result.
		if (!mIsLocal) {
			showDialog(getResources().getString(R.string.data_loading));
			request();
		}

	}

	protected void onResume() {
		// Clears any IC-card choice made in a popup earlier, so each visit to this screen starts
		// with isICCard false.
		waybillInfo.isICCard = false;
		super.onResume();
	}

	private void getLastEquipmentInfo(int tool) {
		// Stored before the request is sent, because the reply handler reads it to choose the
		// tool.
		TOOLS_TEMP = tool;

		showDialog(getResources().getString(R.string.data_loading));
		try {

			getLastEquipmentInfoReguest();

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Posts a DEVICE_LAST_USE_QUERY action keyed by the account's mobile number with action id 0.
	 * Only the listener's onRequested reacts, and only for that id.
	 */
	private void getLastEquipmentInfoReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", waybillInfo.getMobile());

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					dismissDialog();
					Log.e(TAG, "result:" + result.toString());

					// Branches are tried in order. A usable OK reply is parsed; an error status
					// with return code 900002 shows a network message. An OK reply with 140016 is
					// reached only when CommonUtils.isDataError flagged it, and sends the user to
					// pick equipment. Any other outcome shows a busy toast carrying the return
					// code.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {

						parseLastEquipment(result);

					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						showToast(getResources().getString(R.string.network_error));
					} else if (code == OnRequestListener.STATUS_OK && result.optString("ACTION_RETURN_CODE").equals("140016")) {
						dismissDialog();

						showToast(getResources().getString(R.string.submit_equipemnt_set));
						Intent intent = new Intent(mContext, EquipmentSelectActivity.class);
						intent.putExtra("WAYBILL_INFO", waybillInfo);
						startActivity(intent);
					} else {
						showToast("系统繁忙，请稍后重试(" + result.optString("ACTION_RETURN_CODE") + ")");
					}
				}
			}

			@Override
			public void onStart() {

			}

		};
		Log.e(TAG, "data:" + data.toString());
		// JsonUtil.buildJSON wraps the payload with the action name and the application's app id,
		// encrypting it when AppConfig.ENCR is set.
		JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_QUERY", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	/**
	 * Reads ACTION_INFO, decrypting it first when AppConfig.ENCR is set, then pulls the device
	 * type, connection mode and, only for mode 1, the Bluetooth MAC.
	 */
	private void parseLastEquipment(JSONObject result) {

		String data = result.optString("ACTION_INFO");

		String deviceId = null;
		String connectionMode = null;
		String ssid = "";
		String blueMac = null;
		// ssid is always passed as an empty string. Fields left unparsed because of an exception
		// reach EquipmentUtils as null.
		if (data != null) {
			try {
				data = AppConfig.ENCR ? SafeUtil.DecodeDataToText(data) : data;
				JSONObject infoObject = new JSONObject(data);
				deviceId = infoObject.optString("DEVICE_TYPE_ID");
				connectionMode = infoObject.optString("CONNECT_TYPE");
				if (1 == Integer.parseInt(connectionMode)) {
					blueMac = infoObject.optString("BLUETOOTH_MAC");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			equipmentInfo = EquipmentUtils.getEuipmentInfo(mContext, deviceId, connectionMode, ssid, blueMac);
		}

		// Dispatches the tool stored by getLastEquipmentInfo. The message carries no payload;
		// tHandler reads the equipmentInfo field set just above.
		sendHandler(tHandler,null,TOOLS_TEMP);
	}
	/**
	 * Receives the tool code after equipmentInfo is known. History skips checkConnectMode; every
	 * other tool goes ahead only if that check passes.
	 */
	public Handler tHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == TOOLS_HISTORY || checkConnectMode(equipmentInfo)) {
				switch (msg.what) {
					case TOOLS_BALANCE:

						// ITRON and YITIJI devices first get a popup whose pick sets
						// waybillInfo.isICCard before popBalanceOnClick calls toBalance. Other
						// devices go straight to the balance screen.
						if (EquipmentInfo.EQUI_ITRON==Integer.parseInt(equipmentInfo.getEquipmentNum()) || EquipmentInfo.EQUI_YITIJI==Integer.parseInt(equipmentInfo.getEquipmentNum())) {
							dismissDialog();
							sweepWindow = new SelectPopupWindow(ToolsActivity.this, popBalanceOnClick);
							//popwindow出现在父类的底部
							sweepWindow.showAtLocation(bottomlayout, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
						} else {
							toBalance();
						}
						break;
					case TOOLS_PRACTICE:
						toPractice();
						break;

					case TOOLS_HISTORY:
						// Marks the business as launched so the grid no longer shows its new badge
						// on the next bind.
						AppUtils.setLaunched(mContext, businessesInfo.getBusinessId());
						toSdp();
						break;
					case TOOLS_SDP:
						AppUtils.setLaunched(mContext, businessesInfo.getBusinessId());
						// ME31, ME30 and SUPPERPAY devices are refused here with a toast. ITRON
						// and YITIJI get the card-type popup handled by popSdpOnClick, and the
						// rest launch directly.
						if (Integer.parseInt(equipmentInfo.getEquipmentNum()) == EquipmentInfo.EQUI_ME31
								|| Integer.parseInt(equipmentInfo.getEquipmentNum()) == EquipmentInfo.EQUI_ME30
								|| Integer.parseInt(equipmentInfo.getEquipmentNum()) == EquipmentInfo.EQUI_SUPPERPAY) {
							showToast("该设备暂不支持此功能");
						} else if (EquipmentInfo.EQUI_ITRON==Integer.parseInt(equipmentInfo.getEquipmentNum()) || EquipmentInfo.EQUI_YITIJI==Integer.parseInt(equipmentInfo.getEquipmentNum())) {
							dismissDialog();
							sweepWindow = new SelectPopupWindow(ToolsActivity.this, popSdpOnClick);
							//popwindow出现在父类的底部
							sweepWindow.showAtLocation(bottomlayout, Gravity.BOTTOM | Gravity.CENTER, 0, 0);
						} else {
							toSdp();
						}

					default:
						break;
				}
			}
		}

	};

	/**
	 * Receives SDPApi progress codes. 3001 and 3002 show only the two fixed tools. 2004 and 2005
	 * append the businesses of every category returned by api.getBusinesses() after them.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int whatVal = msg.what;
			Log.e(TAG, "whatVal:" + whatVal);
			switch (whatVal) {
				case 3001:
				case 3002:
					dismissDialog();
					fixToolInit();
					GridViewAdapter adapter = new GridViewAdapter(mContext, gridViewItems);
					mGridView.setAdapter(adapter);
					break;
				case 2004:
					dismissDialog();

					List<CategoryItem> list = api.getBusinesses();
					int size = list.size();
					Log.e(TAG, "size:" + size);
					// fixToolInit replaces gridViewItems with the two fixed entries, so business
					// items always start at position 2. That matches the position checks in
					// onItemClick and the adapter.
					fixToolInit();
					for (int i = 0; i < size; i++) {
						gridViewItems.addAll(list.get(i).getBusinessList());
					}

					Log.e(TAG, "mGridViewItems.size():" + gridViewItems.size());

					GridViewAdapter adapterFail = new GridViewAdapter(mContext, gridViewItems);
					mGridView.setAdapter(adapterFail);
					break;
				case 2005:
					dismissDialog();
					List<CategoryItem> lists = api.getBusinesses();
					int sizes = lists.size();
					Log.e(TAG, "size:" + sizes);
					fixToolInit();
					for (int i = 0; i < sizes; i++) {
						gridViewItems.addAll(lists.get(i).getBusinessList());
					}
					Log.e(TAG, "mGridViewItems.size():" + gridViewItems.size());

					GridViewAdapter adapterLocalFail = new GridViewAdapter(mContext, gridViewItems);
					mGridView.setAdapter(adapterLocalFail);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Configures SDPApi for the upaydata business list, with icons cached under qdcache on
	 * external storage; GridViewAdapter reads icons from that folder. Results come back through
	 * handler.
	 */
	private void request() {
		SdpBuilder sdpBuilder = new SdpBuilder().setBusinessName("upaydata").setIconCacheName("qdcache").setIsOffline(false)
				.setIsSdcardCache(true).setSP(AppData.SP + "").setCity("420100").setMerchantID("")
				.setBusinessBaseUrl(AppData.sdpOnLine).setCheckVerBaseUrl(AppData.sdpOnLine);

		api = new SDPApi(this, sdpBuilder, handler);

		try {
			api.startProcess();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Builds a fresh list holding the balance entry at index 0 and the practice entry at index 1.
	 * Callers append to the returned field.
	 */
	private void fixToolInit() {
		gridViewItems = new ArrayList<BusinessItem>();
		List<BusinessItem> objects = new ArrayList<BusinessItem>();
		BusinessItem bi1 = new BusinessItem();
		bi1.setIcon("balance_query_top_drawable");
		bi1.setName("余额查询");

		BusinessItem bi2 = new BusinessItem();
		bi2.setIcon("practice_tool");
		bi2.setName("刷卡练习");

		objects.add(bi1);
		objects.add(bi2);
		gridViewItems = objects;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Positions 0 and 1 are the fixed tools. Any other position is a business cell, whose new
		// badge is hidden and whose item is saved in businessesInfo before the device query.
		if(position == 0){
			getLastEquipmentInfo(TOOLS_BALANCE);
		} else if(position == 1){
			getLastEquipmentInfo(TOOLS_PRACTICE);
		} else if (position == 6) {
			view.findViewById(R.id.new_app).setVisibility(View.GONE);
			businessesInfo = (BusinessItem) parent.getAdapter().getItem(position);
			getLastEquipmentInfo(TOOLS_HISTORY);
		} else {
			view.findViewById(R.id.new_app).setVisibility(View.GONE);
			businessesInfo = (BusinessItem) parent.getAdapter().getItem(position);
			getLastEquipmentInfo(TOOLS_SDP);
		}

	}

	/**
	 * Returns false only for cable devices when AppData.hasDevice is false, after dismissing the
	 * dialog and showing a toast. For Bluetooth it turns the adapter on if it is off and still
	 * returns true; other modes pass through.
	 */
	private boolean checkConnectMode(EquipmentInfo equipmentInfo) {

		boolean canNext = true;
		if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {
			if (!AppData.hasDevice) {
				dismissDialog();
				showToast(R.string.equipment_unconnected);
				canNext = false;
			}
		} else if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {

			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			}
		}
		return canNext;
	}

	/**
	 * Positive button downloads the new APK as temp.apk, provided SoftwareUtils reports an SD
	 * card. Negative button launches the already-installed app with the prepared intent, showing a
	 * toast if the launch throws.
	 */
	private void showUpdateConfirmDialog(final String downloadUrl, final Intent intent) {
		BaseDialog.ButtonClickListener li = new BaseDialog.ButtonClickListener() {

			public void onButtonClick(int button, View v) {
				if (button == BaseDialog.BUTTON_POSITIVE) {
					if (!SoftwareUtils.hasSDCard(mContext)) {
						showToast(R.string.no_sdcard_found);
					} else {
						showDowloadingDialog(downloadUrl, "temp.apk");
					}
				} else if (BaseDialog.BUTTON_NEGATIVE == button) {
					try {
						startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
						showToast(R.string.app_developing);
					}
				}
			}
		};

		DialogUtils.createDialog(mContext).setMessage(R.string.soft_has_newversion)
				.setPositiveButton(li).setNegativeButton(li).setCancelable(false).show();
	}

	/**
	 * On finish it installs the file only when the code equals DownloadThread.DOWNLOAD_OK,
	 * otherwise it shows a failure toast. Cancel just closes the dialog.
	 */
	private void showDowloadingDialog(final String downloadUrl, final String fileName) {
		final UpdateDialogUtils dialog = new UpdateDialogUtils(mContext);
		dialog.setMessage(R.string.soft_downloading);
		dialog.setUrl(downloadUrl, fileName);
		dialog.setStateListener(new UpdateDialogUtils.StateListener() {
			@Override
			public void onFinish(int code) {
				dialog.dismiss();
				if (DownloadThread.DOWNLOAD_OK == code) {
					SoftwareUtils.startInstall(mContext, fileName);
				} else {
					showToast(R.string.soft_download_failed);
				}
			}
		});
		dialog.setCancelable(false);
		dialog.setNegativeButton(R.string.app_cancel, new BaseDialog.ButtonClickListener() {
			public void onButtonClick(int button, View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Sets mode type "0" and sweep type 1 on waybillInfo before handing it and equipmentInfo to
	 * CheckEquipmentActivity.
	 */
	private void toBalance() {

		waybillInfo.setModeType("0");
		waybillInfo.setSweepType(1);

		Intent intent = new Intent(mContext, CheckEquipmentActivity.class);
		intent.putExtra("WAYBILL_INFO", waybillInfo);
		intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
		startActivity(intent);
	}

	private void toPractice() {
		AppUtils.setLaunched(mContext, HAS_PRACTICE_FLAG);

		Intent intent = new Intent(mContext, PracticeStartActivity.class);
		intent.putExtra("EQUIPMENT_INFO", equipmentInfo);

		startActivity(intent);
	}

	/**
	 * A class name starting with "." is expanded with the business package, so package "p.q" and
	 * ".Main" give "p.q.Main". This happens before the package may be replaced by this app's own
	 * package, so the expanded class name keeps the business package.
	 */
	private void toSdp() {

		String packageName = businessesInfo.getPackageName();
		String className = businessesInfo.getClassName();
		Intent intent = new Intent();
		if (className.startsWith(".")) {
			className = packageName + className;
		}
		String appPackageName = getPackageName();

		if (!TextUtils.isEmpty(packageName) && packageName.startsWith(appPackageName)) {
			packageName = appPackageName;
		}

		intent.setClassName(packageName, className);
		// Ids, phone and user id are sent under both lower-case and upper-case keys.
		intent.putExtra("appId", businessesInfo.getBusinessId());
		intent.putExtra("APP_ID", businessesInfo.getBusinessId());
		intent.putExtra("phone", waybillInfo.getMobile());
		intent.putExtra("PHONE", waybillInfo.getMobile());
		intent.putExtra("userid", waybillInfo.getUserId());
		intent.putExtra("USER_ID", waybillInfo.getUserId());

		intent.putExtra("PKGNAME", appPackageName);
		intent.putExtra("PAYNAME", "com.cylalix.qd.plugin_jlsb.home.tools.PayConfirmActivity");
		intent.putExtra("THEME_SELECT", "_blue");

		intent.putExtra("root_appId", ((AppConfig) this.getApplication()).getAppId());
		// Shared through static AppUtils fields as well as the intent extras.
		AppUtils.waybillInfo = waybillInfo;
		AppUtils.equipmentInfo = equipmentInfo;

		Log.e(TAG, businessesInfo.getBusinessId());
		Log.e(TAG, waybillInfo.getMobile());
		Log.e(TAG, waybillInfo.getUserId());

		// If the package is installed and the business's version is newer, the user is asked to
		// update. If it is installed and current, it is launched. If it is missing, it is
		// downloaded when an SD card is present.
		if (InstallUtils.isApkInstalled(mContext, packageName)) {
			if (SoftwareUtils.hasNewVersion(mContext, packageName, Integer.parseInt(businessesInfo.getVersion()))) {
				showUpdateConfirmDialog(businessesInfo.getDownUrl(), intent);
			} else {
				try {
					startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
					showToast(R.string.app_developing);
				}
			}

		} else {
			if (SoftwareUtils.hasSDCard(mContext)) {
				showDowloadingDialog(businessesInfo.getDownUrl(), "temp.apk");
			} else {
				showToast(R.string.no_sdcard_found);
			}
		}

	}

	/**
	 * Binds each BusinessItem into home_life_service_item. Positions 0 and 1 use drawables found
	 * by name; every other position uses a cached icon file and a new badge.
	 */
	private class GridViewAdapter extends ArrayAdapter<BusinessItem> {

		private Context mContext;

		private List<BusinessItem> mGridViewItems; // 网格项的列表

		public GridViewAdapter(Context mContext, List<BusinessItem> objects) {
			super(mContext, 0, objects);
			this.mContext = mContext;

			mGridViewItems = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(R.layout.home_life_service_item, null);

			}
			try {

				TextView textTv = (TextView) convertView.findViewById(R.id.text);
				ImageView iconTv = (ImageView) convertView.findViewById(R.id.icon);

				textTv.setText(mGridViewItems.get(position).getName());

				if (position == 0 || position == 1) {
					String iconName = mGridViewItems.get(position).getIcon();

					Resources resources = mContext.getResources();

					// getIdentifier returns 0 when no drawable has that name, so the icon is then
					// left unchanged.
					int indentify = resources.getIdentifier(mContext.getPackageName() + ":drawable/" + iconName, null,
							null);

					if (indentify > 0) {

						iconTv.setImageResource(indentify);

					}
				} else {
					// The badge is only ever set visible here; onItemClick hides it on tap.
					if (!AppUtils.hasLaunched(mContext, mGridViewItems.get(position).getBusinessId())) {
						convertView.findViewById(R.id.new_app).setVisibility(View.VISIBLE);
					}

					String fileName = AppUtils.getFileName(mGridViewItems.get(position).getIcon());
					Log.e(TAG, "fileName:" + "/mnt/sdcard/qdcache/" + fileName);
					new File("/mnt/sdcard/qdcache/" + fileName);

					// Reads the icon from the qdcache folder that request configured as SDPApi's
					// icon cache, using the file name AppUtils derives from the icon string.
					Bitmap bmp = imageManage.readFileBitMap("/mnt/sdcard/qdcache/" + fileName);

					iconTv.setImageBitmap(bmp);
				}

			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "GridViewAdapter error");

			}

			return convertView;
		}

	}
//添加刷money的popupwindow
	private  View.OnClickListener popBalanceOnClick = new View.OnClickListener(){

		// Dismisses the popup, records whether pop_ic was picked, and always continues to the
		// balance screen.
		public void onClick(View v) {
			sweepWindow.dismiss();
			switch (v.getId()) {
				case R.id.pop_ic:

					waybillInfo.isICCard=true;

					break;
				case R.id.pop_ct:
					waybillInfo.isICCard=false;
					break;
				default:
					break;

			}
			toBalance();
		}


	};
	private  View.OnClickListener popSdpOnClick = new View.OnClickListener(){

		// Only pop_ct leads to toSdp. pop_ic sets isICCard and shows an unsupported toast without
		// launching.
		public void onClick(View v) {
			sweepWindow.dismiss();
			switch (v.getId()) {
				case R.id.pop_ic:

					waybillInfo.isICCard=true;
					showToast("该设备插卡暂不支持此功能");
					break;
				case R.id.pop_ct:
					waybillInfo.isICCard=false;
					toSdp();
					break;
				default:
					break;

			}
		}


	};

	@Override
	public void onClick(View v) {

	}

	/**
	 * Delivers the message on the handler's own thread through its queue, so the receiver runs
	 * after the current callback returns.
	 */
	private void sendHandler(Handler handler, HashMap<String, String> obj, int what) {
		Message msg = handler.obtainMessage();
		msg.what = what;
		msg.obj = obj;
		handler.sendMessage(msg);
	}
}
