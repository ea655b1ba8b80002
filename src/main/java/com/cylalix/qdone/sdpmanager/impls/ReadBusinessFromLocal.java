/*
 * Loads the category list from the serialized cache synchronously on the calling thread and
 * reports it through onParseCompleted with the construction tag. A cache hit also restores the
 * saved skin style into SkinStyleInstance and AllBusiness before the listener runs.
 */
package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.upay.business.AllBusiness;
import com.cylalix.qd.upay.business.FileTools;
import com.cylalix.qd.upay.business.UpayBusinessData;
import com.cylalix.qdone.sdpapi.SkinStyleInstance;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParserListener;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

/**
 * Reads the cached UpayBusinessData (file city + name, see CacheBusinessFile) and hands its
 * category list to the listener; no cache gives null.
 */
public class ReadBusinessFromLocal implements IReadBusiness{

	private Context m_context = null;
	private String city = null;
	private String business_name = null;
	private IDataParserListener listener;
	private int tag;
	
	public ReadBusinessFromLocal(Context mContext, String cityCode, String businessName,
			IDataParserListener l, int tag)
	{
		m_context = mContext;
		city = cityCode;
		business_name = businessName;
		listener = l;
		this.tag = tag;
	}
	
	public void ReadBusiness() {
		// The file name, city followed by business name, must match the one CacheBusinessFile
		// wrote.
		UpayBusinessData data = (UpayBusinessData) FileTools.readObject(m_context, city + business_name);
		if (data != null) {
			// 缓存的皮肤风格，SDPApi 再次缓存列表时从 SkinStyleInstance 取
			SkinStyleInstance.getInstance().setSkinStyle(data.getSkinStyle());
			AllBusiness.setSkinStyle(data.getSkinStyle());
		}
		// A missing cache still goes to onParseCompleted, with null, and never to onParseFaild, so
		// the listener must handle a null list.
		listener.onParseCompleted(data == null ? null : data.getCategoryList(), tag);
	}

}
