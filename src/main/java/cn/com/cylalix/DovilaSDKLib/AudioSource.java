/*
 * Recorder abstraction read by AudioInputSource; its state is compared to AudioRecord constants.
 */
package cn.com.cylalix.DovilaSDKLib;

public abstract interface AudioSource {
	public abstract void start();

	public abstract int read(short[] audioData, int offsetInShorts,
			int sizeInShorts);

	public abstract boolean open();

	public abstract boolean close();

	public abstract int getRecordingState();
}
