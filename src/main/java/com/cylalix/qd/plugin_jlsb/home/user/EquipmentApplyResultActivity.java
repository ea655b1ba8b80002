/*
 * Shows a fixed result screen for an equipment purchase application, with no data loaded. The
 * activity serves as the click listener for its own OK button and title-bar back area, and both
 * simply finish it.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;

/** 申请结果界面
 */
public class EquipmentApplyResultActivity extends BaseActivity implements OnClickListener {
	
	@SuppressWarnings("unused")
	private static final String TAG = EquipmentApplyResultActivity.class.getSimpleName();
	
	private Context mContext;
	
	private LinearLayout left_back_layout = null;
	
	private Button ok_btn = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.equipment_apply_result);
		
		initView();
	}

	
	
	/** 初始化组件
	 */
	private void initView() {
		
		// The title bar is set up before the button; both views then get this activity as their
		// listener.
		initTitleBar();
		
		ok_btn = (Button) findViewById(R.id.ok_btn);
		ok_btn.setOnClickListener(this);
	}
	
	/** 初始化标题栏
	 */
	private void initTitleBar() {
		
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);
		
		TextView titletv = (TextView)findViewById(R.id.app_title_text);
		titletv.setText(getString(R.string.equipment_buy_apply_str));
		// INVISIBLE instead of GONE keeps the right view's space, so the title layout stays the
		// same while the view is hidden.
		findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onClick(View v) {
		// Views are matched by reference against the fields set in initView and initTitleBar, so
		// those have to run in onCreate first; clicks from any other view do nothing.
		if (v == ok_btn) {
			
			finish();
		}
		else if(v == left_back_layout) {
			finish();
		}
	}
}
