/*
 * Starts the app. If the qd.server system property is set, each AppData service URL has its scheme
 * and host replaced by that value. Then the image loader, the common utilities and the trade codes
 * are initialized, and a headset-plug receiver is registered. Plug events pass through
 * AppUtils.onDeviceChanged, which records the state and notifies the current listener.
 */
package com.cylalix.qd.plugin_jlsb;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用对象：全局配置、界面列表与耳机口读卡器的插拔状态。
 */
public class AppConfig extends Application {

    /** 业务服务器请求是否加密 */
    public static boolean ENCR = false;
    /** 认证服务器请求是否加密 */
    public static boolean CERT_ENCR = false;
    /** 商户资料完善进度：90 完成，91~93 待填写，94 审核中，95~97 审核未通过，98 通过 */
    public static int infoCompleteStep = 0;

    public static List<Activity> activityList = new ArrayList<Activity>();
    public static List<Activity> qeuipmentList = new ArrayList<Activity>();
    public static List<Activity> practiceList = new ArrayList<Activity>();

    /** 新大陆设备工作密钥是否已下载 */
    private boolean keyForSign = false;

    /** 设置项：服务器地址（如 http://127.0.0.1:8080），设了就把各服务地址指向它 */
    public static final String SERVER_SETTING = "qd.server";

    @Override
    public void onCreate() {
        super.onCreate();
        String server = System.getProperty(SERVER_SETTING);
        // Without the property, every AppData URL keeps its built-in host.
        if (server != null) {
            pointServersAt(server);
        }
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        CommonUtils.initUtils(this);
        AppData.initTradeCode(this);
        registerReceiver(new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // The plug intent's state extra is 1 when plugged; a missing extra defaults to 0
                // and counts as unplugged.
                AppUtils.onDeviceChanged(intent.getIntExtra("state", 0) == 1);
            }
        }, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private static void pointServersAt(String server) {
        AppData.UPayURL = AppData.UPayURL.replaceFirst(HOST, server);
        AppData.AppVersionUrl = AppData.AppVersionUrl.replaceFirst(HOST, server);
        AppData.appURL = AppData.appURL.replaceFirst(HOST, server);
        AppData.appSignUrl = AppData.appSignUrl.replaceFirst(HOST, server);
        AppData.appUndoUrl = AppData.appUndoUrl.replaceFirst(HOST, server);
        AppData.MPIURL = AppData.MPIURL.replaceFirst(HOST, server);
        AppData.BusinessURL = AppData.BusinessURL.replaceFirst(HOST, server);
        AppData.sdpUrl = AppData.sdpUrl.replaceFirst(HOST, server);
        AppData.sdpOnLine = AppData.sdpOnLine.replaceFirst(HOST, server);
        AppData.CERTIF_URL = AppData.CERTIF_URL.replaceFirst(HOST, server);
        AppData.CERTIF_UP_SING_URL = AppData.CERTIF_UP_SING_URL.replaceFirst(HOST, server);
    }

    /**
     * Matches the scheme and authority up to the first slash after them, anchored at the start so
     * only the prefix is replaced.
     */
    private static final String HOST = "^https?://[^/]+";

    public String getAppId() {
        return AppData.APP_ID;
    }

    public boolean isKeyForSign() {
        return keyForSign;
    }

    public void setKeyForSign(boolean keyForSign) {
        this.keyForSign = keyForSign;
    }
}
