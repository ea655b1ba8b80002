/*
 * Runs a timed card-swipe practice: the user has up to 60 seconds to reach 10 good reads on the
 * reader chosen by the "EQUIPMENT_TYPE" extra, after which pass() opens PracticeResultActivity
 * with the count in "NUM". MyThread performs the first blocking read in doStuff. parseResult
 * counts each success and starts the next read itself, until ten reads, a cancel state or an
 * error. TimeThread counts down in parallel, and the shared seconds field is also zeroed by the
 * cancel, exit, release and destroy paths, which ends the countdown. Worker threads never touch
 * views directly; they post messages to tHandler and mHandler.
 */
package com.cylalix.qd.plugin_jlsb.home.practice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.pSamCardLib.PSamCardApi;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtilsSupperPay;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.me31.CardUtilsMe31;

import org.json.JSONException;
import org.json.JSONObject;

public class PracticeActivity extends BaseActivity {
	private static final String TAG = "PracticeActivity";
	private CommandService command = new CommandService();
	private Context mContext;
	private TextView secondsText;
	private TextView num;

	/**
	 * Eight random bytes made for type 2 in doStuff, and reused for every later type 2 read in
	 * parseResult.
	 */
	private byte[] random;
	private LinearLayout left_back_layout;
	/**
	 * Count of good reads; reaching 10 ends the practice through pass().
	 */
	private int success = 0;
	/**
	 * This and the next two are the message codes for mHandler, handled in updateUI.
	 */
	private final int GET_CARD_NO_SUCCESS = 1;
	private final int REMOVE = 3;
	private final int TIME_OUT = 4;
	private MyThread mThread = null;
	/**
	 * The null checks around it ensure at most one ExitThread starts. The back button, time-out,
	 * success, cancel and onDestroy paths can all ask for one.
	 */
	private ExitThread eThread = null;
	private ReleaseThread rThread = null;
	/**
	 * Remaining seconds, read by TimeThread and written from several threads. Setting it to 0 ends
	 * the countdown loop.
	 */
	private int seconds = 60;
	private int equipmentType = 0;
	private TimeThread timeThread = new TimeThread();
	/**
	 * Created during construction on the main thread, so it runs on the main looper and may set
	 * the seconds label after each tick. The tick message carries no data.
	 */
	public Handler tHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			secondsText.setText(seconds + "秒");
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		AppConfig.practiceList.add(this);
		mContext = this;
		initView();
		initData();
	}

	private void initView() {
		setContentView(R.layout.practice);
		secondsText = (TextView) findViewById(R.id.practice_seconds);
		num = (TextView) findViewById(R.id.practice_num);
		setTitleBar();
	}

	private void setTitleBar() {
		LinearLayout rightView = (LinearLayout) findViewById(R.id.app_right_view);
		rightView.setVisibility(View.GONE);

		TextView appTitleText = (TextView) findViewById(R.id.app_title_text);
		appTitleText.setText("刷卡练习");

		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Resets the CardUtils reader whatever the equipment type, then asks once for the
				// device-specific exit before finishing.
				CardUtils.getInstance(mContext, command).reset();
				if (eThread == null) {
					eThread = new ExitThread();
					eThread.start();
				}

				finish();
			}
		});
	}

	private void initData() {
		// 入口判断设备

		AppUtils
				.setDeviceChangeListener(new AppUtils.DeviceChangeListener() {

					@Override
					public void onDeviceChanged(boolean deviceisexist) {
						// Only a removal is acted on. It is posted as REMOVE so that updateUI
						// releases the reader and closes the screen on the main thread.
						if (deviceisexist == false) {
							Message msg = new Message();
							msg.obj = "设备已移除，请重新插入设备";
							msg.what = REMOVE;
							mHandler.sendMessage(msg);
						}
					}
				});

		num.setText("0");
		// Defaults to 0 when missing. That matches no case in doStuff, so no read starts while the
		// countdown still runs.
		equipmentType = getIntent().getIntExtra("EQUIPMENT_TYPE", 0);
		timeThread.start();
		// The read thread and the countdown both start here. Each read blocks, so it must stay off
		// the main thread.
		if (mThread == null) {
			mThread = new MyThread();
			mThread.start();
		}
	}

	private void doStuff() {
		switch (equipmentType) {
		case 2:
			Log.d(TAG, "刷卡练习: supPay");
			try {
				random = AppUtils.getRandom(8);
				// Type 2 first checks the headset reader. If that fails, a TIME_OUT message with
				// the communication-failure text makes updateUI start the exit thread, toast and
				// close.
				boolean flag = DovilaSDKInterface.handleHeadSet(mContext, true) ;
				if(flag) {
					JSONObject result = CardUtilsSupperPay.getCardNo(random);
					parseResult(result);
				} else {
					Message msg = new Message();
					msg.what = TIME_OUT;
					msg.obj = getResources().getString(R.string.equipment_communication_failed);
					mHandler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 3:
			Log.d(TAG, "刷卡练习: 点付宝");
			try {
				JSONObject result = CardUtils.getInstance(mContext, command)
						.getCardNo();
				parseResult(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 4:
			Log.d(TAG, "刷卡练习: ME30");
			try {
				// Types 4 and 6 read through the DeviceControllerImpl singleton with a 60 * 1000
				// argument. Types 3 and 5 use the CardUtils instance tied to command.
				JSONObject result = CardUtilsMe31.getCardNo(
						DeviceControllerImpl.getInstance(), 60 * 1000);
				parseResult(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			Log.d(TAG, "刷卡练习: 一体机");
			try {
				JSONObject result = CardUtils.getInstance(mContext, command)
						.getCardNo();
				parseResult(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			Log.d(TAG, "刷卡练习: ME31");
			try {
				JSONObject result = CardUtilsMe31.getCardNo(
						DeviceControllerImpl.getInstance(), 60 * 1000);
				parseResult(result);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			break;
		}

	}

	private void parseResult(JSONObject result) {
		Log.d(TAG, "加密后的信息" + result.toString());
		// Every device reports "9000" for a good read. Example: with success at 9, a tenth "9000"
		// raises it to 10 and calls pass(). With success at 4, it becomes 5, the count label is
		// updated through mHandler, and the next read starts on this same thread.
		String state = result.optString("state");
		switch (equipmentType) {
		case 2:
			if (state.equals("9000")) {
				success++;
				if (success >= 10) {
					CardUtilsSupperPay.stopCSwiper(mContext);
					pass();
				} else {
					Message msg = new Message();
					msg.what = GET_CARD_NO_SUCCESS;
					msg.arg1 = success;
					mHandler.sendMessage(msg);
					JSONObject resultCard = null;
					try {
						resultCard = CardUtilsSupperPay.getCardNo(random);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					parseResult(resultCard);
				}
			} else if(state.equals("8027") || state.equals("8004")){
				JSONObject resultCard = null;
				try {
					resultCard = CardUtilsSupperPay.getCardNo(random);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				parseResult(resultCard);
			}else if (state.equals("8005")) {
				Log.d(TAG, "取消");
				// Cancel handling runs only while seconds is non-zero, so a cancel arriving after
				// seconds was zeroed does not finish again.
				if(seconds != 0){
					seconds = 0;
					PSamCardApi.stop();
					CardUtilsSupperPay.stopCSwiper(mContext);
					finish();
				}		
			}
			break;
		case 3:
			if (state.equals("9000")) {
				success++;
				if (success >= 10) {
					// Types 3 and 5 reset the reader and start the exit thread before showing the
					// result.
					CardUtils.getInstance(mContext, command).reset();
					if (eThread == null) {
						eThread = new ExitThread();
						eThread.start();
					}
					pass();
				} else {
					Message msg = new Message();
					msg.what = GET_CARD_NO_SUCCESS;
					msg.arg1 = success;
					mHandler.sendMessage(msg);
					// doStuff starts the next read on the current thread.
					doStuff();
				}
			} else if (state.equals("9002")) {
				Log.d(TAG, "取消");
				if(seconds != 0){
					seconds = 0;
					CardUtils.getInstance(mContext, command).reset();
					if (eThread == null) {
						eThread = new ExitThread();
						eThread.start();
					}
					finish();
				}
				
			}

			break;
		case 4:
			if (state.equals("9000")) {
				success++;
				if (success >= 10) {
					pass();
				} else {
					Message msg = new Message();
					msg.what = GET_CARD_NO_SUCCESS;
					msg.arg1 = success;
					mHandler.sendMessage(msg);
					try {
						JSONObject resultCard = CardUtilsMe31.getCardNo(
								DeviceControllerImpl.getInstance(), 60 * 1000);
						parseResult(resultCard);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (state.equals("1003") || state.equals("1004")) {
				Log.d(TAG, "取消");
				if(seconds != 0){
					seconds = 0;
					finish();
				}
				
			} else if (state.equals("9007")) {
				Log.d(TAG, "无效刷卡");
				try {
					JSONObject resultCard = CardUtilsMe31.getCardNo(
							DeviceControllerImpl.getInstance(), 60 * 1000);
					parseResult(resultCard);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		case 5:
			if (state.equals("9000")) {
				success++;
				if (success >= 10) {
					CardUtils.getInstance(mContext, command).reset();
					if (eThread == null) {
						eThread = new ExitThread();
						eThread.start();
					}
					pass();
				} else {
					Message msg = new Message();
					msg.what = GET_CARD_NO_SUCCESS;
					msg.arg1 = success;
					mHandler.sendMessage(msg);
					doStuff();
				}
			} else if (state.equals("9002")) {
				Log.d(TAG, "取消");
				if(seconds != 0){
					seconds = 0;
					CardUtils.getInstance(mContext, command).reset();
					if (eThread == null) {
						eThread = new ExitThread();
						eThread.start();
					}
					finish();
				}
				
			}
			break;
		case 6:
			if (state.equals("9000")) {
				success++;
				if (success >= 10) {
					pass();
				} else {
					Message msg = new Message();
					msg.what = GET_CARD_NO_SUCCESS;
					msg.arg1 = success;
					mHandler.sendMessage(msg);
					try {
						JSONObject resultCard = CardUtilsMe31.getCardNo(
								DeviceControllerImpl.getInstance(), 60 * 1000);
						parseResult(resultCard);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (state.equals("1003") || state.equals("1004")) {
				Log.d(TAG, "取消");
				if(seconds != 0){
					seconds = 0;
					finish();
				}
				
			} else if (state.equals("9007")) {
				Log.d(TAG, "无效刷卡");
				try {
					JSONObject resultCard = CardUtilsMe31.getCardNo(
							DeviceControllerImpl.getInstance(), 60 * 1000);
					parseResult(resultCard);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
		}
	}

	/**
	 * Runs on the main thread through mHandler, so it may change views and finish.
	 */
	private void updateUI(Message msg) {

		switch (msg.what) {
		case GET_CARD_NO_SUCCESS:
			num.setText("" + msg.arg1);
			break;
		// Device removal uses ReleaseThread, not ExitThread, to stop the swiper. Types 4 and 6
		// have nothing to release there.
		case REMOVE:
			if (rThread == null) {
				rThread = new ReleaseThread();
				rThread.start();
			}

			finish();
			break;
		case TIME_OUT:
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
			Toast.makeText(mContext, (String)msg.obj, Toast.LENGTH_LONG).show();
			finish();
			break;
		default:
			break;
		}

	}

	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			updateUI(msg);
		};
	};

	/**
	 * Runs only the first read; later reads are started from parseResult on this same thread.
	 */
	class MyThread extends Thread {

		@Override
		public void run() {
			doStuff();
		}

	}

	/**
	 * Sets seconds to 0 before shutting down the device for the current type, so the countdown
	 * stops as well.
	 */
	class ExitThread extends Thread {

		@Override
		public void run() {
			seconds = 0;
			switch (equipmentType) {
			case 2:
				CardUtilsSupperPay.exit();
				break;
			case 3:
				CardUtils.getInstance(mContext, command).exit();
				break;
			case 4:
				DeviceControllerImpl.getInstance().reset();
				break;
			case 5:
				CardUtils.getInstance(mContext, command).exit();
				break;
			case 6:
				DeviceControllerImpl.getInstance().reset();
				break;
			default:
				break;
			}
		}

	}

	class ReleaseThread extends Thread {

		@Override
		public void run() {
			seconds = 0;
			switch (equipmentType) {
			case 2:
				CardUtilsSupperPay.stopCSwiper(mContext);
				break;
			case 3:
				CardUtils.getInstance(mContext, command).stopCSwiper();
				break;
			case 5:
				CardUtils.getInstance(mContext, command).stopCSwiper();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Ticks about once a second: from 60 the label shows 59, 58 and so on. When the loop ends with
	 * seconds at 0, it calls pass() from this background thread.
	 */
	class TimeThread extends Thread {

		@Override
		public void run() {
			while (seconds > 0) {
				try {
					sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				seconds = seconds - 1;
				Message msg = new Message();
				tHandler.sendMessage(msg);
				Log.d(TAG, "seconds: " + seconds);
			}
			if (seconds == 0) {
				pass();
			}
		}

	}

	/**
	 * Hands the current success count to PracticeResultActivity and closes this screen.
	 */
	private void pass() {
		Intent intent = new Intent(mContext, PracticeResultActivity.class);
		intent.putExtra("NUM", success);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// Zeroing seconds first stops the countdown loop. Types 3 and 5 also reset the CardUtils
		// reader on the main thread before the exit thread runs.
		seconds = 0;

		switch (equipmentType) {
		case 2:
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
			break;
		case 3:
			CardUtils.getInstance(mContext, command).reset();
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
			break;
		case 4: {
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
		}
			break;
		case 5:
			CardUtils.getInstance(mContext, command).reset();
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
			break;
		case 6: {
			if (eThread == null) {
				eThread = new ExitThread();
				eThread.start();
			}
		}
			break;
		default:
			break;
		}

		super.onDestroy();
	}

}
