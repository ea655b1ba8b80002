/*
 * Shows one order's details fetched from the server by the ORDER_ID extra, and offers signing,
 * re-sending an SMS receipt, marking a QR order as confirmed, printing and refund ("undo").
 * onCreate registers a broadcast receiver and calls queryInfo. The VIEW_ORDER response is parsed
 * in parseDetailsResult into waybillInfo, which initData binds to the views and which the later
 * click handlers read, so those handlers rely on a query having succeeded first. Request callbacks
 * and print results reach the screen through handlerUI, allHandlerPrint and handlerBT. Printing
 * either runs IntegrationPrintTask for integrated terminals (print type "2") or connects to a
 * bonded Bluetooth printer through BlueToothService.
 */
package com.cylalix.qd.plugin_jlsb.home.others;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bluedemo.BlueToothService;
import com.newland.me.ConnUtils;
import com.newland.mtype.ModuleType;
import com.newland.mtype.module.common.printer.Printer;
import com.newland.mtype.module.common.printer.PrinterStatus;
import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.CommandService;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CardUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.PrintUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.common.view.WebImageView;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.equipment.newland.DeviceControllerImpl;
import com.cylalix.qd.plugin_jlsb.equipment.newland.controller.DeviceController;
import com.cylalix.qd.plugin_jlsb.home.sign.SignActivity;
import com.cylalix.qd.plugin_jlsb.home.undo.UndoAuthorizationActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/** 订单详情界面 */
public class AllDetailsActivity extends BaseActivity implements OnClickListener {
    private LinearLayout left_back_layout;
    private TextView transType;
    private TextView amount;
    private TextView snId;
    private TextView orderId;
    private TextView merchantCode;
    private TextView merchantName;
    private TextView operaterName;
    private TextView cardNo;
    private TextView mobile;
    private TextView credentialsNo;
    private TextView time;
    private TextView date;
    private TextView signText;
    private WebImageView sign;
    /**
     * These rows are shown or hidden by initData depending on the order's mode type: card rows for
     * mode "0", the mobile row for mode "1".
     */
    private RelativeLayout snIdLayout;
    private RelativeLayout cardNoLayout;
    private RelativeLayout signBottomLayout;
    private RelativeLayout mobileLayout;
    private TextView transTypeTitle;
    /**
     * handlerUI toggles these two: content for a successful query, the empty layout with errorMsg
     * for a failed one.
     */
    private LinearLayout contentLayout;
    private LinearLayout emptyLayout;
    private LinearLayout signLayout;
    private LinearLayout paperLayout;
    private LinearLayout printLayout;
    private TextView errorMsg;
    private Button retryBtn;
    /**
     * Scrolled back to the top once layout has run; see the posted Runnable in initView.
     */
    private ScrollView scorll;
    private ImageView confirmImg;
    /**
     * Only made visible and clickable when the launching intent carries IS_UNDO = true.
     */
    private LinearLayout undoLayout;

    /**
     * Holds the most recent request; each request method overwrites it, so cancelLoadControler
     * cancels only the latest one.
     */
    private LoadControler loadControler;
    /**
     * Taken from the ORDER_ID extra and reused for every refresh, confirm and undo request.
     */
    private String orderIdStr;
    /**
     * Recreated by initData after each successful query; showDetails fills it with freshly
     * inflated content.
     */
    private Dialog dialog;
    private EditText acountCode;
    /**
     * Null until the first successful parse; replaced by a new object on every re-query.
     */
    private WayBillInfo waybillInfo;
    /**
     * Created anew for each integrated print in IntegrationPrintTask; allHandlerPrint passes the
     * same instance back to CardUtils to stop or reset the reader.
     */
    private CommandService command;
    /**
     * Created once in initData, kept across refreshes, and disconnected in onDestroy.
     */
    private BlueToothService mBTService = null;
    /**
     * Rebuilt on every startConnect and holds at most one device, because the scan stops at the
     * first matching printer name.
     */
    private List<Map<String, String>> mPairedDevicesName = null;

    /**
     * Comes from the EQUIPMENT_INFO extra; its print type is overwritten from the server's
     * PRINT_TYPE, and its connection mode and equipment number are parsed with Integer.parseInt
     * wherever they are checked.
     */
    private EquipmentInfo equipmentInfo;

    /**
     * Singleton controller used to connect to the Bluetooth terminal before fetching its printer
     * module.
     */
    private DeviceController controller = DeviceControllerImpl.getInstance();

    private static final String TAG = "AllDetailsActivity";
    private Context mContext;
    /**
     * Created lazily by getInfater.
     */
    protected LayoutInflater inflater = null;

    /**
     * initView must run before queryInfo, because the request callbacks update views. The receiver
     * is registered here and unregistered in onDestroy, so a sign broadcast can trigger a refresh
     * at any point in between.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        initView();
        IntentFilter filterUndo = new IntentFilter();
        filterUndo.addAction("com.cylalix.qd.plugin_jlsb_sign");
        registerReceiver(signReceiver, filterUndo);
        orderIdStr = this.getIntent().getStringExtra("ORDER_ID");
        equipmentInfo = (EquipmentInfo) this.getIntent()
                .getSerializableExtra("EQUIPMENT_INFO");
        // Shows the progress dialog and sends VIEW_ORDER; the screen is filled only when the
        // response arrives.
        queryInfo(orderIdStr);
    }

    /**
     * Inflates the layout, caches the views and routes every clickable view to onClick.
     */
    private void initView() {
        setContentView(R.layout.all_details);
        setTitleBar();
        contentLayout = (LinearLayout) findViewById(R.id.all_content);
        emptyLayout = (LinearLayout) findViewById(R.id.all_content_empty);
        errorMsg = (TextView) findViewById(R.id.all_error_msg);
        retryBtn = (Button) findViewById(R.id.all_retry);
        signLayout = (LinearLayout) findViewById(R.id.all_sign_layout);
        paperLayout = (LinearLayout) findViewById(R.id.all_paper_layout);
        printLayout = (LinearLayout) findViewById(R.id.all_print_layout);
        undoLayout = (LinearLayout) findViewById(R.id.all_undo_layout);
        scorll = (ScrollView) findViewById(R.id.all_details_scrollview);

        transTypeTitle = (TextView) findViewById(R.id.all_trans_type_title);
        transType = (TextView) findViewById(R.id.all_trans_type);
        amount = (TextView) findViewById(R.id.all_amount);
        snId = (TextView) findViewById(R.id.all_sn_id);
        orderId = (TextView) findViewById(R.id.all_order_id);
        merchantCode = (TextView) findViewById(R.id.all_merchant_code);
        merchantName = (TextView) findViewById(R.id.all_merchant_name);
        operaterName = (TextView) findViewById(R.id.all_operater_name);
        cardNo = (TextView) findViewById(R.id.all_card_id);
        mobile = (TextView) findViewById(R.id.all_acount_code);
        credentialsNo = (TextView) findViewById(R.id.all_credentials_no);
        time = (TextView) findViewById(R.id.all_time);
        date = (TextView) findViewById(R.id.all_date);
        signText = (TextView) findViewById(R.id.all_sign_text);
        sign = (WebImageView) findViewById(R.id.all_sign);
        confirmImg = (ImageView) findViewById(R.id.all_confirm_img);
        snIdLayout = (RelativeLayout) findViewById(R.id.all_sin_id_layout);
        cardNoLayout = (RelativeLayout) findViewById(R.id.all_card_no_layout);
        mobileLayout = (RelativeLayout) findViewById(R.id.all_acount_code_layout);
        signBottomLayout = (RelativeLayout) findViewById(R.id.all_sign_bottom_layout);

        // Fake bold draws the headline title, type and amount heavier without needing a bold
        // typeface.
        transTypeTitle.getPaint().setFakeBoldText(true);
        transType.getPaint().setFakeBoldText(true);
        amount.getPaint().setFakeBoldText(true);

        retryBtn.setOnClickListener(this);
        signLayout.setOnClickListener(this);
        paperLayout.setOnClickListener(this);
        printLayout.setOnClickListener(this);
        confirmImg.setOnClickListener(this);
        signBottomLayout.setOnClickListener(this);

        // The undo entry stays hidden and unclickable unless the caller asks for it with IS_UNDO.
        if (this.getIntent().getBooleanExtra("IS_UNDO", false)) {
            undoLayout.setVisibility(View.VISIBLE);
            undoLayout.setOnClickListener(this);
        }

        // Posted so the scroll runs after the view tree has been laid out; calling it directly
        // could run before the ScrollView has its content measured.
        scorll.post(new Runnable() {
            @Override
            public void run() {
                scorll.scrollTo(0, 0);
            }
        });

    }

    /**
     * The right-hand OK button is hidden, and the back area cancels any pending request before
     * finishing (see onClick).
     */
    private void setTitleBar() {
        TextView title = (TextView) findViewById(R.id.app_title_text);
        title.setText(getString(R.string.bar_name_detials));
        left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
        findViewById(R.id.app_title_right_ok).setVisibility(View.GONE);
        left_back_layout.setOnClickListener(this);
    }

    /**
     * Runs after every successful detail query, including refreshes from the sign broadcast. Each
     * call builds a new dialog; signReceiver (registered in onCreate) and the BlueToothService are
     * set up once.
     */
    private void initData(final WayBillInfo waybillInfo) {
        // signDistory is set by parseDetailsResult from image_name unless the server sent null, so
        // a non-empty value means the order is already signed and the image is loaded
        // asynchronously.
        if (!TextUtils.isEmpty(waybillInfo.getSignDistory())) {
            sign.setURLAsync(waybillInfo.getSignDistory());
            signText.setText(getResources().getString(R.string.signed));
        } else {
            signText.setText(getResources().getString(R.string.no_signature));
        }
        // Only mode "0" gets the sweep label; any other value, for example "2", gets the QR label
        // but still falls into the card-style layout below, because that layout checks for "1".
        if ("0".equals(waybillInfo.getModeType())) {
            transType.setText(getResources().getString(
                    R.string.trans_pay_sweep));
        } else {
            transType.setText(getResources().getString(R.string.trans_pay_qr));
        }
        // The amount was already converted by parseToYuan during parsing, so only the unit suffix
        // is added here.
        amount.setText(waybillInfo.getAmount() + "元");
        orderId.setText(waybillInfo.getOrderId());
        // isMerId is set only when the server sent qd_id_flag "1"; in that case the merchant id
        // replaces the merchant code.
        if (!waybillInfo.isMerId) {
            merchantCode.setText(waybillInfo.getMerchantCode());
        } else {
            merchantCode.setText(waybillInfo.getMerchantId());
        }
        String merName;
        // The short merchant name wins whenever it is non-empty; otherwise the full name is shown.
        if (TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
            merName = waybillInfo.getMerchantName();
        } else {
            merName = waybillInfo.getMerchantShortName();
        }
        merchantName.setText(merName);
        operaterName.setText(waybillInfo.getAcountName());
        credentialsNo.setText(waybillInfo.getRecordId());
        time.setText(waybillInfo.getTransTime());
        date.setText(waybillInfo.getTransDate());
        // QR orders (mode "1") hide the SN and card rows and show the confirm badge and mobile
        // row. The badge image follows confirm_flag "1" or "0"; any other flag leaves its
        // background unchanged.
        if ("1".equals(waybillInfo.getModeType())) {
            snIdLayout.setVisibility(View.GONE);
            cardNoLayout.setVisibility(View.GONE);
            confirmImg.setVisibility(View.VISIBLE);
            mobileLayout.setVisibility(View.VISIBLE);
            if ("1".equals(waybillInfo.getConfirmFlag())) {
                confirmImg.setBackgroundResource(R.drawable.hexiao);
            } else if ("0".equals(waybillInfo.getConfirmFlag())) {
                confirmImg.setBackgroundResource(R.drawable.weihexiao);
            }
            mobile.setText(waybillInfo.getMobile());
        } else {
            // Card orders hide the badge and show the terminal SN and the masked card number from
            // getBankNoWithStar.
            confirmImg.setVisibility(View.GONE);
            snId.setText(waybillInfo.getPsamNo());
            cardNo.setText(AppUtils.getBankNoWithStar(waybillInfo
                    .getMainCardAcount()));
        }
        // Created only once, so refreshes keep an existing Bluetooth connection; connection state
        // changes arrive in handlerBT.
        if (mBTService == null) {
            mBTService = new BlueToothService(this, handlerBT);
        }
        // A new Dialog on each call replaces the previous one, so showDetails always works on the
        // dialog from the latest query.
        dialog = new Dialog(this, R.style.qr_dialog);

        //蓝牙一体机
        if (EquipmentInfo.BLUETOOTH_EQUIPMENT == Integer.parseInt(equipmentInfo.getConnectionMode())) {
            Log.e(TAG, "蓝牙一体机打印");
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter
                    .getDefaultAdapter();
            if (!bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.enable();
            }
        }
    }

    /**
     * Shows the progress dialog before building the request; handlerUI or the listener dismisses
     * it when the response comes back.
     */
    private void queryInfo(String orderIdStr) {
        showDialog();
        try {
            querySearchReguest(orderIdStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each branch compares v with a cached view by identity. The checks are separate ifs rather
     * than else-ifs, but a single view matches at most one of them.
     */
    @Override
    public void onClick(View v) {
        if (v == left_back_layout) {
            cancelLoadControler();
            finish();
        }
        if (v == retryBtn) {
            queryInfo(orderIdStr);
        }
        // Confirmation is only offered while confirm_flag is not "1"; confirmListener sends
        // ORDER_MODIFY on the positive button.
        if (v == confirmImg && !"1".equals(waybillInfo.getConfirmFlag())) {
            DialogUtils
                    .createDialog(this)
                    .setMessage(R.string.is_confirm_flag_success)
                    .setPositiveButton(R.string.app_confirm, confirmListener)
                    .setNegativeButton(R.string.app_cancel, confirmListener)
                    .setCancelable(false).show();
        }
        // An order can be signed once; after that only a toast is shown. SignActivity gets the
        // whole WayBillInfo, and a broadcast with the sign action later makes signReceiver
        // re-query the order.
        if (v == signLayout) {
            if (!TextUtils.isEmpty(waybillInfo.getSignDistory())) {
                showToast(getResources().getString(R.string.sign_repeat));
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mContext, SignActivity.class);
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            startActivity(intent);
        }
        // The bottom sign area behaves exactly like signLayout.
        if (v == signBottomLayout) {
            if (!TextUtils.isEmpty(waybillInfo.getSignDistory())) {
                showToast(getResources().getString(R.string.sign_repeat));
                return;
            }
            Intent intent = new Intent();
            intent.setClass(mContext, SignActivity.class);
            intent.putExtra("WAYBILL_INFO", waybillInfo);
            startActivity(intent);
        }
        // Opens the receipt dialog built by showDetails from the current waybillInfo.
        if (v == paperLayout) {
            showDetails(waybillInfo);
        }
        if (v == printLayout) {

            // Print type "2" means the integrated-terminal path. Equipment numbers SUPPERPAY, ME30
            // and ITRON are rejected on it, and cable mode also requires AppData.hasDevice. Any
            // other print type goes to the Bluetooth printer path.
            if ("2".equals(equipmentInfo.getPrintType())) {
                if (EquipmentInfo.EQUI_SUPPERPAY == Integer.parseInt(equipmentInfo.getEquipmentNum()) ||
                        EquipmentInfo.EQUI_ME30 == Integer.parseInt(equipmentInfo.getEquipmentNum()) ||
                        EquipmentInfo.EQUI_ITRON == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                    showToast("打印机类型不适配, 请联系客服");
                    return;
                }

                if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {
                    Log.e(TAG, "有线打印");
                    if (!AppData.hasDevice) {
                        dismissDialog();
                        showToast(R.string.equipment_unconnected);
                        return;
                    }
                }
                integrationPrint();
            } else {
                startConnect(waybillInfo);
            }
        }
        // Undo is only offered for mode "0" orders, and cable-connected terminals must be plugged
        // in. The server then decides, through checkUndo, whether the refund window is still open.
        if (v == undoLayout) {
            if (waybillInfo.getModeType().equals("0")) {

                if (Integer.parseInt(equipmentInfo.getConnectionMode()) == EquipmentInfo.CABLE_EQUIOMENT) {
                    Log.e(TAG, "有线打印");
                    if (!AppData.hasDevice) {
                        dismissDialog();
                        showToast(R.string.equipment_unconnected);
                        return;
                    }
                }
                checkUndo();
            } else {
                showToast(R.string.unsupport_undo);
            }
        }
    }

    /**
     * Sends ORDER_ID with FLAG "-1" as a VIEW_ORDER action. JsonUtil.buildJSON wraps it with the
     * app id and the AppConfig.ENCR flag, and the request is posted without cache, using action id
     * 0.
     */
    private void querySearchReguest(String orderIdStr) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("ORDER_ID", orderIdStr);
        data.put("FLAG", "-1");
        OnRequestListener listener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId) {
                // Action id 0 matches the id passed to post below, so only this request's reply is
                // handled.
                if (actionId == 0) {
                    Log.d(TAG, "code: " + code);
                    dismissDialog();
                    // On success the payload is parsed. On failure handlerUI shows the empty
                    // layout with a message: network_error when the status is STATUS_ERR with
                    // return code 900002, get_info_fail for everything else.
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        parseDetailsResult(result);
                    } else {
                        if (OnRequestListener.STATUS_ERR == code
                                && result.optString("ACTION_RETURN_CODE")
                                .equals("900002")) {
                            sendHandler(
                                    handlerUI,
                                    getResources().getString(
                                            R.string.network_error), 1);
                        } else {
                            sendHandler(
                                    handlerUI,
                                    getResources().getString(
                                            R.string.get_info_fail), 1);
                        }
                    }
                }
            }
        };
        JSONObject root = JsonUtil.buildJSON("VIEW_ORDER", data, this,
                ((AppConfig) this.getApplication()).getAppId(), AppConfig.ENCR);
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * ACTION_INFO is decoded with SafeUtil when AppConfig.ENCR is on, then mapped into a new
     * WayBillInfo. A missing ACTION_INFO comes back from optString as an empty string, which the
     * JSONObject constructor rejects, so the catch shows get_info_fail.
     */
    private void parseDetailsResult(JSONObject result) {
        String data = result.optString("ACTION_INFO");
        if (data != null) {
            try {
                if (AppConfig.ENCR) {
                    data = SafeUtil.DecodeDataToText(data);
                }
                JSONObject infoObject = new JSONObject(data);
                Log.d(TAG, "data: " + infoObject.toString());
                waybillInfo = new WayBillInfo();
                // The list position from the caller (-1 when absent) travels with the order into
                // the undo flow.
                waybillInfo
                        .setUndoPosition(getIntent().getIntExtra("POSITION", -1));
                waybillInfo.setOrderId(infoObject.optString("orderid"));
                // up_trans_time must hold at least 14 characters: characters 0–7 go to
                // StringToDate and 8–13 to StringToTime. A shorter value throws
                // StringIndexOutOfBoundsException, which the catch turns into the error page.
                String submitTime = infoObject.optString("up_trans_time");
                waybillInfo.setTransDate(AppUtils.StringToDate(submitTime
                        .substring(0, 8)));
                waybillInfo.setTransTime(AppUtils.StringToTime(submitTime
                        .substring(8, 14)));
                // The server's trans_amount is converted with parseToYuan before display.
                waybillInfo.setAmount(AppUtils.parseToYuan(infoObject
                        .optString("trans_amount")));
                waybillInfo.setMainCardAcount(infoObject
                        .optString("from_account"));
                waybillInfo.setRecordId(infoObject.optString("up_trans_serial"));
                waybillInfo.setMerchantCode(infoObject
                        .optString("merchant_code"));
                waybillInfo.setMerchantName(infoObject
                        .optString("provider_name"));
                waybillInfo.setOperaterId(infoObject.optString("operate_id"));
                waybillInfo.setUserId(infoObject.optString("buyer_id"));
                waybillInfo.setNetId(infoObject.optString("net_id"));
                waybillInfo
                        .setMerchantShortName(infoObject.optString("mer_short_name"));
                waybillInfo.setPsamNo(infoObject.optString("sn"));
                // Both collect-bank fields are always blank, so the receive field in showDetails
                // shows nothing.
                waybillInfo.setCollectBank("");
                waybillInfo.setCollectBankEnglish("");
                waybillInfo.setMerchantId(infoObject.optString("merchant_id"));
                waybillInfo.setConfirmFlag(infoObject.optString("confirm_flag"));
                // org.json's optString turns a JSON null into the text "null", so this check keeps
                // a server null out of signDistory and mobile.
                if (!"null".equals(infoObject.optString("image_name"))) {
                    waybillInfo.setSignDistory(infoObject
                            .optString("image_name"));
                }
                if (!"null".equals(infoObject.optString("acount_code"))) {
                    waybillInfo.setMobile(infoObject.optString("acount_code"));
                }
                waybillInfo.setModeType(infoObject.optString("mode_type"));
                waybillInfo.setAcountName(infoObject.optString("acount_name"));
                waybillInfo.setPrintFlag(infoObject.optString("PRINT_FLAG"));
                if ("1".equals(infoObject.optString("qd_id_flag"))) {
                    waybillInfo.setMerId(true);
                }
                Log.d(TAG, "search info: " + waybillInfo);
                // The server's PRINT_TYPE overrides the value passed in, and this decides which
                // print path onClick takes.
                equipmentInfo.setPrintType(infoObject.optString("PRINT_TYPE"));
                if (waybillInfo != null) {
                    // initData binds the views, then a what=0 message switches handlerUI from the
                    // empty layout to the content.
                    initData(waybillInfo);
                    sendHandler(handlerUI, null, 0);
                } else {
                    sendHandler(handlerUI, getResources().getString(
                            R.string.get_info_fail), 1);
                }
            } catch (Exception e) {
                sendHandler(handlerUI,
                        getResources().getString(R.string.get_info_fail), 1);
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the main thread, because the field is initialised while the activity is constructed.
     * It always dismisses the progress dialog first. what 0 shows content, 1 shows the empty
     * layout with obj as the message, and 2 hides both.
     */
    public Handler handlerUI = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            dismissDialog();
            switch (msg.what) {
                case 0:
                    contentLayout.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    break;
                case 1:
                    contentLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.VISIBLE);
                    errorMsg.setText((String) msg.obj);
                    break;
                case 2:
                    contentLayout.setVisibility(View.GONE);
                    emptyLayout.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives IntegrationPrintTask and device-change results. what 0 toasts and stops the card
     * swiper, 1 only toasts, and 2 resets and stops the reader without a toast. The ME31 branch
     * reports both success and failure with what 1, so it never stops the swiper.
     */
    public Handler allHandlerPrint = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            dismissDialog();
            switch (msg.what) {
                case 0:
                    showToast((String) msg.obj);
                    CardUtils
                            .getInstance(mContext, command)
                            .stopCSwiper();
                    break;
                case 1:
                    showToast((String) msg.obj);
                    break;
                case 2:
                    CardUtils.getInstance(mContext, command).reset();
                    CardUtils
                            .getInstance(mContext, command)
                            .stopCSwiper();
                    break;
            }
        }
    };

    /**
     * On the positive button the progress dialog is shown and ORDER_MODIFY is sent; on the
     * negative button the progress dialog is only dismissed.
     */
    BaseDialog.ButtonClickListener confirmListener = new BaseDialog.ButtonClickListener() {
        @Override
        public void onButtonClick(int button, View v) {
            if (button == BaseDialog.BUTTON_POSITIVE) {
                dismissDialog();
                showDialog();
                try {
                    queryConfirmFlagReguest(orderIdStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                dismissDialog();
            }
        }
    };

    /**
     * Sets CONFIRM_FLAG "1" for the order. On success queryInfo re-fetches the order, so the badge
     * redraws from server data rather than being flipped locally. Return code 300003 with
     * STATUS_OK maps to order_id_empty, 900002 with STATUS_ERR to network_error, and anything else
     * to confirm_error.
     */
    private void queryConfirmFlagReguest(String orderId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("ORDER_ID", orderId);
        data.put("CONFIRM_FLAG", "1");
        OnRequestListener listener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId) {
                if (actionId == 0) {
                    Log.d(TAG, "code: " + code);
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        queryInfo(orderIdStr);
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        dismissDialog();
                        showToast(getResources()
                                .getString(R.string.network_error));
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "300003")) {
                        dismissDialog();
                        showToast(getResources().getString(
                                R.string.order_id_empty));
                    } else {
                        dismissDialog();
                        showToast(getResources()
                                .getString(R.string.confirm_error));
                    }
                }
            }
        };
        JSONObject root = JsonUtil.buildJSON("ORDER_MODIFY", data, this,
                ((AppConfig) this.getApplication()).getAppId(), AppConfig.ENCR);
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Re-queries the current order whenever the sign action is broadcast; registered in onCreate
     * and unregistered in onDestroy.
     */
    private BroadcastReceiver signReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "<<signReceiver>>");
            if (intent.getAction().equals("com.cylalix.qd.plugin_jlsb_sign")) {
                queryInfo(orderIdStr);
            }
        }
    };
    /**
     * Created on first use and then reused for each receipt dialog inflation.
     */
    protected LayoutInflater getInfater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(this);
        }
        return inflater;
    }

    /**
     * Inflates a fresh receipt layout into the dialog from initData on every call, so the values
     * always reflect the latest waybillInfo. The merchant name starts as the full name and is
     * replaced by the short name whenever that is non-null.
     */
    private void showDetails(final WayBillInfo waybillInfo) {
        dialog.setCancelable(true);
        View view = getInfater().inflate(R.layout.details_dialog_layout, null);
        dialog.setContentView(view);
        ((TextView) view.findViewById(R.id.order_id)).setText(waybillInfo
                .getOrderId());
        if (!waybillInfo.isMerId) {
            ((TextView) view.findViewById(R.id.merchant_code)).setText(waybillInfo.getMerchantCode());
        } else {
            ((TextView) view.findViewById(R.id.merchant_code)).setText(waybillInfo
                    .getMerchantId());
        }
        ((TextView) view.findViewById(R.id.merchant_name)).setText(waybillInfo
                .getMerchantName());
        if (waybillInfo.getMerchantShortName() != null) {
            ((TextView) view.findViewById(R.id.merchant_name))
                    .setText(waybillInfo.getMerchantShortName());
        }
        ((TextView) view.findViewById(R.id.operater_name)).setText(waybillInfo
                .getAcountName());
        ((TextView) view.findViewById(R.id.receive_special))
                .setText(waybillInfo.getCollectBank());
        if (!TextUtils.isEmpty(waybillInfo.getSignDistory())) {
            ((WebImageView) view.findViewById(R.id.details_sign_img))
                    .setURLAsync(waybillInfo.getSignDistory());
        }
        // The resend button validates the raw text: empty shows account_input, and a number
        // failing isPhoneValid shows mobile_number_wrong. Only then is the dialog closed and the
        // trimmed number sent with sendMsgRequest.
        final EditText msgEdit = (EditText) view
                .findViewById(R.id.msg_again_edit);
        Button sendMsg = (Button) view.findViewById(R.id.msg_again_btn);
        sendMsg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(msgEdit.getText().toString())) {
                    if (!AppUtils.isPhoneValid(msgEdit.getText().toString())) {
                        Toast.makeText(AllDetailsActivity.this,
                                R.string.mobile_number_wrong, Toast.LENGTH_SHORT)
                                .show();
                    } else {
                        dialog.dismiss();
                        showDialog();
                        try {
                            sendMsgRequest(waybillInfo.getOrderId(), msgEdit
                                    .getText().toString().trim());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(AllDetailsActivity.this,
                            R.string.account_input, Toast.LENGTH_SHORT).show();
                }
            }
        });
        RelativeLayout snIdLayout = (RelativeLayout) view
                .findViewById(R.id.details_sn_layout);
        RelativeLayout cardIdLayout = (RelativeLayout) view
                .findViewById(R.id.details_card_no_layout);
        RelativeLayout mobileLayout = (RelativeLayout) view
                .findViewById(R.id.details_acount_code_layout);
        // Follows the same mode split as initData: QR orders show the mobile (empty when unset),
        // card orders show the SN and the masked card number.
        if ("1".equals(waybillInfo.getModeType())) {
            cardIdLayout.setVisibility(View.GONE);
            snIdLayout.setVisibility(View.GONE);
            mobileLayout.setVisibility(View.VISIBLE);
            TextView acountCode = (TextView) view
                    .findViewById(R.id.details_acount_code);
            acountCode
                    .setText(!TextUtils.isEmpty(waybillInfo.getMobile()) ? waybillInfo
                            .getMobile() : "");
        } else {
            ((TextView) view.findViewById(R.id.sn_id)).setText(waybillInfo
                    .getPsamNo());
            TextView cardId = (TextView) view.findViewById(R.id.card_id);
            cardId.setText(AppUtils.getBankNoWithStar(waybillInfo
                    .getMainCardAcount()));
        }
        ((TextView) view.findViewById(R.id.certificate_no)).setText(waybillInfo
                .getRecordId());
        ((TextView) view.findViewById(R.id.time)).setText(waybillInfo
                .getTransTime());
        ((TextView) view.findViewById(R.id.date)).setText(waybillInfo
                .getTransDate());
        final TextView amount = (TextView) view
                .findViewById(R.id.details_amount);
        amount.getPaint().setFakeBoldText(true);
        // The dialog prefixes the amount with "RMB " instead of the "元" suffix used on the main
        // screen.
        amount.setText("RMB " + waybillInfo.getAmount());
        ((RelativeLayout) view.findViewById(R.id.qr_close_layout))
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
        // Showing only when not already visible avoids calling show twice on the same dialog.
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * Sends RESEND_MESSAGE with the order id and mobile. Success toasts msg_send, 900002 with
     * STATUS_ERR toasts network_error, and 140011 with STATUS_OK toasts msg_fail. Other codes only
     * dismiss the progress dialog, with no toast.
     */
    private void sendMsgRequest(String orderId, String mobile)
            throws JSONException {
        JSONObject data = new JSONObject();
        data.put("ORDER_ID", orderId);
        data.put("MOBILE", mobile);
        OnRequestListener listener = new OnRequestListener() {

            @Override
            public void onStrRequested(int code, String result, int actionId) {

            }

            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId) {
                if (actionId == 0) {
                    Log.d(TAG, "code: " + code);
                    dismissDialog();
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        showToast(getResources().getString(R.string.msg_send));
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        showToast(getResources()
                                .getString(R.string.network_error));
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "140011")) {
                        showToast(getResources().getString(R.string.msg_fail));
                    }
                }
            }
        };
        JSONObject root = JsonUtil.buildJSON("RESEND_MESSAGE", data, this,
                ((AppConfig) this.getApplication()).getAppId(), AppConfig.ENCR);
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Registered by IntegrationPrintTask for EQUI_YITIJI. When the device reports it is gone and
     * the print type is "2", it posts what=2 so allHandlerPrint resets and stops the reader.
     */
    private AppUtils.DeviceChangeListener deviceChangeListener = new AppUtils.DeviceChangeListener() {
        @Override
        public void onDeviceChanged(boolean hasDevice) {
            if (!hasDevice && "2".equals(equipmentInfo.getPrintType())) {
                Log.d(TAG, "一体机音频口被拔出");
                Message msg = allHandlerPrint.obtainMessage();
                msg.what = 2;
                allHandlerPrint.sendMessage(msg);
            }
        }
    };

    /**
     * The "printing" progress dialog stays up until allHandlerPrint dismisses it when the task
     * posts a result.
     */
    private void integrationPrint() {
        showDialog(getResources().getString(R.string.printing));
        new IntegrationPrintTask().execute();
    }

    /**
     * Runs on a background thread and reports only through sendHandler, so UI work happens in
     * allHandlerPrint on the main thread. Only equipment numbers EQUI_YITIJI and EQUI_ME31 have
     * branches here.
     */
    private class IntegrationPrintTask extends AsyncTask<Object, Object, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            if (!this.isCancelled()) {

                if (EquipmentInfo.EQUI_YITIJI == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                    AppUtils.setDeviceChangeListener(deviceChangeListener);
                    String[] data = PrintUtils.getPrintData(mContext,
                            waybillInfo);
                    // A new CommandService per print; it is stored in the field so allHandlerPrint
                    // reaches the same CardUtils instance afterwards.
                    command = new CommandService();
                    if (CardUtils.getInstance(mContext, command).setPrint(
                            2, data)) {
                        sendHandler(allHandlerPrint, "打印完成", 0);
                    } else {
                        sendHandler(allHandlerPrint, "打印失败, 请重试", 1);
                    }
                } else if (EquipmentInfo.EQUI_ME31 == Integer.parseInt(equipmentInfo.getEquipmentNum())) {
                    //蓝牙一体机
                    EquipmentUtils.initBuletooth(mContext,
                            DeviceControllerImpl.getInstance(),
                            equipmentInfo.getBuleboothMac(),
                            initBlueHandlerAll);

                    try {
                        // connect must succeed before the printer module is requested. Any
                        // exception from connecting, fetching or printing is reported as "device
                        // not connected" with what 1.
                        controller.connect();
                        Printer printer = (Printer) ConnUtils.getDeviceManager()
                                .getDevice()
                                .getStandardModule(ModuleType.COMMON_PRINTER);

                        btPrint(printer);

                        // These logs show compareTo against each status; 0 means the printer
                        // currently reports that status.
                        Log.e(TAG,
                                "OUTOF_PAPER: "
                                        + printer.getStatus().compareTo(
                                        PrinterStatus.OUTOF_PAPER));
                        Log.e(TAG,
                                "BUSY: "
                                        + printer.getStatus().compareTo(
                                        PrinterStatus.BUSY));
                        Log.e(TAG,
                                "FLASH_READWRITE_ERROR: "
                                        + printer.getStatus().compareTo(
                                        PrinterStatus.FLASH_READWRITE_ERROR));
                        Log.e(TAG,
                                "NORMAL: "
                                        + printer.getStatus().compareTo(
                                        PrinterStatus.NORMAL));
                        Log.e(TAG,
                                "HEAT_LIMITED: "
                                        + printer.getStatus().compareTo(
                                        PrinterStatus.HEAT_LIMITED));

                        // Only a NORMAL status after printing counts as success; both outcomes use
                        // what 1, so allHandlerPrint just toasts the text.
                        if (printer.getStatus().compareTo(PrinterStatus.NORMAL) == 0) {
                            sendHandler(allHandlerPrint, "打印完成", 1);
                        } else {
                            sendHandler(allHandlerPrint, "打印失败, 请检查打印纸", 1);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        sendHandler(allHandlerPrint, "设备未连接, 请重试", 1);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Shows the progress dialog before asking the server whether this order can still be refunded.
     */
    private void checkUndo() {
        try {
            showDialog();
            queryCheckUndoReguest(orderIdStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends PLAT_REFUND_TIME_CHECK for the order; the encryption flag is passed as true here
     * rather than AppConfig.ENCR.
     */
    private void queryCheckUndoReguest(String orderId) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("ORDER_ID", orderId);
        OnRequestListener listener = new OnRequestListener() {
            @Override
            public void onStart() {
            }

            @Override
            public void onRequested(int code, JSONObject result, int actionId) {
                if (actionId == 0) {
                    dismissDialog();
                    Log.d(TAG, "code: " + code);
                    if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
                        // On success this activity joins AppConfig.activityList, netId is replaced
                        // with the caller's NET_ID extra, and UndoAuthorizationActivity opens with
                        // both the order and the equipment info.
                        AppConfig.activityList.add(AllDetailsActivity.this);
                        waybillInfo.setNetId(getIntent().getStringExtra(
                                "NET_ID"));
                        Intent intent = new Intent(mContext,
                                UndoAuthorizationActivity.class);
                        intent.putExtra("WAYBILL_INFO", waybillInfo);
                        intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
                        startActivity(intent);
                    } else if (OnRequestListener.STATUS_ERR == code
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "900002")) {
                        dismissDialog();
                        showToast(R.string.network_error);
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "300003")) {
                        // Return codes 300003, 130005 and 130006 with STATUS_OK map to specific
                        // messages; any other code is shown inside the "cannot undo" text.
                        showToast(R.string.refund_order_id_empty);
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "130005")) {
                        showToast(R.string.undo_date_error);
                    } else if (code == OnRequestListener.STATUS_OK
                            && result.optString("ACTION_RETURN_CODE").equals(
                            "130006")) {
                        showToast(R.string.undo_time_error);
                    } else {
                        showToast("无法撤销(" + result.optString("ACTION_RETURN_CODE")
                                + ")");
                    }
                }
            }

            @Override
            public void onStrRequested(int code, String result, int actionId) {
            }
        };
        JSONObject root = JsonUtil.buildJSON("PLAT_REFUND_TIME_CHECK", data,
                this, ((AppConfig) this.getApplication()).getAppId(), true);
        loadControler = RequestManager.getInstance(this).post(AppData.appURL,
                root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
    }

    /**
     * Positive opens the system Bluetooth settings (request code 0); negative only dismisses the
     * progress dialog.
     */
    BaseDialog.ButtonClickListener blueListener = new BaseDialog.ButtonClickListener() {
        @Override
        public void onButtonClick(int button, View v) {
            if (button == BaseDialog.BUTTON_POSITIVE) {
                startActivityForResult(new Intent(
                        Settings.ACTION_BLUETOOTH_SETTINGS), 0);
            } else {
                dismissDialog();
            }
        }
    };

    /**
     * Positive retries startConnect with the current order; either button dismisses the progress
     * dialog first.
     */
    BaseDialog.ButtonClickListener blueConnetctionFailedListener = new BaseDialog.ButtonClickListener() {
        @Override
        public void onButtonClick(int button, View v) {
            if (button == BaseDialog.BUTTON_POSITIVE) {
                dismissDialog();
                startConnect(waybillInfo);
            } else {
                dismissDialog();
            }
        }
    };

    /**
     * With Bluetooth off, the user is prompted to open settings. When the service is not in state
     * 3, which handlerBT reports as connected, the first bonded device named QSprinter, MSP-100 or
     * POS58MB is connected by address, and handlerBT prints when told to. In state 3, printing
     * starts at once: thermal for print type "0", stylus for "1", and any other type only gets a
     * toast.
     */
    private void startConnect(WayBillInfo waybillInfo) {
        Log.d(TAG, "state: " + mBTService.getState());
        if (!mBTService.IsOpen()) {
            DialogUtils
                    .createDialog(this)
                    .setMessage(R.string.blue_close)
                    .setPositiveButton(R.string.app_set_network, blueListener)
                    .setNegativeButton(R.string.app_cancel, blueListener)
                    .setCancelable(false).show();
        } else {
            if (mBTService.getState() != 3) {
                showDialog(getString(R.string.print_connecting));
                // Example: bonded devices "Headset" and "MSP-100" give a one-entry list holding
                // the MSP-100 address, because the loop breaks on the first match.
                mPairedDevicesName = new ArrayList<Map<String, String>>();
                Map<String, String> data = new HashMap<String, String>();
                Set<BluetoothDevice> devices = mBTService.GetBondedDevice();
                Log.d(TAG, "device count: " + devices.size());
                if (devices.size() > 0) {
                    for (BluetoothDevice device : devices) {
                        Log.d(TAG, "name: " + device.getName());
                        if ("QSprinter".equals(device.getName())
                                || "MSP-100".equals(device.getName())
                                || "POS58MB".equals(device.getName())) {
                            data.put("NAME", device.getName());
                            data.put("ADDRESS", device.getAddress());
                            mPairedDevicesName.add(data);
                            break;
                        }
                    }
                    Log.d(TAG, "list: " + mPairedDevicesName.toString());
                    if (mPairedDevicesName.size() > 0) {
                        Log.d(TAG,
                                "ADDRESS: "
                                        + mPairedDevicesName.get(0).get(
                                        "ADDRESS"));
                        mBTService.ConnectToDevice(mPairedDevicesName.get(0)
                                .get("ADDRESS"));
                    } else {
                        dismissDialog();
                        DialogUtils
                                .createDialog(this)
                                .setMessage(R.string.blue_matche_empty)
                                .setPositiveButton(R.string.app_set_network,
                                        blueListener)
                                .setNegativeButton(R.string.app_cancel,
                                        blueListener).setCancelable(false)
                                .show();
                    }
                } else {
                    dismissDialog();
                    DialogUtils
                            .createDialog(this)
                            .setMessage(R.string.blue_matche_empty)
                            .setPositiveButton(R.string.app_set_network,
                                    blueListener)
                            .setNegativeButton(R.string.app_cancel,
                                    blueListener).setCancelable(false).show();
                }
            } else if (mBTService.getState() == 3) {
                if ("0".equals(equipmentInfo.getPrintType())) {
                    PrintUtils.printPaperThermal(mContext, waybillInfo,
                            mBTService);
                    showToast("开始打印!");
                } else if ("1".equals(equipmentInfo.getPrintType())) {
                    PrintUtils.printPaperStylus(mContext, waybillInfo,
                            mBTService);
                    showToast("开始打印!");
                } else {
                    showToast("打印机类型" + equipmentInfo.getPrintType() + "不适配, 请联系客服");
                }
            }
        }
    }

    /**
     * Handles BlueToothService messages, all of which dismiss the progress dialog. Only what 1 is
     * acted on, with the state in arg1: 6 starts printing (thermal for print type "0", stylus for
     * any other value), 5 offers a retry dialog, and 0–3 show status toasts.
     */
    public Handler handlerBT = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            dismissDialog();
            Log.d(TAG, "All handlerBT");
            switch (msg.what) {
                case 1:
                    switch (msg.arg1) {
                        case 6:
                            showToast(R.string.start_print);
                            if ("0".equals(equipmentInfo.getPrintType())) {
                                PrintUtils.printPaperThermal(mContext,
                                        waybillInfo, mBTService);
                            } else {
                                PrintUtils.printPaperStylus(mContext,
                                        waybillInfo, mBTService);
                            }
                            break;
                        case 0:
                            showToast("STATE_NONE!");
                            break;
                        case 1:
                            showToast("STATE_LISTEN");
                            break;
                        case 2:
                            showToast(R.string.print_connecting);
                            break;
                        case 3:
                            showToast(R.string.bluetooth_connected);
                            break;
                        case 5:
                            String text = getResources().getString(
                                    R.string.blue_connetction_failed);
                            SpannableString spanString = new SpannableString(
                                    text);
                            ForegroundColorSpan spanColor = new ForegroundColorSpan(
                                    Color.BLACK);
                            // Characters 0–13 of the failure text are coloured black and the rest
                            // is drawn at 22 pixels.
                            spanString.setSpan(spanColor, 0, 14,
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            AbsoluteSizeSpan spanSize = new AbsoluteSizeSpan(22);// 设置字体大小
                            spanString.setSpan(spanSize, 14,
                                    spanString.length(),
                                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            DialogUtils
                                    .createDialog(mContext)
                                    .setMessage(spanString)
                                    .setPositiveButton(R.string.app_confirm,
                                            blueConnetctionFailedListener)
                                    .setNegativeButton(R.string.app_cancel,
                                            blueConnetctionFailedListener)
                                    .setCancelable(false).show();
                            break;
                    }
            }
        }
    };

    /**
     * Shows only what=0 messages, with obj as the toast text.
     */
    Handler initBlueHandlerAll = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                showToast((String) msg.obj);
            }
        }
    };

    /**
     * A null printer is skipped; otherwise the Newland printer prints the current order.
     */
    private void btPrint(Printer printer) {
        if (printer != null) {
            PrintUtils.printNewland(printer, waybillInfo, 10L);
        }
    }

    /**
     * A flag of -1 leaves what at its default of 0, and an empty text leaves obj null. For
     * example, sendHandler(handlerUI, null, 0) posts what 0 with no obj.
     */
    private void sendHandler(Handler handler, String msgStr, int flag) {
        android.os.Message msg = handler.obtainMessage();
        if (flag != -1) {
            msg.what = flag;
        }
        if (!TextUtils.isEmpty(msgStr)) {
            msg.obj = msgStr;
        }
        handler.sendMessage(msg);
    }

    /**
     * Cancels only the latest request, because each request method overwrites loadControler.
     */
    private void cancelLoadControler() {
        if (loadControler != null) {
            loadControler.cancel();
        }
    }

    /**
     * Cancels the pending request so its callback does not touch views after the screen closes.
     */
    @Override
    public void onBackPressed() {
        cancelLoadControler();
        super.onBackPressed();
    }

    /**
     * Unregisters the receiver registered in onCreate. The Bluetooth service is disconnected only
     * if it was ever created, which happens after a successful query.
     */
    @Override
    protected void onDestroy() {
        if (signReceiver != null) {
            unregisterReceiver(signReceiver);
        }
        if (mBTService != null) {
            mBTService.DisConnected();
        }
        super.onDestroy();
    }
}
