/*
 * Logs to Android Log only while SdkConfig.logEnabled is true, which is checked on every call.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.util.Log;

public class DebugLog {
	public static void debug(String module,String message){
		if(SdkConfig.logEnabled){
			Log.d(module, message);
		}
	}
	public static void error(String module,String message){
		if(SdkConfig.logEnabled){
			Log.e(module, message);
		}
	}
}
