/*
 * Shows a balance lookup result from two intent string extras: the card number and the amount
 * followed by the yuan text. The screen is read-only, so the title bar hides its confirm button
 * and the back area just finishes.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;

/**
 * 余额查询结果：显示卡号（中间打星）和余额（元）
 */
public class BalanceResultActivity extends BaseActivity {

	private LinearLayout left_back_layout;
	private TextView cardNumText;
	private TextView cardMoneyText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.balance_result);
		setTitleBar();

		// 余额已由分转换为元
		String balance = getIntent().getStringExtra("BALANCE_AMOUNT");
		String cardNo = getIntent().getStringExtra("CARD_NO");

		cardNumText = (TextView) findViewById(R.id.card_num_text);
		cardMoneyText = (TextView) findViewById(R.id.card_money_text);
		// Masking is done by CommonUtils.getBankNoWithStar; this screen only displays the result.
		cardNumText.setText(CommonUtils.getBankNoWithStar(cardNo));
		cardMoneyText.setText(balance + "元");
	}

	private void setTitleBar() {
		((TextView) findViewById(R.id.app_title_text))
				.setText(R.string.balance_query_str);
		// Hidden because there is nothing to confirm; only the back area reacts.
		findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
