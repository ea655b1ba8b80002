/*
 * Runs a loop that reads audio samples from AudioInputSource in chunks of up to 44 and queues
 * copies on the DecodeManager's sampleQueue for a decoding thread. After each read it checks the
 * session's decode and command status and may pause in waitForDecoder until another thread
 * notifies AudioUtils.trackLock. Each pass holds trackLock throughout and waits for
 * AudioUtils.recordLock to be free before reading. requestStop ends the loop only when the while
 * condition is next tested.
 */
package cn.com.cylalix.DovilaSDKLib;

/**
 * 接收线程，负责录音及其他接收线程相关的工作
 */
public class ReceiveThread extends Thread {
	private static final String TAG = "ReceiveThread";

	/**
	 * 上一次的结果
	 */
	private int lastResult = -1;

	/**
	 * 音源读取器
	 */
	private AudioInputSource sampleReader = new AudioInputSource();

	private DecodeManager session = null;
	private boolean started = false;

	/**
	 * 录音缓冲区大小(采样数)
	 */
	private int bufferSize = 44;


	/**
	 * 接收线程状态
	 */
	public final static int STATE_WAITING = -1;
	public final static int STATE_IDLE = 0;
	public final static int STATE_READY = 1;
	private int state = STATE_IDLE;

	public ReceiveThread(DecodeManager paramSession) {
		session = paramSession;
	}

	/**
	 * Field initializers run in source order, so this must stay below bufferSize; placed above it,
	 * the array would have length 0.
	 */
	short[] buffer = new short[bufferSize];

	/**
	 * Volatile so the loop sees a stop requested from another thread.
	 */
	private volatile boolean stopRequested = false;

	private void enqueueSamples(int aCount) {
		// Samples are queued only while session.status is STATE_IDLE; non-positive reads are dropped.
		if (session.status != DecodeManager.STATE_IDLE || aCount <= 0) {
			return;
		}
		session.sendCount += aCount;
		// 采集到的数据放入解码队列
		short[] tmpSamples = new short[aCount];
		// Copied because buffer is overwritten by the next read.
		System.arraycopy(buffer, 0, tmpSamples, 0, aCount);
		if(SdkConfig.fileSaveMode != SdkConfig.SAVE_NONE){
			try {
			    // The file writer gets its own array, separate from the one put on the decode
			    // queue.
			    FileUtilsBridge.appendAudioData(tmpSamples.clone());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		TimeProfiler.markReceiveEnd();
		// Wakes one thread waiting on the queue's monitor after adding the chunk.
		synchronized (session.sampleQueue) {
			session.sampleQueue.add(tmpSamples);
			session.sampleQueue.notify();
		}
	}

	/**
	 * Returns true after pausing, so run skips the remaining status checks for this pass.
	 */
	private boolean handleResendFrame() {
		// 正在接收重发帧
		if (session.status == DecodeManager.STATE_RETRY) {
			DebugLog.error(TAG, "处理重发帧,暂停接收线程");
			waitForDecoder();
			return true;
		}

		return false;
	}

	/***
	 * 处理重发，此时录音线程不允许录音
	 */
	private boolean handleRetry() {
		if (session.getCommandStatus() == DecodeManager.STATE_SEND_RETRY) {
			DebugLog.error(TAG, "处理重发,暂停接收线程");
			waitForDecoder();
			return true;
		}
		return false;
	}

	/**
	 * 处理超时
	 */
	private void handleTimeout() {
		// The command failed: audio is switched off, profiling for the round is closed, and the
		// thread pauses.
		if (session.getCommandStatus() == DecodeManager.STATE_FAILED) {
			DebugLog.debug("ReceiveThread", "do Timeout!");

			// 停止录音,此处暂时无法区分原因
			AudioUtils.setEnabled(false);

			DebugLog.error(TAG, "通讯超时");

			TimeProfiler.markDecodeEnd();

			TimeProfiler.finishRound();
			waitForDecoder();
		}
	}

	private void handleDecodeSuccess() {
		// 解码成功
		if (session.status == DecodeManager.STATE_RECEIVED) {
			DebugLog.debug("ReceiveThread", "decode success");
			session.setCommandStatus(DecodeManager.STATE_RECEIVED);

			TimeProfiler.markDecodeEnd();

			TimeProfiler.finishRound();
			waitForDecoder();
		}

	}

	/**
	 * Callers must hold trackLock; run calls this only inside its synchronized block. wait
	 * releases the lock until another thread notifies it.
	 */
	private void waitForDecoder() {
		AudioUtils.trackLock.notify();
		try {
			setReceiveState(STATE_WAITING);
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public AudioInputSource getSampleReader() {
		return sampleReader;
	}

	public synchronized void setReceiveState(int aState) {
		state = aState;
	}

	public void setStarted(boolean aStarted) {
		started = aStarted;
	}

	public synchronized int getReceiveState() {
		return state;
	}

	/**
	 * 设置停止请求标志
	 */
	public void requestStop() {
		stopRequested = true;
	}

	public boolean isStopRequested() {
		return stopRequested;
	}

	/**
	 * 获取上一次的结果
	 * 
	 * @return 上一次的结果
	 */
	public int getLastResult() {
		return lastResult;
	}

	public boolean isStarted() {
		return started;
	}

	@Override
	public void run() {

		while (!stopRequested) {
			synchronized (AudioUtils.trackLock) {
				if (!AudioUtils.isEnabled()) {
					try {
						setReceiveState(STATE_WAITING);
						// Waits here while audio is disabled; the state moves to STATE_READY once
						// notified.
						AudioUtils.trackLock.wait();
						setReceiveState(STATE_READY);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				TimeProfiler.markReceiveStart();
				// 等待录音锁释放
				synchronized (AudioUtils.recordLock) {
				}
				int aCount = sampleReader.read(buffer, 0, bufferSize);
				enqueueSamples(aCount);
				// Resend and retry checks come before the success and timeout checks; when either
				// pauses, the pass restarts.
				if (handleResendFrame()) {
					continue;
				}
				if (handleRetry()) {
					continue;
				}
				handleDecodeSuccess();
				handleTimeout();
			}

		}

	}
}
