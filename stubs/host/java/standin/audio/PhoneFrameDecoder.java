// Stand-in for the audio-jack card reader hardware (device 2), written for this project.
package standin.audio;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one frame the phone played (cn.com.cylalix.DovilaSDKLib.WaveEncoder's waveform) back
 * into bits and bytes, the way the reader's receiver does.
 *
 * The phone's line code: a cell is N samples (6 for mode 3 at 44100, 24 for mode 0 at 44100,
 * 12 for mode 0 at 22050); every cell flips mid-cell; a 0 bit also flips at the cell start, a
 * 1 bit keeps the level. A frame is: preamble of 0 bits; per group of up to 4 bytes a header
 * (one flat cell opposite the previous level, then a 0 bit); bytes LSB first; the end = three
 * flat alternating cells; then a trailer of 0 bits and silence.
 *
 * The cell size is taken from the frame itself (the first run of the preamble is half a cell),
 * so mode 3 frames, mode 0 frames and the NAK (always built with mode 0 timing) all decode.
 */
final class PhoneFrameDecoder {

    /** A decoded frame: whole bytes, or a bare bit (NAK = 1, idle = 0) when bits % 8 != 0. */
    static final class Frame {
        final int cellSamples;
        final int bitCount;
        final byte[] bytes;
        final int firstBit;
        /** Sample index just after the end marker (the trailer follows). */
        final int endSample;

        Frame(int cellSamples, int bitCount, byte[] bytes, int firstBit, int endSample) {
            this.cellSamples = cellSamples;
            this.bitCount = bitCount;
            this.bytes = bytes;
            this.firstBit = firstBit;
            this.endSample = endSample;
        }

        boolean isNak() {
            return bitCount == 1 && firstBit == 1;
        }

        boolean hasBytes() {
            return bitCount > 0 && bitCount % 8 == 0;
        }
    }

    private PhoneFrameDecoder() {
    }

    /** Returns null when the samples hold no complete frame. */
    static Frame decode(short[] s, int length) {
        // runs of equal sign up to the first silence after the frame started
        List<int[]> runs = new ArrayList<int[]>();
        int i = 0;
        while (i < length && s[i] == 0) {
            i++;
        }
        int first = i;
        while (i < length) {
            int level = sign(s[i]);
            int j = i;
            while (j < length && sign(s[j]) == level) {
                j++;
            }
            if (level == 0) {
                break;
            }
            runs.add(new int[]{level, j - i});
            i = j;
        }
        if (runs.size() < 4) {
            return null;
        }
        int half = runs.get(0)[1];
        if (half <= 0) {
            return null;
        }
        // half-cell levels
        int units = 0;
        for (int[] r : runs) {
            units += Math.max(1, Math.round(r[1] / (float) half));
        }
        int[] h = new int[units];
        int p = 0;
        int headerAt = -1;
        for (int[] r : runs) {
            int n = Math.max(1, Math.round(r[1] / (float) half));
            if (headerAt < 0 && n >= 2 && p > 0) {
                headerAt = p;
            }
            for (int k = 0; k < n; k++) {
                h[p++] = r[0];
            }
        }
        if (headerAt < 0) {
            return null;
        }
        List<Integer> bits = new ArrayList<Integer>();
        int c = headerAt;
        // at a flat cell: header (followed by the 0 marker bit) or end (followed by a flat cell)
        while (true) {
            if (c + 3 >= h.length) {
                return null;
            }
            if (h[c] != h[c + 1]) {
                return null;
            }
            if (h[c + 2] == h[c + 3]) {
                break; // end marker
            }
            c += 4; // flat cell + marker bit
            while (c + 1 < h.length && h[c] != h[c + 1]) {
                bits.add(h[c] == h[c - 1] ? 1 : 0);
                c += 2;
            }
            if (c + 1 >= h.length) {
                return null;
            }
        }
        if (bits.isEmpty()) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b = 0; b + 8 <= bits.size(); b += 8) {
            int v = 0;
            for (int k = 0; k < 8; k++) {
                v |= bits.get(b + k) << k;
            }
            out.write(v);
        }
        // the end marker is three flat cells from c
        int end = Math.min(length, first + (c + 6) * half);
        return new Frame(half * 2, bits.size(), out.toByteArray(), bits.get(0), end);
    }

    private static int sign(short v) {
        return v > 0 ? 1 : (v < 0 ? -1 : 0);
    }
}
