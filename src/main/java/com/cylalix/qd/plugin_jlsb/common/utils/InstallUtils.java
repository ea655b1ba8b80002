/*
 * Asks the PackageManager whether a package is installed and whether its installed version code is
 * below a given one.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

public class InstallUtils {

    /**
     * 判断apk是否已经安装..
     * 
     */
    public static boolean isApkInstalled(Context context, String pkgName) {
        boolean installed;
        try {
            // getPackageInfo throws NameNotFoundException for an unknown package, which is the
            // not-installed signal.
            context.getPackageManager().getPackageInfo(pkgName, 0);
            installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }

    /**
     * 判断本地的app是否需要更新...
     */
    public static boolean isApkUpdatable(Context context, String pkgName, int upgradeVersion) {
        // An empty name returns false before context is checked, so a null context is rejected
        // only for a non-empty name.
        if (TextUtils.isEmpty(pkgName)) {
            return false;
        }
        if (context == null) { throw new IllegalArgumentException(
            "context may not be null.");
        }
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(pkgName, 0);
            // True only when the package is installed and its versionCode is below upgradeVersion.
            if (packageInfo.versionCode < upgradeVersion) { return true; }
        }
        catch (PackageManager.NameNotFoundException e) {
            // 未安装, 不需要更新
        }
        return false;
    }

}
