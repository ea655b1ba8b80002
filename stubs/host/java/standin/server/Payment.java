/*
 * Stand-in for the app's servers (the payment company's servers, which can't be had here),
 * written for this project. Not the real servers' code.
 */
package standin.server;

/**
 * How an order was paid: the card (masked), the bank's serial and time, the reader. Made by
 * Payments when the bank's answer is verified (TRANS_RESVALID, response code 00).
 */
public final class Payment {

    private final String maskedPan;
    private final long amount;
    private final String time;
    private final String serial;
    private final String cardType;
    private final String terminal;
    private final String printType;

    public Payment(String maskedPan, long amount, String time, String serial, String cardType,
            String terminal, String printType) {
        this.maskedPan = maskedPan;
        this.amount = amount;
        this.time = time;
        this.serial = serial;
        this.cardType = cardType;
        this.terminal = terminal;
        this.printType = printType;
    }

    /** The card, 622588******0001 (from_account). */
    public String maskedPan() {
        return maskedPan;
    }

    /** Fen. */
    public long amount() {
        return amount;
    }

    /** The bank's submitTime, yyyyMMddHHmmss (up_trans_time). */
    public String time() {
        return time;
    }

    /** The bank's transSerialNumber (up_trans_serial). */
    public String serial() {
        return serial;
    }

    /** "0" swiped, "1" chip. */
    public String cardType() {
        return cardType;
    }

    /** The reader: PSAM number (3, 5), SN (2) or CSN (4, 6) (sn). */
    public String terminal() {
        return terminal;
    }

    /** PRINT_TYPE the payment was answered with: "2" the reader's own printer, "0" a Bluetooth printer. */
    public String printType() {
        return printType;
    }

    @Override
    public String toString() {
        return "Payment{" + maskedPan + " " + amount + " at " + time + ", serial " + serial + "}";
    }
}
