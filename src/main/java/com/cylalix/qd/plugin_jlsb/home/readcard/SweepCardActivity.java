/*
 * Runs one card-reading screen that either pays a bill, queries a balance or returns a card
 * number, chosen by waybillInfo.getSweepType(). On create it starts a 90-second countdown. It then
 * starts a worker thread that reads a magnetic-stripe card through CardUtils, or, for IC cards,
 * opens CommunicationActivity and waits for its result. Every outcome is posted to mHandler as a
 * message code: 1 continues the flow, 2 and 25 open a failure page, and -1, 3, 4 and 5 abort.
 * Payment and balance requests go to the app server, and the TRANSXML it returns is forwarded to
 * AppData.UPayURL under a 160-tick timer, a submit-time check with resends, a MAC check with
 * retries, and trade-state notices. Fields such as random, pSamTrack, pSamPin, enCardNo,
 * contentForCard, transXml and requestST carry data between these asynchronous steps, so each step
 * needs the one before it to have succeeded.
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
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.GetConmmonService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.PhoneCallListener;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ConversionUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtilHzf;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CommunicationActivity;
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

public class SweepCardActivity extends BaseActivity
{
	private static final String TAG = "SweepCardActivity";
	/**
	 * Countdown shared by TimeThread, which subtracts one per second, and stopTiming, which sets
	 * it to 0; if it reaches 0 naturally while stopTime is still false, TimeThread posts code 4
	 * and the screen closes.
	 */
	private int seconds = 90;
	
	private Context mContext;
	
	/**
	 * Set only by stopTiming once the card has been read or the screen is destroyed; while false,
	 * a countdown expiry or an answered phone call aborts the screen.
	 */
	private boolean stopTime = false;
	/**
	 * Each worker thread is created lazily; exit() and release() start their thread at most once
	 * per activity, so repeated calls after the first do nothing.
	 */
	private TimeThread timeThread;
	private ExitThread exitThread;
	private ReleaseThread releaseThread;
	private ICThread icThread;
	private InputDcDataThread inputDcDataThread = null;
	private SweepThread sweepThread;  
	
	/** 交易信息内容 */
	private WayBillInfo waybillInfo;
	/**
	 * May be null when the caller passes no EQUIPMENT_INFO extra; parseSubmitResult then writes
	 * the print type into AppUtils.equipmentInfo instead.
	 */
	private EquipmentInfo equipmentInfo;
	/**
	 * Amount in yuan as passed in TOTAL_AMOUNT; every request body converts it with
	 * AppUtils.yuanToFen before sending.
	 */
	private String total;
	/**
	 * Set only for sweep type 2 and handed back to the caller through setResult when code 1 is
	 * handled.
	 */
	private String receiveCardNo;
	/**
	 * Holds waybillInfo's main card account before parseBalanceResult overwrites it with the
	 * server's value, so validationCardNo can compare the two.
	 */
	private String swipCardNo;
	/**
	 * Track and PIN data from a successful magnetic-stripe read in sweepResult; they stay null on
	 * the IC path, which sends contentForCard instead.
	 */
	private StringBuffer pSamTrack;
    private StringBuffer pSamPin;
    /**
     * Card number returned by the magnetic-stripe reader, sent as MAINCARDACCOUNT in the stripe
     * payment and balance requests.
     */
    private String enCardNo;
	/**
	 * cardNo and csn are filled from a pending-unbind answer and echoed back in the CANCEL_RESULT
	 * notice.
	 */
	private String cardNo;
	/**
	 * Generated once per screen; the same value goes to the card reader or CommunicationActivity
	 * and, hex-encoded, into RANDOMCODE of every server request, so the server sees the value the
	 * reader used.
	 */
	private byte[] random;
	private CommandService command;
	private String csn;
	/**
	 * IC card data from icCardResult, minus its first two and last four characters, sent as MDATA
	 * in IC payment and balance requests.
	 */
	private String contentForCard;
	
	/** 交易参数 */
	private HashMap<String, String> resendMessage = null;
	/**
	 * SUBMITTIME returned by the app server in parseSubmitResult; checkST requires the upstream
	 * response to carry the same submitTime.
	 */
	private String requestST = null;	
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Ticks left on the request timer. closeTimer never resets it, so the 160 ticks are one budget
	 * for every timed request on this screen: if a purchase uses 100, a later resend has 60 left.
	 */
	private int num = 160;	
	
	/** 交易控制 */
	private int resendCount = 0;
	private int macCount = 0;
	/**
	 * Upstream request XML taken from the server's TRANSXML, posted later after the risk check and
	 * lock steps.
	 */
	private String transXml;
	/**
	 * Serial from the VALID_PAY risk check, echoed in the TRADE_STATE notice.
	 */
	private String riskSrialNumber;
	/**
	 * Holds only the most recently posted request, so cancelLoadControler cancels that one and no
	 * earlier ones.
	 */
	private LoadControler loadControler;	
	
	/** 配置项 */
	private TextView merchantName, operaterName;
	private LinearLayout left_back_layout;
	private LinearLayout topInfoLayout;
	private TextView totalAmount;
	private ImageView iamge_card;
	/**
	 * Cancelled in onDestroy so the looping card animation stops with the screen.
	 */
	private Animation cardAnimation;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mContext = this;
		command = GetConmmonService.getInstance();
		// Generated before any worker thread starts, because sweepCard and icCard both read it.
		random = AppUtils.getRandom(3);
		// Phone-state listening starts here and stops in onDestroy; an off-hook call during
		// reading aborts with code 5.
		mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_CALL_STATE);
		// initView must run first: initData reads waybillInfo and the views that initView sets.
		initView();
		initData();
	}

	private void initView()
	{
		// waybillInfo must be present in the intent; initData and every later step dereference it
		// without a null check.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		equipmentInfo =  (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");

		// The layout is inflated before any findViewById, which would otherwise return null.
		setContentView(R.layout.sweep_card);
		topInfoLayout = (LinearLayout) findViewById(R.id.sweep_top_info_layout);
		totalAmount = (TextView) findViewById(R.id.sweep_amount);
		setTitleBar();
		iamge_card = (ImageView) findViewById(R.id.iamge_card);
		merchantName = (TextView) findViewById(R.id.records_merchant_name);
		operaterName = (TextView) findViewById(R.id.records_operater_name);
		cardAnimation = AnimationUtils.loadAnimation(this, R.anim.card_swip);
		totalAmount.getPaint().setFakeBoldText(true);//加粗效果
		// The animation is attached and started at once so the card hint moves as soon as the
		// screen shows.
		iamge_card.setAnimation(cardAnimation);
		cardAnimation.startNow();
	}
	
	private void setTitleBar(){
		LinearLayout app_right_view = (LinearLayout) findViewById(R.id.app_right_view);
		app_right_view.setVisibility(View.GONE);
		TextView app_titleText = (TextView) findViewById(R.id.app_title_text);
		app_titleText.setVisibility(View.GONE);
		LinearLayout card_layout = (LinearLayout) findViewById(R.id.card_layout);
		card_layout.setVisibility(View.VISIBLE);
		TextView card_topbar_title = (TextView) findViewById(R.id.card_topbar_title);
		card_topbar_title.setText("刷卡");
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		// The title-bar back arrow posts code 4, the same abort as the hardware back key.
		left_back_layout.setOnClickListener(new LeftBackListener());
	}
	
	private void initData()
	{
		// Kept as the yuan string and converted to fen only when a request is built.
		total = getIntent().getStringExtra("TOTAL_AMOUNT");

		// Types 0, 4, 5, 6 and 7 charge money and show the amount, merchant and operator header;
		// types 1, 2 and 3 leave the header as the layout defines it.
		switch (waybillInfo.getSweepType())
		{
			case 0:
				topInfoLayout.setVisibility(View.VISIBLE);
				totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
				String merName;
				// The merchant's short name is preferred, and the full name is used when the short
				// name is empty or null.
				if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
					merName = waybillInfo.getMerchantName();
				}
				else{
					merName = waybillInfo.getMerchantShortName();
				}
				// Html.fromHtml renders a grey bar with non-breaking spaces between the merchant
				// name and the network name.
				merchantName.setText(Html.fromHtml(merName+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
				operaterName.setText(waybillInfo.getAcountName());
				break;
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:
				topInfoLayout.setVisibility(View.VISIBLE);
				totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
				String merNameFour;
				if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
					merNameFour = waybillInfo.getMerchantName();
				}
				else{
					merNameFour = waybillInfo.getMerchantShortName();
				}
				merchantName.setText(Html.fromHtml(merNameFour+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
				operaterName.setText(waybillInfo.getAcountName());
				break;
			case 5:
				topInfoLayout.setVisibility(View.VISIBLE);
				totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
				String merNameOne;
				if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
					merNameOne = waybillInfo.getMerchantName();
				}
				else{
					merNameOne = waybillInfo.getMerchantShortName();
				}
				merchantName.setText(Html.fromHtml(merNameOne+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
				operaterName.setText(waybillInfo.getAcountName());
				break;
			case 6:
				topInfoLayout.setVisibility(View.VISIBLE);
				totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
				String merNameTwo;
				if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
					merNameTwo = waybillInfo.getMerchantName();
				}
				else{
					merNameTwo = waybillInfo.getMerchantShortName();
				}
				merchantName.setText(Html.fromHtml(merNameTwo+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
				operaterName.setText(waybillInfo.getAcountName());
				break;
			case 7:
				topInfoLayout.setVisibility(View.VISIBLE);
				totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");
				String merNameThree;
				if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())){
					merNameThree = waybillInfo.getMerchantName();
				}
				else{
					merNameThree = waybillInfo.getMerchantShortName();
				}
				merchantName.setText(Html.fromHtml(merNameThree+"&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"+waybillInfo.getNetName()));
				operaterName.setText(waybillInfo.getAcountName());
				break;
			default:
				break;
		}

		// Registers a listener so that removing the reader posts code 3 and closes the screen.
		AppUtils.setDeviceChangeListener(deviceChangeListener);
		
		if (timeThread == null)
		{
			timeThread = new TimeThread();
		}
		// The countdown starts before reading, so a reader that never answers still ends the
		// screen after 90 seconds.
		timeThread.start();

		// Both reading paths run off the UI thread; their results return only through mHandler
		// messages or onActivityResult.
		if (waybillInfo.isICCard)
		{
			Log.d(TAG, "IC卡操作");
			if (icThread == null)
			{
				icThread = new ICThread();
			}
			icThread.start();
		}
		else
		{
			Log.d(TAG, "磁条卡操作");
			if(sweepThread == null){
				sweepThread = new SweepThread();
			}
			sweepThread.start();		
		}
	}

	// 刷卡
	private void sweepCard()
	{
		// Runs on SweepThread and blocks until the reader returns. Any exception is only logged,
		// so the countdown later ends the screen with code 4.
		try
		{
			JSONObject result = null;
			CardUtils card = CardUtils.getInstance(mContext, command);
			
			switch (waybillInfo.getSweepType())
			{
				case 0:
					// Charging types pass the amount to the reader as the bytes of the fen string
					// from yuanToFen; the same conversion is repeated for types 4 to 7.
					byte[] cash = (AppUtils.yuanToFen(getIntent().getStringExtra("TOTAL_AMOUNT"))).getBytes();
					result = card.getCardCipher(random, cash);
					break;
				case 1:
					// Balance-type reads (1 and 3) give the reader no amount.
					result = card.getCardCipher(random, null);
					break;
				case 2:
					// Type 2 only needs the card number, so it uses getCardNo2 instead of the
					// enciphered read.
					result = card.getCardNo2();
					break;
				case 3:
					result = card.getCardCipher(random, null);
					break;
				case 4:
					byte[] cash4 = (AppUtils.yuanToFen(getIntent().getStringExtra("TOTAL_AMOUNT"))).getBytes();
					result = card.getCardCipher(random, cash4);
					break;
				case 5:
					byte[] cash1 = (AppUtils.yuanToFen(getIntent().getStringExtra("TOTAL_AMOUNT"))).getBytes();
					result = card.getCardCipher(random, cash1);
					break;
				case 6:
					byte[] cash2 = (AppUtils.yuanToFen(getIntent().getStringExtra("TOTAL_AMOUNT"))).getBytes();
					result = card.getCardCipher(random, cash2);
					break;
				case 7:
					byte[] cash3 = (AppUtils.yuanToFen(getIntent().getStringExtra("TOTAL_AMOUNT"))).getBytes();
					result = card.getCardCipher(random, cash3);
					break;
				default:
					break;
			}
			
			// An unknown sweep type leaves result null; the call then fails and is caught below.
			sweepResult(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	// 刷卡结果处理
	private void sweepResult(JSONObject result)
	{
		// Only states 9000, 9001 and 9002 are acted on; any other state posts nothing and waits
		// for the countdown.
		String state = result.optString("state");
		Log.e(TAG, "result:" + result);
		
		if (state.equals("9000"))
		{
			// Type 2 keeps the plain card number. The other types keep the PSAM number, which
			// later requests use as their header, plus track, PIN and card number for the request
			// bodies.
			if(waybillInfo.getSweepType() == 2){//直接取返回的卡号
				receiveCardNo = result.optString("CARD_NO");
			}else{
				waybillInfo.setPsamNo(result.optString("PSAM_NO"));
				pSamTrack = new StringBuffer(result.optString("PSAM_TRACK"));
	            pSamPin = new StringBuffer(result.optString("PSAM_PIN"));
	            enCardNo = result.optString("CARD_NO");
			}
			// Code 1 stops the countdown and starts the flow that fits the sweep type on the UI
			// thread.
			sendHandler(mHandler, null, 1);
		}
		else if (state.equals("9001"))
		{
			// Code -1 shows the communication-failure toast, resets the reader and finishes.
			sendHandler(mHandler, getResources().getString(R.string.equipment_communication_failed),
					-1);
		}
		else if (state.equals("9002"))
		{
			// Code 4 with no text closes the screen without a toast.
			sendHandler(mHandler, null, 4);
		}
	}

	// IC相关操作
	private void icCard()
	{
		try
		{
			// The submit time is passed to CommunicationActivity without its first two characters.
			String time = CommonUtils.getSubmitTime().substring(2);
			String cash = getIntent().getStringExtra("TOTAL_AMOUNT");
			
			Intent intent = new Intent(mContext, CommunicationActivity.class);
			intent.putExtra("TIME", time);
			intent.putExtra("CASH", cash);
			intent.putExtra("TYPE", waybillInfo.getSweepType());
			intent.putExtra("RANDOM", random);
			// Request code 0 is the only one onActivityResult accepts.
			startActivityForResult(intent, 0);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A null intent, for example when CommunicationActivity closes without setting a result,
		// is treated as a cancel (code 4).
		if (data == null)
		{
			sendHandler(mHandler, null, 4);
		}
		else
		{
			//获取返回结果  
			if (requestCode == 0 && resultCode == 0)
			{
				String resultStr = data.getStringExtra("TAG55");
				// A bare "9003" in TAG55 means no JSON follows and the screen closes; otherwise
				// TAG55 must parse as JSON, and a parse error is only logged.
				if("9003".equals(resultStr)){
					sendHandler(mHandler, null, 4);
				}else{
					try {
						JSONObject result  = new JSONObject(resultStr);
						icCardResult(result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	//IC结果解析	
	private void icCardResult(JSONObject result){
		String state = result.optString("state");
		Log.e(TAG, "result:" + result);

		if (state.equals("9000"))
		{
			if(waybillInfo.getSweepType() == 2){
				receiveCardNo = result.optString("CARD_NO");
			}else{
				// The first two and last four characters are stripped, e.g. "AB1234567890CDEF" →
				// substring(2, 12) → "1234567890". The data must therefore be at least six
				// characters long.
				contentForCard = result.optString("data");
				contentForCard = contentForCard.substring(2, contentForCard.length() - 4);
			}			
			sendHandler(mHandler, null, 1);
		}
		else if (state.equals("9001"))
		{
			sendHandler(mHandler, getResources().getString(R.string.equipment_communication_failed),
					-1);
		}
		else if (state.equals("9003"))
		{
			// 9003 here closes the screen with the empty-card toast as text.
			sendHandler(mHandler, getResources().getString(R.string.ic_card_empty), 4);
		}
		else if (state.equals("9002"))
		{
			sendHandler(mHandler, null, 4);
		}
	}

	// 二次绑定验证
	private void validationBind()
	{
		// Skipped while the activity is finishing, so no dialog or request starts on a closing
		// screen.
		if (!isFinishing())
		{
			// The trading dialog stays up until a handler failure case or a success path dismisses
			// it.
			showDialog(getResources().getString(R.string.trading), false);
			try {
				queryIsUnbindReguest();
			} catch (JSONException e) {
				e.printStackTrace();
			}		
		}
	}

	// 查询余额
	private void balanceQeury(String msg)
	{
		if (!isFinishing())
		{
			// The dialog is shown only when a message is given.
			if(!TextUtils.isEmpty(msg)){
				showDialog(msg, false);	
			}		
			try
			{
				if(waybillInfo.isICCard){
					icBalanceRequest();//IC卡查询余额
				}else{
					queryBalanceRequest();//磁条卡查询余额
				}				
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	//是否存在取绑请求
	private void queryIsUnbindReguest() throws JSONException
	{
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				// actionId 0 matches the action id passed to post below.
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());
					// A non-empty ACTION_INFO other than "{}" means a pending unbind exists. It is
					// handled first, and payment starts from queryUnbindReguest's callback;
					// otherwise payment starts at once.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result) && !TextUtils.isEmpty(result.optString("ACTION_INFO"))
							&& !result.optString("ACTION_INFO").equals("{}"))
					{
						parseIsUnbindResult(result);

					}
					else
					{
						try
						{
							switch (waybillInfo.getSweepType())
							{
								// Types 1, 2 and 3 never reach validationBind from mHandler, so
								// their cases are empty.
								case 0:								
									if(waybillInfo.isICCard){
										icPaymentReguest();
									}else{
										queryPaymentReguest();
									}							
									break;
								case 1:
									break;
								case 2:
									break;
								case 3:
									break;
								case 4:
									orderPaymentReguest();
									break;
								case 5:
									// Types 5 to 7 clear the order id first;
									// unionPayPurchaseReguest later keys resendMessage on it, and
									// a null key is allowed by HashMap.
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
						
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		// The PSAM number read from the card is passed both as the device identifier and as the
		// last argument of the request envelope.
		JSONObject root = JsonUtil.buildJSON("VERIFY_CANCEL", null, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(), AppConfig.ENCR,
				waybillInfo.getPsamNo());
		// This request passes an extra 10000 argument to post, as queryUnbindReguest does; the
		// payment requests do not.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0, 10000);
	}

	//是否存在取绑请求结果解析
	private void parseIsUnbindResult(JSONObject result)
	{
		String data = result.optString("ACTION_INFO");
		try
		{
			// ACTION_INFO is decoded first whenever AppConfig.ENCR is on; the same rule holds in
			// every parser here.
			if(AppConfig.ENCR){
				data = SafeUtil.DecodeDataToText(data);
			}
			Log.e(TAG, "取绑： " + data.toString());
			JSONObject infoObject = new JSONObject(data);
			// Kept so that queryUnbindNoticeReguest can report which card was unbound.
			cardNo = infoObject.optString("CARDNO");
			csn = infoObject.optString("CSN");
			
			// The timer starts before the upstream unbind request and is closed in that request's
			// callback.
			openTimer();			
			// CANCELXML is posted upstream as it arrives, with no change.
			queryUnbindReguest(infoObject.optString("CANCELXML"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// A decode or parse failure shows the failure page with the server-error text (code
			// 2).
			sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
		}
	}

	//取绑通知
	private void queryUnbindNoticeReguest() throws JSONException
	{
		// Reports a completed unbind; the listener only logs, so a failed notice does not change
		// the payment flow.
		JSONObject data = new JSONObject();
		data.put("CARDNO", cardNo);
		data.put("CSN", csn);
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.d(TAG, "code: " + code);
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
					{
						Log.d(TAG, "取绑通知成功");					
					}
					else
					{
						Log.d(TAG, "取绑通知失败");
					}
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("CANCEL_RESULT", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(), AppConfig.ENCR,
				waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 支付请求
	private void queryPaymentReguest() throws JSONException
	{
		// Stripe payment: pSamPin and pSamTrack must already be set by a successful sweepResult,
		// because toString is called on them directly.
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", waybillInfo.getOrderId());
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("MAINCARDACCOUNT",enCardNo);//主账号掩码
		data.put("PERSONIDDATA", pSamPin.toString());//加密的客户密码
		// Sends the same random value the reader used for this card read.
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));//随机数
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));//交易金额
		data.put("TRADEDATA", pSamTrack.toString());//加密轨道数据
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());					
					// Success leads to parseSubmitResult. A STATUS_ERR carrying 900002 shows the
					// network error. A STATUS_OK data error shows the server's tips, or for an
					// empty tip and code "A1" the text "系统繁忙，请稍后重试(A1)". Anything else shows the
					// generic text with the code.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
					{
						parseSubmitResult(result);
					}
					else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}else if(code==OnRequestListener.STATUS_OK){
						String tips = result.optString("ACTION_RETURN_TIPS");
						String tipsCode = result.optString("ACTION_RETURN_CODE");
						if(TextUtils.isEmpty(tips)){
							tips = "系统繁忙，请稍后重试(" + tipsCode +")";
						}
						sendHandler(mHandler,tips,2);
					}else{
						sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
					}
				}
			}
		};
		// Each payment variant differs only in its action name and body; all post to
		// AppData.appURL with action id 0.
		JSONObject root = JsonUtil.buildJSON("TRANS_ONLINE", data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 快捷支付
	private void orderPaymentReguest() throws JSONException
	{
		// Quick payment for type 4 takes the order and merchant fields from the static
		// AppUtils.transactionInfo rather than from waybillInfo.
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));//交易金额
		data.put("OPERATER_ID", waybillInfo.getOperaterId());//操作Id
		data.put("ACOUNT_CODE", waybillInfo.getMobile());//用户账号
		data.put("MER_ID", waybillInfo.getMerchantId());//商家Id
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));//随机数
		// PAY_ORDER_ID is the same order id that notifyReguest marks with STATUS -2 when a type-4
		// screen is aborted.
		data.put("PAY_ORDER_ID", AppUtils.transactionInfo.orderId);//支付单号
		data.put("MAINCARDACCOUNT",enCardNo);//主账号掩码
		data.put("PERSONIDDATA", pSamPin.toString());//加密的客户密码
		data.put("TRADEDATA", pSamTrack.toString());//加密的轨道数据
		data.put("MERCHANTNAME", AppUtils.transactionInfo.merchantName);//商家名称
		data.put("MERCHANTCODE", AppUtils.transactionInfo.merchantId);//商家代码
		data.put("TERMINALID", AppUtils.transactionInfo.terminalId);//终端ID
		data.put("SYSPROVIDE", AppUtils.transactionInfo.SysProvide);//系统号
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());					
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))//没有返回错误，需要继续完成交易流程
					{
						parseSubmitResult(result);
					}
					else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}else if(code==OnRequestListener.STATUS_OK){//error message
						String tips = result.optString("ACTION_RETURN_TIPS");
						String tipsCode = result.optString("ACTION_RETURN_CODE");
						if(TextUtils.isEmpty(tips)){
							tips = "系统繁忙，请稍后重试(" + tipsCode +")";
						}
						sendHandler(mHandler,tips,2);
					}else{
						sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
					}
				}
			}
		};
		Log.e(TAG, "data:" + data.toString());
		JSONObject root = JsonUtil.buildJSON("HZF_TRANS", data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 快捷支付(信用卡还款)
	private void creditPaymentReguest() throws JSONException
	{
		// Type 5 request: like the quick payment, but it names the payee card in RECEIVECARD and
		// sends no order id.
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));//交易金额
		data.put("OPERATER_ID", waybillInfo.getOperaterId());//操作Id
		data.put("ACOUNT_CODE", waybillInfo.getMobile());//用户账号
		data.put("MER_ID", waybillInfo.getMerchantId());//商家Id
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));//随机数
		data.put("MAINCARDACCOUNT",enCardNo);//主账号掩码
		data.put("PERSONIDDATA", pSamPin.toString());//加密的客户密码
		data.put("TRADEDATA", pSamTrack.toString());//加密的轨道数据
		data.put("RECEIVECARD", waybillInfo.getReceiveAcount());//收款账号
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());					
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))//没有返回错误，需要继续完成交易流程
					{
						parseSubmitResult(result);
					}
					else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}else if(code==OnRequestListener.STATUS_OK){//error message
						String tips = result.optString("ACTION_RETURN_TIPS");
						String tipsCode = result.optString("ACTION_RETURN_CODE");
						if(TextUtils.isEmpty(tips)){
							tips = "系统繁忙，请稍后重试(" + tipsCode +")";
						}
						sendHandler(mHandler,tips,2);
					}else{
						sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
					}
				}
			}
		};
		Log.e(TAG, "data:" + data.toString());
		JSONObject root = JsonUtil.buildJSON("CREDITCARD_REPAY", data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 水电费缴费
	private void multichannelShuiChargeReguest() throws JSONException
	{
		// Both type 6 and type 7 build this same WATER_BILL_PAY body; only createTradingRecord
		// tells them apart afterward.
		JSONObject data = new JSONObject();
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));//交易金额
		data.put("OPERATER_ID", waybillInfo.getOperaterId());//操作Id
		data.put("ACOUNT_CODE", waybillInfo.getMobile());//用户账号
		data.put("MER_ID", waybillInfo.getMerchantId());//商家Id
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));//随机数
		data.put("MAINCARDACCOUNT",enCardNo);//主账号掩码
		data.put("PERSONIDDATA", pSamPin.toString());//加密的客户密码
		data.put("TRADEDATA", pSamTrack.toString());//加密的轨道数据
		// SERVICEINFO is whatever the caller put in waybillInfo and is passed through as is.
		data.put("SERVICEINFO", waybillInfo.getServiceInfo());
		data.put("ORDERID", "12345678");
		data.put("MERCHANTID", "YOUR_MERCHANT_ID");
		data.put("MERCHANTNAME", "123456");
		data.put("TERMINAL", "YOUR_TERMINAL_ID");
		data.put("SPID", "0074");
		data.put("SECURITYCHIPTP", "51");
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());					
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))//没有返回错误，需要继续完成交易流程
					{
						parseSubmitResult(result);
					}
					else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}else if(code==OnRequestListener.STATUS_OK){//error message
						String tips = result.optString("ACTION_RETURN_TIPS");
						String tipsCode = result.optString("ACTION_RETURN_CODE");
						if(TextUtils.isEmpty(tips)){
							tips = "系统繁忙，请稍后重试(" + tipsCode +")";
						}
						sendHandler(mHandler,tips,2);
					}else{
						sendHandler(mHandler, "系统繁忙，请稍后支付(" + result.optString("ACTION_RETURN_CODE") + ")", 2);
					}
				}
			}
		};
		Log.e(TAG, "data:" + data.toString());
		JSONObject root = JsonUtil.buildJSON("WATER_BILL_PAY", data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getPsamNo());
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// IC卡支付
	private void icPaymentReguest() throws JSONException
	{
		
		// IC payment: card data travels in MDATA from icCardResult instead of PIN and track
		// fields, so icCardResult must have succeeded first.
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", waybillInfo.getOrderId());
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("MER_ID", waybillInfo.getMerchantId());		
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("TRANSMONEY", AppUtils.yuanToFen(total));
		data.put("MDATA", contentForCard);
		

		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{		
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());
					
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
					{
						parseSubmitResult(result);
					}
					else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}else if(code==OnRequestListener.STATUS_OK){
						String tips = result.optString("ACTION_RETURN_TIPS");
						String tipsCode = result.optString("ACTION_RETURN_CODE");
						if(TextUtils.isEmpty(tips)){
							tips = "系统繁忙，请稍后重试(" + tipsCode +")";
						}
						sendHandler(mHandler,tips,2);
					}else{
						sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
					}
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("DFB_IC_TRANS_ONLINE", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(), AppConfig.ENCR,
				waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 解析支付下单结果
	private void parseSubmitResult(JSONObject result)
	{
		String data = result.optString("ACTION_INFO");
		// optString returns "" rather than null for a missing key, so the empty and "{}" checks
		// are the ones that catch a missing result.
		if (data != null && !data.equals("") && !data.equals("{}"))
		{
			try
			{
				if(AppConfig.ENCR){
					data = SafeUtil.DecodeDataToText(data);
				}
				JSONObject infoObject = new JSONObject(data);
				Log.e(TAG, "data: " + data);
				
				// The server's print flag is kept for type 0, while types 4 to 7 always use "3".
				waybillInfo.setPrintFlag(infoObject.optString("PRINT_FLAG"));
				if(waybillInfo.getSweepType() == 4
						|| waybillInfo.getSweepType() == 5
						|| waybillInfo.getSweepType() == 6
						|| waybillInfo.getSweepType() == 7){
					waybillInfo.setPrintFlag("3");
				}
				// With no EQUIPMENT_INFO extra, the print type is stored on the shared
				// AppUtils.equipmentInfo.
				if(equipmentInfo == null){
					AppUtils.equipmentInfo.setPrintType(infoObject.optString("PRINT_TYPE"));
				}else{
					equipmentInfo.setPrintType(infoObject.optString("PRINT_TYPE"));
				}	
				waybillInfo.setMainCardAcount(infoObject.optString("MAINCARDACCOUNT"));
				// BILLAMOUNT arrives in fen and is stored in yuan via parseToYuan.
				waybillInfo.setAmount(AppUtils.parseToYuan(infoObject.optString("BILLAMOUNT")));
				waybillInfo.setCSN(infoObject.optString("CSN"));
				
				// requestST must be saved before the upstream request, because checkST compares
				// against it.
				requestST = infoObject.optString("SUBMITTIME");
				transXml = infoObject.optString("TRANSXML");
				// Types 5 to 7 go straight upstream. Types 0 and 4 first pass
				// RiskCheckBeforePayment, then lockUserRequest, and only then post transXml
				// upstream.
				if(waybillInfo.getSweepType()==5 || waybillInfo.getSweepType()==6
						|| waybillInfo.getSweepType()==7){
					try
					{
						openTimer();
						unionPayPurchaseReguest(transXml);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				else{
					RiskCheckBeforePayment();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
			}
		}
		else
		{
			sendHandler(mHandler, getResources().getString(R.string.connetction_server_error),
					2);
		}
	}
	
	 /**
     * 风险检查
     */
	private void RiskCheckBeforePayment() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig)getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("FROM_ACCOUNT", waybillInfo.getMainCardAcount());
		data.put("RECEIVE_ACCOUNT", "");
		data.put("AMOUNT", AppUtils.yuanToFen(total));
		
		Log.e(TAG + " RiskCheckBeforePayment() data >> ",data.toString() );
		
		// This envelope uses a different buildJSON overload with no app id, passing the PSAM
		// number and the user's mobile, and it posts to AppData.MPIURL rather than appURL.
		JSONObject root = JsonUtil.buildJSON("VALID_PAY", data, this, null, AppConfig.ENCR,waybillInfo.getPsamNo(),waybillInfo.getMobile());
		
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
				// A transport error or a data error ends the flow on the failure page with
				// AppUtils.getCommonError's text.
				if(code == OnRequestListener.STATUS_ERR || CommonUtils.isDataError(result))
				{
					sendHandler(mHandler, AppUtils.getCommonError(result), 2);
					return ;
				}
				
				JSONObject infoObject = null;
				
				String encodeInfoStr = result.optString("ACTION_INFO");
				if(AppConfig.ENCR)
				{
					encodeInfoStr = SafeUtil.DecodeDataToText(encodeInfoStr);					
				}
				
				Log.e(TAG + " RiskCheckBeforePayment() decodeInfo >> ", encodeInfoStr);
				
				try {
					infoObject = new JSONObject(encodeInfoStr);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(infoObject == null)
				{
					sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
				}
				
				try 
				{
					
					// The risk serial is stored for the TRADE_STATE notice sent after the upstream
					// result.
					riskSrialNumber = infoObject.optString("RISKSERIALNUMBER");
					try {
						// The user is locked only after a successful risk check; the upstream
						// purchase follows from the lock callback.
						lockUserRequest();
					} catch (JSONException e) {
						e.printStackTrace();
						dismissDialog();
					}
				
				}catch (Exception e) {
					dismissDialog();
				}
				
			}
		};
		
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, riskCheckListener, 0);
			
	}
	
	/**
	 * 锁定用户
	 * @throws JSONException 
	 */
	private void lockUserRequest() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("APP_ID", ((AppConfig)getApplication()).getAppId());
		data.put("ORDER_ID", waybillInfo.getPayOrderId());
		// STATUS "0" is sent with this payment's user and order id in the LOCK_USER request.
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
				if(code == OnRequestListener.STATUS_ERR || CommonUtils.isDataError(result))
				{
					sendHandler(mHandler, AppUtils.getCommonError(result), 2);
					return ;
				} 	
				try 
				{
					// transXml here is the value parseSubmitResult stored, and the timer guards
					// the upstream purchase until its callback closes it.
					openTimer();
					unionPayPurchaseReguest(transXml);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
		};
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, lockUserListener, 0);
			
	}
	

	// 取绑请求
	private void queryUnbindReguest(String postMSG) throws JSONException
	{
		OnRequestListener listener = new OnRequestListener()
		{
			// The upstream endpoint answers with plain text, so only onStrRequested carries the
			// result; onRequested is left empty.
			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{				
			}

			@Override
			public void onStrRequested(int code, String result, int actionId)
			{
				if (actionId == 0)
				{
					// Closes the timer opened in parseIsUnbindResult before anything else runs.
					closeTimer();
					Log.d(TAG, "code: " + code);
					Log.d(TAG, "取绑result: " + result);
					
					try
					{
						// Payment starts whatever the unbind result was; only the CANCEL_RESULT
						// notice below depends on the unbind succeeding.
						switch (waybillInfo.getSweepType())
						{
							case 0:								
								if(waybillInfo.isICCard){
									icPaymentReguest();
								}else{
									queryPaymentReguest();
								}							
								break;
							case 1:
								break;
							case 2:
								break;
							case 3:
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
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isUnbindError(result))
					{
						Log.d(TAG, "取绑成功");
						try
						{
							queryUnbindNoticeReguest();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};

		// Unbind uses postLSTimeOut with 10000 as its last argument, while purchase and balance
		// use postLS.
		loadControler = RequestManager.getInstance(this).postLSTimeOut(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE,
				listener, 0, 10000);

	}
	
	// 银联消费请求
	private void unionPayPurchaseReguest(String postMSG) throws JSONException
	{
		// A new map is made on each call, so it holds only the current message; a checkST resend
		// passes the same message back and recreates the same entry.
		resendMessage = new HashMap<String, String>();
		resendMessage.put(waybillInfo.getOrderId(), postMSG);
		
		OnRequestListener listener = new OnRequestListener()
		{

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{	
			}

			@Override
			public void onStrRequested(int code, String result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());	
					closeTimer();
					
					// The purchase result is processed only when code is 0 and the submit time
					// check passes. When checkST returns false it has already either resent the
					// request or shown a failure. Any other failure code shows the network
					// failure page.
					if (OnRequestListener.STATUS_ERR == code && result.equals("900002"))
					{
						Log.d(TAG, "network_error");				
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}
					else if (code == OnRequestListener.STATUS_OK && checkST(result, requestST))
					{
						checkMac(result);
					}
					else if (code != OnRequestListener.STATUS_OK)
					{
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}
				}
			}
		};
		Log.e(TAG, "UpayRequestData:" + postMSG);
		// The XML is posted upstream as raw text, not wrapped in the app's JSON envelope.
		loadControler = RequestManager.getInstance(this).postLS(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener,
				0);
	}

	// 解析银联消费结果
	private void parseUnionPayPurchaseResult(String result)
	{
		// IC write-back starts before the result is judged, so the card receives the upstream data
		// for both success and failure.
		inutDcData(result);
		
		String responseCode = AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", result);
		String submitTime = AppUtils.getValueKey("<submitTime>(.*?)</submitTime>", result.toString());
		String recordId = AppUtils.getValueKey("<transSerialNumber>(.*?)</transSerialNumber>", result.toString());
		// submitTime must have at least 14 characters: the first 8 become the transaction date and
		// the next 6 the time.
		waybillInfo.setTransDate(AppUtils.StringToDate(submitTime.substring(0, 8)));
		waybillInfo.setTransTime(AppUtils.StringToTime(submitTime.substring(8, 14)));
		waybillInfo.setRecordId(recordId);	
		
		// The notice status is "00" when the upstream response code is "00" and "01" for any other
		// code.
		transNotice(responseCode, submitTime, recordId, "00".equals(responseCode) ? "00" : "01");
		
		if ("00".equals(responseCode))
		{
			// On success the dialog is closed and the details screen gets the updated waybill and
			// equipment info before this screen finishes.
			dismissDialog();
			Intent intent = new Intent(mContext, DetailsActivity.class);
			intent.putExtra("WAYBILL_INFO", waybillInfo);
			intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
			startActivity(intent);
			finish();
		}
		else
		{
			sendHandler(mHandler, errorMsg(responseCode), 2);
		}
	}
	
	// MAC校验
	private void checkMac(String result)
	{
		try
		{
			// Called once after checkST passes and again for every 900002 retry, always with the
			// upstream XML.
			queryCheckMAC(waybillInfo.getOrderId(), waybillInfo.getMerchantId(), waybillInfo.getMainCardAcount(), result);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	// MAC校验
	private void queryCheckMAC(String orderId, String merId, String mainCardAcount, String transXml) throws JSONException
	{
		// The fields are extracted up front so the failure branches can report them in
		// transNotice.
		String responseCode = AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", transXml);
		String submitTime = AppUtils.getValueKey("<submitTime>(.*?)</submitTime>", transXml.toString());
		String recordId = AppUtils.getValueKey("<transSerialNumber>(.*?)</transSerialNumber>", transXml.toString());
		
		JSONObject data = new JSONObject();
		// For type 4, put with a null value removes ORDER_ID, so the body carries no order id.
		if(waybillInfo.getSweepType() == 4){
			data.put("ORDER_ID", null);
		}else{
			data.put("ORDER_ID", orderId);
		}

		data.put("MER_ID", merId);
		data.put("RESTRANSXML", transXml);
		data.put("MAINCARDACCOUNT", mainCardAcount);	
		data.put("CSN", waybillInfo.getCSN());
		// CARD_TYPE is "1" for IC cards and "0" for stripe cards.
		data.put("CARD_TYPE", waybillInfo.isICCard ? "1" : "0");

		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{
				if (actionId == 0)
				{
					Log.e(TAG, "result: " + result.toString());
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
					{
						Log.e(TAG, "MAC ok");
						// Only a passed MAC check lets the upstream XML be judged as the purchase
						// result.
						parseUnionPayPurchaseResult(transXml);
					}
					else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002"))
					{
						// Network errors are retried while macCount is below 3: failures 1 to 3
						// each resend, and the fourth sends notice status "96" and opens the
						// code-25 failure page.
						if (macCount < 3)
						{
							checkMac(transXml);
							macCount++;
						}
						else
						{
							transNotice(responseCode, submitTime, recordId, "96");
							sendHandler(mHandler, getResources().getString(R.string.mac_net_error) + "(mac error)", 25);
						}
					}
					else
					{
						// Any other MAC failure sends status "96" at once with no retry.
						transNotice(responseCode, submitTime, recordId, "96");
						sendHandler(mHandler, getResources().getString(R.string.mac_fail) + "(mac error)", 25);
					}
				}
			}
		};
		Log.e(TAG, "data:" + data.toString());
		JSONObject root = JsonUtil.buildJSON("TRANS_RESVALID", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(), AppConfig.ENCR,
				waybillInfo.getPsamNo());
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 通知流程
	private void transNotice(String responseCode, String submitTime, String recordId, String status)
	{
		try
		{
			// Types 5 to 7 are recorded through TRADING_RECORD to BusinessURL, and the other types
			// through TRADE_STATE to MPIURL. The two callees take their arguments in different
			// orders.
			if(waybillInfo.getSweepType() == 5 || waybillInfo.getSweepType() == 6
					|| waybillInfo.getSweepType() == 7){
				createTradingRecord( recordId, AppUtils.formatTime(submitTime), responseCode, status);
			}else{
				queryNotifyTradeState(responseCode, recordId, AppUtils.formatTime(submitTime), status);
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * 通知交易状态
	 * @param   responseCode  返回码
	 * @param   transSerialNumber  流水号
	 * @param   submitTime  时间
	 * @param   checkCode  状态
	 */
	private void queryNotifyTradeState(String responseCode, String transSerialNumber, String submitTime, String checkCode) throws JSONException{

		JSONObject data = new JSONObject();
		data.put("STATUS", checkCode);
		// Uses the pay order id and the risk serial from RiskCheckBeforePayment; the listener only
		// logs, so a failed notice changes nothing on screen.
		data.put("ORDER_ID", waybillInfo.getPayOrderId());  
		data.put("RISKSERIALNUMBER", riskSrialNumber);
		data.put("RESPONSECODE", responseCode);             
		data.put("TRANSSERIALNUMBER", transSerialNumber);
		data.put("SUBMITTIME", submitTime);
		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this, null,AppConfig.ENCR);
		
		Log.e(TAG + " notifyTradeState() root >>", root.toString() );
		
		OnRequestListener notifyTradeListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}

			@Override
			public void onStart() {			
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString() );
			}
		};
		
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
			
	}
	
	/**
	 * 创建消费记录
	 * @param  transSerialNumber  流水号
	 * @param   submitTime  时间
	 * @param   code   返回码
	 * @param   checkCode  校验状态
	 */
	private void createTradingRecord(String transSerialNumber, String submitTime, String code, String checkCode) throws JSONException{
		JSONObject data = new JSONObject();
		// appId names the envelope sender, while innerAppId is the APP_ID inside the body: "202"
		// for type 6, "203" for type 7 and "103" otherwise.
		String appId = "999";
		String innerAppId = "103";
		// Types 6 and 7 name the payee from the waybill's pay number and account. Other types use
		// the receive account and put the serial number in NOTE.
		if(waybillInfo.getSweepType() == 6){
			innerAppId = "202";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());		
		}else if(waybillInfo.getSweepType() == 7){
			innerAppId = "203";
			data.put("RECEIVE_ACCOUNT", waybillInfo.getPayNumber());
			data.put("RECEIVE_NAME", waybillInfo.getPayAccount());	
		}else{
			data.put("RECEIVE_ACCOUNT", waybillInfo.getReceiveAcount());
			data.put("RECEIVE_NAME", "");			
			data.put("NOTE", "银联交易流水号："+transSerialNumber);			
		}
		
		data.put("APP_ID", innerAppId);  
		data.put("USER_ID", waybillInfo.getUserId());             
		data.put("THIRD_ORDER_ID", transSerialNumber);
		data.put("FROM_ACCOUNT", waybillInfo.getMainCardAcount());
		data.put("FROM_NAME", "");
		data.put("CHECK_ERR_CODE", checkCode);
		String status;
		// Response code "00" is recorded as status "88" (success); any other or null code is
		// recorded as "2" (failure).
		if(code != null && code.equals("00")){
			status = "88";//成功
		}else{
			status = "2";//失败
		}
		data.put("STATUS", status);
		data.put("AMOUNT", AppUtils.yuanToFen(total));
		
		// Built with JsonUtilHzf rather than JsonUtil, passing the fixed appId and true.
		JSONObject root = JsonUtilHzf.buildJSON("TRADING_RECORD", data, this, appId,true);
		
		Log.e(TAG + "createTradingRecord()", "root.toString(): " + root.toString());
		
		OnRequestListener notifyTradeListener = new OnRequestListener() {
			
			@Override
			public void onStrRequested(int code, String result, int actionId) {
				
			}

			@Override
			public void onStart() {			
				
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				Log.e(TAG + " notifyTradeState() result >>", result.toString() );
			}
		};
		
		loadControler = RequestManager.getInstance(this).post(AppData.BusinessURL, root.toString(), RequestManager.LOAD_NO_CACHE, notifyTradeListener, 0);
	}

	/**
	 * Matches the first six and last four characters of the two numbers, e.g. local
	 * "1234560000007890" and server "123456******7890" both give "123456" and "7890", so it
	 * returns true. Both strings need at least six characters.
	 */
	private boolean validationCardNo(){
		String payCardAcount = waybillInfo.getMainCardAcount();
		String localSix = swipCardNo.substring(0,6);
		String paySix = payCardAcount.substring(0,6);
		String localLastFour = swipCardNo.substring(swipCardNo.length()-4,swipCardNo.length());
		String payLastFour = payCardAcount.substring(payCardAcount.length()-4,payCardAcount.length());
	
		if(paySix.equals(localSix) && payLastFour.equals(localLastFour)){
			return true;
		}
		return false;		
	}
	
	//IC卡查询余额
	private void icBalanceRequest() throws JSONException{
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("MER_ID", waybillInfo.getMerchantId());	
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		// IC balance sends card data in MDATA from icCardResult. Its listener does not check
		// actionId, unlike the payment listeners.
		data.put("MDATA", contentForCard);
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{
				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{			
				Log.e(TAG, "result: " + result.toString());
				if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
				{
					parseBalanceResult(result);
				}
				else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
					sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
				}else if(code==OnRequestListener.STATUS_OK){
					String tips = result.optString("ACTION_RETURN_TIPS");
					String tipsCode = result.optString("ACTION_RETURN_CODE");
					if(TextUtils.isEmpty(tips)){
						tips = "系统繁忙，请稍后重试(" + tipsCode +")";
					}
					sendHandler(mHandler,tips,2);
				}else{
					sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("DFB_IC_SEARCH_BALANCE", data, this,
				((AppConfig) getApplication()).getAppId(), waybillInfo.getPsamNo(), AppConfig.ENCR,
				waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 余额查询
	private void queryBalanceRequest() throws JSONException
	{
		JSONObject data = new JSONObject();
		data.put("USER_ID", waybillInfo.getUserId());
		data.put("MER_ID", waybillInfo.getMerchantId());	
		data.put("MAINCARDACCOUNT",enCardNo);//主账号掩码
		data.put("PERSONIDDATA", pSamPin.toString());//加密的客户密码
		data.put("RANDOMCODE", ConversionUtils.hexEncode(random));
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("TRADEDATA", pSamTrack.toString());//加密的轨道数据
		// The PSAM number is sent in the body as PSAMNO as well as in the envelope.
		data.put("PSAMNO", waybillInfo.getPsamNo());
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{
				
			}

			@Override
			public void onStart()
			{
				
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{			
				Log.e(TAG, "result: " + result.toString());
				if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
				{
					parseBalanceResult(result);
				}
				else if(OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")){
					sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
				}else if(code==OnRequestListener.STATUS_OK){
					String tips = result.optString("ACTION_RETURN_TIPS");
					String tipsCode = result.optString("ACTION_RETURN_CODE");
					if(TextUtils.isEmpty(tips)){
						tips = "系统繁忙，请稍后重试(" + tipsCode +")";
					}
					sendHandler(mHandler,tips,2);
				}else{
					sendHandler(mHandler, "系统繁忙，请稍后支付(" +result.optString("ACTION_RETURN_CODE") +")", 2);
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("SEARCH_BALANCE", data, this, ((AppConfig) getApplication()).getAppId(),
				waybillInfo.getPsamNo(), AppConfig.ENCR, waybillInfo.getPsamNo());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				0);
	}

	// 解析余额查询
	private void parseBalanceResult(JSONObject result)
	{
		String data = result.optString("ACTION_INFO");
		// optString never returns null, so an empty ACTION_INFO reaches JSON parsing, fails there
		// and shows the server-error page.
		if (data != null)
		{
			try
			{
				if(AppConfig.ENCR)
				{
					data = SafeUtil.DecodeDataToText(data);
				}
				JSONObject infoObject = new JSONObject(data);
				transXml = infoObject.optString("TRANSXML");
				// The waybill's current account is saved as the local number before the server's
				// MAINCARDACCOUNT replaces it.
				swipCardNo = waybillInfo.getMainCardAcount();//本地卡号
				waybillInfo.setMainCardAcount(infoObject.optString("MAINCARDACCOUNT"));
				Log.e(TAG + " TRANSXML >> ", transXml);
				// The timer guards the upstream balance request and is closed first thing in its
				// callback.
				openTimer();
				unionPayBalanceReguest(transXml);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				sendHandler(mHandler, getResources().getString(R.string.connetction_server_error), 2);
			}
		}
		
	}
	
	//银联查询余额请求
	private void unionPayBalanceReguest(String postMSG) throws JSONException
	{
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{	
			}

			@Override
			public void onStrRequested(int code, String result, int actionId)
			{
				Log.d(TAG, "code: " + code);
				closeTimer();
				
				// Only STATUS_ERR with 900002 is treated as a network error. Every other answer
				// goes to parseUnionPayBalanceResult, which shows errorMsg for any code but "00".
				if (OnRequestListener.STATUS_ERR == code && result.equals("900002"))
				{
					Log.d(TAG, "network_error");	
					sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
				}
				else
				{
					parseUnionPayBalanceResult(result);				
				}
			}
		};
		loadControler = RequestManager.getInstance(this).postLS(AppData.UPayURL, postMSG, RequestManager.LOAD_NO_CACHE, listener,
				0);
	}
	
	// 解析查询余额结果
	private void parseUnionPayBalanceResult(String result)
	{
		Log.e(TAG + " result >> ", result);
		
		// IC write-back runs before the response code is checked, as for purchases.
		inutDcData(result);
		
		String responseCode = AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", result);
		
		if ("00".equals(responseCode))
		{
			dismissDialog();
			// Type 1 shows the balance, taken as the text after the accountBalance currency
			// attribute and converted from fen to yuan.
			if(waybillInfo.getSweepType() == 1){
				
				String moneyStr = AppUtils.getValueKey("currency=\"\\d+\">(.*?)</accountBalance>", result);
				String moneyStrYuan = AppUtils.parseToYuan(moneyStr);
				
				Intent intent = new Intent(mContext, BalanceResultActivity.class);
				intent.putExtra("BALANCE_AMOUNT", moneyStrYuan);
				intent.putExtra("CARD_NO", waybillInfo.getMainCardAcount());
				startActivity(intent);
				finish();
				
			}else if(waybillInfo.getSweepType() == 3){
				// Type 3 goes on to signing only when the card read matches the waybill's card on
				// its first six and last four characters.
				if(!validationCardNo()){
					sendHandler(mHandler, getResources().getString(R.string.undo_card_no_error), 2);
				}else{
					Intent intent = new Intent(mContext, SignActivity.class);
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					startActivity(intent);
					finish();
				}							
			}				
		}
		else
		{
			sendHandler(mHandler, errorMsg(responseCode), 2);
		}
	}
	

	//IC卡数据回写
	private void inutDcData(String result){
		// Only IC cards get write-back; for stripe cards this does nothing.
		if(waybillInfo.isICCard){
			String responseCode = AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", result);
			String outDCData = AppUtils.getValueKey("<DCData>(.*?)</DCData>", result);

			// A new write-back thread starts only when none is running, so overlapping calls
			// during a write-back are dropped.
			if (inputDcDataThread == null || inputDcDataThread.isAlive() == false)
			{
				inputDcDataThread = new InputDcDataThread(outDCData, responseCode);
				inputDcDataThread.start();
			}			
		}
	}
	
	// 提交时间比对
	private boolean checkST(String result, String requestST)
	{
		String responseCode = AppUtils.getValueKey("<responseCode>(.*?)</responseCode>", result);
		String submitTime = AppUtils.getValueKey("<submitTime>(.*?)</submitTime>", result.toString());
		String recordId = AppUtils.getValueKey("<transSerialNumber>(.*?)</transSerialNumber>", result.toString());

		// A missing submit time on either side fails the check at once: notice status "95" and the
		// code-25 failure page.
		if (TextUtils.isEmpty(requestST) || TextUtils.isEmpty(submitTime))
		{
			transNotice(responseCode, submitTime, recordId, "95");
			sendHandler(mHandler, getResources().getString(R.string.mac_fail) + "(st empty)", 25);
			return false;
		}
		// On a mismatch the stored message is resent while resendCount is below 3, so three
		// resends are made and the fourth mismatch reports status "95". The method returns false
		// in both cases, so the caller skips the MAC check.
		if (!requestST.equals(submitTime))
		{
			if (resendCount < 3)
			{
				try
				{
					// Each resend restarts the timer that the response callback closed, still
					// drawing on the shared num budget.
					openTimer();
					unionPayPurchaseReguest(resendMessage.get(waybillInfo.getOrderId()));
					resendCount++;
					Log.e(TAG, "resendCount: " + resendCount);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				transNotice(responseCode, submitTime, recordId, "95");		
				sendHandler(mHandler, getResources().getString(R.string.mac_fail) + "(st error)", 25);
			}
			return false;
		}
		else
		{
			Log.e(TAG, "submitTime ok");
			// The stored message is cleared once the times match, since no resend can follow.
			resendMessage.clear();
			return true;
		}
	}
	
	// 银联错误信息
	private String errorMsg(String errorCode) {
		boolean flag = true;

		try {
			// R.raw.trade is a JSON object keyed by response code, scanned key by key for an exact
			// match.
			String result = JsonUtil.loadTextFromResource(mContext, R.raw.trade);
			JSONObject infoObject = new JSONObject(result);
			Iterator<?> iter = infoObject.keys();

			while (iter.hasNext()) {
				String key = iter.next().toString();
				if (key.equals(errorCode)) {
					result = infoObject.getString(key);
					flag = false;
					return result;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		if (flag) {
			// When no key matches or the resource fails to load, the code is shown in the fallback
			// text, e.g. "A1" gives "未知错误，请联系发卡行（A1）".
			return "未知错误，请联系发卡行（" + errorCode + "）";
		} else {
			return null;
		}
	}
		
	// 设置消息
	private void sendHandler(Handler handler, String msgStr, int flag)
	{
		Message msg = handler.obtainMessage();
		msg.what = flag;
		// An empty or null text leaves msg.obj null, and the handler cases then show or pass null
		// text.
		if (!TextUtils.isEmpty(msgStr))
		{
			msg.obj = msgStr;
		}
		// mHandler is bound to the UI thread that created the activity, so worker threads and the
		// timer can all report through this method.
		handler.sendMessage(msg);
	}
	

	private AppUtils.DeviceChangeListener deviceChangeListener = new AppUtils.DeviceChangeListener()
	{
		@Override
		public void onDeviceChanged(boolean hasDevice)
		{
			// Only removal is acted on; reconnecting the reader posts nothing.
			if (hasDevice == false)
			{
				sendHandler(mHandler, getResources().getString(R.string.equipment_remove),
						3);
			}
		}
	};

	public Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// -1: communication failure. The request is cancelled, the reader reset and
				// exited, and a toast is shown; type 4 also marks its order with notifyReguest
				// before finishing.
				case -1:
					dismissDialog();
					cancelLoadControler();
					CardUtils.getInstance(mContext, command).reset();
					exit();
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_LONG).show();	
					if(waybillInfo.getSweepType()==4){
						Message notifymsg = new Message(); 
						notifyhandler.sendMessage(notifymsg);
					}
					finish();
					break;
				// 2: the flow failed after the card read. The dialog closes, IC data is written
				// back, the reader is reset, and the failure page for the sweep type opens; type 2
				// only shows the timeout toast.
				case 2: 
					dismissDialog();
					inutDcData(null);
					CardUtils.getInstance(mContext, command).reset();
					exit();
					switch (waybillInfo.getSweepType()) 
					{ 
						case 0: // 支付
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 0));
							break;
						case 1:
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 1));
							break;
						case 2: // 绑卡
							showToast(R.string.sweep_time_out);
							break;
						case 3:
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 3));
							break;
						case 4:
							Message notifymsg = new Message(); 
							notifyhandler.sendMessage(notifymsg);
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 4));
							break;
						case 5:  //信用卡还款
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 5));	
							break;
						case 6:
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 6));	
							break;
						case 7:
							startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 7));	
							break;
						default:
							break;
					}
					finish();
					break;
				// 1: card read finished. Stopping the countdown first keeps TimeThread and phone
				// calls from aborting the server steps that follow.
				case 1: 
					stopTiming();
					release();
					switch (waybillInfo.getSweepType())
					{
					case 0://支付
						validationBind();	
						break;			
					case 1://余额查询
						String msg1 = getResources().getString(R.string.search_result);
						balanceQeury(msg1);
						break;
					case 2:
						Intent intent = new Intent();
						intent.putExtra("result", receiveCardNo);
						// The card number goes back to the caller with result code 1.
						setResult(1, intent);
						finish();
						break;
					case 3: 
						String msg2 = getResources().getString(R.string.data_loading);
						balanceQeury(msg2);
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
				// 3: reader removed. The request is cancelled and the reader reset and released
				// with no message; type 4 also notifies its order.
				case 3:				 
					cancelLoadControler();
					CardUtils.getInstance(mContext, command).reset();
					release();
					if(waybillInfo.getSweepType()==4){
						Message notifymsg = new Message(); 
						notifyhandler.sendMessage(notifymsg);
					}
					finish();
					break;	
				// 4: back key, title-bar back, countdown expiry or a reader cancel. The reader is
				// reset and exited, an optional toast shown, the request cancelled, and type 4
				// notifies its order.
				case 4:
					CardUtils.getInstance(mContext, command).reset();
					exit();
					if(msg.obj != null){
						showToast((String) msg.obj);
					}	
					cancelLoadControler();
					if(waybillInfo.getSweepType()==4){
						Message notifymsg = new Message(); 
						notifyhandler.sendMessage(notifymsg);
					}
					finish();
					break;
				// 5: a phone call went off-hook before the card was read; handled like 3, but with
				// a short toast.
				case 5:				 
					cancelLoadControler();
					CardUtils.getInstance(mContext, command).reset();
					release();
					Toast.makeText(mContext, (String) msg.obj, Toast.LENGTH_SHORT).show();
					if(waybillInfo.getSweepType()==4){
						Message notifymsg = new Message(); 
						notifyhandler.sendMessage(notifymsg);
					}
					finish();
					break;	
				// 25: submit-time or MAC check failed. The failure page opens with TYPE 25
				// whatever the sweep type is.
				case 25:
					dismissDialog();
					inutDcData(null);
					CardUtils.getInstance(mContext, command).reset();
					exit();
					startActivity(new Intent(mContext,PayFailActivity.class).putExtra("MSG", (String) msg.obj).putExtra("TYPE", 25));
					finish();
					break;
				default:
					break;
			}
		}
	};
	
	// 磁条卡刷卡线程
	class SweepThread extends Thread
	{
		/**
		 * Runs sweepCard off the UI thread because the reader call blocks.
		 */
		@Override
		public void run()
		{
			sweepCard();
		}
	}

	class ReleaseThread extends Thread
	{
		@Override
		public void run()
		{
			// Stops the reader after a read or abort; it runs in its own thread so the UI thread
			// is not blocked.
			CardUtils.getInstance(mContext, command).stopCSwiper();
		}
	}
	
	// IC卡操作线程
	class ICThread extends Thread
	{
		@Override
		public void run()
		{
			// Only launches CommunicationActivity; the IC read result arrives later in
			// onActivityResult.
			icCard();
		}
	}	

	// 退出流程
	class ExitThread extends Thread
	{
		@Override
		public void run()
		{
			// Exits the reader on abort and failure paths, again off the UI thread.
			CardUtils.getInstance(mContext, command).exit();
		}
	}

	// IC卡数据回写线程
	class InputDcDataThread extends Thread
	{
		/**
		 * The response XML values are captured at construction so the thread writes back exactly
		 * what that response held.
		 */
		String outDCData;
		String responseCode;
		public InputDcDataThread(String outDCData,String responseCode){
			this.outDCData = outDCData;
			this.responseCode = responseCode;
		}
		@Override
		public void run()
		{
			try {
				// Passes the upstream DCData and response code to the IC card through
				// CardUtils.inputDCData.
				CardUtils.inputDCData(outDCData,responseCode);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 刷卡操作计时
	class TimeThread extends Thread
	{
		@Override
		public void run()
		{
			// Sleeps one second per loop, so the default 90 gives about 90 seconds. If stopTiming
			// runs during a sleep, the decrement takes seconds to -1, which ends the loop and
			// skips the post.
			while (seconds > 0)
			{
				try
				{
					sleep(1000);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
				seconds--;
				Log.d(TAG, "seconds: " + seconds);
			}

			// The post happens only on a natural expiry, never after stopTiming.
			if (seconds == 0 && stopTime == false)
			{
				sendHandler(mHandler, getResources().getString(R.string.equipment_communication_failed),
						4);
			}
		}
	}
	
	/**
	 * Created on the UI thread, so notifyReguest runs there when a type-4 screen aborts.
	 */
	Handler notifyhandler=new Handler(){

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

    private class LeftBackListener implements android.view.View.OnClickListener
    {
        public void onClick(View paramView)
        {
        	// Same as the hardware back key: code 4 cancels and closes.
        	sendHandler(mHandler, null, 4);
        }
    }

	private void notifyReguest() throws JSONException{
		JSONObject data = new JSONObject();
		// Marks the quick-payment order from AppUtils.transactionInfo with STATUS "-2".
		data.put("ORDER_ID", AppUtils.transactionInfo.orderId);
		data.put("STATUS", "-2");
		
		OnRequestListener listener = new OnRequestListener()
		{
			@Override
			public void onStrRequested(int code, String result, int actionId)
			{				
			}

			@Override
			public void onStart()
			{
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId)
			{				
					// Action id 2 matches the one passed to post below; the result is only logged.
					if (2 == actionId)
					{
						Log.e(TAG, "result: " + result.toString());					
					}
			}
		};
		// This envelope passes true instead of AppConfig.ENCR.
		JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this, null,true);
		Log.e(TAG, "data: " + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.MPIURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener,
				2);
	}
	

	private TelephonyManager mTelephonyManager;
	private PhoneCallListener mPhoneCallListener = new PhoneCallListener()
	{

		@Override
		public void onCallStateChanged(int state, String incomingNumber)
		{
			switch (state)
			{
				case TelephonyManager.CALL_STATE_RINGING:
					// 铃响状态
					Log.d(TAG, "call state:  响铃");
					break;

				case TelephonyManager.CALL_STATE_OFFHOOK:
					// 摘机状态
					Log.d(TAG, "call state: 摘机");
					// Only an answered call during card reading aborts the screen; once code 1 has
					// run, stopTime is true and calls are ignored.
					if(stopTime == false){
						sendHandler(mHandler, getResources().getString(R.string.equipment_communication_failed), 5);
					}				
					break;
			}

			super.onCallStateChanged(state, incomingNumber);
		}

	};
	
	/**
	* 取消请求
	*/
	private void cancelLoadControler(){
		// Cancels only the request in loadControler, which is the latest one posted.
		if(loadControler != null){
			loadControler.cancel();
		}
	}
	
	// 停止计时
	private void stopTiming()
	{
		// Zeroing seconds ends TimeThread's loop, and stopTime stops both its expiry post and the
		// phone-call abort.
		seconds = 0;
		stopTime = true;
	}

	// 请求超时计时
	private void openTimer()
	{
		// At most one timer runs at a time; calling this while one is running keeps the current
		// timer and its remaining ticks.
		if (mTimer == null)
		{
			mTimerTask = new TimerTask()
			{
				@Override
				public void run()
				{
					// One tick per second after a one-second delay. Once num is 0 the task posts
					// code 2 on each tick until closeTimer runs.
					if (num > 0)
					{
						Log.d(TAG, "pay time out: " + num);
						num--;
					}
					else
					{						
						sendHandler(mHandler, getResources().getString(R.string.network_error), 2);
					}
				}
			};

			mTimer = new Timer();
			mTimer.schedule(mTimerTask, 1000, 1000);
		}
	}

	// 关闭超时计时
	private void closeTimer()
	{
		// Both timer and task are nulled so the next openTimer call builds a new pair.
		if (mTimer != null)
		{
			mTimer.cancel(); 
			mTimer = null;
		}
		if (mTimerTask != null)
		{
			mTimerTask.cancel(); 
			mTimerTask = null;
		}
	}

	// 退出流程
	private void exit()
	{
		// Starts the exit thread only the first time, so several failure paths reaching here exit
		// the reader once.
		if (exitThread == null)
		{
			exitThread = new ExitThread();
			exitThread.start();
		}
	}

	private void release()
	{
		// Like exit, starts the release thread at most once per activity.
		if (releaseThread == null)
		{
			releaseThread = new ReleaseThread();
			releaseThread.start();
		}
	}
	
	/** 监听手机返回键  */
	@Override
	public void onBackPressed() {
		// The abort message is posted before super finishes the activity, so the handler still
		// resets the reader and cancels the request.
		sendHandler(mHandler, null, 4);
		super.onBackPressed();
	}

	@Override
	protected void onDestroy()
	{
		cardAnimation.cancel();
		// Stops the countdown so TimeThread posts nothing to a destroyed screen, then closes the
		// timer and stops the phone-state listener.
		stopTiming();
		closeTimer();		
		mTelephonyManager.listen(mPhoneCallListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}
}
