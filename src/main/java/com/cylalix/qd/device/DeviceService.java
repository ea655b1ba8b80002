/*
 * Bound Android service that exposes the IDevice binder, which passes Bluetooth setup, APDU
 * exchange and teardown to the shared DeviceController singleton. initBluetooth disconnects, hands
 * the MAC address and the handler to EquipmentUtils, then posts message 1. That message makes the
 * handler run controller.connect on the looper of the thread that built the service. Message 0
 * shows its obj string as a toast.
 */
package com.cylalix.qd.device;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.cylalix.qd.plugin_jlsb.equipment.newland.me31.CardUtilsMe31;

public class DeviceService extends Service {
	private String TAG = "DeviceService";
	private DeviceController controller = DeviceControllerImpl.getInstance();
	private IDevice.Stub binder = new IDevice.Stub() {
		String reStr = "0000";

		@Override
		public void initBluetooth(String mac) throws RemoteException {
			controller.disConnect();
			EquipmentUtils.initBuletooth(DeviceService.this, controller, mac,
					initBlueHandlerCheck);
			initBlueHandlerCheck.sendEmptyMessage(1);
		}

		@Override
		public String sendApdu(String apdu) throws RemoteException {
			// Blocks for up to the 60000 timeout passed to the card helper. The result also
			// overwrites reStr, which all binder calls share.
			reStr = CardUtilsMe31.sendADPU(controller, apdu, 60000);
			Log.e("透传结果", reStr);
			return reStr;
		}

		@Override
		public void closeConn() throws RemoteException {
			controller.destroy();
		}
	};
	Handler initBlueHandlerCheck = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				try {
					controller.connect();
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			case 0:
				Toast.makeText(DeviceService.this, (String) msg.obj,
						Toast.LENGTH_SHORT).show();
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

}
