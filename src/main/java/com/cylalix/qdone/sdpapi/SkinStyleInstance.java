/*
 * Lazily created single holder of a skin style string, which stays null until set. SDPApi reads it
 * when saving business data to cache.
 */
package com.cylalix.qdone.sdpapi;

public class SkinStyleInstance {
	private String SkinStyle=null;
	private static SkinStyleInstance instance=null;
	private SkinStyleInstance(){
	}
	public static SkinStyleInstance getInstance(){
		if(instance==null)
			instance=new SkinStyleInstance();
		return instance;
	}
	public String getSkinStyle(){
		return this.SkinStyle;
	}
	public void setSkinStyle(String skinStyle){
		this.SkinStyle=skinStyle;
	}
}
