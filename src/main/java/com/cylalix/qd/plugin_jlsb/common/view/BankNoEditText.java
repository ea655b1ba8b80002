/*
 * Edit box that regroups its text into blocks of four characters separated by single spaces after
 * every change. It rebuilds from the text with spaces stripped and keeps the caret after the same
 * character.
 */
package com.cylalix.qd.plugin_jlsb.common.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * 银行卡号输入框：每4位之间自动加一个空格，如 "6222 0000 1111 2222"。
 * 取值时调用者需自行去掉空格。
 */
public class BankNoEditText extends EditText {

	public BankNoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		addTextChangedListener(new BankNoWatcher());
	}

	private class BankNoWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			String text = s.toString();
			String raw = text.replaceAll(" ", "");
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < raw.length(); i++) {
				if (i > 0 && i % 4 == 0) {
					sb.append(' ');
				}
				sb.append(raw.charAt(i));
			}
			String formatted = sb.toString();
			if (formatted.equals(text)) {
				return;
			}
			// 光标前的字符数（不计空格）保持不变
			int selection = getSelectionEnd();
			int charsBefore = text.substring(0, Math.max(0, Math.min(selection, text.length())))
					.replaceAll(" ", "").length();
			// Adds one space for each full group before the caret. Typing a fifth digit into
			// "1234" gives "1234 5", with charsBefore 5 and the caret at 5 + 1 = 6.
			int newSelection = charsBefore + (charsBefore > 0 ? (charsBefore - 1) / 4 : 0);
			// Detached so that setText does not re-enter this watcher.
			removeTextChangedListener(this);
			setText(formatted);
			setSelection(Math.min(newSelection, formatted.length()));
			addTextChangedListener(this);
		}
	}
}
