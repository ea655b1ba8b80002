/*
 * Holds public mutable fields with no behaviour, filled and read directly by code tracking one
 * pulse.
 */
package cn.com.cylalix.DovilaSDKLib;

public class AudioFrameInfo {
	public int symbolCount;// 本脉冲解出的符号数
	public int anchorIndex;// 定位样本的下标
	public boolean positive;// 脉冲极性，每个脉冲翻转
	public boolean located;// 是否已找到帧
	public short anchorSample;// 定位样本的值
	public int pulseEnd;
	public int pulseStart;
}
