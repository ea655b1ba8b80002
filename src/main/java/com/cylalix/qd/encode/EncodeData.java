/*
 * Loads the kaixin native library when the class is first used and declares its native signing,
 * encoding and decoding entry points. readResFileData reads the tail of the file named by
 * resFilePath into a byte array, so resFilePath must be set beforehand.
 */
package com.cylalix.qd.encode;

import com.cylalix.qd.plugin_jlsb.common.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * 进行数据加解密
 *
 */

public class EncodeData  {

	public static String pakName;
	//资源包的大小
	public static long filelength;
	public static String resFilePath;

	static
	{
		System.loadLibrary("kaixin");

	}
	
	public native String getstring();

	public static native byte[] getSignData(int version ,long filelenth, long addLength);
	public static native void init(byte[] packData);
	public static native byte[] DecodeData(int version, long filelenth, long addLength, byte[] enData);
	public static native byte[] encodeData(int version, long filelenth, long addLength, byte[] enData);


	public static byte[] readResFileData()
	{
		String pakname = resFilePath;
		Log.e("readResFileData( )", "resFilePath= " + resFilePath);
		int filetotallen = 0;
		// At most the last 51200 bytes are kept. An 80000-byte file skips 28800 bytes and reads
		// 51200, while a 3000-byte file is read whole from offset 0.
		int len = 50*1024;//50kb
		int padlen =0;
		byte []filetotaldata = null;
		try {
			FileInputStream fis = new FileInputStream(new File(pakname));
			DataInputStream dis = new DataInputStream(fis);
			int availablelen = dis.available();
			Log.e("readResFileData( )", "length = " + availablelen);
			if(availablelen > len)
			{
				padlen = availablelen -len;
				filetotallen = len;
			}
			else
			{
				padlen = 0;
				filetotallen = availablelen;
			}
			dis.skip(padlen);
			Log.e("readResFileData( )", "offset = " + padlen);
			Log.e("readResFileData( )", "size = " + filetotallen);
			filetotaldata = new byte[filetotallen];
			try
			{
				dis.read(filetotaldata, 0, filetotallen);
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			Log.e("readResFileData( )", "前几个字节" +
					filetotaldata[0] + filetotaldata[1] +filetotaldata[2] +filetotaldata[3]+filetotaldata[4]+filetotaldata[5]+filetotaldata[6]+filetotaldata[7]+filetotaldata[8]);

			dis.close();
			fis.close();
		} catch (FileNotFoundException fne) {
			Log.e("readResFileData( )", fne.toString());
			fne.printStackTrace();
		} catch (IOException eie) {
			Log.e("readResFileData( )", eie.toString());
			eie.printStackTrace();
		}

		return filetotaldata;
	}
}
