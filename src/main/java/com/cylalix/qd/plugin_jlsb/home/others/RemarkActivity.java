/*
 * Lets the user edit an order's remark and saves it to the server. The edit field is prefilled
 * from the "REMARK" extra. Pressing OK with non-empty text shows a progress dialog and posts a
 * "SEND_REMARK" request built by JsonUtil. The request listener closes the dialog; on success it
 * returns the text to the caller in a "REMARK" extra and finishes. loadControler holds the pending
 * request so the back key can cancel it.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 备注Activity
 */
public class RemarkActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "RemarkActivity";
	private LoadControler loadControler;
	private Context mContext;
	private LinearLayout right_ok_layout;
	private LinearLayout left_back_layout;
	private EditText remark;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去除标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		mContext = RemarkActivity.this;
		// initView must run first, because initData writes into the edit field that initView
		// finds.
		initView();
		initData();
	}
	private void initView() {
		setContentView(R.layout.remark);
		setTitleBar();
		remark = (EditText) findViewById(R.id.remark_edit);
	}
	
	private void initData() {
		remark.setText(getIntent().getStringExtra("REMARK"));
	}
	private void setTitleBar() {
		TextView appTitleText = (TextView) findViewById(R.id.app_title_text);
        appTitleText.setText("备注");
        LinearLayout rightView = (LinearLayout) findViewById(R.id.app_right_view);
        rightView.setVisibility(View.VISIBLE);
        
		right_ok_layout = (LinearLayout) findViewById(R.id.app_title_right_ok);
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		
		right_ok_layout.setOnClickListener(this);
		left_back_layout.setOnClickListener(this);
	}
	public void onClick(View v) {
		if(v == right_ok_layout){
			// Empty text gets a toast and sends no request. Whitespace-only text passes this
			// check, and the argument passed on is trimmed.
			if(!TextUtils.isEmpty(remark.getText().toString())){
				showDialog("正在保存,请稍后..");
				try {
					queryRemarkReguest(remark.getText().toString().trim());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				showToast("内容不能为空");
			}
		}
		if(v == left_back_layout){
			finish();
		}
	}
	
	private void queryRemarkReguest(String remarkStr) throws JSONException {
	// The body carries the "ORDER_ID" extra of the launching intent and the current text of the
	// edit field.
	JSONObject data = new JSONObject();
		data.put("ORDER_ID", getIntent().getStringExtra("ORDER_ID"));
		data.put("REMARK", remark.getText().toString());
		
		OnRequestListener listener = new OnRequestListener() {

			public void onStart() {
			}

			public void onRequested(int code, JSONObject response, int reqType) {
				dismissDialog();
				// 0 is the request type passed as the last argument of post below, so only replies
				// to this request are handled.
				if (reqType == 0) {
					Log.d(TAG, "code: " + code );
					// Success needs both STATUS_OK and CommonUtils.isDataError returning false. A
					// STATUS_ERR reply whose "ACTION_RETURN_CODE" is "900002" is reported as a
					// network error, and every other outcome as a failed save.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(response)) {
						showToast(R.string.save_success);
						Intent intent = new Intent(mContext,
								DetailsActivity.class);
						intent.putExtra("REMARK", remark.getText().toString());
						// The caller receives result code 0, with the saved text in the "REMARK"
						// extra.
						setResult(0, intent);
							finish();
					} else if(OnRequestListener.STATUS_ERR == code && response.optString("ACTION_RETURN_CODE").equals("900002")){
						showToast(R.string.network_error);
					} else {
						showToast(R.string.save_fali);
					}
				}
			}

			public void onStrRequested(int code, String response, int reqType) {

			}
		};
		JSONObject root = JsonUtil.buildJSON("SEND_REMARK", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);

		// Posts to AppData.appURL with LOAD_NO_CACHE. The returned controller is kept so
		// onBackPressed can cancel it.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}
	/**
	 * This override and the two below only delegate to BaseActivity.
	 */
	@Override
	public void showDialog(String message) {
		super.showDialog(message);
	}
	
	@Override
	protected boolean isDialogShowing() {
		return super.isDialogShowing();
	}
	
	@Override
	public void dismissDialog() {
		super.dismissDialog();
	}
	
	@Override
	public void onBackPressed() {
		// Any pending request is cancelled first. If the progress dialog is showing, this back
		// press only closes it and the screen stays open.
		if (loadControler != null) {
			loadControler.cancel();
		}
		if(isDialogShowing()){
			dismissDialog();
		}else{
			super.onBackPressed();
		}
	}
	

}
