/*
 * Shrinks an image file in place. compressImage reads only its bounds, decodes it with a
 * power-of-two sample size, scales the result so the long side is at most MAX_SIDE, and overwrites
 * the same path with a JPEG at QUALITY. It returns false and leaves the file untouched when the
 * path is null or missing, or the image can't be decoded.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 图片压缩
 */
public class CompressUtil {

	/** 压缩后长边不超过的像素数 */
	private static final int MAX_SIDE = 1280;
	/** JPEG质量 */
	private static final int QUALITY = 70;

	private CompressUtil() {
	}

	/**
	 * 按长边缩小并以JPEG重新保存到原文件；文件不存在或无法解码时不做处理
	 * 
	 * @return 是否已压缩
	 */
	public static boolean compressImage(String path) {
		if (path == null || !new File(path).exists()) {
			return false;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return false;
		}
		int side = Math.max(opts.outWidth, opts.outHeight);
		int sample = 1;
		// Keeps the decoded long side at or above MAX_SIDE. For 4000x3000, 4000/2=2000 passes and
		// 4000/4=1000 stops, so sample is 2 and decoding gives about 2000x1500, which the exact
		// scaling below brings to 1280x960.
		while (side / (sample * 2) >= MAX_SIDE) {
			sample *= 2;
		}
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(path, opts);
		if (bitmap == null) {
			return false;
		}
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int longSide = Math.max(w, h);
		if (longSide > MAX_SIDE) {
			float scale = (float) MAX_SIDE / longSide;
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale),
					Math.round(h * scale), true);
			// createScaledBitmap can return the same object, so the old bitmap is recycled only
			// when a new one replaced it.
			if (scaled != bitmap) {
				bitmap.recycle();
				bitmap = scaled;
			}
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, fos);
			fos.flush();
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			bitmap.recycle();
		}
	}
}
