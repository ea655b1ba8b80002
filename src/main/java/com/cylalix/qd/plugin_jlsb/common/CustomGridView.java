/*
 * A GridView that, once given a ViewPager, asks that pager not to intercept on every key and touch
 * event it sees. Gestures inside the grid then stay with the grid instead of turning the page.
 * Without setViewPager it behaves as a plain GridView.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.GridView;

public class CustomGridView extends GridView{

	private ViewPager viewPager;
	public CustomGridView(Context context){
		super(context);
	}
	
	public void setViewPager(ViewPager viewPager){
		this.viewPager = viewPager;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(viewPager != null)viewPager.requestDisallowInterceptTouchEvent(true);
		return super.dispatchKeyEvent(event);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// The request is repeated on every event because the disallow flag is cleared when a
		// gesture ends, so a single request covers only one gesture.
		if(viewPager != null)viewPager.requestDisallowInterceptTouchEvent(true);
		return super.onInterceptTouchEvent(ev);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(viewPager != null)viewPager.requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(ev);
	}
}
