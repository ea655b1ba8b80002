package cn.com.cylalix.DovilaSDKLib;

public class R {

	   public static final String BUILD_VERSION = "V3.1Build490";

}
