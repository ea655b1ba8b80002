/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/** An outlet (网点) of a merchant: NET_ID / NET_NAME, the devices it may use, its remark rule. */
public final class Net {

    private final String netId;
    private final String name;
    private final String merId;
    private final String deviceTypes;
    private final String terminalRemarkFlag;

    public Net(String netId, String name, String merId, String deviceTypes, String terminalRemarkFlag) {
        this.netId = netId;
        this.name = name;
        this.merId = merId;
        this.deviceTypes = deviceTypes;
        this.terminalRemarkFlag = terminalRemarkFlag;
    }

    /** NET_ID */
    public String netId() {
        return netId;
    }

    /** NET_NAME */
    public String name() {
        return name;
    }

    /** MER_ID of the merchant it belongs to */
    public String merId() {
        return merId;
    }

    /** NET_DEVICE_TYPES: comma list of device numbers, e.g. "2,3,4,5,6" */
    public String deviceTypes() {
        return deviceTypes;
    }

    /** TERMINAL_REMARK_FLAG: "1" → a remark is required before sign/print */
    public String terminalRemarkFlag() {
        return terminalRemarkFlag;
    }

    @Override
    public String toString() {
        return "Net{" + netId + " " + name + "}";
    }
}
