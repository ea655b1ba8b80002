/*
 * Plain holder for a found Bluetooth device's display name and MAC address.
 */
package com.cylalix.qd.plugin_jlsb.common.domain;

/**
 * 搜索到的蓝牙设备：名称与地址
 */
public class BluetoothDeviceContext {

	public String name;// 设备名称，无名称时为地址
	public String address;// 设备MAC地址

	public BluetoothDeviceContext(String name, String address) {
		this.name = name;
		this.address = address;
	}
}
