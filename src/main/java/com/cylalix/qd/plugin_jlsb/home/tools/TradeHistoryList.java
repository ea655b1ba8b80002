/*
 * Loads trade history orders page by page into a list view and renders each order as a row. The
 * owning screen calls init, which configures the base list with the endpoint, request body and app
 * id and names the paging fields. The base class then fetches pages and hands each JSON reply to
 * parseList. parseList decodes ACTION_INFO and turns TOTAL and the ORDERS array into
 * TradeHistoryInfo objects; a zero total posts a message whose handler shows a no-data toast.
 * getItemView fills a recycled row with the name, formatted date, amount and status.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.TradeHistoryInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.SecurityUtil;
import com.cylalix.qd.plugin_jlsb.common.view.AutoCompleteListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeHistoryList extends AutoCompleteListView<TradeHistoryInfo> {

    private static final String TAG = "TradeHistoryList";

    /**
     * Key passed to SecurityUtil.decode for each reply's ACTION_INFO field.
     */
    String key = "YOUR_SECURITY_KEY";

    private Context mContext;

    public TradeHistoryList(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public void init(String url, JSONObject data, Activity activity,
            String actionName, String appId, boolean isSecret) {
        initListView(url, data, activity, actionName, appId, isSecret);
        // Names of the page-number and page-size fields that the base list adds to each request.
        setPageParams("PAGENUM", "PAGESIZE");
    }

    @Override
    protected ParseItem parseList(JSONObject json) {

        ParseItem item = new ParseItem();
        try {
            String actionInfo = json.optString("ACTION_INFO");
            // The decoded text is parsed as a JSON object holding TOTAL and ORDERS.
            actionInfo = SecurityUtil.decode(key, actionInfo);
            Log.e("ACTION_INFO", actionInfo);
            JSONObject jsonObj = null;
            try {
                jsonObj = new JSONObject(actionInfo);
            } catch (JSONException e) {
            }
            // If parsing failed, jsonObj is still null; this line then throws into the outer
            // catch, and an empty ParseItem is returned.
            int total = jsonObj.optInt("TOTAL");
            // A TOTAL of zero, or a missing one since optInt then gives 0, means no orders:
            // nothing is parsed and a toast is shown.
            if (total != 0) {
                List<TradeHistoryInfo> infos = new ArrayList<TradeHistoryInfo>();
                JSONArray jsonArray = jsonObj.optJSONArray("ORDERS");
                item.totalCount = jsonObj.optInt("TOTAL");
                // Page count is derived from TOTAL and the base list's pageSize.
                item.totalPage = getPage(item.totalCount, this.pageSize);
                int len = jsonArray.length();
                for (int i = 0; i < len; i++) {
                    JSONObject jsonInfo = jsonArray.optJSONObject(i);
                    TradeHistoryInfo tradeInfo = new TradeHistoryInfo();
                    tradeInfo.productName = jsonInfo.optString("PRODUCT_NAME");
                    tradeInfo.amount = jsonInfo.optString("AMOUNT");
                    tradeInfo.createDate = jsonInfo.optString("CREATE_DATE");
                    tradeInfo.payDate = jsonInfo.optString("PAY_DATE");
                    tradeInfo.orderId = jsonInfo.optString("ORDER_ID");
                    tradeInfo.status = jsonInfo.optString("STATUS");
                    tradeInfo.statusName = jsonInfo.optString("STATUS_NAME");
                    tradeInfo.payOrderId = jsonInfo.optString("PAY_ORDER_ID");
                    tradeInfo.appId = jsonInfo.optString("APP_ID");
                    // DATA_LIST lines are copied as strings in order; TradeHistoryActivity opens
                    // details only when there are two or more.
                    JSONArray dataListStr = jsonInfo.optJSONArray("DATA_LIST");
                    tradeInfo.dataList = new String[dataListStr.length()];
                    int dataListLen = dataListStr.length();
                    for (int j = 0; j < dataListLen; j++) {
                        tradeInfo.dataList[j] = dataListStr.optString(j);
                    }
                    infos.add(tradeInfo);
                    item.list = infos;
                }

                return item;
            } else {
                // The handler was created together with this view, so the toast runs on that
                // thread's looper whichever thread parseList runs on.
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "parseList error");
        }

        return item;
    }

    /**
     * Its one job is the no-data toast; every message it receives shows it, whatever the message's
     * what value.
     */
    private Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            Toast.makeText(TradeHistoryList.this.mContext,
                    R.string.no_about_data, Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected View getItemView(int position, TradeHistoryInfo item,
            LayoutInflater inflater, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        // A new row is inflated and tagged with a holder only when no recycled convertView is
        // passed in.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.ls_tradehistory_listitem,
                    null);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Any failure while filling the row, such as a non-numeric amount, is caught here, and the
        // fields not yet set keep whatever the recycled row held.
        try {
            holder.contentView = (TextView) convertView
                    .findViewById(R.id.trade_content);
            holder.dateView = (TextView) convertView
                    .findViewById(R.id.trade_date);
            holder.amountView = (TextView) convertView
                    .findViewById(R.id.trade_amount);
            holder.stateView = (TextView) convertView
                    .findViewById(R.id.trade_state);

            holder.contentView.setText(item.productName);

            String time = AppUtils.StringToAllTime(item.createDate);

            holder.dateView.setText(time);
            holder.amountView.setText(myMoneyFormat(item.amount));
            holder.stateView.setText(item.statusName);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "getItemView error");
        }

        return convertView;
    }

    /** 金额由分转换为元 */
    private String myMoneyFormat(String money) {
        // Example: an amount of "1250" becomes 12.5, passed as a double into the money_unit format
        // string; a non-numeric amount throws NumberFormatException.
        return mContext.getString(R.string.money_unit, Double.parseDouble(money)/100);
    }

    /**
     * Holds one row's four text views, stored as the row view's tag.
     */
    static class ViewHolder {
        TextView contentView;
        TextView dateView;
        TextView amountView;
        TextView stateView;
    }

}
