/*
 * Builds a payment-server request body by delegating unchanged to JsonUtil.buildJSON, so both
 * servers receive the same message format.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付服务器（业务目录）请求报文，格式与JsonUtil相同
 */
public class JsonUtilHzf {

	public static JSONObject buildJSON(String operation, JSONObject json,
			Activity base, String appId, boolean needEncryption)
			throws JSONException {
		return JsonUtil.buildJSON(operation, json, base, appId, needEncryption);
	}
}
