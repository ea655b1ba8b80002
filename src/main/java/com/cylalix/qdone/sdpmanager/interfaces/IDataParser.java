/*
 * Callback that receives loaded data, or null when loading failed.
 */
package com.cylalix.qdone.sdpmanager.interfaces;

public interface IDataParser {
	
	public void parseData(Object obj);
}
