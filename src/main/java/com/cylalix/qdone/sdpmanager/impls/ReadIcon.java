/*
 * Downloads icons one after another on a new thread per ReadBusiness call, saving each under a
 * name derived from its URL. It then hands the collected file paths to the parser on that same
 * thread. getIconFile is static and package-visible, so the location rule can be computed without
 * a ReadIcon instance.
 */
package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;
import android.os.Environment;

import com.cylalix.qd.upay.business.FileTools;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads every icon URL with a plain HTTP GET on a worker thread (used when ResourceLoader is
 * absent) into <sdcard or app files dir>/<cacheDir>/FileTools.getFileName(url). A failed icon is
 * skipped; afterwards the parser gets the list of files written.
 */
public class ReadIcon implements IReadBusiness{

	private Context m_context = null;
	private String cache_dir = null;
	private List<String> icon_urls;
	private boolean is_sdcard;
	
	private IDataParser parser;
	
	public ReadIcon(Context mContext, String cacheDir, List<String> urls, boolean sdcard, IDataParser p)
	{
		m_context = mContext;
		cache_dir = cacheDir;
		icon_urls = urls;
		is_sdcard = sdcard;
		parser = p;
	}
	
	/**
	 * 图标缓存文件：<sdcard 或 应用 files 目录>/cacheDir/FileTools.getFileName(url)
	 */
	static File getIconFile(Context context, String cacheDir, boolean sdcard, String url) {
		// The root depends on the sdcard flag, and the folder is created on first use. Two URLs
		// with the same getFileName result share one file.
		File root = sdcard ? Environment.getExternalStorageDirectory() : context.getFilesDir();
		File dir = new File(root, cacheDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, FileTools.getFileName(url));
	}
	
	public void ReadBusiness() {
		new Thread() {
			public void run() {
				List<String> files = new ArrayList<String>();
				for (String url : icon_urls) {
					HttpURLConnection conn = null;
					try {
						File file = getIconFile(m_context, cache_dir, is_sdcard, url);
						conn = (HttpURLConnection) new URL(url).openConnection();
						conn.setRequestMethod("GET");
						// Each icon gets up to 30 s to connect and 30 s per read, so one slow host
						// delays the rest of the sequential loop.
						conn.setConnectTimeout(30000);
						conn.setReadTimeout(30000);
						InputStream in = conn.getInputStream();
						FileOutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[1024];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
						out.close();
						in.close();
						// The path is recorded only after the whole body has been copied; an
						// exception mid-copy leaves that icon out of the list.
						files.add(file.getPath());
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (conn != null) {
							conn.disconnect();
						}
					}
				}
				// Always called on the worker thread, even with an empty list, so the parser and
				// its listener must not touch views directly.
				parser.parseData(files);
			}
		}.start();
	}

}
