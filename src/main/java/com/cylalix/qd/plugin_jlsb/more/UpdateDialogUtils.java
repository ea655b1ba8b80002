/*
 * A progress dialog that downloads an APK when shown. setUrl supplies the address and file name,
 * and show starts a DownloadThread that posts to this dialog's Handler. Progress messages update
 * the bar and the percent text; any other result goes to the StateListener. The negative button
 * cancels the thread before running the caller's click handler.
 */
package com.cylalix.qd.plugin_jlsb.more;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;

import java.io.File;

/**
 * 升级对话框
 * 
 */
public class UpdateDialogUtils extends BaseDialog {

    private TextView msgText;
    private ProgressBar pb;
    private TextView pctText;

    private String downloadUrl;
    private DownloadThread thread;
    private String fileName;

    private StateListener listener;

    public UpdateDialogUtils(Context context) {
        super(context);
        View view = getInfater().inflate(R.layout.com_dialog_progress, null);
        msgText = (TextView) view.findViewById(R.id.dialog_message);
        pctText = (TextView) view.findViewById(R.id.pct_message);
        pb = (ProgressBar) view.findViewById(R.id.progressBar1);
        // Matches DownloadThread's whole-number percent strings, which handleMessage parses
        // straight into the progress value.
        pb.setMax(100); // 最大100
        addContentView(view, null);
    }

    @Override
    protected void addContentView(View view, ViewGroup.LayoutParams params) {
        super.addContentView(view, params);
    }

    public void setMessage(int resId) {
        setMessage(context.getString(resId));
    }

    public void setMessage(CharSequence message) {
        msgText.setText(message);
    }

    /**
     * Must be called before show, which reads both fields; SoftwareUtils.getApkFilePath turns
     * fileName into the target path.
     */
    public void setUrl(String url, String fileName) {
        this.downloadUrl = url;
        this.fileName = fileName;
    }

    @Override
    public void show() {
        super.show();
        File file = new File(SoftwareUtils.getApkFilePath(fileName));
        // Every show starts a new thread and replaces this field, so the negative button only
        // cancels the most recent download.
        thread = new DownloadThread(downloadUrl, file, handler);
        thread.start();
    }

    public void setNegativeButton(int resId, final ButtonClickListener l) {
        setNegativeButton(context.getString(resId), l);
    }

    @Override
    public void setNegativeButton(CharSequence cs, final ButtonClickListener l) {
        super.setNegativeButton(cs, new ButtonClickListener() {
            
            @Override
            public void onButtonClick(int buttonId, View v) {
                // Cancelling makes the thread send one DOWNLOAD_ERR, which reaches the
                // StateListener as onFinish(-1); thread is only set by show, so this click needs
                // show to have run first.
                thread.cancel();
                l.onButtonClick(buttonId, v);
            }
        });
    }

    public void setStateListener(StateListener li) {
        this.listener = li;
    }

    /**
     * Created while the dialog is constructed, so the no-argument Handler binds to that thread's
     * Looper; the dialog must be built on a thread that has one, normally the main thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloadThread.DOWNLOADING) {
                String percentage = (String) msg.obj;
                pctText.setText(percentage + "%");
                pb.setProgress(Integer.parseInt(percentage));
            } else {
                // DOWNLOAD_OK, DOWNLOAD_ERR and NETWORK_ERR all land here, and listener is used
                // without a null check, so setStateListener must be called before the download
                // ends.
                listener.onFinish(msg.what);
            }
        }

    };

    public interface StateListener {

        /**
         * 监听下载完成情况,result的可能取值： -1下载出错，-2网络错误，1正常完成
         */
        void onFinish(int result);
    }

}
