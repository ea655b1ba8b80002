/*
 * Adds nothing to ReadVersion; only the URL passed in differs, so changes to ReadVersion apply
 * here too.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;

/**
 * Plain HTTP GET of the business list URL on a worker thread (used when ResourceLoader is
 * absent), as ReadVersion does for the version.
 */
public class ReadBusinessFromRemote extends ReadVersion {

	public ReadBusinessFromRemote(String url, IDataParser p) {
		super(url, p);
	}
}
