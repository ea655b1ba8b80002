/*
 * Bundles a city's skin style with its category list, so both are written and read back as one
 * serialized object by CacheBusinessFile and ReadBusinessFromLocal.
 */
package com.cylalix.qd.upay.business;

import java.io.Serializable;
import java.util.List;

/**
 * What the file cache holds for one city: the skin style and the category list.
 */
public class UpayBusinessData implements Serializable {

	/**
	 * Kept fixed; a changed value makes old cache files throw InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	private String mSkinStyle;

	/**
	 * The list and its items are serialized along with this object, so CategoryItem must stay
	 * Serializable.
	 */
	private List<CategoryItem> mCategoryList;

	public String getSkinStyle() {
		return mSkinStyle;
	}

	public void setSkinStyle(String skinStyle) {
		this.mSkinStyle = skinStyle;
	}

	public List<CategoryItem> getCategoryList() {
		return mCategoryList;
	}

	public void setCategoryList(List<CategoryItem> categoryList) {
		this.mCategoryList = categoryList;
	}
}
