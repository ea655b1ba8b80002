// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.pin;

import com.newland.mtype.event.DeviceEventListener;

import java.util.concurrent.TimeUnit;

/** The reader's PIN pad and key store (formats: see standin.Readers). */
public interface PinInput {

    /** Loads main key mkIndex; returns its check value. */
    byte[] loadMainKey(KekUsingType kekType, int mkIndex, byte[] key, int kekIndex);

    /** Loads working key wkIndex, sent encrypted under main key mkIndex; returns its check value. */
    byte[] loadWorkingKey(WorkingKeyType type, int mkIndex, int wkIndex, byte[] key);

    /** PIN entry; null when it timed out. */
    PinInputEvent startStandardPinInput(WorkingKey wk, PinManageType manageType, AccountInputType acctType,
            String acct, int maxLen, byte[] pad, boolean autoEnd, String msg, long timeout, TimeUnit unit);

    void startStandardPinInput(WorkingKey wk, PinManageType manageType, AccountInputType acctType,
            String acct, int maxLen, byte[] pad, boolean autoEnd, String msg, long timeout, TimeUnit unit,
            DeviceEventListener<PinInputEvent> listener);

    byte[] encrypt(WorkingKey wk, EncryptType type, byte[] data, byte[] iv);

    byte[] calcMac(MacAlgorithm alg, WorkingKey wk, byte[] data);
}
