/*
 * Starts a card-swiping practice session once the card device is ready. The start button shows a
 * progress dialog and runs GetPsamNoTask, which, off the main thread, may begin a Bluetooth
 * connection and then hands the device check to CheckEquipment. Results come back as messages to
 * two handlers: practiceHandler closes the dialog and either opens PracticeActivity with the
 * reported device type or finishes this screen, and initPracticeBlueHandlerCheck finishes it when
 * Bluetooth setup reports what 0. The task needs the EquipmentInfo extra read in onCreate, so the
 * intent must carry it.
 */
package com.cylalix.qd.plugin_jlsb.home.practice;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipment;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;

import java.util.HashMap;

/**
 * 刷卡练习开始页面
 * 
 */
public class PracticeStartActivity extends BaseActivity {
	private static final String TAG = "PracticeStartActivity";
	private Context mContext;
	private Button practiceStart;
	private EquipmentInfo equipmentInfo;
	private LinearLayout left_back_layout;
	private GetPsamNoTask getPsamNoTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// Adds this screen to the shared practice list so the result screen's finish-all can close
		// it too.
		AppConfig.practiceList.add(this);
		mContext = this;
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");
		initView();
	}
	
	private void initView() {
		setContentView(R.layout.practice_start);
		practiceStart = (Button) findViewById(R.id.practice_start_btn);
		practiceStart.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap starts a new task and replaces the stored reference; an earlier task is
				// not cancelled.
				getReadyInfo();
			}
		});
		setTitleBar();
	}

	private void setTitleBar() {
		findViewById(R.id.app_right_view).setVisibility(View.GONE);
		((TextView) findViewById(R.id.app_title_text)).setText("刷卡练习");
		left_back_layout = (LinearLayout)findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * 获取验证需要的信息
	 * 
	 */
	private void getReadyInfo() {
		showDialog("正在获取设备信息...");
		getPsamNoTask = new GetPsamNoTask();
		getPsamNoTask.execute();
	}

	/**
	 * 在后台线程中初始化并检测设备
	 * 
	 */
	private class GetPsamNoTask extends AsyncTask<Object, Object, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Cancellation is checked only once, before the work begins; a cancel that arrives
			// later does not stop the Bluetooth or device calls.
			if(!isCancelled()){
				// 初始化蓝牙设备
				if (equipmentInfo.getConnectionMode().equals(String.valueOf(1))) {
					EquipmentUtils.initBuletooth(mContext, DeviceControllerImpl.getInstance(),
							equipmentInfo.getBuleboothMac(), initPracticeBlueHandlerCheck);
					Log.d(TAG, "name: " + equipmentInfo.getBuleboothName() + "|" +equipmentInfo.getBuleboothMac());
				}				
				// 获取设备信息
				new CheckEquipment(mContext, equipmentInfo.getEquipmentNum(), practiceHandler);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Created in a field initializer on the main thread, so the handler is bound to the main
	 * looper and may touch views and start activities even when messages are posted from the
	 * background task.
	 */
	public Handler practiceHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			// Every message closes the progress dialog, including codes that fall to the default
			// branch.
			dismissDialog();
			switch (msg.what) {
			case -1:
				// Error messages carry a map whose "MSG" entry is the text shown before the screen
				// closes.
				HashMap<String, String> errorHash = (HashMap<String, String>) msg.obj;
				Toast.makeText(mContext, errorHash.get("MSG"), Toast.LENGTH_SHORT)
						.show();
				finish();
				break;
			case 0:
				// Skips navigation when the screen is already closing, for example after the
				// Bluetooth handler finished it first.
				if(!isFinishing()){
					HashMap<String, String> hash = (HashMap<String, String>) msg.obj;
					Log.d(TAG, "data:" + hash.toString());
					Intent intent = new Intent(mContext, PracticeActivity.class);
					// The "EQUIPMENT" value must be a decimal integer, otherwise parseInt throws
					// on the main thread.
					intent.putExtra("EQUIPMENT_TYPE", Integer.parseInt(hash.get("EQUIPMENT")));
					startActivity(intent);				
				}
				break;
			case 3:
				finish();
				break;
			case 4:
				finish();
				break;

			default:
				break;
			}
		}
	};
	
	/**
	 * 蓝牙设备初始化
	 */
	Handler initPracticeBlueHandlerCheck = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only what 0 is acted on; its obj is the text shown in the toast before the screen
			// closes.
			if (msg.what == 0) {
				showToast((String) msg.obj);
				finish();
			}
		}
	};
	
	@Override
	protected void onDestroy() {
		// Only a task still in RUNNING is cancelled; cancel(true) also interrupts the worker
		// thread.
		if(getPsamNoTask != null && getPsamNoTask.getStatus() == AsyncTask.Status.RUNNING){
			getPsamNoTask.cancel(true);
		}
		super.onDestroy();
	}
}
