/*
 * Full-width popup built from alert_shuaka whose two choice views both report to the caller's
 * click listener, which tells them apart by view. The window closes itself when a touch is
 * released above the pop_layout area.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.cylalix.qd.plugin_jlsb.R;

/**
 * 底部弹出的刷卡方式选择框：IC卡（pop_ic）或磁条卡（pop_ct），点击交给调用者的监听处理
 */
public class SelectPopupWindow extends PopupWindow {

	private View mMenuView;
	private View icBtn, ctBtn;

	public SelectPopupWindow(Activity context, OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_shuaka, null);
		icBtn = mMenuView.findViewById(R.id.pop_ic);
		ctBtn = mMenuView.findViewById(R.id.pop_ct);
		// 按钮的点击交给调用者
		icBtn.setOnClickListener(itemsOnClick);
		ctBtn.setOnClickListener(itemsOnClick);

		this.setContentView(mMenuView);
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// Focusable so the popup takes input focus while it is shown.
		this.setFocusable(true);
		// 从底部滑入滑出
		this.setAnimationStyle(R.style.AnimBottom);
		// 半透明背景，点击选择区域以外时关闭
		this.setBackgroundDrawable(new ColorDrawable(0xb0000000));
		mMenuView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				View layout = mMenuView.findViewById(R.id.pop_layout);
				if (event.getAction() == MotionEvent.ACTION_UP) {
					int y = (int) event.getY();
					// Only a release above pop_layout's top edge closes the window; a release
					// inside or below it keeps the window open.
					if (y < layout.getTop()) {
						dismiss();
					}
				}
				// Returning true consumes every touch on the content view, including those that do
				// not close it.
				return true;
			}
		});
	}
}
