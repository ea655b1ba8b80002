/*
 * Gives each screen toasts and one reusable progress dialog, and keeps ExitAppUtils's activity
 * registry in step with the lifecycle: a screen is added in onCreate and removed in onDestroy, so
 * the registry holds only screens that are still alive.
 */
package com.cylalix.qd.plugin_jlsb;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.Toast;

import com.cylalix.qd.plugin_jlsb.common.utils.ExitAppUtils;

/**
 * 界面基类：提示信息与加载对话框。
 */
public class BaseActivity extends Activity {

    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ExitAppUtils.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the activity is destroyed, so the dialog's window is not left attached
        // to a dead activity.
        dismissDialog();
        ExitAppUtils.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg == null ? "" : msg, Toast.LENGTH_SHORT).show();
    }

    public void showDialog() {
        showDialog(getString(R.string.data_loading), true);
    }

    public void showDialog(boolean cancelable) {
        showDialog(getString(R.string.data_loading), cancelable);
    }

    public void showDialog(String message) {
        showDialog(message, true);
    }

    /**
     * One dialog is reused: a second call while it is showing only updates the message and
     * cancelability, and nothing is shown once the activity is finishing.
     */
    public void showDialog(String message, boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
        }
        progressDialog.setMessage(message);
        progressDialog.setCancelable(cancelable);
        if (!progressDialog.isShowing() && !isFinishing()) {
            progressDialog.show();
        }
    }

    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    protected boolean isDialogShowing() {
        return progressDialog != null && progressDialog.isShowing();
    }
}
