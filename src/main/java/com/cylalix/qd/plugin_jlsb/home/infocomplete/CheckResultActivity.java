/*
 * Shows the outcome of a merchant registration review and lets the user act on it. The shared
 * static AppConfig.infoCompleteStep selects one of five layouts in initData, which runs on every
 * resume and after each manual refresh. A status of 98 also starts two requests, one fetching the
 * transaction limits for display and one reporting the final registration status. A failing status
 * shows a button that forwards the WayBillInfo to the matching correction screen. The refresh icon
 * in the title bar queries the server status, copies the returned fields into the WayBillInfo and
 * the shared step, and redraws the page.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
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
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import org.json.JSONObject;

/**
 * 审核结果页面
 *
 */
public class CheckResultActivity extends BaseActivity implements View.OnClickListener {

    private Context mContext = null;
    private LinearLayout left_back_layout = null;
    private ImageView check_result_img = null;
    private TextView check_result_text = null;
    private TextView reson_text = null;
    private RelativeLayout credit_line_rel = null;
    private TextView per_day_text = null;
    private TextView per_month_text = null;
    private TextView per_piece_text = null;
    private Button re_shot_btn = null;
    /**
     * Comes from the launching Intent and is never null-checked; every failure branch and every
     * request reads it, so callers must supply the "WAYBILL_INFO" extra.
     */
    private WayBillInfo waybillInfo;
    /**
     * Holds only the most recently started request, so onBackPressed can cancel just that one;
     * checkPassRequests starts two, and only the second is kept.
     */
    private LoadControler loadControler;
    /**
     * Set only by parseCheckResult from AUTH_TIME; while empty, the reviewing layout falls back to
     * the time stored in waybillInfo.
     */
    private String commitTime = "";
    private static final String TAG = "CheckResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.checkresult);
        // Views must exist before initData runs in onResume, so initView is called here in
        // onCreate.
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-rendering on each resume picks up changes to the shared step made elsewhere while
        // this screen was paused.
        initData();
    }

    /**
     * Any step outside 94 to 98 matches no case and leaves the views as they were. After a
     * successful status upload the step becomes 90, so a later resume changes nothing and sends no
     * repeat requests.
     */
    private void initData() {
        switch (AppConfig.infoCompleteStep) {
            case 98:// 审核通过
                check_result_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31);
                check_result_text.setText(getString(R.string.check_pass));
                credit_line_rel.setVisibility(View.VISIBLE);
                re_shot_btn.setVisibility(View.INVISIBLE);
                check_result_img.setImageResource(R.drawable.check_result_pass);
                // Runs on every resume while the step is still 98, so returning to this screen
                // re-sends both requests until the upload succeeds.
                checkPassRequests();
                break;
            case 97:// 照片不合格
                String reason4 = waybillInfo.getUnPassReson();
                // Android's org.json optString gives the text "null" for a JSON null, so that
                // literal is treated the same as an empty reason and replaced by the default
                // message.
                if (TextUtils.isEmpty(reason4) || reason4.contentEquals("null")) {
                    reason4 = getString(R.string.pic_not_pass);
                }
                re_shot_btn.setText(getText(R.string.re_shot_and_check));
                check_result_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31);
                check_result_text.setText(getString(R.string.check_not_pass));
                reson_text.setText(String.format(getString(R.string.check_not_pass_reason_str), reason4));
                credit_line_rel.setVisibility(View.INVISIBLE);
                re_shot_btn.setVisibility(View.VISIBLE);
                re_shot_btn.setOnClickListener(this);
                check_result_img.setImageResource(R.drawable.check_result_fail);
                break;
            case 96:// 银行卡信息不合格
                String reason3 = waybillInfo.getUnPassReson();
                if (TextUtils.isEmpty(reason3) || reason3.contentEquals("null")) {
                    reason3 = getString(R.string.bankinfo_not_pass);
                }
                re_shot_btn.setText(getText(R.string.re_write_and_check));
                check_result_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31);
                check_result_text.setText(getString(R.string.check_not_pass));
                // The formatted reason string wraps the server MEMO if one was given, otherwise
                // the bank-info default text.
                reson_text.setText(String.format(getString(R.string.check_not_pass_reason_str), reason3));
                credit_line_rel.setVisibility(View.INVISIBLE);
                re_shot_btn.setVisibility(View.VISIBLE);
                re_shot_btn.setOnClickListener(this);
                check_result_img.setImageResource(R.drawable.check_result_fail);
                break;
            // Sets up the same widgets as the other failure branches; it differs only in its
            // button label and default reason, and onClick sends it to the same screen as 96.
            case 95:// 双证不合格
                re_shot_btn.setText(getText(R.string.re_complete_and_check));
                check_result_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 31);
                check_result_text.setText(getString(R.string.check_not_pass));
                String reason = waybillInfo.getUnPassReson();
                if (TextUtils.isEmpty(reason) || reason.contentEquals("null")) {
                    reason = getString(R.string.both_not_pass);
                }
                reson_text.setText(String.format(getString(R.string.check_not_pass_reason_str), reason));
                credit_line_rel.setVisibility(View.INVISIBLE);
                re_shot_btn.setVisibility(View.VISIBLE);
                re_shot_btn.setOnClickListener(this);
                check_result_img.setImageResource(R.drawable.check_result_fail);
                break;
            case 94:// 审核中
                // The smaller 15sp size fits the "checking" text, while the result branches use
                // 31sp for a short headline.
                check_result_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                check_result_text.setText(getString(R.string.checking_str));
                // Shows the submission time, preferring the freshly queried value over the one
                // carried in the Intent.
                reson_text.setText(String.format(getString(R.string.commit_time_str),
                        TextUtils.isEmpty(commitTime) ? waybillInfo.getAuthTime() : commitTime));
                credit_line_rel.setVisibility(View.INVISIBLE);
                re_shot_btn.setVisibility(View.INVISIBLE);
                check_result_img.setImageResource(R.drawable.checking);
                break;
        }

    }

    private void checkPassRequests() {
        // Both calls share one try, so an exception while building the limit request means the
        // status upload is never sent.
        try {
            getLimitRequest();
            uploadStatusRequest();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 上传注册状态
     *
     * @throws Exception
     */
    private void uploadStatusRequest() throws Exception {
        JSONObject datas = new JSONObject();
        // Reports the value 90, and only a successful reply moves the shared step to that same
        // value.
        datas.put("STATUS", "90");// 注册成功
        datas.put("MERCHANT_ID", waybillInfo.getMerchantId());
        OnRequestListener requestListener = new OnRequestListener() {

            @Override
            public void onStrRequested(final int id, final String result, final int actionId) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(final int id, final JSONObject result, final int actionId) {
                // The request below is posted with actionId 0, so only its replies are handled;
                // other ids are ignored.
                if (actionId == 0) {// 注册接口请求返回
                    Log.e(TAG, "平台返回:" + result.toString());
                    // The step changes only when the transport status is OK and CommonUtils
                    // reports no data error; on failure it stays 98 and the next resume retries.
                    if (id == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        AppConfig.infoCompleteStep = 90;
                    }
                }
            }
        };
        JSONObject mRequestData = JsonUtil.buildJSON("UPLOAD_REGISTERSTATUS", datas, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        Log.e(TAG, "请求数据:" + mRequestData.toString());

        // RequestManager calls back this listener; the returned controller overwrites the one from
        // getLimitRequest, which was started just before.
        loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, mRequestData.toString(),
                RequestManager.LOAD_NO_CACHE, requestListener, 0);

    }

    /**
     * 获取交易限额
     *
     * @throws Exception
     */
    private void getLimitRequest() throws Exception {
        final JSONObject data = new JSONObject();
        data.put("MERCHANT_ID", waybillInfo.getMerchantId());
        OnRequestListener requestListener = new OnRequestListener() {

            @Override
            public void onStrRequested(final int id, final String result, final int actionId) {

            }

            @Override
            public void onStart() {
                // The progress dialog shows while the limit request runs and is dismissed in
                // onRequested.
                showDialog();
            }

            @Override
            public void onRequested(final int id, final JSONObject result, final int actionId) {
                if (actionId == 0) {
                    dismissDialog();
                    Log.e(TAG, "平台返回:" + result.toString());
                    // On either a transport failure or a server-side data error, the server's
                    // ACTION_RETURN_TIPS is added to the toast when present; the limit texts keep
                    // their "0" placeholders.
                    if (id != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {
                        String reason = result.optString("ACTION_RETURN_TIPS");
                        if (!TextUtils.isEmpty(reason) && !reason.contentEquals("null")) {
                            showToast(getString(R.string.data_error) + reason);
                        } else {
                            showToast(getString(R.string.data_error));
                        }
                    } else {
                        parseLimitResult(result);
                    }
                }
            }
        };
        // buildJSON wraps the action name, payload, app id and the encryption flag into the
        // request envelope sent to CERTIF_URL.
        JSONObject mRequestData = JsonUtil.buildJSON("SELECT_CREDIT_REGISTER", data, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        Log.e(TAG, "请求数据:" + mRequestData.toString());

        loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, mRequestData.toString(),
                RequestManager.LOAD_NO_CACHE, requestListener, 0);

    }

    private void parseLimitResult(final JSONObject result) {
        // ACTION_INFO carries the payload as a JSON string, which may be encoded, rather than as a
        // nested object.
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                // With CERT_ENCR on, the payload must be decoded by SafeUtil first; parsing the
                // encoded text as JSON would throw and be caught below.
                if (AppConfig.CERT_ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "data: " + data.toString());
                JSONObject infoObject = new JSONObject(data);
                String debit = infoObject.optString("DEBIT_PER_MONEY_MAX");
                String creditPiece = infoObject.optString("CREDIT_PER_MONEY_MAX");
                String creditMonth = infoObject.optString("CREDIT_MONTH_MONEY_MAX");
                // Each limit text is overwritten only when its field is present, so a missing
                // field keeps the "0" placeholder from initView. For example, a
                // DEBIT_PER_MONEY_MAX of "5000" fills per_piece_str with "5000".
                if (!TextUtils.isEmpty(debit) && !debit.contentEquals("null")) {
                    per_piece_text.setText(String.format(getString(R.string.per_piece_str), debit));
                }
                if (!TextUtils.isEmpty(creditPiece) && !creditPiece.contentEquals("null")) {
                    // The CREDIT_PER_MONEY_MAX value goes into the per-day view using the
                    // per-piece format string.
                    per_day_text.setText(String.format(getString(R.string.per_piece_str), creditPiece));
                }
                if (!TextUtils.isEmpty(creditMonth) && !creditMonth.contentEquals("null")) {
                    per_month_text.setText(String.format(getString(R.string.per_month_str), creditMonth));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 初始化组件
     */
    private void initView() {
        initTitleBar();
        this.check_result_img = (ImageView) this.findViewById(R.id.check_result_img);
        this.check_result_text = (TextView) this.findViewById(R.id.check_result_text);
        this.reson_text = (TextView) this.findViewById(R.id.reson_text);
        this.credit_line_rel = (RelativeLayout) this.findViewById(R.id.credit_line_rel);
        per_day_text = (TextView) this.findViewById(R.id.per_day_text);
        re_shot_btn = (Button) this.findViewById(R.id.re_shot_btn);
        // The button's listener is attached here and again in each failure branch; onClick decides
        // what to do from the current step.
        re_shot_btn.setOnClickListener(this);
        per_day_text = (TextView) this.findViewById(R.id.per_day_text);
        per_month_text = (TextView) this.findViewById(R.id.per_month_text);
        per_piece_text = (TextView) this.findViewById(R.id.per_piece_text);

        // Placeholders keep the limit area readable until getLimitRequest fills in the real
        // values.
        per_piece_text.setText(String.format(getString(R.string.per_piece_str), "0"));
        per_day_text.setText(String.format(getString(R.string.per_piece_str), "0"));
        per_month_text.setText(String.format(getString(R.string.per_month_str), "0"));
    }

    /**
     * 初始化标题
     */
    private void initTitleBar() {
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
        TextView title_text = (TextView) findViewById(R.id.app_title_text);
        title_text.setText(getString(R.string.audit_result_str));
        findViewById(R.id.app_right_view).setVisibility(View.VISIBLE);
        ImageView right_ok_img = (ImageView) findViewById(R.id.right_ok_img);
        // Clearing the background leaves only the refresh icon visible. Clicks are handled on the
        // app_title_right_ok container, matched by id in onClick.
        right_ok_img.setBackgroundDrawable(null);
        right_ok_img.setImageResource(R.drawable.refresh_btn);
        findViewById(R.id.app_title_right_ok).setOnClickListener(this);

    }

    @Override
    public void onClick(final View v) {
        // The back arrow and the button are matched by identity against stored fields; the refresh
        // container is matched by view id.
        if (v == left_back_layout) {
            finish();
        } else if (v == re_shot_btn) {
            Intent intent = new Intent();
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            // The target screen is chosen by the step shown when the button is pressed. Step 95
            // and step 96 both lead to bank-info entry.
            switch (AppConfig.infoCompleteStep) {
                case 95:
                case 96:// 双证不合格;储蓄卡信息不合格
                    intent.setClass(mContext, BankInfoActivity.class);
                    break;
                case 97:// 照片不合格
                    intent.setClass(mContext, TakePictureActivity.class);
                    // The "reshot" flag tells TakePictureActivity to handle this as a retake
                    // rather than a first capture.
                    intent.putExtra("flag", "reshot");
                    break;
            }
            startActivity(intent);
            // Finishing removes this page, so returning from the correction screen does not land
            // back on a stale failure result.
            finish();
        } else if (v.getId() == R.id.app_title_right_ok) {
            try {
                // A failure while building the request is only logged, and no toast is shown.
                queryCheckRequest();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 查询审核状态
     *
     * @throws Exception
     */
    private void queryCheckRequest() throws Exception {
        JSONObject datas = new JSONObject();
        datas.put("MERCHANT_ID", waybillInfo.getMerchantId());
        OnRequestListener requestListener = new OnRequestListener() {
            @Override
            public void onStrRequested(final int id, final String result, final int actionId) {
            }

            @Override
            public void onStart() {
                showDialog();
            }

            @Override
            public void onRequested(final int id, final JSONObject result, final int actionId) {
                if (actionId == 0) {
                    dismissDialog();
                    // Reuses the limit request's error handling but with the server-unreachable
                    // message, separated from the server tip by ": ".
                    if (id != OnRequestListener.STATUS_OK || CommonUtils.isDataError(result)) {
                        String reason = result.optString("ACTION_RETURN_TIPS");
                        if (!TextUtils.isEmpty(reason) && !reason.contentEquals("null")) {
                            showToast(getString(R.string.server_unreachable) + ": " + reason);
                        } else {
                            showToast(getString(R.string.server_unreachable));
                        }
                    } else {
                        parseCheckResult(result);
                    }

                }
            }
        };

        JSONObject mRequestData = JsonUtil.buildJSON("AUTOREGISTER_STATUS", datas, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);

        loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, mRequestData.toString(),
                RequestManager.LOAD_NO_CACHE, requestListener, 0);

    }

    /**
     * Copies each non-empty, non-"null" field into the shared step and waybillInfo, then redraws
     * through initData. The state the failure buttons forward comes from here.
     */
    private void parseCheckResult(final JSONObject result) {
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.CERT_ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                Log.d(TAG, "data: " + data.toString());
                JSONObject obj = new JSONObject(data);
                String step = obj.optString("STATUS");
                String reason = obj.optString("MEMO");
                String name = obj.optString("LEGAL_NAME");
                String createTime = obj.optString("AUTH_TIME");
                String frontUrl = obj.optString("PIC_FRONT");
                String backUrl = obj.optString("PIC_BACK");
                if (!TextUtils.isEmpty(step) && !step.contentEquals("null")) {
                    // A STATUS that is not numeric throws NumberFormatException here. The catch
                    // then skips every later field and the redraw.
                    AppConfig.infoCompleteStep = Integer.valueOf(step);
                }
                if (!TextUtils.isEmpty(reason) && !reason.contentEquals("null")) {
                    waybillInfo.setUnPassReson(reason);
                }
                if (!TextUtils.isEmpty(name) && !name.contentEquals("null")) {
                    waybillInfo.setAcountName(name);
                }
                if (!TextUtils.isEmpty(createTime) && !createTime.contentEquals("null")) {
                    waybillInfo.setAuthTime(createTime);
                    // Stored twice: waybillInfo carries the time onward to other screens, while
                    // commitTime drives the reviewing text on this page.
                    commitTime = createTime;
                }
                if (!TextUtils.isEmpty(frontUrl) && !frontUrl.contentEquals("null")) {
                    waybillInfo.setPicFront(frontUrl);
                }
                if (!TextUtils.isEmpty(backUrl) && !backUrl.contentEquals("null")) {
                    // PIC_BACK is stored as the mug-shot picture in waybillInfo.
                    waybillInfo.setPicMugShot(backUrl);
                }
                // Redraws right away, because the server may have moved the step. For example, a
                // move from 94 to 98 switches to the pass layout and starts the limit and status
                // requests.
                initData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels only the last request posted by this page before leaving it.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }
}
