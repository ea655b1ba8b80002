/*
 * Holds two integer animation resource identifiers as compile-time constants.
 */
package cn.com.cylalix.DovilaSDKLib;

public final class AnimationIds {

	public static final int ANIM_MAIN_FADE_IN = 2130968577;
	public static final int ANIM_MAIN_FADE_OUT = 2130968576;

}
