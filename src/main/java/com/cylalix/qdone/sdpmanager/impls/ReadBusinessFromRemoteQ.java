/*
 * Inherits all behavior from ReadVersionQ unchanged; the constructor only forwards context, URL
 * and parser, so changing ReadVersionQ changes this reader too.
 */
package com.cylalix.qdone.sdpmanager.impls;

import android.content.Context;

import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;

/**
 * Issues one POST (no body) to the business list URL through ResourceLoader, as ReadVersionQ does
 * for the version, and hands the body, or null on a load error, to the parser.
 */
public class ReadBusinessFromRemoteQ extends ReadVersionQ {

	public ReadBusinessFromRemoteQ(Context mContext, String url, IDataParser p) {
		super(mContext, url, p);
	}
}
