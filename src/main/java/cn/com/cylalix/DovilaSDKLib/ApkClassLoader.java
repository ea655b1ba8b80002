/*
 * Loads a named class out of another installed package by taking that package's APK path from the
 * package manager and opening it with a fresh path class loader.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.content.pm.PackageManager;

import dalvik.system.PathClassLoader;

public class ApkClassLoader {
    private PackageManager packageManager = null;

    public ApkClassLoader(PackageManager pm) {
        this.packageManager = pm;
    }

    public Class loadClassFromPackage(String apkPackage, String className)
            throws PackageManager.NameNotFoundException, ClassNotFoundException {
        // Runs the class's static initialization; throws NameNotFoundException when the package is
        // not installed.
        return Class
                .forName(
                        className,
                        true,
                        new PathClassLoader(
                                packageManager.getApplicationInfo(apkPackage, 0).sourceDir,
                                ClassLoader.getSystemClassLoader()));
    }
}
