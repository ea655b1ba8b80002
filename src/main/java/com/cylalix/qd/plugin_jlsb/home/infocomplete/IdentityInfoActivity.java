/*
 * Collects the merchant's real name, ID number and business category, checks them locally, then
 * submits them to the certification server before moving on to the bank-info screen. The category
 * picker has two levels: the first tap on the top arrow fetches the category list with a
 * MER_CATEGORY request and caches it in allBilList, and later taps rebuild the spinner from that
 * cache. Picking a top category fills branchToShow from its "hqyCategorys" array and clears any
 * branch choice. Next-step runs checkInput, then validateRequest posts REGISTER_STEP1 with the
 * branch's settle rate; on success it saves the name and forwards the WayBillInfo. Both requests
 * keep their controller in loadControler so the back key can cancel the latest one.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.OnSpinnerSelectListener;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.SpinnerItem;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class IdentityInfoActivity extends BaseActivity implements
		OnClickListener {
	private static final String TAG = "IdentityInfoActivity";

	private Context mContext;
	private LinearLayout left_back_layout = null;

	private EditText realNameEdt = null;
	private EditText identityNoEdt = null;
	private Button nextStepBtn = null;

	/**
	 * Received from the launching intent under "WAYBILL_INFO"; supplies the merchant id for the
	 * request and is passed on to BankInfoActivity after the account name is set.
	 */
	private WayBillInfo waybillInfo;

	/**
	 * Filled by checkInput and read later by validateRequest, both for the payload and for the
	 * success handler.
	 */
	private String realNameStr = "";
	private String identityNoStr = "";
	private EditText biz_top_text = null;
	private EditText biz_branch_text = null;
	private ImageView biz_top_arrow_img = null;
	private ImageView biz_branch_arrow_img = null;
	/**
	 * Stays null until a top category is picked; showBranchList refuses to open the branch dialog
	 * while it is null.
	 */
	private SpinnerItem bizTopSelected = null;
	/**
	 * Reset to null whenever the top category changes; its itemNo holds the branch's settleRate,
	 * which is sent as SETTLE_RATE.
	 */
	private SpinnerItem bizBranchSelected = null;
	private RelativeLayout biz_branch_rel = null;
	/**
	 * Null means the list has not been fetched yet, so the top arrow sends a request instead of
	 * opening a dialog.
	 */
	private List<JSONObject> allBilList = null;
	private List<SpinnerItem> branchToShow = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.identityinfo);
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
				"WAYBILL_INFO");
		initView();

	}

	private void initView() {
		initTitleBar();

		realNameEdt = (EditText) findViewById(R.id.real_name_edt);
		identityNoEdt = (EditText) findViewById(R.id.identity_no_edt);
		identityNoEdt.addTextChangedListener(new IDCardTextChangeListener());
		nextStepBtn = (Button) findViewById(R.id.next_step_btn);
		nextStepBtn.setOnClickListener(this);
		biz_top_text = (EditText) findViewById(R.id.biz_top_text);
		biz_branch_text = (EditText) findViewById(R.id.biz_branch_text);
		biz_top_arrow_img = (ImageView) findViewById(R.id.biz_top_arrow_img);
		biz_top_arrow_img.setOnClickListener(this);
		biz_branch_arrow_img = (ImageView) findViewById(R.id.biz_branch_arrow_img);
		biz_branch_arrow_img.setOnClickListener(this);
		biz_branch_rel = (RelativeLayout) findViewById(R.id.biz_branch_rel);
		// The branch row stays hidden until a top category that has at least one branch is picked.
		biz_branch_rel.setVisibility(View.GONE);
	}
	/**
	 * Rolls the ID field back to the last accepted text when an edit adds a non-ASCII character or
	 * a disallowed letter. Any all-digit text is accepted at any length; at exactly 15 or 18
	 * characters, text ending in x or X is also accepted. For example "12345" is kept, "1234a" is
	 * rolled back, and 17 digits followed by "X" is kept.
	 */
	private class IDCardTextChangeListener implements TextWatcher{
		/**
		 * Last accepted value; resetLastInput restores it.
		 */
		String originText = "";
		/**
		 * Set just before a programmatic setText so that the onTextChanged call it triggers is
		 * skipped once and not checked again.
		 */
		boolean setAction = false;
		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {
			if(setAction){
				setAction = false;
			}else{
				// Reads the whole field rather than the changed span, so each check covers the
				// full current text.
				String or = identityNoEdt.getText().toString().trim();
				if(isCN(or)){
					resetLastInput();
				}else{
					int len = or.length();
					// Only lengths 15 and 18 may contain a non-digit, and then only a trailing x
					// or X.
					if(len != 15 && len != 18){
						if(!TextUtils.isDigitsOnly(or)){
							resetLastInput();
							return;
						}
					}else if(!TextUtils.isDigitsOnly(or) && !or.endsWith("x") && !or.endsWith("X")){
						resetLastInput();
						return;
					}
					originText = or;
				}
			}
		}
		private void resetLastInput(){
			setAction = true;
			identityNoEdt.setText(originText);
			// Puts the cursor at the end of the restored text.
			identityNoEdt.setSelection(originText.length());
		}
		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
				int arg3) {

		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}

		/**
		 * Returns true when the UTF-8 byte count differs from the character count, which happens
		 * as soon as one character is outside ASCII; a Chinese character, for example, takes three
		 * bytes. Returns false if encoding fails.
		 */
		private boolean isCN(String str) {
			boolean result = false;
			try {
				byte[] b = str.getBytes("UTF-8");
				if (b.length != str.length()) {
					result = true;
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		}
	}

	private void initTitleBar() {
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);

		TextView title = (TextView) findViewById(R.id.app_title_text);
		title.setText(getString(R.string.identity_info_str));

		// INVISIBLE hides the right view but keeps its space in the title bar.
		findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		if (v == nextStepBtn) {
			if (checkInput()) {
				try {
					validateRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (v == left_back_layout) {
			finish();
		} else if (v == biz_top_arrow_img) {
			// The first tap fetches the list. Later taps reuse the cached JSON objects without
			// sending another request.
			if (allBilList == null) {
				try {
					queryBizListRequest();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				int len = allBilList.size();
				if (len > 0) {
					List<SpinnerItem> list = new ArrayList<SpinnerItem>();
					for (int i = 0; i < len; i++) {
						String name = allBilList.get(i).optString(
								"classification");
						// itemNo is the index as text. Items are added in allBilList order, so a
						// spinner position is also an index into allBilList.
						String no = i + "";
						SpinnerItem item = new SpinnerItem();
						item.itemName = name;
						item.itemNo = no;
						list.add(item);
					}
					showTopListOptions(list);
				} else {
					showToast(R.string.biz_list_empty);
				}
			}
		} else if (v == biz_branch_arrow_img) {
			showBranchList();
		}

	}

	/**
	 * Opens a dialog over branchToShow, which initBranhListOptions builds when a top category is
	 * chosen.
	 */
	private void showBranchList() {
		if (bizTopSelected == null) {
			showToast(R.string.chose_biz_plz);
		} else {
			SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
					branchToShow, new OnSpinnerSelectListener() {

						@Override
						public void OnSpinnerSelected(int position,
								SpinnerItem selectedItem) {
							bizBranchSelected = selectedItem;
							biz_branch_text.setText(bizBranchSelected.itemName);

						}
					});
			sd.show();
		}

	}

	/**
	 * Sends an empty payload wrapped by JsonUtil.buildJSON with the MER_CATEGORY action, the app
	 * id and the encryption flag. The request is posted to CERTIF_URL with no cache and actionId
	 * 0, and the listener acts only on that id.
	 */
	private void queryBizListRequest() throws Exception {
		JSONObject data = new JSONObject();

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
				showDialog();

			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					dismissDialog();

					Log.e(TAG, "平台返回:" + result.toString());

					// A failure is a non-OK status or a result that CommonUtils flags as a data
					// error. The server tip is appended unless it is empty or the literal text
					// "null".
					if (code != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {

						String reason = result.optString("ACTION_RETURN_TIPS");
						if (!TextUtils.isEmpty(reason)
								&& !reason.contentEquals("null")) {
							showToast(getString(R.string.data_error) + ": "
									+ reason);
						} else {
							showToast(getString(R.string.data_error));
						}
						return;
					}
					parseBizListResult(result);

				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {

			}

		};

		JSONObject root = JsonUtil.buildJSON("MER_CATEGORY", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
		Log.e(TAG, "请求数据:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, root.toString(),
				RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Decrypts ACTION_INFO when CERT_ENCR is set, parses it, and caches the MER_CATEGORY array.
	 * allBilList is assigned only for a non-empty array, so a missing or empty answer leaves it
	 * null and the next tap sends the request again.
	 */
	private void parseBizListResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (data != null) {
			try {
				if (AppConfig.CERT_ENCR) {
					data = SafeUtil.DecodeDataToText(data);// 解密
				}
				Log.d(TAG, "data: " + data.toString());
				JSONObject infoObject = new JSONObject(data);
				List<SpinnerItem> list = new ArrayList<SpinnerItem>();
				JSONArray arr = infoObject.optJSONArray("MER_CATEGORY");
				if (arr == null) {
					showToast(R.string.biz_list_empty);
				} else {
					int len = arr.length();
					if (len > 0) {
						allBilList = new ArrayList<JSONObject>();
						for (int i = 0; i < len; i++) {
							JSONObject obj = arr.getJSONObject(i);
							allBilList.add(obj);
							String name = obj.optString("classification");
							String no = i + "";
							SpinnerItem item = new SpinnerItem();
							item.itemName = name;
							item.itemNo = no;
							list.add(item);
						}
						showTopListOptions(list);
					} else {
						showToast(R.string.biz_list_empty);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Selecting a top item clears the branch choice first, so a branch picked under the previous
	 * top category can't be submitted with the new one.
	 */
	private void showTopListOptions(List<SpinnerItem> list) {
		SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(list,
				new OnSpinnerSelectListener() {
					@Override
					public void OnSpinnerSelected(int position,
							SpinnerItem selectedItem) {
						bizBranchSelected = null;
						biz_branch_text.setText("");
						bizTopSelected = selectedItem;
						biz_top_text.setText(bizTopSelected.itemName);
						initBranhListOptions(position);

					}
				});
		sd.show();
	}

	/**
	 * Builds branch items whose itemNo is the "settleRate" string rather than an index;
	 * validateRequest sends that value. The branch row is shown only when the array is non-empty.
	 */
	private void initBranhListOptions(int position) {
		JSONObject data = allBilList.get(position);
		JSONArray arr = data.optJSONArray("hqyCategorys");
		if (arr != null) {
			int len = arr.length();
			if (len > 0) {
				biz_branch_rel.setVisibility(View.VISIBLE);
				branchToShow = new ArrayList<SpinnerDialog.SpinnerItem>();
				for (int i = 0; i < len; i++) {
					JSONObject obj = arr.optJSONObject(i);
					SpinnerItem item = new SpinnerDialog.SpinnerItem();
					item.itemName = obj.optString("classification");
					item.itemNo = obj.optString("settleRate");
					branchToShow.add(item);
				}
			} else {
				biz_branch_rel.setVisibility(View.GONE);
			}
		} else {
			biz_branch_rel.setVisibility(View.GONE);
		}
	}

	/**
	 * Checks the name, then the ID number, then the branch text, and stops at the first failure by
	 * focusing the field and showing a toast. The branch text also fails when it still equals the
	 * hint string. realNameStr is stored even if a later check fails.
	 */
	private boolean checkInput() {
		boolean bool = false;
		realNameStr = realNameEdt.getText().toString().trim();
		if (TextUtils.isEmpty(realNameStr)) {
			showToast(R.string.real_name_null);
			realNameEdt.requestFocus();
		} else if (!AppUtils.validateName(realNameStr)) {
			realNameEdt.requestFocus();
			showToast(R.string.real_name_error);
		} else {
			identityNoStr = identityNoEdt.getText().toString().trim();
			if (TextUtils.isEmpty(identityNoStr)) {
				identityNoEdt.requestFocus();
				showToast(R.string.identity_no_null);
			} else if (!AppUtils.isCertificateIdValid(identityNoStr)) {
				identityNoEdt.requestFocus();
				showToast(R.string.identity_no_error);
			} else {

				String biz = biz_branch_text.getText().toString();
				if (TextUtils.isEmpty(biz)
						|| biz.contentEquals(getString(R.string.hint_chose_biz))) {
					showToast(R.string.chose_biz_plz);
					biz_branch_text.requestFocus();
				} else {
					bool = true;
				}

			}
		}

		return bool;
	}

	/**
	 * Relies on checkInput having filled realNameStr and identityNoStr, and reads
	 * bizBranchSelected.itemNo for SETTLE_RATE, so a branch must have been chosen.
	 */
	private void validateRequest() throws Exception {
		JSONObject data = new JSONObject();
		data.put("NAME", realNameStr);
		data.put("CERTIFICATENUM", identityNoStr);
		data.put("MERCHANT_ID", waybillInfo.getMerchantId());
		data.put("SETTLE_RATE", bizBranchSelected.itemNo);

		OnRequestListener listener = new OnRequestListener() {

			@Override
			public void onStart() {
				showDialog();

			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					dismissDialog();

					Log.e(TAG, "平台返回:" + result.toString());

					if (code != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {

						String reason = result.optString("ACTION_RETURN_TIPS");
						if (!TextUtils.isEmpty(reason)
								&& !reason.contentEquals("null")) {
							showToast(getString(R.string.identity_commit_fail)
									+ ": " + reason);
						} else {
							showToast(getString(R.string.identity_commit_fail));
						}
						return;
					}
					showToast(R.string.identity_commit_success);
					// Sets the shared static progress marker before moving to the next step.
					AppConfig.infoCompleteStep = 92;
					Intent intent = new Intent(mContext,
							BankInfoActivity.class);
					waybillInfo.setAcountName(realNameStr);
					// The preferences file is named from the phone number plus "name"; mode 0 is
					// private. commit writes it before the next screen starts.
					SharedPreferences spf = getSharedPreferences(waybillInfo
							.getPhone() + "name", 0);
					SharedPreferences.Editor ed = spf.edit();
					ed.putString("name", realNameStr);
					ed.commit();
					intent.putExtra("WAYBILL_INFO", waybillInfo);
					startActivity(intent);
					// Finishing keeps the back key from returning to this completed step.
					finish();

				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {

			}

		};

		JSONObject root = JsonUtil.buildJSON("REGISTER_STEP1", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
		Log.e(TAG, "请求数据:" + root.toString());
		loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, root.toString(),
				RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * 当前请求的控制器，返回时用于取消
	 */
	private LoadControler loadControler;

	/**
	 * Cancels the last started request, if there is one, before the screen closes.
	 */
	@Override
	public void onBackPressed() {
		if (loadControler != null)
			loadControler.cancel();
		super.onBackPressed();
	}

}
