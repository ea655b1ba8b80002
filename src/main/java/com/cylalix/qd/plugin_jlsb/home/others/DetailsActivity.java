/*
 * Shows the details of a finished payment taken from the intent, and lets the user print a receipt
 * or open the signing screen before leaving. initView reads the extras and hides buttons according
 * to the print flag, and initData fills the fields and creates the Bluetooth service. Print type
 * "2" runs IntegrationPrintTask on a background thread, which reports to handlerPrint. Other print
 * types go through startConnect, which connects a paired printer through BlueToothService; the
 * service's callbacks arrive on mhandler. The static AppData.printOk and uploadOk flags decide
 * whether leaving asks for confirmation, and confirming clears them and closes every tracked
 * activity.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.bluedemo.BlueToothService;
import com.newland.me.ConnUtils;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ExitAppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.PrintUtils;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.cylalix.qd.plugin_jlsb.home.sign.SignActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements OnClickListener itself, so a single onClick handles every button by comparing the
 * clicked view with the stored view fields.
 */
public class DetailsActivity extends BaseActivity implements View.OnClickListener {
	private final static String TAG = "DetailsActivity";
	private Context mContext;
	private WayBillInfo waybillInfo;
	/**
	 * Never null once initView has run: it falls back to AppUtils.equipmentInfo, then to a new
	 * object whose equipment number and connection mode are "0", so the later parseInt calls get a
	 * number.
	 */
	private EquipmentInfo equipmentInfo;
	
	private TextView snId, merchantId, merchantName, cardNo, certificateNo,
			date, time, amount, remark, mobile, operaterName, receive,
			orderId;
	private View lineLayout;
	private RelativeLayout snLayout, cardNoLayout, mobileLayout,
            remarkLayout;
	private LinearLayout bottomLayout;
	private Button conPrint, sign;
	private LinearLayout interval;
	/**
	 * Toast text shown when the user tries to leave before anything is printed or uploaded;
	 * initView replaces it with the sign-only or print-only text depending on the print flag.
	 */
	private int dialogMsg = R.string.complete;
	private LinearLayout right_ok_layout;
	/**
	 * 蓝牙服务
	 */
	private BlueToothService mBTService = null;
	// 已配对的蓝牙设备的名称
	private List<Map<String, String>> mPairedDevicesName = null;
	/**
	 * Same singleton that IntegrationPrintTask passes to EquipmentUtils.initBuletooth before
	 * calling connect on it.
	 */
	private DeviceController controller = DeviceControllerImpl.getInstance();
	private LoadControler loadControler;
	/**
	 * Assigned inside IntegrationPrintTask on the integrated-device path; handlerPrint reuses it
	 * when stopping or resetting the card reader.
	 */
	private CommandService command;
	
	/**
	 * Receives BlueToothService callbacks, because initData builds the service with this handler.
	 * Every message first dismisses the progress dialog, and only what 1 is acted on, branching on
	 * arg1.
	 */
	public Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Log.d(TAG, "mhandler");
			dismissDialog();
			String msgStrOne = "";
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 2:
					showToast("正在连接打印机..");
					break;

				// Builds the failure prompt with black text on characters 0 to 13 and a 22-pixel
				// size from 14 to the end; confirming retries startConnect.
				case 5:
					msgStrOne = getResources().getString(
							R.string.blue_connetction_failed);
					SpannableString spanString = new SpannableString(msgStrOne);
					ForegroundColorSpan spanColor = new ForegroundColorSpan(
							Color.BLACK);
					spanString.setSpan(spanColor, 0, 14,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(22);
					spanString.setSpan(spanSize, 14, spanString.length(),
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					DialogUtils.createDialog(mContext)
							.setMessage(spanString)
							.setPositiveButton(R.string.app_confirm,
									blueConnetctionFailedListener)
							.setNegativeButton(R.string.app_cancel,
									blueConnetctionFailedListener)
							.setCancelable(false).show();
					break;
				// Prints as soon as the connection callback arrives, using the thermal layout for
				// print type "0" and the stylus layout for "1", then sets printOk so leaving asks
				// for confirmation.
				case 6:
					showToast("打印机连接成功,开始打印!");
					if ("0".equals(equipmentInfo.getPrintType())) {
						PrintUtils.printPaperThermal(mContext, waybillInfo,
								mBTService);
					} else if ("1".equals(equipmentInfo.getPrintType())) {
						PrintUtils.printPaperStylus(mContext, waybillInfo,
								mBTService);
					}
					AppData.printOk = true;
					break;
				}
				break;
			}
		}
	};
	/**
	 * The positive button opens the system Bluetooth settings with request code 0.
	 * onActivityResult also uses 0, but it only acts when a REMARK extra comes back.
	 */
	BaseDialog.ButtonClickListener blueListener = new BaseDialog.ButtonClickListener() {
		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_POSITIVE) {
				startActivityForResult(new Intent(
						android.provider.Settings.ACTION_BLUETOOTH_SETTINGS),
						0);
			} else {
				dismissDialog();
			}
		}
	};

	/**
	 * Retry path after a failed printer connection; cancel only closes the dialog.
	 */
	BaseDialog.ButtonClickListener blueConnetctionFailedListener = new BaseDialog.ButtonClickListener() {
		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_POSITIVE) {
				dismissDialog();
				startConnect();
			} else {
				dismissDialog();
			}
		}
	};
	
	/**
	 * Collects results from IntegrationPrintTask and deviceChangeListener: what 0 is success, 1 is
	 * a failure message in obj, and 2 is sent when the device is removed.
	 */
	public Handler handlerPrint = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			dismissDialog();
			switch (msg.what) {
			// On success the card swiper is stopped and printOk is set, which enables the
			// confirmation dialog on leaving.
			case 0:
				showToast((String) msg.obj);
				CardUtils.getInstance(mContext, command).stopCSwiper();
				AppData.printOk = true;
				break;
			case 1:
				showToast((String) msg.obj);
				break;
			// After resetting and stopping the reader, case 2 falls through to default, which does
			// nothing more.
			case 2:
				CardUtils.getInstance(mContext, command).reset();
				CardUtils.getInstance(mContext, command).stopCSwiper();
			default:
				break;
			}
		}
	};
	
	/**
	 * Passed to EquipmentUtils.initBuletooth; only what 0 is handled, by showing msg.obj as a
	 * toast.
	 */
	Handler initBlueHandlerDetails = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				showToast((String) msg.obj);
			}
		};
	};
	
	/**
	 * Registered by IntegrationPrintTask on the EQUI_YITIJI path and cleared in onDestroy. A
	 * removal while the print type is "2" posts what 2 so the reader is reset.
	 */
	private AppUtils.DeviceChangeListener deviceChangeListener = new AppUtils.DeviceChangeListener() {
		@Override
		public void onDeviceChanged(boolean hasDevice) {
			if (!hasDevice && "2".equals(equipmentInfo.getPrintType())) {
				Log.d(TAG, "一体机音频口被拔出");
				Message msg = handlerPrint.obtainMessage();
				msg.what = 2;
				handlerPrint.sendMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before any content view is set. initView must run
		// before initData, because initData reads the views and equipmentInfo that initView sets.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.details);
		// WAYBILL_INFO must be present; getPrintFlag is called on it directly below and again in
		// onClick and dispatchKeyEvent.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
				"WAYBILL_INFO");
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra(
				"EQUIPMENT_INFO");
		//上一界面没有传设备信息时，从AppUtils中取
		if (equipmentInfo == null) {
			equipmentInfo = AppUtils.equipmentInfo;
		}
		//二维码收款没有设备信息：无读卡器、无一体机打印（编号、连接方式为0）
		if (equipmentInfo == null) {
			equipmentInfo = new EquipmentInfo();
			equipmentInfo.setEquipmentNum("0");
			equipmentInfo.setConnectionMode("0");
		}
		setTitleBar();
		snId = (TextView) findViewById(R.id.sn_id);
		merchantId = (TextView) findViewById(R.id.merchant_id);
		merchantName = (TextView) findViewById(R.id.merchant_name);
		operaterName = (TextView) findViewById(R.id.operater_name);
		cardNo = (TextView) findViewById(R.id.card_id);
		receive = (TextView) findViewById(R.id.receive_special);
		certificateNo = (TextView) findViewById(R.id.certificate_no);
		date = (TextView) findViewById(R.id.date);
		time = (TextView) findViewById(R.id.time);
		amount = (TextView) findViewById(R.id.details_amount);
		remark = (TextView) findViewById(R.id.details_remark);
		orderId = (TextView) findViewById(R.id.details_order_id);
		mobile = (TextView) findViewById(R.id.details_mobile);
		conPrint = (Button) findViewById(R.id.print_mode_btn);
		sign = (Button) findViewById(R.id.sign_mode_btn);
		interval = (LinearLayout) findViewById(R.id.details_bottom_interval);
		bottomLayout = (LinearLayout) findViewById(R.id.details_bottom_layout);
		lineLayout = findViewById(R.id.details_line_layout);
		snLayout = (RelativeLayout) findViewById(R.id.details_sn_layout);
		cardNoLayout = (RelativeLayout) findViewById(R.id.details_card_no_layout);
		mobileLayout = (RelativeLayout) findViewById(R.id.details_mobile_layout);
		remarkLayout = (RelativeLayout) findViewById(R.id.details_remark_layout);
		amount.getPaint().setFakeBoldText(true);
		conPrint.setOnClickListener(DetailsActivity.this);
		sign.setOnClickListener(DetailsActivity.this);
		remarkLayout.setOnClickListener(DetailsActivity.this);
		// Print flag "1" leaves only signing, "2" leaves only printing, and "3" hides both. Any
		// other value keeps both buttons and the default message.
		if (waybillInfo.getPrintFlag().equals("1")) {
			// 只能签名
			interval.setVisibility(View.GONE);
			conPrint.setVisibility(View.GONE);
			dialogMsg = R.string.complete_sign;
		} else if (waybillInfo.getPrintFlag().equals("2")) {
			// 只能打印
			interval.setVisibility(View.GONE);
			sign.setVisibility(View.GONE);
			dialogMsg = R.string.complete_print;
		} else if (waybillInfo.getPrintFlag().equals("3")) {
			// 签名和打印都隐藏
			bottomLayout.setVisibility(View.GONE);
		}
	}

	private void initData() {
		// Mode type "1" hides the SN and card rows and shows a mobile-number row instead.
		if ("1".equals(waybillInfo.getModeType())) {
			setTransType();
		}
		// 这些交易类型不显示备注
		if (waybillInfo.getSweepType() == 5 || waybillInfo.getSweepType() == 4
				|| waybillInfo.getSweepType() == 6
				|| waybillInfo.getSweepType() == 7) {
			findViewById(R.id.details_remark_view).setVisibility(View.GONE);
		}
		//这些交易类型不显示商户编号 流水号
		if (waybillInfo.getSweepType() == 5 || waybillInfo.getSweepType() == 6 || waybillInfo.getSweepType() == 7) {
			findViewById(R.id.details_order_id_layout).setVisibility(View.GONE);
			findViewById(R.id.details_order_id_line).setVisibility(View.GONE);
			findViewById(R.id.details_merchant_id_layout).setVisibility(View.GONE);
			findViewById(R.id.details_merchant_id_line).setVisibility(View.GONE);
		}
		// For EQUI_SUPPERPAY the SN is copied into the PSAM field. parseInt throws if the
		// equipment number is not numeric.
		if (Integer.parseInt(equipmentInfo.getEquipmentNum()) == EquipmentInfo.EQUI_SUPPERPAY) {
			waybillInfo.setPsamNo(waybillInfo.getSN());
		} else {
			waybillInfo.setPsamNo(waybillInfo.getPsamNo());
		}
		snId.setText(waybillInfo.getPsamNo());
		// Shows the SN whenever the PSAM number is empty.
		if (!TextUtils.isEmpty(waybillInfo.getPsamNo())) {
			snId.setText(waybillInfo.getPsamNo());
		} else {
			snId.setText(waybillInfo.getSN());
		}

		orderId.setText(waybillInfo.getOrderId());
		// isMerId chooses the merchant id over the merchant code.
		if (!waybillInfo.isMerId) {
			merchantId.setText(waybillInfo.getMerchantCode());
		} else {
			merchantId.setText(waybillInfo.getMerchantId());
		}
		String merName;
		// The short merchant name is preferred, and the full name is used only when the short one
		// is empty.
		if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
			merName = waybillInfo.getMerchantName();
		} else {
			merName = waybillInfo.getMerchantShortName();
		}
		merchantName.setText(merName);
		// Sweep types 5, 6 and 7 replace the merchant name with a fixed text; type 5 also changes
		// the card-issuer label.
		if (waybillInfo.getSweepType() == 5 || waybillInfo.getSweepType() == 6
				|| waybillInfo.getSweepType() == 7) {
			merchantName.setText("示例科技");
			//类型5的文本不同。
			if (waybillInfo.getSweepType() == 5) {
				((TextView)findViewById(R.id.card_issuers)).setText("信用卡还款");
			}
		}
		operaterName.setText(waybillInfo.getAcountName());
		receive.setText(waybillInfo.getCollectBank());
		// The card number is shown masked through AppUtils.getBankNoWithStar.
		cardNo.setText(AppUtils.getBankNoWithStar(waybillInfo.getMainCardAcount()));
		certificateNo.setText(waybillInfo.getRecordId());
		date.setText(waybillInfo.getTransDate());
		time.setText(waybillInfo.getTransTime());
        amount.setText("RMB " + waybillInfo.getAmount());

		// Created for every equipment type, so startConnect always has a service; its callbacks go
		// to mhandler.
		mBTService = new BlueToothService(mContext, mhandler);
		// 蓝牙一体机处理
		if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {
			Log.e(TAG, "蓝牙一体机打印");
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter
					.getDefaultAdapter();
			if (!bluetoothAdapter.isEnabled()) {
				bluetoothAdapter.enable();
			}
		}
	}

	/**
	 * The left view is hidden, so the right OK layout, handled in onClick, is the on-screen way to
	 * finish.
	 */
	private void setTitleBar() {
		((TextView) findViewById(R.id.app_title_text)).setText("支付成功");
		((LinearLayout) findViewById(R.id.app_left_view)).setVisibility(View.GONE);
		right_ok_layout = (LinearLayout) findViewById(R.id.app_title_right_ok);
		right_ok_layout.setOnClickListener(this);
		Log.e("waybillInfo.getSweepType()=", waybillInfo.getSweepType()+"");
	}

	/**
	 * Used for mode type "1": swaps the SN and card rows for the mobile row and fills in the
	 * number.
	 */
	private void setTransType() {
		lineLayout.setVisibility(View.GONE);
		snLayout.setVisibility(View.GONE);
		cardNoLayout.setVisibility(View.GONE);
		mobileLayout.setVisibility(View.VISIBLE);
		mobile.setText(waybillInfo.getMobile());
	}

	@Override
	public void onClick(View v) {
		//电子签名 或打印完成手动点击
		if (v == right_ok_layout) {
			// Print flag "3" makes OK do nothing. Otherwise, if neither printing nor upload is
			// done, dialogMsg is shown; if either is done, a confirmation dialog opens.
			if (waybillInfo.getPrintFlag().equals("3")) {
			} else if (!AppData.uploadOk && !AppData.printOk) {
				showToast(dialogMsg);
			} else {
				DialogUtils
						.createDialog(this)
						.setMessage("请再次确认您的电子签名或打印票据是否完成！")
						.setPositiveButton(R.string.app_confirm,
								completeListener)
						.setNegativeButton(R.string.app_cancel,
								completeListener).setCancelable(false).show();
			}
		}
		if (v == conPrint) {
			// When a remark is forced, printing and signing are both blocked until the remark text
			// is non-blank.
			if (waybillInfo.isForcedRemark && TextUtils.isEmpty(remark.getText().toString().trim())) {
				showToast(R.string.remark_empty);
				return;
			}
			// Print type "2" uses the integrated printer in a background task; every other type
			// goes through a Bluetooth printer via startConnect.
			if ("2".equals(equipmentInfo.getPrintType())) {
				// These three equipment numbers are rejected for integrated printing before any
				// connection is tried.
				if (EquipmentInfo.EQUI_SUPPERPAY == Integer.parseInt(equipmentInfo.getEquipmentNum())
						|| EquipmentInfo.EQUI_ME30 == Integer.parseInt(equipmentInfo.getEquipmentNum())
						|| EquipmentInfo.EQUI_ITRON == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
					showToast("打印机类型不适配, 请联系客服");
					return;
				}
				// A cable connection additionally requires AppData.hasDevice to be true; Bluetooth
				// connections skip this check.
				if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {
					Log.e(TAG, "有线打印");
					if (!AppData.hasDevice) {
						dismissDialog();
						showToast(R.string.equipment_unconnected);
						return;
					}
				}
				integrationPrint();
			} else {
				startConnect();
			}
		}

		if (v == sign) {
			if (waybillInfo.isForcedRemark && TextUtils.isEmpty(remark.getText().toString().trim())) {
				showToast(R.string.remark_empty);
				return;
			}
			// The waybill is passed on to SignActivity; no result is awaited from it.
			Intent intent = new Intent(this, SignActivity.class);
			intent.putExtra("WAYBILL_INFO", waybillInfo);
			startActivity(intent);
		}

		if (v == remarkLayout) {
			// Opens the remark editor with request code 0 and fills it with the current remark;
			// the edited text returns through onActivityResult.
			Intent intent = new Intent(mContext, RemarkActivity.class);
			intent.putExtra("ORDER_ID", waybillInfo.getOrderId());
			intent.putExtra("REMARK", remark.getText().toString());
			startActivityForResult(intent, 0);
		}
	}

	
	/**
	 * Confirming clears both flags, so the next transaction starts with them false, then finishes
	 * this activity and every tracked one.
	 */
	BaseDialog.ButtonClickListener completeListener = new BaseDialog.ButtonClickListener() {
		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_POSITIVE) {
				AppData.uploadOk = false;
				AppData.printOk = false;
				finish();
				finishAll();
			} else {
				dismissDialog();
			}
		}
	};
	
	/**
	 * The progress dialog stays up until handlerPrint dismisses it, which happens on any message
	 * it receives.
	 */
	private void integrationPrint(){
		showDialog(getResources().getString(R.string.printing));
		new IntegrationPrintTask().execute();
	}
	
	/**
	 * Runs the blocking print off the main thread and posts the outcome to handlerPrint, so toasts
	 * and dialog changes happen on the main thread.
	 */
	private class IntegrationPrintTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			if(!isCancelled())
			{
				// The unplug listener is registered before printing so that a removal during the
				// print resets the reader; CardUtils.setPrint receives 2 and the formatted lines.
				if (EquipmentInfo.EQUI_YITIJI == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
					AppUtils.setDeviceChangeListener(deviceChangeListener);
					String[] data = PrintUtils.getPrintData(mContext, waybillInfo);
					command = new CommandService();
					if (CardUtils.getInstance(mContext, command).setPrint(2, data)) {
						sendHandler(handlerPrint, "打印完成", 0);
					} else {
						sendHandler(handlerPrint, "打印失败, 请重试", 1);
					}
				} else if (EquipmentInfo.EQUI_ME31 == Integer.parseInt(equipmentInfo
						.getEquipmentNum())) {
					// Sets up the Bluetooth link with the stored MAC address, connects, and then
					// fetches the printer module from the device manager.
					EquipmentUtils.initBuletooth(mContext, DeviceControllerImpl.getInstance(), equipmentInfo.getBuleboothMac(), initBlueHandlerDetails);
					try {
						controller.connect();
						
						Printer printer = (Printer) ConnUtils.getDeviceManager()
								.getDevice()
								.getStandardModule(ModuleType.COMMON_PRINTER);
						btPrint(printer);
						// Each log line compares the current status with one status constant;
						// compareTo returns 0 only on a match.
						Log.e(TAG, "OUTOF_PAPER: " + printer.getStatus().compareTo(PrinterStatus.OUTOF_PAPER));
						Log.e(TAG, "BUSY: " + printer.getStatus().compareTo(PrinterStatus.BUSY));
						Log.e(TAG, "FLASH_READWRITE_ERROR: " + printer.getStatus().compareTo(PrinterStatus.FLASH_READWRITE_ERROR));
						Log.e(TAG, "NORMAL: " + printer.getStatus().compareTo(PrinterStatus.NORMAL));
						Log.e(TAG, "HEAT_LIMITED: " + printer.getStatus().compareTo(PrinterStatus.HEAT_LIMITED));
						// A print that throws goes to the catch below; otherwise success is judged
						// by the printer status read after btPrint returns. Any status other than
						// NORMAL is reported as a paper problem.
						if ((printer.getStatus().compareTo(PrinterStatus.NORMAL) == 0)) {
							sendHandler(handlerPrint, "打印完成", 0);
						} else {
							sendHandler(handlerPrint, "打印失败, 请检查打印纸", 1);
						}
					} catch (Exception e) {
						e.printStackTrace();
						sendHandler(handlerPrint, "设备未连接, 请重试", 1);
					}
				}
			}
			return null;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0 && resultCode == 0 && data != null) {
			String dataStr = data.getStringExtra("REMARK");
			if (!TextUtils.isEmpty(dataStr)) {
				remark.setText(dataStr);
			}
		}
	}
	
	/**
	 * 连接已配对的蓝牙打印机，已连接时直接打印
	 */
	private void startConnect() {
		// When the Bluetooth service is not open, the user is offered the settings screen and no
		// connection is attempted.
		if (!mBTService.IsOpen()) {
			DialogUtils.createDialog(this).setMessage(R.string.blue_close)
					.setPositiveButton(R.string.app_set_network, blueListener)
					.setNegativeButton(R.string.app_cancel, blueListener)
					.setCancelable(false).show();
		} else {
			// If the service state is 3, printing starts at once; any other state starts a new
			// connection to a paired printer.
			if (mBTService.getState() != 3) {
				showDialog(getString(R.string.print_connecting));
				mPairedDevicesName = new ArrayList<Map<String, String>>();
				Map<String, String> data = new HashMap<String, String>();
				Set<BluetoothDevice> device = mBTService.GetBondedDevice();
				Log.d(TAG, "device count: " + device.size());
				if (device.size() > 0) {
					for (BluetoothDevice bt : device) {
						Log.d(TAG, "name: " + bt.getName());
						// Only three device names are accepted, and the first match in the bonded
						// set's iteration order wins.
						if ("QSprinter".equals(bt.getName())
								|| "MSP-100".equals(bt.getName())
								|| "POS58MB".equals(bt.getName())) {
							data.put("NAME", bt.getName());
							data.put("ADDRESS", bt.getAddress());
							mPairedDevicesName.add(data);
							break;
						}
					}
					Log.d(TAG, "list: " + mPairedDevicesName.toString());
					if (mPairedDevicesName.size() > 0) {
						// The connection runs asynchronously; mhandler later dismisses the dialog
						// and prints when arg1 is 6, or offers a retry when it is 5.
						mBTService.ConnectToDevice(mPairedDevicesName.get(0)
								.get("ADDRESS"));
					} else {
						dismissDialog();
						DialogUtils.createDialog(this).setMessage(R.string.blue_matche_empty)
								.setPositiveButton(R.string.app_set_network, blueListener)
								.setNegativeButton(R.string.app_cancel, blueListener)
								.setCancelable(false).show();
					}
				} else {
					dismissDialog();
					DialogUtils.createDialog(this).setMessage(R.string.blue_matche_empty)
							.setPositiveButton(R.string.app_set_network, blueListener)
							.setNegativeButton(R.string.app_cancel, blueListener)
							.setCancelable(false).show();
				}
			} else {
				if (mBTService.getState() == 3) {
					// With an existing connection the print runs here without waiting for a
					// callback; an unknown print type gets a toast that includes the type value.
					if ("0".equals(equipmentInfo.getPrintType())) {
						PrintUtils.printPaperThermal(mContext, waybillInfo,
								mBTService);
						showToast("开始打印!");
						AppData.printOk = true;
					} else if ("1".equals(equipmentInfo.getPrintType())) {
						PrintUtils.printPaperStylus(mContext, waybillInfo,
								mBTService);
						showToast("开始打印!");
						AppData.printOk = true;
					} else {
						showToast("打印机类型" +equipmentInfo.getPrintType()+"不适配, 请联系客服");
					}
				}
			}
		}
	}
	
	/**
	 * A null printer is skipped without printing; the caller then reads the printer status to
	 * judge the outcome.
	 */
	private void btPrint(Printer printer) {
		if (printer != null) {
			PrintUtils.printNewland(printer, waybillInfo, 10 * 1);
		}
	}
	
	/**
	 * A flag of -1 leaves what at its default of 0, and an empty string leaves obj null. For
	 * example, sendHandler(handlerPrint, text, 1) sends what 1 with the text as obj.
	 */
	private void sendHandler(Handler handler, String msgStr, int flag) {
		Message msg = handler.obtainMessage();
		if (flag != -1) {
			msg.what = flag;
		}
		if (!TextUtils.isEmpty(msgStr)) {
			msg.obj = msgStr;
		}
		handler.sendMessage(msg);
	}
	
	@Override
	public void onBackPressed() {
		if (loadControler != null) {
			loadControler.cancel();
		}
		super.onBackPressed();
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// 签名和打印都隐藏时 不弹框
			if (waybillInfo.getPrintFlag().equals("3")) {
				finish();
			} else if (!AppData.uploadOk && !AppData.printOk) {
				showToast(dialogMsg);
			} else {
				DialogUtils
						.createDialog(this)
						.setMessage("请再次确认您的电子签名或打印票据是否完成！")
						.setPositiveButton(R.string.app_confirm,
								completeListener)
						.setNegativeButton(R.string.app_cancel,
								completeListener).setCancelable(false).show();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Finishes every activity in AppConfig.activityList, then asks ExitAppUtils to exit.
	 */
	private void finishAll() {
		List<Activity> activityList = AppConfig.activityList;
		if (activityList != null && activityList.size() > 0) {
			for (int i = 0; i < activityList.size(); i++) {
				activityList.get(i).finish();
			}
		}
		ExitAppUtils.getInstance().exit();
	}

	@Override
	protected void onDestroy() {
		if (mBTService != null) {
			mBTService.DisConnected();
		}
		AppUtils.clearDeviceChangeListener();
		super.onDestroy();
	}
}
