/*
 * Lays out a horizontal row of tab views and tracks which one is selected. A subclass builds the
 * item views, passes them to setIndexIndicatorByView, and repaints each item in refreshItemView.
 * Touches and setCurrentTab both post the chosen view to a handler, which repaints every item and
 * reports the selected index to the listener. Selection therefore takes effect later, on the
 * handler's thread, not during the call.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Vector;

public class BaseIndicator extends LinearLayout implements View.OnTouchListener {

	private LayoutInflater inflater;

	private View curView;

	public interface OnIndicatorSelectListener {

		public void onIndicatorSelect(int fragId);
	}

	private OnIndicatorSelectListener listener;

	private List<View> views = new Vector<View>();

	private int viewLen;

	/**
	 * 构造方法
	 * 
	 * @param context
	 */
	public BaseIndicator(Context context) {
		super(context);
		init(context);
	}

	/***
	 * 构造方法
	 * 
	 * @param context
	 * @param attrs
	 */
	public BaseIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private Context context;

	/**
	 * 初始化
	 * 
	 * @param ctx
	 */
	private void init(Context ctx) {
		context = ctx;
		inflater = LayoutInflater.from(context);
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.WRAP_CONTENT));
		this.setGravity(Gravity.CENTER);
	}

	/**
	 * 初始化
	 * 
	 * @return 返回LayoutInflater
	 */
	protected LayoutInflater getInflater() {
		return inflater;
	}

	/**
	 * 设置导航监听
	 * 
	 * @param list
	 *            View集合
	 * @param li
	 *            OnIndicatorSelectListener
	 */
	protected void setIndexIndicatorByView(List<View> list,
			OnIndicatorSelectListener li) {
		listener = li;
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		int len = list.size();
		// All items share this one LayoutParams, so each gets the same weight; with three items
		// each takes 1/3.
		lp.weight = 1f / len;
		if (len > 0) {
			for (int index = 0; index < len; index++) {
				addToGroupView(lp, list.get(index));
			}
		}
		// refreAllView loops over this cached count, which covers every view added so far.
		viewLen = views.size();
	}

	private void addToGroupView(LayoutParams lp, View view) {
		view.setOnTouchListener(this);
		this.addView(view, lp);
		views.add(view);
	}

	/**
	 * The handler is bound to the looper of the thread that builds the view, so selection changes
	 * run there after the current event finishes.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			refreAllView((View) msg.obj);
		}

	};

	/**
	 * 设置选中View
	 * 
	 * @param position
	 */
	public void setCurrentTab(int position) {
		Message msg = handler.obtainMessage();
		msg.obj = views.get(position);
		handler.sendMessage(msg);
	}

	/**
	 * 刷新View
	 * 
	 * @param selView
	 */
	private void refreAllView(View selView) {
		// Views are compared by identity, so only this exact instance is marked current, and the
		// listener fires once with its index.
		this.curView = selView;
		for (int index = 0; index < viewLen; index++) {
			View view = views.get(index);
			if (curView == view) {
				refreshItemView(view, true, index, viewLen);
				listener.onIndicatorSelect(index);
			} else {
				refreshItemView(view, false, index, viewLen);
			}
		}
	}

	protected void refreshItemView(View view, boolean isCurrent, int postion,
			int len) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (curView != v) {
			Message msg = handler.obtainMessage();
			msg.obj = v;
			handler.sendMessage(msg);
			return false;
		}
		return true;
	}

}
