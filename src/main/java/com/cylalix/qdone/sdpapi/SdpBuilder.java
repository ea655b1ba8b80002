/*
 * Fluent settings holder for SDPApi: each setter stores one value and returns this so calls can be
 * chained. SDPApi reads the package-private fields directly.
 */
package com.cylalix.qdone.sdpapi;

public class SdpBuilder {
    String CheckVerBaseUrl;
    String BusinessBaseUrl;
    String MerchantID;
    String IconCacheName;
    boolean IsSdcardCache;
    String SP;
    String City;
    String BusinessName;
    boolean IsOffline;
    /**
     * The three %s are filled in order with SP, MerchantID and City by String.format in SDPApi; an
     * unset value is formatted as the text null.
     */
    final String args_str="?os=Android&sp=%s&mer_id=%s&city=%s";
    
    public SdpBuilder setCheckVerBaseUrl(String BaseUrl){
	this.CheckVerBaseUrl = BaseUrl;
	return this;
    }
    public SdpBuilder setBusinessBaseUrl(String BaseUrl){
	this.BusinessBaseUrl=BaseUrl;
	return this;
    }
    public SdpBuilder setMerchantID(String merchantID){
	this.MerchantID=merchantID;
	return this;
    }
    public SdpBuilder setIsSdcardCache(boolean isSdcardCache){
	this.IsSdcardCache=isSdcardCache;
	return this;
    }
    public SdpBuilder setIconCacheName(String iconCacheName){
	this.IconCacheName=iconCacheName;
	return this;
    }
    public SdpBuilder setSP(String sp_code){
	this.SP=sp_code;
	return this;
    }
    public SdpBuilder setCity(String cityCode){
	this.City=cityCode;
	return this;
    }
    public SdpBuilder setBusinessName(String businessName){
	this.BusinessName=businessName;
	return this;
    }
    public SdpBuilder setIsOffline(boolean isOffline){
	this.IsOffline=isOffline;
	return this;
    }
}
