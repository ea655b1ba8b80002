/*
 * Shows the masked card number and the amount with two decimals from the values
 * CreditRepaymentActivity passed in. On submit, if a device is connected, it sets sweep type 5 and
 * the card as receiving account on the shared waybillInfo and starts CheckEquipmentActivity with
 * the formatted total. It then finishes every activity registered in AppConfig.activityList, then
 * itself.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.view.BankNoEditText;
import com.cylalix.qd.plugin_jlsb.equipment.CheckEquipmentActivity;

import java.text.DecimalFormat;
import java.util.List;

/**
 * 信用卡还款确认界面
 *
 */
public class CreditRepaymentConfActivity extends BaseActivity
{

    /**
     * Filled from the CreditRepaymentNumber and CreditRepaymentMoney extras before initView reads
     * them.
     */
    private String mCreditCardNumber = "";
    private String mTradeMoney = "";

    private LinearLayout left_back_layout;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initData();
        initView();
    }

    private void initData()
    {
        Intent intent = getIntent();
        mCreditCardNumber = intent.getStringExtra("CreditRepaymentNumber");
        mTradeMoney       = intent.getStringExtra("CreditRepaymentMoney");
    }

    private void initView()
    {
        setContentView(R.layout.ls_credit_conf);
        setTitleBar();

        BankNoEditText  creditCardNumberTv = (BankNoEditText)findViewById(R.id.credit_card_number);
        TextView        tradeMoneyTv       = (TextView)findViewById(R.id.trade_money);

        creditCardNumberTv.setText(AppUtils.getBankNoWithStar(mCreditCardNumber));
        String amountShow = mTradeMoney;
        // The amount text typed on the previous screen is parsed here and formatted with two
        // decimals, padding with zeros, e.g. 12.5 shows as 12.50元.
        Double m = Double.parseDouble(amountShow);
        DecimalFormat df = new DecimalFormat("0.00");//格式化小数，不足的补0
        amountShow = df.format(m);
        // Gives the amount times 100 as a whole number, truncated: 12.5 gives (int)125000.0 / 100
        // = 1250.
        mTradeMoney = ""+((int)((m*10000)))/100;
        tradeMoneyTv.setText(new StringBuilder(String.valueOf(amountShow)).append("元").toString());

        Button submitBtn = (Button)findViewById(R.id.submit_btn);
        // The two-decimal string, e.g. 12.50, is what goes out as TOTAL_AMOUNT.
        final String totalAmount = ""+amountShow;
        submitBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // With no device connected, submit only shows a toast and the screen stays open.
                if(!AppData.hasDevice) {
                    showToast(R.string.equipment_unconnected);
                    return;
                }

                AppUtils.waybillInfo.setSweepType(5);
                AppUtils.waybillInfo.setReceiveAcount(mCreditCardNumber);
                Intent intent = new Intent(CreditRepaymentConfActivity.this, CheckEquipmentActivity.class);
                intent.putExtra("WAYBILL_INFO", AppUtils.waybillInfo);
                intent.putExtra("TOTAL_AMOUNT", totalAmount);
                startActivity(intent);
                /**
                 * 跳转到CheckEquipmentActivity后结束CreditRepaymentActivity、CreditRepaymentConfActivity
                 */
                List<Activity> activityList = AppConfig.activityList;
                // This finishes CreditRepaymentActivity, which registered itself before starting
                // this screen, and any other activity in the list.
                if( activityList!= null && activityList.size()>0){
                    for (int i =0 ;i < activityList.size() ; i++ ){
                        Activity act= activityList.get(i);
                        act.finish();
                    }
                }
                CreditRepaymentConfActivity.this.finish();
            }

        });

    }

    private void setTitleBar()
    {
        ( (TextView) findViewById(R.id.app_title_text)).setText(R.string.credit_payment_conf);
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);

        //返回
        left_back_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CreditRepaymentConfActivity.this.finish();

            }

        });

    }
}
