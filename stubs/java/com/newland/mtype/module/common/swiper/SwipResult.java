// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.swiper;

public class SwipResult {

    private final SwipResultType rsltType;
    private final byte[] secondTrackData;
    private final byte[] thirdTrackData;
    private final AccountInfo account;

    public SwipResult(SwipResultType rsltType, byte[] secondTrackData, byte[] thirdTrackData, AccountInfo account) {
        this.rsltType = rsltType;
        this.secondTrackData = secondTrackData;
        this.thirdTrackData = thirdTrackData;
        this.account = account;
    }

    public SwipResultType getRsltType() {
        return rsltType;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getThirdTrackData() {
        return thirdTrackData;
    }

    public AccountInfo getAccount() {
        return account;
    }
}
