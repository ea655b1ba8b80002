/*
 * Titleless dialog listing SpinnerItem names. A tap dismisses it and reports the position and item
 * to the listener set by init. createDialog followed by init must come before show, because the
 * adapter is attached only in init. Tapping outside closes the dialog without a callback.
 */
package com.cylalix.qd.plugin_jlsb.common.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择对话框：列出选项，点击一项后回调并关闭
 */
public class SpinnerDialog extends Dialog {

	private Context mContext;
	private ListView listView;
	/**
	 * Starts empty, so the count is zero until init replaces it.
	 */
	private List<SpinnerItem> items = new ArrayList<SpinnerItem>();
	private OnSpinnerSelectListener listener;

	public SpinnerDialog(Context context) {
		super(context);
		mContext = context;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.baser_dialog_spinne);
		setCanceledOnTouchOutside(true);
		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map straight to items because the list has no header rows.
				dismiss();
				if (listener != null) {
					listener.OnSpinnerSelected(position, items.get(position));
				}
			}
		});
	}

	public static SpinnerDialog createDialog(Context context) {
		return new SpinnerDialog(context);
	}

	/**
	 * 设置选项和选择监听
	 */
	public SpinnerDialog init(List<SpinnerItem> list, OnSpinnerSelectListener li) {
		// Keeps the given list itself rather than a copy, and returns this so calls can be
		// chained.
		this.items = list;
		this.listener = li;
		listView.setAdapter(new SpinnerAdapter());
		return this;
	}

	private class SpinnerAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public SpinnerItem getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled row when the list supplies one, and inflates a new row only when
			// none is given.
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.base_dialog_spinner_item, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.title_text);
			title.setText(getItem(position).itemName);
			return convertView;
		}
	}

	/**
	 * 选项：显示名称与编号
	 */
	public static class SpinnerItem implements Serializable {

		private static final long serialVersionUID = 1L;
		public String itemName;// 显示的名称
		public String itemNo;// 编号
	}

	public interface OnSpinnerSelectListener {
		void OnSpinnerSelected(int position, SpinnerItem item);
	}
}
