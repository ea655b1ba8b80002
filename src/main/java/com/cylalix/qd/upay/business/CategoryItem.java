/*
 * Serializable model of one category: an integer id, name, info text, icon and focus-icon strings,
 * and the BusinessItem entries under it. Instances are saved inside UpayBusinessData and read back
 * by FileTools.readObject, so changing the fields affects files that are already cached.
 */
package com.cylalix.qd.upay.business;

import java.io.Serializable;
import java.util.List;

public class CategoryItem implements Serializable {

	public static final String JSON_CHANNELID = "channelid";
	public static final String JSON_CHANNELNAME = "channelname";
	public static final String JSON_INFO = "info";
	public static final String JSON_CHANNELICON = "channelicon";
	public static final String JSON_CHANNELFOCUSICON = "channelFocusicon";

	public static final String JSON_BUSINESSES = "businesses";

	private int mCategoryId;

	private String mName;
	private String mInfo;
	private String mIcon;
	private String mFocusIcon;

	/**
	 * SDPApi.ReadIcons walks this list for every category without a null check, so any category
	 * passed there needs a non-null list.
	 */
	private List<BusinessItem> mBusinessList;

	/**
	 * @return the focusIcon
	 */
	public String getFocusIcon() {
		return mFocusIcon;
	}

	/**
	 * @param focusIcon
	 *            the focusIcon to set
	 */
	public void setFocusIcon(String focusIcon) {
		this.mFocusIcon = focusIcon;
	}

	/**
	 * Fixed at 1L; if a cached object no longer matches this class, readObject gets
	 * InvalidClassException and deletes the cache file.
	 */
	private static final long serialVersionUID = 1L;

	public void setCategoryId(int id) {
		mCategoryId = id;
	}

	public int getCategoryId() {
		return mCategoryId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public void setInfo(String info) {
		this.mInfo = info;
	}

	public String getInfo() {
		return this.mInfo;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setBusinessList(List<BusinessItem> businesslist) {
		this.mBusinessList = businesslist;
	}

	public List<BusinessItem> getBusinessList() {
		return this.mBusinessList;
	}
}
