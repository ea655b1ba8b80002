// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowAudioRecord;

import standin.Card;
import standin.Keys;
import standin.Readers;

/**
 * The audio-jack card reader (device 2, PSAM inside) as the SDK in the tree
 * (cn.com.cylalix.DovilaSDKLib, com.cylalix.dovila.sdk.DovilaApi, PSamCardApi) talks to it over
 * the headphone output and the microphone input.
 *
 * <h3>Plugging it in</h3>
 * Tests run with {@code @Config(shadows = ShadowReaderAudioTrack.class)} (all tests of one JVM
 * should, since the SDK's threads and AudioTrack live for the whole JVM) and call {@link
 * #install()} first (in {@code @Before}; idempotent). It makes every AudioRecord read the
 * reader; Robolectric clears that after each test, so it has to be done again in the next one
 * (the shadow also does it on every frame the phone plays, which covers commands but not a read
 * left running from an earlier test). The card, the PIN and how the next read ends come from
 * {@link Readers} ({@link Readers#card}, {@link Readers#pin}, {@link Readers#next}, used up by
 * each F0 B5 / F0 D0); the reader's own settings are the static fields below ({@link #present}
 * etc.), {@link #reset()} restores them.
 *
 * <h3>Line</h3>
 * Phone frames (WaveEncoder) are decoded when SendThread calls flush()/stop() after each frame;
 * the reader answers in the line code FrameDecodeThread reads, in the mode the phone used (mode 3
 * or mode 0), 10 ms after the frame. A frame that fails its CRC (CRC-16/MCRF4XX, low byte first)
 * is ignored (the phone times out and sends it again); the same frame again gets the same reply
 * again; the phone's NAK (no bytes, one 1 bit) gets the last reply again. With the prefix (frame
 * starts FF) the reply is {@code [FF][sendId][payload][CRC]}, without it {@code [payload][CRC]}.
 * Replies over {@link #CHUNK} bytes go in parts: {@code part [restHi][restLo] 88 81}, each next
 * part on {@code F0 80 00 00 LL}, the last one ending {@code 00 00 88 81}. While waiting for a
 * card the reader sends a keep-alive (no bytes, one 0 bit) every {@link #KEEP_ALIVE_MS} ms.
 * Unplugged ({@link #present} false) it hears nothing and the microphone gets silence.
 * All waits are audio time, which is real time (see {@link AudioClock}).
 *
 * <h3>Commands (payload after [FF][id]) and replies</h3>
 * <ul>
 * <li>{@code F0 C3 00 00 00} probe; {@code F0 C6/C7 00 00 02 hh ll} tuning: {@code 90 00}.</li>
 * <li>{@code F0 B0 00 00 00} PSAM number: {@link #psamNo} packed BCD + {@code 90 00}.</li>
 * <li>{@code FE 01 01 tt 00} device information, tt = 06 SN, 07 ID, 03 PN, 04 software version,
 * 05 hardware version: {@code [tt][len][value] 90 00}; value = {@link #serialNo} / {@link
 * #deviceId} as hex bytes, {@link #partNo} / {@link #softwareVersion} / {@link
 * #hardwareVersion} as ASCII.</li>
 * <li>{@code F0 A0 00 00 00} battery: {@code [percent] 90 00} ({@link #battery}).</li>
 * <li>{@code F0 D0 00 03 08 r[8]} (and {@code 00 05 09 r[9]}) card number: waits for the card,
 * then the PAN as ASCII digits + {@code 90 00}.</li>
 * <li>{@code F0 B5 00 00 16 d[22]} card transaction, d = amount BCD[6], yyMMddHHmmss BCD[6],
 * type (00 purchase, 31 balance), random[8], time limit in seconds: waits for the card, then
 * {@code [card type][card data] 90 00} (below); kept in {@link #lastTrade}.</li>
 * <li>{@code F0 B6 00 00 0E d[14]} issuer response: {@code 90 00}; d kept in {@link
 * #lastIssuerResponse}.</li>
 * <li>{@code F0 BF 00 00 00} stop: ends a wait, drops the rest of a long reply, {@code 90 00}.</li>
 * <li>{@code F0 80 00 00 LL}: next part of a long reply. Anything else: {@code 6D 00}.</li>
 * </ul>
 * Failures of a card wait, as the SW alone: {@code 80 27} time out (outcome TIMEOUT or
 * NONE_OPENED, no card, the command's own time limit, or {@link Readers#pin} null = the PIN entry
 * timed out), {@code 80 05} cancelled on the reader (CANCEL), {@code 80 03} card not readable
 * (BAD_SWIPE, or the chip failed).
 *
 * <h3>Card data of F0 B5 (the app's MDATA = the reply without its first byte and the SW)</h3>
 * First byte: {@code 01} chip card ({@link Card#ic}, read through its chip), {@code 00} magnetic
 * stripe. Then BER-TLV items (two-byte tags DFxx; length 1 byte, or 81 LL), in this order:
 * <ul>
 * <li>{@code 5A} PAN, packed BCD, F-padded (clear).</li>
 * <li>{@code DF02} track 2, {@code DF03} track 3 (only when the card has one): 3DES-ECB under
 * {@link #TRACK_KEY} of {@code [number of track characters][track packed two digits a byte,
 * separator nibble D, F nibble when odd]}, padded with FF to a multiple of 8.</li>
 * <li>{@code DF04} PIN: 3DES-ECB under {@link #PIN_KEY} of the ISO 9564 format-0 PIN block with
 * the PAN ({@link Keys#pinBlock}); 8 zero bytes for an empty PIN.</li>
 * <li>{@code DF05} the 8-byte random of the command, as sent.</li>
 * <li>chip card only: {@code 55} ICC data, EMV TLVs: 9F26 (ARQC), 9F27, 9F10, 9F37 (= first 4
 * bytes of the random), 9F36, 95, 9A, 9C, 9F02, 5F2A, 82, 9F1A, 9F03, 9F33, 9F34, 9F35, 9F1E,
 * 84, 9F09, 9F41, 5A, 5F34, 9F21, 9F4E. The reader gets them from the card with SELECT, GET
 * PROCESSING OPTIONS (PDOL data 9F7A 00, 9F02, 5F2A), READ RECORD and GENERATE AC (ARQC) whose
 * data is 9F02 9F03 9F1A 95 5F2A 9A 9C 9F37 9F21 9F4E (52 bytes), so 9F26 = {@link
 * Keys#cbcMac}({@link Keys#CARD_AC_KEY}, that data || 82 || 9F36) as {@link Card} computes it.</li>
 * </ul>
 * Keys are double-length 3DES keys (K1 K2 K1), {@link Keys#encrypt}.
 *
 * <h3>Timing (mode 3, measured)</h3>
 * A card presented ({@link Readers.Outcome#CARD}) is read {@link #cardDelayMs} after the
 * command; time-outs, cancel and bad swipes come back at once. One short command takes about
 * 0.2-0.25 s (the phone's frame alone plays 0.2 s); DovilaSDKInterface.handleHeadSet(ctx, true)
 * about 1.8-2.4 s (1.5 s of it is the SDK's own sleep); the app's check (PSAM number + SN) about
 * 0.45 s more; a card transaction {@link #cardDelayMs} + about 0.3 s (magnetic, 2 parts) or
 * 0.8 s (chip, 3 parts); PSamCardApi.stop() about 0.85 s. Unplugged, handleHeadSet returns false
 * after about 14 s (both modes probed, 6 sends each). SystemClock moves on with the audio
 * ({@link AudioClock}), so the main looper's delayed tasks become due as in real time.
 */
public final class AudioReader {

    /** PIN encryption key of the reader (DF04). */
    public static final byte[] PIN_KEY = Keys.fromHex("C1C2C3C4C5C6C7C8D1D2D3D4D5D6D7D8");
    /** Track encryption key of the reader (DF02, DF03). */
    public static final byte[] TRACK_KEY = Keys.fromHex("E1E2E3E4E5E6E7E8F1F2F3F4F5F6F7F8");

    /** Largest reply payload sent in one frame; longer replies go in parts. */
    public static final int CHUNK = 120;
    /** Keep-alive period while waiting for a card. */
    public static final long KEEP_ALIVE_MS = 800;
    private static final long REPLY_GAP_MS = 10;

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_TIMEOUT = {(byte) 0x80, 0x27};
    private static final byte[] SW_CANCEL = {(byte) 0x80, 0x05};
    private static final byte[] SW_READ_ERROR = {(byte) 0x80, 0x03};
    private static final byte[] SW_UNKNOWN = {0x6D, 0x00};
    private static final byte[] CHAIN_END = {0x00, 0x00, (byte) 0x88, (byte) 0x81};

    /** Plugged into the audio jack. */
    public static volatile boolean present;
    /** PSAM number (digits; packed BCD in the reply). */
    public static volatile String psamNo;
    /** Serial number (hex digits, even count). */
    public static volatile String serialNo;
    /** Device ID (hex digits, even count). */
    public static volatile String deviceId;
    /** PN, software and hardware version (ASCII). */
    public static volatile String partNo;
    public static volatile String softwareVersion;
    public static volatile String hardwareVersion;
    /** Battery level in percent. */
    public static volatile int battery;
    /** How long after the command a presented card has been read (audio ms). */
    public static volatile long cardDelayMs;

    /** Every command payload the reader executed, as upper-case hex (without [FF][id] and CRC). */
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Data (22 bytes) of the last F0 B5. */
    public static volatile byte[] lastTrade;
    /** Data (14 bytes) of the last F0 B6. */
    public static volatile byte[] lastIssuerResponse;

    private static AudioReader instance;

    static {
        reset();
    }

    /**
     * Defaults: present; PSAM 8622000000000002; SN 2201000000000002; ID 0002000000000002; PN
     * "QDA2"; software "V1.0.2"; hardware "H1.0"; battery 100; a presented card is read after
     * 1000 ms; no commands recorded.
     */
    public static synchronized void reset() {
        present = true;
        psamNo = "8622000000000002";
        serialNo = "2201000000000002";
        deviceId = "0002000000000002";
        partNo = "QDA2";
        softwareVersion = "V1.0.2";
        hardwareVersion = "H1.0";
        battery = 100;
        cardDelayMs = 1000;
        commands.clear();
        lastTrade = null;
        lastIssuerResponse = null;
    }

    /** The reader of this JVM; makes the microphone (every AudioRecord) read it. */
    public static synchronized AudioReader install() {
        if (instance == null) {
            instance = new AudioReader();
        }
        final AudioReader reader = instance;
        ShadowAudioRecord.setSourceProvider(record -> new ReaderSource(reader, record.getSampleRate()));
        return reader;
    }

    // ---- line state

    private short[] heard = new short[16384];
    private int heardLen;
    private final ArrayDeque<short[]> out = new ArrayDeque<short[]>();
    private int outPos;
    private long audioNs;
    private int unit = 3;
    private boolean prefix = true;
    private byte sendId;
    private byte[] lastFrame;
    private short[] lastReply;
    private byte[] rest;
    private Wait wait;
    private boolean wasPresent = true;
    private int sequence;
    /** Samples the phone's recorder already holds (recorded while the phone played its trailer). */
    private int recorded;

    private AudioReader() {
    }

    /** Samples the phone plays (AudioTrack write). */
    synchronized void hear(short[] data, int offset, int size) {
        if (!present || size <= 0) {
            return;
        }
        if (heardLen + size > heard.length) {
            heard = Arrays.copyOf(heard, Math.max(heard.length * 2, heardLen + size));
        }
        System.arraycopy(data, offset, heard, heardLen, size);
        heardLen += size;
    }

    /** The phone stopped playing: decode and answer what it played. */
    synchronized void endOfFrame() {
        if (heardLen == 0) {
            return;
        }
        PhoneFrameDecoder.Frame f = PhoneFrameDecoder.decode(heard, heardLen);
        int played = heardLen;
        heardLen = 0;
        if (f != null && present) {
            onFrame(f);
            // the reader heard the end marker and answered while the phone still played its
            // trailer; the phone's recorder kept what came in meanwhile
            recorded = Math.max(0, played - f.endSample);
        }
    }

    /**
     * Samples the microphone records; returns how many of them are still to come in real time
     * (the rest were recorded earlier).
     */
    synchronized int play(short[] data, int offset, int size, int sampleRate) {
        audioNs += size * 1000000000L / sampleRate;
        int early = Math.min(size, recorded);
        recorded -= early;
        if (!present) {
            if (wasPresent) {
                wasPresent = false;
                out.clear();
                outPos = 0;
                wait = null;
                rest = null;
                lastFrame = null;
                recorded = 0;
            }
            Arrays.fill(data, offset, offset + size, (short) 0);
            return size - early;
        }
        wasPresent = true;
        tick();
        int i = 0;
        while (i < size && !out.isEmpty()) {
            short[] head = out.peek();
            int n = Math.min(size - i, head.length - outPos);
            System.arraycopy(head, outPos, data, offset + i, n);
            i += n;
            outPos += n;
            if (outPos >= head.length) {
                out.poll();
                outPos = 0;
            }
        }
        Arrays.fill(data, offset + i, offset + size, (short) 0);
        return size - early;
    }

    private long now() {
        return audioNs / 1000000L;
    }

    private void onFrame(PhoneFrameDecoder.Frame f) {
        if (f.isNak()) {
            out.clear();
            outPos = 0;
            if (wait == null && lastReply != null) {
                queueReply(lastReply);
            }
            return;
        }
        if (!f.hasBytes() || f.bytes.length < 3 || !crcOk(f.bytes)) {
            return;
        }
        byte[] frame = f.bytes;
        if (Arrays.equals(frame, lastFrame)) {
            // the phone did not get the reply in time and sent the same frame again
            if (wait == null && lastReply != null) {
                out.clear();
                outPos = 0;
                queueReply(lastReply);
            }
            return;
        }
        lastFrame = frame;
        unit = Math.max(1, f.cellSamples / 2);
        out.clear();
        outPos = 0;
        wait = null;
        prefix = (frame[0] & 0xFF) == 0xFF && frame.length >= 4;
        sendId = prefix ? frame[1] : 0;
        byte[] cmd = Arrays.copyOfRange(frame, prefix ? 2 : 0, frame.length - 2);
        commands.add(Keys.toHex(cmd));
        execute(cmd);
    }

    private void execute(byte[] cmd) {
        int cla = cmd.length > 0 ? cmd[0] & 0xFF : -1;
        int ins = cmd.length > 1 ? cmd[1] & 0xFF : -1;
        int p2 = cmd.length > 3 ? cmd[3] & 0xFF : -1;
        if (cla == 0xF0) {
            switch (ins) {
                case 0xC3:
                case 0xC6:
                case 0xC7:
                    reply(SW_OK);
                    return;
                case 0xB0:
                    reply(concat(Keys.packDigits(psamNo), SW_OK));
                    return;
                case 0xA0:
                    reply(concat(new byte[]{(byte) battery}, SW_OK));
                    return;
                case 0xD0:
                    if (p2 == 0x03 || p2 == 0x05) {
                        startWait(false, data(cmd), 60);
                        return;
                    }
                    break;
                case 0xB5: {
                    byte[] d = data(cmd);
                    if (d.length == 22) {
                        lastTrade = d;
                        startWait(true, d, d[21] & 0xFF);
                        return;
                    }
                    break;
                }
                case 0xB6:
                    lastIssuerResponse = data(cmd);
                    reply(SW_OK);
                    return;
                case 0xBF:
                    rest = null;
                    reply(SW_OK);
                    return;
                case 0x80:
                    sendNextPart();
                    return;
                default:
                    break;
            }
        } else if (cla == 0xFE && ins == 0x01 && cmd.length > 3 && (cmd[2] & 0xFF) == 0x01) {
            byte[] value = null;
            switch (p2) {
                case 0x06:
                    value = Keys.fromHex(serialNo);
                    break;
                case 0x07:
                    value = Keys.fromHex(deviceId);
                    break;
                case 0x03:
                    value = partNo.getBytes();
                    break;
                case 0x04:
                    value = softwareVersion.getBytes();
                    break;
                case 0x05:
                    value = hardwareVersion.getBytes();
                    break;
                default:
                    break;
            }
            if (value != null) {
                reply(concat(new byte[]{(byte) p2, (byte) value.length}, value, SW_OK));
                return;
            }
        }
        reply(SW_UNKNOWN);
    }

    private static byte[] data(byte[] cmd) {
        if (cmd.length <= 5) {
            return new byte[0];
        }
        int lc = cmd[4] & 0xFF;
        return Arrays.copyOfRange(cmd, 5, Math.min(cmd.length, 5 + lc));
    }

    // ---- waiting for a card

    private final class Wait {
        final boolean trade;
        final byte[] data;
        final Readers.Outcome outcome;
        final long due;
        long nextKeepAlive;

        Wait(boolean trade, byte[] data, int limitSeconds) {
            this.trade = trade;
            this.data = data;
            long start = now();
            Readers.Outcome o = Readers.takeOutcome();
            long delay = o == Readers.Outcome.CARD ? Math.max(0, cardDelayMs) : 0;
            if (limitSeconds > 0 && delay > limitSeconds * 1000L) {
                delay = limitSeconds * 1000L;
                o = Readers.Outcome.TIMEOUT;
            }
            this.outcome = o;
            this.due = start + delay;
            this.nextKeepAlive = start + KEEP_ALIVE_MS;
        }
    }

    private void startWait(boolean trade, byte[] data, int limitSeconds) {
        rest = null;
        wait = new Wait(trade, data, limitSeconds);
    }

    private void tick() {
        if (wait == null) {
            return;
        }
        long t = now();
        if (t >= wait.due) {
            Wait w = wait;
            wait = null;
            reply(cardReply(w));
        } else if (t >= wait.nextKeepAlive) {
            if (out.isEmpty()) {
                out.add(ReaderFrameEncoder.keepAlive(unit));
            }
            wait.nextKeepAlive = t + KEEP_ALIVE_MS;
        }
    }

    private byte[] cardReply(Wait w) {
        Readers.Outcome o = w.outcome;
        Card card = Readers.card;
        if (o == Readers.Outcome.CARD && card == null) {
            o = Readers.Outcome.TIMEOUT;
        }
        switch (o) {
            case CANCEL:
                return SW_CANCEL;
            case BAD_SWIPE:
                return SW_READ_ERROR;
            case CARD:
                break;
            default:
                return SW_TIMEOUT;
        }
        if (!w.trade) {
            return concat(card.pan.getBytes(), SW_OK);
        }
        String pin = Readers.pin;
        if (pin == null) {
            return SW_TIMEOUT;
        }
        byte[] d = w.data;
        byte[] amount = Arrays.copyOfRange(d, 0, 6);
        byte[] time = Arrays.copyOfRange(d, 6, 12);
        int type = d[12] & 0xFF;
        byte[] random = Arrays.copyOfRange(d, 13, 21);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(card.ic ? 0x01 : 0x00);
        tlv(b, "5A", Keys.packDigits(card.pan));
        tlv(b, "DF02", encryptTrack(card.track2));
        if (card.track3 != null && card.track3.length() > 0) {
            tlv(b, "DF03", encryptTrack(card.track3));
        }
        tlv(b, "DF04", pin.length() == 0 ? new byte[8] : Keys.encrypt(PIN_KEY, Keys.pinBlock(pin, card.pan)));
        tlv(b, "DF05", random);
        if (card.ic) {
            byte[] icc = iccData(card, amount, time, type, random);
            if (icc == null) {
                return SW_READ_ERROR;
            }
            tlv(b, "55", icc);
        }
        b.write(SW_OK, 0, 2);
        return b.toByteArray();
    }

    private static byte[] encryptTrack(String track) {
        byte[] packed = Keys.packDigits(track);
        byte[] plain = concat(new byte[]{(byte) track.length()}, packed);
        return Keys.encrypt(TRACK_KEY, Keys.padFF(plain));
    }

    /** Reads the chip as a terminal does and returns the contents of tag 55; null if it fails. */
    private byte[] iccData(Card card, byte[] amount, byte[] time, int type, byte[] random) {
        byte[] r = card.apdu(Keys.fromHex("00A4040008" + Card.AID));
        if (!ok(r)) {
            return null;
        }
        String amt = Keys.toHex(amount);
        r = card.apdu(Keys.fromHex("80A800000A8308" + "00" + amt + "0156"));
        if (!ok(r) || r.length < 8 || r[0] != (byte) 0x80) {
            return null;
        }
        String aip = Keys.toHex(Arrays.copyOfRange(r, 2, 4));
        r = card.apdu(Keys.fromHex("00B2010C00"));
        if (!ok(r)) {
            return null;
        }
        Map<String, byte[]> rec = parse(Arrays.copyOf(r, r.length - 2));
        byte[] template = rec.get("70");
        Map<String, byte[]> fields = template == null ? rec : parse(template);
        byte[] pan = fields.containsKey("5A") ? fields.get("5A") : Keys.packDigits(card.pan);
        byte[] panSeq = fields.containsKey("5F34") ? fields.get("5F34") : new byte[]{0x01};
        String un = Keys.toHex(Arrays.copyOfRange(random, 0, 4));
        String date = Keys.toHex(Arrays.copyOfRange(time, 0, 3));
        String clock = Keys.toHex(Arrays.copyOfRange(time, 3, 6));
        // The TVR has the same fixed value in every transaction, both in the GENERATE AC data and
        // in tag 95. An EMV terminal sets its TVR from the checks it runs on each transaction.
        String tvr = "0000000800";
        String typeHex = String.format("%02X", type);
        String merchant = "0000000000000000000000000000000000000000";
        String gac = amt + "000000000000" + "0156" + tvr + "0156" + date + typeHex + un + clock + merchant;
        r = card.apdu(Keys.fromHex("80AE800034" + gac));
        if (!ok(r) || r.length < 34 || r[0] != (byte) 0x80) {
            return null;
        }
        String cid = Keys.toHex(Arrays.copyOfRange(r, 2, 3));
        String atc = Keys.toHex(Arrays.copyOfRange(r, 3, 5));
        String ac = Keys.toHex(Arrays.copyOfRange(r, 5, 13));
        String iad = Keys.toHex(Arrays.copyOfRange(r, 13, r.length - 2));
        sequence++;
        String ifd = serialNo.length() > 8 ? serialNo.substring(serialNo.length() - 8) : serialNo;
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        tlv(b, "9F26", Keys.fromHex(ac));
        tlv(b, "9F27", Keys.fromHex(cid));
        tlv(b, "9F10", Keys.fromHex(iad));
        tlv(b, "9F37", Keys.fromHex(un));
        tlv(b, "9F36", Keys.fromHex(atc));
        tlv(b, "95", Keys.fromHex(tvr));
        tlv(b, "9A", Keys.fromHex(date));
        tlv(b, "9C", Keys.fromHex(typeHex));
        tlv(b, "9F02", amount);
        tlv(b, "5F2A", Keys.fromHex("0156"));
        tlv(b, "82", Keys.fromHex(aip));
        tlv(b, "9F1A", Keys.fromHex("0156"));
        tlv(b, "9F03", new byte[6]);
        tlv(b, "9F33", Keys.fromHex("A04000"));
        tlv(b, "9F34", Keys.fromHex("420300"));
        tlv(b, "9F35", Keys.fromHex("22"));
        tlv(b, "9F1E", ifd.getBytes());
        tlv(b, "84", Keys.fromHex(Card.AID));
        tlv(b, "9F09", Keys.fromHex("0030"));
        tlv(b, "9F41", Keys.fromHex(String.format("%08d", sequence % 100000000)));
        tlv(b, "5A", pan);
        tlv(b, "5F34", panSeq);
        tlv(b, "9F21", Keys.fromHex(clock));
        tlv(b, "9F4E", Keys.fromHex(merchant));
        return b.toByteArray();
    }

    private static boolean ok(byte[] r) {
        return r != null && r.length >= 2 && r[r.length - 2] == (byte) 0x90 && r[r.length - 1] == 0x00;
    }

    // ---- replies

    private void reply(byte[] payload) {
        if (payload.length <= CHUNK) {
            rest = null;
            send(payload);
        } else {
            rest = payload;
            sendNextPart();
        }
    }

    private void sendNextPart() {
        if (rest == null) {
            send(CHAIN_END);
            return;
        }
        int n = Math.min(CHUNK, rest.length);
        byte[] part = Arrays.copyOfRange(rest, 0, n);
        byte[] left = Arrays.copyOfRange(rest, n, rest.length);
        if (left.length > 0) {
            rest = left;
            send(concat(part, new byte[]{(byte) (left.length >> 8), (byte) left.length, (byte) 0x88, (byte) 0x81}));
        } else {
            rest = null;
            send(concat(part, CHAIN_END));
        }
    }

    private void send(byte[] payload) {
        byte[] frame = prefix ? concat(new byte[]{(byte) 0xFF, sendId}, payload) : payload;
        lastReply = ReaderFrameEncoder.encode(appendCrc(frame), unit);
        queueReply(lastReply);
    }

    private void queueReply(short[] wave) {
        out.add(new short[(int) (REPLY_GAP_MS * 44100 / 1000)]);
        out.add(wave);
    }

    // ---- helpers

    /** CRC-16/MCRF4XX (init FFFF, reflected polynomial 8408, no final XOR), low byte first. */
    static int crc(byte[] d, int len) {
        int crc = 0xFFFF;
        for (int i = 0; i < len; i++) {
            crc ^= d[i] & 0xFF;
            for (int k = 0; k < 8; k++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8408 : crc >>> 1;
            }
        }
        return crc;
    }

    private static boolean crcOk(byte[] f) {
        int c = crc(f, f.length - 2);
        return (f[f.length - 2] & 0xFF) == (c & 0xFF) && (f[f.length - 1] & 0xFF) == (c >>> 8);
    }

    private static byte[] appendCrc(byte[] d) {
        int c = crc(d, d.length);
        return concat(d, new byte[]{(byte) c, (byte) (c >>> 8)});
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            b.write(p, 0, p.length);
        }
        return b.toByteArray();
    }

    private static void tlv(ByteArrayOutputStream b, String tag, byte[] value) {
        byte[] t = Keys.fromHex(tag);
        b.write(t, 0, t.length);
        int n = value.length;
        if (n < 0x80) {
            b.write(n);
        } else if (n < 0x100) {
            b.write(0x81);
            b.write(n);
        } else {
            b.write(0x82);
            b.write(n >> 8);
            b.write(n & 0xFF);
        }
        b.write(value, 0, n);
    }

    /** BER-TLV list: tag (hex, one or two bytes) to value; stops at anything malformed. */
    static Map<String, byte[]> parse(byte[] d) {
        Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
        int i = 0;
        while (i < d.length) {
            int tagStart = i;
            // Only one- and two-byte tags are read. A first byte whose low five bits are all set
            // takes exactly one more byte, whereas BER keeps taking tag bytes while the last one
            // has its top bit set.
            if ((d[i] & 0x1F) == 0x1F) {
                i++;
            }
            i++;
            if (i >= d.length) {
                break;
            }
            String tag = Keys.toHex(Arrays.copyOfRange(d, tagStart, i));
            int len = d[i++] & 0xFF;
            if (len == 0x81 && i < d.length) {
                len = d[i++] & 0xFF;
            } else if (len == 0x82 && i + 1 < d.length) {
                len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
                i += 2;
            }
            if (i + len > d.length) {
                break;
            }
            m.put(tag, Arrays.copyOfRange(d, i, i + len));
            i += len;
        }
        return m;
    }
}
