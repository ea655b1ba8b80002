/*
 * Shows the payment confirmation screen for one electricity bill. The bill arrives as an "xml"
 * extra on the launching intent. onCreate runs initView, then pearseData, then setData, in that
 * order: pearseData cuts fixed-width fields out of the serviceInfo element into fields, and
 * setData and onClick read those fields. When the user confirms, onClick checks the entered amount
 * against the amount owed. It then writes the payment service string into the shared
 * AppUtils.waybillInfo, starts SweepCardActivity, and closes every activity held in
 * AppConfig.activityList.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.home.readcard.SweepCardActivity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

//电费湖北 支付最后确认界面
public class PayLastConfirmDianHubeiActivity extends BaseActivity implements OnClickListener
{
	private static String TAG = PayLastConfirmDianHubeiActivity.class.getSimpleName();
	TextView titleText;
	private LinearLayout left_back_layout;
	private LinearLayout right_ok_layout;
	Context mContext;
	TextView payIdText,payNameText,payAddressText,payBalanceText,payTotalText,payNumText,pswinput,readContractText;
	RelativeLayout addressView,balanceView,payView;
	LinearLayout addressLineView;
	Button payConfirmButton;
	String xml;
	ShuiDianPayInfo info;
	String pswstr = "";
	/**
	 * Both flags start true and are only read in onClick, so the amount check runs unless
	 * something sets isQueryOk to false.
	 */
	boolean isQueryOk = true;
	boolean isQianfei = true;
	ProgressDialog dialog = null;
	String payIdStr;
	String trade_serial_number = "";
	String amount = "";
	String amountStr = "";
	String account = "";
	String address = "";
	int detailLength = 0;
	String detail = "";
	String mark = "";
	String markAmout = "";
	/**
	 * Charge type code that is placed twice into the ele035 service string built in onClick.
	 */
	String chargeType = "04";
	String payNumStr;
	String billMonth = "";
	/**
	 * initView must run before setData, because setData writes into the views that initView looks
	 * up.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mContext = this;
		Log.d(TAG, "onCreate...");
		initView();
		xml = getIntent().getStringExtra("xml");
		Log.e(TAG, "xml: "+xml);
		pearseData(xml);
		setData();
	}
	private void initView() 
	{
		setContentView(R.layout.pay_charge_confirm);
		setTitleBar();
		payIdText = (TextView) findViewById(R.id.pay_num_text);
		payNameText = (TextView) findViewById(R.id.pay_name_text);
		addressView = (RelativeLayout) findViewById(R.id.address);
		addressLineView = (LinearLayout) findViewById(R.id.address_line);
		payAddressText = (TextView) findViewById(R.id.pay_address_text);
		balanceView = (RelativeLayout) findViewById(R.id.balance);
		payBalanceText = (TextView) findViewById(R.id.pay_balance_text);
		payView = (RelativeLayout) findViewById(R.id.pay);
		payTotalText = (TextView) findViewById(R.id.pay_total_text);
		pswinput = (TextView) findViewById(R.id.pswinput);
		payNumText = (TextView) findViewById(R.id.pay_total_edit);
		readContractText = (TextView) findViewById(R.id.read_detail);
		// The underlined text makes the label look like a link.
		readContractText.setText(Html.fromHtml("<u>"+"查看明细"+"</u>"));
		readContractText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0) 
			{
				Intent intent = new Intent(mContext, ShuiDianDetailListActivity.class);
				// The detail screen receives the raw 77-character records prefixed with the charge
				// type "04#".
				intent.putExtra("detail", "04#"+detail);
				startActivity(intent);
			}
		});
	}
	/**
	 * Makes the right-hand title area visible and routes both title buttons to this activity's
	 * onClick.
	 */
	private void setTitleBar() {
		TextView titleText = (TextView) findViewById(R.id.app_title_text);
		titleText.setText("缴费确认");
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		LinearLayout rightLayout = (LinearLayout) findViewById(R.id.app_right_view);
		rightLayout.setVisibility(View.VISIBLE);
		right_ok_layout = (LinearLayout) findViewById(R.id.app_title_right_ok);
		left_back_layout.setOnClickListener(this);
		right_ok_layout.setOnClickListener(this);
	}
	/**
	 * 校验金额
	 */
	public boolean vaildateMoney(String m){
		if(m == null || m.equals("")){
			showToast(R.string.please_input_amount);
			return false;
		}
		// Accepts digits with at most one dot, so "12." passes but ".5", "-1" and "1,000" are
		// rejected.
		if(!m.matches("\\d+\\.{0,1}\\d*")){
			showToast("金额格式不正确！");
			return false;
		}
		Double moneyValue = Double.parseDouble(m);
		DecimalFormat df = new DecimalFormat("0.00");
		// Checks for zero after rounding to two decimals, so "0.004" formats to "0.00" and is
		// rejected here with the zero message. It never reaches the two-decimal check below.
		if(df.format(moneyValue).equals("0.00")){
			showToast(R.string.amount_is_zero);
			return false;
		}
		if (m.indexOf(".")>-1) {
			String amountBigNum = m.substring(0,m.indexOf("."));
			String amountSmallNum = m.substring(m.indexOf(".")+1,m.length());
			if(amountSmallNum.length()>2){
				Log.d(TAG, "amountSmallNum.length: " + amountSmallNum.length());
				showToast(R.string.amount_only_two_decimal);
				return false;
			}
			// Counts digits on both sides of the dot without the dot itself, so "123456789012.5"
			// (13 digits) is too large.
			if (amountBigNum.length()+amountSmallNum.length()>12) {
				Log.d(TAG, "amountBigNum.length: " + amountBigNum.length());
				showToast(R.string.amount_too_large);
				return false;
			}
		}else {
			if (m.length() > 12) {
				Log.d(TAG, "m.length: " + m.length());
				showToast(R.string.amount_too_large);
				return false;
			}
		}
		// The entered amount may not be below the amount owed that pearseData read into amount.
		if(Double.valueOf(m) < Double.valueOf(amount)){
			showToast(R.string.payamount_less_than_allamount);
			return false;
		}
		if(Double.valueOf(m) > 10000000.0){
			showToast("缴费金额不允许超过千万！");
			return false;
		}
		return true;
	} 
	private void pearseData(String xml)
	{
		// Every offset below is fixed, so serviceInfo must be long enough and must contain "BI",
		// "PWR" and "#". Otherwise substring or indexOf-based cuts throw.
		String serviceInfo = AppUtils.getValueKey("<serviceInfo>(.*?)</serviceInfo>", xml);
		Log.e(TAG, "serviceInfo："+serviceInfo);
		mark = serviceInfo.substring(4, 5);
		Log.e(TAG, "mark："+mark);
		markAmout = serviceInfo.substring(5, 17);
		Log.e(TAG, "markAmout："+markAmout);
	    // The 12 characters are in hundredths: "000000012345" becomes 123.45 and is shown as
	    // "123.45元".
	    markAmout = new BigDecimal(markAmout).divide(new BigDecimal(100)).setScale(2).toString()+"元"; 
	    Log.e(TAG, "markAmout："+markAmout);
		payIdStr = serviceInfo.substring(27, 37);
		Log.e(TAG, "payIdStr："+payIdStr);
		trade_serial_number = serviceInfo.substring(78, 88);
		Log.e(TAG, "trade_serial_number："+trade_serial_number);
		amount = serviceInfo.substring(88, 103).trim();
		Log.e(TAG, "amount："+amount);
		account = serviceInfo.substring(103, 163).trim();
		Log.e(TAG, "acount："+account);
		// The address runs from offset 163 up to the first "BI" marker.
		address = serviceInfo.substring(163, serviceInfo.indexOf("BI")).trim();
		Log.e(TAG, "address："+address);
		// The record count is the two characters right after "PWR", trimmed, for example " 3"
		// gives 3.
		detailLength  = Integer.valueOf(serviceInfo.substring(serviceInfo.indexOf("PWR")+3, serviceInfo.indexOf("PWR")+3+2).trim());
		Log.e(TAG, "detailLength："+detailLength);
		Double weiYueJin = 0.0;
		if (detailLength != 0) {
			// The detail text starts after "PWR" plus its two-character count and ends before the
			// last "#".
			detail = serviceInfo.substring(serviceInfo.indexOf("PWR")+5, serviceInfo.lastIndexOf("#"));
			Log.e(TAG, "detail："+detail);
			for (int i = 0; i < detailLength; i++) {
				// Each record is 77 characters long, and its penalty amount sits at characters 6
				// to 19 of the record. For record 1 that is characters 83 to 96 of detail.
				weiYueJin += Double.valueOf(detail.substring(6+i*77, 6+i*77+13).trim());
				Log.e(TAG, "weiYueJin："+weiYueJin);
			}
		}
		// The penalty text is added to the amount string only when the summed penalties are
		// non-zero.
		if (weiYueJin==0) {
			amountStr = new StringBuilder().append(amount).append("元").toString(); 
		} else {
			amountStr = new StringBuilder().append(amount).append("元(含违约金").append(weiYueJin).append("元)").toString();
		}
	}
	private void setData()
	{
		payIdText.setText(payIdStr);
		AppUtils.waybillInfo.setPayNumber(payIdStr);
		payNameText.setText(account);
		AppUtils.waybillInfo.setPayAccount(account);
		payAddressText.setText(address);
		// Any mark other than "C" shows the bill months and the amount due. "C" shows the amount
		// as a balance and labels the months "预存".
		if (!mark.equals("C")) {
			String realDetail = detail;
			Log.e(TAG, "realDetail: " + realDetail);
			int sub = 77;
			Log.e(TAG, "realDetail.length(): " + realDetail.length());
			// Integer division drops any trailing partial record.
			int length = realDetail.length() / sub;
			Log.e(TAG, "length: " + length);
			String[] details = new String[length];
			for (int i = 0; i < length; i++) {
				details[i] = realDetail.substring(sub * i, (sub * (i + 1)));
				Log.e(TAG, "details[" + i + "]:" + details[i]);
				// The first six characters of a record, for example "123456", are appended as
				// "1234/56 ", so the months build up space-separated.
				String date = details[i].substring(0, 6);
				billMonth = new StringBuilder().append(billMonth)
						.append(date.substring(0, 4)).append("/")
						.append(date.substring(4)).append(" ").toString();
			}
			balanceView.setVisibility(View.GONE);
			payTotalText.setText(markAmout);
			payView.setVisibility(View.VISIBLE);
		} else {
			billMonth = "预存";
			balanceView.setVisibility(View.VISIBLE);
			payBalanceText.setText(markAmout);
			payView.setVisibility(View.GONE);
		}
 		// The detail link stays hidden when the owed amount text is exactly "0.00".
 		if (!amount.equals("0.00")) {
 			readContractText.setVisibility(View.VISIBLE);
 		}
 		showToast("账单查询成功");
	}
	private Double parseMoney(String moneyStr)
	{
		moneyStr = moneyStr.trim();
		Log.e(TAG, "moneyStr: " + moneyStr);
		Double moneyD = Double.valueOf(moneyStr);
		Log.e(TAG, "moneyD: " + moneyD);
		// Converts hundredths to units: "12345" becomes 123.45.
		moneyD = moneyD / 100;
		Log.e(TAG, "totalPayD: " + moneyD);
		return moneyD;
	}
	@Override
	public void onClick(View v) 
	{
		if (v == left_back_layout) {
			finish();
		}else if (v == right_ok_layout) {
			// When blocked, isQianfei picks which message to show.
			if (!isQueryOk) {
				if (!isQianfei) {
	 				showToast("没有欠费！ 不能缴费！");
				}else{
	 				showToast("账单查询不成功！不能缴费！");
				}
				
 			}else{
 				payNumStr = payNumText.getText().toString().trim();
 				Log.e(TAG, "payNumStr: " + payNumStr);
				if(vaildateMoney(payNumStr)){
					// 拼装缴费业务信息
					String ele035 = "HBSP"+chargeType+"030301"+payIdStr+"                          KP"+chargeType+"030301"+payIdStr+"                        52000000000000010"+trade_serial_number+"#";
					Log.e(TAG, "ele035: " + ele035);
					AppUtils.waybillInfo.setServiceInfo(ele035);
					// The payment string and sweep type go into the shared waybillInfo before it
					// is put on the intent for SweepCardActivity.
					AppUtils.waybillInfo.setSweepType(7);
					String amountShow = payNumStr;
					Double amountValue = Double.parseDouble(amountShow);
					DecimalFormat df = new DecimalFormat("0.00");
					amountShow = df.format(amountValue);
					// Converts to hundredths by scaling by 10000 and then dividing as an int. For
					// 0.29, 0.29*100 truncates to 28, but 0.29*10000 gives 2900 and then 29.
					payNumStr = new StringBuilder().append((int)(amountValue*10000)/100).toString();
					String totalAmount = amountShow;
					Intent intent = new Intent(mContext, SweepCardActivity.class);
					intent.putExtra("TOTAL_AMOUNT", totalAmount);
					intent.putExtra("WAYBILL_INFO", AppUtils.waybillInfo);
					startActivity(intent);
					// Closes every tracked earlier screen of the flow before this one finishes, so
					// back navigation from the card screen does not return to them.
					List<Activity> activityList = AppConfig.activityList;
					if (activityList != null && activityList.size() > 0) {
						for (int i = 0; i < activityList.size(); i++) {
							activityList.get(i).finish();
						}
					}
					finish();
				}
			}
		}
	}
	
	
	
}
