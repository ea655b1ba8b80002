/*
 * Hangs up the current phone call by reaching the telephony service through TelephonyManager's
 * hidden getITelephony method via reflection.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import java.lang.reflect.Method;

public class TelephonyAlthough {

	public void endCall(TelephonyManager mTelephonyManager) {
		// 首先获得TelephonyManager的所属类的名字,然后获得这个方法

		Class<TelephonyManager> c = TelephonyManager.class;

		Method getITelephonyMethod;
		try {

			getITelephonyMethod = c.getDeclaredMethod("getITelephony", null);

			// 这里获得的是私有方法所以要设成如下，允许存取

			getITelephonyMethod.setAccessible(true);

			ITelephony iTelephony;

			iTelephony = (ITelephony) getITelephonyMethod.invoke(
					mTelephonyManager, null);

			iTelephony.getClass().getMethod("endCall").invoke(iTelephony);
			Log.v(this.getClass().getName(), "endCall......");

		} catch (Exception e) {

			// Any failure, such as the hidden method being absent, is logged and swallowed, so
			// callers cannot tell whether the call ended.
			Log.e(this.getClass().getName(), "endCallError", e);

		}

	}

}
