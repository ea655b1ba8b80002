/*
 * Confirms a payment order before it is paid. The order id comes from the intent, and a FIND_ORDER
 * query to AppData.MPIURL decides whether the order is closed, in progress, expired or payable. A
 * payable order is parsed into a TransactionInfo, copied into the shared AppUtils fields and
 * shown, and a countdown taken from its TIMEOUT runs in TimeoutHandler, which sets the global
 * PayStatusUtils.hasTimeout flag when it reaches zero. The submit button opens
 * CheckEquipmentActivity while that flag is clear, and queries the order again once it is set.
 * Leaving through either back path posts a TRADE_STATE update with STATUS "-2" via notifyhandler
 * before finishing.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.TransactionInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.PayStatusUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单确认界面
 *
 */
public class PayConfirmActivity extends BaseActivity
{
    protected static final String TAG = "PayConfirmActivity";
    private View confirmView = null;
    private TextView merchantnameTextView = null;
    private TextView orderidTextView = null;
    private TextView amountTextView = null;
    private Button submitButton = null;
    private String appId = "";
    private String orderId = "";
    private LoadControler loadControler;
    private TransactionInfo transactionInfo;
    /**
     * Action ids are passed to RequestManager.post and echoed back to the listener as actionId.
     */
    private static final int ACTIONID_FINDORDER = 0;
    private static final int ACTIONID_CHECKPLANEORDER = 1;
    private static final int ACTIONID_ORDER_NOTIFY = 2;
    private Context mContext;
    /**
     * Seconds of the order timeout still remaining, derived from TIMEOUT in milliseconds; for
     * example 90000 gives 90.
     */
    private int countTimes;
    private TimeoutHandler handler;

    private LinearLayout left_back_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The content view must exist before initView, which looks up every widget in it.
        setContentView(R.layout.pay_confirm_layout);
        initView();
    }

    private void initView()
    {
        // The handler is created before initData so that the first FIND_ORDER reply can schedule
        // the countdown on it.
        handler = new TimeoutHandler(PayConfirmActivity.this);
        confirmView = findViewById(R.id.confirm_layout);
        setTitleBar();
        merchantnameTextView = (TextView) findViewById(R.id.merchantname_text);
        orderidTextView = (TextView) findViewById(R.id.orderid_text);
        amountTextView = (TextView) findViewById(R.id.amount_text);
        submitButton = (Button) findViewById(R.id.submit_button);
        // The confirm panel stays hidden until a payable order reply calls setupView.
        confirmView.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // The checks run in order: device connected, then an order loaded, then the global
                // timeout flag.
                if (!AppData.hasDevice)
                {
                    showToast(R.string.equipment_unconnected);
                }
                else
                {
                    if (transactionInfo == null)
                    {
                        showToast(R.string.order_confirm_failed);
                        return;
                    }

                    // Not timed out: the shared waybill is set to sweep type 4 and passed on with
                    // the amount in yuan, and this screen finishes. Timed out: the order is
                    // queried again instead, and a payable reply clears the flag and restarts the
                    // countdown, so the next click goes through. No progress dialog is shown on
                    // this path.
                    if (!PayStatusUtils.hasTimeout)
                    {
                        //直接支付
                        AppUtils.waybillInfo
                                .setSweepType(4);
                        Intent intent = new Intent(mContext,
                                CheckEquipmentActivity.class);
                        intent.putExtra("WAYBILL_INFO",
                                AppUtils.waybillInfo);
                        intent.putExtra("TOTAL_AMOUNT", AppUtils.parseToYuan(
                                transactionInfo.money));
                        startActivity(intent);
                        finish();
                    }
                    else
                    {
                        try
                        {
                            findOrder();
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
        initData();
    }

    private void setTitleBar()
    {
        ((TextView) findViewById(R.id.app_title_text)).setText(R.string.order_conifrm);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
        left_back_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                // A press while the dialog is showing only dismisses the dialog; the next press
                // sends the notification and finishes, the same as onBackPressed.
                if (isDialogShowing())
                {
                    dismissDialog();
                }
                else
                {
                    // The message only schedules notifyReguest on the main looper, so the
                    // TRADE_STATE post runs after finish has been requested.
                    Message notifymsg = new Message();
                    notifyhandler.sendMessage(notifymsg);
                    finish();
                }
            }
        });
    }

    private void initData()
    {
        Intent data = getIntent();
        if (data != null)
        {
            appId = data.getStringExtra("APP_ID");
            Log.e(TAG, "appId:" + appId);
            // appId is also stored in the static AppUtils.appId for use outside this screen.
            AppUtils.appId = appId;
            orderId = data.getStringExtra("ORDER_ID");
            // ORDER_ID is preferred, and ORDERID is used when that extra is missing or empty.
            if (TextUtils.isEmpty(orderId))
            {
                orderId = data.getStringExtra("ORDERID");
            }
            Log.e(TAG, "orderId:" + orderId);

            try
            {
                showDialog();
                findOrder();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            showToast(R.string.order_params_wrong);
        }
    }

    private void findOrder() throws JSONException
    {
        JSONObject data = new JSONObject();
        data.put("ORDER_ID", orderId);
        data.put("CSN", "");

        // FIND_ORDER passes null where PasswordModifyActivity passes the app id; encryption
        // follows AppConfig.ENCR.
        JSONObject root = JsonUtil.buildJSON("FIND_ORDER", data, this, null,
                AppConfig.ENCR);

        OnRequestListener loadListener = new OnRequestListener()
        {

            @Override
            public void onStrRequested(int code, String value, int actionId)
            {

            }

            @Override
            public void onStart()
            {

            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId)
            {
                dismissDialog();
                Log.e("PayConfirmActivity" + "code:", code + "");
                Log.e("PayConfirmActivity" + "result:", result.toString());
                // Any code other than STATUS_ERR counts as a response. On STATUS_ERR or a data
                // error nothing more happens: the dialog is already gone and the confirm panel
                // stays hidden.
                if (code != OnRequestListener.STATUS_ERR && !CommonUtils.isDataError(result))
                {
                    JSONObject infoObject = null;
                    String decodeInfo = result.optString("ACTION_INFO");
                    // ACTION_INFO is decoded with SafeUtil only when encryption is on, then parsed
                    // as JSON. A parse failure leaves infoObject null.
                    if (AppConfig.ENCR)
                    {
                        decodeInfo = SafeUtil.DecodeDataToText(decodeInfo);
                    }
                    Log.e("PayConfirmActivity" + "decodeInfo:", decodeInfo);
                    try
                    {
                        infoObject = new JSONObject(decodeInfo);
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                    if (infoObject != null)
                    {
                        // TIMEOUT defaults to -1 when the key is absent.
                        int timeOut = infoObject.optInt("TIMEOUT", -1);
                        String status = infoObject.optString("STATUS");
                        // "3" means closed and "99" means being processed; both finish the screen.
                        // "0" and "1" go on to the timeout test. Any other status, including the
                        // empty string from a missing key, counts as a failed confirmation.
                        if (status != null && (status.equals("0") || status
                                .equals("1") || status.equals("3") || status
                                .equals("99")))
                        {
                            if ("3".equals(status))
                            {
                                showToast(R.string.order_closed);
                                finish();
                            }
                            else if ("99".equals(status))
                            {
                                showToast(R.string.order_dealing);
                                finish();
                            }
                            else
                            {
                                // A TIMEOUT of 0 means the order has expired. A negative value
                                // means payable with no countdown, and a positive one starts the
                                // countdown. For example, 30500 gives countTimes 30, because
                                // integer division drops the 500 ms.
                                if (timeOut == 0)
                                {
                                    showToast(R.string.order_timeout);
                                    finish();
                                }
                                else
                                {
                                    // The global flag is cleared here, so a later re-query from
                                    // the submit button unblocks payment.
                                    PayStatusUtils.hasTimeout = false;
                                    if (timeOut > 0)
                                    {
                                        countTimes = timeOut / 1000;
                                        //开启计时器
                                        handler.sendEmptyMessageDelayed(0, 1000);
                                    }
                                    // parseOrder also writes into AppUtils.waybillInfo, so that
                                    // shared object must already exist.
                                    transactionInfo = parseOrder(infoObject);
                                    AppUtils.transactionInfo = transactionInfo;
                                    setupView();
                                }
                            }
                        }
                        else
                        {
                            showToast(R.string.order_confirm_failed);
                            finish();
                        }
                    }
                    else
                    {
                        // With transactionInfo null, the submit button shows order_confirm_failed;
                        // the screen stays open.
                        transactionInfo = null;
                        showToast(R.string.order_confirm_failed);
                    }
                }
            }
        };

        loadControler = RequestManager.getInstance(this).post(AppData.MPIURL,
                root.toString(),
                RequestManager.LOAD_NO_CACHE, loadListener, ACTIONID_FINDORDER);
    }

    /**
     * Every field is read with optString, so a missing key becomes an empty string. Currency and
     * merchant country fall back to "156" when empty. The order id, merchant name, merchant code
     * and mall order id are also copied into the shared waybill.
     */
    private TransactionInfo parseOrder(JSONObject object)
    {
        TransactionInfo transactionInfo = new TransactionInfo();
        String spid = object.optString("SP_ID");
        String amount = object.optString("AMOUNT");
        String pay_name = object.optString("MERCHANT_NAME");
        String pay_id = object.optString("MERCHANT_ID");
        String pos_id = object.optString("TERMINAL_ID");
        String order_id = object.optString("ORDER_ID");
        String trans_type = object.optString("TRANS_TYPE");
        //币种
        String currency = object.optString("CURRENCY");
        String mall_order_id = object.optString("MALL_ORDER_ID");
        String merchant_country = object.optString("MERCHANT_COUNTRY");
        String sys_provide = object.optString("SYS_PROVIDE");
        if (currency != null && !currency.equals(""))
        {
            transactionInfo.currency = currency;
        }
        else
            transactionInfo.currency = "156";
        if (merchant_country != null && !merchant_country.equals(""))
        {
            transactionInfo.merchantCountry = merchant_country;
        }
        else
            transactionInfo.merchantCountry = "156";
        transactionInfo.spid = spid;
        transactionInfo.orderId = order_id;
        AppUtils.waybillInfo.setPayOrderId(order_id);
        transactionInfo.terminalId = pos_id;
        transactionInfo.merchantName = pay_name;
        AppUtils.waybillInfo.setMerchantName(pay_name);
        transactionInfo.merchantId = pay_id;
        AppUtils.waybillInfo.setMerchantCode(pay_id);
        transactionInfo.money = amount;
        transactionInfo.transType = trans_type;
        transactionInfo.SysProvide = sys_provide;
        transactionInfo.account2 = "";
        transactionInfo.mallId = mall_order_id;
        AppUtils.waybillInfo.setOrderId(mall_order_id);
        return transactionInfo;
    }

    /**
     * Expects transactionInfo to be set. The amount goes through parseToYuan and gets a "元"
     * suffix.
     */
    private void setupView()
    {
        confirmView.setVisibility(View.VISIBLE);
        merchantnameTextView.setText(transactionInfo.merchantName);
        orderidTextView.setText(transactionInfo.orderId);
        amountTextView.setText(AppUtils.parseToYuan(
                transactionInfo.money) + "元");
    }

    @Override
    public void onBackPressed()
    {
        if (isDialogShowing())
        {
            dismissDialog();
        }
        else
        {
            Message notifymsg = new Message();
            notifyhandler.sendMessage(notifymsg);
            finish();
        }
    }

    /**
     * This is a non-static handler bound to the thread that creates the activity. Every message
     * triggers one TRADE_STATE post, and JSON errors are only printed.
     */
    Handler notifyhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                notifyReguest();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posts STATUS "-2" for the current orderId with the encryption argument fixed to true. The
     * reply is only logged, and loadControler is overwritten with this request.
     */
    private void notifyReguest() throws JSONException
    {
        JSONObject data = new JSONObject();

        data.put("ORDER_ID", orderId);
        data.put("STATUS", "-2");

        OnRequestListener listener = new OnRequestListener()
        {
            @Override
            public void onStart()
            {
            }

            @Override
            public void onRequested(int code, JSONObject result,
                    int actionId)
            {
                if (ACTIONID_ORDER_NOTIFY == actionId)
                {
                    Log.e(TAG, "result: "
                            + result.toString());
                }
            }

            @Override
            public void onStrRequested(int code, String value, int actionId)
            {

            }
        };
        JSONObject root = JsonUtil.buildJSON("TRADE_STATE", data, this, null,
                true);
        Log.e(TAG, "data: " + root.toString());
        loadControler = RequestManager.getInstance(this).post(
                AppData.MPIURL, root.toString(),
                RequestManager.LOAD_NO_CACHE, listener, ACTIONID_ORDER_NOTIFY);

    }

    /**
     * The handler is static and holds only a WeakReference, so delayed countdown messages do not
     * keep the activity alive.
     */
    private static class TimeoutHandler extends Handler
    {

        private WeakReference<PayConfirmActivity> ref = null;

        public TimeoutHandler(PayConfirmActivity activity)
        {
            ref = new WeakReference<PayConfirmActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            PayConfirmActivity refActivity = ref.get();
            // activity may already have been collected
            if (refActivity == null)
            {
                return;
            }

            // Each message counts down once and reschedules itself one second later. With
            // countTimes 2, the messages at 1 s and 2 s leave 1 and then 0, and the message at 3 s
            // sets the timeout. The timeout therefore fires about countTimes + 1 seconds after the
            // reply.
            if (refActivity.countTimes > 0)
            {
                refActivity.countTimes -= 1;
                // Once the activity is finishing, the chain stops and the timeout flag is never
                // set by this screen.
                if (!refActivity.isFinishing())
                {
                    sendEmptyMessageDelayed(0, 1000);
                }
            }
            else
            {
                // The timeout flag is global and stays set until a query reports the order payable,
                // so later clicks on any confirm screen re-query the order.
                PayStatusUtils.hasTimeout = true;
                // The timeout toast is suppressed when PayStatusUtils.hasPayed is already set.
                if (!PayStatusUtils.hasPayed)
                {
                    refActivity.showToast(R.string.order_timeout);
                }
            }
        }
    }
}
