// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

/**
 * Builds the waveform the reader plays back to the phone, in the form
 * cn.com.cylalix.DovilaSDKLib.FrameDecodeThread (and its Decode14700/3675/22050 subclasses)
 * decodes it.
 *
 * Written in "symbols" of u samples (u = 3 for mode 3 at 44100, 12 for mode 0 at 44100), each
 * +A or -A:
 * <ul>
 * <li>lead-in silence, then an alternating preamble ending on -a;</li>
 * <li>sync {@code a a -a a};</li>
 * <li>each bit as a pair {@code (s, -s)}, s equal to the previous symbol for a 1, opposite for a
 * 0; bytes LSB first;</li>
 * <li>after every 4 bytes when more follow: {@code x x -x x} (x = opposite of the previous
 * symbol);</li>
 * <li>end: {@code x x x -x}; then a few alternating symbols and silence.</li>
 * </ul>
 * The keep-alive is the same frame with no bytes and a single 0 bit.
 */
final class ReaderFrameEncoder {

    static final short AMPLITUDE = 20000;
    private static final int PREAMBLE_SYMBOLS = 40;
    private static final int TAIL_SYMBOLS = 6;
    private static final int SILENCE_SYMBOLS = 8;

    private final int unit;
    private short[] out;
    private int pos;
    private int last;

    private ReaderFrameEncoder(int unit, int symbols) {
        this.unit = unit;
        this.out = new short[(symbols + 2 * SILENCE_SYMBOLS) * unit];
        this.pos = 0;
    }

    /** Frame carrying bytes (the caller adds [FF][id] and the CRC). */
    static short[] encode(byte[] data, int unit) {
        int symbols = PREAMBLE_SYMBOLS + 4 + data.length * 16 + (data.length / 4 + 1) * 4 + TAIL_SYMBOLS;
        ReaderFrameEncoder e = new ReaderFrameEncoder(unit, symbols);
        e.start();
        for (int i = 0; i < data.length; i++) {
            int b = data[i] & 0xff;
            for (int k = 0; k < 8; k++) {
                e.bit((b >> k) & 1);
            }
            if ((i + 1) % 4 == 0 && i + 1 < data.length) {
                int x = -e.last;
                e.symbol(x);
                e.symbol(x);
                e.symbol(-x);
                e.symbol(x);
            }
        }
        return e.finish();
    }

    /** Keep-alive: no bytes, one 0 bit; the phone restarts its read timeout on it. */
    static short[] keepAlive(int unit) {
        ReaderFrameEncoder e = new ReaderFrameEncoder(unit, PREAMBLE_SYMBOLS + 4 + 2 + 4 + TAIL_SYMBOLS);
        e.start();
        e.bit(0);
        return e.finish();
    }

    private void start() {
        silence(SILENCE_SYMBOLS);
        for (int i = 0; i < PREAMBLE_SYMBOLS; i++) {
            symbol(i % 2 == 0 ? 1 : -1);
        }
        // preamble ends on -1: sync 1 1 -1 1
        symbol(1);
        symbol(1);
        symbol(-1);
        symbol(1);
    }

    private void bit(int bit) {
        int s = bit == 1 ? last : -last;
        symbol(s);
        symbol(-s);
    }

    private short[] finish() {
        int x = -last;
        symbol(x);
        symbol(x);
        symbol(x);
        symbol(-x);
        for (int i = 0; i < TAIL_SYMBOLS; i++) {
            symbol(-last);
        }
        silence(SILENCE_SYMBOLS);
        short[] r = new short[pos];
        System.arraycopy(out, 0, r, 0, pos);
        return r;
    }

    private void symbol(int level) {
        ensure(unit);
        short v = level > 0 ? AMPLITUDE : (short) -AMPLITUDE;
        for (int i = 0; i < unit; i++) {
            out[pos++] = v;
        }
        last = level;
    }

    private void silence(int symbols) {
        ensure(symbols * unit);
        pos += symbols * unit;
    }

    private void ensure(int n) {
        if (pos + n > out.length) {
            short[] bigger = new short[Math.max(out.length * 2, pos + n)];
            System.arraycopy(out, 0, bigger, 0, pos);
            out = bigger;
        }
    }
}
