/*
 * Reads the device's last known position through the system location service. getInstance keeps
 * one instance built from the first context passed in, and later context arguments are ignored.
 * getLocation returns an empty map when no enabled provider matches or none has a cached fix.
 * Otherwise it returns LONGITUDE and LATITUDE as decimal text, for example "36.5".
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;

import java.util.HashMap;

public class Location {
	private Context mContext;
	private LocationManager manager;

	private static Location lct;

	private Location(Context context) {
		mContext = context;
	}

	public static Location getInstance(Context context) {
		if (lct == null)
			lct = new Location(context);
		return lct;
	}

	public HashMap<String, String> getLocation() {
		HashMap<String, String> map = new HashMap<String, String>();
		manager = (LocationManager) mContext
				.getSystemService(Context.LOCATION_SERVICE);

		Criteria criteria = new Criteria(); // 条件对象，即指定条件过滤执行地理位置的获取
		criteria.setAccuracy(Criteria.ACCURACY_FINE); // 设置定位精度: 高精度
		criteria.setAltitudeRequired(false); // 是否需要海拔信息
		criteria.setBearingRequired(false); // 是否需要方位信息
		criteria.setCostAllowed(true); // 是否允许付费，例如网络定位是要花钱的
		criteria.setPowerRequirement(Criteria.POWER_LOW); // 设置耗电量要求
		
		// Passing true restricts the choice to enabled providers, so null means none of them is
		// switched on.
		String provider = manager.getBestProvider(criteria, true);
		if (provider == null)
			return map;
		// Only a cached position is read and no update is requested, so the result can be old or
		// absent.
		android.location.Location mLocation = manager
				.getLastKnownLocation(provider);
		if (mLocation == null)
			return map;
		Log.d("Location", "经度: " + mLocation.getLongitude());
		Log.d("Location", "纬度: " + mLocation.getLatitude());
		map.put("LONGITUDE", String.valueOf(mLocation.getLongitude()));
		map.put("LATITUDE", String.valueOf(mLocation.getLatitude()));
		return map;
	}
}
