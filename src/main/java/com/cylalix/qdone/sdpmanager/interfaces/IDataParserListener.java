/*
 * Reports parse start, failure and completion, each tagged with an int.
 */
package com.cylalix.qdone.sdpmanager.interfaces;

public interface IDataParserListener {

	public void onStartParse(int tag);

	public void onParseFaild(int tag);

	public void onParseCompleted(Object obj, int tag);
}
