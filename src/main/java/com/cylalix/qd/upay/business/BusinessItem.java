/*
 * Carries one business of a category as ParseBusiness reads it from the server JSON, with every
 * field kept as a string, and travels inside UpayBusinessData through the file cache. Fields are
 * filled one by one through the setters, so an item holds whatever optString returned, which is an
 * empty string for a missing key.
 */
package com.cylalix.qd.upay.business;

import java.io.Serializable;

/**
 * One business (service) of a category; the JSON_ keys name the fields of a business object in
 * the JSON.
 */
public class BusinessItem implements Serializable {

	/**
	 * These keys must match the server's field names exactly; a renamed key makes ParseBusiness
	 * store an empty string rather than fail.
	 */
	public static final String JSON_BUSINESSID = "businessid";
	public static final String JSON_BUSINESSNAME = "businessname";
	public static final String JSON_BUSINESSICON = "businessicon";
	public static final String JSON_PACKAGENAME = "packagename";
	public static final String JSON_CLASSNAME = "classname";
	public static final String JSON_VERSION = "version";
	public static final String JSON_DOWNURL = "downurl";

	/**
	 * Kept fixed; the item is cached by Java serialization inside UpayBusinessData.
	 */
	private static final long serialVersionUID = 1L;

	private String mBusinessId;
	private String mName;
	private String mIcon;
	private String mPackageName;
	private String mClassName;
	/**
	 * Version code of the business' app, read as an int by the caller.
	 */
	private String mVersion;
	private String mDownUrl;

	public String getBusinessId() {
		return mBusinessId;
	}

	public void setBusinessId(String businessId) {
		this.mBusinessId = businessId;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		this.mIcon = icon;
	}

	public String getPackageName() {
		return mPackageName;
	}

	public void setPackageName(String packageName) {
		this.mPackageName = packageName;
	}

	public String getClassName() {
		return mClassName;
	}

	public void setClassName(String className) {
		this.mClassName = className;
	}

	public String getVersion() {
		return mVersion;
	}

	/**
	 * Stored exactly as received; no numeric check happens here before the caller's int
	 * conversion.
	 */
	public void setVersion(String version) {
		this.mVersion = version;
	}

	public String getDownUrl() {
		return mDownUrl;
	}

	public void setDownUrl(String downUrl) {
		this.mDownUrl = downUrl;
	}
}
