package com.cylalix.qd.plugin_jlsb.home.tools;

/**
 * 水电费缴费信息
 */
public class ShuiDianPayInfo {

}
