/*
 * Decodes a stream of audio sample chunks into data bytes on its own thread. run takes short[]
 * chunks from the shared queue, smooths and binarizes them to 1, -1 and 0, and appends them to a
 * sliding sample buffer. The state field drives the work: state 0 makes searchFrameStart look for
 * a first polarity edge, state 1 makes advanceFrame measure each following pulse, and -1 empties
 * the buffer. Each pulse width becomes zero to three signed symbols, which pushSymbol feeds to
 * scanWindow; its syncState machine matches four-symbol sync and stop patterns, turns symbol pairs
 * into bits and packs them into bytes. A stop pattern reached with at least one whole byte hands
 * the bytes to the owning DecodeManager, and decoding restarts on fresh audio.
 */
package cn.com.cylalix.DovilaSDKLib;

import java.util.LinkedList;

public class FrameDecodeThread extends Thread {
    /**
     * Capacity of the symbol window that pushSymbol fills and scanWindow consumes.
     */
    private static final int SYNC_GAP = 6;
    private static final int BUF_SIZE = 2048;
    /**
     * The sample buffer holds twice this, 8192 samples, so the unread samples plus one appended
     * chunk have to fit in it.
     */
    private static final int SAMPLE_BUF_SIZE = 4096;
    private static final int BITS_PER_BYTE = 8;

    /**
     * Values of state: -1 makes run discard all buffered samples, 0 searches for a frame start,
     * and 1 follows pulses with advanceFrame.
     */
    public static final int STATE_RESET = -1;
    public static final int POLARITY_POS = 1;
    public static final int POLARITY_ZERO = 0;

    /**
     * These small codes are shared between state and syncState: state uses -1, 0 and 1, while
     * syncState uses 0 (waiting for sync), 1 (reading data pairs) and 2 (expecting a sync or stop
     * pattern after a fourth byte).
     */
    protected static final int PHASE_IDLE = 0;
    protected static final int PHASE_FOUND = 1;
    protected static final int PHASE_RESET = -1;

    protected static final int STEP_NONE = 0;
    protected static final int STEP_START = 1;
    protected static final int STEP_STOP = 2;

    /**
     * Holds the short[] chunks awaiting decoding; run holds its monitor for a whole pass and waits
     * on it when empty, and finishFrame clears it.
     */
    public LinkedList queue;
    private int mode;

    /**
     * Sets the timing: searches cover (12 + 3) * 3 = 45 samples, and a failed search moves current
     * on by 12.
     */
    protected static int frameLength = 12;
    protected short[] samples;
    /**
     * current is the read position in samples and limit the end of valid data; owner.recvCount
     * plus current gives the absolute sample index printed in the logs.
     */
    protected int current;
    protected int limit;
    protected int state;
    /**
     * Two frame records used in turn; advanceFrame swaps them once the next pulse is decoded.
     */
    protected AudioFrameInfo currentFrame;
    protected AudioFrameInfo nextFrame;
    private String threadName;

    /**
     * Pending symbols are window[windowStart..windowEnd); shiftWindow slides the unread ones back
     * to index 0 after each scan.
     */
    private int[] window;
    protected int windowEnd;
    protected int windowStart;
    protected int syncState;
    /**
     * lastEtu is the sign of the last symbol of the previous pair or pattern; data bits are
     * decoded against it, and 0 means there is none.
     */
    protected int lastEtu;
    /**
     * Decoded bytes collect here, byteCount of them, while bitBuffer holds the bitCount bits of
     * the byte being built.
     */
    protected byte[] dataBuffer;
    protected int byteCount;
    protected int bitCount;
    private int[] bitBuffer;
    private int frameCount;

    protected DecodeManager owner;

    // Maps each sample to 1, -1 or 0 depending on its sign and the amplitude threshold.
    public static void binarize(short[] buf) {
        for (int i = 0; i < buf.length; i++) {
            try {
                // Samples whose magnitude is at or below SdkConfig.minAmplitude become 0, so
                // weak noise never counts as a pulse. This works in place, and the later decoding
                // only ever compares samples against 1, -1 and 0.
                if (Math.abs(buf[i]) > SdkConfig.minAmplitude) {
                    buf[i] = (short) (buf[i] > 0 ? 1 : -1);
                } else {
                    buf[i] = 0;
                }
            } catch (Exception e) {
                System.err.println("mCurrentIndex->" + i);
            }
        }
    }

    private void printBuffer(short[] buf) {
        DebugLog.debug(this.threadName, "*********buf************");
        for (int i = 0; i < buf.length; i++) {
            System.out.print(buf[i]);
        }
        DebugLog.debug(this.threadName, "*********end************");
        DebugLog.debug(this.threadName, "");
    }

    // Collects bits LSB first; every four complete bytes a sync/stop frame is expected.
    private void appendBit(int bit) {
        // The i-th bit received becomes bit i of the byte: bits 1,0,0,0,0,0,0,0 in that order give
        // the value 1.
        this.bitBuffer[(this.bitCount++)] = bit;
        int i;
        if (this.bitCount >= BITS_PER_BYTE) {
            // With the buffer full the bit is dropped, and reportError resets every counter,
            // bitCount included.
            if (this.byteCount >= this.dataBuffer.length) {
                reportError("data buffer full, " + this.byteCount + " byte");
                return;
            }
            int value = 0;
            for (i = 0; i < BITS_PER_BYTE; i++) {
                value <<= 1;
                value |= this.bitBuffer[(BITS_PER_BYTE - 1 - i)];
            }
            this.dataBuffer[(this.byteCount++)] = (byte) value;
            this.bitCount = 0;
        }
        // True only right after a byte completes, since bitCount is then 0, so it fires once per
        // fourth byte and not on each later bit.
        if ((this.byteCount != 0) && (this.byteCount % 4 == 0) && (this.bitCount == 0)) {
            this.syncState = STEP_STOP;
        }
    }

    /**
     * pushSymbol calls this once per symbol, so each new symbol gets exactly one scan before the
     * leftovers are moved to the front.
     */
    private void shiftWindow() {
        scanWindow();
        int i = this.windowStart;
        int dst = 0;
        int bestPlus2IsZero;
        for (bestPlus2IsZero = this.windowEnd; i < bestPlus2IsZero; i++) {
            this.window[(dst++)] = this.window[i];
        }
        this.windowEnd -= this.windowStart;
        this.windowStart = 0;
    }

    // Looks for sync and stop frames in the symbol window and decodes the data bits between them.
    private void scanWindow() {
        switch (syncState) {
            case STEP_NONE: {
                // A sync pattern is a, a, -a, a for nonzero a, for example 1, 1, -1, 1 or -1, -1,
                // 1, -1; its last symbol becomes lastEtu.
                if (windowEnd >= windowStart + 4) {

                    int windBase = windowStart;
                    while (windBase <= windowEnd - 4) {
                        if (window[windBase] != 0) {
                            if (window[windBase] == window[(windBase + 1)]) {
                                if (window[(windBase + 2)] != 0) {
                                    if (window[(windBase + 2)] + window[(windBase + 3)] == 0) {
                                        if (window[(windBase + 1)] != window[(windBase + 2)]) {
                                            windowStart = (windBase + 4);
                                            lastEtu = window[(windBase + 3)];
                                            DebugLog.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.recvCount + current) + " current->" + current);

                                            syncState = PHASE_FOUND;
                                            // Leaves only the while loop; the switch is left by
                                            // the break further down.
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        windBase++;
                    }
                    // No sync found: the loop stopped at windowEnd - 3, so at most the last three
                    // symbols are kept, minus leading zeros, to be retried with later symbols.
                    if (syncState == STEP_NONE) {
                        windowStart = windBase;
                        while ((windowStart < windowEnd) && (window[windowStart] == 0)) {
                            windowStart += 1;
                        }
                    }
                }
                break;
            }
            case PHASE_FOUND: {
                if (lastEtu == 0) {
                    reportError("lastETUEndWith == NONE");
                    break;
                }
                // A data bit needs a full pair of symbols; with fewer, the scan waits for the next
                // push.
                if (windowEnd - windowStart < 2) {
                    break;
                }
                // A data pair is x, -x with x nonzero; anything else is either the start of a stop
                // pattern or an error.
                if ((window[windowStart] == 0) || (window[(windowStart + 1)] + window[windowStart] != 0)) {

                    if (window[windowStart] != 0) {

                        // A stop pattern is a, a, a, -a; with fewer than four symbols the scan
                        // waits for more.
                        if (windowEnd >= windowStart + 4) {
                            int best = window[windowStart + 2];
                            if (best == 0 || best + window[(windowStart + 3)] != 0) {
                                reportError("等待停止帧出错 3和4不相反");
                                break;
                            }
                            if (best == window[(windowStart + 1)]) {
                                finishFrame();
                                DebugLog.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.recvCount + current) + " current->" + current);

                                windowStart += 4;
                                syncState = 0;
                            } else {
                                reportError("等待停止帧出错 2和3不相等");
                            }
                        }
                        break;
                    }
                    reportError("buff none");
                    break;
                }
                // Bit 1 when the pair starts with the sign the previous pair ended with. With
                // lastEtu 1, the pair 1, -1 gives 1 and sets lastEtu to -1; a following 1, -1 then
                // gives 0.
                if (window[windowStart] == lastEtu) {
                    appendBit(1);
                } else {
                    appendBit(0);
                }
                lastEtu = window[(windowStart + 1)];
                windowStart += 2;

                break;
            }
            case STEP_STOP: {
                if (windowEnd - windowStart < 4) {
                    break;
                }
                // The boundary pattern has to start with the sign opposite to lastEtu and take the
                // form a, a, b, -b.
                if ((window[windowStart] != 0) && (window[windowStart] + lastEtu == 0) && (window[(windowStart + 1)] == window[windowStart]) && (window[(windowStart + 2)] != 0) && (window[(windowStart + 2)] + window[(windowStart + 3)] == 0)) {

                    // b equal to a (a, a, a, -a) ends the frame; b opposite to a (a, a, -a, a) is
                    // a sync that resumes reading data pairs.
                    if (window[(windowStart + 1)] == window[(windowStart + 2)]) {
                        DebugLog.debug("tag", "发现停止帧 dm.decodeIndex:" + (owner.recvCount + current) + " current->" + current);
                        finishFrame();
                    } else {

                        syncState = 1;
                        DebugLog.debug("tag", "发现同步帧 dm.decodeIndex:" + (owner.recvCount + current) + " current->" + current);
                    }
                    lastEtu = window[(windowStart + 3)];
                    windowStart += 4;
                } else {
                    // Any other four symbols abort the frame through reportError, dropping the
                    // bytes read so far.
                    DebugLog.debug("tag", "等待下一个同步帧出错 dm.decodeIndex:" + (owner.recvCount + current));
                    reportError("等待同步帧/停止帧 出错 12相等 34相反 不成立 , " + lastEtu + " " + window[windowStart] + " " + window[(windowStart + 1)] + " " + window[(windowStart + 2)] + " " + window[(windowStart + 3)]);
                }
            }
        }
    }

    private void finishFrame() {
        // Without a whole byte the pulses are abandoned and state 0 searches again; a lone 0 bit
        // also restarts the start time through waitForFrame.
        if (byteCount == 0) {
            if (bitCount == 1) {
                if (bitBuffer[0] == 0) {
                    waitForFrame();
                } else {
                    int b1 = bitBuffer[0];
                }
            }
            setState(0);
        } else {
            DebugLog.debug("tag", "onPushDataFinish->>>buff:" + AudioUtil.bytesToHex(dataBuffer, byteCount));
            // onDataReceived gets dataBuffer itself with the count of valid bytes; later frames
            // overwrite the same array from index 0.
            this.owner.onDataReceived(dataBuffer, this.byteCount);

            DebugLog.error(getName(), LogStack.dumpMessages());
            frameCount += 1;
            // finishFrame is reached from run inside its synchronized block on queue, so that lock
            // is held; the pending chunks go here and the buffered samples go with state -1, so
            // decoding restarts on fresh audio.
            queue.clear();
            setState(STATE_RESET);
        }
        byteCount = 0;
        bitCount = 0;
        lastEtu = 0;
        syncState = STEP_NONE;
    }

    private void waitForFrame() {
        DebugLog.debug(getName(), "等待帧");
        AudioUtils.resetStartTime();
    }

    /**
     * Runs in state 1: finds and decodes the pulse after currentFrame, and on any failure falls
     * back to state 0 so the next pass searches again. It always returns 0.
     */
    protected int advanceFrame() {
        TimeProfiler.markAnalyseStart();
        if (nextFrame == null) {
            setState(0);
        } else {
            int nextPeekIndex = findNextFrame();
            if (-1 == nextPeekIndex) {
                DebugLog.debug("FindThread", "nextPeekIndex is -1!");
                setState(0);
            } else if (decodeFrameBits(nextFrame) == 0) {
                setState(0);
            } else {
                nextFrame.located = true;
                AudioFrameInfo temp = this.currentFrame;
                this.currentFrame = this.nextFrame;
                this.nextFrame = temp;
                // After the swap nextFrame holds the frame just left, so current moves to that
                // frame's pulseEnd, not the new one's; findNextFrame works from
                // currentFrame.pulseEnd either way.
                this.current = this.nextFrame.pulseEnd;

                TimeProfiler.markAnalyseEnd();
            }
        }
        return 0;
    }

    // Converts the pulse width of a frame into 0 to 3 symbols of its polarity.
    protected int decodeFrameBits(AudioFrameInfo frame) {
        // Widths from pulseStart to pulseEnd: below 9 or above 40 give one 0 symbol, 9 to 17 one
        // signed symbol, 18 to 30 two and 31 to 40 three. Width 25 with positive true pushes 1, 1
        // and returns 2.
        int matchCode = -1;
        int offset = frame.pulseEnd - frame.pulseStart;
        if (offset < 9) {
            pushSymbol(0);
            matchCode = 0;
        } else if (offset <= 17) {
            // Each symbol carries the pulse polarity: +1 when positive is set, otherwise -1.
            pushSymbol(frame.positive ? 1 : -1);
            frame.symbolCount = 1;
            matchCode = 1;
        } else if (offset < 18) {
            pushSymbol(0x0);
            frame.symbolCount = 0;
            matchCode = 0;
        } else if (offset <= 30) {
            int lASTofTIME = frame.positive ? 1 : -1;
            pushSymbol(lASTofTIME);
            lASTofTIME = frame.positive ? 1 : -1;
            pushSymbol(lASTofTIME);
            frame.symbolCount = 2;
            matchCode = 2;
        } else if (offset <= 40) {
            int lASTofTIME = frame.positive ? 1 : -1;
            pushSymbol(lASTofTIME);
            lASTofTIME = frame.positive ? 1 : -1;
            pushSymbol(lASTofTIME);
            lASTofTIME = frame.positive ? 1 : -1;
            pushSymbol(lASTofTIME);
            frame.symbolCount = 3;
            matchCode = 3;
        } else {
            pushSymbol(0);
            frame.symbolCount = 0;
            matchCode = 0;
        }
        // Returns how many signed symbols were pushed, 0 when only the zero was; each push has
        // already run a window scan, so a frame can finish inside this call.
        return matchCode;
    }

    /**
     * Writes under the object lock; getDecodeState reads under the same lock.
     */
    protected synchronized void setState(int newState) {
        state = newState;

    }

    /**
     * Logs the failure along with the partial data, then drops that data and returns to state 0
     * and syncState STEP_NONE, so the next run pass searches for a new frame start.
     */
    protected void reportError(String msg) {
        DebugLog.error(getName(), msg);
        DebugLog.error(getName(), LogStack.dumpMessages());
        DebugLog.debug("tag", "onPushDataError->>>>>" + (owner.recvCount + current) + "--------->");
        DebugLog.debug("tag", "has receive " + byteCount + " byte, " + bitCount + " bit");
        DebugLog.debug("tag", "buff " + AudioUtil.bytesToHex(dataBuffer, byteCount));
        DebugLog.debug("tag", "CRC " + AudioUtil.verifyCrc(dataBuffer, dataBuffer.length));
        DebugLog.debug("tag", "------------------------------------------------------------->");
        setState(0);
        byteCount = 0;
        bitCount = 0;
        lastEtu = 0;
        syncState = STEP_NONE;
    }

    public int getMode() {
        return mode;
    }

    protected void pushSymbol(int sym) {
        window[(windowEnd++)] = sym;
        shiftWindow();
    }

    public synchronized int getDecodeState() {
        return state;
    }

    // Locates the next pulse of opposite polarity after the current frame and fills nextFrame.
    protected int findNextFrame() {
        // The loop covers samples pulseEnd + 1 to pulseEnd + 44. Example: pulseEnd 100 with
        // positive false; a first -1 at 103 sets pulseStart 103, and the first 1 after it, at 120,
        // sets pulseEnd 119, a width of 16.
        int fresult = -1;
        if (currentFrame == null) {
            fresult = -1;
        } else {
            if (!currentFrame.located) {
                return -1;
            }
            int breakOffset = frameLength + 3;
            breakOffset *= 3;
            int sLast = 1;
            int lastTag = 0;
            int startOffset = currentFrame.pulseEnd;
            int frFoffset = currentFrame.pulseEnd;
            int breakSeq = currentFrame.pulseEnd;
            int endZeroCount = currentFrame.pulseEnd + 1;
            int value;
            int isTag;
            int lastTime;
            for (lastTime = endZeroCount; lastTime < currentFrame.pulseEnd + breakOffset; lastTime++) {
                value = samples[lastTime];
                isTag = value > 0 ? 1 : 0;
                if (Math.abs(value) == 1) {
                    // The next pulse must start with the same sign that the positive flag gives the
                    // current frame. It ends just before the first nonzero sample of the opposite
                    // sign.
                    if ((sLast != 0) && (isTag == (currentFrame.positive ? 1 : 0))) {
                        sLast = 0x0;
                        lastTag = isTag;
                        frFoffset = lastTime;
                    } else if ((0 == sLast) && (isTag != lastTag)) {
                        breakSeq = lastTime - 1;
                        break;
                    }
                }
            }
            // The range ran out before both edges were seen, including a pulse that starts but
            // never ends in range.
            if (lastTime >= currentFrame.pulseEnd + breakOffset) {
                return -1;
            }
            nextFrame.pulseStart = frFoffset;
            nextFrame.pulseEnd = breakSeq;
            nextFrame.anchorIndex = startOffset;
            nextFrame.anchorSample = samples[startOffset];
            // Polarity alternates from frame to frame, and decodeFrameBits uses this flipped flag
            // as the symbol sign.
            nextFrame.positive = !currentFrame.positive;
            return startOffset;
        }
        return fresult;
    }

    /**
     * Runs in state 0 and looks within 45 samples of current for a polarity edge: two equal
     * samples s, s followed by -s at offset 3, 4 or 5.
     */
    protected boolean searchFrameStart() {
        TimeProfiler.markFindStart();
        int statbeYTIME = this.current;
        int breakEndAt = this.current + (frameLength + 3) * 3;
        boolean frameFound = true;


        while (true) {
            // Stopping before limit - 5 keeps every index up to statbeYTIME + 5 inside the valid
            // samples.
            if (statbeYTIME >= breakEndAt || statbeYTIME >= limit - 5) {
                frameFound = false;
                break;
            }
            if ((samples[statbeYTIME] == 1) && (samples[(statbeYTIME + 1)] == 1) && ((samples[(statbeYTIME + 3)] == -1) || (samples[(statbeYTIME + 4)] == -1) || (samples[(statbeYTIME + 5)] == -1))) {

                currentFrame.anchorIndex = (statbeYTIME + 4);
                currentFrame.anchorSample = samples[(statbeYTIME + 4)];
                currentFrame.pulseStart = (statbeYTIME + 3);
                currentFrame.pulseEnd = (statbeYTIME + 5);
                currentFrame.symbolCount = 1;
                currentFrame.located = true;
                currentFrame.positive = false;
                // The edge goes to the window as the symbols 1, -1; currentFrame spans offsets 3
                // to 5 with positive false, so findNextFrame looks next for a pulse of -1 samples.
                pushSymbol(1);
                pushSymbol(-1);

                statbeYTIME += 5;
                this.current = statbeYTIME;
                break;
            }
            if ((samples[statbeYTIME] == -1) && (samples[(statbeYTIME + 1)] == -1) && ((samples[(statbeYTIME + 3)] == 1) || (samples[(statbeYTIME + 4)] == 1) || (samples[(statbeYTIME + 5)] == 1))) {

                currentFrame.anchorIndex = (statbeYTIME + 4);
                currentFrame.anchorSample = samples[(statbeYTIME + 4)];
                currentFrame.pulseStart = (statbeYTIME + 3);
                currentFrame.pulseEnd = (statbeYTIME + 5);
                currentFrame.symbolCount = 1;
                currentFrame.located = true;
                currentFrame.positive = true;
                // Mirror case: -1, -1 then 1 gives the symbols -1, 1 and positive true.
                pushSymbol(-1);
                pushSymbol(1);

                statbeYTIME += 5;
                this.current = statbeYTIME;
                break;
            }

            statbeYTIME++;
        }


        // The 0 symbol aborts any frame being read once it reaches the symbols under test, and it
        // is skipped while waiting for sync; current moves only 12 on, so successive searches
        // overlap.
        if (!frameFound) {
            pushSymbol(0);
            this.current += frameLength;
        }

        TimeProfiler.markFindEnd();
        return frameFound;
    }

    @Override
    public void run() {
        // owner.baudReady is checked once per pass; each pass holds the queue lock, refills the
        // sample buffer if needed and performs one step of the state machine.
        while (owner.baudReady) {
            synchronized (queue) {
                try {
                    if (queue.isEmpty()) {
                        queue.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Compact the sample buffer and append the next queued chunk when running low.
                if (this.limit - this.current < 100) {
                    TimeProfiler.markReadStart();
                    // Example: with current 8000 and limit 8050, recvCount grows by 8000, the 50
                    // unread samples move to 0..49, limit becomes 50 and the currentFrame indices
                    // drop by 8000.
                    this.owner.recvCount += this.current;
                    int dst = 0;
                    int len = this.limit;
                    for (int src = this.current; src < len; src++) {
                        this.samples[(dst++)] = this.samples[src];
                    }
                    this.currentFrame.anchorIndex -= this.current;
                    this.currentFrame.pulseStart -= this.current;
                    this.currentFrame.pulseEnd -= this.current;
                    this.limit -= this.current;
                    this.current = 0;
                    try {
                        if (!queue.isEmpty()) {
                            // Only one chunk is appended per pass; anything thrown here, such as
                            // an arraycopy past the 8192-slot buffer, skips this pass's decoding
                            // step.
                            short[] buf = (short[]) queue.poll();
                            AudioUtil.smoothSamples(buf, 0, buf.length);
                            binarize(buf);
                            System.arraycopy(buf, 0, this.samples, this.limit, buf.length);
                            this.limit += buf.length;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                    TimeProfiler.markReadEnd();
                }
                switch (state) {
                    // Also resets recvCount, so the logged indices count from the restart.
                    case STATE_RESET:
                        DebugLog.debug(getName(), "解码开始,重置index");
                        this.current = 0;
                        this.limit = 0;
                        owner.recvCount = 0;
                        setState(PHASE_IDLE);
                        break;
                    case PHASE_IDLE:
                        if (searchFrameStart()) {
                            setState(1);
                        }
                        break;
                    case 1:
                        advanceFrame();
                        break;
                }
            }
        }
        DebugLog.error("findThread", "findThread exit!");
    }

    /**
     * Starts in state 0 with empty sample and symbol buffers and mode -1, and zeroes
     * owner.recvCount; the thread loops only while owner.baudReady is true.
     */
    public FrameDecodeThread(LinkedList queue, DecodeManager owner) {
        this.mode = -1;
        this.samples = new short[SAMPLE_BUF_SIZE * 2];
        this.current = 0;
        this.limit = 0;
        this.state = 0;
        this.queue = null;
        this.currentFrame = new AudioFrameInfo();
        this.nextFrame = new AudioFrameInfo();
        this.threadName = "FindThread";
        this.window = new int[SYNC_GAP];
        this.windowEnd = 0;
        this.windowStart = 0;
        this.syncState = 0;
        this.lastEtu = 0;
        this.dataBuffer = new byte[2048];
        this.byteCount = 0;
        this.bitCount = 0;
        this.bitBuffer = new int[BITS_PER_BYTE];
        this.frameCount = 0;

        this.queue = queue;
        this.owner = owner;
        this.owner.recvCount = 0;
    }
}
