/*
 * Shows a waiting screen while a card read runs on a background thread, then returns the read
 * result to the caller. onCreate builds the views and starts three threads: a dot-animation loop
 * that posts to dotHandler every 150 ms, TimeThread counting seconds down from 90 through
 * tHandler, and ICThread. ICThread picks a CardUtils read from the TYPE extra, puts the resulting
 * JSON into the launching intent as TAG55 and finishes the activity. onDestroy stops both loops by
 * zeroing seconds and clearing flags.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.GetConmmonService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;

import org.json.JSONObject;

public class CommunicationActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "CommunicationActivity";

	/**
	 * Keeps the dot-animation loop running; stopDotAnimation clears it, and the loop sets it back
	 * to true after it exits.
	 */
	private boolean flags = true;
	/**
	 * Index of the highlighted dot, always 0 to 2 after each dotHandler step; starting at 1 lights
	 * pic_2 first.
	 */
	private int i = 1;
	/**
	 * Drops by one per second in TimeThread; reaching 0 ends that loop, which is how onDestroy
	 * stops it.
	 */
	private int seconds = 90;// 操作界面总计时间
	// 执行指令类
	private CommandService command = GetConmmonService.getInstance();

	private String submitTime;
	private String cash;

	public Handler tHandler;
	private TextView secondsText;

	private ImageView[] imageView;

	private ImageView imageView1, imageView2, imageView3;

	// back
	private LinearLayout left_back_layout;
	private Context mContext = null;

	private TimeThread timeThread = new TimeThread();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.commmunication);
		setTitleBar();
		secondsText = (TextView) findViewById(R.id.commun_seconds);

		imageView1 = (ImageView) findViewById(R.id.pic_1);
		imageView2 = (ImageView) findViewById(R.id.pic_2);
		imageView3 = (ImageView) findViewById(R.id.pic_3);

		imageView = new ImageView[] { imageView1, imageView2, imageView3 };

		tHandler = new Handler() {

			public void handleMessage(Message msg) {
				secondsText.setText(seconds + "");
			}
		};

		// 循环刷新等待动画，直到 stopDotAnimation() 被调用
		new Thread(new Runnable() {

			public void run() {

				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				while (flags) {
					dotHandler.sendEmptyMessage(0);
					try {
						Thread.sleep(150);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				flags = true;
			}
		}).start();

	}

	private void setTitleBar() {
		TextView mMiddleTitle = (TextView) findViewById(R.id.app_title_text);
		mMiddleTitle.setText("设备");

		LinearLayout mRightView = (LinearLayout) findViewById(R.id.app_right_view);
		mRightView.setVisibility(View.GONE);

		LinearLayout mLeftView = (LinearLayout) findViewById(R.id.app_left_view);
		mLeftView.setVisibility(View.GONE);

		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);
	}

	private void initData() {
		timeThread.start();
		if (icThread == null) {
			icThread = new ICThread();
		}
		icThread.start();
	}

	class TimeThread extends Thread {

		@Override
		public void run() {
			while (seconds > 0) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				seconds--;
				Message msg1 = new Message();
				tHandler.sendMessage(msg1);
				Log.d(TAG, "seconds: " + seconds);
			}
		}
	}

	Handler dotHandler = new Handler() {
		public void handleMessage(Message msg) {

			// Example with i = 2: pic_3 gets doot_2, (2 + 3 - 1) % 3 = 1 resets pic_2 to doot_1,
			// and i becomes 0, so the highlight walks pic_2, pic_3, pic_1 and repeats.
			imageView[i].setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.doot_2));
			imageView[(i + 3 - 1) % 3].setImageDrawable(mContext.getResources()
					.getDrawable(R.drawable.doot_1));

			i++;

			i = (i + 3) % 3;

			super.handleMessage(msg);
		}
	};

	// 调用读卡
	private ICThread icThread;

	class ICThread extends Thread {

		@Override
		public void run() {
			icCard();
		}
	}

	private void icCard() {
		try {
			JSONObject object = null;
			submitTime = this.getIntent().getStringExtra("TIME");
			cash = this.getIntent().getStringExtra("CASH");
			int type = this.getIntent().getIntExtra("TYPE", 0);
			byte[] random = this.getIntent().getByteArrayExtra("RANDOM");
			CardUtils card = CardUtils.getInstance(mContext, command);

			// Types 0 and 4 to 7 pass the CASH amount with "00", types 1 and 3 pass "0" with "31",
			// and type 2 only reads the card number; a missing TYPE extra counts as 0.
			switch (type) {
			case 0:
				Log.d(TAG, "金额: " + cash);
				object = card.readICCard(submitTime, random, cash, "00");
				break;
			case 1:
				Log.d(TAG, "金额: " + cash);
				object = card.readICCard(submitTime, random, "0", "31");
				break;
			case 2:// 获取卡号
				object = card.getCardNo2();

				break;
			case 3:
				object = card.readICCard(submitTime, random, "0", "31");
				break;
			case 4:
				object = card.readICCard(submitTime, random, cash, "00");
				break;
			case 5:
				object = card.readICCard(submitTime, random, cash, "00");
				break;
			case 6:
				object = card.readICCard(submitTime, random, cash, "00");
				break;
			case 7:
				object = card.readICCard(submitTime, random, cash, "00");
				break;
			}

			// Any other type leaves object null, so toString throws and the catch branch finishes
			// with no TAG55 extra; otherwise the launching intent itself carries the JSON back.
			Intent intent = getIntent();
			intent.putExtra("TAG55", object.toString());
			setResult(Activity.RESULT_CANCELED, intent);

			finish();

		} catch (Exception e) {
			e.printStackTrace();
			setResult(Activity.RESULT_CANCELED);
			finish();
		}

	}

	@Override
	public void onClick(View v) {
		if (v == left_back_layout) {
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean b;
		// Consuming the back key keeps the user on this screen while the read thread still runs;
		// other keys get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, "读卡中,请稍后...", Toast.LENGTH_SHORT).show();
			b = true;
		} else {
			b = super.onKeyDown(keyCode, event);
		}
		return b;
	}

	public void stopDotAnimation() {
		flags = false;
	}

	@Override
	protected void onDestroy() {
		seconds = 0;
		stopDotAnimation();
		super.onDestroy();
	}
}
