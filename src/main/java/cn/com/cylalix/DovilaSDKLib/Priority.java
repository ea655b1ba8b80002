/*
 * Annotation carrying one int; with no @Retention, reflection cannot read it at runtime.
 */
package cn.com.cylalix.DovilaSDKLib;

public @interface Priority {
    int value();
}
