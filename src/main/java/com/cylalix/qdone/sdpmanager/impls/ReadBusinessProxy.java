/*
 * Delegates each ReadBusiness call to the reader given at construction, adding no threading,
 * caching or error handling of its own.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qdone.sdpmanager.interfaces.IReadBusiness;

/**
 * Runs the reader it wraps; each reader decides itself whether its work goes to a worker thread
 * (plain HTTP) or to ResourceLoader.
 */
public class ReadBusinessProxy implements IReadBusiness{

	private IReadBusiness reader;
	
	public ReadBusinessProxy(IReadBusiness r)
	{
		reader = r;
	}
	
	public void ReadBusiness() {
		reader.ReadBusiness();
	}

}
