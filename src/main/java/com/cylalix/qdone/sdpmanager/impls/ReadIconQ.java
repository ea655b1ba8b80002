/*
 * Fetches a list of icons in parallel and gives the parser the paths it saved once every request
 * has answered. ReadBusiness sets pending to the URL count and starts one load per URL. Each
 * listener, on data or on error, calls loaded, which counts down and calls parseData when the
 * count reaches zero. All listeners of one run share pending and files.
 */
package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads every icon URL (GET) through ResourceLoader into
 * <sdcard or app files dir>/<cacheDir>/FileTools.getFileName(url). A failed icon is skipped; when
 * every request has answered, the parser gets the list of files written.
 */
public class ReadIconQ implements IReadBusiness{

	private Context m_context = null;
	private String cache_dir = null;
	private List<String> icon_urls;
	private boolean is_sdcard;
	
	private IDataParser parser;
	
	// 尚未返回的请求数；回调都在主线程
	private int pending = 0;
	private List<String> files = new ArrayList<String>();
	
	public ReadIconQ(Context mContext, String cacheDir, List<String> urls, boolean sdcard, IDataParser p)
	{
		m_context = mContext;
		cache_dir = cacheDir;
		icon_urls = urls;
		is_sdcard = sdcard;
		parser = p;
	}
	
	/**
	 * Runs once for every answered request, whether it succeeded or not. With 3 URLs and one
	 * error, pending goes 3, 2, 1, 0 and the parser gets 2 paths.
	 */
	private void loaded() {
		pending--;
		if (pending == 0) {
			parser.parseData(files);
		}
	}
	
	public void ReadBusiness() {
		pending = icon_urls.size();
		// An empty URL list would never produce a callback, so the parser is called at once, on
		// the calling thread, with the empty list.
		if (pending == 0) {
			parser.parseData(files);
			return;
		}
		for (final String iconUrl : icon_urls) {
			OnLoadListener listener = new OnLoadListener() {

				public void data(byte[] data, int length, String url,
						int contentLength, int flags) {
					try {
						File file = ReadIcon.getIconFile(m_context, cache_dir, is_sdcard, iconUrl);
						FileOutputStream out = new FileOutputStream(file);
						out.write(data);
						out.close();
						// Paths are added in the order the answers arrive, which need not match
						// the order of icon_urls.
						files.add(file.getPath());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// This call sits outside the try, so a failed write still counts down and the
					// parser is still reached.
					loaded();
				}

				public void error(int code, String reason, String url, int loadState,
						int flags) {
					loaded();
				}
			};
			ResourceLoader.getInstance(m_context).startLoadingResource(iconUrl, 0, listener, 0);
		}
	}

}
