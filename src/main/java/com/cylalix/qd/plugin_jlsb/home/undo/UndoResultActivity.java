/*
 * Shows the refund-success screen with only the left back area active. Leaving by that area or by
 * the system back key broadcasts the com.cylalix.qd.plugin_jlsb_undo action carrying the POSITION
 * this screen was started with.
 */
package com.cylalix.qd.plugin_jlsb.home.undo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;

public class UndoResultActivity extends BaseActivity {
	private LinearLayout left_back_layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.undo_result);

		TextView titletv = (TextView) findViewById(R.id.app_title_text);
		titletv.setText(getResources().getString(R.string.refund_success));
		LinearLayout right_reset_layout = (LinearLayout) findViewById(R.id.app_right_view);
		// The right title-bar view is removed from the layout because this screen offers no action
		// there.
		right_reset_layout.setVisibility(View.GONE);
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setVisibility(View.VISIBLE);
		left_back_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendUndoBroadcast();
				finish();
			}
		});
	}

	/**
	 * Called from both exit paths, so one broadcast goes out whichever way the screen is left. If
	 * the starting Intent had no POSITION extra, -1 is sent.
	 */
	private void sendUndoBroadcast() {
		Intent intent = new Intent();
		intent.setAction("com.cylalix.qd.plugin_jlsb_undo");
		intent.putExtra("POSITION", getIntent().getIntExtra("POSITION", -1));
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		sendUndoBroadcast();
		super.onBackPressed();
	}
}
