/*
 * Collects an account and password, checks them, posts a login request and, on success, stores the
 * account and opens the next screen with a WayBillInfo built from the reply. A click runs
 * commitConfirm, then the network and password checks, then queryLoginReguest. That request's
 * callback routes by status and return code to parseLoginResult, which fills the WayBillInfo,
 * calls saveAccount and picks the next activity. The prefill in initView and saveAccount share the
 * ACCOUNT key in a preferences file named after the package.
 */
package com.cylalix.qd.plugin_jlsb;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.home.EquipmentSelectActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements
		android.view.View.OnClickListener {

	private EditText account, password;// 账号,密码
	private Button login;
	private TextView versionCode;

	/**
	 * Set by queryLoginReguest so onBackPressed can cancel a login still in flight.
	 */
	private LoadControler loadControler;
	private WayBillInfo waybillInfo;
	private Context mContext;
	/**
	 * Set true only in parseLoginResult, when DEVICE_USE_FLAG is "0"; it sends the user to
	 * equipment selection instead of the tab screen.
	 */
	private boolean isSelect = false;
	private static final String TAG = "LoginActivity";
	private CheckBox saveInfo;
	/**
	 * Both are assigned in saveAccount, not at construction.
	 */
	SharedPreferences prefernces;
	SharedPreferences.Editor editor;

	/**
	 * Filled by getEquipmentType; when NET_DEVICE_TYPES is empty, the list from an earlier call,
	 * or null, is returned.
	 */
	private ArrayList<String> equipmentList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		initView();
	}

	private void initView() {
		setContentView(R.layout.login);
		this.versionCode = (TextView) this
				.findViewById(R.id.login_version);
		account = (EditText) findViewById(R.id.acount_edit);
		password = (EditText) findViewById(R.id.password_edit);
		login = (Button) findViewById(R.id.login_btn);
		saveInfo = (CheckBox) findViewById(R.id.login_checkbox);
		login.setOnClickListener(this);

		// A non-empty "ACCOUNT" extra, or else the account saveAccount remembered, prefills the
		// field and ticks the save box, so saveAccount keeps remembering it unless the user unticks it.
		String savedAccount = getIntent().getStringExtra("ACCOUNT");
		if (TextUtils.isEmpty(savedAccount)) {
			savedAccount = getSharedPreferences(AppUtils.getPackageInfo(mContext).packageName,
					Context.MODE_PRIVATE).getString("ACCOUNT", "");
		}
		if (TextUtils.isEmpty(savedAccount)) {
			saveInfo.setChecked(false);
		} else {
			saveInfo.setChecked(true);
			account.setText(savedAccount);
		}
		// Html.fromHtml renders the version name in italics, e.g. "v" plus the package
		// versionName.
		versionCode.setText(Html.fromHtml("<i>v"
				+ AppUtils.getPackageInfo(mContext).versionName + "</i>"));
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			// Only the last character is tested, so a non-ASCII character in the middle of pasted
			// text stays. s.delete calls this watcher again, so a trailing run is removed one
			// character at a time: "ab中文" loses "文", then "中", and stops at "ab".
			@Override
			public void afterTextChanged(Editable s) {
				// 删除刚输入的非ASCII字符
				String temp = s.toString();
				if (temp.length() - 1 >= 0) {
					String tem = temp.substring(temp.length() - 1, temp.length());
					if (tem.toCharArray()[0] > 0x7f) {
						s.delete(temp.length() - 1, temp.length());
					}
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Each check runs only when the one before it passes, and every failure ends in a dialog
		// or toast without sending a request.
		if (v == login) {
			if (commitConfirm()) {
				if (!CommonUtils.hasNetwork(this)) {
					DialogUtils.createDialog(this)
							.setMessage(R.string.network_unreachable)
							.setPositiveButton(R.string.app_set_network,
									this.loginListener)
							.setNegativeButton(R.string.app_cancel,
									this.loginListener).setCancelable(false)
							.show();
				} else {
					// The account format is already checked in commitConfirm; this adds the
					// password rule before the progress dialog opens.
					boolean get = AppUtils.isPasswordValid(password.getText()
							.toString());
					if (get) {
						showDialog(getResources().getString(
								R.string.login_toast));
						try {
							queryLoginReguest();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {
						showToast(R.string.new_pwd_empty_str);
					}
				}
			}
		}
	}

	/**
	 * Used for both buttons of the no-network dialog: positive opens the system settings screen,
	 * and any other button calls dismissDialog.
	 */
	BaseDialog.ButtonClickListener loginListener = new BaseDialog.ButtonClickListener() {

		@Override
		public void onButtonClick(int button, View v) {
			if (button == BaseDialog.BUTTON_POSITIVE) {
				Intent intent = new Intent(Settings.ACTION_SETTINGS);
				startActivityForResult(intent, 0);
			} else {
				dismissDialog();
			}
		}
	};

	/**
	 * Sends ACOUNT_CODE and PASSWD wrapped by JsonUtil.buildJSON under the "LOGININ" action, with
	 * the app id and the AppConfig.ENCR flag. It posts without cache and the reply arrives in
	 * onRequested.
	 */
	private void queryLoginReguest() throws JSONException {
		JSONObject data = new JSONObject();
		data.put("ACOUNT_CODE", account.getText().toString());
		data.put("PASSWD", password.getText().toString());
		OnRequestListener onRequestListener = new OnRequestListener() {

			@Override
			public void onStrRequested(int what, String result, int token) {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onRequested(int what, JSONObject result, int token) {
				// Token 0 matches the last argument passed to post below, so only this request's
				// reply is handled.
				if (token == 0) {
					// The progress dialog closes before branching, so every outcome below,
					// including failure, leaves it closed.
					dismissDialog();
					Log.e(TAG, "result:" + result.toString());
					// Order matters: a clean STATUS_OK reply goes to parsing. Return code 100018
					// shows the server tip and clears both fields, 100002 clears only the
					// password, and a 900002 error shows the network message. Anything else gets
					// the generic failure toast.
					if (what == OnRequestListener.STATUS_OK
							&& !CommonUtils.isDataError(result)) {
						parseLoginResult(result);
					} else if (what == OnRequestListener.STATUS_OK
							&& result.optString("ACTION_RETURN_CODE")
									.equals("100018")) {
						showToast(result.optString("ACTION_RETURN_TIPS"));
						account.setText("");
						password.setText("");
					} else if (what == OnRequestListener.STATUS_OK
							&& result.optString("ACTION_RETURN_CODE")
									.equals("100002")) {
						showToast(result.optString("ACTION_RETURN_TIPS"));
						password.setText("");
					} else if (OnRequestListener.STATUS_ERR == what
							&& result.optString("ACTION_RETURN_CODE")
									.equals("900002")) {
						showToast(getResources().getString(
								R.string.network_error));
					} else {
						showToast(R.string.login_failure);
					}
				}
			}
		};
		JSONObject root = JsonUtil.buildJSON("LOGININ", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, onRequestListener, 0);
	}

	/**
	 * ACTION_INFO is decoded with SafeUtil when AppConfig.ENCR is set, then parsed as JSON. Each
	 * field is read with optString, so missing keys become empty strings.
	 */
	private void parseLoginResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (data != null) {
			try {
				if (AppConfig.ENCR) {
					data = SafeUtil.DecodeDataToText(data);
				}
				Log.e(TAG, "data: " + data.toString());
				JSONObject infoObject = new JSONObject(data);
				waybillInfo = new WayBillInfo();
				waybillInfo.setMerchantName(infoObject
						.optString("MERCHANT_NAME"));
				waybillInfo.setMerchantShortName(infoObject
						.optString("MER_SHORT_NAME"));
				waybillInfo.setOperaterId(infoObject
						.optString("OPERATER_ID"));
				waybillInfo.setUserId(infoObject.optString("USER_ID"));
				waybillInfo.setMerchantId(infoObject.optString("MER_ID"));
				waybillInfo.setAcountName(infoObject
						.optString("ACOUNT_NAME"));
				waybillInfo.setMobile(infoObject.optString("ACOUNT_CODE"));
				waybillInfo.setNetName(infoObject.optString("NET_NAME"));
				waybillInfo.setNetId(infoObject.optString("NET_ID"));
				waybillInfo.setRole(infoObject.optString("ACOUNT_ROLE"));
				waybillInfo.setCollectBank(infoObject
						.optString("ACQUIRING_BANK"));
				waybillInfo.setCollectBank(infoObject
						.optString("ACQUIRING_BANK"));
				waybillInfo.setEquipmentTypeList(getEquipmentType(infoObject
						.optString("NET_DEVICE_TYPES")));

				// Each flag becomes true only for the exact string "1"; any other value, or none,
				// leaves the WayBillInfo default.
				if ("1".equals(infoObject.optString("QD_ID_FLAG")))
					waybillInfo.setMerId(true);
				if ("1".equals(infoObject
						.optString("TERMINAL_REMARK_FLAG")))
					waybillInfo.setForcedRemark(true);
				if ("1".equals(infoObject.optString("DEAL_CANCEL_FLAG")))
					waybillInfo.setUndo(true);
				if ("0".equals(infoObject.optString("DEVICE_USE_FLAG")))
					isSelect = true;
				
				// Runs before finish so the checkbox state at the moment of success decides what
				// is remembered.
				saveAccount();
				
				// Both paths pass the same WAYBILL_INFO and finish this activity; only equipment
				// selection also receives IS_FROM_LOGIN.
				if (isSelect) {
					Intent intent = new Intent(mContext,
							EquipmentSelectActivity.class);
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					intent.putExtra("IS_FROM_LOGIN", true);
					startActivity(intent);
					finish();
				} else {
					Intent intent = new Intent(mContext, MyTabActivity.class);
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					startActivity(intent);
					finish();
				}

			} catch (Exception e) {
				// Bad JSON or a decode failure is only printed, so the user stays on this screen
				// with the dialog already closed.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same file and key that initView reads, so a ticked box makes the next launch prefill this
	 * account.
	 */
	private void saveAccount() {
		prefernces = getSharedPreferences(AppUtils.getPackageInfo(mContext).packageName,
				Context.MODE_PRIVATE);
		if (saveInfo.isChecked()) {
			Log.d(TAG, "checked");
			editor = prefernces.edit();
			editor.putString("ACCOUNT", account
					.getText().toString());
			editor.commit();
		} else {
			// clear removes every key in this preferences file, not only ACCOUNT.
			prefernces.edit().clear().commit();
		}
	}

	/**
	 * Splits on commas with no trimming: "A, B" gives "A" and " B".
	 */
	private ArrayList<String> getEquipmentType(String data) {
		if (!TextUtils.isEmpty(data)) {
			equipmentList = new ArrayList<String>();
			String[] array = data.split(",");
			for (int i = 0; i < array.length; i++) {
				equipmentList.add(array[i]);
			}
		}
		return equipmentList;
	}

	@Override
	public void onBackPressed() {
		// Cancels a pending login, then exits the whole app instead of going back.
		if (loadControler != null) {
			loadControler.cancel();
		}
		AppUtils.appExit(mContext);
	}

	/**
	 * Shows at most one toast per call: empty fields are reported before the phone-format check,
	 * and true comes back only when both pass.
	 */
	private boolean commitConfirm() {
		boolean flag = false;
		if (account.getText().toString().equals("")
				|| password.getText().toString().equals("")) {
			showToast(getResources().getString(R.string.login_empty));
		} else if (!AppUtils.isPhoneValid(account.getText().toString())) {
			showToast(getResources().getString(R.string.mobile_number_wrong));
		} else {
			flag = true;
		}

		return flag;
	}

}
