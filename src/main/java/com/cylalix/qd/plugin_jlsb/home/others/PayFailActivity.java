/*
 * Shows a failure screen whose title and headline are chosen from the integer "TYPE" extra, and
 * whose tip line shows the "MSG" extra when it is not empty; the right-hand title button closes
 * the screen. initView reads both extras, inflates the layout and finds the tip and headline views
 * before setTitleBar runs. That order matters because setTitleBar writes the headline and finds
 * the title view, which initView then overrides for type 2.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;

/**
 * 支付失败界面
 */
public class PayFailActivity extends BaseActivity implements View.OnClickListener {
	
	private LinearLayout right_ok_layout;
	private TextView appTitleText;
	private TextView failTipText;
	private TextView failMainText;
	private String msg = "";
	private int type;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		initView();
	}
	private void initView(){
		msg = getIntent().getStringExtra("MSG");
		// Defaults to -1 when the extra is absent. That matches no branch in setTitleBar, so the
		// layout's own texts stay.
		type = getIntent().getIntExtra("TYPE", -1);
		setContentView(R.layout.payfail);
		
		failTipText = (TextView) findViewById(R.id.fail_tip_text);
		failMainText = (TextView) findViewById(R.id.fail_main_text);
		setTitleBar();
		if(!TextUtils.isEmpty(msg)) {
			failTipText.setText(msg);
		}
		
		// This runs after setTitleBar has found appTitleText. Type 2 gets this
		// verification-failure title, but its headline keeps the layout text because setTitleBar
		// has no branch for 2.
		if(type == 2){
			appTitleText.setText("效验失败");
		}
		
	}
	private void setTitleBar() {
		appTitleText = (TextView) findViewById(R.id.app_title_text);
		// Types 0, 4, 6 and 7 share the payment-failed wording, and 25 blanks both texts. Any
		// other value leaves the texts as laid out.
		if(type == 0 || type == 4 || type == 6 || type == 7) {
			appTitleText.setText("支付失败");
			failMainText.setText("抱歉 , 支付失败!");
		} else if(type == 1){
			appTitleText.setText("查询失败");
			failMainText.setText("抱歉 , 查询失败!");
		} else if(type == 3) {
			appTitleText.setText("撤销失败");
			failMainText.setText("抱歉 , 撤销失败!");
		} else if(type == 5){
			appTitleText.setText("信用卡还款失败");
			failMainText.setText("抱歉 , 信用卡还款失败!");
		} else if(type == 25){
			appTitleText.setText("");
			failMainText.setText("");
		}
		
		// The left back area is hidden, so the right-hand OK button is the on-screen way to leave.
		LinearLayout leftView = (LinearLayout) findViewById(R.id.app_left_view);
		leftView.setVisibility(View.GONE);
		
		LinearLayout rightView = (LinearLayout) findViewById(R.id.app_right_view);
		rightView.setVisibility(View.VISIBLE);
        
		right_ok_layout = (LinearLayout) findViewById(R.id.app_title_right_ok);
		right_ok_layout.setOnClickListener(this);
		
	}
	public void onClick(View v) {
		if(v == right_ok_layout){
			finish();
		}
	}

}
