/*
 * Reads 16-bit PCM samples from either a recorder obtained through AudioUtils or a file, chosen by
 * a static source type. The source type, file path and file stream are static and shared by every
 * instance, while each instance lazily opens its own recorder and starts it on first read. Callers
 * set the type, and the file path for file mode, before calling read.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.media.AudioRecord;

import java.io.FileInputStream;
import java.io.IOException;

public class AudioInputSource {
	public static final int MIC_SOURCE=0;
	public static final int FILE_SOURCE=1;
	private static String logTag="DataInput";
	private static String filePath=null;
	private static FileInputStream fileStream=null;
	private static int sourceType=MIC_SOURCE;
	private AudioSource audioSource=null;
	private byte[] readBuffer=new byte[4096];
	public AudioInputSource() {
		
	}
	public static void setSourceType(int type){
		sourceType=type;
	}
	/**
	 * Closes any earlier stream before opening the new one; on failure the stream becomes null and
	 * later file reads return 0.
	 */
	public static void setFilePath(String path){
		filePath=path;
		try{
			if(fileStream!=null){
				fileStream.close();
			}
			fileStream=new FileInputStream(filePath);
		}catch(Exception e){
			DebugLog.debug(logTag, "创建fileinput失败");
			e.printStackTrace();
			fileStream=null;
		}
	}
	public static int getSourceType(){
		return sourceType;
	}
	/**
	 * Opens the recorder if needed and starts it when stopped; false makes read return 0 samples.
	 */
	private boolean ensureAudioSource(){
		if(audioSource==null){
			if(!isAvailable()){
				DebugLog.error(logTag, "audioRecord is null!");
				return false;
			}
			
		}
		if(audioSource.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED){
			try {
				audioSource.start();
			} catch (Exception e) {
				e.printStackTrace();
				return false;
				
			}
		}
		return true;
	}
	public int read(short[] audioData,int offset,int sizeInShorts){
		int result=0;
		if(sourceType==MIC_SOURCE){
			if(!ensureAudioSource()){
				return result;
			}
			result=audioSource.read(audioData, offset, sizeInShorts);
		}else if(sourceType==FILE_SOURCE){
			try {
				int readSize=0;
				if(fileStream!=null){
					// The byte count is also capped at the 4096-byte buffer, so one file read
					// yields at most 2048 samples.
					int size=audioData.length;
					if(sizeInShorts*2>audioData.length){
						size=audioData.length;
					}else{
						size=sizeInShorts*2;
					}
					if(size>readBuffer.length){
						size=readBuffer.length;
					}
					readSize=fileStream.read(readBuffer, 0, size);
					if(readSize!=-1){
						int ptr=offset;
						// Bytes come in little-endian pairs and an odd trailing byte is dropped,
						// e.g. readSize 7 writes 3 samples and returns 3.
						for(int i=0;i<readSize/2;i++){
							audioData[ptr++]=AudioUtil.bytesToShort(readBuffer[2*i], readBuffer[2*i+1]);
						}
						return ptr-offset;
					}else{
						return 0;
					}
					
				}else{
					DebugLog.debug(logTag, "fis is null!");
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return result;
	}
	public AudioSource getAudioSource() {
		return audioSource;
	}
	public void openAudioSource() {
		audioSource=AudioUtils.getRecordAccess();
	}
	public void refresh() {
		audioSource=AudioUtils.getRecordAccess();
	}
	public boolean isAvailable(){
		if(audioSource==null){
			openAudioSource();
		}
		return audioSource!=null;
	}
}
