/*
 * Spins using the refresh_rotate animation loaded once in the constructor; startAnim and stopAnim
 * switch both the animation and the flag that isStartAnim reports.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.cylalix.qd.plugin_jlsb.R;

/**
 * 可旋转的刷新按钮：搜索进行时转动，结束后停止
 */
public class RefreshImageView extends ImageView {

	private Animation rotateAnim;
	private boolean isStartAnim = false;// 是否正在转动

	public RefreshImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rotateAnim = AnimationUtils.loadAnimation(context, R.anim.refresh_rotate);
	}

	public void startAnim() {
		isStartAnim = true;
		// Calling this while the view is already spinning restarts the animation from the
		// beginning.
		startAnimation(rotateAnim);
	}

	public void stopAnim() {
		isStartAnim = false;
		clearAnimation();
	}

	public boolean isStartAnim() {
		return isStartAnim;
	}
}
