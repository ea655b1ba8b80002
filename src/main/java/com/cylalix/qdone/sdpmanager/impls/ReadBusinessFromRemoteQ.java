package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

/**
 * Issues one POST (no body) to the business list URL through ResourceLoader and hands the body,
 * or null on a load error, to the parser; the request runs only when ReadBusiness is called.
 */
public class ReadBusinessFromRemoteQ implements IReadBusiness{

	private Context m_context = null;
	private  String request_url = null;
	
	private IDataParser parser;
	
	private OnLoadListener mOnLoadListener = new OnLoadListener() {

		public void data(byte[] data, int length, String url,
				int contentLength, int flags) {

			// Decodes the response bytes with the platform default charset; length and
			// contentLength are not consulted.
			String dataval = new String(data);
			
			parser.parseData(dataval);
		}

		
		public void error(int code, String reason, String url, int loadState,
				int flags) {
			
			// A load error reaches the parser as null, so parsers must treat null as the failure
			// case.
			parser.parseData(null);

		}
	};
	
	public ReadBusinessFromRemoteQ(Context mContext, String url, IDataParser p)
	{
		m_context = mContext;
		request_url = url;
		parser = p;
	}
	 
	
	public void ReadBusiness() {

		ResourceLoader.getInstance(m_context)
		.startLoadingResource(request_url, "POST",
				null, null, null, 0, 0, false, false,
				mOnLoadListener, 0);
	}

}
