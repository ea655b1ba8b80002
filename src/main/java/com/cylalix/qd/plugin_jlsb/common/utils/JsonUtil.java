/*
 * Builds the request envelope for an operation: APP_ID when given, ACTION_INVOKER holding device
 * details, ACTION_NAME, and ACTION_INFO. ACTION_INFO carries the payload as a JSON object, as a
 * SafeUtil ciphertext string when needEncryption is set, or as an empty string when the payload is
 * null. The device details live in one static JSONObject built on first use and refreshed with the
 * current location on each call, so every envelope references that same object. The overloads
 * differ only in extra keys: PSAMNO and PN at the top level, or SN and PHONE inside the shared
 * head. A helper also reads a raw resource as text.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

	public static JSONObject buildJSON(String operation,
			JSONObject json, Activity base, String appId,
			boolean needEncryption) throws JSONException {
		JSONObject jo = new JSONObject();
		if (null != appId){
			jo.put("APP_ID", appId);
		}
		JSONObject head = getJSONHEAD(base);
		jo.put("ACTION_INVOKER", head);
		jo.put("ACTION_NAME", operation);

		if (null == json) {
			jo.put("ACTION_INFO", "");
		} else {
			// If encryption throws, the exception is only printed and ACTION_INFO is left out of
			// the envelope.
			try {
				jo.put("ACTION_INFO", (needEncryption?SafeUtil.encodeDataToCipherText(json.toString()): json));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e("BODY", null == json?"":json.toString());
		Log.d("JsonUtil", "param: " + jo.toString());
		return jo;
	}
	
	public static JSONObject buildJSON(String operation,
			JSONObject json, Activity base, String appId,String pn,
			boolean needEncryption,String psamNo) throws JSONException {
		JSONObject jo = new JSONObject();
		if (null != appId){
			jo.put("APP_ID", appId);
		}
		// org.json's put removes the key when the value is null, so a null psamNo or pn leaves
		// PSAMNO or PN out.
		jo.put("PSAMNO", psamNo);
		jo.put("PN", pn);
		JSONObject head = getJSONHEAD(base);
		jo.put("ACTION_INVOKER", head);
		jo.put("ACTION_NAME", operation);

		if (null == json) {
			jo.put("ACTION_INFO", "");
		} else {
			try {
				jo.put("ACTION_INFO", (needEncryption?SafeUtil.encodeDataToCipherText(json.toString()): json));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e("BODY", null == json?"":json.toString());
		Log.d("JsonUtil", "param: " + jo.toString());
		return jo;
	}
	
	public static JSONObject buildJSON(String operation,
			JSONObject json, Activity base, String appId,
			boolean needEncryption, String psamNo, String mobile) throws JSONException {
		JSONObject jo = new JSONObject();
		if (null != appId) {
			jo.put("APP_ID", appId);
		}
		JSONObject head = getJSONHEAD(base,psamNo,mobile);
		jo.put("ACTION_INVOKER", head);
		jo.put("ACTION_NAME", operation);

		if (null == json) {
			jo.put("ACTION_INFO", "");
		} else {
			try {
				jo.put("ACTION_INFO", (needEncryption?SafeUtil.encodeDataToCipherText(json.toString()): json));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Log.e("BODY", null == json?"":json.toString());
		Log.d("JsonUtil", "param: " + jo.toString());
		return jo;
	}
	
	private static JSONObject JSONHEAD = null;

	private static JSONObject getJSONHEAD(Activity base) throws JSONException {
		// The head is built only while JSONHEAD is null; later calls reuse it and just overwrite
		// LATITUDE and LONGITUDE from AppData.
		if (null == JSONHEAD) {
			BuildJSONHead(base);
		}
		JSONHEAD.put("LATITUDE", AppData.LATITUDE);
		JSONHEAD.put("LONGITUDE", AppData.LONGITUDE);
		return JSONHEAD;
	}
	
	private static JSONObject getJSONHEAD(Activity base,String psamNo,String mobile) throws JSONException {
		if (null == JSONHEAD) {
			BuildJSONHead(base); 
		}
		JSONHEAD.put("LATITUDE", AppData.LATITUDE);
		JSONHEAD.put("LONGITUDE", AppData.LONGITUDE);
		// SN and PHONE written here stay in the shared head and appear in envelopes built later by
		// the other overloads.
		JSONHEAD.put("SN", psamNo);
		JSONHEAD.put("PHONE", mobile);
		return JSONHEAD;
	}

	private static void BuildJSONHead(Activity base) throws JSONException {
		try {
			// JSONHEAD is assigned before it is filled and reset to null on any failure, so the
			// next call builds it again instead of reusing a partial head.
			JSONHEAD = new JSONObject();
			TelephonyManager tm = (TelephonyManager) base
					.getSystemService(Context.TELEPHONY_SERVICE);
			JSONHEAD.put("IMEI", tm.getDeviceId());
			JSONHEAD.put("IMSI", tm.getSimSerialNumber());
			JSONHEAD.put("OSNAME", "Android_Pos");
			JSONHEAD.put("OSVER", Build.VERSION.RELEASE);
			JSONHEAD.put("OSDESCRIPT", Build.MODEL);
			// VER comes from SafeUtil only when AppConfig.ENCR is set; otherwise it is 0 and DEBUG
			// 0 is added.
			JSONHEAD.put("VER", (AppConfig.ENCR ? SafeUtil
					.getVersionCode(base) : "0"));
			if (!AppConfig.ENCR) {
				JSONHEAD.put("DEBUG", "0");
			}
		} catch (JSONException e) {
			JSONHEAD = null;
			throw new JSONException("生成头文件失败！");
		} catch (RuntimeException e) {
			JSONHEAD = null;
			throw e;
		} finally {
			Log.e("JSONHEAD>>", JSONHEAD + "");
		}
	}

	/**
	 * Reads the resource line by line as UTF-8. readLine strips line breaks, so lines are joined
	 * without separators. An IOException is printed and whatever was read so far is returned.
	 */
	public static String loadTextFromResource(Context context,int resourceId)
			throws UnsupportedEncodingException {
		InputStream is = context.getResources().openRawResource(resourceId);
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		StringBuilder result = new StringBuilder();
		try {
			String line = null;
			while ((line = br.readLine()) != null) {
				result.append(line);
			}
			is.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result.toString();
	}

}
