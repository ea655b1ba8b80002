/*
 * Builds a BaseIndicator whose items are inflated text tabs. The titles, given as an array or a
 * list, are stored in textList first. One item view per title is then inflated with that text and
 * handed to the base class. On selection, each item shows its bottom line only when it is current,
 * and the last item hides its right divider.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class TextIndexIndicator extends BaseIndicator implements View.OnTouchListener {

	protected List<String> textList = new ArrayList<String>();

	public TextIndexIndicator(Context context) {
		super(context);
	}

	public TextIndexIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 设置导航
	 * 
	 * @param titleArray
	 * @param li
	 */
	public void setTextIndexIndicator(String[] titleArray, OnIndicatorSelectListener li) {
		// When no titles are given, the array form falls back to two placeholder titles, so it
		// always shows at least two tabs.
		if (titleArray == null || titleArray.length == 0) {
			titleArray = new String[] { "titleA", "titleB" };
		}
		List<String> list = new ArrayList<String>();
		int len = titleArray.length;
		for (int index=0;index<len;index++){
			list.add(titleArray[index]);
		}
		setTextIndexIndicator(list, li);
	}
	
	/**
	 * 设置导航
	 * 
	 * @param textList
	 * @param li
	 */
	public void setTextIndexIndicator(List<String> textList, OnIndicatorSelectListener li) {
		// This must be assigned before the loop, because getItemView reads each title from this
		// list by position.
		this.textList = textList;
		int len = textList.size();
		List<View> list = new Vector<View>();
		if (len > 0) {
			for (int index = 0; index < len; index++) {
				View view = getItemView(getInflater(), index, len);
				list.add(view);
			}
		}
		setIndexIndicatorByView(list, li);
	}

	protected void refreshItemView(View view, boolean isCurrent, int position, int len) {
		View line = view.findViewById(R.id.bottom_line);
		if (isCurrent) {
			line.setVisibility(View.VISIBLE);
		} else {
			line.setVisibility(View.INVISIBLE);
		}
		// Only the last item hides its right divider; with three tabs, that is position 2.
		if (position == (len - 1)) {
			view.findViewById(R.id.right_line).setVisibility(View.INVISIBLE);
		}

	}

	protected View getItemView(LayoutInflater inflater, int position, int len){
		View view = inflater.inflate(R.layout.com_index_indicator_item, null);
		TextView textView = (TextView) view.findViewById(R.id.indicator_text);
		textView.setText(textList.get(position));
		return view;
	}
	
}
