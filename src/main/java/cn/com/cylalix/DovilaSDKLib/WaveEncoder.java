/*
 * Converts bytes into 16-bit PCM sample arrays as a two-level square wave: every bit changes level
 * at its midpoint, and a 0 bit also changes level at its start. encode sizes the array with
 * computeLength. It then writes, in order, a preamble of 0 bits, groups of a header marker and up
 * to four bytes, an end marker, and a trailer of 0 bits then silence. Each writer takes the next
 * free index and returns the one after its output, and a bit's level depends on the sample before
 * it, so writes must run in sequence on one array. Bit width in samples comes from mode and sample
 * rate, while levels and symbol counts are static and shared.
 */
package cn.com.cylalix.DovilaSDKLib;

public class WaveEncoder {

    /**
     * Only MODE_ZERO and MODE_THREE map to a bit width in getSamplesPerBit; MODE_ONE and MODE_TWO
     * make the builders return null.
     */
    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;

    public static final int RATE_44100 = 44100;
    public static final int RATE_22050 = 22050;
    public static final int RATE_11025 = 11025;

    public static int leadInSymbols = 100;
    public static int leadOutSymbols = 100;
    /**
     * Public and mutable, read at call time by computeLength and the writers; encode needs at
     * least one preamble symbol because writeHeader reads the sample before its offset.
     */
    public static int preambleSymbols = 64;
    public static int syncSymbols = 300;
    public static int extraSymbols = 0;
    public static int pauseSymbols = 0;

    /**
     * These keep one bit duration across MODE_ZERO rates: 24/44100, 12/22050 and 6/11025 are each
     * about 0.544 ms, about 1837.5 bits per second. MODE_THREE uses 6 at any rate, 7350 bits per
     * second at 44100 Hz.
     */
    private static final int SAMPLES_PER_BIT_44100 = 24;
    private static final int SAMPLES_PER_BIT_22050 = 12;
    private static final int SAMPLES_PER_BIT_DEFAULT = 6;

    /**
     * Static, so setHighLevel and setLowLevel change output for every instance; writers compare
     * the previous sample with HIGH_LEVEL exactly, so any other value there, including a silent 0,
     * counts as low.
     */
    private static short HIGH_LEVEL = 16383;
    private static short LOW_LEVEL = -16384;

    public static short getHighLevel() {
        return HIGH_LEVEL;
    }

    public static void setHighLevel(short highLevel) {
        HIGH_LEVEL = highLevel;
    }

    public static short getLowLevel() {
        return LOW_LEVEL;
    }

    public static void setLowLevel(short lowLevel) {
        LOW_LEVEL = lowLevel;
    }

    /**
     * Least significant bit first: 0x05 gives 1, 0, 1, 0, 0, 0, 0, 0. The shift sign-extends
     * negative bytes, but only the lowest bit is read on each of the eight passes, so all original
     * bits come out in order.
     */
    private int writeByte(byte b, short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;
        byte tmp = b;
        for (int i = 0; i < Byte.SIZE; i++, tmp >>= 1) {
            int bit = tmp & 0x01;
            if (bit == 1) {
                currentOffset = writeBit(1, output, currentOffset, samplesPerBit);
            } else {
                currentOffset = writeBit(0, output, currentOffset, samplesPerBit);
            }
        }

        return currentOffset;
    }

    /**
     * A preceding HIGH_LEVEL sample means the line is high: a 0 bit starts at the opposite level
     * and a 1 bit continues at the same level, and both flip at mid-bit. At offset 0 the bit
     * starts low. Example, width 6 after a high sample: 0 gives L L L H H H, 1 gives H H H L L L.
     */
    private int writeBit(int bit, short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;
        if (offset == 0) {

            currentOffset = writeLowThenHigh(output, offset, samplesPerBit);
        } else {
            if (bit == 0) {
                if (output[offset - 1] == HIGH_LEVEL) {
                    currentOffset = writeLowThenHigh(output, offset, samplesPerBit);
                } else {
                    currentOffset = writeHighThenLow(output, offset, samplesPerBit);
                }
            } else {
                if (output[offset - 1] == HIGH_LEVEL) {
                    currentOffset = writeHighThenLow(output, offset, samplesPerBit);
                } else {
                    currentOffset = writeLowThenHigh(output, offset, samplesPerBit);
                }
            }
        }
        return currentOffset;
    }

    /**
     * The first half is width / 2 rounded down, so an odd width of 5 gives 2 low and 3 high;
     * widths from getSamplesPerBit are all even.
     */
    private int writeLowThenHigh(short[] output, int offset, int width) {
        for (int i = 0; i < width; i++) {
            if (i < (width / 2)) {
                output[offset + i] = LOW_LEVEL;
            } else {
                output[offset + i] = HIGH_LEVEL;
            }
        }

        return offset + width;
    }

    private int writeHighThenLow(short[] output, int offset, int width) {
        for (int i = 0; i < width; i++) {
            if (i < (width / 2)) {
                output[offset + i] = HIGH_LEVEL;
            } else {
                output[offset + i] = LOW_LEVEL;
            }
        }

        return offset + width;
    }

    private int writeSilence(short[] output, int offset, int width) {
        for (int i = 0; i < width; i++) {
            if (i < (width / 2)) {
                output[offset + i] = 0;
            } else {
                output[offset + i] = 0;
            }
        }

        return offset + width;
    }

    /**
     * One level across a whole bit width with no mid-bit change, which sets the header and end
     * markers apart from data bits.
     */
    private int writeHigh(short[] output, int offset, int width) {
        for (int i = 0; i < width; i++) {
            output[offset + i] = HIGH_LEVEL;
        }

        return offset + width;
    }

    private int writeLow(short[] output, int offset, int width) {
        for (int i = 0; i < width; i++) {
            output[offset + i] = LOW_LEVEL;
        }

        return offset + width;
    }

    /**
     * For 6 bytes at 6 samples per bit: preamble 64 × 6 = 384, two groups (4 + 2 bytes) of 12
     * header samples plus 48 per byte = 24 + 288 = 312, end marker 18, trailer 300 × 6 = 1800,
     * total 2514. Empty data still counts one header group.
     */
    private int computeLength(int length, int samplesPerBit) {
        int newLength = 0;
        int leadInLen = preambleSymbols * samplesPerBit;
        int leadOutLen = syncSymbols * samplesPerBit;
        int extraLen = 2 * samplesPerBit;
        int leadinHLLen = 3 * samplesPerBit;
        int dataLen = 0;
        int i = 0;

        do {
            // 每组为一个帧头（2位宽）加最多4个数据字节
            dataLen += extraLen;
            for (int j = 0; j < 4 && i < length; j++, i++) {
                dataLen += 8 * samplesPerBit;
            }

        } while (i < length);

        // 帧尾（3位宽）只写一次
        newLength = leadInLen + dataLen + leadinHLLen + leadOutLen;

        return newLength;
    }

    private int writePreamble(short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;
        for (int i = 0; i < preambleSymbols; i++) {
            currentOffset = writeBit(0, output, currentOffset, samplesPerBit);
        }

        return currentOffset;
    }

    /**
     * With syncSymbols 300 this writes 210 zero bits and 90 silent widths, filling the syncSymbols
     * widths computeLength reserves; if the two integer divisions sum to less, the remaining tail
     * stays 0.
     */
    private int writeTrailer(short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;
        for (int i = 0; i < ((syncSymbols * 7) / 10); i++) {
            currentOffset = writeBit(0, output, currentOffset, samplesPerBit);
        }

        for (int i = 0; i < (syncSymbols * 3) / 10; i++) {
            currentOffset = writeSilence(output, currentOffset, samplesPerBit);
        }

        return currentOffset;
    }

    /**
     * A full-width level opposite the previous sample, then a 0 bit, filling the two widths
     * counted per group; offset must be above 0.
     */
    private int writeHeader(short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;

        if (output[offset - 1] == HIGH_LEVEL) {
            currentOffset = writeLow(output, currentOffset, samplesPerBit);
            currentOffset = writeBit(0, output, currentOffset, samplesPerBit);
        } else {
            currentOffset = writeHigh(output, currentOffset, samplesPerBit);
            currentOffset = writeBit(0, output, currentOffset, samplesPerBit);
        }

        return currentOffset;
    }

    /**
     * Three alternating full-width levels, starting opposite the previous sample, matching the
     * three widths reserved by computeLength and both idle builders.
     */
    private int writeEnd(short[] output, int offset, int samplesPerBit) {
        int currentOffset = offset;
        if (output[offset - 1] == HIGH_LEVEL) {
            currentOffset = writeLow(output, currentOffset, samplesPerBit);
            currentOffset = writeHigh(output, currentOffset, samplesPerBit);
            currentOffset = writeLow(output, currentOffset, samplesPerBit);
        } else {
            currentOffset = writeHigh(output, currentOffset, samplesPerBit);
            currentOffset = writeLow(output, currentOffset, samplesPerBit);
            currentOffset = writeHigh(output, currentOffset, samplesPerBit);
        }
        return currentOffset;
    }

    /**
     * -1 marks an unsupported pair, which every public builder turns into a null result;
     * MODE_THREE ignores the sample rate.
     */
    private int getSamplesPerBit(int baudRate, int sampleRate) {
        int samplesPerBit;
        switch (baudRate) {
            case MODE_ZERO:
                switch (sampleRate) {
                    case RATE_44100:
                        samplesPerBit = SAMPLES_PER_BIT_44100;
                        break;

                    case RATE_22050:
                        samplesPerBit = SAMPLES_PER_BIT_22050;
                        break;

                    case RATE_11025:
                        samplesPerBit = SAMPLES_PER_BIT_DEFAULT;
                        break;

                    default:
                        samplesPerBit = -1;
                }
                break;

            case MODE_THREE:
                samplesPerBit = SAMPLES_PER_BIT_DEFAULT;
                break;

            default:
                samplesPerBit = -1;
        }

        return samplesPerBit;
    }

    /**
     * Preamble, header, one bit and end marker, with no trailer: at 24 samples per bit, 1536 + 48
     * + 24 + 72 = 1680 samples.
     */
    public short[] buildIdleWaveform(int baudRate, int sampleRate) {
        int samplesPerBit = getSamplesPerBit(baudRate, sampleRate);

        short[] newSamples = null;
        if (samplesPerBit == -1) {
            return newSamples;
        }

        int extraLen = 2 * samplesPerBit;
        int preambleLen = preambleSymbols * samplesPerBit;
        int leadinHLLen = 3 * samplesPerBit;

        // 前导 + 帧头(2位宽) + 1位 + 帧尾(3位宽)
        int length = preambleLen + extraLen + samplesPerBit + leadinHLLen;

        newSamples = new short[length];

        int i = 0, tmp = 0;
        tmp = writePreamble(newSamples, i, samplesPerBit);
        tmp = writeHeader(newSamples, tmp, samplesPerBit);
        tmp = writeBit(0, newSamples, tmp, samplesPerBit);
        writeEnd(newSamples, tmp, samplesPerBit);
        return newSamples;
    }

    /**
     * Returns null for an unsupported mode and rate; data must be non-null because its length is
     * read.
     */
    public short[] encode(byte[] data, int sampleRate, int baudRate) {
        TimeProfiler.markEncodeStart();

        short[] result = null;
        int samplesPerBit = this.getSamplesPerBit(baudRate, sampleRate);
        if (samplesPerBit == -1) {
            return result;
        } else {
            int length = this.computeLength(data.length, samplesPerBit);
            short[] output = new short[length];
            int offset = 0;
            offset = this.writePreamble(output, offset, samplesPerBit);

            int i = 0;

            // The do-while writes at least one header even for empty data, as computeLength
            // assumes; 6 bytes give groups of 4 and 2.
            do {
                offset = this.writeHeader(output, offset, samplesPerBit);
                int j = 0;

                while(j < 4 && i < data.length) {
                    offset = this.writeByte(data[i], output, offset, samplesPerBit);
                    ++j;
                    ++i;
                }
            } while(i < data.length);

            offset = this.writeEnd(output, offset, samplesPerBit);
            // The returned offset is not needed, since the array was sized to end here.
            this.writeTrailer(output, offset, samplesPerBit);
            TimeProfiler.markEncodeEnd();
            return output;
        }
    }


    /**
     * Same frame as buildIdleWaveform except that its single data bit is 1.
     */
    public short[] buildAltIdleWaveform(int baudRate, int sampleRate) {
        int samplesPerBit = getSamplesPerBit(baudRate, sampleRate);

        short[] data = null;
        if (samplesPerBit == -1) {
            return data;
        }

        int extraLen = 2 * samplesPerBit;
        int preambleLen = preambleSymbols * samplesPerBit;
        int leadinHLLen = 3 * samplesPerBit;

        // 前导 + 帧头(2位宽) + 1位 + 帧尾(3位宽)
        int length = preambleLen + extraLen + samplesPerBit + leadinHLLen;

        data = new short[length];

        int i = 0, tmp = 0;
        tmp = writePreamble(data, i, samplesPerBit);
        tmp = writeHeader(data, tmp, samplesPerBit);
        tmp = writeBit(1, data, tmp, samplesPerBit);
        writeEnd(data, tmp, samplesPerBit);
        return data;
    }
}
