/*
 * Lets a director confirm an undo by entering a mobile number and password, checks them locally,
 * and for two equipment kinds first asks through a popup whether the card is IC. It then posts a
 * SUPER_OPERATOR_CHECK request with the account, the waybill's net id and the hashed password. On
 * success it marks the waybill and hands the waybill, the equipment and the hashed password on to
 * CheckEquipmentActivity, then finishes. The handle of the pending request is kept so that either
 * back path can cancel it.
 */
package com.cylalix.qd.plugin_jlsb.home.undo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.SelectPopupWindow;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import org.json.JSONException;
import org.json.JSONObject;

public class UndoAuthorizationActivity extends BaseActivity {
	private static final String TAG = UndoAuthorizationActivity.class.getSimpleName();
	/**
	 * Handle returned by the last post; stays null until the first request, and both back paths
	 * check it before cancelling.
	 */
	private LoadControler loadControler;
	private LinearLayout left_back_layout;
	private EditText mobile, pwd;
	private Button authorBtn;
	private WayBillInfo waybillInfo;
	private EquipmentInfo equipmentInfo;
	private Context mContext;
	private SelectPopupWindow sweepWindow;
	/**
	 * Set each time a request is built, so the LOGIN_PWD passed to the next screen is always the
	 * value sent in the last request.
	 */
	private String pwdMD5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.undo_authorization);
		setTitleBar();

		// Both objects come from the starting Intent and are read later by the click handler and
		// the request, so the caller has to supply them.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		equipmentInfo = (EquipmentInfo) getIntent().getSerializableExtra("EQUIPMENT_INFO");

		mobile = (EditText) findViewById(R.id.undo_director_mobile_edit);
		pwd = (EditText) findViewById(R.id.undo_director_pwd_edit);
		authorBtn = (Button) findViewById(R.id.undo_author_btn);
		authorBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in order, so only the first failure shows a toast; an invalid
				// password also clears the password field.
				if (TextUtils.isEmpty(mobile.getText().toString())) {
					showToast(getResources().getString(R.string.account_input));
				} else if (!AppUtils.isPhoneValid(mobile.getText().toString())) {
					showToast(getResources().getString(R.string.mobile_number_wrong));
				} else if (!AppUtils.isPasswordValid(pwd.getText().toString())) {
					showToast(R.string.new_pwd_empty_str);
					editReset();
				} else {
					// Equipment types 3 and 5 need the card type to be chosen first
					if (EquipmentInfo.EQUI_ITRON == Integer.parseInt(equipmentInfo.getEquipmentNum()) || EquipmentInfo.EQUI_YITIJI == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
						// The progress dialog is closed before the chooser opens; validation
						// starts only after a card type is picked in popOnClick.
						dismissDialog();
						sweepWindow = new SelectPopupWindow(UndoAuthorizationActivity.this, popOnClick);
						sweepWindow.showAtLocation(authorBtn, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
					} else {
						loginValidation();
					}
				}
			}
		});
	}

	private void setTitleBar() {
		TextView titletv = (TextView) findViewById(R.id.app_title_text);
		titletv.setText(getString(R.string.undo));
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
		left_back_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancels the pending validation request, if one was started, before the screen
				// closes.
				if (loadControler != null)
					loadControler.cancel();
				finish();
			}
		});
	}

	private void loginValidation() {
		showDialog(getResources().getString(R.string.validating));
		try {
			queryLoginValidationReguest();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void queryLoginValidationReguest() throws JSONException {
		// The password is MD5-hashed and passed through cap2Min; the same string is sent as PASSWD
		// and kept for the next screen.
		pwdMD5 = AppUtils.cap2Min(CommonUtils.encryptMD5(pwd.getText().toString()));
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", mobile.getText().toString());
		data.put("NET_ID", waybillInfo.getNetId());
		data.put("PASSWD", pwdMD5);
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}
			
			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				// Action id 0 matches the id given to post below; any other id is ignored.
				switch (actionId) {
					case 0:
						dismissDialog();
						// Success needs both STATUS_OK and a result that isDataError does not
						// flag.
						if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
								// Before forwarding, the waybill gets mode type "0" and sweep type
								// 3, and both objects travel on as the same extras this screen
								// received.
								waybillInfo.setModeType("0");
								waybillInfo.setSweepType(3);
								Intent intent = new Intent(mContext, CheckEquipmentActivity.class);
								intent.putExtra("WAYBILL_INFO", waybillInfo);
								intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
								intent.putExtra("LOGIN_PWD", pwdMD5);
								startActivity(intent);
								// Finishing here means going back from the next screen does not
								// return to this form.
								finish();
						}else if (OnRequestListener.STATUS_ERR == code && result.optString("ACTION_RETURN_CODE").equals("900002")) {
							showToast(getResources().getString(R.string.network_error));
						}else if(code == OnRequestListener.STATUS_OK && result.optString("ACTION_RETURN_CODE").equals("100018")) {
							showToast(result.optString("ACTION_RETURN_TIPS"));
						}else if(code == OnRequestListener.STATUS_OK && result.optString("ACTION_RETURN_CODE").equals("100029")) {
							showToast(result.optString("ACTION_RETURN_TIPS"));
						}else if(code == OnRequestListener.STATUS_OK && result.optString("ACTION_RETURN_CODE").equals("100002")) {
							showToast(result.optString("ACTION_RETURN_TIPS"));
						} else {
							showToast(getResources().getString(R.string.validation_failure) + "(" + result.optString("ACTION_RETURN_CODE") + ")");
							editReset();
						}
						break;
					default:
						break;
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {

			}
		};

		JSONObject root = null;
		// Wraps the fields under the SUPER_OPERATOR_CHECK action together with the application's
		// app id and the ENCR setting.
		root = JsonUtil.buildJSON("SUPER_OPERATOR_CHECK", data, UndoAuthorizationActivity.this, ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		// Posted to AppData.appURL with no caching and action id 0; the returned controller is
		// kept for cancelling.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Closes the chooser and records the IC choice on the waybill. A click with any other id
	 * leaves isICCard unchanged, but validation still runs.
	 */
	private OnClickListener popOnClick = new OnClickListener() {
		@Override
		public void onClick(View v) {
			sweepWindow.dismiss();
			switch (v.getId()) {
			case R.id.pop_ic:
				waybillInfo.isICCard = true;
				break;
			case R.id.pop_ct:
				waybillInfo.isICCard = false;
				break;
			}
			loginValidation();
		}
	};

	/**
	 * Clears only the password and puts the focus back on it, so the mobile number stays filled
	 * in.
	 */
	private void editReset() {
		pwd.setText("");
		pwd.requestFocus();
	}

	@Override
	public void onBackPressed() {
		if (loadControler != null)
			loadControler.cancel();
		super.onBackPressed();
	}
}
