/*
 * Lets an operator key in an amount, create a payment order on the server and open the QR
 * generation screen, or show a fixed QR code built from merchant and operator IDs. Keypad taps
 * build a digit string in sb that is read as cents and shown as a yuan amount; onResume clears it
 * each time the screen returns. The generate button re-reads the shown amount, checks it, the
 * battery level from batteryReceiver and network access, then posts an ORDER_CREATE request whose
 * reply fills waybillInfo before QrGenerateActivity is started. Both paths read the WAYBILL_INFO
 * extra, so the intent must carry it.
 */
package com.cylalix.qd.plugin_jlsb.home.qr;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.home.TransRecordsActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class QrCodePayActivity extends BaseActivity implements OnClickListener {
	private static final String TAG = "QrCodePayActivity";
	/**
	 * The keypad keys and the direct QR button all share this activity's onClick; the generate
	 * button is registered separately in initView.
	 */
	private static final int[] imageIds = new int[] { R.id.input_one_layout,
			R.id.input_two_layout, R.id.input_three_layout,
			R.id.input_four_layout, R.id.input_five_layout,
			R.id.input_six_layout, R.id.input_seven_layout,
			R.id.input_eight_layout, R.id.input_nine_layout,
			R.id.input_clear_layout, R.id.input_zero_layout,
			R.id.input_back_layout, R.id.qr_directional_button};
	private TextView amount;
	private Button qrGenerate;
	/**
	 * Holds only digits, at most nine, read as an amount in cents, so the largest amount is
	 * 999999999 / 100 = 9999999.99.
	 */
	private StringBuilder sb = new StringBuilder();
	private Vibrator vibrator;
	private LoadControler loadControler;
	private WayBillInfo waybillInfo;
	private TextView promptContent;
	private String moneyStr;
	private Button searchBtn;
	private Dialog dialog;
	private RelativeLayout closeLayout;
	protected LayoutInflater inflater;
	private String qdData;
	private Bitmap qrBitmap;
	private ImageView qrImg;
	/**
	 * The positive button opens system settings so the user can turn on a network; any other
	 * button just calls dismissDialog.
	 */
	BaseDialog.ButtonClickListener netWorkListener = new BaseDialog.ButtonClickListener() {
		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);
			} else {
				dismissDialog();
			}
		}
	};
	private int level;
	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Stays 0 until the first battery broadcast arrives; battery change is a sticky
			// broadcast, so registration normally delivers the current level at once.
			level = intent.getIntExtra("level", 0);
			Log.d(TAG, new StringBuilder(String.valueOf(level)).append("%")
					.toString());
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the receiver lives for the whole
		// activity.
		registerReceiver(batteryReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		initView();
	}

	private void initView() {
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		setContentView(R.layout.qr_code);
		amount = (TextView) findViewById(R.id.qr_amount);
		qrGenerate = (Button) findViewById(R.id.qr_generate_button);
		qrGenerate.setOnClickListener(this);
		amount.setText(getResources().getString(R.string.amount_zero));

		for (int i = 0; i < imageIds.length; i++) {
			findViewById(imageIds[i]).setOnClickListener(this);
		}
	}

	@Override
	protected void onResume() {
		// Clearing on every resume means returning from the QR or records screens starts with a
		// fresh amount.
		sb.delete(0, sb.length());
		amount.setText(getResources().getString(R.string.amount_zero));
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(batteryReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		int unit = -1;
		// Every tap except the generate button gives a 70 ms vibration as key feedback.
		if (v.getId() != R.id.qr_generate_button) {
			vibrator.vibrate(70);
		}
		switch (v.getId()) {
		case R.id.input_one_layout:
			unit = 1;
			break;
		case R.id.input_two_layout:
			unit = 2;
			break;
		case R.id.input_three_layout:
			unit = 3;
			break;
		case R.id.input_four_layout:
			unit = 4;
			break;
		case R.id.input_five_layout:
			unit = 5;
			break;
		case R.id.input_six_layout:
			unit = 6;
			break;
		case R.id.input_seven_layout:
			unit = 7;
			break;
		case R.id.input_eight_layout:
			unit = 8;
			break;
		case R.id.input_nine_layout:
			unit = 9;
			break;
		case R.id.input_clear_layout:
			sb.delete(0, sb.length());
			amount.setText(getResources().getString(R.string.amount_zero));
			break;
		case R.id.input_zero_layout:
			// Zero is appended here under the same nine-digit limit; a buffer of only zeros is
			// cleared again below, so leading zeros never stay.
			if (sb.length() < 9) {
				sb.append(0);
			}
			break;
		case R.id.input_back_layout:
			// Back on an empty buffer does nothing and the display falls to the zero text below.
			if (sb.length() > 0) {
				sb.deleteCharAt(sb.length() - 1);
			}
			break;
		case R.id.qr_generate_button:
			startSweepCardOptions();
			break;
		case R.id.qr_directional_button:
			// The direct QR payload is built only once; every tap shows the dialog again.
			if (TextUtils.isEmpty(qdData)) {
				qdData = createQdData();
			}
			showQdCode(qdData);
			break;
		default:
			break;
		}
		// Only digits 1 to 9 set unit; clear, zero, back and the QR buttons leave it at -1, so
		// nothing is appended for them.
		if (unit != -1 && sb.length() < 9) {
			sb.append(new StringBuilder(String.valueOf(unit)).toString());
		}
		// The display is rebuilt after every key except generate; for example keys 1, 2, 5 give
		// "125", 125 / 100 = 1.25, shown as "￥1.25".
		if (v.getId() != R.id.qr_generate_button) {
			Log.d(TAG, sb.toString());
			if (sb.length() > 0) {
				double temp = Double.parseDouble(sb.toString()) / 100;
				// A buffer of only zeros evaluates to 0, so it is emptied rather than shown as
				// "￥0.00".
				if (temp == 0) {
					sb.delete(0, sb.length());
					amount.setText(getResources().getString(R.string.amount_zero));
				} else {
					String str = format(new StringBuilder(String.valueOf(temp))
							.toString());
					amount.setText("￥" + str);
				}
			} else {
				amount.setText(getResources().getString(R.string.amount_zero));
			}
		}
		if(v == searchBtn){
			Intent intent = new Intent(this,TransRecordsActivity.class);
			intent.putExtra("SEARCH_TYPE", "1");
			startActivity(intent);
			dialog.dismiss();
		}
	}

	private void startSweepCardOptions() {
		
		// The amount is taken from the displayed text rather than from sb, so the checks below see
		// the formatted yuan value.
		moneyStr = amount.getText().toString();// 交易金额
		// Drops the first character, which is the currency sign when an amount has been typed;
		// "￥1.25" becomes "1.25".
		moneyStr = moneyStr.substring(1);
		Log.e(TAG, "moneyStr = " + moneyStr);
		if ("".equals(moneyStr)) { // 金额为空，不允许进行刷卡
			showToast(R.string.amount_empty);
		} else if (moneyStr.length() == 1 && moneyStr.equals(".")) {
			showToast(R.string.amount_cross);
		} else if (Float.parseFloat(moneyStr) == 0) { // 金额为0，不允许进行刷卡
			showToast(R.string.amount_cannot_zero);
		} else if (!isEmpty(AppUtils.toDigitNumber(moneyStr))) { // 金额大于0并且小于0.01，不允许进行刷卡
			showToast(R.string.amount_cross);
		} else if (level <= 5) {// 电量过低提示
			showToast(R.string.electricity_low);
		} else if (!CommonUtils.hasNetwork(this)) { // 网络异常
			DialogUtils
					.createDialog(this)
					.setMessage(R.string.network_unreachable)
					.setPositiveButton(R.string.app_set_network, netWorkListener)
					.setNegativeButton(R.string.app_cancel, netWorkListener)
					.setCancelable(false).show();
		} else { // 提交订单
			// The loading dialog stays up until the request callback calls dismissDialog.
			showDialog(getResources().getString(R.string.data_loading));
			try {
				// The yuan text is converted to fen by amountParse before it is sent as TAMOUNT.
				querySubmitReguest(amountParse(moneyStr));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 订单建立请求
	 * 
	 * @param amountStr
	 * @throws JSONException
	 */
	private void querySubmitReguest(String amountStr) throws JSONException {
		// Builds the order payload from waybillInfo and the fen amount; MODE_TYPE "1" matches the
		// mode stored later in parseSubmitResult.
		JSONObject params = new JSONObject();
		params.put("MODE_TYPE", "1");
		params.put("OPERATER_ID", waybillInfo.getOperaterId());
		params.put("MER_ID", waybillInfo.getMerchantId());
		params.put("USER_ID", waybillInfo.getUserId());
		params.put("ACOUNT_NAME", waybillInfo.getAcountName());
		params.put("ACOUNT_CODE", waybillInfo.mobile);
		params.put("TAMOUNT", amountStr);

		OnRequestListener onRequestListener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onStrRequested(int code, String strRes, int actionId) {
			}

			@Override
			public void onRequested(int code, JSONObject data, int actionId) {
				// Only replies tagged with action id 0, the id passed to post below, are handled.
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					dismissDialog();
					// Success needs both the OK status and data that CommonUtils.isDataError does
					// not flag; otherwise the error status with return code 900002 gets a network
					// message and anything else a generic submit error.
					if ((OnRequestListener.STATUS_OK == code) && (!CommonUtils.isDataError(data))) {
						parseSubmitResult(data);
					} else {
						if (OnRequestListener.STATUS_ERR == code
								&& data.optString("ACTION_RETURN_CODE").equals(
										"900002")) {
							showToast(getResources().getString(
									R.string.network_error));
						} else {
							showToast(getResources().getString(
									R.string.submit_error));
						}
					}
				}
			}
		};
		// JsonUtil wraps the request and, depending on AppConfig.ENCR, encrypts it; it is then
		// posted without caching, and the controller is kept so onBackPressed can cancel it.
		JSONObject requestJson = JsonUtil.buildJSON("ORDER_CREATE",
				params, this, ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				requestJson.toString(), RequestManager.LOAD_NO_CACHE,
				onRequestListener, 0);
	}

	/**
	 * 解析订单返回数据
	 * 
	 * @param data
	 */
	private void parseSubmitResult(JSONObject data) {
		// A missing ACTION_INFO comes back from optString as an empty string, which fails JSON
		// parsing and is reported through the catch as abnormal order info.
		String infoStr = data.optString("ACTION_INFO");
		if (infoStr != null) {
			try {
				if(AppConfig.ENCR){
					// When encryption is on, the reply body must be decoded before it can be
					// parsed as JSON.
					infoStr = SafeUtil.DecodeDataToText(infoStr);
				}				
				Log.d(TAG, "ORDER_CREATE(明文):" + infoStr);
				JSONObject infoData = new JSONObject(infoStr);
				// These values are written into the shared waybillInfo before validation, so they
				// remain even when the order is rejected below.
				waybillInfo.setModeType("1");// 1-二维码支付
				waybillInfo.setSweepType(0);// 0-二维码流程
				waybillInfo.setMerchantCode(infoData.optString("MERCHANT_CODE"));
				waybillInfo.setOrderId(infoData.optString("ORDER_ID"));
				waybillInfo.setPayOrderId(infoData.optString("PAY_ORDER_ID"));
				// Both order ids are required; if either is missing, the method stops before
				// QrGenerateActivity.
				if (TextUtils.isEmpty(waybillInfo.getOrderId())
						|| TextUtils.isEmpty(waybillInfo.getPayOrderId())) {
					showToast(R.string.order_info_abnormal);
				} else {
					Intent intent = new Intent(this, QrGenerateActivity.class);
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					// TOTAL_AMOUNT gets the yuan text as returned by AppUtils.toDigitNumber, not
					// the fen value sent to the server.
					intent.putExtra("TOTAL_AMOUNT",AppUtils.toDigitNumber(moneyStr));
					startActivity(intent);
				}
			} catch (Exception e) {
				e.printStackTrace();
				showToast(R.string.order_info_abnormal);
			}
		}
	}

	/**
	 * 金额转换
	 * 
	 * @param amount
	 * @return
	 */
	private String amountParse(String amount) {
		// Empty or null input returns an empty string without calling the converter.
		String amountStr = "";
		if (!TextUtils.isEmpty(amount)) {
			amountStr = AppUtils.yuanToFen(amount);
		}
		return amountStr;
	}

	/**
	 * 判断是否不小于1分钱 true:不小于 false:小于
	 * 
	 * @param amount
	 * @return
	 */
	private boolean isEmpty(String amount) {
		// Returns true when the amount is at least 0.01; a non-numeric string throws
		// NumberFormatException.
		float value = Float.parseFloat(amount);
		float smallAccount = Float.parseFloat("0.01");
		return !(value < smallAccount);
	}

	/**
	 * 
	 * format double to String format
	 * 
	 */
	public static String format(String str) {
		// Locale.CHINA uses a dot as the decimal separator, and the pattern forces exactly two
		// decimals, so "1.5" becomes "1.50".
		DecimalFormat df = (DecimalFormat) NumberFormat
				.getInstance(Locale.CHINA);
		df.applyPattern("0.00");
		return df.format(Double.parseDouble(str));
	}

	/* --------------------直接展现二维码代码------------------------- */
	/**
	 * 生成直接展现二维码的数据
	 * 
	 * @return
	 */
	private String createQdData() {
		// The payload holds only MER_ID and OPERATER_ID, so the code is fixed per merchant and
		// operator and carries no amount; on error an empty string is returned.
		String qdData = "";
		try {
			JSONObject params = new JSONObject();
			params.put("MER_ID", waybillInfo.getMerchantId());
			params.put("OPERATER_ID", waybillInfo.getOperaterId());
			qdData = params.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return qdData;
	}

	
	/**
	 * 显示快速交易二位码
	 * 
	 * @param qdData
	 */
	private void showQdCode(String qdData) {
		try {
			// The bitmap is encoded on the first call and reused on later calls.
			if (qrBitmap == null) {
				qrBitmap = AppUtils.create2DCode(qdData);
			}
			dismissDialog();
			// The dialog and its views are built once; later calls only show it again.
			if (dialog == null) {
				dialog = new Dialog(this, R.style.qr_dialog);
				// It cannot be cancelled, so it closes only through the close area or the records
				// button.
				dialog.setCancelable(false);
				View view = getInfater().inflate(R.layout.qr_dialog_layout, null);
				dialog.setContentView(view);
				qrImg = (ImageView) view.findViewById(R.id.qrImg);
				qrImg.setImageBitmap(qrBitmap);
				searchBtn = (Button) view.findViewById(R.id.qr_bottom_result_btn);
				promptContent = (TextView) view.findViewById(R.id.qr_bottom_content);
				promptContent.setText(Html.fromHtml("提示 : 将屏幕面向顾客, 提示顾客打开<font color='#A5FF4C'>慧拍付</font>软件, 扫描二维码后进行支付。"));
				closeLayout = (RelativeLayout) view.findViewById(R.id.qr_close_layout);
				closeLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				searchBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(QrCodePayActivity.this,
								TransRecordsActivity.class);
						intent.putExtra("SEARCH_TYPE", "1");
						// Besides the search type, the records screen receives the waybill and the
						// mobile number.
						intent.putExtra("WAYBILL_INFO", waybillInfo);
						intent.putExtra("MOBILE", waybillInfo.getMobile());
						startActivity(intent);
						dialog.dismiss();
					}
				});
			}

			// The check avoids calling show on a dialog that is already visible.
			if (!dialog.isShowing()) {
				dialog.show();
			}
		} catch (Exception e) {
			// Any failure, including QR encoding, is only logged and no dialog appears.
			e.printStackTrace();
		}
	}

	/**
	 * Creates the inflater on first use and keeps it for the life of the activity.
	 */
	protected LayoutInflater getInfater() {
		if (inflater == null) {
			inflater = LayoutInflater.from(this);

		}
		return inflater;
	}

	@Override
	public void onBackPressed() {
		// Cancels the order request, if one was started, before the default back handling closes
		// the screen.
		if(loadControler!=null){
			loadControler.cancel();
		}		
		super.onBackPressed();
	}
}
