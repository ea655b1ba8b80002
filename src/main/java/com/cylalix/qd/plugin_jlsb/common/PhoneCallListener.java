/*
 * Receives phone call state changes and ignores them, because the callback body is empty.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.telephony.PhoneStateListener;

public class PhoneCallListener extends PhoneStateListener {
    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
    }
}
