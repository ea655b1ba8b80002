/*
 * Helpers for app-private cache files: mapping a download URL to a flat cache file name, and
 * reading back a serialized object, with null for any failure.
 */
package com.cylalix.qd.upay.business;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.Serializable;

public class FileTools {
	/**
	 * 根据 下载路径 获取 缓存文件命(如：http://sdp.example/sdp//10000001/3.png)
	 * 10000001_3.png
	 * 
	 * @param url
	 *            下载的全路径(如：http://sdp.example/sdp//10000001/3.png)
	 * @return 缓存文件名
	 */
	public static String getFileName(String url) {
		// A null url, or one without '/', throws inside the try and yields an empty name.
		String strReturn = "";
		try {
			int cIndex = url.lastIndexOf("/");
			String dirPath = url.substring(0, cIndex);
			String fileName = url.substring(cIndex + 1, url.length());
			int n = dirPath.lastIndexOf("/");
			// cIndex equals dirPath's length, so dirPart is the last directory segment, which
			// gives 10000001_3.png for the example URL.
			String dirPart = dirPath.substring(n + 1, cIndex);
			strReturn = dirPart + "_" + fileName;
		} catch (Exception e) {
			strReturn = "";
		}
		return strReturn;
	}
	
	private static boolean isExistDataCache(Context m_context,String cachefile) { 
	boolean exist = false; 
	File data = m_context.getFileStreamPath(cachefile);
	if(data.exists()) 
	exist = true; 
	return exist; 
	}
	//读取缓存对象
	public static Serializable readObject(Context m_context,String file){
        if (!isExistDataCache(m_context,file)) 
            return null; 
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = m_context.openFileInput(file);
            ois = new ObjectInputStream(fis); 
            return (Serializable) ois.readObject();
        }catch (FileNotFoundException e) {
        }catch (Exception e) {
			e.printStackTrace();
			//反序列化失败 - 删除缓存文件
			if(e instanceof InvalidClassException){
				File data = m_context.getFileStreamPath(file);
				data.delete();
			}
        }finally{
        	// Either stream may be null if opening failed, so each close is guarded separately.
        	try {
				ois.close();
			} catch (Exception e) {
			}
        	try {
				fis.close();
			} catch (Exception e) {
			}
        }
        return null;
	}
}
