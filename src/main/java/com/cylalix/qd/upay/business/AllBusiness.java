package com.cylalix.qd.upay.business;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

final public class AllBusiness {
	private static String skinStyle = "0";
	private static List<CategoryItem> allBusiness;

	public static void setSkinStyle(String str_Style) {
		skinStyle = str_Style;
	}

	public static String getSkinStyle() {
		return skinStyle;
	}

	/**
	 * A null list is stored as an empty list, so the next getAllBusiness call still goes back to
	 * the file cache.
	 */
	public static void setAllBusiness(List<CategoryItem> businessList) {
		if (businessList != null) {
			allBusiness = businessList;
		} else {
			allBusiness = new ArrayList<CategoryItem>();
		}
	}

	/**
	 * Reloads from the cached file named CityCode + SdpBuilder_BusinessName whenever the list is
	 * null or empty; if readObject returns null (no file or failed read), the list is empty.
	 */
	public static List<CategoryItem> getAllBusiness(Context mContext,
			String CityCode, String SdpBuilder_BusinessName) {
		if (allBusiness == null || allBusiness.size() == 0) {
			UpayBusinessData data = (UpayBusinessData) FileTools.readObject(
					mContext, CityCode + SdpBuilder_BusinessName);
			if (data == null) {
				return new ArrayList<CategoryItem>();
			}
			skinStyle = data.getSkinStyle();
			allBusiness = data.getCategoryList();
		}
		return allBusiness;
	}
}
