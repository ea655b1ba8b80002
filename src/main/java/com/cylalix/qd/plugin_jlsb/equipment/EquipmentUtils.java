/*
 * Maps the numeric device codes the server sends to display data and builds the objects the
 * equipment screens use. Every lookup goes through the fixed TYPES table via findType, which trims
 * the code before matching. getEuipmentInfo fills an EquipmentInfo for the last used device, and
 * getEquipmentList builds the picker rows, both from that same table. initBuletooth hands a
 * Bluetooth address to the Newland controller and reports failures to the caller's Handler through
 * sendMessage, which every error path shares.
 */
package com.cylalix.qd.plugin_jlsb.equipment;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.conn.BluetoothConnParams;
import com.newland.mtype.event.DeviceEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 刷卡设备：设备编号对应的名称、图片、连接方式和打印类型，以及蓝牙设备的初始化。
 * 设备编号：2 音频口超级付，3 艾创点付宝，4 新大陆ME30（蓝牙），5 艾创一体机（带打印），6 新大陆ME31（蓝牙，带打印）
 */
public class EquipmentUtils {

	private static final String TAG = "EquipmentUtils";

	/** 新大陆蓝牙设备驱动名 */
	private static final String DRIVER_NAME = "me3x";

	/** 未知设备编号 */
	private static final String UNKNOWN_NUM = "0";

	private EquipmentUtils() {
	}

	/**
	 * 设备类型：编号、名称、图片、连接方式、打印类型
	 */
	private static class EquipmentType {
		final String num;
		final int nameId;
		final int imgId;
		final String connectionMode;
		final String printType;

		EquipmentType(String num, int nameId, int imgId, String connectionMode,
				String printType) {
			this.num = num;
			this.nameId = nameId;
			this.imgId = imgId;
			this.connectionMode = connectionMode;
			this.printType = printType;
		}
	}

	/**
	 * Each code appears once, so findType's first match is the only match; adding a device means
	 * adding one row here along with its string and drawable.
	 */
	private static final EquipmentType[] TYPES = {
			new EquipmentType("2", R.string.tianyu_supperpay, R.drawable.equi_supperpay,
					String.valueOf(EquipmentInfo.CABLE_EQUIOMENT), EquipmentInfo.THERMAL),
			new EquipmentType("3", R.string.itron_dianfubao, R.drawable.equi_itron,
					String.valueOf(EquipmentInfo.CABLE_EQUIOMENT), EquipmentInfo.THERMAL),
			new EquipmentType("4", R.string.newland_me30, R.drawable.equi_me30,
					String.valueOf(EquipmentInfo.BLUETOOTH_EQUIPMENT), EquipmentInfo.THERMAL),
			new EquipmentType("5", R.string.itron_yitiji, R.drawable.equi_yitiji,
					String.valueOf(EquipmentInfo.CABLE_EQUIOMENT), EquipmentInfo.INTEGRATION),
			new EquipmentType("6", R.string.newland_me31, R.drawable.equi_me31,
					String.valueOf(EquipmentInfo.BLUETOOTH_EQUIPMENT), EquipmentInfo.INTEGRATION) };

	/**
	 * Returns null for null or an unlisted code; matching is exact after trimming, so " 4 " finds
	 * the ME30 row but "04" finds nothing.
	 */
	private static EquipmentType findType(String num) {
		if (num == null) {
			return null;
		}
		String n = num.trim();
		for (EquipmentType type : TYPES) {
			if (type.num.equals(n)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * True only when the trimmed text parses as an int: "12" passes, while "1.5" and "99999999999"
	 * (past int range) both fail.
	 */
	private static boolean isInt(String text) {
		if (text == null) {
			return false;
		}
		try {
			Integer.parseInt(text.trim());
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * 按服务器返回的上次使用设备构造设备信息，不返回null。
	 * 编号无效时为"0"；连接方式取connectType，无效时取该设备的连接方式（未知设备为"0"）
	 */
	public static EquipmentInfo getEuipmentInfo(Context context, String deviceTypeId,
			String connectType, String ssid, String btMac) {
		EquipmentInfo info = new EquipmentInfo();
		EquipmentType type = findType(deviceTypeId);
		// The number is checked separately from the lookup, so an int code with no table row, such
		// as "7", keeps "7" but gets an empty name, no image and the THERMAL print type.
		if (isInt(deviceTypeId)) {
			info.setEquipmentNum(deviceTypeId.trim());
		} else {
			info.setEquipmentNum(UNKNOWN_NUM);
		}
		if (type != null) {
			info.setEquipmentName(context.getString(type.nameId));
			info.setEquipmentImg(type.imgId);
			info.setPrintType(type.printType);
		} else {
			info.setEquipmentName("");
			info.setPrintType(EquipmentInfo.THERMAL);
		}
		// A valid connectType from the server wins over the table; for example, code "4" with
		// connectType "x" falls back to the row's Bluetooth mode.
		if (isInt(connectType)) {
			info.setConnectionMode(connectType.trim());
		} else if (type != null) {
			info.setConnectionMode(type.connectionMode);
		} else {
			info.setConnectionMode(String.valueOf(EquipmentInfo.CABLE_EQUIOMENT));
		}
		info.setBuleboothName(ssid);
		info.setBuleboothMac(btMac);
		return info;
	}

	/**
	 * 设备选择列表，每项：IMG（Integer 图片id）、NUM（String 编号）、NAME（名称）、CONNECTION_MODE（"0"/"1"/"2"）。
	 * 未知编号不列出
	 */
	public static List<HashMap<String, Object>> getEquipmentList(Context context,
			List<String> typeIds) {
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (typeIds == null) {
			return list;
		}
		// The output keeps the order of typeIds, and a repeated id yields a repeated row.
		for (String id : typeIds) {
			EquipmentType type = findType(id);
			if (type == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("IMG", Integer.valueOf(type.imgId));
			map.put("NUM", type.num);
			map.put("NAME", context.getString(type.nameId));
			map.put("CONNECTION_MODE", type.connectionMode);
			list.add(map);
		}
		return list;
	}

	/**
	 * 初始化蓝牙设备（之后由调用方connect）。初始化失败或连接断开时向handler发送what=0、obj=提示文字
	 */
	public static void initBuletooth(final Context context, DeviceController controller,
			String mac, final Handler handler) {
		try {
			controller.init(context, DRIVER_NAME, new BluetoothConnParams(mac),
					new DeviceEventListener<ConnectionCloseEvent>() {

						@Override
						public void onEvent(ConnectionCloseEvent event, Handler h) {
							Log.d(TAG, "蓝牙设备连接断开");
							// Posts through the caller's handler captured above, not through the
							// Handler argument h.
							sendMessage(handler, context.getString(
									R.string.equipment_bluetooth_communication_failed));
						}

						@Override
						public Handler getUIHandler() {
							return null;
						}
					});
		} catch (Exception e) {
			// Any exception from init, including one caused by a bad address, becomes the
			// init-failed message instead of propagating to the caller.
			e.printStackTrace();
			sendMessage(handler, context.getString(R.string.bluetooth_init_failed));
		}
	}

	private static void sendMessage(Handler handler, String msgStr) {
		// A null handler silently drops the message; otherwise what is always 0, so receivers can
		// tell messages apart only by the text in obj.
		if (handler == null) {
			return;
		}
		Message msg = handler.obtainMessage();
		msg.what = 0;
		msg.obj = msgStr;
		handler.sendMessage(msg);
	}
}
