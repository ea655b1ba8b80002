/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/** A merchant (商户): the MER_ID the app sends with every order and payment. */
public final class Merchant {

    private final String merId;
    private final String merchantCode;
    private final String name;
    private final String shortName;
    private final String acquiringBank;
    private final String qdIdFlag;

    public Merchant(String merId, String merchantCode, String name, String shortName,
            String acquiringBank, String qdIdFlag) {
        this.merId = merId;
        this.merchantCode = merchantCode;
        this.name = name;
        this.shortName = shortName;
        this.acquiringBank = acquiringBank;
        this.qdIdFlag = qdIdFlag;
    }

    /** MER_ID */
    public String merId() {
        return merId;
    }

    /** MERCHANT_CODE (terminal / merchant code shown on receipts) */
    public String merchantCode() {
        return merchantCode;
    }

    /** MERCHANT_NAME */
    public String name() {
        return name;
    }

    /** MER_SHORT_NAME */
    public String shortName() {
        return shortName;
    }

    /** ACQUIRING_BANK (收单行) */
    public String acquiringBank() {
        return acquiringBank;
    }

    /** QD_ID_FLAG: "1" → the app shows MER_ID instead of the merchant code */
    public String qdIdFlag() {
        return qdIdFlag;
    }

    @Override
    public String toString() {
        return "Merchant{" + merId + " " + name + "}";
    }
}
