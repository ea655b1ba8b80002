/*
 * Serializable holder for one device's name, number, image id, connection mode, Bluetooth name and
 * MAC, and paper type, read and written through getters and setters that store values as given.
 * The int constants name connection and device codes that no field of this class holds, and the
 * String constants name the printType codes; toString prints every instance field.
 */
package com.cylalix.qd.plugin_jlsb.common.domain;

import java.io.Serializable;

public class EquipmentInfo implements Serializable {

	/**
	 * A fixed UID keeps earlier serialized copies readable after compatible field changes such as
	 * added fields.
	 */
	private static final long serialVersionUID = 1L;
	
	private String equipmentName;//设备名字(蓝牙设备名字 )
	private String equipmentNum;//设备编号(蓝牙设备默认mac地址)
	private int equipmentImg;//设备图片
	private String connectionMode;//设备连接方式
	public static final int CABLE_EQUIOMENT = 0;//0代表线缆设备，1代表是蓝牙设备，2代表综合方式接入
	public static final int BLUETOOTH_EQUIPMENT = 1;//0代表线缆设备，1代表是蓝牙设备，2代表综合方式接入
	public static final int COMPOSITE_EQUIPMENT = 2;
	public static final int EQUI_ITRON = 3;	//itron
	public static final int EQUI_ME30 = 4;	//me30
	public static final int EQUI_ME31 = 6;	//me31
	public static final int EQUI_YITIJI = 5;    //一体机
	/**
	 * Shares the value 2 with COMPOSITE_EQUIPMENT, so an int code alone cannot tell the two apart.
	 */
	public static final int EQUI_SUPPERPAY = 2;	//超凡
	private String buleboothMac;//蓝牙设备MAC地址
	private String buleboothName;//蓝牙设备名称
	/**
	 * Public, so it can be assigned directly as well as through setPrintType; it stays null until
	 * one of them runs.
	 */
	public String printType;//纸品类型 0代表热敏，1代表针式，2代表综合

	
	/**
	 * String codes for printType; compare them with equals, since == on Strings tests identity.
	 */
	public static final String THERMAL = "0"; //热敏
	public static final String STYLUS = "1";  //针式
	public static final String INTEGRATION = "2";  //综合
	

	public String getConnectionMode() {
		return connectionMode;
	}

	public void setConnectionMode(String connectionMode) {
		this.connectionMode = connectionMode;
	}
	
	public String getPrintType() {
		return printType;
	}

	public void setPrintType(String printType) {
		this.printType = printType;
	}

	public String getBuleboothName() {
		return buleboothName;
	}

	public void setBuleboothName(String buleboothName) {
		this.buleboothName = buleboothName;
	}

	public String getBuleboothMac() {
		return buleboothMac;
	}

	public void setBuleboothMac(String buleboothMac) {
		this.buleboothMac = buleboothMac;
	}

	public String getEquipmentName() {
		return equipmentName;
	}
	public void setEquipmentName(String equipmentName) {
		this.equipmentName = equipmentName;
	}
	public String getEquipmentNum() {
		return equipmentNum;
	}
	public void setEquipmentNum(String equipmentNum) {
		this.equipmentNum = equipmentNum;
	}
	public int getEquipmentImg() {
		return equipmentImg;
	}
	public void setEquipmentImg(int equipmentImg) {
		this.equipmentImg = equipmentImg;
	}
	
	@Override
	public String toString() {
		return "EquipmentInfo [equipmentName=" + equipmentName
				+ ", equipmentNum=" + equipmentNum + ", equipmentImg="
				+ equipmentImg + ", connectionMode=" + connectionMode
				+ ", buleboothMac=" + buleboothMac + ", buleboothName="
				+ buleboothName + ", printType=" + printType + "]";
	}
	
	
}
