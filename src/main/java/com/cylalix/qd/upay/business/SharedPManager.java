/*
 * Stores the downloaded business-list version for each city in the private preferences file
 * jsonShp. The key is json_version followed by the city code, so each city keeps its own version.
 */
package com.cylalix.qd.upay.business;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPManager {
	    
	    private static SharedPreferences configSharedPreferences = null;
	    
	    private static final String JSONSHP = "jsonShp";
	    
	    private static final String JSON_VERSION = "json_version";
	    

	    private static SharedPreferences jsonSharedPreferences = null;

	    /**
	     * Opened once and then reused; synchronized so that concurrent first calls assign only one
	     * reference.
	     */
	    public synchronized static SharedPreferences getJsonPreferences(Context context) {
	        if (jsonSharedPreferences == null) {
	            jsonSharedPreferences = context.getSharedPreferences(JSONSHP, Context.MODE_PRIVATE);
	        }
	        return jsonSharedPreferences;
	    }
	    
	    public static String getJsonVersion(Context context, String cityCode) {
	        // Returns an empty string when no version is stored, which SDPApi treats as needing an
	        // update.
	        return getJsonPreferences(context).getString(JSON_VERSION + cityCode, "");
	    }

	    public static void setJsonVersion(Context context, String cityCode, String version) {
	        SharedPreferences.Editor editor = getJsonPreferences(context).edit();
	        editor.putString(JSON_VERSION + cityCode, version);        
	        editor.commit();
	    }
}
