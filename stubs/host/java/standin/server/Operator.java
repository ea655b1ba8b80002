/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * An operator (操作员): logs in with ACOUNT_CODE (an 11-digit phone number) and PASSWD.
 * ACOUNT_ROLE as the app's WayBillInfo.role: "0" staff, "1" store manager, "2" night staff.
 * Mutable parts (password, last device) are changed by the ops under the state's lock.
 */
public final class Operator {

    private final String accountCode;
    private final String name;
    private final String role;
    private final String operatorId;
    private final String userId;
    private final String merId;
    private final String netId;
    private final String dealCancelFlag;
    private String password;
    private Device lastDevice;

    public Operator(String accountCode, String password, String name, String role, String operatorId,
            String userId, String merId, String netId, String dealCancelFlag, Device lastDevice) {
        this.accountCode = accountCode;
        this.password = password;
        this.name = name;
        this.role = role;
        this.operatorId = operatorId;
        this.userId = userId;
        this.merId = merId;
        this.netId = netId;
        this.dealCancelFlag = dealCancelFlag;
        this.lastDevice = lastDevice;
    }

    /** ACOUNT_CODE (phone number) */
    public String accountCode() {
        return accountCode;
    }

    /** ACOUNT_NAME */
    public String name() {
        return name;
    }

    /** ACOUNT_ROLE */
    public String role() {
        return role;
    }

    /** OPERATER_ID */
    public String operatorId() {
        return operatorId;
    }

    /** USER_ID */
    public String userId() {
        return userId;
    }

    /** MER_ID of the operator's merchant */
    public String merId() {
        return merId;
    }

    /** NET_ID of the operator's outlet */
    public String netId() {
        return netId;
    }

    /** DEAL_CANCEL_FLAG: "1" → may undo payments */
    public String dealCancelFlag() {
        return dealCancelFlag;
    }

    /** Plain-text password as logged in with (LOGININ sends PASSWD in plain). */
    public synchronized String password() {
        return password;
    }

    public synchronized void setPassword(String password) {
        this.password = password;
    }

    /** The last device chosen, null when the operator never chose one. */
    public synchronized Device lastDevice() {
        return lastDevice;
    }

    public synchronized void setLastDevice(Device lastDevice) {
        this.lastDevice = lastDevice;
    }

    /** DEVICE_USE_FLAG: "1" when a device was chosen, "0" when not (the app then asks for one). */
    public synchronized String deviceUseFlag() {
        return lastDevice == null ? "0" : "1";
    }

    @Override
    public String toString() {
        return "Operator{" + accountCode + " " + name + ", role " + role + ", " + lastDevice + "}";
    }
}
