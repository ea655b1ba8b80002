/*
 * Plays queued request frames through an audio track and hands control to the decoder after each
 * one. Producers call enqueueFrame, which keeps only the newest frame. The loop sends only while
 * the DecodeManager is idle, writes the whole frame under AudioUtils.trackLock, then notifies and
 * waits on that lock, so sending and decoding alternate.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioTrack;

import java.util.LinkedList;

public class SendThread extends Thread {
	
	private  LinkedList frameQueue = new LinkedList();
	private int status=-1;
	DecodeManager source=null;
	int loopCount=0;
	private TrackAccess track=AudioUtils.getTrackAccess();
	private String threadName="SendThread";

	public SendThread(DecodeManager source) {
		super();
		this.source = source;
	}
	/**
	 * Must run while holding trackLock; waiting releases the lock so the decoder can run, and
	 * sending resumes only after the decoder notifies.
	 */
	private void signalAndWait(){
		AudioUtils.setEnabled(true);
		TimeProfiler.markSendEnd();
		TimeProfiler.markDecodeStart();
		AudioUtils.trackLock.notify();
		try {
			AudioUtils.trackLock.wait();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	public int getStatus() {
		return status;
	}

	public synchronized void enqueueFrame(short[] frame) {
		synchronized (frameQueue) {
			// Clearing first means a frame not yet sent is replaced by the newer one.
			frameQueue.clear();
			frameQueue.add(frame);
		}
	}

	public void refreshTrack() {
		track = AudioUtils.getTrackAccess();
		if (track == null) {
			DebugLog.error(getName(), "track is null");
		}
	}
	public void run(){
		android.os.Process
		.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		while (true) {
			loopCount++;
			if (source.getStatus() != DecodeManager.STATE_IDLE) {
				try {
					
					sleep(2);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				continue;
			}
			short[] frame;
			synchronized (frameQueue) {
				// Waits at most 2 ms, so the idle check and track refresh still run when nothing
				// is queued.
				if (frameQueue.size() == 0) {
					try {
						frameQueue.wait(2);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(track == null){
					track=AudioUtils.getTrackAccess();
					continue;
				}
				frame = (short[]) frameQueue.poll();
			}
			if ((track != null && track.getState() == AudioTrackWrapper.ERROR_CODE|| frame==null) || track == null) {
				continue;
			}
			if (track != null && frame != null){
				// 阻塞等待解码结束

				synchronized (AudioUtils.trackLock) {

					DebugLog.debug(threadName, "send");
					TimeProfiler.markSingleStart();
					TimeProfiler.markSendStart();
					source.recvCount=0;
					source.setCommandStatus(DecodeManager.STATE_IDLE);
					track.play();
					int sent = 0;

					int sendArraySize = frame.length;
					int writeRet = 0;
					// Writes may be partial, e.g. a 5000-sample frame written as 4096 then 904;
					// the loop stops early if playback stops or write reports an error.
					while (sent < sendArraySize) {
						if (track == null
								|| track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
							break;
						}
						writeRet = track.write(frame, sent, sendArraySize
								- sent);
						DebugLog.debug(threadName, "writeRet:" + writeRet);
						if (AudioTrack.ERROR_INVALID_OPERATION == writeRet) {
							break;
						} else if (AudioTrack.ERROR_BAD_VALUE == writeRet) {
							break;
						}

						sent += writeRet;
					}
					track.flush();
					if(SdkConfig.delayMs>0){
						try {
							sleep(SdkConfig.delayMs);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					track.stop();
					signalAndWait();
				}

			}
		}
	}
	
}
