/*
 * Shows a merchant account menu of clickable rows. onCreate reads the WAYBILL_INFO extra, binds
 * the views, and sets the per-piece, per-day and per-month labels to format strings filled with
 * "0". On every resume the limit-increase, cash and equipment-apply rows are hidden, and the
 * contact, password, share and equipment-setting rows are shown. A tap either shows a "still in
 * development" toast, opens a confirm-and-call dialog, or starts another activity with the same
 * WAYBILL_INFO attached.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog.ButtonClickListener;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.home.EquipmentSelectActivity;
import com.cylalix.qd.plugin_jlsb.home.tools.PasswordModifyActivity;

public class MerChantManagementActivity extends BaseActivity implements
        OnClickListener {

    private final static String TAG = "MerChantManagementActivity";

    private Context mContext;
    private LoadControler loadControler;
    private WayBillInfo waybillInfo;

    private TextView user_name_text = null;
    private TextView per_day_text = null;

    private TextView per_month_text = null;

    private TextView per_piece_text = null;

    private RelativeLayout limit_up_rel = null;
    private RelativeLayout take_cash_rel = null;

    private RelativeLayout contact_us_rel = null;
    private RelativeLayout pwd_modify_rel = null;
    private RelativeLayout share_rel = null;

    private RelativeLayout equipment_set_rel = null;
    private RelativeLayout equp_apply_rel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.marchantmanage);

        mContext = this;

        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra(
                "WAYBILL_INFO");

        initView();
    }

    private void initData() {
        partVisualOptions();
    }

    /**
     * Runs from onResume through initData, so these visibility settings are applied again each
     * time the screen comes back to the foreground.
     */
    private void partVisualOptions() {
        limit_up_rel.setVisibility(View.GONE);
        take_cash_rel.setVisibility(View.GONE);
        equp_apply_rel.setVisibility(View.GONE);

        contact_us_rel.setVisibility(View.VISIBLE);
        pwd_modify_rel.setVisibility(View.VISIBLE);
        share_rel.setVisibility(View.VISIBLE);
        equipment_set_rel.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initData();
    }

    private void initView() {
        user_name_text = (TextView) findViewById(R.id.user_name_text);

        per_day_text = (TextView) findViewById(R.id.per_day_text);

        per_month_text = (TextView) findViewById(R.id.per_month_text);

        per_piece_text = (TextView) findViewById(R.id.per_piece_text);

        limit_up_rel = (RelativeLayout) findViewById(R.id.limit_up_rel);
        limit_up_rel.setOnClickListener(this);
        take_cash_rel = (RelativeLayout) findViewById(R.id.take_cash_rel);
        take_cash_rel.setOnClickListener(this);
        contact_us_rel = (RelativeLayout) findViewById(R.id.contact_us_rel);
        contact_us_rel.setOnClickListener(this);
        pwd_modify_rel = (RelativeLayout) findViewById(R.id.pwd_modify_rel);
        pwd_modify_rel.setOnClickListener(this);
        share_rel = (RelativeLayout) findViewById(R.id.share_rel);
        share_rel.setOnClickListener(this);

        equp_apply_rel = (RelativeLayout) findViewById(R.id.equp_apply_rel);
        equp_apply_rel.setOnClickListener(this);
        equipment_set_rel = (RelativeLayout) findViewById(R.id.equipment_set_rel);
        equipment_set_rel.setOnClickListener(this);

        // All three labels are filled once, in initView, with the literal "0". Nothing else in
        // this file updates them afterwards.
        per_piece_text.setText(String.format(
                getString(R.string.per_piece_str), "0"));
        per_day_text.setText(String.format(getString(R.string.per_piece_str),
                "0"));
        per_month_text.setText(String.format(
                getString(R.string.per_month_str), "0"));
    }

    @Override
    public void onClick(View v) {
        // Rows are matched by identity against the stored view references. A row whose click
        // listener was set but that matches no branch does nothing.
        if (v == limit_up_rel) {
            showToast(R.string.function_developping_str);
        } else if (v == take_cash_rel) {
            showToast(R.string.function_developping_str);
        } else if (v == contact_us_rel) {
            showContactDialog();
        } else if (v == pwd_modify_rel) {
            // Each activity opened from here gets the waybill object this screen received, under
            // the same WAYBILL_INFO key, so the next screen can read it the same way.
            Intent intent = new Intent(mContext,
                    PasswordModifyActivity.class);
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            startActivity(intent);
        } else if (v == share_rel) {
            showToast(R.string.function_developping_str);
        } else if (v == equp_apply_rel) {
            Intent intent = new Intent(mContext, EquipmentBuyActivity.class);
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            startActivity(intent);
        } else if (v == equipment_set_rel) {
            Intent intent = new Intent(mContext,
                    EquipmentSelectActivity.class);
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            startActivity(intent);
        }
    }

    /**
     * The positive button places the call. The negative button has no listener, so it only closes
     * the dialog, and the dialog can also be cancelled.
     */
    private void showContactDialog() {
        DialogUtils
                .createDialog(mContext)
                .setMessage(R.string.dial_tip_content_str)
                .setPositiveButton(R.string.dial_str,
                        new ButtonClickListener() {

                            @Override
                            public void onButtonClick(int button, View v) {
                                dialIntent();
                            }
                        })
                .setNegativeButton(R.string.app_cancel, null)
                .setCancelable(true).show();
    }

    private void dialIntent() {
        // ACTION_CALL starts the call straight away rather than opening the dialer first, which on
        // Android requires the CALL_PHONE permission. The number is built as a tel: URI.
        Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                + "4000-000-000"));
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // loadControler is canceled only when it is set. Either way, the normal back handling then
        // runs.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }
}
