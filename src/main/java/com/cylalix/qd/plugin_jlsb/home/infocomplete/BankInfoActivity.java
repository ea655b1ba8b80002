/*
 * Collects a merchant's bank card details, submits them as one step of an info-completion flow,
 * then moves on to the next screen. The WayBillInfo passed in the intent under "WAYBILL_INFO"
 * supplies the account name and merchant id, and it is forwarded onward. Head banks and branch
 * banks come from server requests, and each result opens a SpinnerDialog. Provinces and cities
 * come from a local database through DBManager. Every choice is held in a SpinnerItem field, and
 * choosing a higher level clears the levels that depend on it. The submit button validates with
 * checkInput before posting, and the success handler picks the next activity from the shared
 * AppConfig.infoCompleteStep.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.DBManager;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.common.view.BankNoEditText;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.OnSpinnerSelectListener;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.SpinnerItem;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 银行卡信息界面
 */
public class BankInfoActivity extends BaseActivity implements OnClickListener {

    /**
     * Log tag for the request and response dumps that the three network methods write.
     */
    private static final String TAG = "BankInfoActivity";
    /**
     * Same object as this, kept so the dialogs built inside anonymous listeners get the activity
     * rather than the listener.
     */
    private Context mContext;

    private LinearLayout left_back_layout = null;
    /**
     * Holds only the most recently posted request, because each of the three request methods
     * overwrites it; onBackPressed cancels whatever it holds.
     */
    private LoadControler loadControler = null;

    private TextView account_name_text = null;
    private BankNoEditText bankcardNoEdt = null;
    private TextView bankNameText = null;
    /**
     * Declared as TextView but bound to an EditText in initView. The user types branch keywords
     * into it for queryBranchListRequest, and a chosen branch name overwrites it.
     */
    private TextView branckBankNameText = null;
    private TextView bankProvinceText = null;
    private TextView bankCityText = null;
    private ImageView bankArrowImg = null;
    private ImageView branchArrowImg = null;

    private ImageView provinceArrowImg = null;
    private ImageView cityArrowImg = null;
    private Button nextStepBtn = null;

    /**
     * Card digits with spaces removed. checkInput fills it and commitBankInfoRequest sends it, so
     * it stays empty until the first submit attempt.
     */
    private String bankCardNo = "";
    /**
     * Taken from the launching intent. It supplies the account name and merchant id, is updated
     * with AUTH_TIME on success, and is passed to the next screen.
     */
    private WayBillInfo waybillInfo;

    /**
     * Chosen head bank. Its itemNo keys the branch query, and choosing a new one clears the
     * branch.
     */
    private SpinnerItem topBankSelected = null;
    private SpinnerItem branchBankSelected = null;

    /**
     * Province and city items come from the local database, with itemNo holding the code column.
     * The province code filters the city query.
     */
    private SpinnerItem provinceSelected = null;
    private SpinnerItem citySelected = null;

    /**
     * Reopened for each province or city lookup and closed straight after it, so no database stays
     * open between clicks.
     */
    private DBManager dbm;
    private SQLiteDatabase db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bankinfo);
        mContext = this;
        // Cast without a null check. initData and every request read from it, so the activity must
        // be started with this extra.
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
                "WAYBILL_INFO");

        // initView must run first, because initData writes into account_name_text, which initView
        // binds.
        initView();
        initData();
    }

    private void initData() {
        String name = waybillInfo.getAcountName();
        // A literal "null" string is treated like a missing name, so the label is blanked instead
        // of showing that word.
        if (TextUtils.isEmpty(name) || name.contentEquals("null")) {
            account_name_text.setText("");
        } else {
            // The name is substituted into the account_name_str format resource with
            // String.format.
            account_name_text.setText(String.format(
                    getString(R.string.account_name_str), name));
        }
    }

    private void initView() {
        initTitleBar();
        account_name_text = (TextView) findViewById(R.id.account_name_text);
        bankcardNoEdt = (BankNoEditText) findViewById(R.id.bankcard_no_edt);
        bankNameText = (TextView) findViewById(R.id.bank_name_text);
        branckBankNameText = (EditText) findViewById(R.id.branck_bank_name_text);
        bankProvinceText = (TextView) findViewById(R.id.bank_province_text);
        bankCityText = (TextView) findViewById(R.id.bank_city_text);
        // Only the arrow images open the pickers, not the text views. Each arrow uses this
        // activity as its click listener, and onClick dispatches by view identity.
        bankArrowImg = (ImageView) findViewById(R.id.bank_arrow_img);
        bankArrowImg.setOnClickListener(this);
        branchArrowImg = (ImageView) findViewById(R.id.branch_bank_arrow_img);
        branchArrowImg.setOnClickListener(this);
        provinceArrowImg = (ImageView) findViewById(R.id.province_arrow_img);
        provinceArrowImg.setOnClickListener(this);
        cityArrowImg = (ImageView) findViewById(R.id.city_arrow_img);
        cityArrowImg.setOnClickListener(this);
        nextStepBtn = (Button) findViewById(R.id.next_step_btn);
        nextStepBtn.setOnClickListener(this);
    }

    private void initTitleBar() {
        left_back_layout = (LinearLayout) this.findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
        TextView titleText = (TextView) findViewById(R.id.app_title_text);
        titleText.setText(getString(R.string.gather_bank_str));
        // The right slot of the shared title bar is hidden, but it still takes its layout space
        // because it is INVISIBLE rather than GONE.
        findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Dispatch compares view references, so only the exact views registered in initView and
        // initTitleBar react.
        if (v == left_back_layout) {
            this.finish();
        } else if (v == bankArrowImg) {
            // Exceptions from building the JSON or posting are only printed. A failed request
            // leaves the screen unchanged and shows no message.
            try {
                queryBankListRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v == branchArrowImg) {
            // Branch lookup needs a chosen head bank for its code and a non-empty keyword in the
            // branch field. Each missing piece gives its own toast and sends no request.
            if (topBankSelected == null
                    || TextUtils.isEmpty(topBankSelected.itemName)) {
                showToast(R.string.select_top_first);
            } else {
                String keyWords = branckBankNameText.getText().toString()
                        .trim();
                if (TextUtils.isEmpty(keyWords)) {
                    showToast(R.string.input_branch_keyword_first);
                } else {
                    try {
                        queryBranchListRequest(keyWords);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (v == provinceArrowImg) {
            selectProvinceFromDb();
        } else if (v == cityArrowImg) {
            if (provinceSelected == null
                    || TextUtils.isEmpty(provinceSelected.itemName)) {
                showToast(R.string.select_province_first);
            } else {
                // A province with an empty code is ignored silently, since the city query filters
                // on that code.
                if (!TextUtils.isEmpty(provinceSelected.itemNo)) {
                    selectCityFromDb(provinceSelected.itemNo);
                }
            }
        } else if (v == nextStepBtn) {
            // Submits only when every check passes. checkInput also fills bankCardNo, which the
            // request then sends.
            if (checkInput()) {
                try {
                    commitBankInfoRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reads every row of the province table into spinner items and shows them in a picker. The
     * database is opened and closed on each call.
     */
    private void selectProvinceFromDb() {
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        List<SpinnerItem> list = new ArrayList<SpinnerItem>();
        try {
            String sql = "select * from province";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                String code = cursor.getString(cursor.getColumnIndex("code"));
                // The display name is read as a blob from the third column (index 2) and decoded
                // as GBK, while the code is looked up by column name.
                byte[] bytes = cursor.getBlob(2);
                String name = new String(bytes, "gbk");
                SpinnerItem item = new SpinnerItem();
                item.itemName = name;
                item.itemNo = code;
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Closing happens after the try block, so it runs whether or not the query threw.
        dbm.closeDatabase();
        db.close();
        SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(list,
                new OnSpinnerSelectListener() {

                    @Override
                    public void OnSpinnerSelected(int position,
                            SpinnerItem selectedItem) {
                        // Picking a province invalidates the earlier city and branch, so both
                        // selections and their texts are cleared and must be chosen again.
                        provinceSelected = selectedItem;
                        bankProvinceText.setText(provinceSelected.itemName);
                        citySelected = null;
                        bankCityText.setText("");
                        branchBankSelected = null;
                        branckBankNameText.setText("");
                    }
                });
        sd.show();
    }

    /**
     * Same steps as the province lookup, limited to rows whose pcode equals the given province
     * code through a bound ? parameter.
     */
    private void selectCityFromDb(String provinceCode) {
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();
        List<SpinnerItem> list = new ArrayList<SpinnerItem>();
        try {
            String sql = "select * from city where pcode=?";
            Cursor cursor = db.rawQuery(sql, new String[] { provinceCode });
            while (cursor.moveToNext()) {
                String code = cursor.getString(cursor.getColumnIndex("code"));
                byte[] bytes = cursor.getBlob(2);
                String name = new String(bytes, "gbk");
                SpinnerItem item = new SpinnerItem();
                item.itemName = name;
                item.itemNo = code;
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        dbm.closeDatabase();
        db.close();
        SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(list,
                new OnSpinnerSelectListener() {

                    @Override
                    public void OnSpinnerSelected(int position,
                            SpinnerItem selectedItem) {
                        // A new city clears only the branch and keeps the province.
                        citySelected = selectedItem;
                        bankCityText.setText(citySelected.itemName);
                        branchBankSelected = null;
                        branckBankNameText.setText("");
                    }
                });
        sd.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For request code 100 with RESULT_OK, takes the SpinnerItem in the extra "item" as the
        // chosen branch and shows its name. Other results are ignored.
        if (requestCode == 100
                && resultCode == RESULT_OK) {
            branchBankSelected = (SpinnerItem) data
                    .getSerializableExtra("item");
            branckBankNameText.setText(branchBankSelected.itemName);
        }
    }

    /**
     * Sends the full selection as a REGISTER_STEP2 request. Every selection field is dereferenced
     * here, so this depends on checkInput having passed and on a head bank having been picked.
     */
    private void commitBankInfoRequest() throws Exception {
        JSONObject data = new JSONObject();
        // Each choice is sent as a code and name pair, taken from itemNo and itemName of its
        // SpinnerItem.
        data.put("BANK_CARD", bankCardNo);
        data.put("MERCHANT_ID", waybillInfo.getMerchantId());
        data.put("HEAD_BANKNO", topBankSelected.itemNo);
        data.put("HEAD_NAME", topBankSelected.itemName);
        data.put("CHILD_BANKNO", branchBankSelected.itemNo);
        data.put("CHILD_NAME",
                branchBankSelected.itemName);
        data.put("PROVINCE_CODE", provinceSelected.itemNo);
        data.put("PROVINCE_NAME", provinceSelected.itemName);
        data.put("CITY_CODE", citySelected.itemNo);
        data.put("CITY_NAME", citySelected.itemName);

        // Only actionId 0 is handled, matching the id passed to post below. onStart shows the
        // progress dialog, and onRequested dismisses it before anything else.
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
                    // A non-OK status or a data error flagged by CommonUtils counts as failure.
                    // The server's ACTION_RETURN_TIPS is appended after a colon when it is present
                    // and not the text "null".
                    if (code != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {
                        String reason = result
                                .optString("ACTION_RETURN_TIPS");
                        if (TextUtils.isEmpty(reason)
                                || reason.contentEquals("null")) {
                            showToast(getString(R.string.bank_info_commit_fail_str));
                        } else {
                            showToast(new StringBuilder(
                                    getString(R.string.bank_info_commit_fail_str))
                                    .append(": ").append(reason).toString());
                        }
                    } else {
                        showToast(R.string.bank_info_commit_success_str);
                        // Success moves on through parseBankResult, which ends this activity.
                        parseBankResult(result);
                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

        };

        // JsonUtil.buildJSON wraps the payload with the action name, app id and the CERT_ENCR
        // flag. The result is posted as text to AppData.CERTIF_URL without caching.
        JSONObject root = JsonUtil.buildJSON("REGISTER_STEP2", data,
                this, ((AppConfig) getApplication()).getAppId(),
                AppConfig.CERT_ENCR);
        Log.e(TAG, "请求数据:" + root.toString());
        loadControler = RequestManager.getInstance(this).post(
                AppData.CERTIF_URL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    private void parseBankResult(JSONObject result) {
        Intent intent = new Intent();
        // Chooses the next screen from the shared step value. When it is 96, the flow goes to
        // CheckResultActivity and the step becomes 94; any other value sets it to 93 and opens
        // TakePictureActivity with flag "normal".
        if (96 == AppConfig.infoCompleteStep) {
            intent.setClass(mContext, CheckResultActivity.class);
            AppConfig.infoCompleteStep = 94;
        } else {
            AppConfig.infoCompleteStep = 93;
            intent.setClass(mContext, TakePictureActivity.class);
            intent.putExtra("flag", "normal");
        }
        // An absent ACTION_INFO yields an empty string. Parsing that throws and is caught, so the
        // step change and the navigation below still happen.
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                // Decoding here is controlled by AppConfig.ENCR, not by the CERT_ENCR flag the
                // request was built with.
                if (AppConfig.ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "data: " + data.toString());
                JSONObject tempObject = new JSONObject(data);

                String authTime = tempObject
                        .optString("AUTH_TIME");
                // AUTH_TIME is copied into waybillInfo only when present and not the text "null";
                // otherwise the earlier value is kept.
                if (!TextUtils.isEmpty(authTime)
                        && !authTime.contentEquals("null")) {
                    waybillInfo.setAuthTime(authTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The possibly updated WayBillInfo goes to the next screen, and finishing removes this
        // screen from the back stack.
        intent.putExtra("WAYBILL_INFO", waybillInfo);
        startActivity(intent);
        this.finish();
    }

    /**
     * Asks the server, as a SELECT_CHILDBANKNO request, for branches of the chosen head bank whose
     * names match the typed keyword.
     */
    private void queryBranchListRequest(String keyWorkds) throws Exception {
        JSONObject data = new JSONObject();
        data.put("HEAD_BANK_CODE", topBankSelected.itemNo);
        data.put("BANK_NAME", keyWorkds);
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
                    // Same failure rule as the commit request, but the toast uses the generic
                    // data_error text.
                    if (code != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {
                        String reason = result
                                .optString("ACTION_RETURN_TIPS");
                        if (TextUtils.isEmpty(reason)
                                || reason.contentEquals("null")) {
                            showToast(getString(R.string.data_error));
                        } else {
                            showToast(new StringBuilder(
                                    getString(R.string.data_error)).append(": ")
                                    .append(reason).toString());
                        }
                    } else {
                        // A return code of "500002" on an otherwise successful response carries no
                        // list. Its tips text is shown, and focus returns to the branch field so
                        // the keyword can be edited.
                        if ("500002"
                                .contentEquals(result
                                        .optString("ACTION_RETURN_CODE"))) {
                            showToast(result
                                    .optString("ACTION_RETURN_TIPS"));
                            branckBankNameText.requestFocus();
                        } else {
                            parseBranchListResult(result);
                        }
                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

        };

        JSONObject root = JsonUtil.buildJSON(
                "SELECT_CHILDBANKNO", data, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        Log.e(TAG, "请求数据:" + root.toString());
        loadControler = RequestManager.getInstance(this).post(
                AppData.CERTIF_URL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Decodes ACTION_INFO when CERT_ENCR is set, then reads the array stored under HEAD_BANKNO and
     * turns each NAME and CODE pair into a spinner item.
     */
    private void parseBranchListResult(JSONObject result) {
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.CERT_ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "data: " + data.toString());
                JSONObject tempObject = new JSONObject(data);
                List<SpinnerItem> list = new ArrayList<SpinnerItem>();
                JSONArray arr = tempObject
                        .optJSONArray("HEAD_BANKNO");
                // A missing or empty array shows the branch_bank_empty toast and opens no dialog.
                if (arr == null) {
                    showToast(R.string.branch_bank_empty);
                    return;
                }
                int len = arr.length();
                if (len <= 0) {
                    showToast(R.string.branch_bank_empty);
                    return;
                }
                JSONObject obj;
                for (int i = 0; i < len; i++) {
                    // getJSONObject throws when an entry is not an object, and the catch below
                    // then drops the whole list without showing a dialog.
                    obj = arr.getJSONObject(i);
                    SpinnerItem item = new SpinnerItem();
                    item.itemName = obj.optString("NAME");
                    item.itemNo = obj.optString("CODE");
                    list.add(item);
                }
                SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
                        list, new OnSpinnerSelectListener() {

                            @Override
                            public void OnSpinnerSelected(int position,
                                    SpinnerItem selectedItem) {
                                // Choosing a branch replaces only the branch and keeps the higher
                                // selections.
                                branchBankSelected = selectedItem;
                                branckBankNameText
                                        .setText(branchBankSelected.itemName);
                            }
                        });
                sd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Requests the head bank list for the merchant, reading waybillInfo's merchantId field
     * directly.
     */
    private void queryBankListRequest() throws Exception {
        JSONObject data = new JSONObject();
        data.put("MERCHANT_ID", waybillInfo.merchantId);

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
                        String reason = result
                                .optString("ACTION_RETURN_TIPS");
                        if (TextUtils.isEmpty(reason)
                                || reason.contentEquals("null")) {
                            showToast(new StringBuilder(
                                    getString(R.string.data_error)).append(
                                    reason).toString());
                        } else {
                            showToast(new StringBuilder(
                                    getString(R.string.data_error)).append(": ")
                                    .append(reason).toString());
                        }
                    } else {
                        // Success opens the head bank picker.
                        parseBankListResult(result);
                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

        };

        JSONObject root = JsonUtil.buildJSON(
                "SELECT_HEADBANKNO", data, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        Log.e(TAG, "请求数据:" + root.toString());
        loadControler = RequestManager.getInstance(this).post(
                AppData.CERTIF_URL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Works like parseBranchListResult: decodes when CERT_ENCR is set, reads HEAD_BANKNO, and
     * builds items from NAME and CODE, with top_bank_empty shown for a missing or empty array.
     */
    private void parseBankListResult(JSONObject result) {
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.CERT_ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "data: " + data.toString());
                JSONObject tempObject = new JSONObject(data);
                List<SpinnerItem> list = new ArrayList<SpinnerItem>();
                JSONArray arr = tempObject
                        .optJSONArray("HEAD_BANKNO");
                if (arr == null) {
                    showToast(R.string.top_bank_empty);
                    return;
                }
                int len = arr.length();
                if (len <= 0) {
                    showToast(R.string.top_bank_empty);
                    return;
                }
                JSONObject obj;
                for (int i = 0; i < len; i++) {
                    obj = arr.getJSONObject(i);
                    SpinnerItem item = new SpinnerItem();
                    item.itemName = obj.optString("NAME");
                    item.itemNo = obj.optString("CODE");
                    list.add(item);
                }
                SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
                        list, new OnSpinnerSelectListener() {

                            @Override
                            public void OnSpinnerSelected(int position,
                                    SpinnerItem selectedItem) {
                                // A new head bank invalidates any branch chosen under the old one,
                                // so the branch is cleared.
                                topBankSelected = selectedItem;
                                bankNameText.setText(topBankSelected.itemName);
                                branchBankSelected = null;
                                branckBankNameText.setText("");
                            }
                        });
                sd.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Checks in a fixed order and stops at the first failure with a single toast: card number,
     * then province, then city, then branch. Each selection must exist, have a non-empty name, and
     * its text view must not still show the hint string.
     */
    private boolean checkInput() {
        boolean result = false;
        // Spaces are removed before validation, so "1234 5678 9012" becomes "123456789012", and
        // that stripped form is what gets sent.
        bankCardNo = bankcardNoEdt.getText().toString().replaceAll(" ", "");
        if (!CommonUtils.checkBankCard(bankCardNo)) {
            showToast(R.string.input_correct_bank_card_no_plz);
        } else if (provinceSelected == null
                || TextUtils.isEmpty(provinceSelected.itemName)
                || bankProvinceText.getText().toString()
                        .contentEquals(getString(R.string.hint_province))) {
            showToast(R.string.choose_province_plz);
        } else if (citySelected == null
                || TextUtils.isEmpty(citySelected.itemName)
                || bankCityText.getText().toString()
                        .contentEquals(getString(R.string.hint_city))) {
            showToast(R.string.choose_city_plz);
        } else if (branchBankSelected == null
                || TextUtils.isEmpty(branchBankSelected.itemName)
                || branckBankNameText.getText().toString()
                        .contentEquals(getString(R.string.hint_chose_branch_bank))) {
            showToast(R.string.choose_branck_plz);
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Cancels the latest request held in loadControler before the normal back handling
        // finishes the screen.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }

}
