/*
 * Extracts the version string and reports it to the listener under the construction tag, always
 * calling onStartParse before the single outcome callback.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParserListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the data version from the answer ({"version":"..", ...}); null (load error) or an answer
 * that is not JSON is a parse failure.
 */
public class ParseVersion implements IDataParser {

	public static final String JSON_VERSION = "version";

	private IDataParserListener listener;
	private int tag;

	public ParseVersion(IDataParserListener l, int tag) {
		this.listener = l;
		this.tag = tag;
	}

	public void parseData(Object obj) {
		listener.onStartParse(tag);
		String version = null;
		if (obj != null) {
			try {
				JSONObject root = new JSONObject((String) obj);
				// optString yields an empty string, not null, for a missing key, so {} completes
				// with "" rather than failing.
				version = root.optString(JSON_VERSION);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null here means only a null input or a JSONException.
		if (version == null) {
			listener.onParseFaild(tag);
		} else {
			listener.onParseCompleted(version, tag);
		}
	}
}
