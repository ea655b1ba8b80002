/*
 * Loads code-to-message pairs from the err_codes.json asset into a static map, then answers
 * lookups by code; getNotice returns null for unknown codes and for every code until init has run.
 */
package com.cylalix.qd.plugin_jlsb.http;

import android.content.Context;

import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class ErrorUtils {

    private static HashMap<String, String> CODES_MAP = new HashMap<String, String>();

    private ErrorUtils() {}
    
    /**
     * Read or parse failures are only printed, so the map can stay empty or be only partly filled.
     */
    public static void init(Context ctx) {
        try {
            String json = CommonUtils.loadAssetsText(ctx, "err_codes.json");
            JSONObject jobj = new JSONObject(json);
            Iterator keys = jobj.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                CODES_MAP.put(key, jobj.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String getNotice(String code) {
        return CODES_MAP.get(code);
    }

}
