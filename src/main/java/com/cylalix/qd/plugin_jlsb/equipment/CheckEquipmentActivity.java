/*
 * Shows a five-dot waiting animation while a background task checks the selected card reader. The
 * task first starts a Bluetooth connection when required, then builds CheckEquipment with
 * mHandler. mHandler turns the posted code into navigation: 0 opens the matching read-card screen
 * with the waybill, equipment info and amount, -1 shows the error text, 3 closes. The flags field
 * stops the animation loop in onDestroy.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.cylalix.DovilaSDKLib.DovilaSDKInterface;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.me31.ReadCardMe31Activity;
import com.cylalix.qd.plugin_jlsb.home.readcard.ReadCardSupperPayActivity;
import com.cylalix.qd.plugin_jlsb.home.readcard.SweepCardActivity;

import java.util.HashMap;

public class CheckEquipmentActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "CheckEquipmentActivity";

	private Context mContext;
	CheckEquipment checkEquipment;
	private WayBillInfo waybillInfo;
	private EquipmentInfo equipmentInfo;
	private String amount;
	/**
	 * Keeps the dot animation thread looping while true; stopDotAnimation clears it.
	 */
	private boolean flags = true;
	/**
	 * Index, kept in 0-4, of the dot lit on the next animation tick.
	 */
	private int i = 1;
	 
	private LinearLayout left_back_layout;
 	// 等待动画
 	private ImageView  imageView1, imageView2, imageView3, imageView4, imageView5;
 	private ImageView [] imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");
		if (equipmentInfo == null) {//equipmentInfo为空时使用全局设备信息
			equipmentInfo = AppUtils.equipmentInfo;
		}
		// May be null; it is forwarded only when not empty.
		amount = getIntent().getStringExtra("TOTAL_AMOUNT");
		initView();

		// Started after initView so the animation is already running while detection blocks the
		// background thread.
		checkTask = new CheckTask();
		checkTask.execute();
	}

	private void initView() {
		setContentView(R.layout.check_equipment);

		setTitleBar();

		//对等待动画初始化
		imageView1 = (ImageView) findViewById(R.id.pic_1);
		imageView2 = (ImageView) findViewById(R.id.pic_2);
		imageView3 = (ImageView) findViewById(R.id.pic_3);
		imageView4 = (ImageView) findViewById(R.id.pic_4);
		imageView5 = (ImageView) findViewById(R.id.pic_5);

		// Array order is the order the dots light up in dHandler.
		imageView = new ImageView[]{imageView1,imageView2,imageView3,imageView4,imageView5};
		// The animation thread posts a tick every 300 ms after a 200 ms start delay until
		// stopDotAnimation clears flags.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				while (flags){
					dHandler.sendEmptyMessage(0);
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Restores the field's initial value once the loop has ended.
				flags = true;
			}
		}).start();
	}

	private void setTitleBar() {
		((TextView) findViewById(R.id.app_title_text)).setText("设备");
		((LinearLayout) findViewById(R.id.app_right_view)).setVisibility(View.GONE);
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v == left_back_layout) {
			finish();
		}
	}

	public void stopDotAnimation(){
		flags = false;
	}

	@SuppressLint("HandlerLeak")
	Handler dHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Example with i=1: dot 1 gets doot_2 and dot (1+4)%5=0 goes back to doot_1, then i
			// becomes 2. At i=4 the next value is 5%5=0, and dot 4 is reset on that tick.
			imageView[i].setImageDrawable(mContext.getResources().getDrawable(R.drawable.doot_2));
			imageView[(i+5-1)%5].setImageDrawable(mContext.getResources().getDrawable(R.drawable.doot_1));
			i++;
			i = (i+5)%5;
			super.handleMessage(msg);
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	CheckTask checkTask;
	private class CheckTask extends  AsyncTask<Object,Object,Object>{
		@Override
		protected Object doInBackground(Object... params) {
			if(!isCancelled()) {
				// Connection mode "1" starts a Bluetooth connection to the stored MAC before
				// detection.
				if (equipmentInfo.getConnectionMode().equals(String.valueOf(1))) {
					//连接结果通过initBlueHandlerCheck通知
					EquipmentUtils.initBuletooth(mContext, DeviceControllerImpl.getInstance(), equipmentInfo.getBuleboothMac(), initBlueHandlerCheck);
					Log.d(TAG,"蓝牙设备名地址: "+equipmentInfo.getBuleboothName()+"|"+equipmentInfo.getBuleboothMac());
				}
				// Built for every mode on this background thread, so the vendor calls in
				// checkEquipment stay off the main thread.
				checkEquipment = new CheckEquipment(mContext, equipmentInfo.getEquipmentNum(), mHandler);
			}
			return null;
		}
	}

	/**
	 * 蓝牙设备连接状态
	 */
	Handler initBlueHandlerCheck = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Only what=0 is handled; its obj is shown as a toast and the screen closes.
			if(msg.what==0){
				showToast((String)msg.obj);
				finish();
			}
		}
	};

	/**
	 * 设备检测结果处理
	 */
	public Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every result code before the switch.
			dismissDialog();
			switch (msg.what) {
				case 0://检测完成
                    // A result that arrives after the activity started finishing is dropped.
                    if (!CheckEquipmentActivity.this.isFinishing()) {
						HashMap<String, String> data = (HashMap<String, String>) msg.obj;
						waybillInfo.setPsamNo(data.get("PSAM_NO"));
						// SN is overwritten only when present; the ITRON and YITIJI results carry
						// none.
						if (!TextUtils.isEmpty(data.get("SN"))) {
							waybillInfo.setSN(data.get("SN"));
						}
						//艾创(点付宝、一体机)
                      if (EquipmentInfo.EQUI_ITRON == Integer.parseInt(equipmentInfo.getEquipmentNum())
                              || EquipmentInfo.EQUI_YITIJI == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                            Log.d(TAG, "艾创");
                            Intent intent = new Intent(mContext, SweepCardActivity.class);
                            intent.putExtra("WAYBILL_INFO", waybillInfo);
                            intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
                            if (!TextUtils.isEmpty(amount)) {
                                // The amount is converted with toDigitNumber before it is
                                // forwarded.
                                intent.putExtra("TOTAL_AMOUNT", AppUtils.toDigitNumber(amount));
                            }
                            startActivity(intent);
                            finish();
                        } else if (EquipmentInfo.EQUI_SUPPERPAY == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                            //天喻
                            Log.d(TAG, "天喻--supperPay");
                            // The headset channel is opened again before the SupperPay read screen
                            // starts; on failure a toast is shown, and the activity finishes
                            // either way.
                            if(DovilaSDKInterface.handleHeadSet(mContext, true)){
                                Intent intent = new Intent(mContext, ReadCardSupperPayActivity.class);
                                intent.putExtra("WAYBILL_INFO", waybillInfo);
                                intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
                                if (!TextUtils.isEmpty(amount)) {
                                    intent.putExtra("TOTAL_AMOUNT", AppUtils.toDigitNumber(amount));
                                }
                                startActivity(intent);
                            }else{
                                Toast.makeText(mContext, getResources().getString(R.string.equipment_communication_failed), Toast.LENGTH_LONG).show();
                            }
                            finish();
                        } else if (EquipmentInfo.EQUI_ME31 == Integer.parseInt(equipmentInfo.getEquipmentNum())
                                || EquipmentInfo.EQUI_ME30 == Integer.parseInt(equipmentInfo.getEquipmentNum())
                        ) {
                            Log.d(TAG, "新大陆--ME31---ME30--");
                            Intent intent = new Intent(mContext, ReadCardMe31Activity.class);
                            intent.putExtra("WAYBILL_INFO", waybillInfo);
                            intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
                            if (!TextUtils.isEmpty(amount)) {
                                intent.putExtra("TOTAL_AMOUNT", AppUtils.toDigitNumber(amount));
                            }
                            startActivity(intent);
                            finish();
                        }
					}
					break;
				case -1://读取错误
					// MSG is set by every -1 path in CheckEquipment: Bluetooth failure or general
					// communication failure.
					HashMap<String, String> data = (HashMap<String, String>) msg.obj;
					Toast.makeText(mContext, data.get("MSG"), Toast.LENGTH_LONG).show();
					CheckEquipmentActivity.this.finish();

					break;
				// Device removal closes the screen without a toast.
				case 3://设备移除
					finish();
					break;
				default:
					break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Stops the dot loop. A running task is cancelled, but doInBackground checks isCancelled
		// only once, at its start.
		stopDotAnimation();
		if (checkTask != null && checkTask.getStatus() == AsyncTask.Status.RUNNING) {
			checkTask.cancel(true);
		}
		super.onDestroy();
	}
}
