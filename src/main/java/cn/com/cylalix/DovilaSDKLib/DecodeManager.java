/*
 * Sends a command to a device as an audio waveform and blocks until a checked reply arrives or the
 * command fails. sendCommand frames the bytes (an optional two-byte header carrying sendId, then a
 * CRC), encodes them with WaveEncoder, queues the samples on the send thread, then polls in
 * waitForResponse. Replies arrive through onDataReceived, which checks CRC and header and sets
 * status. waitForResponse reads status and commandStatus, resends or queues an idle waveform while
 * retries remain, and returns the reply length or STATE_ERROR. startDecoding starts the send,
 * receive and decode threads; changeBaudrate and changeSampleRate replace the decode thread.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.os.SystemClock;

import java.util.LinkedList;

public class DecodeManager {

    // 状态码：超时
    public static final int STATE_TIMEOUT = -1;
    // 状态码：错误
    public static final int STATE_ERROR = -3;

    // 状态常量：空闲
    public static final int STATE_IDLE = 0;
    // 状态常量：已接收数据
    public static final int STATE_RECEIVED = 1;
    // 状态常量：需要重试
    public static final int STATE_RETRY = 2;
    // 状态常量：通讯失败
    public static final int STATE_FAILED = 3;
    // 状态常量：发送重试
    public static final int STATE_SEND_RETRY = 4;


    public int sendCount = 0;
    // 剩余重发次数
    public int retryCounter = 0;
    // 状态字
    public int status = 0;
    /**
     * Progress of the current command as waitForResponse reads it: zero keeps it polling,
     * STATE_ERROR, STATE_RECEIVED and STATE_TIMEOUT end the wait, and STATE_FAILED and
     * STATE_SEND_RETRY are held until the receive thread is parked.
     */
    public int commandStatus = 0;
    public int recvCount = 0;

    /**
     * Cleared while changeBaudrate waits for the old decode thread to end; it stays false if that
     * wait gives up after 3 s.
     */
    public boolean baudReady = true;
    private static final String TAG = "DecodeManager";
    private static final int RETRY_COUNT = 5;
    /**
     * Static, so every DecodeManager shares it; it goes into the command header and is checked
     * against replies when SdkConfig.cmdPrefixEnabled, and as a byte it wraps from 127 to -128.
     */
    private static byte sendId = 0x00;
    public Object lock = new Object();
    /**
     * Holds the last reply that passed its checks, header and CRC included; a frame longer than
     * 260 bytes would make the copy in onDataReceived throw.
     */
    private byte[] receiveBuffer = new byte[260];
    /**
     * Shared with the decode thread, and also the monitor that changeBaudrate notifies after
     * adding filler buffers.
     */
    public LinkedList sampleQueue = new LinkedList();
    private FrameDecodeThread decodeThread = null;
    private SendThread playThread = null;
    private ReceiveThread receiveThread = null;
    private WaveEncoder encoder = null;
    private int encodeMode = 0;
    /**
     * Samples of the current command, kept so a timeout resend queues the same waveform without
     * encoding again.
     */
    private short[] encodedSamples = null;
    /**
     * Framed bytes of the current command, header and CRC included; rebuildEncodedSamples encodes
     * these again when encodedSamples is null.
     */
    private byte[] pendingBytes = null;
    private int dataLength;

    private int sampleRate;


    public DecodeManager(int sampleRate){
        playThread = new SendThread(this);
        receiveThread = new ReceiveThread(this);
        encoder = new WaveEncoder();
        DebugLog.error(TAG, "create DM!" + this);
        this.sampleRate = sampleRate;
    }

    /**
     * Restarting AudioUtils.startTimeMillis gives a resend a full SdkConfig.readTimeout, and
     * clearing status first stops the old STATE_TIMEOUT from triggering another resend on the next
     * pass.
     */
    private void sendSamples(short[] data) {
        AudioUtils.startTimeMillis = android.os.SystemClock.elapsedRealtime();
        //保证发送命令前清除状态
        setStatus(DecodeManager.STATE_IDLE);
        playThread.enqueueFrame(data);

    }

    /**
     * 阻塞等待命令响应结果，支持超时、重试、错误处理
     *
     * @param outBuf         用于接收响应数据的输出缓冲区
     * @param headerOffsetLen 数据头长度偏移量（用于跳过头部信息）
     * @return 成功返回响应数据长度，失败或超时返回 STATE_ERROR
     */
    private int waitForResponse(byte[] outBuf, int headerOffsetLen) {
        // Stays STATE_ERROR on every path except a received reply, so callers see -3 for errors,
        // timeouts and exhausted retries alike.
        int totalRecvBytes = STATE_ERROR;

        // Polls every 10 ms while commandStatus is zero; only STATE_ERROR, STATE_RECEIVED and
        // STATE_TIMEOUT return, so STATE_FAILED leaves only after it is turned into STATE_TIMEOUT.
        while (true) {
            // 如果当前已有命令执行完成（收到响应或出错），则处理结果
            if (commandStatus != 0) {
                // 处理接收数据错误
                if (commandStatus == STATE_ERROR) {
                    // sendId advances on every exit, so the next command carries a new id and,
                    // with the prefix enabled, a late reply to this one fails the header check.
                    sendId++;
                    return totalRecvBytes;
                }
                // 成功收到响应数据
                if (commandStatus == STATE_RECEIVED) {
                    // On success, dataLength already excludes the two trailing CRC bytes set by
                    // onDataReceived; subtracting headerOffsetLen (2 when cmdPrefixEnabled, else
                    // 0) skips the header, so a 10-byte frame with header yields 6 bytes copied to
                    // outBuf.
                    dataLength -= headerOffsetLen;
                    System.arraycopy(receiveBuffer, headerOffsetLen, outBuf, 0, dataLength);
                    totalRecvBytes = dataLength;
                    sendId++;
                    return totalRecvBytes;
                }

                // 处理接收超时
                if (commandStatus == STATE_TIMEOUT) {
                    // Drops whatever is still queued for the decode thread before returning.
                    decodeThread.queue.clear();

                    if (isReceiveWaiting()) {
                        decodeThread.setState(FrameDecodeThread.STATE_RESET);
                        DebugLog.error(TAG, "Transcommand TimeOut!\r\n*************************************");
                    }
                    sendId++;
                    return totalRecvBytes;
                }

                // 通讯失败或重发后，待接收线程空闲时更新命令状态
                if (commandStatus == STATE_FAILED) {
                    // A failed command is only turned into a timeout once the receive thread is
                    // parked in WAITING, so the loop does not return while that thread is still
                    // handling a frame.
                    if (isReceiveThreadParked()) {
                        setCommandStatus(STATE_TIMEOUT);
                    }
                } else if (commandStatus == STATE_SEND_RETRY) {
                    // No sleep happens while commandStatus is STATE_FAILED or STATE_SEND_RETRY, so
                    // the loop spins until the receive thread parks.
                    if (isReceiveThreadParked()) {
                        setCommandStatus(STATE_IDLE);
                    }
                }

            } else {
                // 检查读超时情况
                if (android.os.SystemClock.elapsedRealtime() - AudioUtils.startTimeMillis > SdkConfig.readTimeout) {
                    setStatus(DecodeManager.STATE_TIMEOUT);
                }

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (status == STATE_TIMEOUT) {
                // Timeouts are resent only with the header prefix enabled; otherwise the first
                // timeout fails the command. The resends draw on the same retryCounter as CRC and
                // header failures in retryOrFail.
                if (SdkConfig.cmdPrefixEnabled && retryCounter > 0) {
                    // 如果开启了自动校验模式且还有重试机会，则执行恢复动作并重试发送
                    restartAudio();
                    DebugLog.error(TAG, "通信超时   剩余重发次数:" + retryCounter);
                    retryCounter--;
                    sendSamples(encodedSamples);
                    // STATE_SEND_RETRY returns to zero only once the receive thread parks, after
                    // which polling and the timeout check resume for the resend.
                    setCommandStatus(STATE_SEND_RETRY);
                } else {
                    // 通信失败，重置状态为空闲
                    setCommandStatus(STATE_FAILED);
                    setStatus(DecodeManager.STATE_IDLE);
                    DebugLog.error(TAG, "通讯超时");
                }
            } else if (status == STATE_RETRY) {
            	// STATE_RETRY comes from retryOrFail after a bad CRC or header; here an alternate
            	// idle waveform is queued rather than the command, which also restarts the read
            	// timer.
            	if (isReceiveThreadParked()) {
					setStatus(DecodeManager.STATE_IDLE);
					// 接收线程空闲时，发送备用空闲波形
					sendAltIdleWaveform();
				}
            }
        }
    }

    /**
     * 判断解码线程是否已终止或未初始化。
     *
     * @return 如果解码线程 decodeThread 为 null 或其状态为 TERMINATED，返回 true；否则返回 false
     */
    private boolean isDecodeThreadDead() {
        return decodeThread == null || decodeThread.getState() == Thread.State.TERMINATED;
    }

    /**
     * 判断接收线程是否处于等待状态。
     *
     * @return 如果接收线程 receiveThread 的状态为 WAITING，返回 true；否则返回 false
     */
    private boolean isReceiveWaiting() {
        return receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * 判断接收线程是否已停下等待。
     *
     * @return 接收线程返回状态为 STATE_WAITING 且线程处于 WAITING 状态时返回 true，否则返回 false
     */
    private boolean isReceiveThreadParked() {
        return receiveThread.getReceiveState() == ReceiveThread.STATE_WAITING && receiveThread.getState() == Thread.State.WAITING;
    }

    /**
     * 处理接收数据的校验结果，决定是否进行重试或判定操作失败。
     *
     * 当校验失败时调用该方法：
     * 1. 如果仍有重发次数（retryCounter > 0），则减少剩余次数并触发重试机制（设置状态为 STATE_RETRY）；
     * 2. 如果已无重发次数，则认为操作失败，更新命令状态为 STATE_FAILED 并将整体状态设为 STATE_IDLE。
     *
     * 该方法在 onDataReceived 中根据 CRC 或 sendId 校验结果调用。
     */
    private void retryOrFail() {
        // 必要时重启音频
        restartAudio();
        // Trace from 5: failures seen at 5 and 4 retry, the one at 3 also restarts audio, those at
        // 2 and 1 retry, and the sixth failure, at 0, marks the command STATE_FAILED.
        if (retryCounter > 0) {
            DebugLog.error(TAG, " 剩余重发次数:" + retryCounter);
            retryCounter--;
            setStatus(STATE_RETRY);
        } else {
            setCommandStatus(DecodeManager.STATE_FAILED);
            setStatus(DecodeManager.STATE_IDLE);
            DebugLog.error(TAG, "通讯失败");
        }
    }

    private void restartAudio() {

        // Both callers run this before decrementing, so it matches once per command when counting
        // down from RETRY_COUNT 5.
        if (retryCounter == 3) { // 剩余重发次数为3时才重启音频流
            // Holding AudioUtils.recordLock keeps release and re-init from interleaving with other
            // code synchronized on that lock; if the first sleep is interrupted, the catch is
            // reached before initAccess runs.
            synchronized (AudioUtils.recordLock) {
                DebugLog.error(TAG, "重启音频.....");
                try {
                    AudioUtils.releaseAccess();
                    DebugLog.error(TAG, "卸载完毕.....");
                    Thread.sleep(10);
                    DebugLog.error(TAG, "准备启动.....");
                    AudioUtils.initAccess();
                    DebugLog.error(TAG, "启动完毕.....");
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

        }
    }

    /**
     * 获取当前通信状态。
     *
     * @return 当前通信状态，例如 STATE_TIMEOUT（超时）、STATE_IDLE（空闲）、STATE_RECEIVED（已接收）或 STATE_ERROR（错误）
     */
    public int getStatus() {
        return status;
    }

    /**
     * 启动播放、接收和解码线程。
     *
     * @return prepare 的返回值；等待被中断时返回 -4；不支持的波特率和采样率组合返回 STATE_ERROR
     */
    public int startDecoding(int baudRate, int sampleRate) {
        int ret = 0;
        ret = AudioUtils.prepare(sampleRate);
        // The send thread is started and its track refreshed before the decode thread exists, so
        // when the factory returns null the send and receive threads have already been started.
        playThread.start();
        playThread.refreshTrack();
        receiveThread.start();
        decodeThread = DecodeThreadFactory.create(sampleRate, baudRate, this.sampleQueue, this);
        if (decodeThread == null) {
            DebugLog.debug(TAG, "不支持当前波特率和采样率组合!");
            return STATE_ERROR;
        }
        decodeThread.start();

        // wait thread be ready for handling the data
        synchronized (this) {
            try {
                if (playThread.getState() != Thread.State.TIMED_WAITING) {
                    this.wait(10);
                }

                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }

                if (receiveThread.getState() != Thread.State.BLOCKED) {
                    this.wait(10);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
                ret = -4;
            }
        }

        return ret;
    }

    /**
     * 数据接收回调函数。当有新数据到达时被调用，负责校验数据完整性、判断是否需要重试，并更新状态。
     *
     * @param inBuf     输入的数据缓冲区，包含接收到的原始数据
     * @param dataLen   数据缓冲区中的有效字节数
     * @return          始终返回 0
     */
    public synchronized int onDataReceived(byte[] inBuf, int dataLen) {
        // Null or empty input sets STATE_ERROR without using the retry budget.
        if(inBuf != null && dataLen > 0) {
            StringBuffer tmp1 = new StringBuffer();
            tmp1.append(inBuf);
            DebugLog.debug(TAG, "接收到数据: length = " + dataLen + ",data = " + AudioUtil.bytesToHex(inBuf, dataLen));

            // 校验数据完整性
            if (!AudioUtil.verifyCrc(inBuf, dataLen)) {
                DebugLog.debug(TAG, "crc check false");

                retryOrFail();

            } else if(SdkConfig.cmdPrefixEnabled && !AudioUtil.isHeaderMatch(sendId, inBuf)) {
                DebugLog.debug(TAG, "sendId check false");

                retryOrFail();

            } else {
                setStatus(STATE_RECEIVED);
                // Copies the whole frame, header and CRC included, into the 260-byte
                // receiveBuffer.
                System.arraycopy(inBuf, 0, receiveBuffer, 0, dataLen);
                dataLength = dataLen - 2;
            }

        } else {
            DebugLog.debug(TAG, "outBuf is null");
            setStatus(DecodeManager.STATE_ERROR);
        }

        return 0;
    }

    /**
     * 发送命令到设备并等待响应。
     * 该方法通过编码器将数据转换为音频信号发送，并根据配置决定是否添加校验头，最后附加 CRC。
     *
     * @param inBuf       输入的数据缓冲区，包含要发送的命令和参数
     * @param length      输入数据的有效长度
     * @param receiveBuf  用于接收响应数据的输出缓冲区
     * @param mode        编码模式，用于选择编码参数
     * @param timeoutMs   超时时间，未使用
     * @return            返回实际接收到的响应数据长度，失败时返回错误码
     */
    public int sendCommand(byte[] inBuf, int length, byte[] receiveBuf,
                            int mode, int timeoutMs) {
        sendCount = 0;
        setCommandStatus(STATE_IDLE);
        setStatus(STATE_IDLE);

        // Each command starts with five resends available.
        this.retryCounter = RETRY_COUNT;

        byte[] packet = null;
        byte[] commandWithHeader = null;

        int headerLength;
        if(SdkConfig.cmdPrefixEnabled) {
            packet = AudioUtil.buildPacket(inBuf, length, sendId);
            // Passed to waitForResponse as the count of leading reply bytes to skip.
            headerLength = 2;
        } else {
            packet = new byte[length];
            System.arraycopy(inBuf, 0, packet, 0, length);
            headerLength = 0;
        }

        // The CRC covers the packet including any header.
        commandWithHeader = AudioUtil.appendCrc(packet, packet.length);

        DebugLog.debug(TAG, "sendCommand:" + AudioUtil.bytesToHex(commandWithHeader, commandWithHeader.length));

        pendingBytes = commandWithHeader;
        // mode reaches WaveEncoder as its baudRate argument, so only MODE_ZERO at 44100, 22050 or
        // 11025 Hz, or MODE_THREE, yields samples; any other value gives null.
        encodedSamples = encoder.encode(commandWithHeader, sampleRate, mode);

        DebugLog.debug(TAG, " transcommand : resetTime");

        // Starts the read timeout for the first attempt; status and commandStatus were already
        // cleared above, since sendSamples is not used here.
        AudioUtils.startTimeMillis = android.os.SystemClock.elapsedRealtime();

        FileUtilsBridge.createFileUtilsInstance(length, mode);

        playThread.enqueueFrame(encodedSamples);

        return waitForResponse(receiveBuf, headerLength);
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public synchronized int getCommandStatus() {
        return commandStatus;
    }

    public void setCommandStatus(int status) {
        commandStatus = status;
    }

    /**
     * 动态切换解码器的波特率。
     * 该方法向当前解码线程推送填充数据，使其完成当前处理。
     * 等待当前解码线程结束后，根据新的波特率创建并启动新的解码线程。
     * 如果新的波特率或采样率组合不被支持，或等待超过 3 秒，则返回 false。
     *
     * @param baudRate   要切换到的新波特率。
     * @param sampleRate 当前采样率，用于创建新的解码线程。
     * @return 如果切换成功返回 true，否则返回 false。
     */
    public boolean changeBaudrate(int baudRate, int sampleRate) {
        this.baudReady = false;

        // 持续推送数据包，促使当前解码线程结束
        short[] data = new short[300];
        long startTimeMillis = android.os.SystemClock.elapsedRealtime();
        long endTimeMillis;
        while (true) {
            synchronized (this.sampleQueue) {
                this.sampleQueue.add(data);
                this.sampleQueue.notify();
            }

            if (isDecodeThreadDead()) {
                break;
            }

            // wait max 3s to change the baudrate
            endTimeMillis = android.os.SystemClock.elapsedRealtime();
            if (endTimeMillis - startTimeMillis > 3000) {
                DebugLog.debug(TAG, "waiting to long to changeBaudrate!");

                return false;
            }

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        this.baudReady = true;
        FrameDecodeThread curThread = DecodeThreadFactory.create(sampleRate, baudRate, this.sampleQueue, this);
        if (curThread != null) {
            // decodeThread is replaced only on success; on failure it still refers to the old,
            // ended thread.
            this.decodeThread = curThread;
            this.decodeThread.start();
        } else {
            DebugLog.debug(TAG, "不支持当前波特率和采样率组合!");
            return false;
        }

        return true;
    }

    /**
     * The switch runs only when AudioUtils.prepare returns 1, refreshing playback and the receive
     * reader for the new rate before rebuilding the decode thread; changeBaudrate's result is only
     * logged, and prepare's value is returned.
     */
    public int changeSampleRate(int baudRate, int sampleRate) {
        int ret = AudioUtils.prepare(sampleRate);

        if (ret == 1) {
            if (this.playThread != null) {
                this.playThread.refreshTrack();
            }

            if (this.receiveThread != null && this.receiveThread.getSampleReader() != null) {
                this.receiveThread.getSampleReader().refresh();
            }

            this.sampleRate = sampleRate;

            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            boolean result = this.changeBaudrate(baudRate, sampleRate);
            if (result) {
                DebugLog.debug(TAG, "切换采样率成功!");
            } else {
                DebugLog.debug(TAG, "切换采样率失败!");
            }
        } else {
            DebugLog.debug(TAG, "切换采样率失败!");
        }

        return ret;
    }

    /**
     * encodeMode is never changed from 0 in this class, so the idle frame uses MODE_ZERO widths
     * for the current sampleRate.
     */
    public void sendAltIdleWaveform() {
        if (encoder != null) {

            short[] idleSamples = encoder.buildAltIdleWaveform(encodeMode, sampleRate);
            AudioUtils.startTimeMillis = android.os.SystemClock.elapsedRealtime();
            playThread.enqueueFrame(idleSamples);
        }
    }

    /**
     * Acts only when no samples are held but framed bytes are; it encodes with encodeMode, not the
     * mode given to sendCommand, and queues through sendSamples, which resets status and the
     * timer.
     */
    public void rebuildEncodedSamples() {
        if (this.encodedSamples == null && this.encoder != null && this.pendingBytes != null) {
            this.encodedSamples = this.encoder.encode(this.pendingBytes, this.sampleRate, this.encodeMode);
            this.sendSamples(this.encodedSamples);
        }

    }
}
