/*
 * Process-wide SDK settings: fixed result codes and sample rates, plus mutable static switches
 * such as logEnabled and delayMs that other classes read on each use.
 */
package cn.com.cylalix.DovilaSDKLib;

public class SdkConfig {
	public static final int RESULT_OK = 0x01;
	/**
	 * These hex literals are negative ints: -5, -6, -4 and -9.
	 */
	public static final int ERROR_TIMEOUT = 0xfffffffb;
	public static final int ERROR_NO_DEVICE = 0xfffffffa;
	public static final int ERROR_BUSY = 0xfffffffc;
	public static final int ERROR_INVALID_DATA = 0xfffffff7;	
	public static final int SAMPLE_RATE_HIGH = 44100;
	public static final int SAMPLE_RATE_MID = 22050;
	public static final int SAMPLE_RATE_LOW = 11025;
	public static final long DEFAULT_TIMEOUT_MS=3000;//默认超时时间
	/**
	 * SAVE_BOTH is the bitwise OR of SAVE_FIRST and SAVE_SECOND.
	 */
	public static int SAVE_NONE = 0x00;
	public static int SAVE_FIRST = 0x01;
	public static int SAVE_SECOND = 0x02;
	public static int SAVE_BOTH = 0x03;
	public static int fileSaveMode=SAVE_NONE;
	public static boolean logEnabled=true;
	public static boolean absZeroEnabled=false;
	public static boolean recordingEnabled=false;
	public static boolean fixWaveEnabled=false;
	public static int minAmplitude=3000;
	public static int readTimeout=3000;
	public static int recordBufferKb=4;
	public static int trackBufferMultiplier=1;
	public static boolean cmdPrefixEnabled=true;
	public static int delayMs=0;
}
