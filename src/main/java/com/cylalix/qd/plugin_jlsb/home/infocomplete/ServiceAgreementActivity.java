/*
 * Shows one of two agreement texts, chosen by the "which" intent extra, which defaults to the
 * register agreement. Each text is read from a raw resource decoded as GBK. The register variant
 * is read-only and hides the agree button. The service variant shows the button, which forwards
 * the incoming WayBillInfo to SimpleSignActivity and closes this screen.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;

import java.io.InputStream;

import org.apache.http.util.EncodingUtils;

/**
 * 服务协议
 * 
 */
public class ServiceAgreementActivity extends BaseActivity implements
		OnClickListener {

	private static final String TAG = "ServiceAgreementActivity";

	private Context mContext;
	private LinearLayout left_back_layout = null;

	private Button agreeBtn = null;
	private WayBillInfo waybillInfo;
	/**
	 * Values of the "which" extra; readServiceText also takes them to pick the raw resource.
	 */
	public static final int REGISTER_AGREEMENT = 1;
	public static final int SERVICE_AGREEMENT = 2;
	private int which = REGISTER_AGREEMENT;
	
	
	private TextView agreement_text=null;

	private TextView title_text = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
				"WAYBILL_INFO");
		setContentView(R.layout.serviceagreement);
		initView();
	}

	private void initView() {
		// With any other value neither branch runs, so the texts and button keep their layout
		// defaults.
		which = getIntent().getIntExtra("which", REGISTER_AGREEMENT);
		agreement_text = (TextView) findViewById(R.id.agreement_text);
		title_text = (TextView) findViewById(R.id.title_text);
		agreeBtn = (Button) findViewById(R.id.agree_btn);
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.app_title_text);
		if (which == REGISTER_AGREEMENT) {
			title_text.setText(getString(R.string.qd_hsk_register_agreement));
			title.setText(getString(R.string.register_agreement));
			agreeBtn.setVisibility(View.GONE);
			agreement_text.setText(readServiceText(REGISTER_AGREEMENT));
		} else if (which == SERVICE_AGREEMENT) {
			title.setText(getString(R.string.service_agreement));
			title_text.setText(getString(R.string.qd_hsk_service_agreement));
			agreeBtn.setVisibility(View.VISIBLE);
			agreeBtn.setOnClickListener(this);
			agreement_text.setText(readServiceText(SERVICE_AGREEMENT));
		}

		findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reads the stream into a buffer sized by available() and decodes it as GBK, so the raw files
	 * must be stored in that encoding. Returns an empty string for an unknown id or on any
	 * exception.
	 */
	private String readServiceText(int id){
		String res = "";
		try{
			InputStream in = null;
			if(id == SERVICE_AGREEMENT){
				in = getResources().openRawResource(R.raw.service);
			}else if(id == REGISTER_AGREEMENT){
				in = getResources().openRawResource(R.raw.register);
			}
			if(in != null){
				int length = in.available();
				byte[] buffer = new byte[length];
				in.read(buffer);
				res =  EncodingUtils.getString(buffer,"GBK");
				in.close(); 
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return res;
	}

	@Override
	public void onClick(View v) {
		// agreeBtn gets this listener only in the service variant.
		if (v == agreeBtn) {
			Intent intent = new Intent(mContext, SimpleSignActivity.class);
			intent.putExtra("WAYBILL_INFO", waybillInfo);
			startActivity(intent);
			finish();
		} else if (v == left_back_layout) {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
