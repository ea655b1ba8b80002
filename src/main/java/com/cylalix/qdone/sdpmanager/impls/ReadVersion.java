/*
 * Fetches the body of the version URL with HttpURLConnection on a new thread for each ReadBusiness
 * call. Every call ends with exactly one parseData, carrying either the body or null.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of the version URL on a worker thread (used when ResourceLoader is absent); the
 * body goes to the parser as a String, any error as null.
 */
public class ReadVersion implements IReadBusiness{

	private  String request_url = null;
	
	private IDataParser parser;
	
	public ReadVersion(String url, IDataParser p)
	{
		request_url = url;
		parser = p;
	}
	
	public void ReadBusiness() {
		new Thread() {
			public void run() {
				String dataval = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(request_url).openConnection();
					conn.setRequestMethod("GET");
					// Either timeout throws into the catch below, so a stalled server ends as null
					// after about 30 s per phase.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					InputStream in = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[1024];
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
					}
					in.close();
					// The bytes are decoded with the platform default charset.
					dataval = new String(out.toByteArray());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
				// This runs after finally and on the worker thread, not the caller's thread, so
				// any UI work in the parser has to be posted to the main thread.
				parser.parseData(dataval);
			}
		}.start();
	}

}
