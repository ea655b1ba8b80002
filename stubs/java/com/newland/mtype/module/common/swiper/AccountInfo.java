// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it.
package com.newland.mtype.module.common.swiper;

/** Account of a swiped card. */
public class AccountInfo {

    private final String acctNo;
    private final String acctHashId;

    public AccountInfo(String acctNo, String acctHashId) {
        this.acctNo = acctNo;
        this.acctHashId = acctHashId;
    }

    public String getAcctNo() {
        return acctNo;
    }

    /** Stands for the account inside the reader (PIN entry with USE_ACCT_HASH). */
    public String getAcctHashId() {
        return acctHashId;
    }
}
