// Stand-in for the Itron audio-jack reader SDK (not vendor code), written for this project from
// how the app calls it. It drives the simulated reader in standin.Readers instead of the jack.
package com.itron.protol.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Card;
import standin.Keys;
import standin.Readers;

/**
 * The Itron reader with its PSAM (and printer on the all-in-one). Formats and keys of the data it
 * returns: see standin.Readers. Commands return at once; a time-out is reported as the reader
 * would report it after its own timer.
 */
public class CommandController {

    private static final int RESULT_OK = 0;
    private static final int RESULT_TIMEOUT = 1;
    private static final int RESULT_NO_DEVICE = 2;
    private static final int RESULT_READ_ERROR = 3;
    private static final int RESULT_PRINTER = 4;
    private static final int RESULT_CANCEL = 10;

    private static final byte[] PSAM_ATR = Keys.fromHex("3B6A00008131FE458031");

    private final Context context;
    private final CommandStateChangedListener listener;

    public CommandController(Context context, CommandStateChangedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public CommandStateChangedListener getlistener() {
        return listener;
    }

    public boolean isDevicePresent() {
        return Readers.itronPresent;
    }

    /** Ends the current session with the reader. */
    public void ReleaseDevice() {
    }

    /** Opens a session with the reader; the app passes null. */
    public void Init(Object config) {
    }

    public void comm_reset() {
    }

    public void Get_CommExit() {
    }

    /** Shows GB2312 text on the reader's display for timer seconds. */
    public void Cmd_Display(byte[] msg, int timer) {
    }

    public CommandReturn Get_PsamNo() {
        CommandReturn r = new CommandReturn();
        if (!present(r)) {
            return r;
        }
        r.Return_PSAMNo = psamNo();
        r.Return_Result = RESULT_OK;
        return r;
    }

    /** Swipe: plain card number (ASCII digits). */
    public CommandReturn Get_CardNo(int timeout) {
        CommandReturn r = new CommandReturn();
        if (!present(r)) {
            return r;
        }
        Card card = waitCard(r);
        if (card == null) {
            return r;
        }
        r.Return_CardNo = card.pan.getBytes(StandardCharsets.US_ASCII);
        r.Return_Result = RESULT_OK;
        if (listener != null) {
            listener.onGetCardNo(card.pan);
        }
        return r;
    }

    /**
     * Swipe, then PIN on the reader's keypad; returns PSAM number, encrypted track, PIN block and
     * card number. The amount is only shown on the reader.
     */
    public CommandReturn Get_ExtCtrlConOperator(int mode, int pinMode, int trackMode, int cardNoMode,
            byte flags, byte[] random, byte[] cash, Object extra, int timeout) {
        CommandReturn r = new CommandReturn();
        if (!present(r)) {
            return r;
        }
        Card card = waitCard(r);
        if (card == null) {
            return r;
        }
        String pin = waitPin(r);
        if (pin == null) {
            return r;
        }
        r.Return_PSAMNo = psamNo();
        r.Return_PSAMPIN = Keys.encrypt(Keys.ITRON_PIN_KEY, Keys.pinBlock(pin, card.pan));
        r.Return_PSAMTrack = Keys.encrypt(Keys.ITRON_TRACK_KEY, Keys.padFF(trackBlock(card)));
        r.Return_ENCCardNo = Keys.encrypt(Keys.ITRON_TRACK_KEY, Keys.padFF(Keys.packDigits(card.pan)));
        r.Return_Result = RESULT_OK;
        return r;
    }

    /** PIN for the card in the slot (IC transaction). */
    public CommandReturn Get_PIN(int mode, int pinMode, byte[] cash, byte[] random, Object extra, int timeout) {
        CommandReturn r = new CommandReturn();
        if (!present(r)) {
            return r;
        }
        Card card = Readers.card;
        if (card == null) {
            timeout(r);
            return r;
        }
        String pin = waitPin(r);
        if (pin == null) {
            return r;
        }
        r.Return_PSAMPIN = Keys.encrypt(Keys.ITRON_PIN_KEY, Keys.pinBlock(pin, card.pan));
        r.Return_Result = RESULT_OK;
        return r;
    }

    /**
     * Pass-through commands: mode 1 to the IC card, 0 to the PSAM. orders holds index items of
     * [length][command]; a one-byte 0x31 powers the card on (answer: its ATR). Every answered item
     * gives [length][response] in Return_ThroughDate; Return_Order counts them (0: no card).
     */
    public CommandReturn Get_ThroughOrders(int mode, int index, byte[] orders, int timer) {
        CommandReturn r = new CommandReturn();
        if (!present(r) || orders == null) {
            return r;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        int done = 0;
        for (int i = 0; i < index && pos < orders.length; i++) {
            int len = orders[pos++] & 0xFF;
            if (pos + len > orders.length) {
                break;
            }
            byte[] cmd = Arrays.copyOfRange(orders, pos, pos + len);
            pos += len;
            byte[] resp = mode == 1 ? icCommand(cmd, r) : psamCommand(cmd);
            if (resp == null) {
                break;
            }
            out.write(resp.length);
            out.write(resp, 0, resp.length);
            done++;
        }
        r.Return_Order = done;
        if (done > 0) {
            r.Return_ThroughDate = out.toByteArray();
            r.Return_Result = RESULT_OK;
        } else if (r.Return_Result == RESULT_OK) {
            r.Return_Result = RESULT_READ_ERROR;
        }
        return r;
    }

    /**
     * Prints num copies of the lines. Each line starts with 2 characters as the app writes them:
     * the second says which copy prints it (0 every copy, 1 the first, 2 the second).
     */
    public CommandReturn Set_PtrData(int num, String[] lines, int timeout) {
        CommandReturn r = new CommandReturn();
        if (!present(r)) {
            return r;
        }
        if (Readers.paperOut) {
            r.Return_Result = RESULT_PRINTER;
            return r;
        }
        if (listener != null) {
            listener.OnPrinting();
        }
        for (int copy = 1; copy <= num; copy++) {
            for (String line : lines) {
                if (line == null || line.length() < 2) {
                    continue;
                }
                char c = line.charAt(1);
                if (c == '0' || c - '0' == copy) {
                    Readers.itronPrinted.add(line.substring(2));
                }
            }
        }
        r.Return_Result = RESULT_OK;
        return r;
    }

    private boolean present(CommandReturn r) {
        if (Readers.itronPresent) {
            return true;
        }
        r.Return_Result = RESULT_NO_DEVICE;
        if (listener != null) {
            listener.OnDeviceUnPresent();
        }
        return false;
    }

    /** The swiped card, or null with Return_Result set. */
    private Card waitCard(CommandReturn r) {
        if (listener != null) {
            listener.OnWaitingcard();
        }
        Readers.Outcome o = Readers.takeOutcome();
        switch (o) {
            case CARD:
                return Readers.card;
            case CANCEL:
                r.Return_Result = RESULT_CANCEL;
                return null;
            case BAD_SWIPE:
                r.Return_Result = RESULT_READ_ERROR;
                return null;
            default:
                timeout(r);
                return null;
        }
    }

    /** The PIN typed, or null (time out) with Return_Result set. */
    private String waitPin(CommandReturn r) {
        if (listener != null) {
            listener.OnWaitingPin();
        }
        String pin = Readers.pin;
        if (pin == null) {
            timeout(r);
        }
        return pin;
    }

    private void timeout(CommandReturn r) {
        r.Return_Result = RESULT_TIMEOUT;
        if (listener != null) {
            listener.OnTimeout();
        }
    }

    private byte[] icCommand(byte[] cmd, CommandReturn r) {
        if (cmd.length == 1 && cmd[0] == 0x31) {
            // Power on: this is where the reader waits for the card to be inserted.
            Card card = waitCard(r);
            return card != null && card.ic ? card.atr() : null;
        }
        Card card = Readers.card;
        if (card == null || !card.ic) {
            return null;
        }
        return card.apdu(cmd);
    }

    private static byte[] psamCommand(byte[] cmd) {
        if (cmd.length == 1 && cmd[0] == 0x31) {
            return PSAM_ATR.clone();
        }
        return Keys.fromHex("6D00");
    }

    private static byte[] psamNo() {
        return Keys.packDigits(Readers.itronPsamNo);
    }

    /** L2 | packed track 2 | L3 | packed track 3 (L = number of characters). */
    private static byte[] trackBlock(Card card) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] t2 = Keys.packDigits(card.track2);
        out.write(card.track2.length());
        out.write(t2, 0, t2.length);
        if (card.track3 == null) {
            out.write(0);
        } else {
            byte[] t3 = Keys.packDigits(card.track3);
            out.write(card.track3.length());
            out.write(t3, 0, t3.length);
        }
        return out.toByteArray();
    }
}
