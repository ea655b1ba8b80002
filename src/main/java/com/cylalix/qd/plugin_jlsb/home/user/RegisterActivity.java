/*
 * Drives a phone-number registration screen: the user asks for an SMS code, fills in a password
 * twice and submits. Both buttons run validation first. Validation copies the trimmed field values
 * into the activity's string fields, and the request builders then read those fields, so a check
 * must always run just before its request. A successful code request starts a background countdown
 * that posts tick messages to a main-thread Handler, which locks and relabels the code button
 * until the countdown ends. A successful registration returns the phone number to the caller and
 * closes the screen.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.view.LinedTextView;
import com.cylalix.qd.plugin_jlsb.home.infocomplete.ServiceAgreementActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 用户注册
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "RegisterActivity";

    private Context mContext = null;

    private LinearLayout left_back_layout = null;
    private LinearLayout title_right_layout = null;
    private EditText phoneNoEdt = null;
    private EditText msgAutCodeEdt = null;
    private EditText pwdEdt = null;
    private EditText confirmPwdEdt = null;
    private CheckBox agreeCk = null;
    private Button getAutCodeBtn = null;
    private Button confirmBtn = null;
    private LinedTextView readRegText = null;
    private TextView low_level_tv = null;
    private TextView middle_level_tv = null;
    private TextView high_level_tv = null;

    /**
     * Snapshots of the trimmed inputs. They are written only by checkPhone and checkInput and read
     * by the two request builders; they stay empty until a check has run.
     */
    private String phoneNoStr = "";
    private String authcodeStr = "";
    private String pwdStr = "";
    private String confirmpwdStr = "";

    /**
     * Single-thread scheduler for the code countdown. It is created in openTimer and shut down and
     * cleared in stopTimer, so null means no countdown is running.
     */
    private ScheduledExecutorService ses = null;
    /**
     * Countdown value shown on the code button. openTimer resets it to 120, and the scheduled task
     * decrements it off the main thread.
     */
    private int seconds = 120;
    /**
     * Gate for the code button. The tick message clears it and the finish message sets it again,
     * so clicks during a countdown do nothing.
     */
    private boolean autoCodeBtnUseful = true;
    private Runnable runnable = null;
    /**
     * Runs on the thread that built the activity, which is the UI thread, so the countdown task
     * hands every button update to it through messages instead of touching views itself.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A tick (what 10) disables the button and shows the remaining seconds, which the task
            // has already decremented.
            if (msg.what == 10) {
                autoCodeBtnUseful = false;
                getAutCodeBtn.setBackgroundResource(R.drawable.get_auth_code_focus);
                getAutCodeBtn.setText(seconds + "");
            } else if (msg.what == 20) {
                autoCodeBtnUseful = true;
                getAutCodeBtn.setBackgroundResource(R.drawable.get_auth_code_btn_selector);
                getAutCodeBtn.setText(getString(R.string.get_auth_code));
                stopTimer();
            }
        }
    };

    /**
     * Handle of the most recent request, kept so onBackPressed can cancel it. Each new request
     * replaces it.
     */
    private LoadControler loadControler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.register);
        initView();
    }

    private void initView() {

        initTitleBar();

        phoneNoEdt = (EditText) findViewById(R.id.phoneno_edt);
        pwdEdt = (EditText) findViewById(R.id.pwd_edt);
        msgAutCodeEdt = (EditText) findViewById(R.id.msgautcode_edt);
        confirmPwdEdt = (EditText) findViewById(R.id.confirmpwd_edt);

        low_level_tv = (TextView) findViewById(R.id.low_level_tv);
        middle_level_tv = (TextView) findViewById(R.id.middle_level_tv);
        high_level_tv = (TextView) findViewById(R.id.high_level_tv);

        // Must run after the three strength labels are looked up, because colorReset dereferences
        // them. It gives the meter its neutral starting state.
        colorReset();

        // Recolours the strength meter on every edit of the password and then strips a trailing
        // non-ASCII character.
        pwdEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The level comes from AppUtils.getPswLevel. Only 0 to 3 change the meter; any
                // other value leaves the colours as they were.
                int pwdLevel = AppUtils.getPswLevel(s.toString());
                Log.d(TAG, "onTextChanged  pwdLevel======" + pwdLevel
                        + "=====TextUtils.isEmpty(password)==" + TextUtils.isEmpty(s));

                switch (pwdLevel) {
                    // Level 0 greys all three labels, the same look as on first display.
                    case 0:
                        colorReset();
                        break;
                    // Level 1 lights only the low label, with white text, and greys the other two.
                    case 1:

                        low_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.ge92424));
                        low_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        middle_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gcccccc));
                        middle_level_tv.setTextColor(getResources().getColor(R.color.g999999));

                        high_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
                        high_level_tv.setTextColor(getResources().getColor(R.color.g999999));
                        break;
                    // Level 2 lights the low and middle labels in one shared colour and leaves the
                    // high label grey.
                    case 2:
                        low_level_tv.setBackgroundColor(getResources().getColor(R.color.gff8800));
                        low_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        middle_level_tv
                                .setBackgroundColor(getResources().getColor(R.color.gff8800));
                        middle_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        high_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
                        high_level_tv.setTextColor(getResources().getColor(R.color.g999999));

                        break;
                    // Level 3 lights all three labels in a single colour, so the whole bar reads
                    // as strong.
                    case 3:
                        low_level_tv.setBackgroundColor(getResources().getColor(R.color.g2bbc5b));
                        low_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        middle_level_tv.setBackgroundColor(getResources().getColor(R.color.g2bbc5b));
                        middle_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        high_level_tv.setBackgroundColor(getResources().getColor(R.color.g2bbc5b));
                        high_level_tv.setTextColor(getResources().getColor(R.color.gffffff));

                        break;
                    default:
                        break;
                }

                // drop a trailing non-ASCII character
                String temp = s.toString();
                // Skips an empty field. Without this check, substring and toCharArray()[0] would
                // fail on an empty string after the user clears the text.
                if (temp.length() - 1 >= 0) {
                    String tem = temp.substring(temp.length() - 1, temp.length());
                    // A char above 127 is outside ASCII, for example a typed Chinese character, so
                    // it is deleted. Deleting re-enters afterTextChanged with the shorter text,
                    // and that pass also recomputes the strength level. Only the last character is
                    // examined, so pasted text is checked at its end only.
                    if (tem.toCharArray()[0] > 127) {
                        s.delete(temp.length() - 1, temp.length());
                    }
                }
            }
        });

        // Applies the same trailing non-ASCII removal to the confirmation field, without the
        // strength meter.
        confirmPwdEdt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // drop a trailing non-ASCII character
                String temp = s.toString();
                if (temp.length() - 1 >= 0) {
                    String tem = temp.substring(temp.length() - 1, temp.length());
                    if (tem.toCharArray()[0] > 127) {
                        s.delete(temp.length() - 1, temp.length());
                    }
                }
            }
        });

        agreeCk = (CheckBox) findViewById(R.id.agree_ck);
        // Consent is preselected, so checkInput fails on this point only if the user unticks the
        // box.
        agreeCk.setChecked(true);
        getAutCodeBtn = (Button) findViewById(R.id.getautcode_btn);
        getAutCodeBtn.setOnClickListener(this);
        readRegText = (LinedTextView) findViewById(R.id.read_reg_text);
        readRegText.setOnClickListener(this);
        confirmBtn = (Button) findViewById(R.id.confirm_btn);
        confirmBtn.setOnClickListener(this);

    }

    private void initTitleBar() {
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
        title_right_layout = (LinearLayout) findViewById(R.id.app_right_view);
        // INVISIBLE, not GONE, so the right slot keeps its space and the title stays where the
        // layout puts it.
        title_right_layout.setVisibility(View.INVISIBLE);
        TextView title_text_view = (TextView) findViewById(R.id.app_title_text);
        title_text_view.setText(getString(R.string.register_text));
    }

    /**
     * Validates only the phone number before a code request. As a side effect it stores the
     * trimmed number in phoneNoStr for getAuthCodeRequest. It shows a toast for the first failure
     * and returns false.
     */
    private boolean checkPhone() {
        boolean result = false;

        phoneNoStr = phoneNoEdt.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNoStr)) {
            showToast(R.string.phonenum_null);
        } else if (!AppUtils.isPhoneValid(phoneNoStr)) {
            showToast(R.string.mobile_number_wrong);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Checks the fields in screen order and stops at the first failure, showing a toast and
     * focusing the bad field. Later fields are not read, so their string fields can still hold
     * older values when it returns false.
     */
    private boolean checkInput() {
        boolean result = false;

        phoneNoStr = phoneNoEdt.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNoStr)) {
            showToast(R.string.phonenum_null);
            phoneNoEdt.requestFocus();
        } else if (!AppUtils.isPhoneValid(phoneNoStr)) {
            showToast(R.string.mobile_number_wrong);
            phoneNoEdt.requestFocus();
        } else {
            authcodeStr = msgAutCodeEdt.getText().toString().trim();
            if (TextUtils.isEmpty(authcodeStr)) {
                showToast(R.string.autocode_null);
                msgAutCodeEdt.requestFocus();
            } else if (authcodeStr.length() != 6) {
                showToast(R.string.auth_code_segment_error);
                msgAutCodeEdt.requestFocus();
            } else {
                pwdStr = pwdEdt.getText().toString().trim();
                if (TextUtils.isEmpty(pwdStr)) {
                    showToast(R.string.pwd_null);
                    pwdEdt.requestFocus();
                } else if (pwdStr.length() > 20 || pwdStr.length() < 6) {
                    showToast(R.string.new_pwd_empty_str);
                    pwdEdt.requestFocus();
                } else {
                    confirmpwdStr = confirmPwdEdt.getText().toString().trim();
                    // An empty confirmation or any difference from the trimmed password gives the
                    // same message. For example, "abc123" against "abc124" fails.
                    if (TextUtils.isEmpty(confirmpwdStr) || !pwdStr.contentEquals(confirmpwdStr)) {
                        showToast(R.string.password_different);
                        confirmPwdEdt.requestFocus();
                    } else {
                        // Consent is checked last and moves focus nowhere, because the checkbox is
                        // not a text field.
                        if (!agreeCk.isChecked()) {
                            showToast(R.string.agree_ck_first);
                        } else {
                            result = true;
                        }

                    }

                }
            }
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Clicks are routed by comparing the view reference with the cached fields, so this works
        // only after initView has assigned them.
        if (v == getAutCodeBtn) {
            try {
                // While a countdown is running the click is ignored with no feedback; checkPhone
                // is never called.
                if (autoCodeBtnUseful) {
                    if (checkPhone()) {
                        getAuthCodeRequest();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v == confirmBtn) {
            // Validation runs outside the try, so only failures from building or sending the
            // request are caught and printed.
            if (checkInput()) {
                try {
                    registerRequset();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == readRegText) {
            // Opens the agreement page with extra "which" set to 1.
            startActivity(new Intent(mContext, ServiceAgreementActivity.class)
                    .putExtra("which", 1));

        } else if (v == left_back_layout) {
            finish();
        }

    }

    /**
     * Sends the stored phone number with a fixed BIZ_CODE. It relies on checkPhone having just
     * refreshed phoneNoStr.
     */
    private void getAuthCodeRequest() throws Exception {
        JSONObject jsonData = new JSONObject();
        jsonData.put("PHONE", phoneNoStr);
        jsonData.put("BIZ_CODE", "200");

        OnRequestListener listener = new OnRequestListener() {
            @Override
            public void onStart() {
                showDialog();
            }

            @Override
            public void onRequested(int errorCode, JSONObject jsonObject, int actionId) {

                // Both requests are posted with action id 0, so only that id is handled here.
                if (actionId == 0) {
                    dismissDialog();
                    // Success needs both a transport status of STATUS_OK and a body that
                    // CommonUtils.isDataError accepts. Only then does focus move to the code field
                    // and the countdown start.
                    if (errorCode == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(jsonObject)) {
                        msgAutCodeEdt.requestFocus();
                        showToast(R.string.get_auth_code_success_str);
                        openTimer();
                    } else {
                        // The server's ACTION_RETURN_TIPS text is appended to the generic failure
                        // message when present.
                        String reason = jsonObject.optString("ACTION_RETURN_TIPS");
                        // An empty tip or the literal text "null" falls back to the bare failure
                        // message. For example, a tip of "null" shows only the generic text.
                        if (TextUtils.isEmpty(reason) || reason.contentEquals("null")) {
                            showToast(getString(R.string.get_auth_code_fail));
                        } else {
                            showToast(getString(R.string.get_auth_code_fail) + ": " + reason);
                        }

                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }
        };
        // Wraps the payload in a GET_VALID_CODE envelope together with the application's app id
        // and the CERT_ENCR setting, then posts it as a string.
        JSONObject root = JsonUtil.buildJSON("GET_VALID_CODE", jsonData, this, ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        // LOAD_NO_CACHE keeps each code request from being served from a cache.
        loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Starts a new scheduler on each call. Ticks come every 1000 ms after a 1000 ms delay.
     */
    private void openTimer() {
        ses = Executors.newScheduledThreadPool(1);
        seconds = 120;
        runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // Trace: seconds starts at 120, and each tick decrements it and shows the new
                // value, 119 down to 1. The tick that finds 1 sends the finish message, so the
                // button unlocks on the 120th tick, about 120 s after success.
                if (seconds == 1) {
                    msg.what = 20;
                } else {
                    msg.what = 10;
                    seconds--;

                }
                handler.sendMessage(msg);
            }
        };
        // Fixed rate keeps the ticks about one second apart even when a run is late.
        ses.scheduleAtFixedRate(runnable, 1000, 1000, TimeUnit.MILLISECONDS);
    }

    /**
     * Can be called more than once. The null checks make a second call do nothing.
     */
    private void stopTimer() {
        if (ses != null) {
            // shutdownNow cancels the periodic task; nulling the field lets openTimer build a
            // fresh scheduler next time.
            ses.shutdownNow();
            ses = null;
        }
        if (runnable != null) {
            runnable = null;
        }
    }

    /**
     * Sends the phone, password, confirmation and code that checkInput has just stored. All four
     * must be current, so this is called only after checkInput returns true.
     */
    private void registerRequset() throws Exception {
        JSONObject jsonData;
        jsonData = new JSONObject();
        jsonData.put("PHONE", phoneNoStr);
        jsonData.put("PASSWORD", pwdStr);
        jsonData.put("REPASSWORD", confirmpwdStr);
        jsonData.put("CODE", authcodeStr);


        OnRequestListener listener = new OnRequestListener() {
            @Override
            public void onStart() {
                showDialog();
            }

            @Override
            public void onRequested(int errorCode, JSONObject jsonObject, int actionId) {

                if (actionId == 0) {
                    dismissDialog();
                    Log.e(TAG, "平台返回:" + jsonObject.toString());
                    if (errorCode == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(jsonObject)) {
                        showToast(R.string.register_success_str);
                        // The caller gets RESULT_OK with the registered number under the key
                        // "phone".
                        setResult(RESULT_OK, new Intent().putExtra("phone", phoneNoStr));
                        finish();
                    } else {
                        String reason = jsonObject.optString("ACTION_RETURN_TIPS");
                        if (TextUtils.isEmpty(reason) || reason.contentEquals("null")) {
                            showToast(getString(R.string.register_fail_str));
                        } else {
                            showToast(getString(R.string.register_fail_str) + ": " + reason);
                        }

                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }
        };
        // Same envelope and endpoint as the code request, but with the REGISTER_OPERATOR action
        // name.
        JSONObject root = JsonUtil.buildJSON("REGISTER_OPERATOR", jsonData, this, ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);
        loadControler = RequestManager.getInstance(this).post(AppData.CERTIF_URL, root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    @Override
    public void onBackPressed() {
        // Cancels an in-flight request before the activity closes, so its listener does not act on
        // a finished screen. It is null until the first request is sent.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }

    /**
     * Neutral meter state: all three labels get the same grey background and grey text. It is used
     * at start-up and for level 0.
     */
    private void colorReset() {
        low_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
        low_level_tv.setTextColor(getResources().getColor(R.color.g999999));

        middle_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
        middle_level_tv.setTextColor(getResources().getColor(R.color.g999999));

        high_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
        high_level_tv.setTextColor(getResources().getColor(R.color.g999999));
    }
}
