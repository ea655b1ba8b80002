/*
 * Shows a payment QR code for a waybill order and lets the operator ask the server whether it has
 * been paid. onCreate builds the views, then initData reads the WayBillInfo and amount from the
 * launching intent, fills the labels, encodes the order id and pay order id as JSON and renders
 * that JSON to a bitmap. The outcome is posted to the handler, which shows either the QR layout or
 * the failure text and records isFailure. The result button reads that flag: on success with
 * network it posts a VIEW_ORDER query, and a good reply is parsed into the same WayBillInfo and
 * opened in DetailsActivity. Both back paths cancel any pending query and recycle the bitmap.
 */
package com.cylalix.qd.plugin_jlsb.home.qr;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cylalix.qd.plugin_jlsb.home.others.DetailsActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class QrGenerateActivity extends BaseActivity implements View.OnClickListener
{

	private static final String TAG = "QrGenerateActivity";

	private Context mContext;

	/**
	 * Message codes for notice and the handler; any other value falls to the default branch and
	 * changes nothing.
	 */
	private final int QR_SUCCESS = 0;

	private final int QR_FAILURE = 1;

	/**
	 * Comes from the intent in initData; parseQrResult later overwrites its fields before passing
	 * it on.
	 */
	private WayBillInfo waybillInfo;

	private LinearLayout left_back_layout;

	/**
	 * Handle of the latest query from queryQrResultReguest, kept so leaving the screen can cancel
	 * it.
	 */
	private LoadControler loadControler;

	private TextView totalAmount;

	private TextView merchantName;

	private TextView operaterName;

	private TextView promptContent;

	private ImageView qrImg;

	private Button searchResult;

	private String qrDataStr;

	private Bitmap qrBitmap;

	private String total;

	private TextView qrFail;

	/**
	 * Written only by the handler, and read by onClick to decide between a toast and a server
	 * query.
	 */
	private boolean isFailure = false;

	private LinearLayout qrLayout;

	SharedPreferences prefernces;

	SharedPreferences.Editor editor;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.mContext = this;

		this.initView();

		this.initData();

	}

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what)
			{
				case QR_SUCCESS:
					qrLayout.setVisibility(View.VISIBLE);
					qrFail.setVisibility(View.GONE);
					isFailure = false;
					break;

				case QR_FAILURE:
					qrLayout.setVisibility(View.GONE);
					qrFail.setVisibility(View.VISIBLE);
					isFailure = true;
					break;

				default:
					break;
			}
		}
	};

	/**
	 * Must run before initData, which writes into these views, and before any notice message
	 * reaches the handler.
	 */
	private void initView()
	{
		setContentView(R.layout.qr_generate);
		this.setTitleBar();

		this.totalAmount = (TextView) this.findViewById(R.id.generate_amount);
		this.totalAmount.getPaint().setFakeBoldText(true);

		this.merchantName = (TextView) this
			.findViewById(R.id.generate_merchant_name);
		this.operaterName = (TextView) this
			.findViewById(R.id.generate_operater_name);

		this.promptContent = (TextView) this
			.findViewById(R.id.generate_prompt_content);

		this.qrImg = (ImageView) this.findViewById(R.id.generate_qrImg);

		this.qrFail = (TextView) this.findViewById(R.id.generate_qr_fail);

		this.qrLayout = (LinearLayout) this
			.findViewById(R.id.generate_qr_layout);
		searchResult = (Button) this.findViewById(R.id.generate_result_btn);
		searchResult.setOnClickListener(this);

	}

	private void setTitleBar()
	{
		// 右上角按钮
		((LinearLayout) this.findViewById(R.id.app_right_view))
			.setVisibility(View.GONE);

		((TextView) this.findViewById(R.id.app_title_text)).setText("二维码");

		left_back_layout = (LinearLayout) this.findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// Same cleanup as onBackPressed: stop the pending query and free the bitmap before
				// finishing.
				if (loadControler != null)
				{
					loadControler.cancel();
				}
				if (qrBitmap != null && !qrBitmap.isRecycled())
				{
					qrBitmap.recycle();
					qrBitmap = null;
				}
				finish();
			}
		});
	}

	private void initData()
	{
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
			"WAYBILL_INFO");

		total = getIntent().getStringExtra("TOTAL_AMOUNT");

		totalAmount.setText("应收金额 : " + AppUtils.toDigitNumber(total) + "元");

		String merName = "";

		// The short name is preferred; TextUtils.isEmpty treats null and "" alike, so either falls
		// back to the full name.
		if (TextUtils.isEmpty(waybillInfo.getMerchantShortName()))
		{

			merName = waybillInfo.getMerchantName();

		} else
		{
			merName = waybillInfo.getMerchantShortName();
		}

		// Renders as merchant name, a gray bar padded by two non-breaking spaces on each side,
		// then the network name.
		merchantName.setText(Html.fromHtml(merName
			+ "&nbsp;&nbsp;<font color='#cccccc'>|</font>&nbsp;&nbsp;"
			+ waybillInfo.getNetName()));

		operaterName.setText(waybillInfo.getAcountName());
		promptContent
			.setText(Html
				.fromHtml("提示 : 将屏幕面向顾客, 提示顾客打开<font color='#A5FF4C'>慧拍付</font>软件, 扫描二维码后进行支付。"));

		// Null when either id is empty, and getQrCode then returns null, which leads to the
		// failure branch below.
		qrDataStr = getQRData(waybillInfo.getOrderId(),
			waybillInfo.getPayOrderId());

		qrBitmap = getQrCode(qrDataStr);

		// notice queues a message instead of changing visibility here, so the layout switch
		// happens on a later loop turn after onCreate.
		if (qrBitmap != null)
		{
			notice(QR_SUCCESS);
			qrImg.setImageBitmap(qrBitmap);
		} else
		{
			notice(QR_FAILURE); // 如果异常 则显示二维码生成异常
		}

	}

	public void onClick(View v)
	{
		// Only the result button is given this listener; the back view has its own.
		if (v == searchResult)
		{

			if (isFailure)
			{
				// 如果本地二维码生成失败 isFailure isTrue
				// 发送查询建议 向用户提示二维码生成失败
				showToast(R.string.qr_generate_fail);
			} else
			{
				// 查询订单结果

				if (!CommonUtils.hasNetwork(this))
				{// 如果没有网络
					// The dialog cannot be dismissed by tapping outside, so the user must choose
					// settings or cancel.
					DialogUtils.createDialog(this)
						.setMessage(R.string.network_unreachable)
						.setPositiveButton(R.string.app_set_network,
							netWorkListener)
						.setNegativeButton(R.string.app_cancel, netWorkListener)
						.setCancelable(false).show();
				} else
				{

					// Progress dialog is dismissed in the listener once an actionType 0 reply
					// arrives.
					showDialog(getResources().getString(
						R.string.search_result));

					try
					{
						queryQrResultReguest(waybillInfo.getOrderId());
					} catch (JSONException e)
					{
						e.printStackTrace();
					}
				}

			}
		}
	}

	/**
	 * Positive opens the system settings screen; any other button just closes the dialog.
	 */
	BaseDialog.ButtonClickListener netWorkListener = new BaseDialog.ButtonClickListener() {

		@Override
		public void onButtonClick(int which, View view)
		{
			if (which == BaseDialog.BUTTON_POSITIVE)
			{
				startActivityForResult(new Intent(
					android.provider.Settings.ACTION_SETTINGS), 0);
			} else
			{
				dismissDialog();
			}
		}
	};

	private void notice(int state)
	{
		Message msg = handler.obtainMessage();
		msg.what = state;
		handler.sendMessage(msg);
	}

	/**
	 * 根据给出的字符串生成二维码
	 */
	private Bitmap getQrCode(String qRData)
	{
		Bitmap mBitmap = null;
		// Empty or null input skips the encoder; an encoder exception is logged and also yields
		// null.
		if (!TextUtils.isEmpty(qRData))
		{
			try
			{
				mBitmap = AppUtils.create2DCode(qRData);
			} catch (Exception e)
			{
				e.printStackTrace();

			}
		}
		return mBitmap;
	}

	/**
	 * 根据当前订单号 付款订单号构造二维码内容
	 */
	private String getQRData(String orderId, String pay_orderId)
	{

		String result = null;

		// Both ids are required; with "A1" and "P9" the result is a two-key object such as
		// {"ORDER_ID":"A1","PAY_ORDER_ID":"P9"}.
		if (!(TextUtils.isEmpty(orderId) || TextUtils.isEmpty(pay_orderId)))
		{

			try
			{

				JSONObject data = new JSONObject();

				data.put("ORDER_ID", orderId);

				data.put("PAY_ORDER_ID", pay_orderId);

				result = data.toString();

			} catch (Exception e)
			{

				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * 查询订单的二维码支付结果
	 */
	private void queryQrResultReguest(final String orderId)
		throws JSONException
	{

		JSONObject data = new JSONObject();

		data.put("ORDER_ID", orderId);

		// The order id and FLAG "0" are the only business fields sent with VIEW_ORDER.
		data.put("FLAG", "0");

		OnRequestListener requestlistener = new OnRequestListener() {
			@Override
			public void onStart()
			{
			}

			public void onStrRequested(int rsCode, String strContent,
				int actionType)
			{
			}

			@Override
			public void onRequested(final int rsCode,
				final JSONObject jsonContent, final int actionType)
			{
				// 0 matches the last argument passed to post below, so only replies to this
				// request are handled.
				if (actionType == 0)
				{
					Log.d(TAG, "code: " + rsCode);
					dismissDialog();
					// Success needs both an OK status and a body that CommonUtils.isDataError
					// accepts; otherwise one of two toasts is shown.
					if (rsCode == OnRequestListener.STATUS_OK
						&& !CommonUtils.isDataError(jsonContent))
					{// 请求成功

						parseQrResult(jsonContent);
					} else if (OnRequestListener.STATUS_ERR == rsCode
						&& jsonContent.optString("ACTION_RETURN_CODE").equals(
							"900002"))
					{// 网络发生异常 请求失败
						showToast(getResources().getString(
							R.string.network_error));

					} else
					{// 查询失败

						showToast(getResources().getString(
							R.string.search_result_fail));
					}
				}
			}
		};

		// Wraps the data in the request envelope with the action name, app id and the same
		// encryption flag used to decode the reply.
		JSONObject root = JsonUtil.buildJSON("VIEW_ORDER", data, this,
			((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		// LOAD_NO_CACHE makes every click go to the server, so a fresh payment state is read each
		// time.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
			root.toString(), RequestManager.LOAD_NO_CACHE, requestlistener, 0);

	}

	/**
	 * 解析查询订单信息
	 */
	private void parseQrResult(JSONObject jsonContent)
	{
		String data = jsonContent.optString("ACTION_INFO");
		if (data != null)
		{
			try
			{
				JSONObject infoObject = null;
				if (AppConfig.ENCR)
				{
					// The reply is decoded only when AppConfig.ENCR is set, matching the flag the
					// request was built with.
					data = SafeUtil.DecodeDataToText(data);
				}

				infoObject = new JSONObject(data);
				waybillInfo.setOrderId(infoObject.optString("orderid"));
				// Expected as 14 characters: the first 8 become the date and characters 8 to 13
				// the time; a shorter string throws and is caught below.
				String submitTime = infoObject.optString("up_trans_time");// yyyyMMddHHmmss
				waybillInfo.setTransDate(AppUtils.StringToDate(submitTime
					.substring(0, 8)));
				waybillInfo.setTransTime(AppUtils.StringToTime(submitTime
					.substring(8, 14)));
				// trans_amount goes through AppUtils.parseToYuan before being stored.
				waybillInfo.setAmount(AppUtils.parseToYuan(infoObject
					.optString("trans_amount")));
				waybillInfo
					.setMainCardAcount(infoObject.optString("from_account"));
				waybillInfo
					.setRecordId(infoObject.optString("up_trans_serial"));
				waybillInfo
					.setMerchantCode(infoObject.optString("merchant_code"));
				waybillInfo
					.setMerchantName(infoObject.optString("provider_name"));
				waybillInfo.setMerchantShortName(infoObject
					.optString("mer_short_name"));

				waybillInfo.setMerchantId(infoObject.optString("merchant_id"));
				// optString gives the text "null" for a JSON null, and in that case the existing
				// mobile value is kept.
				if (!"null".equals(infoObject.optString("member_phone")))
				{
					waybillInfo.setMobile(infoObject.optString("member_phone"));
				}
				waybillInfo.setAcountName(infoObject.optString("acount_name"));
				waybillInfo.setPrintFlag(infoObject.optString("PRINT_FLAG"));

				// The updated waybill goes to DetailsActivity, and finish removes this screen so
				// Back from details does not return here.
				Intent intent = new Intent(mContext, DetailsActivity.class);
				intent.putExtra("WAYBILL_INFO", waybillInfo);
				startActivity(intent);
				finish();
			} catch (Exception ex)
			{
				// Any parse or decode failure is only logged; no navigation happens and the QR
				// screen stays open.
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Runs the same cancel and recycle steps as the title back button, then the default back
	 * handling.
	 */
	@Override
	public void onBackPressed()
	{
		if (loadControler != null)
		{
			loadControler.cancel();
		}
		if (qrBitmap != null && !qrBitmap.isRecycled())
		{
			qrBitmap.recycle();
			qrBitmap = null;
		}
		super.onBackPressed();

	}

}
