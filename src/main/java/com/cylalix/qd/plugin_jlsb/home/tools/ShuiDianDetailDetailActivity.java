/*
 * Displays one bill record, received as the "detail" extra in the form type + '#' + record, as
 * sent by ShuiDianDetailListActivity. Type "03" uses the water layout, where money fields are
 * given in cents and converted to yuan. Any other type uses the electricity layout, where fields
 * are shown as trimmed text. onCreate parses type before initView, because initView chooses which
 * views to look up by type and initData writes to those views.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;

//水电明细详情
public class ShuiDianDetailDetailActivity extends Activity {
	private static String TAG =  ShuiDianDetailDetailActivity.class.getSimpleName();
	Context mContext;
	/** 界面组件 */
	TextView titleText;
	private LinearLayout left_back_layout;
	TextView shuiChargeMonthText,shuiChargeTotalPayText,shuiChargeLajifeiText,shuiChargeZhinajinText;
	TextView dianChargeMonthText,dianChargeWeiyuejinText,dianChargeYingshouText,dianChargeZhaiyaoText;
	String type,detail,realDetail;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		Log.d(TAG,"onCreate...");
		
		detail = getIntent().getStringExtra("detail");
		Log.e(TAG, "detail: "+detail);
		// The first two characters are the type. Index 2 holds the '#' separator, which
		// substring(3) skips.
		type = detail.substring(0, 2);
		Log.e(TAG, "type: "+type);
		realDetail = detail.substring(3);
		Log.e(TAG, "realDetail: "+realDetail);
	
		
		initView();
		initData();
	}
	/**
	 * 初始化布局文件
	 */
	private void initView()
	{
		setContentView(R.layout.shui_dian_detail_detail);
		
		setTitleBar();
		
		View shuiFei = findViewById(R.id.shuifei_detail);
		View dianFei = findViewById(R.id.dianfei_detail);
		
		if(type.equals("03")){
			shuiFei.setVisibility(View.VISIBLE);
			dianFei.setVisibility(View.GONE);
		
			shuiChargeMonthText = (TextView)findViewById(R.id.shui_charge_month);
			shuiChargeTotalPayText = (TextView)findViewById(R.id.shui_charge_total_pay);
			shuiChargeLajifeiText = (TextView)findViewById(R.id.shui_charge_lajifei);
			shuiChargeZhinajinText = (TextView)findViewById(R.id.shui_charge_zhinajin);
			
		}else{
			shuiFei.setVisibility(View.GONE);
			dianFei.setVisibility(View.VISIBLE);
		
			dianChargeMonthText = (TextView)findViewById(R.id.dian_charge_month);
			dianChargeWeiyuejinText = (TextView)findViewById(R.id.dian_charge_weiyuejin);
			dianChargeYingshouText = (TextView)findViewById(R.id.dian_charge_yingshou);
			dianChargeZhaiyaoText = (TextView)findViewById(R.id.dian_charge_zhaiyao);
		}
	}
	

	/**标题栏布置*/
	private void setTitleBar()
	{
		TextView titleText = (TextView)findViewById(R.id.app_title_text);
		titleText.setText("明细详情");

		left_back_layout = (LinearLayout)findViewById(R.id.app_left_view);
		View right_ok_layout = findViewById(R.id.app_right_view);
		right_ok_layout.setVisibility(View.GONE);
		
		left_back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initData(){
		
		if(type.equals("03")){//默认水费
			//0-5月份6-15总费用16-25 垃圾费26- 滞纳金
			shuiChargeMonthText.setText(realDetail.substring(0,6));
			// Fields are converted from cents with parseMoney. For example, "0000012345" is shown
			// as "123.45元".
			shuiChargeTotalPayText.setText(parseMoney(realDetail.substring(6, 16))+"元");
			shuiChargeLajifeiText.setText(parseMoney(realDetail.substring(16,26))+"元");
			shuiChargeZhinajinText.setText(parseMoney(realDetail.substring(26))+"元");
		}else{
			//0-5月份6-19 违约金 19-32应收合计 32-77摘要
			dianChargeMonthText.setText(realDetail.substring(0,6));
			// Unlike the water fields, these values are shown as received without dividing by 100.
			// The 77-character record matches the record size used in ShuiDianDetailListActivity.
			dianChargeWeiyuejinText.setText(realDetail.substring(6,19).trim()+"元");
			dianChargeYingshouText.setText(realDetail.substring(19,32).trim()+"元");
			dianChargeZhaiyaoText.setText(realDetail.substring(32).trim());
		}
	}
	/**
	 * Same conversion as in the confirmation screen: trimmed text divided by 100. A non-numeric
	 * field makes Double.valueOf throw.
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
	
	 
}
