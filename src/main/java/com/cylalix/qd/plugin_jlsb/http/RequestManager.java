/*
 * Wraps a shared ResourceLoader so screens can issue POST or GET requests and receive results
 * through OnRequestListener. Each call first invokes onStart on the caller's thread. It then
 * starts the load with an adapter that turns the loader's byte callbacks into listener calls:
 * MyLoadListener parses the body into JSON for onRequested, while LSLoadListener hands back the
 * raw text to onStrRequested. Empty bodies and load errors become STATUS_ERR with code 900001 or
 * 900002. The code comes either as a JSONObject under ACTION_RETURN_CODE or as the bare string.
 * The requestId from each loader callback is forwarded unchanged, so one listener can tell several
 * requests apart.
 */
package com.cylalix.qd.plugin_jlsb.http;

import android.content.Context;
import android.text.TextUtils;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.net.OnLoadListener;
import com.cylalix.qd.net.ResourceLoader;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    private static final String TAG = "RequestManager";
    private static RequestManager INSTANCE = null;
    public static final int LOAD_DEFAULT = -1;
    
    public static final int LOAD_NORMAL = 0;
    public static final int LOAD_CACHE_FIRST = 1;
    public static final int LOAD_NO_CACHE = 2;
    
    private ResourceLoader resourceLoader;
    
    private RequestManager(Context ctx) {
        resourceLoader = ResourceLoader.getInstance(ctx);
    }
    
    /**
     * Synchronized so that concurrent first calls build only one instance; the ResourceLoader is
     * obtained from the first caller's Context, and later contexts are ignored.
     */
    public static synchronized RequestManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new RequestManager(context);
        }
        return INSTANCE;
    }
    
    /**
     * onStart runs before the load starts, so the listener sees it even if the loader fails at
     * once. A null params sends no body; otherwise getBytes() encodes the string with the platform
     * default charset. The timeout is fixed at 30000.
     */
    public LoadControler post(String url, String params, int loadType, OnRequestListener li, int requestId) {
        Log.d(TAG, "Making Request...\nurl:" + url + "\nparams:" + params);
        li.onStart();
        LoadControler lc = resourceLoader.startLoadingResource(url, "POST", null, null, params == null ? null : params.getBytes(), 
                loadType, new MyLoadListener(li), 30000, requestId);
        return lc;
    }
    
    /**
     * Same as the five-argument post, but the caller chooses the timeout instead of the fixed
     * 30000.
     */
    public LoadControler post(String url, String params, int loadType, OnRequestListener li, int requestId, int timeout) {
        Log.d(TAG, "Making Request...\nurl:" + url + "\nparams:" + params);
        li.onStart();
        LoadControler lc = resourceLoader.startLoadingResource(url, "POST", null, null, params == null ? null : params.getBytes(), 
                loadType, new MyLoadListener(li), timeout, requestId);
        return lc;
    }
    
    /**
     * Uses LSLoadListener, so the result arrives as raw text through onStrRequested rather than as
     * parsed JSON, with a longer fixed timeout of 160000.
     */
    public LoadControler postLS(String url, String params, int loadType, OnRequestListener li, int requestId) {
        Log.d(TAG, "Making Request...\nurl:" + url + "\nparams:" + params);
        li.onStart();
        LoadControler lc = resourceLoader.startLoadingResource(url, "POST", null, null, params == null ? null : params.getBytes(), 
                loadType, new LSLoadListener(li), 160000, requestId);
        return lc;
    }
    
    /**
     * Raw-text variant of post, with a timeout chosen by the caller.
     */
    public LoadControler postLSTimeOut(String url, String params, int loadType, OnRequestListener li, int requestId, int timeout) {
        Log.d(TAG, "Making Request...\nurl:" + url + "\nparams:" + params);
        li.onStart();
        LoadControler lc = resourceLoader.startLoadingResource(url, "POST", null, null, params == null ? null : params.getBytes(), 
                loadType, new LSLoadListener(li), timeout, requestId);
        return lc;
    }
    
    /**
     * GET uses the loader's shorter overload with no body and no explicit timeout, and unlike the
     * post methods it logs nothing.
     */
    public LoadControler get(String url, int loadType, OnRequestListener li, int requestId) {
        li.onStart();
        return resourceLoader.startLoadingResource(url, loadType, new MyLoadListener(li), requestId);
    }
    
    
    /**
     * Adapter for JSON callers that turns each loader callback into one onRequested call on the
     * wrapped listener.
     */
    private class MyLoadListener implements OnLoadListener {
        
        private OnRequestListener li;
        
        public MyLoadListener(OnRequestListener li) {
            this.li = li;
        }
        
        @Override
        public void data(byte[] buf, int len, String url, int id, int requestId) {
            // The whole buf is decoded and len is ignored.
            String str = CommonUtils.byteToString(buf);
            if (!TextUtils.isEmpty(str)) {
                Log.d(TAG, "------Response------\n" + str);
                // A non-empty body is reported as STATUS_OK even when it is not valid JSON; the
                // listener gets whatever stringToJSONObject returns for it.
                li.onRequested(OnRequestListener.STATUS_OK, CommonUtils.stringToJSONObject(str), requestId);
            } else {
                // A null or empty decode becomes STATUS_ERR with getError(0), that is
                // {"ACTION_RETURN_CODE":"900001"}.
                li.onRequested(OnRequestListener.STATUS_ERR, getError(0), requestId);
            }
        }
        
        @Override
        public void error(int id, String msg, String url, int loadId, int requestId) {
            // Loader errors drop id and msg and always report getError(1), code 900002.
            li.onRequested(OnRequestListener.STATUS_ERR, getError(1), requestId);
        }
        
    }
    
    /**
     * Raw-text adapter that makes the same decisions as MyLoadListener, but error codes go out as
     * bare strings: a STATUS_ERR info of "900001" or "900002" matches the ACTION_RETURN_CODE
     * values from getError.
     */
    private class LSLoadListener implements OnLoadListener {
        
        private OnRequestListener li;
        
        public LSLoadListener(OnRequestListener li) {
            this.li = li;
        }
        
        @Override
        public void data(byte[] buf, int len, String url, int id, int requestId) {
            String str = CommonUtils.byteToString(buf);
            if (!TextUtils.isEmpty(str)) {
                Log.d(TAG, "------Response------\n" +str);
                li.onStrRequested(OnRequestListener.STATUS_OK, str, requestId);
            } else {
                li.onStrRequested(OnRequestListener.STATUS_ERR, "900001", requestId);
            }
        }
        
        @Override
        public void error(int id, String msg, String url, int loadId, int requestId) {
            li.onStrRequested(OnRequestListener.STATUS_ERR, "900002", requestId);
        }     
    }

    /**
     * 生成错误的JSONObject对象
     * @param type 0空值，1网络连接出错
     * @return
     */
    public JSONObject getError(int type) {
        JSONObject jobj = new JSONObject();
        try {
            // Only 0 maps to 900001; 1 and every other value fall through to 900002, so
            // getError(5) also yields 900002.
            if (type == 0) {
                jobj.put("ACTION_RETURN_CODE", "900001");
            } else {
                jobj.put("ACTION_RETURN_CODE", "900002");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "------Response------\n" + jobj);
        return jobj;
    }
}
