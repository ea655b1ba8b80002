/*
 * Holds one billing period string, assigned through setDate after construction.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

/**
 * 水电费账单明细中的一条记录（账期）
 */
public class TradeRecord {

	String date;// 账期 yyyyMM

	public TradeRecord() {
	}

	public void setDate(String date) {
		this.date = date;
	}
}
