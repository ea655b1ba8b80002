/*
 * Three standard audio sample rates in hertz, each half the one before.
 */
package cn.com.cylalix.DovilaSDKLib;

public class SampleRates {
    public static final int SAMPLE_RATE_HIGH = 44100;
    public static final int SAMPLE_RATE_MID = 22050;
    public static final int SAMPLE_RATE_LOW = 11025;
}
