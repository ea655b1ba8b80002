/*
 * Builds and shows BaseDialog-based dialogs through a chainable wrapper. Each constructor inflates
 * a layout into an inner TextDialogUtils, and the setters forward the title, message, buttons and
 * cancelability to it before show. The plain and layout constructors bind a message TextView. The
 * remark constructor instead uses the password-edit layout and pre-fills its EditText, whose
 * trimmed text getRemark returns.
 */
package com.cylalix.qd.plugin_jlsb.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;

public class DialogUtils {

	/**
	 * The dialog is static, so each new DialogUtils replaces it for all instances. The static
	 * getRemark and the setters of any older instance then act on the most recently created
	 * dialog.
	 */
	private static TextDialogUtils dialog;
	private Resources resources;

	public DialogUtils(Context context) {
		resources = context.getResources();
		dialog = new TextDialogUtils(context, R.layout.com_dialog_text);
	}

	public DialogUtils(Context context, String remark) {
		resources = context.getResources();
		// This layout binds the EditText instead of the message view. getRemark therefore needs a
		// dialog built here, and setMessage needs one built by the other constructors.
		dialog = new TextDialogUtils(context, R.layout.com_dialog_pwd_edit,
				remark);
	}

	public DialogUtils(Context context, int layout) {
		resources = context.getResources();
		dialog = new TextDialogUtils(context, layout);
	}

	public static DialogUtils createDialog(Context context) {
		return new DialogUtils(context);
	}
	public static DialogUtils createDialog(Context context,String remark) {
		return new DialogUtils(context,remark);
	}

	public DialogUtils setTitle(CharSequence title) {
		dialog.setTitle(title);
		return this;
	}
	public static String getRemark() {
		return dialog.getRemark();
	}

	public DialogUtils setMessage(int resourceId) {
		String message = resources.getString(resourceId);
		dialog.setMessage(message);
		return this;
	}

	public DialogUtils setMessage(CharSequence message) {
		dialog.setMessage(message);
		return this;
	}

	public DialogUtils setPositiveButton(BaseDialog.ButtonClickListener li) {
		// The default button labels come from the app_confirm and app_cancel string resources.
		String message = resources.getString(R.string.app_confirm);
		dialog.setPositiveButton(message, li);
		return this;
	}

	public DialogUtils setNegativeButton(BaseDialog.ButtonClickListener li) {
		String message = resources.getString(R.string.app_cancel);
		dialog.setNegativeButton(message, li);
		return this;
	}

	public DialogUtils setPositiveButton(String str, BaseDialog.ButtonClickListener li) {
		dialog.setPositiveButton(str, li);
		return this;
	}

	public DialogUtils setNegativeButton(String str, BaseDialog.ButtonClickListener li) {
		dialog.setNegativeButton(str, li);
		return this;
	}

	public DialogUtils setPositiveButton(int resourceId, BaseDialog.ButtonClickListener li) {
		String str = resources.getString(resourceId);
		dialog.setPositiveButton(str, li);
		return this;
	}

	public DialogUtils setNegativeButton(int resourceId, BaseDialog.ButtonClickListener li) {
		String str = resources.getString(resourceId);
		dialog.setNegativeButton(str, li);
		return this;
	}

	public DialogUtils setCancelable(boolean flag) {
		dialog.setCancelable(flag);
		return this;
	}

	public void show() {
		dialog.show();
	}

	private class TextDialogUtils extends BaseDialog {

		private TextView textView;
		private EditText editText;

		public TextDialogUtils(Context context, int layout) {
			super(context);
			// The layout needs a view with id message, since that is the TextView setMessage
			// writes to.
			View view = getInfater().inflate(layout, null);
			textView = (TextView) view.findViewById(R.id.message);
			addContentView(view, null);
		}

		public TextDialogUtils(Context context, int layout,String remark) {
			super(context);
			View view = getInfater().inflate(layout, null);
			editText = (EditText) view.findViewById(R.id.dialog_pwd_edit);
			// An empty or null remark leaves the field as the layout defines it.
			if(!TextUtils.isEmpty(remark))
			editText.setText(remark);
			addContentView(view, null);
		}

		@Override
		protected void addContentView(View view, ViewGroup.LayoutParams params) {
			super.addContentView(view, params);
		}

		public void setMessage(CharSequence message) {
			textView.setText(message);
		}
		
		public String getRemark() {
			// Returns the typed text with leading and trailing whitespace removed.
			return editText.getText().toString().trim();
		}
	}
}
