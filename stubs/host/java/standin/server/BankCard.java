/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * A card account at the bank: its PIN, its balance (fen) and its status. The status decides
 * before the PIN and the balance: "normal"; "restricted" (declined 05, 持卡人认证失败); "expired"
 * (54, 卡已过期). The codes are ones the app names in raw/trade.
 */
public final class BankCard {

    private final String pan;
    private String pin;
    private long balance;
    private String status;

    public BankCard(String pan, String pin, long balance, String status) {
        this.pan = pan;
        this.pin = pin;
        this.balance = balance;
        this.status = status;
    }

    public String pan() {
        return pan;
    }

    public synchronized String pin() {
        return pin;
    }

    public synchronized void setPin(String pin) {
        this.pin = pin;
    }

    /** Fen. */
    public synchronized long balance() {
        return balance;
    }

    public synchronized void setBalance(long balance) {
        this.balance = balance;
    }

    synchronized void add(long fen) {
        balance += fen;
    }

    /** "normal", "restricted" or "expired". */
    public synchronized String status() {
        return status;
    }

    public synchronized void setStatus(String status) {
        if (!"normal".equals(status) && !"restricted".equals(status) && !"expired".equals(status)) {
            throw new IllegalArgumentException("status normal|restricted|expired: " + status);
        }
        this.status = status;
    }

    /** The response code for this card before PIN and balance: "00" normal, "05", "54". */
    synchronized String statusCode() {
        if ("restricted".equals(status)) {
            return "05";
        }
        if ("expired".equals(status)) {
            return "54";
        }
        return "00";
    }

    @Override
    public synchronized String toString() {
        return "BankCard{" + pan + " balance " + balance + " " + status + "}";
    }
}
