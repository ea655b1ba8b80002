/*
 * Runs a device-purchase form: the user ticks one or both device types, sets a quantity for each,
 * enters name and phone, picks a province, city and district from a local database, and types a
 * street address. On a tap of the buy button, checkCondition validates the form and saves the
 * trimmed inputs into fields, buildParmaterOptions turns them into a device array and a single
 * address string, and buyApplyCommitRequest posts them as an ORDER_DEVICE request. A successful
 * reply opens EquipmentApplyResultActivity and closes this screen; any other reply shows a toast.
 * The three region pickers form a cascade: each choice clears the levels below it.
 */
package com.cylalix.qd.plugin_jlsb.home.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.DBManager;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.ProductNumberDialog;
import com.cylalix.qd.plugin_jlsb.common.ProductNumberDialog.OnNumberListener;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.OnSpinnerSelectListener;
import com.cylalix.qd.plugin_jlsb.common.view.SpinnerDialog.SpinnerItem;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentBuyActivity extends BaseActivity implements OnClickListener {

    private final static String TAG = "EquimentBuyActivity";

    private Context mContext;
    private LoadControler loadControler;
    /**
     * Comes from the WAYBILL_INFO intent extra. onResume reads it to prefill name and phone, and
     * the request reads it for MER_ID.
     */
    private WayBillInfo waybillInfo;

    private LinearLayout left_back_layout = null;
    private Button buyBtn = null;
    private CheckBox hsk_3_ck = null;
    private CheckBox hsk_5_ck = null;

    private EditText name_edt = null;

    private EditText phone_edt = null;

    private ImageView province_arrow_img = null;
    private ImageView city_arrow_img = null;
    private ImageView district_arrow_img = null;
    private TextView bank_province_text = null;
    private TextView bank_city_text = null;
    private TextView bank_district_text = null;

    private EditText detail_edt = null;

    /**
     * name, phone and detail are written only by checkCondition, as trimmed copies of the edit
     * fields. The request and the address builder read these copies, not the widgets.
     */
    private String name = "";
    private String phone = "";
    /**
     * Set by the region picker dialogs. Choosing a higher level resets the lower ones to null, so
     * a city never stays paired with a province it does not belong to.
     */
    private SpinnerItem provinceSelected = null;
    private SpinnerItem citySelected = null;
    private SpinnerItem districtSelected = null;
    private String detail = "";

    private SQLiteDatabase db;
    private DBManager dbm;
    private TextView hsk_3_num_value_text = null;

    private TextView hsk_5_num_value_text = null;

    /**
     * Both are rebuilt by buildParmaterOptions on every buy tap, just before buyApplyCommitRequest
     * reads them.
     */
    private JSONArray deviceList = null;
    private String pAddress = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.equipmentbuy);

        // getSerializableExtra returns null when the extra is absent. onResume checks for that
        // before prefilling.
        waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");

        mContext = this;

        initView();
    }

    private void initView() {
        initTitleBar();
        buyBtn = (Button) findViewById(R.id.buy_btn);
        buyBtn.setOnClickListener(this);
        hsk_3_ck = (CheckBox) findViewById(R.id.hsk_3_ck);
        hsk_5_ck = (CheckBox) findViewById(R.id.hsk_5_ck);

        name_edt = (EditText) findViewById(R.id.name_edt);

        phone_edt = (EditText) findViewById(R.id.phone_edt);

        province_arrow_img = (ImageView) findViewById(R.id.province_arrow_img);
        province_arrow_img.setOnClickListener(this);
        city_arrow_img = (ImageView) findViewById(R.id.city_arrow_img);
        city_arrow_img.setOnClickListener(this);
        district_arrow_img = (ImageView) findViewById(R.id.district_arrow_img);
        district_arrow_img.setOnClickListener(this);
        bank_province_text = (TextView) findViewById(R.id.bank_province_text);
        bank_city_text = (TextView) findViewById(R.id.bank_city_text);
        bank_district_text = (TextView) findViewById(R.id.bank_district_text);

        detail_edt = (EditText) findViewById(R.id.detail_edt);

        hsk_3_num_value_text = (TextView) findViewById(R.id.hsk_3_num_value_text);
        hsk_3_num_value_text.setOnClickListener(this);

        hsk_5_num_value_text = (TextView) findViewById(R.id.hsk_5_num_value_text);
        hsk_5_num_value_text.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only the first. Each time the screen comes back to the
        // foreground, the name and phone fields are set again from these sources, replacing any
        // text typed there.
        if (waybillInfo != null) {
            String name = waybillInfo.getAcountName();
            // The account name is used only when it is non-empty and is not the literal text
            // "null". Otherwise the name falls back to one saved in preferences.
            if (!TextUtils.isEmpty(name) && !name.contentEquals("null")) {
                name_edt.setText(name);
            } else {
                // The preferences file is named by the phone plus "name", so each phone number has
                // its own stored name. The un_real_name string is both the default and a marker
                // for "nothing saved"; the field is filled only when the stored value differs from
                // it.
                SharedPreferences spf = getSharedPreferences(waybillInfo.getPhone()
                        + "name", Context.MODE_PRIVATE);
                String nameTemp = spf.getString("name",
                        getString(R.string.un_real_name));
                if (!nameTemp.contentEquals(getString(R.string.un_real_name))) {
                    name_edt.setText(nameTemp);
                }
            }

            String phone = waybillInfo.getPhone();
            if (!TextUtils.isEmpty(phone) && !phone.contentEquals("null")) {
                phone_edt.setText(phone);
            }
        }
    }

    private void initTitleBar() {
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        left_back_layout.setOnClickListener(this);
        ((TextView) findViewById(R.id.app_title_text)).setText(getString(R.string.equipment_buy_apply_str));
        findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the form in order: a product is ticked, the name is present and passes
     * AppUtils.validateName, the phone is present, all three regions are chosen, and the detail
     * address is present. It stops at the first failure, shows its toast and returns false. As it
     * goes it also stores the trimmed name, phone and detail, which later steps depend on, so it
     * must run before buildParmaterOptions.
     */
    private boolean checkCondition() {
        boolean temp = false;
        if (!checkSelect()) {
            showToast(R.string.choose_one_plz);
            return temp;
        }

        name = name_edt.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast(R.string.buyer_name_null);
            name_edt.requestFocus();
            return temp;
        }
        boolean bt = AppUtils.validateName(name);
        if (!bt) {
            showToast(R.string.real_name_error);
            name_edt.requestFocus();
            return temp;
        }
        phone = phone_edt.getText().toString().trim();
        if (TextUtils.isEmpty(phone)) {
            showToast(R.string.buyer_phone_null);
            phone_edt.requestFocus();
            return temp;
        }
        // A region counts as chosen only if the stored item exists, has a name, and its label no
        // longer shows the hint text. After a higher level changes, the lower label is set to "",
        // so the null item, not the label, is what catches it.
        if (provinceSelected == null || TextUtils.isEmpty(provinceSelected.itemName)
                || bank_province_text.getText().toString().contentEquals(getString(R.string.hint_province))) {
            showToast(R.string.choose_province_plz);
            return temp;
        }
        if (citySelected == null || TextUtils.isEmpty(citySelected.itemName)
                || bank_city_text.getText().toString().contentEquals(getString(R.string.hint_city))) {
            showToast(R.string.choose_city_plz);
            return temp;
        }
        if (districtSelected == null || TextUtils.isEmpty(districtSelected.itemName)
                || bank_district_text.getText().toString().contentEquals(getString(R.string.hint_district))) {
            showToast(R.string.choose_district_plz);
            return temp;
        }
        detail = detail_edt.getText().toString().trim();
        if (TextUtils.isEmpty(detail)) {
            showToast(R.string.input_detail_plz);
            return temp;
        }
        temp = true;
        return temp;
    }

    /**
     * At least one of the two device checkboxes must be ticked. The quantity labels are not
     * checked here.
     */
    private boolean checkSelect() {
        if (hsk_3_ck.isChecked() || hsk_5_ck.isChecked()) {
            return true;
        }
        return false;
    }

    /**
     * Packs the merchant id, buyer, phone, device array and address into a data object, then sends
     * it. deviceList is stored as a JSON string inside the object, not as a nested array. The
     * returned LoadControler is kept so onBackPressed can cancel the request in flight.
     */
    private void buyApplyCommitRequest() throws Exception {
        JSONObject data = new JSONObject();
        data.put("MER_ID", waybillInfo.getMerchantId());
        data.put("USER_NAME", name);
        data.put("PHONE", phone);
        data.put("DEVICE_LIST", deviceList.toString());
        data.put("ADDRESS", pAddress);

        OnRequestListener reqListener = new OnRequestListener() {

            public void onStart() {
                showDialog();
            }

            public void onStrRequested(int code, String data, int actionFlag) {
            }

            public void onRequested(int code, JSONObject data,
                    int actionFlag) {

                // The request is posted with action flag 0, so only callbacks carrying that flag
                // close the progress dialog and handle the result.
                if (actionFlag == 0) { // 请求完成

                    dismissDialog();
                    StringBuilder info = new StringBuilder();
                    info.append("平台返回:");
                    info.append(data.toString());
                    Log.e(TAG, info.toString());

                    if (code == OnRequestListener.STATUS_OK) { // 请求成功
                        // A STATUS_OK transport code is not enough on its own.
                        // CommonUtils.isDataError must also report no error before the result
                        // screen opens and this activity finishes.
                        if (!CommonUtils.isDataError(data)) {
                            // success
                            Intent intent = new Intent(mContext, EquipmentApplyResultActivity.class);
                            startActivity(intent);
                            finish();
                        } else {

                            // ACTION_RETURN_TIPS is added to the failure toast only when it is
                            // non-empty and not the literal "null". The non-OK branch below uses
                            // the same rule.
                            String failReason = data.optString("ACTION_RETURN_TIPS");
                            if (!TextUtils.isEmpty(failReason) && !failReason.contentEquals("null")) {
                                showToast(getString(R.string.equ_buy_commit_fail_str) + ": " + failReason);
                            } else {
                                showToast(getString(R.string.equ_buy_commit_fail_str));
                            }
                        }
                    } else {

                        String failReason = data.optString("ACTION_RETURN_TIPS");
                        if (!TextUtils.isEmpty(failReason) && !failReason.contentEquals("null")) {
                            showToast(getString(R.string.equ_buy_commit_fail_str) + ": " + failReason);
                        } else {
                            showToast(getString(R.string.equ_buy_commit_fail_str));
                        }
                    }

                }
            }
        };

        // JsonUtil.buildJSON wraps the data under the ORDER_DEVICE action, using the application's
        // app id and AppConfig.CERT_ENCR. The resulting object is what gets logged and posted.
        JSONObject obj = JsonUtil.buildJSON("ORDER_DEVICE", data, this,
                ((AppConfig) getApplication()).getAppId(), AppConfig.CERT_ENCR);

        String logCommit = obj.toString();
        Log.e(TAG, "请求数据:" + logCommit);

        String url = AppData.CERTIF_URL;
        // The request is posted to AppData.CERTIF_URL with caching turned off.
        loadControler = RequestManager.getInstance(this).post(url, obj.toString(),
                RequestManager.LOAD_NO_CACHE, reqListener, 0);
    }

    @Override
    public void onClick(View v) {
        if (v == left_back_layout) {
            finish();
        } else if (v == buyBtn) {
            // Building the options and sending the request happen only after validation passes.
            // Any exception from either step is caught and printed, so a failure leaves the screen
            // unchanged with no toast.
            boolean flag = checkCondition();
            if (flag) {

                try {
                    buildParmaterOptions();
                    buyApplyCommitRequest();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == province_arrow_img) {
            selectProvinceFromDb();
        } else if (v == city_arrow_img) {
            // The city picker needs a named province. If that province has an empty code, the tap
            // does nothing and shows no toast; the district picker below follows the same pattern.
            if (provinceSelected != null && !TextUtils.isEmpty(provinceSelected.itemName)) {
                if (!TextUtils.isEmpty(provinceSelected.itemNo)) {
                    selectCityFromDb(provinceSelected.itemNo);
                }
            } else {
                showToast(R.string.select_province_first);
            }
        } else if (v == district_arrow_img) {
            if (citySelected != null && !TextUtils.isEmpty(citySelected.itemName)) {
                if (!TextUtils.isEmpty(citySelected.itemNo)) {
                    selectDirstrictFromDb(citySelected.itemNo);
                }
            } else {
                showToast(R.string.select_city_first);
            }
        } else if (v == hsk_3_num_value_text) {
            ProductNumberDialog pnd = new ProductNumberDialog(mContext);
            // The dialog starts from the number currently shown in the label, parsed as an int.
            // The chosen number is written back to the same label, and that label is what
            // buildParmaterOptions later reads as the quantity.
            pnd.setOnNumberListener(
                    Integer.valueOf(hsk_3_num_value_text.getText().toString()),
                    new OnNumberListener() {

                        @Override
                        public void onNumberSet(int number) {
                            hsk_3_num_value_text.setText(number + "");
                        }

                    });
            pnd.show();
        } else if (v == hsk_5_num_value_text) {
            ProductNumberDialog pnd = new ProductNumberDialog(mContext);
            pnd.setOnNumberListener(
                    Integer.valueOf(hsk_5_num_value_text.getText().toString()),
                    new OnNumberListener() {

                        @Override
                        public void onNumberSet(int number) {
                            hsk_5_num_value_text.setText(number + "");
                        }

                    });
            pnd.show();
        }
    }

    /**
     * Adds one object to deviceList for each ticked checkbox, holding the model, display name,
     * quantity text, unit price and total, all as strings. For example, if only the first box is
     * ticked with a quantity of 3, the result is one entry with NUMBER "3", DEVICE_PRICE "500" and
     * TOTAL "1500". If both are ticked, the array holds two entries.
     */
    private void buildParmaterOptions() throws JSONException {
        deviceList = new JSONArray();
        if (hsk_3_ck.isChecked()) {
            JSONObject obj = new JSONObject();
            obj.put("DEVICE_MODEL", "3");
            obj.put("DEVICE_NAME", getString(R.string.hsk_3_str));
            String number = hsk_3_num_value_text.getText().toString();
            obj.put("NUMBER", number);
            obj.put("DEVICE_PRICE", "500");
            // The total is the unit price times the quantity, computed as an int and then boxed as
            // a Long. For example, the second model with a quantity of 2 gives 900 * 2 = 1800.
            Long total = Long.valueOf(500 * Integer.valueOf(number));
            obj.put("TOTAL", total + "");
            deviceList.put(obj);
        }
        if (hsk_5_ck.isChecked()) {
            JSONObject obj = new JSONObject();
            obj.put("DEVICE_MODEL", "5");
            obj.put("DEVICE_NAME", getString(R.string.hsk_5_str));
            String number = hsk_5_num_value_text.getText().toString();
            obj.put("NUMBER", number);
            obj.put("DEVICE_PRICE", "900");
            Long total = Long.valueOf(900 * Integer.valueOf(number));
            obj.put("TOTAL", total + "");
            deviceList.put(obj);
        }
        // Joins the three region names and the detail with no separators, then removes every space
        // and NUL character. For example, region names A, B and C with detail "Room 5" become
        // "ABCRoom5".
        pAddress = provinceSelected.itemName + citySelected.itemName + districtSelected.itemName + detail;
        pAddress = pAddress.replaceAll(" ", "");
        pAddress = pAddress.replaceAll("\0", "");
    }

    private void selectProvinceFromDb() {

        // Each picker opens its own DBManager and database, and closes them again before the
        // dialog is shown. The selection callback therefore never touches the database.
        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();

        List<SpinnerItem> list = new ArrayList<SpinnerItem>();
        try {
            String sql = "select * from province";
            // Reads every province row. The code is read from the column named "code", while the
            // display name is read by its fixed position, index 2.
            Cursor cursor = db.rawQuery(sql, null);

            while (cursor.moveToNext()) {
                String code = cursor.getString(cursor
                        .getColumnIndex("code"));

                // the name column is stored as GBK-encoded bytes
                byte[] bytes = cursor.getBlob(2);
                String name = new String(bytes, "gbk");

                SpinnerItem item = new SpinnerItem();
                item.itemName = name;
                item.itemNo = code;
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbm.closeDatabase();
        db.close();

        SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
                list, new OnSpinnerSelectListener() {

                    @Override
                    public void OnSpinnerSelected(int position,
                            SpinnerItem selectedItem) {

                        // Picking a province clears the city and district, both their stored items
                        // and their labels, so they must be picked again for the new province.
                        provinceSelected = selectedItem;
                        bank_province_text.setText(provinceSelected.itemName);
                        citySelected = null;
                        bank_city_text.setText("");
                        districtSelected = null;
                        bank_district_text.setText("");
                    }
                });
        sd.show();

    }

    private void selectCityFromDb(String provinceCode) {

        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();

        List<SpinnerItem> list = new ArrayList<SpinnerItem>();
        try {
            String sql = "select * from city where pcode=?";
            // The query keeps only cities whose pcode equals the selected province's code, passed
            // as a bound argument.
            Cursor cursor = db.rawQuery(sql, new String[] { provinceCode });

            while (cursor.moveToNext()) {
                String code = cursor.getString(cursor
                        .getColumnIndex("code"));

                byte[] bytes = cursor.getBlob(2);
                String name = new String(bytes, "gbk");

                SpinnerItem item = new SpinnerItem();
                item.itemName = name;
                item.itemNo = code;
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbm.closeDatabase();
        db.close();

        SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
                list, new OnSpinnerSelectListener() {

                    @Override
                    public void OnSpinnerSelected(int position,
                            SpinnerItem selectedItem) {

                        // Picking a city clears only the district. The province stays as it was.
                        citySelected = selectedItem;
                        bank_city_text.setText(citySelected.itemName);
                        districtSelected = null;
                        bank_district_text.setText("");
                    }
                });
        sd.show();
    }

    /**
     * onClick passes in the selected city's code. The query then lists the district rows whose
     * pcode matches that code.
     */
    private void selectDirstrictFromDb(String districtCode) {

        dbm = new DBManager(this);
        dbm.openDatabase();
        db = dbm.getDatabase();

        List<SpinnerItem> list = new ArrayList<SpinnerItem>();
        try {
            String sql = "select * from district where pcode=?";
            Cursor cursor = db.rawQuery(sql, new String[] { districtCode });

            while (cursor.moveToNext()) {
                String code = cursor.getString(cursor
                        .getColumnIndex("code"));

                byte[] bytes = cursor.getBlob(2);
                String name = new String(bytes, "gbk");

                SpinnerItem item = new SpinnerItem();
                item.itemName = name;
                item.itemNo = code;
                list.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        dbm.closeDatabase();
        db.close();

        SpinnerDialog sd = SpinnerDialog.createDialog(mContext).init(
                list, new OnSpinnerSelectListener() {

                    @Override
                    public void OnSpinnerSelected(int position,
                            SpinnerItem selectedItem) {

                        // The district is the last level, so choosing one clears nothing.
                        districtSelected = selectedItem;
                        bank_district_text.setText(selectedItem.itemName);
                    }
                });
        sd.show();
    }

    @Override
    public void onBackPressed() {
        // Cancels the request still in flight, if there is one, before the normal back handling
        // finishes the activity.
        if (loadControler != null) {
            loadControler.cancel();
        }
        super.onBackPressed();
    }
}
