/*
 * Lets the user change an account password, using a WayBillInfo passed as the "WAYBILL_INFO" extra
 * for the account and operator fields. While the new password is typed, a watcher colours a
 * three-bar strength meter and strips a trailing non-ASCII character. Pressing OK runs checkInPut
 * and, if every field passes, sendModifyRequest posts a MODIFY_PWD request whose reply is handled
 * by an anonymous OnRequestListener. On success the screen finishes; on failure all three fields
 * are cleared and the toast depends on the return code. The LoadControler returned by the post is
 * kept so onBackPressed can cancel a request still in flight.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import org.json.JSONObject;

public class PasswordModifyActivity extends BaseActivity implements
        View.OnClickListener
{
    private static final String TAG = "PasswordModifyActivity";

    private LinearLayout left_back_layout;

    private EditText old_pwd_edt;

    private EditText new_pwd_edt;

    private EditText confirm_pwd_edt;

    private TextView low_level_tv;

    private TextView middle_level_tv;

    private TextView high_level_tv;

    private Button ok_btn;

    private WayBillInfo waybillInfo;

    private LoadControler loadControler;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView()
    {

        // The extra is read before any view is built; sendModifyRequest dereferences it, so it
        // must be present by the time OK is pressed.
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
                "WAYBILL_INFO");
        // The layout must be set before setTitleBar and the findViewById calls, which look up
        // views inside it.
        setContentView(R.layout.passwordmodify);
        setTitleBar();

        old_pwd_edt = (EditText) findViewById(R.id.old_pwd_edt);
        old_pwd_edt.requestFocus();
        new_pwd_edt = (EditText) findViewById(R.id.new_pwd_edt);
        confirm_pwd_edt = (EditText) findViewById(R.id.confirm_pwd_edt);
        ok_btn = (Button) findViewById(R.id.ok_btn);
        ok_btn.setOnClickListener(this);

        low_level_tv = (TextView) findViewById(R.id.low_level_tv);
        middle_level_tv = (TextView) findViewById(R.id.middle_level_tv);
        high_level_tv = (TextView) findViewById(R.id.high_level_tv);

        // Only the new-password field is watched; afterTextChanged runs after every edit,
        // including edits made by the watcher itself.
        new_pwd_edt.addTextChangedListener(new TextWatcher()
        {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after)
            {

            }

            /**
             * 过滤汉字，若有汉字则删除
             */
            @Override
            public void afterTextChanged(Editable s)
            {
                // The switch below handles levels 0 to 3; any other value returned here leaves the
                // meter as it was.
                int pwdLevel = AppUtils.getPswLevel(s.toString());
                Log.d(TAG, "onTextChanged  pwdLevel======" + pwdLevel
                        + "=====TextUtils.isEmpty(password)==" + TextUtils
                                .isEmpty(s));

                // Level 0 greys all bars, as colorReset does. Level 1 highlights only the low bar,
                // level 2 the low and middle bars in a second colour, and level 3 all three in a
                // third colour. Bars that are not highlighted get the same grey background and
                // text pair used by colorReset.
                switch (pwdLevel)
                {
                    case 0:
                        colorReset();
                        break;
                    case 1:
                        low_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.ge92424));
                        low_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        middle_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gcccccc));
                        middle_level_tv.setTextColor(getResources().getColor(
                                R.color.g999999));
                        high_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gcccccc));
                        high_level_tv.setTextColor(getResources().getColor(
                                R.color.g999999));
                        break;
                    case 2:
                        low_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gff8800));
                        low_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        middle_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gff8800));
                        middle_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        high_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.gcccccc));
                        high_level_tv.setTextColor(getResources().getColor(
                                R.color.g999999));
                        break;
                    case 3:
                        low_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.g2bbc5b));
                        low_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        middle_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.g2bbc5b));
                        middle_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        high_level_tv.setBackgroundColor(getResources().getColor(
                                R.color.g2bbc5b));
                        high_level_tv.setTextColor(getResources().getColor(
                                R.color.gffffff));
                        break;

                }

                // Only the last character is tested, so a character above 127 typed at the end is
                // removed. The s.delete call fires this watcher again on the shorter text, which
                // recomputes the level. For example, typing a Chinese character after "ab" leaves
                // "ab" and a meter based on "ab". A non-ASCII character earlier in pasted text is
                // not touched.
                String temp = s.toString();
                // This is a non-empty check; it guards substring when the field has just been
                // cleared.
                if (temp.length() - 1 >= 0)
                {
                    String tem = temp.substring(temp.length() - 1, temp.length());
                    if (tem.toCharArray()[0] > 127)
                    {
                        s.delete(temp.length() - 1, temp.length());
                    }
                }
            }
        });
    }

    /**
     * The title-bar back area only calls finish, whereas onBackPressed also resets the meter and
     * cancels the request. The right-hand title button is hidden on this screen.
     */
    private void setTitleBar()
    {
        ((TextView) findViewById(R.id.app_title_text)).setText(getString(R.string.change_pwd_str));

        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
        left_back_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                finish();
            }
        });
    }

    /**
     * Puts all three strength bars back to the neutral grey background and text colours.
     */
    private void colorReset()
    {
        low_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
        low_level_tv.setTextColor(getResources().getColor(R.color.g999999));
        middle_level_tv
                .setBackgroundColor(getResources().getColor(R.color.gcccccc));
        middle_level_tv
                .setTextColor(getResources().getColor(R.color.g999999));
        high_level_tv.setBackgroundColor(getResources().getColor(R.color.gcccccc));
        high_level_tv.setTextColor(getResources().getColor(R.color.g999999));
    }

    @Override
    public void onClick(View v)
    {
        if (v == ok_btn)
        {

            // The dialog is shown only after validation passes. Exceptions from building or
            // posting the request are printed here rather than thrown.
            if (checkInPut())
            {
                showDialog();
                try
                {
                    sendModifyRequest();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    private void sendModifyRequest() throws Exception
    {
        JSONObject data = new JSONObject();
        // The account code is built from the waybill's mobile number via cap2Min. The key strings
        // must match what the server reads, exactly as written.
        data.put("ACOUNT_CODE",
                AppUtils.cap2Min(waybillInfo.getMobile()));
        data.put("OLDPASSWD", old_pwd_edt.getText().toString());
        data.put("NEWPASSWD", new_pwd_edt.getText().toString());
        data.put("OPERATER_ID", waybillInfo.getOperaterId());

        OnRequestListener listener = new OnRequestListener()
        {

            @Override
            public void onStart()
            {
                showDialog();
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId)
            {
                // 0 is the action id passed to post below; replies carrying any other id are
                // ignored.
                if (actionId == 0)
                {
                    dismissDialog();
                    Log.e(TAG, "result:" + result.toString());
                    // Success needs both a transport-level STATUS_OK and CommonUtils.isDataError
                    // returning false on the body.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result))
                    {
                        showToast(R.string.modify_success_str);
                        colorReset();
                        finish();
                    }
                    else
                    {
                        // The fields are cleared on every failure, so the user has to retype all
                        // three.
                        clear();
                        if (code == OnRequestListener.STATUS_OK)
                        {
                            String retCode = result
                                    .optString("ACTION_RETURN_CODE");
                            // optString gives an empty string when the key is absent, so equals
                            // never sees null. Only "100021" maps to the old-password message; any
                            // other code gets the generic failure toast.
                            if (retCode.equals("100021"))
                            {
                                showToast(R.string.old_pwd_error_str);
                            }
                            else
                            {
                                showToast(R.string.modify_fail_str);
                            }
                        }
                        else
                        {
                            showToast(R.string.modify_fail_str);
                        }

                    }
                }
            }

            @Override
            public void onStrRequested(int code, String value, int actionId)
            {

            }

        };

        // The cast requires the application object to be an AppConfig. Whether the payload is
        // encrypted follows AppConfig.ENCR.
        JSONObject root = JsonUtil.buildJSON("MODIFY_PWD", data, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
        loadControler = RequestManager.getInstance(this).post(
                AppData.appURL, root.toString(),
                RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    private void clear()
    {
        old_pwd_edt.setText("");
        new_pwd_edt.setText("");
        confirm_pwd_edt.setText("");
    }

    /**
     * The checks run in a fixed order: old password non-empty, new password passing
     * isPasswordValid, confirmation non-empty, then new equal to confirmation. The first failure
     * shows a toast, focuses that field and returns false. For example, new "abc123" with
     * confirmation "abc124" passes the first three checks, fails the last, and focuses the
     * confirmation field.
     */
    private boolean checkInPut()
    {
        boolean iGoon = false;
        String oldPwd = old_pwd_edt.getText().toString();
        if (TextUtils.isEmpty(oldPwd))
        {
            showToast(R.string.old_pwd_empty_str);
            old_pwd_edt.requestFocus();
            return false;
        }
        String newPwd = new_pwd_edt.getText().toString();

        // The new password must pass isPasswordValid, not just be non-empty, yet the toast shown is
        // the empty-field message.
        if (!AppUtils.isPasswordValid(newPwd))
        {
            showToast(R.string.new_pwd_empty_str);
            new_pwd_edt.requestFocus();
            return false;
        }

        String confirmPwd = confirm_pwd_edt.getText().toString();
        if (TextUtils.isEmpty(confirmPwd))
        {
            showToast(R.string.confirm_pwd_empty_str);
            confirm_pwd_edt.requestFocus();
            return false;
        }
        if (!newPwd.contentEquals(confirmPwd))
        {
            showToast(R.string.pwd_not_qualify_str);
            confirm_pwd_edt.requestFocus();
            return false;
        }
        iGoon = true;
        return iGoon;
    }

    /**
     * loadControler stays null until a request has been posted, hence the null check before
     * cancelling.
     */
    @Override
    public void onBackPressed()
    {
        colorReset();
        if (loadControler != null)
        {
            loadControler.cancel();
        }
        super.onBackPressed();
    }

}
