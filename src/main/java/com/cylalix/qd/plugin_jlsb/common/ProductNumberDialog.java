/*
 * Keeps the chosen quantity in number and copies it into numberText after every change.
 * setOnNumberListener sets the starting value and the confirm button reports the final one. Clicks
 * on minus, add, cancel and confirm all go to onClick by view id.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;

/**
 * 选择购买数量的对话框：减、加调整数量，确定后回调，取消直接关闭。数量最少为1。
 */
public class ProductNumberDialog extends Dialog implements View.OnClickListener {

	private TextView numberText;
	private int number = 1;
	private OnNumberListener listener;

	public ProductNumberDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.home_shoppingcart_msgbox);
		numberText = (TextView) findViewById(R.id.number);
		findViewById(R.id.minus).setOnClickListener(this);
		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.cancel_btn).setOnClickListener(this);
		findViewById(R.id.confirm_btn).setOnClickListener(this);
		numberText.setText(String.valueOf(number));
	}

	/**
	 * 设置当前数量和确定后的回调
	 */
	public void setOnNumberListener(int current, OnNumberListener li) {
		this.number = current;
		this.listener = li;
		numberText.setText(String.valueOf(number));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.minus:
			// Stops at 1: from 2, one press gives 1 and a further press changes nothing. The add
			// button has no upper bound.
			if (number > 1) {
				number--;
				numberText.setText(String.valueOf(number));
			}
			break;
		case R.id.add:
			number++;
			numberText.setText(String.valueOf(number));
			break;
		case R.id.cancel_btn:
			dismiss();
			break;
		case R.id.confirm_btn:
			// The listener runs before dismissal; with no listener set, confirm only closes the
			// dialog.
			if (listener != null) {
				listener.onNumberSet(number);
			}
			dismiss();
			break;
		default:
			break;
		}
	}

	public interface OnNumberListener {
		void onNumberSet(int number);
	}
}
