/*
 * Turns the business list answer into CategoryItem objects, each with its BusinessItem list, and
 * reports the outcome to the listener under the tag given at construction. The listener always
 * gets onStartParse first, then exactly one of onParseFaild or onParseCompleted. Global skin style
 * state is written only after every channel has parsed, so a failed parse leaves the previous
 * style in place.
 */
package com.cylalix.qdone.sdpmanager.impls;

import com.cylalix.qd.upay.business.AllBusiness;
import com.cylalix.qd.upay.business.BusinessItem;
import com.cylalix.qd.upay.business.CategoryItem;
import com.cylalix.qdone.sdpapi.SkinStyleInstance;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParser;
import com.cylalix.qdone.sdpmanager.interfaces.IDataParserListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the category list from the answer
 * ({"skinstyle":..,"channels":[{channelid, .., "businesses":[{businessid, ..}]}]}); every
 * category gets a business list (empty when the key is absent). The skin style is kept in
 * SkinStyleInstance, from where SDPApi caches it. null (load error) or bad JSON is a failure.
 */
public class ParseBusiness implements IDataParser {

	public static final String JSON_SKINSTYLE = "skinstyle";
	public static final String JSON_CHANNELS = "channels";

	private IDataParserListener listener;
	private int tag;

	public ParseBusiness(IDataParserListener l, int tag) {
		this.listener = l;
		this.tag = tag;
	}

	public void parseData(Object obj) {
		listener.onStartParse(tag);
		List<CategoryItem> list = null;
		if (obj != null) {
			try {
				JSONObject root = new JSONObject((String) obj);
				String skinStyle = root.optString(JSON_SKINSTYLE);
				// getJSONArray throws when channels is missing or is not an array, which sends the
				// whole answer to the failure path; an empty array gives an empty list and counts
				// as success.
				JSONArray channels = root.getJSONArray(JSON_CHANNELS);
				List<CategoryItem> categoryList = new ArrayList<CategoryItem>();
				for (int i = 0; i < channels.length(); i++) {
					JSONObject channel = channels.getJSONObject(i);
					CategoryItem item = new CategoryItem();
					// Channel fields use opt getters, so a missing id becomes 0 and missing text
					// becomes an empty string rather than an error.
					item.setCategoryId(channel.optInt(CategoryItem.JSON_CHANNELID));
					item.setName(channel.optString(CategoryItem.JSON_CHANNELNAME));
					item.setInfo(channel.optString(CategoryItem.JSON_INFO));
					item.setIcon(channel.optString(CategoryItem.JSON_CHANNELICON));
					item.setFocusIcon(channel.optString(CategoryItem.JSON_CHANNELFOCUSICON));

					List<BusinessItem> businessList = new ArrayList<BusinessItem>();
					// optJSONArray returns null for an absent key; the empty list created above is
					// kept in that case, so callers never see a null business list.
					JSONArray businesses = channel.optJSONArray(CategoryItem.JSON_BUSINESSES);
					if (businesses != null) {
						for (int j = 0; j < businesses.length(); j++) {
							// getJSONObject throws if an entry is not an object, which fails the
							// entire parse, not just this channel.
							JSONObject business = businesses.getJSONObject(j);
							BusinessItem bi = new BusinessItem();
							bi.setBusinessId(business.optString(BusinessItem.JSON_BUSINESSID));
							bi.setName(business.optString(BusinessItem.JSON_BUSINESSNAME));
							bi.setIcon(business.optString(BusinessItem.JSON_BUSINESSICON));
							bi.setPackageName(business.optString(BusinessItem.JSON_PACKAGENAME));
							bi.setClassName(business.optString(BusinessItem.JSON_CLASSNAME));
							bi.setVersion(business.optString(BusinessItem.JSON_VERSION));
							bi.setDownUrl(business.optString(BusinessItem.JSON_DOWNURL));
							businessList.add(bi);
						}
					}
					item.setBusinessList(businessList);
					categoryList.add(item);
				}
				// Both the SkinStyleInstance singleton and AllBusiness get the style; this line is
				// reached only when the loop finished without an exception.
				SkinStyleInstance.getInstance().setSkinStyle(skinStyle);
				AllBusiness.setSkinStyle(skinStyle);
				list = categoryList;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// list stays null only for a null input or a JSONException.
		if (list == null) {
			listener.onParseFaild(tag);
		} else {
			listener.onParseCompleted(list, tag);
		}
	}
}
