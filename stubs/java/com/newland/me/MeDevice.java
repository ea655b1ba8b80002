// Stand-in for the Newland ME-series reader SDK (not vendor code), written for this project from
// how the app calls it. A connected ME30/ME31 reader and its modules, driven by standin.Readers.
package com.newland.me;

import android.graphics.Bitmap;

import com.newland.mtype.Device;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.DeviceRTException;
import com.newland.mtype.ModuleType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardReader;
import com.newland.mtype.module.common.cardreader.OpenCardReaderEvent;
import com.newland.mtype.module.common.iccard.ICCardModule;
import com.newland.mtype.module.common.iccard.ICCardSlot;
import com.newland.mtype.module.common.iccard.ICCardSlotState;
import com.newland.mtype.module.common.iccard.ICCardType;
import com.newland.mtype.module.common.keyboard.KeyBoard;
import com.newland.mtype.module.common.keyboard.KeyBoardReadingEvent;
import com.newland.mtype.module.common.lcd.DispType;
import com.newland.mtype.module.common.lcd.LCD;
import com.newland.mtype.module.common.pin.AccountInputType;
import com.newland.mtype.module.common.pin.EncryptType;
import com.newland.mtype.module.common.pin.KekUsingType;
import com.newland.mtype.module.common.pin.MacAlgorithm;
import com.newland.mtype.module.common.pin.PinInput;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinManageType;
import com.newland.mtype.module.common.pin.WorkingKey;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.printer.FontSettingScope;
import com.newland.mtype.module.common.printer.FontType;
import com.newland.mtype.module.common.printer.LiteralType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.newland.mtype.module.common.printer.ThrowType;
import com.newland.mtype.module.common.swiper.AccountInfo;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.module.common.swiper.SwipResultType;
import com.newland.mtype.module.common.swiper.Swiper;
import com.newland.mtype.module.common.swiper.SwiperReadModel;
import com.newland.mtype.tlv.TLVPackage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import standin.BtDevice;
import standin.Card;
import standin.Keys;
import standin.Readers;

/** Formats and keys of what the modules return: see standin.Readers. */
class MeDevice implements Device {

    static final int ERR_TIMEOUT = -2001;
    static final int ERR_NO_CARD = -2002;
    static final int ERR_KEY = -2003;
    static final int ERR_DATA = -2004;

    final BtDevice bt;
    private final DeviceManager manager;
    private final Map<Integer, byte[]> params = new ConcurrentHashMap<Integer, byte[]>();
    private volatile Object bundle;
    /** Card on the swiper since the last openCardReader, and whether that swipe was unreadable. */
    private volatile Card swiped;
    private volatile boolean badSwipe;

    private final CardReader cardReader = new MeCardReader();
    private final ICCardModule icCard = new MeICCard();
    private final KeyBoard keyBoard = new MeKeyBoard();
    private final LCD lcd = new MeLCD();
    private final PinInput pinInput = new MePinInput();
    private final Printer printer = new MePrinter();
    private final Swiper swiper = new MeSwiper();

    MeDevice(DeviceManager manager, BtDevice bt) {
        this.manager = manager;
        this.bt = bt;
    }

    boolean alive() {
        return bt.inRange && Readers.bluetooth.contains(bt);
    }

    /** Every call on the reader goes over the link first. */
    private void check() {
        if (!manager.isCurrent(this)) {
            throw new DeviceRTException(DeviceManager.ERR_NOT_CONNECTED, "device not connected");
        }
        if (!alive()) {
            manager.linkLost(this);
            throw new DeviceRTException(DeviceManager.ERR_NOT_CONNECTED, "connection lost");
        }
    }

    @Override
    public Object getBundle() {
        return bundle;
    }

    @Override
    public void setBundle(Object bundle) {
        this.bundle = bundle;
    }

    @Override
    public Object getStandardModule(ModuleType type) {
        switch (type) {
            case COMMON_CARDREADER:
                return cardReader;
            case COMMON_ICCARD:
                return icCard;
            case COMMON_KEYBOARD:
                return keyBoard;
            case COMMON_LCD:
                return lcd;
            case COMMON_PININPUT:
                return pinInput;
            case COMMON_PRINTER:
                return printer;
            case COMMON_SWIPER:
                return swiper;
            default:
                return null;
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        check();
        final String csn = bt.csn;
        final String sn = bt.sn;
        return new DeviceInfo() {
            @Override
            public String getCSN() {
                return csn;
            }

            @Override
            public String getSN() {
                return sn;
            }
        };
    }

    @Override
    public void reset() {
        check();
        swiped = null;
        badSwipe = false;
    }

    /** Tags 0xFFxxxx / 0xFFxx are kept under xxxx / xx, the tag the reply carries. */
    private static int originTag(int tag) {
        if ((tag & 0xff0000) == 0xff0000) {
            return tag & 0xffff;
        } else if ((tag & 0xff00) == 0xff00) {
            return tag & 0xff;
        }
        return tag;
    }

    @Override
    public void setDeviceParams(TLVPackage p) {
        check();
        for (Map.Entry<Integer, byte[]> e : p.asMap().entrySet()) {
            params.put(originTag(e.getKey()), e.getValue());
        }
    }

    @Override
    public TLVPackage getDeviceParams(int tag) {
        check();
        TLVPackage p = new TLVPackage();
        byte[] v = params.get(originTag(tag));
        if (v != null) {
            p.append(originTag(tag), v);
        }
        return p;
    }

    private static boolean has(Object[] list, Object o) {
        if (list != null) {
            for (Object x : list) {
                if (x == o) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Card insertedChip() {
        Card c = Readers.card;
        return c != null && c.ic ? c : null;
    }

    private byte[] workingKey(WorkingKey wk) {
        byte[] k = bt.workingKeys.get(wk.getIndex());
        if (k == null) {
            throw new DeviceRTException(ERR_KEY, "working key " + wk.getIndex() + " not loaded");
        }
        return k;
    }

    private static void checkKeyLength(byte[] key) {
        if (key == null || (key.length != 8 && key.length != 16 && key.length != 24)) {
            throw new DeviceRTException(ERR_KEY, "bad key length");
        }
    }

    private static String hashId(String pan) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return Keys.toHex(md.digest(pan.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private class MeCardReader implements CardReader {

        private volatile boolean readCancelled;

        /**
         * Waits for the card (see standin.Readers.Outcome); a time-out comes when the time the app
         * gave has passed on the app's clock, a cancelCardRead before then cancels the read.
         */
        private OpenCardReaderEvent open(ModuleType[] types, long timeout, TimeUnit unit) {
            check();
            swiped = null;
            badSwipe = false;
            readCancelled = false;
            boolean wantSwiper = has(types, ModuleType.COMMON_SWIPER);
            boolean wantIc = has(types, ModuleType.COMMON_ICCARD);
            Readers.Outcome outcome = Readers.takeOutcome();
            Card card = Readers.card;
            if (card == null && outcome == Readers.Outcome.CARD) {
                outcome = Readers.Outcome.TIMEOUT;
            }
            switch (outcome) {
                case CANCEL:
                    return new OpenCardReaderEvent(false, true, null, null);
                case NONE_OPENED:
                    return new OpenCardReaderEvent(true, false, null, new ModuleType[0]);
                case CARD:
                    if (wantIc && card.ic) {
                        return new OpenCardReaderEvent(true, false, null, new ModuleType[] { ModuleType.COMMON_ICCARD });
                    }
                    if (wantSwiper) {
                        swiped = card;
                        return new OpenCardReaderEvent(true, false, null, new ModuleType[] { ModuleType.COMMON_SWIPER });
                    }
                    break;
                case BAD_SWIPE:
                    if (wantSwiper) {
                        badSwipe = true;
                        return new OpenCardReaderEvent(true, false, null, new ModuleType[] { ModuleType.COMMON_SWIPER });
                    }
                    break;
                default:
                    break;
            }
            if (!Readers.waitOut(unit.toMillis(timeout), () -> readCancelled)) {
                return new OpenCardReaderEvent(false, true, null, null);
            }
            return new OpenCardReaderEvent(false, false, new DeviceRTException(ERR_TIMEOUT, "card reader time out"), null);
        }

        @Override
        public ModuleType[] openCardReader(String msg, ModuleType[] types, long timeout, TimeUnit unit) {
            OpenCardReaderEvent ev = open(types, timeout, unit);
            if (ev.isSuccess()) {
                return ev.getOpenedCardReaders();
            }
            if (ev.isUserCanceled()) {
                return null;
            }
            throw (RuntimeException) ev.getException();
        }

        @Override
        public void openCardReader(String msg, ModuleType[] types, long timeout, TimeUnit unit,
                DeviceEventListener<OpenCardReaderEvent> listener) {
            DeviceManager.deliver(listener, open(types, timeout, unit));
        }

        @Override
        public void closeCardReader() {
            check();
        }

        @Override
        public void cancelCardRead() {
            check();
            readCancelled = true;
        }
    }

    private class MeSwiper implements Swiper {

        @Override
        public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, String alg, byte[] random,
                byte[] extra) {
            check();
            Card c = swiped;
            if (c == null || badSwipe) {
                return new SwipResult(SwipResultType.READ_FAILED, null, null, null);
            }
            // Without the data key loaded the reader gives the account but no track data.
            byte[] key = bt.workingKeys.get(wk.getIndex());
            byte[] t2 = null;
            byte[] t3 = null;
            if (key != null && has(models, SwiperReadModel.READ_SECOND_TRACK)) {
                t2 = Keys.encrypt(key, Keys.padFF(Keys.packDigits(c.track2)));
            }
            if (key != null && c.track3 != null && has(models, SwiperReadModel.READ_THIRD_TRACK)) {
                t3 = Keys.encrypt(key, Keys.padFF(Keys.packDigits(c.track3)));
            }
            return new SwipResult(SwipResultType.SUCCESS, t2, t3, new AccountInfo(c.pan, hashId(c.pan)));
        }

        @Override
        public SwipResult readEncryptResult(SwiperReadModel[] models, WorkingKey wk, String alg) {
            return readEncryptResult(models, wk, alg, null, null);
        }
    }

    private class MeICCard implements ICCardModule {

        @Override
        public Map<ICCardSlot, ICCardSlotState> checkSlotsState() {
            check();
            Map<ICCardSlot, ICCardSlotState> m = new EnumMap<ICCardSlot, ICCardSlotState>(ICCardSlot.class);
            m.put(ICCardSlot.IC1, insertedChip() != null ? ICCardSlotState.CARD_INSERTED : ICCardSlotState.NO_CARD);
            return m;
        }

        @Override
        public byte[] powerOn(ICCardSlot slot, ICCardType type) {
            check();
            Card c = insertedChip();
            if (c == null) {
                throw new DeviceRTException(ERR_NO_CARD, "no IC card");
            }
            return c.atr();
        }

        @Override
        public void powerOff(ICCardSlot slot, ICCardType type) {
            check();
        }

        @Override
        public byte[] call(ICCardSlot slot, ICCardType type, byte[] apdu, long timeout, TimeUnit unit) {
            check();
            Card c = insertedChip();
            if (c == null) {
                throw new DeviceRTException(ERR_NO_CARD, "no IC card");
            }
            return c.apdu(apdu);
        }
    }

    private class MePinInput implements PinInput {

        @Override
        public byte[] loadMainKey(KekUsingType kekType, int mkIndex, byte[] key, int kekIndex) {
            check();
            checkKeyLength(key);
            byte[] old = bt.mainKeys.get(mkIndex);
            if (old == null) {
                throw new DeviceRTException(ERR_KEY, "main key " + mkIndex + " not loaded");
            }
            byte[] clear = Keys.decrypt(old, key);
            bt.mainKeys.put(mkIndex, clear);
            return Keys.checkValue(clear);
        }

        @Override
        public byte[] loadWorkingKey(WorkingKeyType type, int mkIndex, int wkIndex, byte[] key) {
            check();
            checkKeyLength(key);
            byte[] mk = bt.mainKeys.get(mkIndex);
            if (mk == null) {
                throw new DeviceRTException(ERR_KEY, "main key " + mkIndex + " not loaded");
            }
            byte[] clear = Keys.decrypt(mk, key);
            bt.workingKeys.put(wkIndex, clear);
            return Keys.checkValue(clear);
        }

        @Override
        public PinInputEvent startStandardPinInput(WorkingKey wk, PinManageType manageType,
                AccountInputType acctType, String acct, int maxLen, byte[] pad, boolean autoEnd, String msg,
                long timeout, TimeUnit unit) {
            check();
            byte[] key = workingKey(wk);
            String pin = Readers.pin;
            if (pin == null) {
                return null;
            }
            if (pin.length() > maxLen) {
                pin = pin.substring(0, maxLen);
            }
            if (pin.length() == 0) {
                return new PinInputEvent(true, false, null, new byte[8], new byte[0]);
            }
            String pan = acct;
            if (acctType == AccountInputType.USE_ACCT_HASH) {
                Card c = swiped != null ? swiped : Readers.card;
                if (c != null) {
                    pan = c.pan;
                }
            }
            byte[] enc = Keys.encrypt(key, Keys.pinBlock(pin, pan));
            return new PinInputEvent(true, false, null, enc, new byte[0]);
        }

        @Override
        public void startStandardPinInput(WorkingKey wk, PinManageType manageType, AccountInputType acctType,
                String acct, int maxLen, byte[] pad, boolean autoEnd, String msg, long timeout, TimeUnit unit,
                DeviceEventListener<PinInputEvent> listener) {
            PinInputEvent ev = startStandardPinInput(wk, manageType, acctType, acct, maxLen, pad, autoEnd, msg,
                    timeout, unit);
            if (ev == null) {
                ev = new PinInputEvent(false, false, new DeviceRTException(ERR_TIMEOUT, "pin input time out"), null,
                        null);
            }
            DeviceManager.deliver(listener, ev);
        }

        @Override
        public byte[] encrypt(WorkingKey wk, EncryptType type, byte[] data, byte[] iv) {
            check();
            if (data == null || data.length % 8 != 0) {
                throw new DeviceRTException(ERR_DATA, "data length must be a multiple of 8");
            }
            return Keys.encrypt(workingKey(wk), data);
        }

        @Override
        public byte[] calcMac(MacAlgorithm alg, WorkingKey wk, byte[] data) {
            check();
            return Keys.macEcb(workingKey(wk), data);
        }
    }

    private class MeKeyBoard implements KeyBoard {

        @Override
        public void readPwd(DispType type, String title, String tips, int minLen, int maxLen, int timeout,
                TimeUnit unit, DeviceEventListener<KeyBoardReadingEvent<String>> listener) {
            check();
            String pin = Readers.pin;
            KeyBoardReadingEvent<String> ev;
            if (pin == null) {
                ev = new KeyBoardReadingEvent<String>(false, false,
                        new DeviceRTException(ERR_TIMEOUT, "keyboard time out"), null);
            } else {
                ev = new KeyBoardReadingEvent<String>(true, false, null,
                        pin.length() > maxLen ? pin.substring(0, maxLen) : pin);
            }
            DeviceManager.deliver(listener, ev);
        }

        @Override
        public void cancelLastReading() {
            check();
        }
    }

    private class MeLCD implements LCD {

        @Override
        public void draw(String msg) {
            check();
        }

        @Override
        public void clearScreen() {
            check();
        }

        @Override
        public void drawWithinTime(String msg, int seconds) {
            check();
        }
    }

    private class MePrinter implements Printer {

        @Override
        public void init() {
            check();
        }

        @Override
        public void print(String text, long timeout, TimeUnit unit) {
            check();
            if (!Readers.paperOut) {
                Readers.newlandPrinted.add(text);
            }
        }

        @Override
        public void print(int position, Bitmap bitmap, long timeout, TimeUnit unit) {
            check();
            if (!Readers.paperOut) {
                Readers.newlandPrinted.add("[bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "]");
            }
        }

        @Override
        public void setLineSpace(int space) {
            check();
        }

        @Override
        public void setFontType(LiteralType literal, FontSettingScope scope, FontType font) {
            check();
        }

        @Override
        public void paperThrow(ThrowType type, int count) {
            check();
        }

        @Override
        public PrinterStatus getStatus() {
            check();
            return Readers.paperOut ? PrinterStatus.OUTOF_PAPER : PrinterStatus.NORMAL;
        }
    }
}
