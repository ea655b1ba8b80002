/*
 * Reaches an external file tool class purely by reflection, so the SDK can run without it. The
 * class comes either from installFileUtils, which loads it from a separately installed package, or
 * from registerFileUtils, which takes it directly; both set the shared static class and state.
 * Every other method does nothing or returns null until one of them has succeeded, and prints
 * reflection failures instead of throwing them.
 */
package cn.com.cylalix.DovilaSDKLib;

import android.content.pm.PackageManager;

import java.lang.reflect.InvocationTargetException;

public class FileUtilsBridge {
    public static final int STATE_NOT_INSTALLED = -1;
    public static final int STATE_INSTALLED = 1;
    private static ApkClassLoader loader = null;
    public static Class fileUtilsClass = null;
    public static int state = STATE_NOT_INSTALLED;

    private static synchronized Object getFileUtilsInstance()
            throws IllegalAccessException, NoSuchMethodException,
            InvocationTargetException {
        // Calls the class's static no-argument getInstance; callers must make sure fileUtilsClass
        // is set, as appendAudioData does first.
        return fileUtilsClass.getDeclaredMethod("getInstance").invoke(
                fileUtilsClass);
    }

    public static synchronized Object createFileUtilsInstance(int type,
                                                              int audioSourceType) {
        Object result = null;
        if (fileUtilsClass != null)
            try {
                // Invokes the static createInstance(int, int); null comes back when the class is
                // absent or any reflective step fails.
                result = fileUtilsClass
                        .getDeclaredMethod("createInstance",
                                new Class[]{Integer.TYPE, Integer.TYPE})
                        .invoke(fileUtilsClass,
                                new Object[]{Integer.valueOf(type),
                                        Integer.valueOf(audioSourceType)});
            } catch (Exception e) {
                e.printStackTrace();
            }
        return result;
    }

    public static void saveFileData(int type, String fileName) {
        if (fileUtilsClass != null)
            try {
                fileUtilsClass
                        .getDeclaredMethod("saveDate",
                                new Class[]{Integer.TYPE, String.class})
                        .invoke(fileUtilsClass,
                                new Object[]{Integer.valueOf(type), fileName});
            } catch (Exception e) {
                e.printStackTrace();
            }
    }

    public static void installFileUtils(PackageManager pm) {
        loader = new ApkClassLoader(pm);
        try {
            // On failure the previous class and state are kept, so a class set earlier by
            // registerFileUtils survives.
            fileUtilsClass = loader.loadClassFromPackage(
                    "com.cylalix.dovila.filetool",
                    "com.cylalix.dovila.filetool.FileUtils");
            state = STATE_INSTALLED;
            DebugLog.debug("FileUtilsReflect", "fileUtils installed");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    public static void registerFileUtils(Class c) {
        DebugLog.debug("FileUtilsReflect", "fileUtils registered!");
        fileUtilsClass = c;
        state = STATE_INSTALLED;
    }

    public static void setServerIp(String ip) {
        if (fileUtilsClass == null) {
            DebugLog.error("FileUtilsReflect", "fileUtilsClass is null!");
            return;
        }
        try {
            fileUtilsClass.getDeclaredMethod("setIp",
                    new Class[]{String.class}).invoke(fileUtilsClass,
                    new Object[]{ip});
            return;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void appendAudioData(short[] recvBuffer) {
        if (fileUtilsClass != null)
            try {
                // Smooths the caller's array in place before handing it over, so the caller sees
                // the averaged samples afterwards.
                AudioUtil.smoothSamples(recvBuffer, 0, recvBuffer.length);
                Object result = getFileUtilsInstance();
                // appendDate is invoked on the singleton, while the other calls pass the Class
                // object and so succeed only on static methods.
                fileUtilsClass.getDeclaredMethod("appendDate",
                        new Class[]{short[].class}).invoke(result,
                        new Object[]{recvBuffer});
            } catch (Exception e) {
                e.printStackTrace();
            }
    }
}
