package com.cylalix.qd.plugin_jlsb.common.domain;

import java.io.Serializable;

/**
 * 历史记录
 */
public class TradeHistoryInfo implements Serializable {
	/**
	 * Every String field defaults to "" rather than null, so readers may call string methods
	 * without a null check unless a caller assigns null.
	 */
	private static final long serialVersionUID = 1L;
	public String orderId = "";// 订单id
	public String productName = "";// 产品名称
	public String payDate = "";// 缴费时间 2014-10-12 / 2014-10-10
	public String createDate = "";// 创建时间 2014-10-10 16:48 / 2014-10-10
									// 16:48
	public String status = "";// Y: 成功 N: 失败 R: //已退款 S: //已经确认 a：//自动产生的记录
	public String amount = "";// 缴费金额 6000.0
	public String statusName = "";// 交易状态
	public String payOrderId = "";// 交易流水号
	public String appId = "";// 代理的appId如果是1001则代表代缴系统
	/**
	 * Fixed at six slots, each null until filled.
	 */
	public String[] dataList = new String[6];// 一个备用数组
}
