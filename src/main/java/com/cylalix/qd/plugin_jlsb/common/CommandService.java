package com.cylalix.qd.plugin_jlsb.common;

import android.os.Handler;

import com.itron.protol.android.CommandStateChangedListener;

/**
 * Receives device state callbacks from the protocol library and ignores every one of them, since
 * each method body is empty. GetConmmonService hands out a single shared instance, so any
 * behaviour added here affects every user of it.
 */
public class CommandService implements CommandStateChangedListener {

	private Handler handler;

	@Override
	public void OnCheckCRCErr() {

	}

	@Override
	public void OnConnectErr() {

	}

	@Override
	public void OnDevicePlug() {

	}

	@Override
	public void OnDeviceUnPlug() {

	}

	@Override
	public void OnDevicePresent() {

	}

	@Override
	public void OnDeviceUnPresent() {

	}

	@Override
	public void OnKeyError() {
	}

	@Override
	public void OnNoAck() {

	}

	@Override
	public void OnPrinting() {

	}

	@Override
	public void OnTimeout() {

	}

	@Override
	public void OnWaitingOper() {

	}

	@Override
	public void OnWaitingPin() {

	}

	@Override
	public void OnWaitingcard() {

	}

	@Override
	public void onGetCardNo(String cardNo) {
		
	}

	@Override
	public void onGetKsn(String ksn) {
		
	}

}
