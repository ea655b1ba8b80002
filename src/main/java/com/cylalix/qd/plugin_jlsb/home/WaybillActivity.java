/*
 * Implements a payment-amount keypad screen that starts a card-swipe order. Keypad taps build a
 * string of up to nine digits read as cents, and each tap redraws it as a yuan amount. The swipe
 * button checks the amount, battery level and network, then queries the account's last-used
 * device. It then checks that device's connection and, for some device types, asks for a card
 * type. Finally it creates an order and opens the device-check screen with the waybill, device and
 * amount. The waybill from the launching intent, plus the fields set along this chain, carry state
 * from one asynchronous callback to the next.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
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
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.BankInfoActivity;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.CheckResultActivity;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.IdentityInfoActivity;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.ServiceAgreementActivity;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.TakePictureActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WaybillActivity extends BaseActivity implements OnClickListener {

	private final static String TAG = "WaybillActivity";

	/**
	 * Gives each keypad tap a 70 ms buzz; the swipe button does not vibrate.
	 */
	private Vibrator vibrator;

	/**
	 * Comes from the WAYBILL_INFO extra of the launching intent. It is forwarded to every screen
	 * started from here, and its order fields are filled in once an order is created.
	 */
	private WayBillInfo waybillInfo;

	/**
	 * Holds the typed digits as cents, capped at nine characters, so the largest amount is
	 * 9999999.99. It is emptied on resume, on clear, and whenever its value reads as zero.
	 */
	private StringBuilder sb = new StringBuilder();

	/**
	 * Handle of the most recent posted request, so that Back can cancel it.
	 */
	private LoadControler loadControler;

	/**
	 * Set from the last-used-device reply before an order is created, and passed on with the
	 * order.
	 */
	private EquipmentInfo equipmentInfo;

	private Button sweepCardBtn;

	private SelectPopupWindow sweepWindow;

	private TextView amount;

	/**
	 * The twelve keypad cells, in the order 1 to 9, clear, 0, back. The activity itself handles
	 * clicks on all of them.
	 */
	private static final int[] imageIds = { R.id.input_one_layout, R.id.input_two_layout, R.id.input_three_layout, R.id.input_four_layout, R.id.input_five_layout, R.id.input_six_layout, R.id.input_seven_layout, R.id.input_eight_layout, R.id.input_nine_layout,
			R.id.input_clear_layout, R.id.input_zero_layout, R.id.input_back_layout };

	/**
	 * Raw "level" extra from the battery broadcast. It stays 0 until the first broadcast arrives.
	 */
	private int level;

	private Context mContext;

	/**
	 * Amount text without its first displayed character. It is set when the swipe button is
	 * pressed and read later by submitOrder and parseSubmitResult, so it must be set before an
	 * order request is posted.
	 */
	private String moneyStr;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
		// battery state to the receiver at once.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		initView();
	}

	private void initView() {
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		setContentView(R.layout.waybill);
		amount = (TextView) findViewById(R.id.waybill_amount);
		sweepCardBtn = (Button) findViewById(R.id.start_swipecard_button);
		sweepCardBtn.setOnClickListener(this);
		amount.setText(getResources().getString(R.string.amount_zero));

		for (int i = 0; i < imageIds.length; i++) {
			findViewById(imageIds[i]).setOnClickListener(this);
		}
		// 资料完善：进入待完成的一步
		findViewById(R.id.info_complete_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toInfoComplete();
			}
		});
	}

	/**
	 * 按AppConfig.infoCompleteStep进入资料完善的当前步骤：91 身份信息，92 银行卡信息，93 拍照，94~98 审核结果，
	 * 其余（未开始）从服务协议开始
	 */
	private void toInfoComplete() {
		int step = AppConfig.infoCompleteStep;
		Intent intent = new Intent();
		intent.putExtra("WAYBILL_INFO", waybillInfo);
		if (step == 91) {
			intent.setClass(mContext, IdentityInfoActivity.class);
		} else if (step == 92) {
			intent.setClass(mContext, BankInfoActivity.class);
		} else if (step == 93) {
			intent.setClass(mContext, TakePictureActivity.class);
			intent.putExtra("flag", TakePictureActivity.FLAG_NORMAL);
		} else if (step >= 94 && step <= 98) {
			intent.setClass(mContext, CheckResultActivity.class);
		} else {
			intent.setClass(mContext, ServiceAgreementActivity.class);
			intent.putExtra("which", ServiceAgreementActivity.SERVICE_AGREEMENT);
		}
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each return to this screen starts from an empty amount and clears the card-type choice
		// made for the last order.
		sb.delete(0, sb.length());
		amount.setText(getResources().getString(R.string.amount_zero));
		waybillInfo.isICCard = false;
		// 资料已完善（90）时不再显示资料完善提示
		findViewById(R.id.need_complete_info_rel).setVisibility(
				AppConfig.infoCompleteStep == 90 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onClick(View v) {
		// Stays -1 for clear, zero, back and the swipe button, so the shared append below only
		// runs for keys 1 to 9.
		int num = -1;
		if (v.getId() != R.id.start_swipecard_button) {
			// 基本的字符按钮震动
			vibrator.vibrate(70);
		}
		switch (v.getId()) {

		case R.id.input_one_layout:
			num = 1;
			break;
		case R.id.input_two_layout:
			num = 2;
			break;
		case R.id.input_three_layout:
			num = 3;
			break;
		case R.id.input_four_layout:
			num = 4;
			break;
		case R.id.input_five_layout:
			num = 5;
			break;
		case R.id.input_six_layout:
			num = 6;
			break;
		case R.id.input_seven_layout:
			num = 7;
			break;
		case R.id.input_eight_layout:
			num = 8;
			break;
		case R.id.input_nine_layout:
			num = 9;
			break;
		case R.id.input_clear_layout:
			sb.delete(0, sb.length());
			amount.setText(getResources().getString(R.string.amount_zero));
			break;
		case R.id.input_zero_layout:
			// Zero has its own append, with the same nine-digit cap as the other digits.
			if (sb.length() < 9) {
				sb.append(0);
			}
			break;
		case R.id.input_back_layout:
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			break;
		case R.id.start_swipecard_button:
			startSweepCardOptions();
			break;
		}
		if (num != -1) {
			if (sb.length() < 9) {
				sb.append(num + "");
			}

		}

		if (v.getId() != R.id.start_swipecard_button) {
			Log.d(TAG, sb.toString());
			if (sb.length() > 0) {
				// Reads the digits as cents. For example, keys 1, 2, 5 give "125", so val is 1.25
				// and the label shows ￥1.25.
				double val = Double.parseDouble(sb.toString()) / 100;
				// A value of zero, such as a first key of 0, clears the buffer. This keeps leading
				// zeros from building up before a non-zero digit.
				if (val == 0) {
					sb.delete(0, sb.length());
					amount.setText(getResources().getString(R.string.amount_zero));
					return;
				}
				String disp = format(val + "");
				amount.setText("￥" + disp);
			} else {
				amount.setText(getResources().getString(R.string.amount_zero));
			}
		}
	}

	private void startSweepCardOptions() {
		// The amount label is read back instead of sb, and substring(1) drops its first character,
		// which is the ￥ sign when an amount has been typed.
		moneyStr = amount.getText().toString();
		moneyStr = moneyStr.substring(1);
		Log.e(TAG, "moneyStr = " + moneyStr);
		if ("".equals(moneyStr)) {
			showToast(R.string.amount_empty);
			return;
		}
		if (moneyStr.length() == 1 && moneyStr.equals(".")) {
			showToast(R.string.amount_cross);
			return;
		}

		if (Float.parseFloat(moneyStr) == 0) {
			showToast(R.string.amount_cannot_zero);
			return;
		}
		// isEmpty returns true when the value is at least 0.01, so this toast fires when the
		// toDigitNumber result is below 0.01.
		if (!isEmpty(AppUtils.toDigitNumber(moneyStr))) {
			showToast(R.string.amount_cross);
			return;
		}
		// Refuses to swipe at a battery level of 5 or below, including the starting 0 before any
		// battery broadcast.
		if (level <= 5) {
			showToast(R.string.electricity_low);
			return;
		}

		if (!CommonUtils.hasNetwork(WaybillActivity.this)) {
			DialogUtils.createDialog(this).setMessage(R.string.network_unreachable).setPositiveButton(R.string.app_set_network, netWorkListener).setNegativeButton(R.string.app_cancel, netWorkListener).setCancelable(false).show();
			return;
		}
		// The loading dialog opened here stays up through the device query and, for most device
		// types, through the order request, whose listener dismisses it.
		getLastEquipmentInfo();

	}

	private String amountParse(String data) {
		// Converts the yuan text to fen using AppUtils. Empty input gives an empty string instead
		// of a converted value.
		return !TextUtils.isEmpty(data) ? AppUtils.yuanToFen(data) : "";
	}

	/**
	 * Returns false when the parsed amount is below 0.01 and true otherwise. For example, "0.005"
	 * gives false and "0.01" gives true.
	 */
	private boolean isEmpty(String amount) {
		if (Float.parseFloat(amount) < Float.parseFloat("0.01")) {
			return false;
		}
		return true;
	}

	private void getLastEquipmentInfo() {
		showDialog(getResources().getString(R.string.data_loading));
		try {
			getLastEquipmentInfoReguest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void getLastEquipmentInfoReguest() throws JSONException {
		JSONObject data = new JSONObject();
		// The device lookup is keyed only by the waybill's mobile number.
		data.put("ACOUNT_CODE", waybillInfo.getMobile());

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result:" + result.toString());
					// On success the loading dialog is left open, because parseLastEquipment or
					// the order request closes it later.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseLastEquipment(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						dismissDialog();
						showToast(getResources().getString(R.string.network_error));
					} else if (code == OnRequestListener.STATUS_OK && result.optString("ACTION_RETURN_CODE").equals("140016")) {
						dismissDialog();
						showToast(getResources().getString(R.string.submit_equipemnt_set));
						Intent last = new Intent(mContext, EquipmentSelectActivity.class);
						last.putExtra("WAYBILL_INFO", waybillInfo);
						startActivity(last);
					} else {
						dismissDialog();
						showToast("系统繁忙，请稍后重试(" + result.optString("ACTION_RETURN_CODE") + ")");
					}
				}
			}
		};
		Log.e(TAG, "data:" + data.toString());
		JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_QUERY", data, this, ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	private void parseLastEquipment(JSONObject result) {

		String deviceId = null;
		String connectMode = null;
		String blueMac = null;
		// ACTION_INFO is decoded first when AppConfig.ENCR is on, then parsed as JSON.
		String data = result.optString("ACTION_INFO");

		if (data != null) {
			try {
				data = AppConfig.ENCR ? SafeUtil.DecodeDataToText(data) : data;
				JSONObject object = new JSONObject(data);

				deviceId = object.optString("DEVICE_TYPE_ID");

				connectMode = object.optString("CONNECT_TYPE");

				// The Bluetooth MAC is read only for connect type 1, so for other types blueMac
				// stays null.
				if ((1 == Integer.parseInt(connectMode)))
					blueMac = object.optString("BLUETOOTH_MAC");

			} catch (Exception e) {
				e.printStackTrace();
			}
			equipmentInfo = EquipmentUtils.getEuipmentInfo(mContext, deviceId, connectMode, "", blueMac);
			Log.d(TAG, "equipmentInfo: " + equipmentInfo);

			// When the connection check fails, it has already closed the dialog and shown a toast,
			// so nothing more happens here.
			if (checkConnectMode(equipmentInfo)) {
				// 设备类型 3 和 5 需先选择卡类型
				if (EquipmentInfo.EQUI_ITRON != Integer.parseInt(equipmentInfo.getEquipmentNum()) && EquipmentInfo.EQUI_YITIJI != Integer.parseInt(equipmentInfo.getEquipmentNum())) {
					submitOrder();
				} else {
					dismissDialog();
					sweepWindow = new SelectPopupWindow(this, popOnClick);
					sweepWindow.showAtLocation(sweepCardBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				}
			}
		}
	}

	/**
	 * Cable devices (mode 0) pass only when AppData.hasDevice is set. Bluetooth devices turn the
	 * adapter on if it is off and pass without waiting for it to be ready. Any other mode passes
	 * unchecked.
	 */
	private boolean checkConnectMode(EquipmentInfo equipmentInfo) {
		// 连接方式 0：需已连接设备；1：蓝牙，未开启时打开蓝牙
		if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {
			if (!AppData.hasDevice) {
				dismissDialog();
				showToast(R.string.equipment_unconnected);
				return false;
			}
		} else if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
		}

		return true;
	}

	BaseDialog.ButtonClickListener netWorkListener = new BaseDialog.ButtonClickListener() {

		@Override
		public void onButtonClick(int which, View v) {
			// The positive button opens the system settings screen. Any other button just
			// dismisses the dialog.
			if (which == BaseDialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);

			} else {
				dismissDialog();
			}

		}
	};

	private OnClickListener popOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Any tap closes the popup. Only the IC option sets isICCard; the other buttons leave
			// it false, as onResume set it.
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

			// The loading dialog was closed before the popup was shown, so it is reopened to cover
			// the order request.
			showDialog();
			submitOrder();

		}
	};

	private void submitOrder() {
		try {
			// The order is sent in fen, from the moneyStr saved when the swipe button was pressed.
			querySubmitReguest(amountParse(moneyStr));
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	private void querySubmitReguest(String amount) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("ACOUNT_NAME", waybillInfo.getAcountName());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("TAMOUNT", amount);

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					// The dialog is dismissed before the result is checked, so every outcome
					// closes it.
					dismissDialog();
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						showToast(getResources().getString(R.string.network_error));
					} else {
						showToast(getResources().getString(R.string.submit_error));
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("ORDER_CREATE", data, this, ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		// Overwrites the handle of the device query, so Back now cancels the order request.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	private void parseSubmitResult(JSONObject result) {

		String data = result.optString("ACTION_INFO");

		if (data != null) {
			try {
				data = AppConfig.ENCR ? SafeUtil.DecodeDataToText(data) : data;
				JSONObject object = new JSONObject(data);
				// Stores the server's order identifiers on the waybill and fixes mode type "0" and
				// sweep type 0 before the device-check screen is opened.
				waybillInfo.setOrderId(object.optString("ORDER_ID"));
				waybillInfo.setPayOrderId(object.optString("PAY_ORDER_ID"));
				waybillInfo.setMerchantCode(object.optString("MERCHANT_CODE"));
				waybillInfo.setModeType("0");
				waybillInfo.setSweepType(0);
				Intent last = new Intent(mContext, CheckEquipmentActivity.class);
				last.putExtra("WAYBILL_INFO", waybillInfo);
				last.putExtra("EQUIPMENT_INFO", equipmentInfo);
				// TOTAL_AMOUNT is the yuan text as displayed, not the fen value sent to the
				// server.
				last.putExtra("TOTAL_AMOUNT", moneyStr);
				startActivity(last);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Formats with the fixed pattern "0.00" under the China locale, without grouping. For example,
	 * "0.5" becomes "0.50" and "1234567.8" becomes "1234567.80".
	 */
	public static String format(String str) {
		DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.CHINA);
		df.applyPattern("0.00");
		String a = df.format(Double.parseDouble(str));
		return a;
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Only the latest level is kept, and it is read when the swipe button is pressed.
			level = intent.getIntExtra("level", 0);
			com.cylalix.qd.plugin_jlsb.common.Log.d(TAG, level + "%");
		}
	};

	@Override
	public void onBackPressed() {
		// Cancels whichever request was posted last before leaving, so its listener does not act
		// on a closed screen.
		if (loadControler != null)
			loadControler.cancel();
		super.onBackPressed();
	}
}
