/*
 * Shows a confirmation screen for a utility bill and starts card payment for it. onCreate reads
 * the "xml" Intent extra, cuts fixed-position fields out of its serviceInfo element in pearseData,
 * and then setData writes them into views; initView must run first because setData fills the views
 * it looks up. Tapping the right title button validates the typed amount against the owed amount,
 * builds a serviceInfo string into the shared AppUtils.waybillInfo, and starts SweepCardActivity.
 * The "查看明细" link opens ShuiDianDetailListActivity with chargeType and the raw detail records.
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

import java.text.DecimalFormat;
import java.util.List;

public class PayLastConfirmShuiHubeiActivity extends BaseActivity implements OnClickListener{
	private static String TAG =  PayLastConfirmShuiHubeiActivity.class.getSimpleName();
	Context mContext;
	
	
	/** 界面组件 */
	TextView titleText,pswinput;
	private LinearLayout left_back_layout, right_ok_layout;
	TextView payIdText,payNameText,payAddressText,payBalanceText,payTotalText,readContractText,payNumText;
	Button payConfirmButton;
	RelativeLayout addressView,balanceView,payView;
	LinearLayout addressLineView;
	String pswstr = "";
	boolean isQueryOk = true;
	boolean isQianfei = true;
	ProgressDialog dialog = null;
	
	String xml;
	
	String trade_serial_number = "";
	String amount = "";
	String amountStr = "";
	String account = "";
	String address = "";
	int detailLength = 0;
	String detail = "";
	String mark="";
	String payIdStr;
	String payNumStr;
	String markAmout = "";
	/**
	 * Sent to the detail screens as the two-character prefix of "detail". There, "03" selects
	 * 36-character records and the water-fee layout; any other value selects 77-character records.
	 */
	String chargeType = "03";
	/**
	 * Built up in setData with one "YYYY/MM " entry per detail record, or set to "预存" when mark is
	 * "C".
	 */
	String billMonth = "";
	ShuiDianPayInfo info;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		Log.d(TAG,"onCreate...");
		
		initView();
		
		xml = getIntent().getStringExtra("xml");
		Log.e(TAG, "xml: "+xml);
		pearseData(xml);
		setData();
	}
	/**
	 * 初始化布局文件
	 */
	private void initView()
	{
		setContentView(R.layout.pay_charge_confirm);
		
		setTitleBar();
		
		payIdText = (TextView)findViewById(R.id.pay_num_text);
		payNameText = (TextView)findViewById(R.id.pay_name_text);
		addressView = (RelativeLayout)findViewById(R.id.address);
		addressLineView = (LinearLayout)findViewById(R.id.address_line);
		payAddressText = (TextView)findViewById(R.id.pay_address_text);
		
		balanceView = (RelativeLayout)findViewById(R.id.balance);
		payBalanceText = (TextView)findViewById(R.id.pay_balance_text);
		
		payView = (RelativeLayout)findViewById(R.id.pay);
		payTotalText =  (TextView)findViewById(R.id.pay_total_text);
		
		pswinput = (TextView) findViewById(R.id.pswinput);
		payNumText = (TextView)findViewById(R.id.pay_total_edit);
		
		readContractText = (TextView)findViewById(R.id.read_detail);
		readContractText.setText(Html.fromHtml("<u>查看明细</u>"));
		readContractText.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext,ShuiDianDetailListActivity.class);
				intent.putExtra("detail", chargeType+'#'+detail);
				startActivity(intent);
			}
		});
	}
	

	/**标题栏布置*/
	private void setTitleBar()
	{
		TextView titleText = (TextView)findViewById(R.id.app_title_text);
		titleText.setText("缴费确认");

		left_back_layout = (LinearLayout)findViewById(R.id.app_left_view);
		LinearLayout rightView = (LinearLayout)findViewById(R.id.app_right_view);
		rightView.setVisibility(View.VISIBLE);
		right_ok_layout = (LinearLayout)findViewById(R.id.app_title_right_ok);
		
		left_back_layout.setOnClickListener(this);
		right_ok_layout.setOnClickListener(this);
	}
	/**
	 * 校验金额
	 */
	public boolean vaildateMoney(String m){
		if(m==null||m.equals("")){
			showToast(R.string.please_input_amount);
			return false;
		}else{
			if(!m.matches("\\d+\\.{0,1}\\d*")){
				showToast("金额格式不正确！");
				return false;
			}else{
				Double dm = Double.parseDouble(m);
				DecimalFormat df = new DecimalFormat("0.00");
				// Any value that rounds to zero is rejected. For example, "0.004" formats to
				// "0.00".
				if(df.format(dm).equals("0.00")){
					showToast(R.string.amount_is_zero);
					return false;
				}else{
					if(m.indexOf(".")>-1){
						String amountBigNum = m.substring(0, m.indexOf("."));
						String amountSmallNum = m.substring(m.indexOf(".")+1, m.length());
						if(amountSmallNum.length()>2){
							Log.d(TAG, "amountSmallNum.length: "+amountSmallNum.length());
							showToast(R.string.amount_only_two_decimal);
							return false;
						}else{
							// Counts digits only, excluding the dot. For example, "1234567890.12"
							// has 10 + 2 = 12 digits and is accepted.
							if((amountBigNum.length()+amountSmallNum.length())>12){
								Log.d(TAG, "amountBigNum.length: "+amountBigNum.length());
								showToast(R.string.amount_too_large);
								return false;
							}
						}
					}else{
						if(m.length()>12){
							Log.d(TAG, "m.length: "+m.length());
							showToast(R.string.amount_too_large);
							return false;
						}
					}
				}
				// The amount comes from pearseData. If it is not numeric, Double.valueOf throws
				// NumberFormatException.
				if(Double.valueOf(m)<Double.valueOf(amount)){
					showToast(R.string.payamount_less_than_allamount);
					return false;
				}
				if(Double.valueOf(m)>10000000){
					showToast("缴费金额不允许超过千万！");
					return false;
				}
			}
		}
		return true;
	}
	/**
	 * Reads fields at fixed character positions in serviceInfo: mark at index 4, payIdStr from 27
	 * to 36, trade_serial_number from 78 to 87, amount from 88 to 102 (trimmed), account from 103
	 * to 162 (trimmed), and address from 163 up to the first "BI". The string must be long enough
	 * and contain "BI" and "WTR", or substring throws.
	 */
	private void pearseData(String xml){

		String serviceInfo = AppUtils.getValueKey("<serviceInfo>(.*?)</serviceInfo>", xml);
		Log.e(TAG, "serviceInfo："+serviceInfo);
		mark = serviceInfo.substring(4, 5);
		Log.e(TAG, "mark："+mark);
		payIdStr = serviceInfo.substring(27, 37); 
		Log.e(TAG, "payIdStr："+payIdStr);
		trade_serial_number = serviceInfo.substring(78, 88);
		Log.e(TAG, "trade_serial_number："+trade_serial_number);
		amount = serviceInfo.substring(88, 103).trim();
		Log.e(TAG, "amount："+amount);
		account = serviceInfo.substring(103, 163).trim();
		Log.e(TAG, "acount："+account);
		address = serviceInfo.substring(163, serviceInfo.indexOf("BI")).trim();
		Log.e(TAG, "address："+address);
		// The two characters right after "WTR" give the record count. The records run from there
		// up to the last "#".
		detailLength = Integer.valueOf(serviceInfo.substring(serviceInfo.indexOf("WTR")+3, serviceInfo.indexOf("WTR")+3+2).trim());
		Log.e(TAG, "detailLength："+detailLength);
		Double weiYueJin = 0.00;
		if(detailLength!=0){
			detail = serviceInfo.substring(serviceInfo.indexOf("WTR")+5, serviceInfo.lastIndexOf("#"));
			Log.e(TAG, "detail："+detail);
			// Each record is 36 characters long, and its late fee sits at offsets 26 to 35 in
			// cents. For example, "0000000150" adds 1.5 to weiYueJin.
			for(int i=0;i<detailLength;i++){
				weiYueJin+=parseMoney(detail.substring(i*36+26, i*36+26+10));
				Log.e(TAG, "weiYueJin："+weiYueJin);
			}
		}
		if(weiYueJin==0){
			amountStr = amount+"元";
		}else{
			amountStr = amount+"元(含违约金"+weiYueJin+"元)";
		}
	}
	
	/**
	 * Also stores payIdStr and account in AppUtils.waybillInfo, which onClick later passes to
	 * SweepCardActivity.
	 */
	private void setData(){
		
		payIdText.setText(payIdStr);
		AppUtils.waybillInfo.setPayNumber(payIdStr);
		
		payNameText.setText(account);
		AppUtils.waybillInfo.setPayAccount(account);
		
		payTotalText.setText(amountStr);
		
		if(!mark.equals("C")){
			String realDetail = detail;
			Log.e(TAG, "realDetail: "+realDetail);
			final int sub = 36;
			Log.e(TAG, "realDetail.length(): "+realDetail.length());
			// Integer division, so any characters past the last full 36-character record are
			// ignored.
			final int length = realDetail.length()/sub;
			Log.e(TAG, "length: "+length);
			final String[] details = new String[length]; 
			for(int i=0;i<length;i++){
				details[i] = realDetail.substring(i*sub, (i+1)*sub);
				Log.e(TAG, "details["+i+"]:"+details[i]);
				// Each record starts with a six-digit month. For example, "202301" appends
				// "2023/01 " to billMonth.
				String date = details[i].substring(0,6);
				billMonth+=date.substring(0,4)+"/"+date.substring(4)+" ";
			}
			addressView.setVisibility(View.VISIBLE);
		    addressLineView.setVisibility(View.VISIBLE);
			payAddressText.setText(address);
		}else{
			billMonth="预存";
			addressView.setVisibility(View.GONE);
			addressLineView.setVisibility(View.GONE);
		}
		if(!amount.equals("0.00")){
			 readContractText.setVisibility(View.VISIBLE);
		}
		showToast("账单查询成功");
	}
	/**
	 * Trims, parses and divides by 100, turning cents into yuan. For example, "     12345" gives
	 * 123.45.
	 */
	private Double parseMoney(String moneyStr){
		moneyStr = moneyStr.trim();
		Log.e(TAG, "moneyStr: "+moneyStr);
		Double moneyD = Double.valueOf(moneyStr);
		Log.e(TAG, "moneyD: "+moneyD);
		moneyD = moneyD/100;
		Log.e(TAG, "totalPayD: "+moneyD);
		return moneyD;
	}
	@Override
	public void onClick(View v) {
		if(v==left_back_layout)
		{
			finish();
		}else if(v==right_ok_layout){
			if(!isQueryOk){
				if(!isQianfei){
					showToast("没有欠费！ 不能缴费！");
				}else{
					showToast("账单查询不成功！不能缴费！");
				}
			}else{
				payNumStr = payNumText.getText().toString().trim();
				Log.e(TAG, "payNumStr: "+payNumStr);
				if (vaildateMoney(payNumStr)) {

					// Combines chargeType, payIdStr and trade_serial_number with fixed literals.
					// The runs of spaces are part of the fixed layout, so changing their length
					// shifts every later field.
					String ele035 = "HBSP"+chargeType+"030301"+payIdStr+"                          KP"
										+chargeType+"030301"+payIdStr+"                        52000000000000010"
										+trade_serial_number+"#";
					Log.e(TAG, "ele035: "+ele035);
				    AppUtils.waybillInfo.setServiceInfo(ele035);
                	AppUtils.waybillInfo.setSweepType(6);
                    Intent gapByDrawP = new Intent(mContext, 
                    		SweepCardActivity.class);
                    
                    String amountShow = payNumStr;
                    Double m = Double.parseDouble(amountShow);
                	DecimalFormat df = new DecimalFormat("0.00");
                	amountShow = df.format(m);
                	// Converts yuan to cents through integer arithmetic. For example, 12.34 gives
                	// (int)123400.0… / 100 = 1234.
                	payNumStr = new StringBuilder(String.valueOf((int) (m * 10000) / 100)).toString();
    				
                    String totalAmount = amountShow;
                    gapByDrawP.putExtra("TOTAL_AMOUNT", totalAmount);
                    gapByDrawP.putExtra("WAYBILL_INFO", AppUtils.waybillInfo);
                    startActivity(gapByDrawP);
                
					// Closes every activity registered in AppConfig.activityList and then this
					// one, leaving the card screen without these screens under it.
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
