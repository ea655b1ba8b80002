/*
 * Runs one bank-card transaction screen: it signs the card reader in, reads a card on a worker
 * thread, and then, by the waybill's sweep type, pays (types 0 and 4 to 7), looks up a balance
 * (types 1 and 3) or returns the card number (type 2). A payment first runs an unbind step when
 * the server asks for one. It then sends a submit request whose reply carries the gateway message,
 * runs a risk check and user lock for types 0 and 4, and makes the gateway call. A submit-time
 * check, a server MAC check and a result notice follow, then the details or failure screen. Reader
 * threads and the countdown timer report only by posting codes to mHandler, while request
 * callbacks chain the next request directly and post to mHandler to finish or fail. Fields such as
 * random, contentForCard, requestST, transXml and waybillInfo carry state between the steps, so
 * each step reads what an earlier one filled in.
 */
package com.cylalix.qd.plugin_jlsb.equipment.newland.me31;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.util.ISOUtils;
import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ConversionUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtilHzf;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;
import com.cylalix.qd.plugin_jlsb.home.others.PayFailActivity;
import com.cylalix.qd.plugin_jlsb.home.sign.SignActivity;
import com.cylalix.qd.plugin_jlsb.home.tools.BalanceResultActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadCardMe31Activity extends BaseActivity {

	private static final String TAG = "ReadCardMe31Activity";
	private Context mContext;
	private LinearLayout topInfoLayout;
	private LinearLayout left_back_layout;
	/**
	 * Device controller singleton; card reads, working-key and main-key loads, DC data writes and
	 * resets in this screen all go through it, from worker threads as well as from request
	 * callbacks.
	 */
	private DeviceController controller = DeviceControllerImpl.getInstance();
	private WayBillInfo waybillInfo;
	private EquipmentInfo equipmentInfo;
	/**
	 * Amount in yuan as a string from the TOTAL_AMOUNT extra; requests send it converted with
	 * yuanToFen, and the reader receives it unchanged for sweep types 0 and 4 to 7.
	 */
	private String total;
	private TextView totalAmount, merchantName, operaterName;
	
	/**
	 * Set only on a 9000 read for sweep types other than 2, with the first two and last four
	 * characters of the reader's data removed; sent as MDATA in submit and balance requests.
	 */
	private String contentForCard; // 读卡返回的磁道数据
	/**
	 * Filled from MAINCARDACCOUNT of the balance reply, not from the reader; shown on the balance
	 * screen for type 1 and matched against the waybill's account for type 3.
	 */
	private String swipCardNo; // 刷卡的卡号

	/**
	 * Eight random bytes made once in onCreate; the reader gets them with the cipher request and
	 * the submit and balance requests send them hex-encoded as RANDOMCODE, so both sides use this
	 * one value.
	 */
	private byte[] random;
	/**
	 * Created by the first message 6 and then started; it runs readCard once.
	 */
	private ReadCardThread readCardThread = null;
	private InputDcDataThread inputDcDataThread = null;
	private ExitThread exitThread = null;
	/**
	 * Reader wait limit in milliseconds, 60 × 1000 = 60,000, passed to every card read in
	 * readCard.
	 */
	private long seconds = 60 * 1000;
	/**
	 * Holds the latest gateway message keyed by the current order id so checkST can resend it;
	 * replaced on every unionPayPurchaseReguest call and cleared once the submit time matches.
	 */
	private HashMap<String, String> resendMessage = null;

	/**
	 * Handle of the most recent request only; each post overwrites it, so cancelLoadControler
	 * reaches just the latest one.
	 */
	private LoadControler loadControler;
	/**
	 * SUBMITTIME from the submit reply; checkST compares it with the submitTime inside the
	 * gateway's reply.
	 */
	private String requestST = null;
	/**
	 * Also reused by the balance path, where it holds the balance message from
	 * XDL_COMBINE_SEARCH_BALANCE.
	 */
	private String transXml; // 发往银联的交易报文
	/**
	 * RISKSERIALNUMBER from the VALID_PAY reply, later sent in TRADE_STATE; stays null when the
	 * risk check is not run.
	 */
	private String riskSrialNumber;
	private String receiveCardNo;
	/**
	 * Both come from the VERIFY_CANCEL reply and are sent back in the CANCEL_RESULT notice after a
	 * successful unbind.
	 */
	private String cardNo, csn;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Countdown in one-second ticks for openTimer, starting at 160; it is never reset, so every
	 * gateway wait in one screen draws on the same count.
	 */
	private int num = 160;
	/**
	 * Resends made by checkST after a submit-time mismatch; capped at 3 and not reset within the
	 * screen.
	 */
	private int resendCount = 0;
	/**
	 * Retries of the MAC check after a 900002 network error; capped at 3 and not reset within the
	 * screen.
	 */
	private int macCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		random = AppUtils.getRandom(8);
		initView();
		initData();
	}

	/**
	 * Reads WAYBILL_INFO and EQUIPMENT_INFO before inflating the layout; initData calls
	 * getSweepType on waybillInfo straight away, so a missing extra throws there.
	 */
	private void initView() {
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
				"WAYBILL_INFO");
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra(
				"EQUIPMENT_INFO");
		setContentView(R.layout.swipe_card);
		topInfoLayout = (LinearLayout) findViewById(R.id.sweep_top_info_layout);
		totalAmount = (TextView) findViewById(R.id.sweep_amount);
		// setTitleBar looks up views in the inflated layout, so it has to run after
		// setContentView.
		setTitleBar();
		merchantName = (TextView) findViewById(R.id.records_merchant_name);
		operaterName = (TextView) findViewById(R.id.records_operater_name);
		totalAmount.getPaint().setFakeBoldText(true);
	}

	private void setTitleBar() {
		((LinearLayout) findViewById(R.id.app_right_view))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.app_title_text)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.card_layout))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.card_topbar_title)).setText("读卡");
		// The back arrow posts the same cancel message as the back key, which resets the reader
		// and closes the screen.
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new LeftBackListener());
	}

	/**
	 * Only the payment sweep types 0 and 4 to 7 fill the header with amount, merchant and
	 * operator, and all five cases do the same thing; types 1 to 3 leave the header as the layout
	 * has it.
	 */
	private void initData() {
		total = getIntent().getStringExtra("TOTAL_AMOUNT");
		switch (waybillInfo.getSweepType()) {
		case 0:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName;
			// The short merchant name wins; the full name is used only when the short one is null
			// or empty.
			if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
				merName = waybillInfo.getMerchantName();
			} else {
				merName = waybillInfo.getMerchantShortName();
			}
			// fromHtml renders a grey bar between the merchant name and the network name, with two
			// non-breaking spaces on each side.
			merchantName.setText(Html.fromHtml(merName
					+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
					+ waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 4:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName2;
			if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
				merName2 = waybillInfo.getMerchantName();
			} else {
				merName2 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName2
					+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
					+ waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 5:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName3;
			if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
				merName3 = waybillInfo.getMerchantName();
			} else {
				merName3 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName3
					+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
					+ waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 6:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName4;
			if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
				merName4 = waybillInfo.getMerchantName();
			} else {
				merName4 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName4
					+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
					+ waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 7:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName5;
			if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
				merName5 = waybillInfo.getMerchantName();
			} else {
				merName5 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName5
					+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
					+ waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		default:
			break;
		}
		// Runs for every sweep type, including the balance and card-number types, so working keys
		// are in place before any read.
		isSignIn();
	}

	// 读磁道信息
	private void readCard() {
		// getCardCipher runs on ReadCardThread, off the UI thread, and waits up to seconds, which
		// is 60,000 ms. Sweep types 1 and 3 pass amount "0" because they are balance lookups. Type
		// 2 only reads the card number. Unknown types pass a null result, which cardResult reports
		// as a timeout.
		try {
			JSONObject result = null;
			switch (waybillInfo.getSweepType()) {
			case 0:
				result = CardUtilsMe31.getCardCipher(controller, total, random,
						seconds);
				break;
			case 1:
				result = CardUtilsMe31.getCardCipher(controller, "0", random,
						seconds);
				break;
			case 2:
				result = CardUtilsMe31.getCardNo(controller, seconds);
				break;
			case 3:
				result = CardUtilsMe31.getCardCipher(controller, "0", random,
						seconds);
				break;
			case 4:
				result = CardUtilsMe31.getCardCipher(controller, total, random,
						seconds);
				break;
			case 5:
				result = CardUtilsMe31.getCardCipher(controller, total, random,
						seconds);
				break;
			case 6:
				result = CardUtilsMe31.getCardCipher(controller, total, random,
						seconds);
				break;
			case 7:
				result = CardUtilsMe31.getCardCipher(controller, total, random,
						seconds);
				break;
			default:
				break;
			}
			// cardResult runs on ReadCardThread, and its outcomes reach the UI only through
			// mHandler messages 1 and 4.
			cardResult(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void cardResult(JSONObject result) {
		// State 9000 is a successful read; for sweep type 2 it keeps only the card number. States
		// 1003, 1004 and 1006 cancel silently. State 1007 cancels with the empty-PIN message. Any
		// other state cancels and shows the code. A null result is treated as a device timeout.
		if (result != null) {
			String state = result.optString("state");
			Log.e(TAG, "state:" + state);
			if (state.equals("9000") && waybillInfo.getSweepType() == 2) {
				// The card number comes before the status word.
				receiveCardNo = result.optString("cardNo");
				// Removes the last four characters: "12345678909000" gives "1234567890".
				receiveCardNo = receiveCardNo.substring(0, receiveCardNo.length() - 4);
				sendHandler(mHandler, null, 1);
			} else if (state.equals("9000")) {
				contentForCard = result.optString("data");
				// Drops the first two and the last four characters: "0012349000" gives "1234". The
				// data must be at least six characters long for this to succeed.
				contentForCard = contentForCard.substring(2,
						contentForCard.length() - 4);
				// Card type "01" marks the card as IC. That flag later picks CARD_TYPE "1" and
				// makes inutDcData write the bank's DCData back to the card.
				if ("01".equals(result.optString("type"))) {
					waybillInfo.setICCard(true);
					Log.d(TAG, "isICCard: " + waybillInfo.isICCard);
				}
				sendHandler(mHandler, null, 1);
			} else if (state.equals("1003") || state.equals("1004")
					|| state.equals("1006")) {
				// Message 4 with no text resets the reader and closes the screen without a toast.
				sendHandler(mHandler, null, 4);
			} else if (state.equals("1007")) {
				sendHandler(mHandler, getResources().getString(
						R.string.equipment_bluetooth_pin_empty), 4);
			} else {
				sendHandler(mHandler, "其它错误,请联系客服(" + state + ")", 4);
			}
		} else {
			Log.e(TAG, "result null");
			sendHandler(mHandler, mContext.getResources().getString(
					R.string.equipment_bluetooth_time_out), 4);
		}
	}

	/**
	 * Used for the payment types 0 and 4 to 7. It shows the trading dialog and asks the server
	 * whether a card binding must be cancelled before paying; nothing happens once the activity is
	 * finishing.
	 */
	private void validationBind() {
		if (!isFinishing()) {
			showDialog(getResources().getString(R.string.trading), false);
			try {
				queryIsUnbindReguest();// 验证是否取绑
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * msg is the dialog text: search_result for type 1 and data_loading for type 3. An empty msg
	 * shows no dialog, and nothing happens once the activity is finishing.
	 */
	private void balanceQeury(String msg) {
		if (!isFinishing()) {
			if (!TextUtils.isEmpty(msg)) {
				showDialog(msg, false);
			}
			try {
				queryBalanceRequest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * VERIFY_CANCEL with a 10,000 ms timeout. A reply with non-empty ACTION_INFO other than "{}"
	 * starts the unbind step; every other outcome, including error codes, falls through to the
	 * payment request for the sweep type.
	 */
	private void queryIsUnbindReguest() throws JSONException {
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "验证是否取绑返回: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)
							&& !TextUtils.isEmpty(result
									.optString("ACTION_INFO"))
							&& !result.optString("ACTION_INFO").equals("{}")) {
						Log.e(TAG, "需要取绑");
						parseIsUnbindResult(result);
					} else {
						Log.e(TAG, "无需取绑");
						try {
							// Same dispatch as in queryUnbindReguest: type 0 online transaction, 4
							// order payment, 5 credit repayment, 6 and 7 bill payment. Types 5 to
							// 7 clear the order id first, so the resend map and the MAC check
							// later see a null id.
							switch (waybillInfo.getSweepType()) {
							case 0:
								if (!waybillInfo.isICCard) {
									Log.d(TAG, "磁条卡支付流程");
								} else {
									Log.d(TAG, "IC卡支付流程");
								}
								queryPaymentReguest();// 查询返回后支付
								break;
							case 4: // 订单支付
								orderPaymentReguest();// 订单支付
								break;
							case 5:
								waybillInfo.setOrderId(null);
								creditPaymentReguest();
								break;
							case 6:
								waybillInfo.setOrderId(null);
								multichannelShuiChargeReguest();
								break;
							case 7:
								waybillInfo.setOrderId(null);
								multichannelShuiChargeReguest();
								break;
							default:
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}

			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("VERIFY_CANCEL", null, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0, 10000);
	}

	/**
	 * Decodes ACTION_INFO when AppConfig.ENCR is on, keeps CARDNO and CSN for the later notice,
	 * starts the countdown and posts CANCELXML unchanged to the gateway. A decode or parse failure
	 * ends on the server-error failure page through message 2.
	 */
	private void parseIsUnbindResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		try {
			if (AppConfig.ENCR) {
				data = SafeUtil.DecodeDataToText(data);
			}
			JSONObject infoObject = new JSONObject(data);
			cardNo = infoObject.optString("CARDNO");
			csn = infoObject.optString("CSN");
			openTimer();
			queryUnbindReguest(infoObject.optString("CANCELXML"));
		} catch (Exception e) {
			e.printStackTrace();
			sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
		}
	}

	// 取绑通知
	private void queryUnbindNoticeReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("CARDNO", cardNo);
		data.put("CSN", csn);
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						Log.d(TAG, "取绑通知成功");
					} else {
						Log.d(TAG, "取绑通知失败");
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("CANCEL_RESULT", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getSN(),
				AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	// 查询返回后支付
	private void queryPaymentReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", waybillInfo.getOrderId());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("CARD_TYPE", waybillInfo.isICCard ? "1" : "0");
		data.put("MDATA", contentForCard);
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod
								+ ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付("
								+ result.optString("ACTION_RETURN_CODE") + ")",
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("XDL_COMBINE_TRANS_ONLINE",
				data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	// 订单支付
	private void orderPaymentReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("PAY_ORDER_ID", AppUtils.transactionInfo.orderId);
		data.put("MAINCARDACCOUNT", "");
		data.put("PERSONIDDATA", "");
		data.put("MDATA", contentForCard);
		data.put("MERCHANTNAME", AppUtils.transactionInfo.merchantName);
		data.put("MERCHANTCODE", AppUtils.transactionInfo.merchantId);
		data.put("TERMINALID", AppUtils.transactionInfo.terminalId);
		data.put("SYSPROVIDE", AppUtils.transactionInfo.SysProvide);
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod
								+ ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付("
								+ result.optString("ACTION_RETURN_CODE") + ")",
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("HZF_TRANS", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	// 信用卡还款
	private void creditPaymentReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("MAINCARDACCOUNT", "");
		data.put("PERSONIDDATA", "");
		data.put("MDATA", contentForCard);
		data.put("RECEIVECARD", waybillInfo.getReceiveAcount());
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod
								+ ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付("
								+ result.optString("ACTION_RETURN_CODE") + ")",
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("CREDITCARD_REPAY", data,
				this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	// 多渠道水电气缴费
	private void multichannelShuiChargeReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("MAINCARDACCOUNT", "");
		data.put("PERSONIDDATA", "");
		data.put("MDATA", contentForCard);
		data.put("SERVICEINFO", waybillInfo.getServiceInfo());
		// 以下为固定值
		data.put("ORDERID", "12345678");
		data.put("MERCHANTID", "MERCHANT_ID_PLACEHOLDER");
		data.put("MERCHANTNAME", "123456");
		data.put("TERMINAL", "TERMINAL_ID_PLACEHOLDER");
		data.put("SPID", "0074");
		data.put("SECURITYCHIPTP", "51");
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod
								+ ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付("
								+ result.optString("ACTION_RETURN_CODE") + ")",
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("WATER_BILL_PAY", data,
				this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Stores what later steps read: print flag and type, the main card account used by the risk
	 * check, MAC check and card check, the amount in yuan, requestST for checkST, transXml for the
	 * gateway and CSN for the MAC check. Types 5 to 7 go straight to the gateway, while 0 and 4
	 * first pass VALID_PAY and LOCK_USER. An empty or "{}" ACTION_INFO, or any parse error, shows
	 * the server-error failure page.
	 */
	private void parseSubmitResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (null != data && !data.equals("") && !data.equals("{}")) {
			try {
				if (AppConfig.ENCR)
					data = SafeUtil.DecodeDataToText(data);
				JSONObject infoObject = new JSONObject(data);
				waybillInfo.setPrintFlag(infoObject.optString("PRINT_FLAG"));
				// Types 4 to 7 overwrite the server's PRINT_FLAG with "3".
				if (waybillInfo.getSweepType() == 4
						|| waybillInfo.getSweepType() == 5
						|| waybillInfo.getSweepType() == 6
						|| waybillInfo.getSweepType() == 7) {
					waybillInfo.setPrintFlag("3");
				}
				equipmentInfo.setPrintType(infoObject.optString("PRINT_TYPE"));
				waybillInfo.setMainCardAcount(infoObject
						.optString("MAINCARDACCOUNT"));
				waybillInfo.setAmount(AppUtils.parseToYuan(infoObject
						.optString("BILLAMOUNT")));
				requestST = infoObject.optString("SUBMITTIME");
				transXml = infoObject.optString("TRANSXML");
				waybillInfo.setCSN(infoObject.optString("CSN"));
				if (waybillInfo.getSweepType() == 5
						|| waybillInfo.getSweepType() == 6
						|| waybillInfo.getSweepType() == 7) {
					try {
						openTimer();
						unionPayPurchaseReguest(transXml);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					RiskCheckBeforePayment();
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
			}
		} else {
			sendHandler(mHandler,
					getResources().getString(R.string.connetction_server_error),
					2);
		}
	}

	/**
	 * VALID_PAY to MPIURL with the amount in fen. An error code or a data error shows the common
	 * error text. Otherwise RISKSERIALNUMBER is kept for the trade-state notice and LOCK_USER
	 * follows. An ACTION_INFO that cannot be parsed shows the server-error page.
	 */
	private void RiskCheckBeforePayment() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig) getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("FROM_ACCOUNT", waybillInfo.getMainCardAcount());
		data.put("RECEIVE_ACCOUNT", "");
		data.put("AMOUNT", AppUtils.yuanToFen(total));

		JSONObject root = JsonUtil.buildJSON("VALID_PAY", data, this,
				null, AppConfig.ENCR,waybillInfo.getPsamNo(),waybillInfo.getMobile());
		OnRequestListener riskCheckListener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int optionId) {
				Log.e(TAG + " RiskCheckBeforePayment() code >> ", code + "");
				if (OnRequestListener.STATUS_ERR == code || CommonUtils.isDataError(result)) {
					sendHandler(mHandler, AppUtils.getCommonError(result),
							2);
				} else {
					JSONObject infoObject = null;
					String encodeInfoStr = result.optString("ACTION_INFO");
					if (AppConfig.ENCR) {
						encodeInfoStr = SafeUtil.DecodeDataToText(encodeInfoStr);
					}
					try {
						infoObject = new JSONObject(encodeInfoStr);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (infoObject != null) {
						try {
							riskSrialNumber = infoObject
									.optString("RISKSERIALNUMBER");
							try {
								lockUserRequest();
							} catch (JSONException e) {
								e.printStackTrace();
								dismissDialog();
							}
						} catch (Exception e) {
							dismissDialog();
						}
					} else {
						sendHandler(
								mHandler,
								getResources().getString(
										R.string.connetction_server_error),
								2);
						dismissDialog();
					}
				}
			}
		};
		loadControler = RequestManager.getInstance(ReadCardMe31Activity.this)
				.post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, riskCheckListener, 0);
	}

	// 锁定用户
	private void lockUserRequest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig) getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("STATUS", "0");
		JSONObject root = JsonUtil.buildJSON("LOCK_USER", data, this,
				null, AppConfig.ENCR);
		OnRequestListener lockUserListener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int optionId) {
				Log.e(TAG + " lockUserRequest() code >> ", code + "");
				if (OnRequestListener.STATUS_ERR == code || CommonUtils.isDataError(result)) {
					sendHandler(mHandler, AppUtils.getCommonError(result),
							2);
				} else {
					try {
						openTimer();
						unionPayPurchaseReguest(transXml);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		loadControler = RequestManager.getInstance(ReadCardMe31Activity.this)
				.post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, lockUserListener, 0);
	}

	// 查询取绑
	private void queryUnbindReguest(String postMSG) throws JSONException {
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
				if (actionId == 0) {
					closeTimer();
					Log.d(TAG, "code: " + code);
					try {
						switch (waybillInfo.getSweepType()) {
						case 0:
							queryPaymentReguest();// 查询返回后支付
							break;
						case 4: // 订单支付
							orderPaymentReguest();// 订单支付
							break;
						case 5:
							waybillInfo.setOrderId(null);
							creditPaymentReguest();
							break;
						case 6:
							waybillInfo.setOrderId(null);
							multichannelShuiChargeReguest();
							break;
						case 7:
							waybillInfo.setOrderId(null);
							multichannelShuiChargeReguest();
							break;
						default:
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isUnbindError(result)) {
						Log.d(TAG, "取绑成功");
						try {
							queryUnbindNoticeReguest();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		loadControler = RequestManager.getInstance(this).postLSTimeOut(
				AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0, 10000);
	}

	// 提交银联
	private void unionPayPurchaseReguest(String postMSG) throws JSONException {
		resendMessage = new HashMap<String, String>();
		resendMessage.put(waybillInfo.getOrderId(), postMSG);
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
				if (actionId == 0) {
					// The countdown stops before the reply is judged; a resend in checkST starts
					// it again.
					closeTimer();
					// A successful reply must pass the submit-time check and then the server MAC
					// check before it is treated as a result. Any other failure code shows the
					// network failure page.
					if (OnRequestListener.STATUS_ERR == code && result.equals("900002")) {
						Log.d(TAG, "network_error");
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						Log.e(TAG, "接收到银联发回报文");
						if (checkST(result, requestST)) {
							checkMac(result);
						}
					} else {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					}
				}
			}
		};
		Log.e(TAG, "发送至银联报文");
		loadControler = RequestManager.getInstance(this).postLS(
				AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Reached only after the MAC check passes. It queues the DCData write for IC cards, then
	 * stores the first 8 characters of submitTime as date and the next 6 as time, so submitTime
	 * needs at least 14 characters. The notice gets "00" for response code "00" and "01"
	 * otherwise, and only "00" opens the details screen.
	 */
	private void parseUnionPayPurchaseResult(String result) {
		inutDcData(result);
		String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", result);
		String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", result.toString());
		String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>",
				result.toString());
		waybillInfo.setTransDate(AppUtils.StringToDate(submitTime.substring(0,
				8)));
		waybillInfo.setTransTime(AppUtils.StringToTime(submitTime.substring(8,
				14)));
		waybillInfo.setRecordId(recordId);
		transNotice(responseCode, submitTime, recordId, "00".equals(responseCode) ? "00" : "01");
		if ("00".equals(responseCode)) {
			dismissDialog();
			Intent intent = new Intent(mContext, DetailsActivity.class);
			intent.putExtra("WAYBILL_INFO", waybillInfo);
			intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
			startActivity(intent);
			finish();
		} else {
			// Non-approved codes show the text errorMsg maps from the response code on the failure
			// page.
			sendHandler(mHandler, errorMsg(responseCode), 2);
		}
	}

	// 校验MAC
	private void checkMac(String result) {
		try {
			queryCheckMAC(waybillInfo.getOrderId(), waybillInfo.getMerchantId(),
					waybillInfo.getMainCardAcount(), result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends the raw gateway reply to TRANS_RESVALID for the MAC check. Response code, submit time
	 * and serial are extracted first so that failure paths can still send a notice. After a 900002
	 * network error it retries while macCount is below 3, so there are at most three retries. The
	 * next such failure, or any other failure, sends notice status "96" and opens failure type 25.
	 */
	private void queryCheckMAC(String orderId, String merId,
			String mainCardAcount, final String transXml) throws JSONException {
		final String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", transXml);
		final String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", transXml.toString());
		final String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>",
				transXml.toString());
		JSONObject data = new JSONObject();
		// JSONObject.put removes a key whose value is null, so ORDER_ID is left out for type 4,
		// and also for types 5 to 7 whose id was cleared earlier.
		if (waybillInfo.getSweepType() == 4) {
			data.put("ORDER_ID", null);
		} else {
			data.put("ORDER_ID", orderId);
		}
		data.put("MER_ID", merId);
		data.put("RESTRANSXML", transXml);
		data.put("MAINCARDACCOUNT", mainCardAcount);
		data.put("CSN", waybillInfo.getCSN());
		data.put("CARD_TYPE", waybillInfo.isICCard ? "1" : "0");
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						Log.e(TAG, "MAC ok");
						parseUnionPayPurchaseResult(transXml);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						if (macCount < 3) {
							checkMac(transXml);
							macCount++;
						} else {
							transNotice(responseCode, submitTime, recordId,
									"96");
							sendHandler(
									mHandler,
									getResources().getString(
											R.string.mac_net_error)
											+ "(mac error)", 25);
						}
					} else {
						transNotice(responseCode, submitTime, recordId, "96");
						sendHandler(mHandler,
								getResources().getString(R.string.mac_fail)
								+ "(mac error)", 25);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("TRANS_RESVALID", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Routes the result notice: types 5 to 7 create a trading record on BusinessURL, and all other
	 * types report TRADE_STATE to MPIURL. status is "00" or "01" after a checked reply, "95" for a
	 * submit-time failure and "96" for a MAC failure; submitTime is reformatted by
	 * AppUtils.formatTime first.
	 */
	private void transNotice(String responseCode, String submitTime,
			String recordId, String status) {
		try {
			if (waybillInfo.getSweepType() == 5
					|| waybillInfo.getSweepType() == 6
					|| waybillInfo.getSweepType() == 7) {
				createTradingRecord(recordId, AppUtils.formatTime(submitTime),
						responseCode, status);
			} else {
				queryNotifyTradeState(responseCode, recordId,
						AppUtils.formatTime(submitTime), status);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The reply is only logged. It uses the pay order id and the risk serial kept by the risk
	 * check.
	 */
	private void queryNotifyTradeState(String responseCode,
			String transSerialNumber, String submitTime, String status)
			throws JSONException {
		JSONObject data = new JSONObject();
		data.put("STATUS", status);
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("RISKSERIALNUMBER", riskSrialNumber);
		data.put("RESPONSECODE", responseCode);
		data.put("TRANSSERIALNUMBER", transSerialNumber);
		data.put("SUBMITTIME", submitTime);

		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this,
				null, AppConfig.ENCR);
		Log.e(TAG + " notifyTradeState() root >>", root.toString());
		OnRequestListener notifyTradeListener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int optionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString());
			}
		};
		loadControler = RequestManager.getInstance(ReadCardMe31Activity.this)
				.post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
	}

	// 创建交易记录
	private void createTradingRecord(String transSerialNumber,
			String submitTime, String code, String checkCode)
			throws JSONException {
		JSONObject data = new JSONObject();
		String appId = "999";
		String innerAppId = "103";
		if (waybillInfo.getSweepType() == 6) {
			innerAppId = "202";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());
		}else if(waybillInfo.getSweepType() == 7){
			innerAppId = "203";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());
		} else {
			data.put("RECEIVE_ACCOUNT", waybillInfo.getReceiveAcount());
			data.put("RECEIVE_NAME", "");
			data.put("NOTE", "银联交易流水号：" + transSerialNumber);
		}
		data.put("APP_ID", innerAppId);
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("THIRD_ORDER_ID", transSerialNumber);
		data.put("FROM_ACCOUNT", waybillInfo.getMainCardAcount());
		data.put("FROM_NAME", "");
		data.put("CHECK_ERR_CODE", checkCode);
		String status;
		if (null != code && code.equals("00")) {
			status = "88";
		} else {
			status = "2";
		}
		data.put("STATUS", status);
		data.put("AMOUNT", AppUtils.yuanToFen(total));
		JSONObject root = JsonUtilHzf.buildJSON("TRADING_RECORD", data, this, appId, true);
		Log.e(TAG + "createTradingRecord()", "TRADING_RECORD");
		OnRequestListener notifyTradeListener = new OnRequestListener() {

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int optionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString());
			}
		};
		loadControler = RequestManager.getInstance(ReadCardMe31Activity.this)
				.post(AppData.BusinessURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
	}

	/**
	 * Compares the first six and last four characters of the card from the balance reply with the
	 * waybill's main card account. Example: "1234560000007890" and "123456******7890" match. Both
	 * strings need at least six characters.
	 */
	private boolean validationCardNo() {
		String payCardAcount = waybillInfo.getMainCardAcount();
		String localSix = swipCardNo.substring(0, 6);
		String paySix = payCardAcount.substring(0, 6);
		String localLastFour = swipCardNo.substring(swipCardNo.length() - 4,
				swipCardNo.length());
		String payLastFour = payCardAcount.substring(
				payCardAcount.length() - 4, payCardAcount.length());
		return paySix.equals(localSix) && payLastFour.equals(localLastFour);
	}

	// 余额查询
	private void queryBalanceRequest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("MDATA", contentForCard);
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("CARD_TYPE", waybillInfo.isICCard ? "1" : "0");
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG, "result: " + result.toString());
				if (code == OnRequestListener.STATUS_OK
						&& !CommonUtils.isDataError(result)) {
					parseBalanceResult(result);
				} else if (OnRequestListener.STATUS_ERR == code
						&& result.optString("ACTION_RETURN_CODE").equals(
								"900002")) {
					sendHandler(mHandler, getResources().getString(
							R.string.network_error), 2);
				} else if (code == OnRequestListener.STATUS_OK) {
					String tip = result.optString("ACTION_RETURN_TIPS");
					String cod = result.optString("ACTION_RETURN_CODE");
					tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod
							+ ")" : tip;
					sendHandler(mHandler, tip, 2);
				} else {
					sendHandler(mHandler, "系统繁忙，请稍后支付("
							+ result.optString("ACTION_RETURN_CODE") + ")",
							2);
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON(
				"XDL_COMBINE_SEARCH_BALANCE", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * optString returns "" rather than null, so this check always passes, and an empty ACTION_INFO
	 * then fails to parse and ends on the server-error page. On success it keeps transXml and the
	 * card number, starts the countdown and sends the balance message to the gateway.
	 */
	private void parseBalanceResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (null != data) {
			try {
				if (AppConfig.ENCR)
					data = SafeUtil.DecodeDataToText(data);
				JSONObject infoObject = new JSONObject(data);
				transXml = infoObject.optString("TRANSXML");
				swipCardNo = infoObject.optString("MAINCARDACCOUNT");
				openTimer();
				unionPayBalanceReguest(transXml);
			} catch (Exception e) {
				e.printStackTrace();
				sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
			}
		}
	}
	
	/**
	 * Stops the countdown and closes the dialog on any reply. There is no submit-time or MAC check
	 * here: the reply is judged only by its code and isDataError, and failures other than 900002
	 * show the text errorMsg maps from responseCode.
	 */
	private void unionPayBalanceReguest(String postMSG) throws JSONException {
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
				Log.d(TAG, "code: " + code);
				closeTimer();
				dismissDialog();
				if (code == OnRequestListener.STATUS_OK
						&& !CommonUtils.isDataError(result)) {
					parseUnionPayBalanceResult(result);
				} else if (OnRequestListener.STATUS_ERR == code && result.equals("900002")) {
					Log.d(TAG, "network_error");
					sendHandler(mHandler, getResources().getString(
							R.string.network_error), 2);
				} else {
					sendHandler(mHandler,
							errorMsg(AppUtils.getValueKey(
									"<responseCode>(.*?)</responseCode>", result)),
									2);
				}
			}
		};
		loadControler = RequestManager.getInstance(this).postLS(
				AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * For type 1 the balance is read from the accountBalance element with a numeric currency
	 * attribute, converted with parseToYuan and shown with the card number. Type 3 moves on to the
	 * signing screen only when the card matches the waybill's account. Other types do nothing here
	 * beyond the DCData write.
	 */
	private void parseUnionPayBalanceResult(String result) {
		inutDcData(result);
		int sweepType = waybillInfo.getSweepType();
		if (sweepType == 1) {
			String moneyStr = AppUtils.getValueKey(
					"currency=\"\\d+\">(.*?)</accountBalance>", result);
			String moneyStrYuan = AppUtils.parseToYuan(moneyStr);
			Intent intent = new Intent(mContext, BalanceResultActivity.class);
			intent.putExtra("BALANCE_AMOUNT", moneyStrYuan);
			intent.putExtra("CARD_NO", swipCardNo);
			startActivity(intent);
			finish();
		} else if (sweepType == 3) {
			if (!validationCardNo()) {
				sendHandler(mHandler,
						getResources().getString(R.string.undo_card_no_error),
						2);
			} else {
				Intent intent = new Intent(mContext, SignActivity.class);
				intent.putExtra("WAYBILL_INFO", waybillInfo);
				startActivity(intent);
				finish();
			}
		}
	}

	// 检查是否过签到
	private void isSignIn() {
		if (!((AppConfig) getApplication()).isKeyForSign()) {
			showDialog("设备签到中,请稍候..");
			try {
				querySignInReguest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			sendHandler(mHandler, null, 6);
		}
	}

	// 签到请求
	private void querySignInReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						Log.d(TAG, "下发工作密钥成功");
						parseSignIn(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else {
						sendHandler(mHandler,
								result.optString("ACTION_RETURN_TIPS"),
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("XDL_CHECKIN", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * If ACTION_INFO cannot be decoded or parsed, nothing further happens: no message is posted
	 * and the sign-in dialog stays open.
	 */
	private void parseSignIn(JSONObject result) {
		JSONObject infoObject = null;
		String data = result.optString("ACTION_INFO");
		try {
			if (AppConfig.ENCR)
				data = SafeUtil.DecodeDataToText(data);
			infoObject = new JSONObject(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (infoObject != null) {
			Log.d(TAG, "开始签到..");
			signIn(infoObject.optString("WK1"), infoObject.optString("WK2"),
					infoObject.optString("WK3"), infoObject.optString("KCV1"),
					infoObject.optString("KCV2"), infoObject.optString("KCV3"));
		}
	}

	/**
	 * Loads three working keys, each hex-decoded together with its check value. Only the PIN and
	 * data keys decide success. If both load, the MAC key is loaded without checking its result,
	 * the application flag is set and message 6 starts the read. A false result or an exception
	 * posts message 7, which fetches a new main key.
	 */
	private void signIn(String enWKPin, String enWKTrack, String enWKMac,
			String enKCVPin, String enKCVTrack, String enKCVMac) {
		try {
			if (controller.updateWorkingKey(WorkingKeyType.PININPUT,
					ISOUtils.hex2byte(enWKPin), ISOUtils.hex2byte(enKCVPin))
					&& controller.updateWorkingKey(WorkingKeyType.DATAENCRYPT,
							ISOUtils.hex2byte(enWKTrack),
							ISOUtils.hex2byte(enKCVTrack))) {
				controller.updateWorkingKey(WorkingKeyType.MAC,
						ISOUtils.hex2byte(enWKMac), ISOUtils.hex2byte(enKCVMac));
				Log.d(TAG, "工作key装载成功");
				((AppConfig) getApplication()).setKeyForSign(true);
				sendHandler(mHandler, null, 6);
			} else {
				Log.d(TAG, "工作key装载失败");
				sendHandler(mHandler, null, 7);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.d(TAG, "工作key装载失败");
			sendHandler(mHandler, null, 7);
		}
	}

	/**
	 * Works only for IC cards: hands the reply's DCData and responseCode to the card on a
	 * background thread. A new write starts only when no earlier one is still alive, so a call
	 * made while one runs is dropped. Messages 2 and 25 call this with null before showing the
	 * failure page.
	 */
	private void inutDcData(String result) {
		if (waybillInfo.isICCard) {
			String responseCode = AppUtils.getValueKey(
					"<responseCode>(.*?)</responseCode>", result);
			String outDCData = AppUtils.getValueKey(
					"<DCData>(.*?)</DCData>", result);
			if (inputDcDataThread == null || !inputDcDataThread.isAlive()) {
				inputDcDataThread = new InputDcDataThread(outDCData,responseCode);
				inputDcDataThread.start();
			}
		}
	}
	
	/**
	 * Accepts the reply only when the submit reply's SUBMITTIME equals the reply's submitTime. A
	 * mismatch resends the stored message with a new countdown while resendCount is below 3, and
	 * the fourth mismatch sends notice "95" and opens failure type 25. An empty time on either
	 * side fails at once the same way. Returns true only on a match, after clearing the stored
	 * message.
	 */
	private boolean checkST(String result, String requestST) {
		String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", result);
		String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", result.toString());
		String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>",
				result.toString());
		if (!TextUtils.isEmpty(requestST) && !TextUtils.isEmpty(submitTime)) {
			if (!requestST.equals(submitTime)) {
				if (resendCount < 3) {
					try {
						openTimer();
						unionPayPurchaseReguest(resendMessage.get(waybillInfo
								.getOrderId()));
						resendCount++;
						Log.e(TAG, "resendCount: " + resendCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					transNotice(responseCode, submitTime, recordId, "95");
					sendHandler(mHandler, getResources().getString(R.string.mac_fail)
							+ "(st error)", 25);
				}
				return false;
			} else {
				Log.e(TAG, "submitTime ok");
				resendMessage.clear();
				return true;
			}
		} else {
			transNotice(responseCode, submitTime, recordId, "95");
			sendHandler(mHandler, getResources().getString(R.string.mac_fail)
					+ "(st empty)", 25);
			return false;
		}
	}

	/**
	 * Looks the code up as a key in the raw trade resource JSON and returns its text. A match
	 * returns inside the loop, so the last line always yields the fallback with the code in
	 * brackets, which is also what a missing or unreadable resource gives.
	 */
	private String errorMsg(String errorCode) {
		Log.d(TAG, "errorCode: " + errorCode);
		String json = null;
		boolean isEmpty = true;
		try {
			json = JsonUtil.loadTextFromResource(mContext, R.raw.trade);
			JSONObject object = new JSONObject(json);
			for (Iterator itt = object.keys(); itt.hasNext();) {
				String key = itt.next().toString();
				if (key.equals(errorCode)) {
					Log.d(TAG, "key: " + key);
					isEmpty = false;
					return object.getString(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isEmpty ? "未知错误，请联系发卡行（" + errorCode + "）" : null;
	}

	/**
	 * Created with the activity on the main thread, so it delivers there; reader threads, timer
	 * ticks and request callbacks all post here. Codes: 6 start read, 1 card read, 2 failure page
	 * by sweep type, 7 main-key refresh, 4 cancel, -1 cancel with a long toast, 25 failure page of
	 * type 25.
	 */
	public Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6: // 开始读卡
				dismissDialog();
				if (readCardThread == null) {
					readCardThread = new ReadCardThread();
				}
				readCardThread.start();
				break;
			case 1: // 校验卡号
				// Type 2 hands the card number back with result code 1 and makes no server call.
				switch (waybillInfo.getSweepType()) {
				case 0:
					validationBind();
					break;
				case 1:
					balanceQeury(getResources()
							.getString(R.string.search_result));
					break;
				case 2:
					Intent data = new Intent();
					data.putExtra("result", receiveCardNo);
					setResult(1, data);
					finish();
					break;
				case 3:
					balanceQeury(getResources().getString(R.string.data_loading));
					break;
				case 4:
					validationBind();
					break;
				case 5:
					validationBind();
					break;
				case 6:
					validationBind();
					break;
				case 7:
					validationBind();
					break;
				}
				break;
			case 2: // 提交出错
				// First runs the DCData write with null, then opens PayFailActivity with the
				// message and the sweep type as TYPE. Type 2 only shows a toast, and type 4 also
				// reports order status "-2" through notifyhandler before the screen closes.
				dismissDialog();
				inutDcData(null);
				switch (waybillInfo.getSweepType()) {
				case 0:
					startActivity(new Intent(mContext, PayFailActivity.class)
							.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
									0));
					break;
				case 1:
					startActivity(new Intent(mContext, PayFailActivity.class)
							.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
									1));
					break;
				case 2:
					showToast(R.string.sweep_time_out);
					break;
				case 3:
					startActivity(new Intent(mContext, PayFailActivity.class)
							.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
									3));
					break;
				case 4:
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);
					startActivity(new Intent(mContext, PayFailActivity.class)
							.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
									4));
					break;
				case 5:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
							5));
					break;
				case 6:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
							6));
					break;
				case 7:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
							7));
					break;
				}
				finish();
				break;
			case 7:
				try {
					// Sign-in failed: fetch the main key again; success loops back to isSignIn.
					getMainKeyReguest(); // 重新签到
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case 4: // 取消
				// Resets the reader on its own thread, cancels the latest request, shows any text,
				// reports "-2" for order payments and closes the screen.
				exit();
				cancelLoadControler();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT)
							.show();
				}
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);
				}
				finish();
				break;
			// Like the cancel message but without a reader reset, and the toast is long.
			case -1:
				dismissDialog();
				cancelLoadControler();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);
				}
				finish();
				break;
			// Used for submit-time and MAC failures; the failure page gets TYPE 25 whatever the
			// sweep type.
			case 25: // 提交出错
				dismissDialog();
				inutDcData(null);
				startActivity(new Intent(mContext, PayFailActivity.class)
						.putExtra("MSG", (String) msg.obj).putExtra("TYPE",
								25));
				finish();
				break;
			default:
				break;
			}
		}
	};

	// 交易状态通知
	Handler notifyhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			try {
				notifyReguest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Reports STATUS "-2" for the order in AppUtils.transactionInfo, built with the encrypt flag
	 * forced on. The post uses action id 2, which is the only id the callback logs.
	 */
	private void notifyReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", AppUtils.transactionInfo.orderId);
		data.put("STATUS", "-2");
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (2 == actionId) {
					Log.e(TAG, "result: " + result.toString());
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this,
				null, true);
		Log.e(TAG, "data: " + root.toString());
		loadControler = RequestManager.getInstance(ReadCardMe31Activity.this)
				.post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 2);
	}

	/**
	 * Cancels only the request stored last; earlier requests keep running.
	 */
	private void cancelLoadControler() {
		if (loadControler != null) {
			loadControler.cancel();
		}
	}

	// 重新获取主密钥
	private void getMainKeyReguest() throws JSONException {
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					if (code == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						Log.d(TAG, "网络读取密钥成功");
						String data = result.optString("ACTION_INFO");
						String mk = null;
						String ckv = null;
						try {
							if (AppConfig.ENCR)
								data = SafeUtil.DecodeDataToText(data);
							JSONObject infoObject = new JSONObject(data);
							mk = infoObject.getString("MK");
							ckv = infoObject.getString("CHKVALUE");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (mk != null && ckv != null) {
							Log.d(TAG, "开始更新MK..");
							boolean isSucc = controller.updateMainKey(mk, ckv);
							if (isSucc) {
								isSignIn();
							} else {
								sendHandler(
										mHandler,
										getResources().getString(
												R.string.network_error),
										2);
							}

						} else {
							sendHandler(mHandler, getResources()
									.getString(R.string.network_error),
									2);
						}
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					} else {
						sendHandler(mHandler,
								result.optString("ACTION_RETURN_TIPS"),
								2);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("REFRESH_KEY", null, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getSN(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Null or empty text leaves msg.obj null, and the handler cases cast it to String. It can be
	 * called from the reader, timer and callback threads because the handler delivers on its own
	 * looper.
	 */
	private void sendHandler(Handler handler, String msgStr, int flag) {
		Message msg = handler.obtainMessage();
		msg.what = flag;
		if (!TextUtils.isEmpty(msgStr)) {
			msg.obj = msgStr;
		}
		handler.sendMessage(msg);
	}

	/**
	 * Starts at most one countdown at a time: the first tick comes 1 s after start and then one
	 * every second. Each tick lowers num until it reaches 0, and every tick after that posts the
	 * network-error failure. With num at 160, that first post comes about 161 s after the first
	 * open. A restarted timer continues from the num the last one left.
	 */
	private void openTimer() {
		if (mTimer == null) {
			mTimerTask = new TimerTask() {

				@Override
				public void run() {
					if (num > 0) {
						Log.d(TAG, "pay time out: " + num);
						num--;
					} else {
						sendHandler(mHandler, getResources().getString(
								R.string.network_error), 2);
					}
				}
			};
			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	/**
	 * Cancels and drops both so the next openTimer builds a new timer; does nothing when no timer
	 * exists.
	 */
	private void closeTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}

	/**
	 * Runs readCard off the main thread; its result arrives as a mHandler message.
	 */
	class ReadCardThread extends Thread {

		@Override
		public void run() {
			readCard();
		}

	}

	/**
	 * Resets the reader off the main thread; exit starts one only when no earlier reset is still
	 * alive.
	 */
	class ExitThread extends Thread {

		@Override
		public void run() {
			Log.e(TAG, "执行取消");
			controller.reset();
		}

	}

	/**
	 * Carries the reply's DCData and response code to CardUtilsMe31.inputDCData; a failure there
	 * is only printed.
	 */
	class InputDcDataThread extends Thread {
		String outDCData, responseCode;

		public InputDcDataThread(String outDCData,String responseCode) {
			super();
			this.outDCData = outDCData;
			this.responseCode=responseCode;
		}

		@Override
		public void run() {
			try {
				CardUtilsMe31.inputDCData(controller, outDCData,responseCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	private void exit() {
		if (exitThread != null && exitThread.isAlive()) {
			Log.e(TAG, "线程isAlive,返回");
		} else {
			exitThread = new ExitThread();
			exitThread.start();
		}
	}

	/**
	 * Posts the cancel message, which resets the reader and cancels the latest request; the
	 * handler runs after super.onBackPressed returns.
	 */
	@Override
	public void onBackPressed() {
		sendHandler(mHandler, null, 4);
		super.onBackPressed();
	}

	/**
	 * Stops the countdown so no later tick posts a failure for a destroyed screen.
	 */
	@Override
	protected void onDestroy() {
		closeTimer();
		super.onDestroy();
	}

	/**
	 * Same cancel path as the back key.
	 */
	private class LeftBackListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			sendHandler(mHandler, null, 4);
		}
	}
}
