/*
 * Annotation carrying a string array; with no @Retention, reflection cannot read it at runtime.
 */
package cn.com.cylalix.DovilaSDKLib;

public @interface Names {
    String[] value();
}
