/*
 * Shows the key/value lines of one order passed in as a TradeHistoryInfo extra, with a single
 * button that either pays or goes back, depending on the order's status. initView reads the extra
 * into fields, checks whether the app id is one of the listed ids, and labels the button. setData
 * must run after initView because it reads mDataList to build one row per line. Pressing pay opens
 * PayConfirmActivity with the order ids, plus the extra data when the app id is listed, then
 * closes this screen.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.TradeHistoryInfo;

import java.util.Arrays;
import java.util.List;

public class TradeHistoryDetailActivity extends BaseActivity {

    private static final String TAG = "TradeHistoryDetailActivity";

    private LinearLayout left_back_layout;
    /**
     * Lines copied from the order's DATA_LIST, each in the form key：value with a full-width colon.
     */
    private String[] mDataList = null;
    private Button mSubmitBtn = null;
    /**
     * Order status code; "0" and "1" make the button a pay button. It stays empty if reading the
     * extra fails, which leaves a back button.
     */
    private String mStatus = "";
    private String mPayOrderId = "";

    private TradeHistoryInfo mTradeHistoryInfo = null;
    private LoadControler mLoadControler = null;

    private LinearLayout mLayout = null;

    /**
     * App ids for which the pay screen also receives APP_ID, DATAS and isRecord.
     */
    private String[] mAppIds = { "201", "301", "302", "303", "402", "371",
            "209", "888" };
    private boolean mHasAppId = false;
    private String mAppId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
        setData();
    }

    private void initView() {
        setContentView(R.layout.ls_tradehistory_detail);
        setTitleBar();
        mLayout = (LinearLayout) findViewById(R.id.layout);
        mSubmitBtn = (Button) findViewById(R.id.submit_btn);
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same status test as the button label set in the try block below.
                if (mStatus.equals("0") || mStatus.equals("1")) {
                    Intent intent = new Intent(TradeHistoryDetailActivity.this,
                            PayConfirmActivity.class);
                    intent.putExtra("ORDER_ID", mPayOrderId); // 支付订单号
                    intent.putExtra("order_Id", mTradeHistoryInfo.orderId);
                    if (mHasAppId) {
                        intent.putExtra("APP_ID", mAppId);
                        intent.putExtra("DATAS", mDataList);
                        intent.putExtra("isRecord", true);
                    }
                    startActivity(intent);
                    // Finishing after starting payment means the pay screen replaces this one
                    // rather than stacking on it.
                    finish();
                } else {
                    finish();
                }
            }
        });
        // A missing or mistyped extra throws here; the catch leaves mStatus empty, so the button
        // reads back and a click only finishes.
        try {
            mTradeHistoryInfo = (TradeHistoryInfo) getIntent()
                    .getSerializableExtra("TradeHistoryInfo");
            mAppId = mTradeHistoryInfo.appId;
            mStatus = mTradeHistoryInfo.status;
            mPayOrderId = mTradeHistoryInfo.payOrderId;
            mDataList = mTradeHistoryInfo.dataList;
            List<String> list = Arrays.asList(mAppIds);
            // Exact string match against mAppIds: an appId of "301" is listed, while "999" is not.
            mHasAppId = list.contains(mAppId);
            Log.e(TAG, "是否包含？:" + mHasAppId + " appId:" + mAppId);
            if (mStatus.equals("0") || mStatus.equals("1")) {
                mSubmitBtn.setText("付 款");
            } else {
                mSubmitBtn.setText("返 回");
            }
        } catch (Exception e) {
            e.printStackTrace();
            mSubmitBtn.setText("返 回");
            Log.e(TAG, "initView error");
        }
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.app_title_text))
                .setText(R.string.trade_details);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
        left_back_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void setData() {
        try {
            // A null mDataList throws here and is caught by the outer handler, leaving the layout
            // with no rows.
            int len = mDataList.length;
            for (int i = 0; i < len; i++) {
                LinearLayout layout = (LinearLayout) LayoutInflater.from(this)
                        .inflate(R.layout.ls_tradehistory_detail_item, null);
                TextView keyTv = (TextView) layout.findViewById(R.id.key);
                TextView valueTv = (TextView) layout.findViewById(R.id.value);
                try {
                    // Splits on the full-width colon: "支付金额：10.00" gives key "支付金额" and value
                    // "10.00". A line without that colon fails at index 1, is caught by the inner
                    // handler and adds no row.
                    keyTv.setText(mDataList[i].split("：")[0]);
                    valueTv.setText(mDataList[i].split("：")[1]);
                    // Rows whose key is one of these two amount labels show their value in orange.
                    if (mDataList[i].split("：")[0].equals("充值面额")
                            || mDataList[i].split("：")[0].equals("支付金额")) {
                        valueTv.setTextColor(Color.parseColor("#ff8800"));
                    }
                    mLayout.addView(layout);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "setData error");
        }
    }

    @Override
    public void onBackPressed() {
        // Cancels any pending load before leaving, when a controller has been set.
        if (mLoadControler != null) {
            mLoadControler.cancel();
        }
        super.onBackPressed();
    }

}
