/*
 * Wraps a title-less Dialog around the shared frame layout. Subclasses put their body in through
 * addContentView, callers set the title and buttons, and then call show. A button stays hidden
 * unless its setter is called, and a click closes the dialog before the listener is told which
 * button was pressed.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;

/**
 * 通用对话框框架（布局 com_dialog_layout）：标题、内容区、确定与取消按钮。
 * 按钮 0 为确定，1 为取消；点任一按钮后对话框自行关闭。
 */
public class BaseDialog {

    public static final int BUTTON_POSITIVE = 0;
    public static final int BUTTON_NEGATIVE = 1;

    protected Context context;
    private Dialog dialog;
    private TextView titleText;
    private LinearLayout contentLayout;
    private Button confirmButton;
    private Button cancelButton;

    public BaseDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // Must be requested before setContentView, which is called at the end of the constructor.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View frame = getInfater().inflate(R.layout.com_dialog_layout, null);
        titleText = (TextView) frame.findViewById(R.id.dialog_title_text);
        contentLayout = (LinearLayout) frame.findViewById(R.id.content_layout);
        confirmButton = (Button) frame.findViewById(R.id.dialog_button_confirm);
        cancelButton = (Button) frame.findViewById(R.id.dialog_button_cancel);
        // Hidden until configured, so a dialog with no buttons set shows none.
        confirmButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        dialog.setContentView(frame);
    }

    protected LayoutInflater getInfater() {
        return LayoutInflater.from(context);
    }

    protected void addContentView(View view, ViewGroup.LayoutParams params) {
        // Null params give the child the LinearLayout's default layout params.
        if (params == null) {
            contentLayout.addView(view);
        } else {
            contentLayout.addView(view, params);
        }
    }

    public void setTitle(CharSequence title) {
        titleText.setText(title);
    }

    public void setCancelable(boolean flag) {
        dialog.setCancelable(flag);
    }

    public void setPositiveButton(CharSequence text, ButtonClickListener li) {
        setButton(confirmButton, BUTTON_POSITIVE, text, li);
    }

    public void setNegativeButton(CharSequence text, ButtonClickListener li) {
        setButton(cancelButton, BUTTON_NEGATIVE, text, li);
    }

    private void setButton(Button button, final int which, CharSequence text, final ButtonClickListener li) {
        // Empty or null text keeps the label the layout already gives the button.
        if (!TextUtils.isEmpty(text)) {
            button.setText(text);
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Dismissal comes before the callback, so the dialog is already closed when the
                // listener runs; with a null listener a click only closes it.
                dismiss();
                if (li != null) {
                    li.onButtonClick(which, v);
                }
            }
        });
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        // Guarded so that dismissing a dialog that is not showing does nothing.
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public interface ButtonClickListener {
        void onButtonClick(int button, View v);
    }
}
