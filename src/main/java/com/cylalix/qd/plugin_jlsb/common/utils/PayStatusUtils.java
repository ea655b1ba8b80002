package com.cylalix.qd.plugin_jlsb.common.utils;

/**
 * 订单支付状态
 */
public class PayStatusUtils {

	/** 支付请求已超时 */
	public static boolean hasTimeout = false;
	/** 订单已支付 */
	public static boolean hasPayed = false;
}
