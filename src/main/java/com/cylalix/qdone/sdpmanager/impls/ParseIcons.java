/*
 * Passes the reader's result straight through: onStartParse, then onParseCompleted with the same
 * object, or onParseFaild when it is null.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParserListener;

/**
 * Icons are already written to the cache by ReadIcon/ReadIconQ, which hand over the list of files
 * written (icons that failed are simply missing from it); only null counts as a failure.
 */
public class ParseIcons implements IDataParser {

	private IDataParserListener listener;
	private int tag;

	public ParseIcons(IDataParserListener l, int tag) {
		this.listener = l;
		this.tag = tag;
	}

	public void parseData(Object obj) {
		listener.onStartParse(tag);
		// An empty list is not null, so a run in which every icon failed still completes.
		if (obj == null) {
			listener.onParseFaild(tag);
		} else {
			listener.onParseCompleted(obj, tag);
		}
	}
}
