/*
 * TextView that always draws its text underlined and anti-aliased by adding both paint flags to
 * the existing ones. It is clickable so a caller's click listener fires.
 */
package com.cylalix.qd.plugin_jlsb.common.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 带下划线的链接文字（如“阅读注册协议”），点击由调用者设置的监听处理
 */
public class LinedTextView extends TextView {

	public LinedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		getPaint().setFlags(getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG
				| Paint.ANTI_ALIAS_FLAG);
		setClickable(true);
	}
}
