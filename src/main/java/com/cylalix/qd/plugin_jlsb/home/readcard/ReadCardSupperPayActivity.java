/*
 * Runs one card-reader swipe and then the server and bank-message exchange that the waybill's
 * sweep type selects: payments (types 0 and 4 to 7), balance query (type 1), unbinding check (type
 * 3) or returning a card number (type 2). onCreate builds the screen and starts ReadCardThread,
 * which calls CardUtilsSupperPay.getCardCipher. The reader result reaches mHandler, and every
 * later step reports back to it as a numbered message. For payments, the path is the VERIFY_CANCEL
 * check, an optional unbind, a type-specific payment request and, for types 0 and 4 only, a risk
 * check and user lock. It then sends the UnionPay XML, checks the submit time, has the server
 * verify the MAC, and parses the reply. The steps share fields that each stage fills for the next:
 * random, submitTime, contentForCard, transXml, requestST and riskSrialNumber, plus one countdown
 * timer and the latest request handle.
 */
package com.cylalix.qd.plugin_jlsb.home.readcard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.PhoneCallListener;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtilsSupperPay;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ConversionUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtilHzf;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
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

/**
 * 刷卡界面
 */
public class ReadCardSupperPayActivity extends BaseActivity{
	
	private final static String TAG = "ReadCardSupperPayActivity";
	private Context mContext;
	/**
	 * Eight random bytes made once in onCreate. The same bytes go to the card reader for the
	 * cipher and, hex-encoded, into RANDOMCODE of every payment and balance request, so the reader
	 * and the server see one value.
	 */
	private byte[] random;
	/**
	 * Card data from the reader with its first two and last four characters removed in cardResult;
	 * sent as MDATA in the payment and balance requests.
	 */
	private String contentForCard;
	private ImageView iamge_card;
	private TextView totalAmount;
	
	private LinearLayout topInfoLayout;
	private TextView merchantName;
	private TextView operaterName;
	
	private Animation cardAnimation;
	private WayBillInfo waybillInfo;
	private EquipmentInfo equipmentInfo;
	/**
	 * Created and started once in initData; its run method blocks on the reader, so it stays off
	 * the main thread.
	 */
	private ReadCardThread readCardThread = null;
	/**
	 * Holds the thread that writes the bank's DCData back to an IC card; inutDcData starts a new
	 * one only when none is alive.
	 */
	private InputDcDataThread inputDcDataThread = null;
	/**
	 * Holds the thread that tells the reader to cancel; exit starts a new one only when the
	 * previous one has ended.
	 */
	private ExitThread exitThread = null;
	private TelephonyManager mTelephonyManager;
	/**
	 * Read by the phone listener: while it is false, a call going off-hook aborts the screen
	 * through message 5.
	 */
	private boolean stopTime = false;
	/**
	 * Maps the order id to the UnionPay message last sent, so checkST can resend the same text;
	 * rebuilt on each unionPayPurchaseReguest and cleared once the submit time matches.
	 */
	private HashMap<String,String> resendMessage = null;
	/**
	 * SUBMITTIME returned by the server with TRANSXML; checkST requires the UnionPay reply's
	 * submitTime to equal it.
	 */
	private String requestST = null;
	/**
	 * Time taken when the card is read; it goes into the reader cipher and, through
	 * changeSubmitTime, into SUBMIT_TIME of the type 0 payment.
	 */
	private String submitTime;
	/**
	 * Card number and CSN from the unbind check's ACTION_INFO, kept so queryUnbindNoticeReguest
	 * can report them after the unbind message returns.
	 */
	private String cardNo;
	private String csn;
	/**
	 * Amount in yuan from the TOTAL_AMOUNT extra; shown on screen, passed to the reader as is, and
	 * converted with yuanToFen for every request field.
	 */
	private String total;
	/**
	 * Main card account from the balance response; shown with the balance and compared with the
	 * payment card in validationCardNo.
	 */
	private String swipCardNo;
	/**
	 * Returned as the "result" extra when sweep type 2 reaches message 1.
	 */
	private String receiveCardNo;
	
	/**
	 * Every post overwrites this field, so cancelLoadControler can cancel only the most recent
	 * request.
	 */
	private LoadControler loadControler;
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Countdown in timer ticks of one second. It is never reset here, so all openTimer calls in
	 * one activity share the same 160 ticks.
	 */
	private int num = 160;

	/**
	 * Number of resends done after a submit-time mismatch; checkST stops resending once it reaches
	 * 3.
	 */
	private int resendCount = 0;
	/**
	 * Number of MAC-check retries after a 900002 network error; queryCheckMAC stops retrying at 3.
	 */
	private int macCount = 0;
	private LinearLayout left_back_layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		random = AppUtils.getRandom(8);
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Registered here and removed in onDestroy with LISTEN_NONE, so the listener does not
        // outlive the screen.
        mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);			
		initView();
		initData();
	}

	private void initView() {
		// Both extras must be present: initData, the handler and every request dereference
		// waybillInfo, and parseSubmitResult writes to equipmentInfo.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");
		
		setContentView(R.layout.sweep_card);
		
		topInfoLayout = (LinearLayout) findViewById(R.id.sweep_top_info_layout);
		totalAmount = (TextView) findViewById(R.id.sweep_amount);
		setTitleBar();
		iamge_card = (ImageView) findViewById(R.id.iamge_card);
		merchantName = (TextView)findViewById(R.id.records_merchant_name);
		operaterName = (TextView)findViewById(R.id.records_operater_name);
		
		// Starts the swipe hint animation at once; onDestroy cancels it.
		cardAnimation = AnimationUtils.loadAnimation(this, R.anim.card_swip);
		
		totalAmount.getPaint().setFakeBoldText(true);
		
		iamge_card.setAnimation(cardAnimation);
		cardAnimation.startNow();
	}
	
	/**
	 * Hides the normal title and right view, shows the card header titled 刷卡, and wires the back
	 * area.
	 */
	private void setTitleBar() {
		LinearLayout app_right_view = (LinearLayout) findViewById(R.id.app_right_view);
		TextView app_title_text = (TextView) findViewById(R.id.app_title_text);
		LinearLayout card_layout = (LinearLayout) findViewById(R.id.card_layout);
		
		app_right_view.setVisibility(View.GONE);
		app_title_text.setVisibility(View.GONE);
		card_layout.setVisibility(View.VISIBLE);
		TextView textView = (TextView) findViewById(R.id.card_topbar_title);
		textView.setText("刷卡");
		
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new LeftBackListener());
	}
	
	/**
	 * Back arrow uses the same path as the system back key: message 4 cancels the reader and the
	 * request and closes the screen.
	 */
	private class LeftBackListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			sendHandler(mHandler, null, 4);
		}
	}

	/**
	 * Must run only once per instance, because it starts readCardThread and a Thread can be
	 * started only once.
	 */
	private void initData() {
		total = getIntent().getStringExtra("TOTAL_AMOUNT");

		// Types 0 and 4 to 7 fill the header in the same way; other types leave topInfoLayout as
		// the layout file sets it. The short merchant name is used when present, otherwise the
		// full name, followed by a grey bar and the net name rendered through Html.fromHtml.
		switch (waybillInfo.getSweepType()) {
		case 0:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName;
			if(TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
				merName = waybillInfo.getMerchantName();
			}else{
				merName = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 4:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName2;
			if(TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
				merName2 = waybillInfo.getMerchantName();
			}else{
				merName2 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName2+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 5:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName3;
			if(TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
				merName3 = waybillInfo.getMerchantName();
			}else{
				merName3 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName3+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 6:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName4;
			if(TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
				merName4 = waybillInfo.getMerchantName();
			}else{
				merName4 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName4+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		case 7:
			topInfoLayout.setVisibility(View.VISIBLE);
			totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
			String merName5;
			if(TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
				merName5 = waybillInfo.getMerchantName();
			}else{
				merName5 = waybillInfo.getMerchantShortName();
			}
			merchantName.setText(Html.fromHtml(merName5+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
			operaterName.setText(waybillInfo.getAcountName());
			break;
		default:
			break;
		}
		
			
		// Registered before the reader starts so that unplugging the reader during the swipe posts
		// message 3 and ends the screen.
		AppUtils.setDeviceChangeListener(deviceChangeListener);
		
		if (readCardThread == null) {
			readCardThread = new ReadCardThread();
		}
		readCardThread.start();
	}

	/**
	 * Reads the card on a worker thread because the reader call blocks; the result travels back
	 * only through mHandler.
	 */
	class ReadCardThread extends Thread {

		@Override
		public void run() {
			readCard();
		}
	}

	/**
	 * Types 1 and 3 pass an amount of "0" because no money moves. Type 2 and unknown types leave
	 * result null, which cardResult turns into message 4 and so ends the screen. Exceptions from
	 * the reader or from cardResult are only printed, with no message posted.
	 */
	private void readCard() {
		JSONObject result = null;
		try {
			submitTime = CommonUtils.getSubmitTime();
			switch (waybillInfo.getSweepType()) {
			case 0:
				// 消费
				result = CardUtilsSupperPay.getCardCipher(random, total, submitTime);
				break;
			case 1:
				// 余额查询
				result = CardUtilsSupperPay.getCardCipher(random, "0", submitTime);
				break;
			case 3:
				// 取消绑定
				result = CardUtilsSupperPay.getCardCipher(random, "0", submitTime);
				break;
			case 4:
				// 订单支付
				result = CardUtilsSupperPay.getCardCipher(random, total, submitTime);
				break;
			case 5:
				// 信用卡还款
				result = CardUtilsSupperPay.getCardCipher(random, total, submitTime);
				break;
			case 6:
				// 水费
				result = CardUtilsSupperPay.getCardCipher(random, total, submitTime);
				break;
			case 7:
				// 电费
				result = CardUtilsSupperPay.getCardCipher(random, total, submitTime);
				break;
			default:
				break;
			}
			
			cardResult(result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	
		

	}
	
	
	
	/**
	 * Runs on the reader thread. State "9000" is success, "8005" exits silently, "8004" and "8027"
	 * show a timeout toast, and any other state shows its code. Success needs data of at least six
	 * characters: for "0A1234567890FFFF", substring(2, 12) keeps "1234567890".
	 */
	private void cardResult(JSONObject result) {
		if (result != null) {
			String state = result.optString("state");
			Log.e(TAG, "state:" + state);
			if (state.equals("9000")) {
				contentForCard = result.optString("data");
				contentForCard = contentForCard.substring(2,
						contentForCard.length() - 4);
				// Only type "01" marks the card as IC. Otherwise isICCard keeps whatever value the
				// waybill arrived with, and that flag later decides CARD_TYPE and the DCData
				// write-back.
				if ("01".equals(result.optString("type"))) {
					waybillInfo.setICCard(true);
					Log.d(TAG, "isICCard: " + waybillInfo.isICCard);
				}
				// Message 1 moves the flow onto the main thread, where the handler picks
				// validationBind or balanceQeury by sweep type.
				sendHandler(mHandler, null, 1);
			} else if (state.equals("8005")) {
				sendHandler(mHandler, null, 4);
			} else if (state.equals("8004") || state.equals("8027")) {// 刷卡超时。
				sendHandler(mHandler, "刷卡超时,请重试(" + state + ")", 4);
			} else {
				sendHandler(mHandler, "其它错误,请联系客服(" + state + ")", 4);
			}
		} else {
			Log.e(TAG, "result 1 null");
			sendHandler(mHandler, null, 4);
		}
	}
	
	/**
	 * Skips the work when the screen is already closing, since the handler message can arrive
	 * after finish. Otherwise it shows a non-cancellable "trading" dialog that later failure
	 * handlers dismiss.
	 */
	private void validationBind() {
		if (isFinishing()) {
			return;
		}
		showDialog(getResources().getString(R.string.trading), false);
		try {
			queryIsUnbindReguest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Shares the finishing guard with validationBind; the dialog text differs between balance
	 * (type 1) and unbinding (type 3), and an empty text shows no dialog.
	 */
	private void balanceQeury(String msg) {
		if (isFinishing()) {
			return;
		}
		
		if (!TextUtils.isEmpty(msg)) {
			showDialog(msg, false);
		}
		
		try {
			queryBalanceRequest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 验证是否取绑
	 * @throws JSONException
	 */
	private void queryIsUnbindReguest() throws JSONException {

		// Only actionId 0 is handled, which matches the id passed to post below.
		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}			

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "验证是否取绑返回: " + result.toString());
					// An unbind is needed only when the call succeeded and ACTION_INFO is neither
					// empty nor "{}". Any other reply, including an error, falls through to the
					// payment request directly.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result) && 
							!TextUtils.isEmpty(result.optString("ACTION_INFO")) && 
							!result.optString("ACTION_INFO").equals("{}")) {
						Log.e(TAG, "需要取绑");
						parseIsUnbindResult(result);
					} else {
						Log.e(TAG, "无需取绑");
						try {
							// Types 5 to 7 clear the order id first. As a result, resendMessage is
							// keyed by null and queryCheckMAC sends a null ORDER_ID for them.
							switch (waybillInfo.getSweepType()) {
							case 0:
								if (!waybillInfo.isICCard) {
									Log.d(TAG, "磁条卡支付流程");
								} else {
									Log.d(TAG, "IC卡支付流程");
								}
								queryPaymentReguest();
								break;
							// Types 4 to 7 send their payment request for magnetic-stripe and IC
							// cards alike.
							case 4:
								orderPaymentReguest();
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
		};

		JSONObject root = JsonUtil.buildJSON("VERIFY_CANCEL", null, this, 
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0,10000);

	}
	
	/**
	 * Decodes ACTION_INFO when AppConfig.ENCR is set and stores CARDNO and CSN for the later
	 * notice. It starts the countdown before sending CANCELXML, so a reply that never comes still
	 * ends in message 2. Parse errors report a server connection error.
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
	
	/**
	 * 通知平台取绑成功
	 * @throws JSONException
	 */
	private void queryUnbindNoticeReguest() throws JSONException {

		// Reports a finished unbind using the CARDNO and CSN kept earlier; its reply is only
		// logged, and the payment flow never waits for it.
		JSONObject data = new JSONObject();
		data.put("CARDNO", cardNo);
		data.put("CSN", csn);

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}			

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {

				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						Log.d(TAG, "取绑通知成功");
					} else {
						Log.d(TAG, "取绑通知失败");
					}
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("CANCEL_RESULT", data, this, 
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	
	/**
	 * 通知支付
	 * @throws JSONException
	 */
	private void queryPaymentReguest() throws JSONException {
		// The type 0 consume request. TRANSMONEY is in fen, SUBMIT_TIME is the reader time
		// reformatted, and CARD_TYPE is "1" for IC and "0" otherwise.
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", waybillInfo.getOrderId());
		data.put("ACOUNT_CODE", waybillInfo.getMobile());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("SUBMIT_TIME",AppUtils.changeSubmitTime(submitTime));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("CARD_TYPE", waybillInfo.isICCard ? "1" : "0");
		data.put("MDATA", contentForCard);

		OnRequestListener listener = new OnRequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			// This branch order is repeated in the other payment requests. Success parses
			// ACTION_INFO; STATUS_ERR with code 900002 shows the network error; STATUS_OK with a
			// data error shows the server's tip, or a busy text with the code; anything else shows
			// a busy text with the code. Every failure goes to message 2.
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod + ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付(" + result.optString("ACTION_RETURN_CODE") + ")", 2);
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("SUPERPAY_TRANS_ONLINE", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(),
				AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 订单支付
	 * @throws JSONException
	 */
	private void orderPaymentReguest() throws JSONException {
		// Order payment (type 4) takes the order and merchant values from the shared
		// AppUtils.transactionInfo rather than from waybillInfo, so that object must be filled
		// before this screen opens.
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
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod + ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付(" + result.optString("ACTION_RETURN_CODE") + ")", 2);
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("HZF_TRANS", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(),
				AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 信用卡还款
	 * 
	 * @throws JSONException
	 */
	private void creditPaymentReguest() throws JSONException {
		// Credit card repayment (type 5); RECEIVECARD is the card being repaid, taken from the
		// waybill.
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
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod + ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付(" + result.optString("ACTION_RETURN_CODE") + ")", 2);
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("CREDITCARD_REPAY", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(),
				AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 支付水费，电费
	 * @throws JSONException
	 */
	private void multichannelShuiChargeReguest() throws JSONException {
		// Used for both water (type 6) and electricity (type 7); SERVICEINFO carries the bill
		// details from the waybill, and the fields after it are sent exactly as written.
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
		data.put("ORDERID", "12345678");
		data.put("MERCHANTID", "898420173920186");
		data.put("MERCHANTNAME", "123456");
		data.put("TERMINAL", "67109918");
		data.put("SPID", "0074");
		data.put("SECURITYCHIPTP", "51");

		OnRequestListener listener = new OnRequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSubmitResult(result);
					} else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						String tip = result.optString("ACTION_RETURN_TIPS");
						String cod = result.optString("ACTION_RETURN_CODE");
						tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod + ")" : tip;
						sendHandler(mHandler, tip, 2);
					} else {
						sendHandler(mHandler, "系统繁忙，请稍后支付(" + result.optString("ACTION_RETURN_CODE") + ")", 2);
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("WATER_BILL_PAY", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(),
				AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	
	/**
	 * Common success path for all payment types. An empty or "{}" ACTION_INFO fails at once.
	 * Otherwise it copies print and card data into the waybill, and keeps SUBMITTIME and TRANSXML
	 * for the UnionPay step.
	 */
	private void parseSubmitResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (data == null || data.equals("") || data.equals("{}")) {
			sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
			return;
		}
		try {
			if (AppConfig.ENCR) {
				data = SafeUtil.DecodeDataToText(data);
			}

			JSONObject infoObject = new JSONObject(data);
			waybillInfo.setPrintFlag(infoObject.optString("PRINT_FLAG"));
			// For types 4 to 7 the print flag from the server is replaced with "3".
			if(waybillInfo.getSweepType()==4||waybillInfo.getSweepType()==5||waybillInfo.getSweepType()==6||waybillInfo.getSweepType()==7){
				waybillInfo.setPrintFlag("3");
			}
			equipmentInfo.setPrintType(infoObject.optString("PRINT_TYPE"));
			waybillInfo.setMainCardAcount(infoObject
					.optString("MAINCARDACCOUNT"));
			waybillInfo
					.setAmount(AppUtils.parseToYuan(infoObject
							.optString("BILLAMOUNT")));
			requestST = infoObject.optString("SUBMITTIME");
			transXml = infoObject.optString("TRANSXML");
			waybillInfo.setCSN(infoObject.optString("CSN"));
			// Types 5 to 7 go straight to UnionPay. Types 0 and 4 first pass the risk check and
			// user lock, which start the UnionPay request themselves.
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
		
	}
	
	/**
	 * Serial number from the VALID_PAY reply, echoed as RISKSERIALNUMBER in the later TRADE_STATE
	 * notice; it stays null when the risk step is skipped.
	 */
	private String riskSrialNumber;
	
	/**
	 * Posts VALID_PAY to MPIURL with the card account from parseSubmitResult and the amount in
	 * fen, using a different buildJSON overload from the app-server requests. On success it reads
	 * RISKSERIALNUMBER and chains to lockUserRequest; on an error it shows the common error text
	 * through message 2.
	 */
	private void RiskCheckBeforePayment() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig)getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("FROM_ACCOUNT", waybillInfo.getMainCardAcount());
		data.put("RECEIVE_ACCOUNT", "");
		data.put("AMOUNT", AppUtils.yuanToFen(total));
		JSONObject root = JsonUtil.buildJSON("VALID_PAY", data, this, null,
				AppConfig.ENCR, waybillInfo.getPsamNo(), waybillInfo.getMobile());
		OnRequestListener riskCheckListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " RiskCheckBeforePayment() code >> ", code + "");
				if (code != OnRequestListener.STATUS_ERR && !CommonUtils.isDataError(result)) {
					String encodeInfoStr = result.optString("ACTION_INFO");
					if (AppConfig.ENCR) {
						encodeInfoStr = SafeUtil.DecodeDataToText(encodeInfoStr);
					}
					JSONObject infoObject = null;
					try {
						infoObject = new JSONObject(encodeInfoStr);
					} catch (JSONException e1) {
						e1.printStackTrace(); 
					}
					if (infoObject == null) {
						sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
					}
					try {
						riskSrialNumber = infoObject.optString("RISKSERIALNUMBER");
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
					sendHandler(mHandler, AppUtils.getCommonError(result), 2);
				}
			}
		};
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, riskCheckListener, 0);
	}
	
	/**
	 * Sends LOCK_USER with STATUS "0" for the pay order. Only on success does it start the
	 * countdown and send the stored transXml to UnionPay, so a failed lock ends the flow before
	 * any bank message.
	 */
	private void lockUserRequest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig)getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("STATUS", "0");
		JSONObject root = JsonUtil.buildJSON("LOCK_USER", data, this, null, AppConfig.ENCR);
		OnRequestListener lockUserListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " lockUserRequest() code >> ", code + "");
				if (code != OnRequestListener.STATUS_ERR && !CommonUtils.isDataError(result)) {
					try {
						openTimer();
						unionPayPurchaseReguest(transXml);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					sendHandler(mHandler, AppUtils.getCommonError(result), 2);
				}
			}
		};
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, lockUserListener, 0);
	}
	
	/**
	 * 发送取绑报文
	 * 
	 * @throws JSONException
	 */
	private void queryUnbindReguest(String postMSG) throws JSONException {

		OnRequestListener listener = new OnRequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				if (actionId == 0) {
					// Stops the countdown started in parseIsUnbindResult. The payment stage
					// restarts it later, from the remaining value of num.
					closeTimer();
					Log.d(TAG, "code: " + code);
					try {
						switch (waybillInfo.getSweepType()) {
						case 0:
							queryPaymentReguest();
							break;
						case 4:
							orderPaymentReguest();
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
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isUnbindError(result)) {
						Log.d(TAG, "取绑成功");
						try {
							queryUnbindNoticeReguest();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				
			}
		};
		
		loadControler = RequestManager.getInstance(this).postLSTimeOut(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0,10000);
		
	}

	/**
	 * Bank message from the server: set by parseSubmitResult for payments and by
	 * parseBalanceResult for balance and unbinding.
	 */
	private String transXml;
	/**
	 * 发送交易报文
	 * 
	 * @throws JSONException
	 */
	private void unionPayPurchaseReguest(String postMSG) throws JSONException {
		resendMessage = new HashMap<String, String>();
		resendMessage.put(waybillInfo.getOrderId(), postMSG);

		OnRequestListener listener = new OnRequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				// Stops the countdown as soon as a reply arrives. A matching submit time leads to
				// the MAC check; a mismatch leaves checkST to resend or give up.
				if (actionId == 0) {
					closeTimer();
					if (OnRequestListener.STATUS_ERR == code && result.equals("900002")) {
						Log.d(TAG, "network_error");
						sendHandler(mHandler,
								getResources().getString(R.string.network_error), 2);
					} else if (code == OnRequestListener.STATUS_OK) {
						if (checkST(result, requestST)) {
							checkMac(result);
						}
					} else {
						sendHandler(mHandler,
								getResources().getString(R.string.network_error), 2);
					}
				}
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				
			}
		};
		
		loadControler = RequestManager.getInstance(this).postLS(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0);
		
	}

	/**
	 * Runs only after the MAC passed. It first writes DCData back to an IC card, then needs
	 * submitTime of at least 14 characters: characters 0 to 7 become the transaction date and 8 to
	 * 13 the time.
	 */
	private void parseUnionPayPurchaseResult(String result) {
		inutDcData(result);
		String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", result);

		// 报文时间
		String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", result.toString());
		// 交易流水号
		String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>",
				result.toString());
		waybillInfo.setTransDate(AppUtils.StringToDate(submitTime.substring(0,
				8)));
		waybillInfo.setTransTime(AppUtils.StringToTime(submitTime.substring(8,
				14)));
		waybillInfo.setRecordId(recordId);
		// Check code "00" is sent only for response code "00"; any other response code is reported
		// with "01".
		transNotice(responseCode, submitTime, recordId,
				"00".equals(responseCode) ? "00" : "01");
		// Success opens DetailsActivity with the updated waybill and equipment info; any other
		// code shows its text from the trade table on the failure page.
		if ("00".equals(responseCode)) {
			dismissDialog();
			Intent intent = new Intent(mContext, DetailsActivity.class);
			intent.putExtra("WAYBILL_INFO", waybillInfo);
			intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
			startActivity(intent);
			finish();
		} else {
			sendHandler(mHandler, errorMsg(responseCode), 2);
		}
	}

	/**
	 * 验证mac
	 * 
	 * @param result
	 */
	private void checkMac(String result) {
		try {			
			queryCheckMAC(waybillInfo.getOrderId(), waybillInfo.getMerchantId(), 
					waybillInfo.getMainCardAcount(), result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 校验银联返回报文的MAC
	 * @throws JSONException 
	 */
	private void queryCheckMAC(String orderId, String merId, String mainCardAcount, 
			final String transXml) throws JSONException {
		final String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", transXml);
		final String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", transXml.toString());
		final String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>", transXml.toString());

		JSONObject data = new JSONObject();
		// For type 4 the order id is put as null, and org.json's put removes the key for a null
		// value, so ORDER_ID is left out of the request.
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
			public void onStrRequested(int code, String result, int actionId) {
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						Log.e(TAG, "MAC ok");
						parseUnionPayPurchaseResult(transXml);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE").equals(
									"900002")) {
						// macCount is read before it is raised, so three 900002 failures retry and
						// the fourth gives up. Trace: 0→retry, 1→retry, 2→retry, 3→notice "96" and
						// message 25.
						if (macCount < 3) {
							checkMac(transXml);
							macCount++;
						} else {
							transNotice(responseCode, submitTime, recordId, "96");
							sendHandler(mHandler,getResources().getString(R.string.mac_net_error) + "(mac error)", 25);
						}
					} else {
						transNotice(responseCode, submitTime, recordId, "96");
						sendHandler(mHandler,
								getResources().getString(R.string.mac_fail)
										+ "(mac error)", 25);
					}
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("TRANS_RESVALID", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getSN());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 通知平台交易状态，并记录交易信息
	 * @param code
	 * @param submitTime
	 * @param transSerialNumber
	 * @param checkCode
	 */
	private void transNotice(String code, String submitTime, String transSerialNumber, String checkCode) {
		try {
			if (waybillInfo.getSweepType() == 5
					|| waybillInfo.getSweepType() == 6
					|| waybillInfo.getSweepType() == 7) {
				createTradingRecord(transSerialNumber,
						AppUtils.formatTime(submitTime), code, checkCode);
			} else {
				queryNotifyTradeState(code, transSerialNumber,
						AppUtils.formatTime(submitTime), checkCode);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 通知业务平台交易状态
	 * @param responseCode
	 * @param transSerialNumber
	 * @throws JSONException
	 */
	private void queryNotifyTradeState(String responseCode,
			String transSerialNumber, String submitTime, String status) throws JSONException{
		JSONObject data = new JSONObject();
		data.put("STATUS", status);
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("RISKSERIALNUMBER", riskSrialNumber);
		data.put("RESPONSECODE", responseCode);
		data.put("TRANSSERIALNUMBER", transSerialNumber);
		data.put("SUBMITTIME", submitTime);
		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this, null, AppConfig.ENCR);
		Log.e(TAG + " notifyTradeState() root >>", root.toString());
		OnRequestListener notifyTradeListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString());
			}
		};
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
	}
	
	/**
	 * 记录信用卡还款、水费、电费的交易信息，按sweepType区分
	 * @param transSerialNumber
	 * @param submitTime
	 * @param checkCode
	 * @throws JSONException
	 */
	private void createTradingRecord(String transSerialNumber, String submitTime, String code,String checkCode)throws JSONException{
		JSONObject data = new JSONObject();
		String appId = "999";
		String innerAppId = "103";
		if (waybillInfo.getSweepType() == 6) { // 水费
			innerAppId = "202";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());
		} else if (waybillInfo.getSweepType() == 7) { // 电费
			innerAppId = "203";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());
		} else { // 信用卡还款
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
		if (code != null && code.equals("00")) {
			status = "88";
		} else {
			status = "2";
		}
		data.put("STATUS", status);
		data.put("AMOUNT", AppUtils.yuanToFen(total));
		JSONObject root = JsonUtilHzf.buildJSON("TRADING_RECORD", data, this, appId, true);
		OnRequestListener notifyTradeListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString());
			}
		};
		loadControler = RequestManager.getInstance(this).post(AppData.BusinessURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
	}
	
	/**
	 * Matches the swiped card to the payment card by the first six and last four characters only.
	 * Both strings need at least six characters. For example, "6222001234567890" matches
	 * "6222009999997890".
	 */
	private boolean validationCardNo(){
		String payCardAcount = waybillInfo.getMainCardAcount();
		String localSix = swipCardNo.substring(0, 6);
		String paySix = payCardAcount.substring(0,6);

		String localLastFour = swipCardNo.substring(swipCardNo.length()-4, swipCardNo.length());
		String payLastFour = payCardAcount.substring(payCardAcount.length()-4, payCardAcount.length());

		if(paySix.equals(localSix) && payLastFour.equals(localLastFour)){
			return true;
		}
		return false;
		
	}

	/**************************************************** 余额查询 ****************************************************/
	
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
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG, "result: " + result.toString());
				if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
					parseBalanceResult(result);
				} else if (OnRequestListener.STATUS_ERR == code
						&& result.optString("ACTION_RETURN_CODE").equals(
								"900002")) {
					sendHandler(mHandler,
							getResources().getString(R.string.network_error), 2);
				} else if (code == OnRequestListener.STATUS_OK) {
					String tip = result.optString("ACTION_RETURN_TIPS");
					String cod = result.optString("ACTION_RETURN_CODE");
					tip = TextUtils.isEmpty(tip) ? "系统繁忙，请稍后重试(" + cod + ")"
							: tip;
					sendHandler(mHandler, tip, 2);
				} else {
					sendHandler(mHandler, "系统繁忙，请稍后支付("
							+ result.optString("ACTION_RETURN_CODE") + ")", 2);
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("SUPERPAY_SEARCH_BALANCE", data, this,
				((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getSN());

		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	
	

	/**
	 * Decodes ACTION_INFO when AppConfig.ENCR is set and keeps TRANSXML and the card account. An
	 * empty value makes the JSON parse throw, which is reported as a server connection error. The
	 * countdown starts before the bank message goes out.
	 */
	private void parseBalanceResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (data == null) {
			return;
		}
		try {
			if (AppConfig.ENCR) {
				data = SafeUtil.DecodeDataToText(data);
			}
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
	
	/**
	 * 发送余额查询报文
	 * 
	 * @throws JSONException
	 */
	private void unionPayBalanceReguest(String postMSG) throws JSONException {
		
		OnRequestListener listener = new OnRequestListener() {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				Log.d(TAG, "code: " + code);
				closeTimer();
				if (OnRequestListener.STATUS_ERR == code && result.equals("900002")) {
					Log.d(TAG, "network_error");
					sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
				} else {
					parseUnionPayBalanceResult(result);
				}
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				
			}
		};
		loadControler = RequestManager.getInstance(this).postLS(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	
	/**
	 * On "00", type 1 reads the accountBalance value that follows a numeric currency attribute,
	 * converts it to yuan and shows it. Type 3 requires the swiped card to match the payment card
	 * before opening SignActivity, with PsamNo replaced by SN. Other types only close the dialog.
	 */
	private void parseUnionPayBalanceResult(String result) {
		inutDcData(result);
		
		String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", result);

		if ("00".equals(responseCode)) {
			dismissDialog();
			
			if (waybillInfo.getSweepType() == 1) {
				// 交易成功, 显示余额
				String moneyStr = AppUtils.getValueKey(
						"currency=\"\\d+\">(.*?)</accountBalance>", result);
				String moneyStrYuan = AppUtils.parseToYuan(moneyStr);
				Intent intent = new Intent(mContext, BalanceResultActivity.class);
				intent.putExtra("BALANCE_AMOUNT", moneyStrYuan);
				intent.putExtra("CARD_NO", swipCardNo);
				startActivity(intent);
				finish();
			} else if(waybillInfo.getSweepType() == 3) {
				if(!validationCardNo()){
					sendHandler(mHandler, getResources().getString(R.string.undo_card_no_error), 2);
				} else {
					waybillInfo.setPsamNo(waybillInfo.getSN());
					Intent intent = new Intent(mContext, SignActivity.class);
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					startActivity(intent);
					finish();
				}
			}
			
		} else {
			sendHandler(mHandler, errorMsg(responseCode), 2);
		}
	}
	
/**************************************************** 余额查询 ****************************************************/
	
	class InputDcDataThread extends Thread {
		String outDCData;
		String responseCode;

		public InputDcDataThread(String outDCData, String responseCode) {
			this.outDCData = outDCData;
			this.responseCode = responseCode;
		}

		@Override
		public void run() {
			try {
				CardUtilsSupperPay.inputDCData(outDCData, responseCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Does nothing for magnetic cards. The failure handlers call it with null, and then the
	 * extracted values depend on how getValueKey treats null input.
	 */
	private void inutDcData(String result) {
		if (waybillInfo.isICCard) {
			String responseCode = AppUtils.getValueKey(
					"<responseCode>(.*?)</responseCode>", result);
			String outDCData = AppUtils.getValueKey(
					"<DCData>(.*?)</DCData>", result);
			if (inputDcDataThread == null
					|| !inputDcDataThread.isAlive()) {

				inputDcDataThread = new InputDcDataThread(outDCData,
						responseCode);
				inputDcDataThread.start();

			}
		}
	}
	
	/**
	 * Returns true only when the reply's submitTime equals requestST. If either is empty, it
	 * reports "95" and shows message 25. On a mismatch it resends the stored message, at most
	 * three times, restarting the countdown each time; each resend's reply passes through this
	 * check again. After three resends it reports "95". Returning false keeps checkMac from
	 * running.
	 */
	private boolean checkST(String result, String requestST) {
		boolean isOk = true;

		String responseCode = AppUtils.getValueKey(
				"<responseCode>(.*?)</responseCode>", result);

		// 报文时间
		String submitTime = AppUtils.getValueKey(
				"<submitTime>(.*?)</submitTime>", result.toString());

		// 交易流水号
		String recordId = AppUtils.getValueKey(
				"<transSerialNumber>(.*?)</transSerialNumber>",
				result.toString());

		if (TextUtils.isEmpty(requestST) || TextUtils.isEmpty(submitTime)) {
			transNotice(responseCode, submitTime, recordId, "95");
			sendHandler(mHandler,getResources().getString(R.string.mac_fail)+ "(st empty)", 25);
			isOk = false;
		} else {
			if (!requestST.equals(submitTime)) {
				if (resendCount < 3) {
					try {
						openTimer();
						unionPayPurchaseReguest(resendMessage.get(waybillInfo.getOrderId()));
						resendCount++;
						Log.e(TAG, "resendCount: " + resendCount);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					transNotice(responseCode, submitTime, recordId, "95");
					sendHandler(mHandler, getResources()
							.getString(R.string.mac_fail)
							+ "(st error)", 25);
				}
				isOk = false;
			} else {
				Log.e(TAG, "submitTime ok");
				resendMessage.clear();
			}
		}
		return isOk;
	}
	
	/** 读卡器被拔出时结束界面 */
	private AppUtils.DeviceChangeListener deviceChangeListener = new AppUtils.DeviceChangeListener() {
		@Override
		public void onDeviceChanged(boolean hasDevice) {
			if (!hasDevice) {
				sendHandler(mHandler, 
						getResources().getString(R.string.equipment_remove), 3);
			}
		}
	};
	
	
	/**
	 * Looks up the bank response code as a key in the raw trade JSON resource. A missing key or a
	 * read error gives a generic text that ends with the code.
	 */
	private String errorMsg(String errorCode) {
		Log.d(TAG, "errorCode: " + errorCode);
		try {
			String json = JsonUtil.loadTextFromResource(mContext, R.raw.trade);
			JSONObject object = new JSONObject(json);
			for (Iterator itt = object.keys(); itt.hasNext();) {
				String key = itt.next().toString();
				if (key.equals(errorCode)) {
					Log.d(TAG, "key: " + key);
					return object.getString(key);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "未知错误，请联系发卡行（" + errorCode + "）";
	}
	
	/**
	 * Can be called from the reader thread, the timer thread or listener callbacks, because the
	 * message is handled on the thread that created mHandler. An empty text leaves msg.obj null.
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
	 * Message codes: 1 = card read; 2 = failure page by sweep type; 25 = verification failure
	 * page; -1 = toast and close; 3 = reader removed; 4 = user cancel or read failure; 5 = phone
	 * call. Cases 2 to 5 and 25 all finish the activity.
	 */
	public Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (waybillInfo.getSweepType()) {
				case 0:
					// 消费
					validationBind();
					break;
				case 1:
					// 余额查询
					balanceQeury(getResources().getString(R.string.search_result));
					break;
				// Type 2 only collects a card number: it hands receiveCardNo back to the caller
				// with result code 1 and closes.
				case 2:
					Intent data = new Intent();
					data.putExtra("result", receiveCardNo);
					setResult(1, data);
					finish();
					break;
				case 3:
					// 取消绑定
					balanceQeury(getResources().getString(R.string.data_loading));
					break;
				case 4:
					// 订单支付
					validationBind();
					break;
				case 5:
					// 信用卡还款
					validationBind();
					break;
				case 6:
					// 水费
					validationBind();
					break;
				case 7:
					// 电费
					validationBind();
					break;
				default:
					break;
				}
				break;
			case 2:
				dismissDialog();
				// 交易失败
				inutDcData(null);
				
				switch (waybillInfo.getSweepType()) {
				case 0:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 0));
					break;
				case 1:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 1));
					break;
				case 2:
					showToast(R.string.sweep_time_out);
					break;
				case 3:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 3));
					break;
				case 4:
					// An order payment that fails also tells the platform to block the order
					// through notifyhandler.
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);// 阻断交易
					
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 4));
					break;
				case 5:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 5));
					break;
				case 6:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 6));
					break;
				case 7:
					startActivity(new Intent(mContext, PayFailActivity.class)
					.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 7));
					break;
				default:
					break;
				}
				finish();
				break;
			case -1:
				dismissDialog();
				// Cancels the latest request first, so its listener does not run after the screen
				// closes.
				cancelLoadControler();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();
				
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);// 阻断交易
				}
				finish();
				break;
			case 3:
				cancelLoadControler();
				// Stops the reader's audio channel, since the device is gone.
				releaseAudio();
				
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);// 阻断交易
				}
				finish();
				break;
			case 4:
				// Cancels the reader before the request. The toast appears only when a text was
				// given, which lets the back key and "8005" close silently.
				exit();
				cancelLoadControler();
				if (!TextUtils.isEmpty((String) msg.obj)) {
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				}
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);// 阻断交易
				}
				finish();
				break;
			case 5:
				cancelLoadControler();
				// A phone call going off-hook cancels the request and the reader, then shows the
				// communication-failed text.
				exit();
				releaseAudio();
				Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
				
				if (waybillInfo.getSweepType() == 4) {
					Message notifymsg = new Message();
					notifyhandler.sendMessage(notifymsg);// 阻断交易
				}
				finish();
				break;
			case 25:
				dismissDialog();
				// Type 25 reaches the same failure page as type 2, but with TYPE 25 whatever the
				// sweep type.
				inutDcData(null);
				startActivity(new Intent(mContext, PayFailActivity.class)
				.putExtra("MSG", (String) msg.obj).putExtra("TYPE", 25));
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Every message it receives sends one TRADE_STATE "-2" notice for the shared transactionInfo
	 * order.
	 */
	Handler notifyhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			try {
				notifyReguest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * 阻断交易
	 * @throws JSONException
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
			public void onStrRequested(int code, String result, int actionId) {
				
			}			
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (2 == actionId) {
					Log.e(TAG, "result: " + result.toString());
				}
			}
		};

		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this, null, true);
		Log.e(TAG, "data: " + root.toString());
		
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 2);
	}

	

	/**
	 * Ringing is only logged; off-hook while stopTime is false aborts through message 5; idle is
	 * ignored.
	 */
	private PhoneCallListener mPhoneCallListener = new PhoneCallListener() {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			switch (state) {
			case TelephonyManager.CALL_STATE_RINGING:
				com.cylalix.qd.plugin_jlsb.common.Log.d(TAG, "call state:  响铃");
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				com.cylalix.qd.plugin_jlsb.common.Log.d(TAG, "call state: 摘机");
				if (!stopTime) {
					sendHandler(mHandler, 
							getResources().getString(R.string.equipment_communication_failed), 5);
				}
				break;
			case TelephonyManager.CALL_STATE_IDLE:
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	};
	
	/**
	 * Does nothing when no request has been sent yet.
	 */
	private void cancelLoadControler() {
		if (loadControler != null) {
			loadControler.cancel();
		}
	}
	
	/**
	 * Starts at most one timer: a call while one is running keeps it. It ticks each second from a
	 * one-second delay, counting num down. For example, 100 ticks spent in the unbind stage leave
	 * 60 for payment. After num reaches 0, every tick posts message 2 until closeTimer or
	 * onDestroy stops it.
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
						sendHandler(mHandler,
								getResources().getString(R.string.network_error), 2);
					}
				}
			};

			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}
	
	
	/**
	 * Cancels both the Timer and its task and clears the fields, so the next openTimer creates a
	 * fresh timer; num is left as it is.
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
	 * Runs the reader cancel on a worker thread; a second call while the first is still running is
	 * ignored.
	 */
	private void exit() { 
		if (exitThread != null && exitThread.isAlive()) {
			Log.e(TAG, "线程isAlive,返回");
			return;
		}
		
		exitThread = new ExitThread();
		exitThread.start();
	}
	
	class ExitThread extends Thread {
		@Override
		public void run() {
			Log.e(TAG, "执行取消");
			CardUtilsSupperPay.exit();
		}
	}
	
	/**
	 * Stops the reader through CardUtilsSupperPay with this activity's context.
	 */
	private void releaseAudio() {
		Log.e(TAG, "remove 2");
		CardUtilsSupperPay.stopCSwiper(mContext);
	}
	
	@Override
	public void onBackPressed() {
		// Posts message 4 before super finishes the activity, so the reader cancel and request
		// cancel still run when the handler gets to it.
		sendHandler(mHandler, null, 4);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so no failure message is posted after destruction, and unregisters
		// the phone listener added in onCreate.
		cardAnimation.cancel();
		closeTimer();
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
	
}
