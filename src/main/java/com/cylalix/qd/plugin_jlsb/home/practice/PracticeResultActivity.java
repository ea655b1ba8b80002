/*
 * Shows the score of a finished card-swiping practice round and ends the practice flow. onCreate
 * registers the activity in the shared AppConfig.practiceList, builds the views and then fills the
 * rate text from the "NUM" extra. The again button closes only this screen, while the over button
 * and the back key call finishAll, which finishes every activity in that shared list.
 */
package com.cylalix.qd.plugin_jlsb.home.practice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;

import java.util.List;

public class PracticeResultActivity extends BaseActivity {
	private static final String TAG = "PracticeResultActivity";
	private Context mContext;
	private TextView rate;
	private Button again;
	private Button over;
	private ScrollView scorll;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Registering here lets finishAll close this screen together with the other practice
		// screens.
		AppConfig.practiceList.add(this);
		mContext = this;
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.practice_result);
		scorll = (ScrollView) findViewById(R.id.practice_result_scrollview);
		rate = (TextView) findViewById(R.id.practice_result_rate);
		again = (Button) findViewById(R.id.practice_result_again);
		over = (Button) findViewById(R.id.practice_result_over);
		again.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PracticeResultActivity.this.finish();
			}
		});
		over.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishAll();
			}
		});
		// Posting the scroll defers it until after the first layout pass, so the result starts
		// scrolled to the top.
		scorll.post(new Runnable() {

			@Override
			public void run() {
				scorll.scrollTo(0, 0);
			}
		});
		setTitleBar();
	}
	
	private void setTitleBar() {
		findViewById(R.id.app_right_view).setVisibility(View.GONE);
		findViewById(R.id.app_left_view).setVisibility(View.GONE);
		((TextView) findViewById(R.id.app_title_text)).setText("刷卡练习");
	}

	private void initData(){
		// A literal "0" is appended before the percent sign, so 8 becomes "80%" and 10 becomes
		// "100%"; a missing extra reads as 0 and shows "0%".
		int num = getIntent().getIntExtra("NUM", 0);
		if(num != 0){
			rate.setText(new StringBuilder(String.valueOf(num)).append("0%").toString());
		}else{
			rate.setText("0%");
		}
	}
	
	/**
	 * Calls finish on every activity in the shared list, in list order; entries are not removed
	 * here.
	 */
	private void finishAll(){

		List<Activity> list = AppConfig.practiceList;
		if (null != list && list.size() > 0) {
			for (int index = 0; index < list.size(); index++) {
				list.get(index).finish();
			}
		}
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = false;
		// Only the key-down event of back is consumed; the matching key-up and all other keys go
		// to the default dispatch.
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finishAll();
			handled = true;
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;

	}
}
