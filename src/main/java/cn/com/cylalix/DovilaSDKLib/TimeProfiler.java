package cn.com.cylalix.DovilaSDKLib;

import android.os.SystemClock;

/**
 * Static profiler for one request cycle and for repeated cycles, recording
 * SystemClock.elapsedRealtime milliseconds into public fields. Every mark method does nothing
 * while enabled is false, so calls can stay in place. Each start mark must come before its end
 * mark; the find, analyse, read and receive end marks add their interval to a running total, so
 * many short intervals in one cycle are summed. finishRound closes a cycle, prints its breakdown
 * and the running average, then clears the per-cycle totals.
 */
public class TimeProfiler {
	/*******************************************************************以下为计时数据***************************************************************************************/
	public static long totalStartTime;				//整个过程开始时间
	public static long totalEndTime;				//整个过程结束时间
	public static long singleStartTime;				//单次过程开始时间
	public static long sendStartTime;				//发起发送请求开始时间
	public static long sendEndTime;					//发送完成时间
	public static long encodeStartTime;				//开始编码时间
	public static long encodeEndTime;				//编码完成时间
	public static long decodeStartTime;				//收到回复后解码开始时间
	public static long decodeEndTime;				//收到回复后解码完成时间
	public static long singleEndTime;				//单次过程完成时间
	
	public static long findStartTime;				//从缓冲区取数据起始时间
	public static long findEndTime;					//缓冲区取数据完成时间
	public static long analyseStartTime;			//分析数据起始时间
	public static long analyseEndTime;				//分析数据完成时间
	public static long readStartTime;				//读取数据起始时间
	public static long readEndTime;					//读取数据完成时间
	public static long receiveStartTime;
	public static long receiveEndTime;				/*******************************************************************以上为计时数据***************************************************************************************/
	
	/*********************************************************************计时标记，为false时不记录时间数据，适用于实际应用，默认为false不记录，在需要记录时置为true***********************************************************************************************************************************/
	public static boolean enabled=false;
	/********************************************************************计时标记****************************************************************************************************/
	
	/*******************************************************************统计数据******************************************************************************************/
	public static long findTotalTime = 0;		//从数据缓冲区取数据合计计时   findTotalTime+=findEndTime-findStartTime
	private static long analyseTotalTime=0;	//数据分析合计计时  analyseTotalTime+=analyseEndTime-analyseStartTime
	private static long readTotalTime=0;		//数据读取合计计时  readTotalTime+=readEndTime-readStartTime

	private static long receiveTotalTime=0;	//接收数据合计计时 receiveTotalTime+=receiveEndTime-receiveStartTime
	public static int roundCount=0;			//完整请求结束计数 每次过程结束自增，reset后清零 用于统计多次请求的平均用时 
	/*********************************************************************统计数据****************************************************************************************/
	
	private static String newline="\r\n";
	public static int eventCount=0;
	
	
	/**
	 * 打印总耗时
	 */
	public static void printTotalTime(){
		if(!enabled){
			return;
		}
		StringBuffer buffer=new StringBuffer();
		// finishRound increments roundCount before calling this, so on that path the divisor is at
		// least 1; e.g. 9000 ms over 3 rounds prints 3000.
		buffer.append("总共耗时:").append(totalEndTime-totalStartTime).append(newline).append("平均耗时:").append((totalEndTime-totalStartTime)/roundCount).append(newline);
		System.out.println(buffer.toString());
	}
	/**
	 * 打印单次耗时
	 */
	public static void printSingleTime(){
		if(!enabled){
			return;
		}
		StringBuffer buffer=new StringBuffer();
		// The receive, find, analyse and read lines show accumulated totals, while single, encode,
		// send and decode each show one start-to-end difference.
		buffer.append("单次耗时:").append(singleEndTime-singleStartTime).append(newline)
		.append("编码耗时:").append(encodeEndTime-encodeStartTime).append(newline)
		.append("发送耗时:").append(sendEndTime-sendStartTime).append(newline)
		.append("接收耗时:").append(receiveTotalTime).append(newline)
		.append("解码耗时:").append(decodeEndTime-decodeStartTime).append(newline)
		.append("find耗时:").append(findTotalTime).append(newline)
		.append("analyse耗时:").append(analyseTotalTime).append(newline)
		.append("read耗时:").append(readTotalTime).append(newline);
		System.out.println(buffer.toString());
	}
	/**
	 * 重置所有计时数据，以及计数器 
	 */
	public static void reset(){
		// totalStartTime, totalEndTime and the receive start and end marks are not cleared, so the
		// overall span keeps running across a reset.
		singleStartTime=0;
		sendStartTime=0;
		sendEndTime=0;
		encodeStartTime=0;
		encodeEndTime=0;
		decodeStartTime=0;
		decodeEndTime=0;
		singleEndTime=0;
		findTotalTime=0;
		analyseTotalTime=0;
		analyseEndTime=0;
		analyseStartTime=0;
		findStartTime=0;
		findEndTime=0;
		readStartTime=0;
		readEndTime=0;
		readTotalTime=0;
		receiveTotalTime=0;
		roundCount=0;
	}
	/**
	 * 标记开始单次计时时间
	 */
	public static void markSingleStart(){
		if(!enabled){
			return;
		}
		// elapsedRealtime is monotonic and counts deep sleep, so wall-clock changes do not disturb
		// intervals.
		singleStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记开始发送时间
	 */
	public static void markSendStart(){
		if(!enabled){
			return;
		}
		// SendThread sets this just before it starts writing a frame.
		sendStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记发送结束时间
	 */
	public static void markSendEnd(){
		if(!enabled){
			return;
		}
		// SendThread records this after stopping the track, just before handing over to the
		// decoder.
		sendEndTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记编码耗时的开始时间
	 */
	public static void markEncodeStart(){
		if(!enabled){
			return;
		}
		encodeStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记编码耗时的结束时间
	 */
	public static void markEncodeEnd(){
		if(!enabled){
			return;
		}
		encodeEndTime=SystemClock.elapsedRealtime();
	}
	
	/**
	 * 标记解码耗时开始时间
	 */
	public static void markDecodeStart(){
		if(!enabled){
			return;
		}
		// SendThread marks this at the same moment as the send end.
		decodeStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记解码耗时结束时间
	 */
	public static void markDecodeEnd(){
		if(!enabled){
			return;
		}
		decodeEndTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记单次过程结束 ，同时打印结果并清除全部计时数据准备下一次计时
	 */
	public static void finishRound(){
		if(!enabled){
			return;
		}
		// roundCount counts cycles since the last reset and is the divisor for the average.
		roundCount++;
		singleEndTime=SystemClock.elapsedRealtime();
		// Overwriting totalEndTime makes each printed total run from markTotalStart to this
		// cycle's end.
		totalEndTime = singleEndTime;
		printSingleTime();
		printTotalTime();
		// Only the accumulators are cleared; the single-interval marks are overwritten by the next
		// cycle.
		findTotalTime=0;
		analyseTotalTime=0;
		readTotalTime=0;
		receiveTotalTime=0;
	}
	/**
	 * 标记一次完整算法流程的开始
	 */
	public static void markTotalStart(){
		if(!enabled){
			return;
		}
		totalStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记一次完整算法流程结束计时
	 */
	public static void markTotalEnd(){
		if(!enabled){
			return;
		}
		// finishRound overwrites this with each cycle's end time.
		totalEndTime=SystemClock.elapsedRealtime();
	}
	
	/**
	 * 标记开始从缓冲区取数据的时间
	 */
	public static void markFindStart(){
		if(!enabled){
			return;
		}
		findStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记结束从缓冲区取数据的时间
	 */
	public static void markFindEnd(){
		if(!enabled){
			return;
		}
		findEndTime=SystemClock.elapsedRealtime();
		// Relies on a matching markFindStart; an end with no new start adds the interval since the
		// old start again.
		findTotalTime+=(findEndTime-findStartTime);
	}
	/**
	 * 标记开始分析数据
	 */
	public static void markAnalyseStart(){
		if(!enabled){
			return;
		}
		analyseStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记分析数据完成
	 */
	public static void markAnalyseEnd(){
		if(!enabled){
			return;
		}
		analyseEndTime=SystemClock.elapsedRealtime();
		// Same pairing rule as markFindEnd, with markAnalyseStart.
		analyseTotalTime+=(analyseEndTime-analyseStartTime);
	}
	/**
	 * 标记开始读数据
	 */
	public static void markReadStart(){
		if(!enabled){
			return;
		}
		readStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记读数据结束时间
	 */
	public static void markReadEnd(){
		if(!enabled){
			return;
		}
		readEndTime=SystemClock.elapsedRealtime();
		// Same pairing rule as markFindEnd, with markReadStart.
		readTotalTime+=(readEndTime-readStartTime);
	}
	/**
	 * 标记接收数据耗时的起始时间
	 */
	public static void markReceiveStart(){
		if(!enabled){
			return;
		}
		receiveStartTime=SystemClock.elapsedRealtime();
	}
	/**
	 * 标记接收数据耗时的结束时间
	 */
	public static void markReceiveEnd(){
		if(!enabled){
			return;
		}
		receiveEndTime=SystemClock.elapsedRealtime();
		// Same pairing rule as markFindEnd, with markReceiveStart.
		receiveTotalTime+=(receiveEndTime-receiveStartTime);
	}
	
}
