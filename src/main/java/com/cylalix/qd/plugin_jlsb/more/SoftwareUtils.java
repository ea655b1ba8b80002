/*
 * Places downloaded app packages in a qdcache folder on external storage and opens the system
 * installer on them. getApkFilePath is the only place the path is built, so download and install
 * must use the same file name. Version and storage checks are forwarded to InstallUtils and
 * AppUtils.
 */
package com.cylalix.qd.plugin_jlsb.more;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.InstallUtils;

import java.io.File;

/**
 * 业务应用的下载与安装
 */
public class SoftwareUtils {

	/** 下载目录（外部存储下） */
	private static final String DOWNLOAD_DIR = "qdcache";

	private SoftwareUtils() {
	}

	/**
	 * 下载的安装包保存路径，目录不存在时创建
	 */
	public static String getApkFilePath(String fileName) {
		File dir = new File(Environment.getExternalStorageDirectory(), DOWNLOAD_DIR);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, fileName).getAbsolutePath();
	}

	public static boolean hasSDCard(Context context) {
		return AppUtils.hasSDCard(context);
	}

	/**
	 * 已安装的应用版本低于ver时返回true
	 */
	public static boolean hasNewVersion(Context context, String pkg, int ver) {
		return InstallUtils.isApkUpdatable(context, pkg, ver);
	}

	/**
	 * 打开系统安装界面安装下载的安装包
	 */
	public static void startInstall(Context context, String fileName) {
		File file = new File(getApkFilePath(fileName));
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// NEW_TASK lets this call start the installer from a non-Activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
