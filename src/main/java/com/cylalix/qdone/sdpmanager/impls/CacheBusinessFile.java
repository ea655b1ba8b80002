/*
 * Serializes the given UpayBusinessData into the app's private file named city followed by
 * business name each time ReadBusiness runs, on the calling thread. The constructor only stores
 * its inputs.
 */
package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qd.upay.business.UpayBusinessData;
import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the UpayBusinessData with Java serialization to the private file city + name, which
 * FileTools.readObject reads back.
 */
public class CacheBusinessFile implements IReadBusiness{

	private Context m_context = null;
	private String city = null;
	private String business_name = null;
	private UpayBusinessData upay_data;
	
	public CacheBusinessFile(Context mContext, String cityCode, String businessName, UpayBusinessData data)
	{
		m_context = mContext;
		city = cityCode;
		business_name = businessName;
		upay_data = data;
	}
	
	//写入缓存对象
	public void ReadBusiness() {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any earlier file: city "0100" and name "biz" write "0100biz".
			// This key must match what ReadBusinessFromLocal reads.
			fos = m_context.openFileOutput(city + business_name, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);
			oos.writeObject(upay_data);
			oos.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Each close sits in its own try, so a failure, or a stream that was never opened,
			// does not stop the other close.
			try {
				oos.close();
			} catch (Exception e) {
			}
			try {
				fos.close();
			} catch (Exception e) {
			}
		}
	}

}
