/*
 * Collects a credit card number and a repayment amount, checks them, and hands them to
 * CreditRepaymentConfActivity. The two card fields can be filled in three ways: by typing, by
 * tapping the linked part of the note text to start SweepCardActivity (whose hex result comes back
 * through onActivityResult), or by the history button. The history button sends a
 * SELECT_INDIVIDUATION request whose decoded reply becomes CreditCardInfo rows in a dialog. Each
 * row's delete icon sends DELETE_INDIVIDUATION and, on success, refresh removes that row. A
 * TextWatcher keeps the amount to at most two decimals. Before the confirmation screen starts,
 * this activity is added to AppConfig.activityList so that screen can finish it.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.ConversionUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtilHzf;
import com.cylalix.qd.plugin_jlsb.common.utils.SecurityUtil;
import com.cylalix.qd.plugin_jlsb.common.view.BankNoEditText;
import com.cylalix.qd.plugin_jlsb.home.readcard.SweepCardActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 信用卡还款界面
 *
 *
 */
public class CreditRepaymentActivity extends BaseActivity{
    private static final String TAG = "CreditRepaymentActivity";
    /**
     * Request code for the confirmation screen; the swipe screen uses 0, and onActivityResult only
     * reacts to request code 0.
     */
    private static final int CREDIT_REPAYMENT_CONF = 1;

    Context mContext;
    // 信用卡号
    private BankNoEditText mCreditRepaymentNumberEt = null;
    /**
     * Second, confirming entry of the card number; repayMent requires its digits to equal the
     * first field's.
     */
    private BankNoEditText mCreditRepaymentNumber2Et = null;
    // 还款金额
    private EditText mCreditRepaymentMoneyEt = null;
    /**
     * Both values are refreshed from the fields, with spaces removed, each time submit is pressed.
     */
    private String mCreditRepaymentNumber = "";
    private String mCreditRepaymentNumber2 = "";
    // 还款金额
    private String mCreditRepaymentMoney = "";
    // 历史交易
    private Button mSearchHistoryBtn = null;
    // 提交
    private Button mSubmitBtn = null;
    // 信息提示
    private TextView mNoteTv = null;

    // 刷卡读到的卡号
    private String mBankcardNo = "";

    private LinearLayout left_back_layout;

    /**
     * Key passed to SecurityUtil.decode for the ACTION_INFO payload of the history reply.
     */
    String key = "YOUR_DECODE_KEY";

    /**
     * The list built by setRequestResult is the same instance the adapter holds, so removing from
     * it in refresh and calling notifyDataSetChanged updates the dialog.
     */
    private List<CreditCardInfo> mCreditCardInfos = null;
    private CreditCardInfoAdapter mCreditCardInfoAdapter = null;
    /**
     * A new dialog is created each time the history reply is shown.
     */
    private Dialog mCreditCardHistoryDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = CreditRepaymentActivity.this;
        initView();
    }

    private void initView() {
        setContentView(R.layout.ls_credit_repayment);
        setTitleBar();

        mCreditRepaymentNumberEt = (BankNoEditText)findViewById(R.id.repayment_card_number);
        mCreditRepaymentNumber2Et = (BankNoEditText)findViewById(R.id.repayment_card_number2);
        mCreditRepaymentMoneyEt = (EditText)findViewById(R.id.money);

        mSearchHistoryBtn = (Button)findViewById(R.id.search_history_btn);
        mSubmitBtn = (Button)findViewById(R.id.submit_btn);
        mNoteTv = (TextView)findViewById(R.id.note);
        mNoteTv.setText(R.string.credit_payment_prompt);

        // setTextStyle reads mNoteTv's current text, so the prompt string must be set before it
        // runs.
        setTextStyle();
        setClickListener();
        mCreditRepaymentMoneyEt.addTextChangedListener(new MyTextWatcher());
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.app_title_text)).setText(R.string.credit_payment);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);

        // 返回
        left_back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditRepaymentActivity.this.finish();

            }

        });
    }

    private void setTextStyle() {
        try {
            // Only characters 63 to 66 of the prompt (end 67 is exclusive) become clickable; if
            // the prompt is shorter, setSpan throws, the catch logs it, and the note stays plain
            // text.
            SpannableString sp = new SpannableString(mNoteTv.getText().toString());
            sp.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // Sweep type 2 is written into the shared waybillInfo before it is sent;
                    // request code 0 is what onActivityResult checks for the card number.
                    AppUtils.waybillInfo.setSweepType(2);
                    Intent intent = new Intent(CreditRepaymentActivity.this, SweepCardActivity.class);
                    intent.putExtra("WAYBILL_INFO", AppUtils.waybillInfo);
                    startActivityForResult(intent, 0);
                }

            }, 63, 67, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            mNoteTv.setText(sp);
            mNoteTv.setMovementMethod(LinkMovementMethod.getInstance());
        }catch(Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setTextStyle error");
        }
    }

    private void setClickListener() {
        mSearchHistoryBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try {
                    // The progress dialog is shown first; the request listener's onRequested
                    // dismisses it whatever the outcome.
                    showDialog();    
                    getHisCardNumRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        mSubmitBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                repayMent();
            }
        });
    }

    private void repayMent() {
        // Spaces are removed so that spaced-out digits validate and compare as plain digits.
        mCreditRepaymentNumber = mCreditRepaymentNumberEt.getText().toString().replaceAll(" ", "");
        mCreditRepaymentNumber2 = mCreditRepaymentNumber2Et.getText().toString().replaceAll(" ", "");
        mCreditRepaymentMoney = mCreditRepaymentMoneyEt.getText().toString().trim();

        String strMoney = AppUtils.toDigitNumber(mCreditRepaymentMoney);
        double money = Double.valueOf(strMoney);

        // Checks run in a fixed order and the first failure shows its toast and stops: empty
        // fields, invalid card number, mismatch between the two entries, zero amount, then amount
        // too large.
        if(TextUtils.isEmpty(mCreditRepaymentNumber)
                || TextUtils.isEmpty(mCreditRepaymentNumber2)
                || TextUtils.isEmpty(mCreditRepaymentMoney)) {
            showToast(R.string.credit_payment_not_compelte);
            return;
        }

        if(!AppUtils.isBankCardNoValid(mCreditRepaymentNumber)) {
            showToast(R.string.card_no_13_19);
            return;
        }

        if(!mCreditRepaymentNumber.equals(mCreditRepaymentNumber2)) {
            showToast(R.string.conf_no_wrong);
            return;
        }

        // Both the string form and the parsed value are checked, so any amount that parses below
        // 0.01 is rejected with the same message.
        String conStand = "0.00";
        if(strMoney.equals(conStand)) {
            showToast(R.string.credit_payment_amount_zero);
            return;
        }

        if(money < 0.01) {
            showToast(R.string.credit_payment_amount_zero);
            return;
        }
        // The negated comparison also rejects NaN, because every comparison with NaN is false;
        // accepted amounts lie in [0.01, 10000000).
        if(!(money < 10000000)) {
            showToast(R.string.credit_payment_amount_large);
            return;
        }

        Intent intent = new Intent(CreditRepaymentActivity.this, CreditRepaymentConfActivity.class);
        // Registered so CreditRepaymentConfActivity can finish this screen once it moves on to the
        // device check.
        AppConfig.activityList.add(this);
        intent.putExtra("CreditRepaymentNumber", mCreditRepaymentNumber);
        // The trimmed text as typed is passed, not strMoney; the confirmation screen parses it
        // with Double.parseDouble.
        intent.putExtra("CreditRepaymentMoney", mCreditRepaymentMoney);
        startActivityForResult(intent, CREDIT_REPAYMENT_CONF);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the swipe result (request 0, result code 1) is handled. When data or its "result"
        // extra is missing, both card fields are cleared and a failure toast is shown.
        if(requestCode == 0 && resultCode == 1) {
            if(data != null) {
                String result = data.getStringExtra("result");
                if(result != null) {
                    setBankcardReadResult(result);
                } else {
                    mCreditRepaymentNumberEt.setText("");
                    mCreditRepaymentNumber2Et.setText("");
                    showToast(R.string.sweep_card_fail);
                }

            } else {
                mCreditRepaymentNumberEt.setText("");
                mCreditRepaymentNumber2Et.setText("");
                showToast(R.string.sweep_card_fail);
            }
        }
    }

    private void setBankcardReadResult(String result) {
        // The swipe returns the card number as hex text; hexDecode turns it into bytes, read here
        // with the platform default charset.
        mBankcardNo = new String(ConversionUtils.hexDecode(result));
        setViewData(R.string.sweep_card_fail);
    }

    private void setViewData(int resId) {
        // When a number is present it goes into both fields, so the match check in repayMent
        // passes for swiped cards.
        if(mBankcardNo == null) {
            showToast(resId);
            mCreditRepaymentNumberEt.setText("");
            mCreditRepaymentNumber2Et.setText("");
        } else {
            mCreditRepaymentNumberEt.setText(mBankcardNo);
            mCreditRepaymentNumber2Et.setText(mBankcardNo);
        }
    }

    /**
     * 获取历史交易信息
     * @throws JSONException 
     */
    private void getHisCardNumRequest() throws JSONException {
        // The body carries the current user's id from the shared waybillInfo; buildJSON wraps it
        // under the SELECT_INDIVIDUATION action.
        JSONObject data = new JSONObject();
        data.put("USER_ID", AppUtils.waybillInfo.getUserId());
        data.put("APP_ID", "103");
        JSONObject root = JsonUtilHzf.buildJSON("SELECT_INDIVIDUATION", data, this, "999", AppConfig.ENCR);

        OnRequestListener loadListener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String result, int actionID) {

            }

            @Override
            public void onStart() {}

            @Override
            public void onRequested(int code, JSONObject result, int actionID) {
                dismissDialog();
                Log.e(TAG,"code:" + code);
                Log.e(TAG,"result:" + result.toString());
                // On a transport error or an error flagged in the data, only a toast is shown and
                // no dialog opens; the progress dialog is already dismissed above.
                if (code == OnRequestListener.STATUS_ERR || CommonUtils.isDataError(result)) {
                    showToast(R.string.car_no_histrory_get_fail);
                    return;
                }

                setRequestResult(result);
            }
        };

        Log.e(TAG,"root:" + root.toString());
        RequestManager.getInstance(this).post(AppData.BusinessURL
                , root.toString()
                , RequestManager.LOAD_NO_CACHE
                , loadListener
                , 0);
    }

    private void setRequestResult(JSONObject result) {
        try {
            String actionInfo = result.optString("ACTION_INFO");
            // ACTION_INFO arrives encoded; after decoding it is expected to be a JSON array of
            // objects, each with an ID and a RULE string.
            actionInfo = SecurityUtil.decode(key, actionInfo);
            Log.e("ACTION_INFO", "decoded, length: " + actionInfo.length());

            JSONArray jsonArray = new JSONArray(actionInfo);
            int len = jsonArray.length();

            // An empty history shows a toast and leaves any earlier list and dialog untouched.
            if(len == 0) {
                showToast(R.string.no_car_no_histrory);
                return;
            }

            mCreditCardInfos = new ArrayList<CreditCardInfo>();

            for(int i = 0; i < len; i++) {
                // An element that is not an object yields null here, and the resulting exception
                // is caught by the outer catch, which abandons the whole list without a dialog.
                JSONObject jsonObj = jsonArray.optJSONObject(i);
                CreditCardInfo info = new CreditCardInfo();
                info.id = jsonObj.optString("ID");
                // RULE 是包含 accountNum 和 accountName 的 JSON 字符串
                String ruleString = jsonObj.optString("RULE");
                // A RULE that does not parse leaves accountName and accountNum at their empty
                // defaults, but the entry is still added.
                try {
                    JSONObject rule = new JSONObject(ruleString);
                    info.accountName = rule.optString("accountName");
                    info.accountNum = rule.optString("accountNum");
                } catch (JSONException e) {

                }

                mCreditCardInfos.add(info);
            }

            showCreditCardList();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setRequestResult error");
        }


    }

    private void showCreditCardList() {
        try {
            mCreditCardInfoAdapter = new CreditCardInfoAdapter(this, mCreditCardInfos);

            View view = LayoutInflater.from(this).inflate(R.layout.ls_credit_bank_list, null);
            ListView creditLstInfo = (ListView)view.findViewById(R.id.listview);
            creditLstInfo.setAdapter(mCreditCardInfoAdapter);

            mCreditCardHistoryDialog = new Dialog(this, R.style.dialog_style);
            mCreditCardHistoryDialog.setContentView(view);
            mCreditCardHistoryDialog.show();
            // Tapping a row copies its number into both card fields, so the match check passes,
            // then closes the dialog.
            creditLstInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    CreditCardInfo info = (CreditCardInfo) ((Adapter) parent.getAdapter()).getItem(position);
                    mCreditRepaymentNumberEt.setText(info.accountNum);
                    mCreditRepaymentNumber2Et.setText(info.accountNum);
                    mCreditCardHistoryDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "showCreditCardList error");
        }
    }

    /**
     * 数据刷新
     */
    private void refresh(CreditCardInfo info) {
        // Called after a successful delete. The entry is removed from the shared list; an emptied
        // list closes the dialog, otherwise the adapter redraws the remaining rows.
        try {
        mCreditCardInfos.remove(info);

        if(mCreditCardInfos.size() == 0) {
            mCreditCardHistoryDialog.dismiss();
        } else {
            mCreditCardInfoAdapter.notifyDataSetChanged();
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fields default to empty strings, so the adapter's equals call and getBankNoWithStar see
     * non-null values even when RULE could not be parsed.
     */
    private class CreditCardInfo {
        public String id = "";
        public String accountName = "";
        public String accountNum = "";
    }

    private class CreditCardInfoAdapter extends ArrayAdapter<CreditCardInfo> {
        private Context mContext = null;

        public CreditCardInfoAdapter(Context context, List<CreditCardInfo> objects) {
            // Resource id 0 is passed because getView inflates its own row layout and never uses
            // ArrayAdapter's default view.
            super(context,0,objects);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are rebound below, and a new ClickListener is attached each time, so
            // the delete icon always targets the item now at this position.
            if(convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.ls_credit_bank_listitem, null);
            }

            try {
                CreditCardInfo info = getItem(position);

                ImageView deleteImg = (ImageView)convertView.findViewById(R.id.button_delete);
                TextView NameTv     = (TextView)convertView.findViewById(R.id.text_name);
                TextView NumEt    = (TextView)convertView.findViewById(R.id.text_num);
                //删除图片的点击事件
                ClickListener listener= new ClickListener(info);
                deleteImg.setOnClickListener(listener);

                // A name equal to the data_item_is_null string shows nothing; any other name is
                // wrapped in parentheses, e.g. ABC becomes (ABC).
                if(info.accountName.equals(getString(R.string.data_item_is_null))) {
                    NameTv.setText("");
                } else {
                    NameTv.setText("(" + info.accountName + ")");
                }

                NumEt.setText(AppUtils.getBankNoWithStar(info.accountNum));
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(TAG, "CreditCardInfoAdapter error");
            }

            return convertView;
        }

        /**
         * Holds the row's item as it was at bind time, so the later refresh removes that exact
         * object from the list.
         */
        class ClickListener implements View.OnClickListener{
            private CreditCardInfo mInfo = null;

            public ClickListener(CreditCardInfo info) {
                mInfo = info;
            }
            public void onClick(View v) {
                try {
                    deleteRequest();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            /**
             * The delete request carries only the entry's ID. onStart shows the progress dialog,
             * and onRequested dismisses it, then on success removes the row and shows a success
             * toast.
             */
            private void deleteRequest() throws JSONException{
                JSONObject data = new JSONObject();
                data.put("ID", mInfo.id);
                JSONObject root = JsonUtilHzf.buildJSON("DELETE_INDIVIDUATION", data, CreditRepaymentActivity.this, "999", AppConfig.ENCR);

                OnRequestListener requestListener = new OnRequestListener() {
                    @Override
                    public void onStrRequested(int code, String result, int actionID) {

                    }

                    @Override
                    public void onStart() {
                        showDialog();
                    }

                    @Override
                    public void onRequested(int code, JSONObject result, int actionID) {
                        dismissDialog();
                        Log.e("CreditRepaymentActivity" + "code:", code + "");
                        Log.e("CreditRepaymentActivity" + "result:", result.toString());

                        if (code == OnRequestListener.STATUS_ERR || CommonUtils.isDataError(result)) {
                            showToast(R.string.delete_histroy_fail);
                            return;
                        }

                        refresh(mInfo);

                        showToast(R.string.delete_histroy_ok);
                    }
                };

                RequestManager.getInstance(mContext).post(AppData.BusinessURL
                        , root.toString()
                        , RequestManager.LOAD_NO_CACHE
                        , requestListener
                        , 0);

            }
        }
    }

    /**
     * The field initializer below runs before this constructor body, so the plain Handler it
     * creates is replaced by the checking handler. Each text change posts a message, and the check
     * runs after the current edit finishes, since the TextWatcher contract forbids changing the
     * text inside onTextChanged.
     */
    class MyTextWatcher implements TextWatcher {

        public MyTextWatcher() {
            handler = new Handler() {
                // Last accepted text. With 12.34 accepted, typing 5 gives 12.345, which has three
                // decimals, so the field is reset to 12.34 with the cursor at the end. That
                // setText posts another message, which then accepts 12.34.
                private String amount = "";
                @Override
                public void handleMessage(Message msg) {

                    String retA = mCreditRepaymentMoneyEt.getText().toString();
                    if (retA.indexOf(".") >= 0 && retA.substring(retA.indexOf(".") + 1).length() > 2) {
                        // 小数位超过两位时恢复为上一次的输入
                        mCreditRepaymentMoneyEt.setText(amount);
                        mCreditRepaymentMoneyEt.setSelection(amount.length());
                    } else {
                        amount = retA;
                    }
                }
            };
        }

        private Handler handler = new Handler();

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Posted as a message rather than handled here, so the field is not rewritten while it
            // is still dispatching this change.
            handler.sendEmptyMessage(0);
        }
    }

}
