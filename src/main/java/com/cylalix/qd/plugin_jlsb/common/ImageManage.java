/*
 * Singleton that decodes a full-size Bitmap from an absolute file path and returns null instead of
 * throwing when the input is bad.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * 读取本地缓存的图片
 */
public class ImageManage {

	private static ImageManage instance;

	private Context context;

	private ImageManage(Context context) {
		// Keeps the application context so the singleton does not hold on to an Activity.
		this.context = context.getApplicationContext();
	}

	public static synchronized ImageManage getInstance(Context context) {
		if (instance == null) {
			instance = new ImageManage(context);
		}
		return instance;
	}

	/**
	 * 按绝对路径读取图片，文件不存在或无法解码时返回null
	 */
	public Bitmap readFileBitMap(String absPath) {
		if (absPath == null) {
			return null;
		}
		File file = new File(absPath);
		if (!file.isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath());
	}
}
