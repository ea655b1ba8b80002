// Stand-in for the Itron reader SDK (not vendor code), written for this project from how the app
// calls it. Reader state callbacks.
package com.itron.protol.android;

public interface CommandStateChangedListener {

    void OnCheckCRCErr();

    void OnConnectErr();

    void OnDevicePlug();

    void OnDeviceUnPlug();

    void OnDevicePresent();

    void OnDeviceUnPresent();

    void OnKeyError();

    void OnNoAck();

    void OnPrinting();

    void OnTimeout();

    void OnWaitingOper();

    void OnWaitingPin();

    void OnWaitingcard();

    void onGetCardNo(String cardNo);

    void onGetKsn(String ksn);
}
