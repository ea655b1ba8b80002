package cn.com.cylalix.DovilaSDKLib;

public class AudioFrameInfo {
	public int offset;// 解析后接收到的数据在缓冲区中的偏移
	public int length;// 数据长度
	public boolean isLast;// 是否是最后一帧数据
	public boolean hasHeader;// 是否包含帧头
	public short checksum;// 校验码
	public int frameIndex;
	public int count;
}
