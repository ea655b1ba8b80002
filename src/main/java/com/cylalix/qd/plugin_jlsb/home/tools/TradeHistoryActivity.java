/*
 * Shows the user's trade history as a paged list filtered by three tabs, and opens a detail screen
 * for a chosen order. Selecting a tab stores its index in mIndex and calls request with the
 * matching status code. request sets the shared AppUtils.TRADEHISTORY flag, builds the query JSON,
 * then reinitialises and restarts TradeHistoryList. The list's refresh callbacks show and hide the
 * loading dialog. Returning from the detail screen runs the request for the stored tab again, and
 * the back key clears the flag.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseIndicator;
import com.cylalix.qd.plugin_jlsb.common.TextIndexIndicator;
import com.cylalix.qd.plugin_jlsb.common.domain.TradeHistoryInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.view.AutoCompleteListView;

import org.json.JSONException;
import org.json.JSONObject;

public class TradeHistoryActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private TradeHistoryList mListView;
    private TextIndexIndicator mIndicator;
    private LinearLayout left_back_layout;
    /**
     * App id sent with every SELECT_ORDER query this screen makes.
     */
    private String mAppId = "999";
    /**
     * Index of the selected tab, kept so onActivityResult can reload the same filter; 0 until a
     * tab is chosen.
     */
    private int mIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        setContentView(R.layout.ls_tradehistory);
        setTitleBar();
        mIndicator = (TextIndexIndicator) findViewById(R.id.indicator);
        mListView = (TradeHistoryList) findViewById(R.id.listview);
        mListView.setOnRefreshListener(onRefreshListener);
        mListView.setOnItemClickListener(this);
        // Tab positions 0, 1 and 2 map to the status codes "0", "1" and "2" that request sends.
        mIndicator
                .setTextIndexIndicator(new String[] { "全部", "待付款", "交易结束" },
                        onIndicatorSelectListener);
        // Starts on the first tab, which sends the unfiltered status "0".
        mIndicator.setCurrentTab(0);
    }

    private void setTitleBar() {
        ((TextView) findViewById(R.id.app_title_text)).setText(R.string.trade_history);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
        left_back_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private BaseIndicator.OnIndicatorSelectListener onIndicatorSelectListener = new BaseIndicator.OnIndicatorSelectListener() {

        @Override
        public void onIndicatorSelect(int position) {
            // Stored before the request so that a later onActivityResult reloads this same tab.
            mIndex = position;
            // Positions outside 0 to 2 record the index but send no request.
            if (position == 0) {
                try {
                    request("0"); // 全部
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (position == 1) {
                try {
                    request("1"); // 待付款
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (position == 2) {
                try {
                    request("2"); // 交易结束
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };

    private AutoCompleteListView.OnRefreshListener onRefreshListener = new AutoCompleteListView.OnRefreshListener() {

        @Override
        public void onStart() {
            // A loading dialog covers each list load, and onRefreshed dismisses it whatever
            // stateCode it gets.
            showDialog();
        }

        @Override
        public void onRefreshed(int stateCode) {
            dismissDialog();
        }

    };

    private void request(String status) throws JSONException {
        // Sets the shared static flag; onBackPressed resets it when the screen closes.
        AppUtils.TRADEHISTORY = true;
        JSONObject data = new JSONObject();
        // Query body is the user id from AppUtils.waybillInfo plus the status filter, e.g.
        // {USER_ID: ..., STATUS: "1"} for the second tab.
        data.put("USER_ID", AppUtils.waybillInfo.getUserId());
        data.put("STATUS", status);
        // Each call reinitialises the list with the new body and the secret flag set to true, then
        // restart begins loading with it.
        mListView.init(AppData.sdpUrl, data, this, "SELECT_ORDER",
                mAppId, true);
        mListView.restart();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        TradeHistoryInfo info = (TradeHistoryInfo) parent.getAdapter().getItem(
                position);
        // Only orders whose DATA_LIST has two or more lines open the detail screen; orders with
        // one or zero lines show a toast instead.
        if (info.dataList.length > 1) {
            Intent intent = new Intent(this, TradeHistoryDetailActivity.class);
            intent.putExtra("TradeHistoryInfo", info);
            // Request code 10000 is matched in onActivityResult to refresh the list once the
            // detail screen closes.
            startActivityForResult(intent, 10000);
        } else {
            showToast(R.string.no_trade_details);
        }
    }

    @Override
    public void onBackPressed() {
        AppUtils.TRADEHISTORY = false;
        super.onBackPressed();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the stored tab when the detail screen returns, whatever resultCode is; only tabs
        // 0 and 1 are matched here.
        if (requestCode == 10000) {
            if (mIndex == 0) {
                try {
                    request("0"); // 全部
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (mIndex == 1) {
                try {
                    request("1"); // 待付款
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    };
}
