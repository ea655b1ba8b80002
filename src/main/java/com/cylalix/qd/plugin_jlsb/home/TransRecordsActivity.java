/*
 * Shows the signed-in operator's transaction records, with a filter tab, a period picker, a
 * phone-number search and paging. onCreate reads the MOBILE extra, and checkUer verifies it with a
 * PLUGIN_OLNY_LOGININ request; paserCheckResult stores the returned profile in waybillInfo and
 * initData picks the starting tab. Each tab change posts to the handle Handler, which restyles the
 * tabs and calls loadData. loadData sends SEARCH_TRANS, parseOrderSuccessResult parses the reply
 * and refreshList merges the page into allWaybillList. Rows can start a VIEW_ORDER lookup that
 * opens SignActivity, a last-device query that opens AllDetailsActivity, or an ORDER_MODIFY
 * confirm that reloads the list. The filter fields TRANS_FLAG, FLAG, consumeType, searchMobile and
 * pageNo are shared by every request builder.
 */
package com.cylalix.qd.plugin_jlsb.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AnimateFirstDisplayListener;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.BaseDialog;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.EquipmentInfo;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.CommonUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.DialogUtils;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;
import com.cylalix.qd.plugin_jlsb.equipment.EquipmentUtils;
import com.cylalix.qd.plugin_jlsb.home.others.AllDetailsActivity;
import com.cylalix.qd.plugin_jlsb.home.others.PayFailActivity;
import com.cylalix.qd.plugin_jlsb.home.sign.SignActivity;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick serves every clickable view, matched by reference. The scroll callbacks record the
 * visible window so refreshList can restore it and so the footer can be removed once all records
 * are on screen.
 */
public class TransRecordsActivity extends BaseActivity implements
		View.OnClickListener, AbsListView.OnScrollListener {
	private static final String TAG = "TransRecordsActivity";
	private Context mContext;
	private LoadControler loadControler;
	/**
	 * Shared loader used by getView to fetch signature images with the rounded options built in
	 * onCreate.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DisplayImageOptions options;
	private LinearLayout left_back_layout, refreshLayout, contentLayout,
			searchLayout, listLayout;
	private RelativeLayout allTypeLayout, sweepTypeLayout, qrTypeLayout,
			undoTypeLayout, refresh_layout;
	private Button refresh;
	private TextView operaterName, merchantName, allTypeTitle, sweepTypeTitle,
			qrTypeTitle, undoTypeTitle;
	private TextView recordDate, recordCount, recordAmount;
	private ImageView sweepSelected, qrSelected, undoSelected, allSelected;
	private EditText mobileEdit;
	private ListView listView;
	private LinearLayout day_layout;
	private PopupWindow window;
	private ListView itemListView;
	private ListAdapter listAdapter;
	/**
	 * waybillInfo holds the operator profile from the login check and must be set before
	 * queryOrderReguest, parseSearchResult or getLastEquipmentInfoReguest run, since they all read
	 * it. sWaybillInfo is rebuilt on each VIEW_ORDER lookup and handed to SignActivity.
	 */
	private WayBillInfo waybillInfo, sWaybillInfo;
	/**
	 * SUCCESS_TOTAL from the last page reply, shown as the record count on every tab except undo.
	 */
	private String effectiveTotal;
	/**
	 * Current tab, from -1 to 2. The same value goes out as TRANS_TYPE and is posted as the handle
	 * message code, so it must stay apart from LIST_VISIBLE and LIST_GONE.
	 */
	private int TRANS_FLAG = -1;
	private static final int ALL_PAY = -1;
	private static final int SWEEP_PAY = 0;
	private static final int QR_PAY = 1;
	private static final int UNDO_PAY = 2;
	/**
	 * Message codes 3 and 4 for handle; they sit outside the tab range -1..2 so one switch can
	 * tell them apart.
	 */
	private final int LIST_VISIBLE = 3;
	private final int LIST_GONE = 4;
	/**
	 * waybillList holds only the page just parsed. allWaybillList gathers every loaded page and is
	 * the list the adapter shows, so removals and confirm updates must target allWaybillList.
	 */
	private List<WayBillInfo> waybillList = new ArrayList<WayBillInfo>();
	private List<WayBillInfo> allWaybillList = new ArrayList<WayBillInfo>();
	/**
	 * Rebuilt by getPopData each time the period popup opens.
	 */
	private ArrayList<Map<String, String>> dateItems;
	/**
	 * Map keys for the popup rows: KEY holds the label bound to R.id.title, ITEMID the period code
	 * that becomes FLAG.
	 */
	private String KEY = "key";
	private String ITEMID = "itemId";
	/**
	 * Member phone filter sent as ACOUNT_CODE. It is set only by the search button and cleared by
	 * every tab switch and by a successful confirm.
	 */
	private String searchMobile = "";
	View moreView;
	/**
	 * Mirrors whether the period popup is showing; the popup's dismiss listener resets it so
	 * outside taps keep it in sync.
	 */
	boolean isOpenPop = false;
	/**
	 * Period code "0" to "3", sent as CYCLEFLAG. getPopData parses it as an int, so it must stay
	 * numeric.
	 */
	private String FLAG = "0";
	/**
	 * Sent as STATE: "2" on the undo tab and "0" on every other tab and after a search.
	 */
	private String consumeType = "0";
	/**
	 * Order id of the last tapped row, read later by transHandler when it opens the detail screen.
	 */
	private String orderId;
	/**
	 * pageNo is 1-based and advanced by the footer. total and totalPage come from TOTALCOUNT and
	 * TOTALPAGE in each reply, and pageSize is fixed at 10.
	 */
	int pageNo = 1;
	int pageSize = 10;
	int total = 0;
	int totalPage = 0;
	/**
	 * Updated on every scroll, so refreshList can return the list to the same first row after it
	 * rebuilds the footer.
	 */
	int visibleLastIndex = 0;
	int visibleItemCount;
	/**
	 * Operator phone from the MOBILE extra; confirmData needs exactly 11 characters.
	 */
	private String mobileStr = "";
	// 点击查看详情时传递的当前项位置
	private int mPosition;
	/**** 装备相关 ****/
	private EquipmentInfo equipmentInfo;
	/**
	 * The receiver is only registered on the network-available path of initData, so onDestroy
	 * checks this flag before unregistering.
	 */
	private boolean undoReceiverRegistered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		// Stub and failure image resource 0, with memory and disk caching;
		// RoundedBitmapDisplayer(20) rounds signature thumbnails with a corner radius of 20.
		options = new DisplayImageOptions.Builder().showStubImage(0)
				.showImageOnFail(0).cacheInMemory().cacheOnDisc()
				.displayer(new RoundedBitmapDisplayer(20)).build();
		mobileStr = getIntent().getStringExtra("MOBILE");
		initView();
		setTitleBar();
		// initView runs first because the login callbacks and initData write to views it looks up.
		checkUer();
	}

	private void initView() {
		setContentView(R.layout.records);
		recordDate = (TextView) findViewById(R.id.records_date);
		recordCount = (TextView) findViewById(R.id.records_count);
		recordAmount = (TextView) findViewById(R.id.records_amount);
		// Fake bold is set on the paint objects of the three summary views.
		TextPaint rd = recordDate.getPaint();
		TextPaint rc = recordCount.getPaint();
		TextPaint ra = recordAmount.getPaint();
		rd.setFakeBoldText(true); // 字体加粗
		rc.setFakeBoldText(true); // 字体加粗
		ra.setFakeBoldText(true); // 字体加粗

		contentLayout = (LinearLayout) findViewById(R.id.confirm_content);
		refreshLayout = (LinearLayout) findViewById(R.id.net_error_layout);
		refresh = (Button) findViewById(R.id.net_error_again);

		operaterName = (TextView) findViewById(R.id.records_operater_name);
		merchantName = (TextView) findViewById(R.id.records_merchant_name);
		mobileEdit = (EditText) findViewById(R.id.records_edit);
		allTypeLayout = (RelativeLayout) findViewById(R.id.records_all_type_layout);
		allTypeTitle = (TextView) findViewById(R.id.records_all_type_title);
		allSelected = (ImageView) findViewById(R.id.records_all_selected_img);
		sweepTypeLayout = (RelativeLayout) findViewById(R.id.records_sweep_type_layout);
		sweepTypeTitle = (TextView) findViewById(R.id.records_sweep_type_title);
		sweepSelected = (ImageView) findViewById(R.id.records_sweep_selected_img);
		qrTypeLayout = (RelativeLayout) findViewById(R.id.records_qr_type_layout);
		qrTypeTitle = (TextView) findViewById(R.id.records_qr_type_title);
		qrSelected = (ImageView) findViewById(R.id.records_qr_selected_img);
		undoTypeLayout = (RelativeLayout) findViewById(R.id.records_undo_type_layout);
		undoTypeTitle = (TextView) findViewById(R.id.records_undo_type_title);
		undoSelected = (ImageView) findViewById(R.id.records_undo_selected_img);

		listView = (ListView) findViewById(R.id.records_list);
		listLayout = (LinearLayout) findViewById(R.id.list_layout);
		refresh_layout = (RelativeLayout) findViewById(R.id.refresh_layout);
		day_layout = (LinearLayout) findViewById(R.id.day_layout);
		searchLayout = (LinearLayout) findViewById(R.id.records_search_layout);
		moreView = LayoutInflater.from(this).inflate(R.layout.view_more, null);
		// The footer is added before setAdapter, which older ListView releases require. It is
		// hidden and re-added by pageReset and refreshList as paging changes.
		listView.addFooterView(moreView);
		// The adapter wraps allWaybillList by reference, so additions to that list show up after
		// notifyDataSetChanged.
		listAdapter = new ListAdapter(allWaybillList, this);
		listView.setAdapter(listAdapter);

		refresh.setOnClickListener(this);
		refresh_layout.setOnClickListener(this);
		day_layout.setOnClickListener(this);
		moreView.setOnClickListener(this);
		searchLayout.setOnClickListener(this);
		listView.setOnScrollListener(this);
		allTypeLayout.setOnClickListener(this);
		sweepTypeLayout.setOnClickListener(this);
		qrTypeLayout.setOnClickListener(this);
		undoTypeLayout.setOnClickListener(this);

	}

	private void setTitleBar() {
		((TextView) findViewById(R.id.app_title_text)).setText("交易流水");
		((LinearLayout) findViewById(R.id.app_left_view)).setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.app_right_view)).setVisibility(View.GONE);
		// The back view is stored so onClick can recognise it by reference.
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);
	}

	/*************************** 初始化数据以及网络交互 **********************************/
	// 验证用户
	private void checkUer() {
		// A valid phone shows the progress dialog and starts the login check; an invalid one
		// closes the screen after confirmData's toast.
		if (confirmData()) {
			showDialog();
			try {
				queryCheckUser();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			this.finish();
		}
	}

	private boolean confirmData() {
		boolean flag = false;
		// A null, empty or non-11-character phone fails; for example a 10-digit value gets the
		// toast and returns false.
		if (!TextUtils.isEmpty(mobileStr) && mobileStr.length() == 11) {
			flag = true;
		} else {
			showToast("手机号不能为空");
		}
		return flag;
	}

	private void queryCheckUser() throws JSONException {
		JSONObject data = new JSONObject();
		// Only the operator phone is sent; the rest of the envelope is added by JsonUtil.buildJSON
		// below.
		data.put("ACOUNT_CODE", mobileStr);
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				// actionId 0 matches the last argument passed to post, so replies tagged with
				// other ids are ignored.
				if (actionId == 0) {
					Log.e(TAG, "result:" + result.toString());
					dismissDialog();
					// Success needs STATUS_OK and a reply that CommonUtils.isDataError accepts;
					// only then does the content layout appear and the profile get parsed.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						netOk();
						paserCheckResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE")
									.equals("900002")) {
						// STATUS_ERR with return code 900002 swaps in the retry layout; its button
						// calls checkUer again.
						dismissDialog();
						netFailure();
					} else if (code == OnRequestListener.STATUS_OK) {
						dismissDialog();
						// Default text, replaced for 000006 and by the server's ACTION_RETURN_TIPS
						// for 100023.
						String message = "校验用户失败, 请查证后重试！";
						if (result.optString("ACTION_RETURN_CODE")
								.equals("000006")) {
							message = "密钥错误, 请查证后重试！";
						} else if (result
								.optString("ACTION_RETURN_CODE")
								.equals("100023")) {
							message = result
									.optString("ACTION_RETURN_TIPS");
						}
						// The return code is appended in parentheses, so code 000006 yields the
						// key message followed by "(000006)". PayFailActivity gets TYPE 2 and this
						// screen then closes.
						Intent intent = new Intent(mContext,
								PayFailActivity.class);
						intent.putExtra(
								"MSG",
								message
										+ "("
										+ result.optString("ACTION_RETURN_CODE")
										+ ")");
						intent.putExtra("TYPE", 2);
						startActivity(intent);
						TransRecordsActivity.this.finish();
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		Log.e(TAG, "data:" + data.toString());
		// buildJSON wraps the action name, data, app id and the ENCR flag into the request
		// envelope posted below.
		JSONObject root = JsonUtil.buildJSON("PLUGIN_OLNY_LOGININ", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		Log.e(TAG, "root:" + root.toString());
		// The controller is kept so stopNetLoader can cancel this request. Each later request
		// overwrites it, so only the newest one can be cancelled.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NORMAL, listener, 0);
	}

	private void paserCheckResult(JSONObject result) {
		// optString returns an empty string for a missing key; the JSONObject parse below then
		// throws and the catch leaves waybillInfo unset.
		String data = result.optString("ACTION_INFO");
		if (data == null) {
			return;
		} else {
			try {
				// When ENCR is on, ACTION_INFO carries encoded text that must be decoded before it
				// is parsed as JSON.
				if (AppConfig.ENCR) {
					data = SafeUtil.DecodeDataToText(data);
				}
				Log.e(TAG, "data:" + data);
				JSONObject infoObject = new JSONObject(data);
				waybillInfo = new WayBillInfo();
				waybillInfo.setOperaterId(infoObject
						.optString("OPERATER_ID"));
				waybillInfo.setUserId(infoObject
						.optString("USER_ID"));
				waybillInfo.setMerchantId(infoObject
						.optString("MER_ID"));
				waybillInfo.setAcountName(infoObject
						.optString("ACOUNT_NAME"));
				waybillInfo.setMobile(infoObject
						.optString("ACOUNT_CODE"));
				waybillInfo.setNetId(infoObject.optString("NET_ID"));
				waybillInfo.setMerchantName(infoObject
						.optString("MERCHANT_NAME"));
				waybillInfo.setMerchantShortName(infoObject
						.optString("MER_SHORT_NAME"));
				waybillInfo.setMerchantCode(infoObject
						.optString("MERCHANT_CODE"));
				waybillInfo.setNetName(infoObject
						.optString("NET_NAME"));
				// DEAL_CANCEL_FLAG "1" marks an operator allowed to undo; this is passed to
				// AllDetailsActivity as IS_UNDO.
				waybillInfo.setUndo("1".equals(infoObject
						.optString("DEAL_CANCEL_FLAG")));
				// initData runs only after waybillInfo is fully built, because it and every later
				// request read the profile.
				initData();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void netOk() {
		// Switches layouts through myHandler: code 1 shows the content and code 0 shows the retry
		// view.
		Message msg = myHandler.obtainMessage();
		msg.what = 1;
		myHandler.sendMessage(msg);
	}

	private void netFailure() {
		Message msg = myHandler.obtainMessage();
		msg.what = 0;
		myHandler.sendMessage(msg);
	}

	private void initData() {
		Log.d(TAG, "手机号: " + waybillInfo.getMobile());
		// The server may send the literal text "null", so it is filtered out along with empty
		// values.
		if (!TextUtils.isEmpty(waybillInfo.getAcountName())
				&& !waybillInfo.getAcountName().contentEquals("null")) {
			operaterName.setText(waybillInfo.getAcountName());
		}
		String merName;
		// The short merchant name is preferred, with the full name as a fallback.
		if (!TextUtils.isEmpty(waybillInfo.getMerchantShortName())
				&& !waybillInfo.getMerchantShortName().contentEquals("null")) {
			merName = waybillInfo.getMerchantShortName();
		} else {
			merName = waybillInfo.getMerchantName();
		}
		// The merchant label is only filled when the network name is also present and not "null".
		if (!TextUtils.isEmpty(waybillInfo.getNetName())
				&& !waybillInfo.getNetName().contentEquals("null")
				&& !TextUtils.isEmpty(merName)
				&& !merName.contentEquals("null")) {
			merchantName.setText(merName);
		}
		// Without a network no list request is made; the dialog offers the system settings or
		// cancel.
		boolean hasNetwork = CommonUtils.hasNetwork(this);
		if (!hasNetwork) {// 网络不可用
			DialogUtils
					.createDialog(this)
					.setMessage(R.string.network_unreachable)
					.setPositiveButton(R.string.app_set_network,
							netWorkListener)
					.setNegativeButton(R.string.app_cancel, netWorkListener)
					.setCancelable(false).show();
		} else {
			String searchType = getIntent().getStringExtra("SEARCH_TYPE");
			// SEARCH_TYPE "1" sets TRANS_FLAG to 1, the QR_PAY tab; any other value, including a
			// missing extra, starts on the all tab.
			if (searchType != null && "1".equals(searchType)) {
				TRANS_FLAG = 1;
			} else {
				TRANS_FLAG = ALL_PAY;
			}
			// The tab code is posted instead of handled inline, so handle restyles the tabs and
			// loads page 1 from its own callback.
			Message msg = handle.obtainMessage();
			msg.what = TRANS_FLAG;
			handle.sendMessage(msg);
			// The undo broadcast removes a row by index after the detail screen undoes a
			// transaction.
			IntentFilter filterUndo = new IntentFilter();
			filterUndo.addAction("com.cylalix.qd.plugin_jlsb_undo");
			registerReceiver(undoReceiver, filterUndo);
			undoReceiverRegistered = true;
		}
	}

	/**
	 * Sends the current filters; the progress dialog shown here is closed by the SEARCH_TRANS
	 * listener.
	 */
	private void loadData() {
		showDialog();
		try {
			queryOrderReguest(FLAG, pageNo, pageSize,
					String.valueOf(TRANS_FLAG), searchMobile, consumeType);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		// Each check compares by reference against a stored view, so at most one branch does work
		// per click.
		if (v == left_back_layout) {
			finish();
		}
		if (v == searchLayout) {
			// An empty search box shows a toast and sends nothing.
			if (TextUtils.isEmpty(mobileEdit.getText().toString())) {
				showToast(R.string.mobile_is_empty);
				return;
			} else {
				searchMobile = mobileEdit.getText().toString();
				consumeType = "0";
				stopNetLoader();
				pageReset();
				// A search always moves to the QR tab and posts even if that tab is already
				// selected, so the tab is restyled and the search number is loaded from page 1.
				TRANS_FLAG = QR_PAY;
				Message msg = handle.obtainMessage();
				msg.what = TRANS_FLAG;
				handle.sendMessage(msg);
			}
		}
		// The retry button repeats the whole login check and does not just reload the list.
		if (v == refresh) {
			checkUer();
		}
		// Reloads from page 1 and keeps the current tab, period and search number.
		if (v == refresh_layout) {
			pageReset();
			loadData();
		}
		if (v == day_layout) {
			changPopState(v);
		}
		// The footer asks for the next page; refreshList appends it because pageNo is then above
		// 1.
		if (v == moreView) {
			pageNo++;
			loadData();
		}
		if (v == allTypeLayout) {
			// Tapping the selected tab does nothing. Otherwise the pending request is cancelled
			// before the filters change, so a late reply cannot land on the new tab.
			if (TRANS_FLAG == ALL_PAY) {
				return;
			}
			stopNetLoader();
			pageReset();
			consumeType = "0";
			searchMobile = "";
			TRANS_FLAG = ALL_PAY;
			Message msg = handle.obtainMessage();
			msg.what = TRANS_FLAG;
			handle.sendMessage(msg);
		}
		if (v == sweepTypeLayout) {
			if (TRANS_FLAG == SWEEP_PAY) {
				return;
			}
			stopNetLoader();
			pageReset();
			consumeType = "0";
			searchMobile = "";
			TRANS_FLAG = SWEEP_PAY;
			Message msg = handle.obtainMessage();
			msg.what = TRANS_FLAG;
			handle.sendMessage(msg);
		}
		if (v == qrTypeLayout) {
			if (TRANS_FLAG == QR_PAY) {
				return;
			}
			stopNetLoader();
			pageReset();
			consumeType = "0";
			searchMobile = "";
			TRANS_FLAG = QR_PAY;
			Message msg = handle.obtainMessage();
			msg.what = TRANS_FLAG;
			handle.sendMessage(msg);
		}
		if (v == undoTypeLayout) {
			if (TRANS_FLAG == UNDO_PAY) {
				return;
			}
			stopNetLoader();
			pageReset();
			// Only the undo tab sends STATE "2"; the other tabs send "0".
			consumeType = "2";
			searchMobile = "";
			TRANS_FLAG = UNDO_PAY;
			Message msg = handle.obtainMessage();
			msg.what = TRANS_FLAG;
			handle.sendMessage(msg);
		}
	}


	/**
	 * Runs on the looper of the thread that builds the activity and handles two kinds of codes:
	 * the four tab codes restyle the tabs and load data, LIST_VISIBLE and LIST_GONE toggle the
	 * list area.
	 */
	Handler handle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Each tab case hides the list until data arrives, colours the chosen title gffffff
			// and the rest gcbd1d8, shows only the chosen tick image, then calls loadData.
			case (ALL_PAY):
				listLayout.setVisibility(View.GONE);
				allTypeTitle.setTextColor(getResources().getColor(
						R.color.gffffff));
				sweepTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				qrTypeTitle.setTextColor(getResources()
						.getColor(R.color.gcbd1d8));
				undoTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));

				allSelected.setVisibility(View.VISIBLE);
				sweepSelected.setVisibility(View.GONE);
				qrSelected.setVisibility(View.GONE);
				undoSelected.setVisibility(View.GONE);
				loadData();
				break;
			case (SWEEP_PAY):
				listLayout.setVisibility(View.GONE);
				allTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				sweepTypeTitle.setTextColor(getResources().getColor(
						R.color.gffffff));
				qrTypeTitle.setTextColor(getResources()
						.getColor(R.color.gcbd1d8));
				undoTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));

				allSelected.setVisibility(View.GONE);
				sweepSelected.setVisibility(View.VISIBLE);
				qrSelected.setVisibility(View.GONE);
				undoSelected.setVisibility(View.GONE);
				loadData();
				break;
			case (QR_PAY):
				listLayout.setVisibility(View.GONE);
				allTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				sweepTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				qrTypeTitle.setTextColor(getResources().getColor(
						R.color.gffffff));
				undoTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));

				allSelected.setVisibility(View.GONE);
				sweepSelected.setVisibility(View.GONE);
				qrSelected.setVisibility(View.VISIBLE);
				undoSelected.setVisibility(View.GONE);
				loadData();
				break;
			case (UNDO_PAY):
				listLayout.setVisibility(View.GONE);
				allTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				sweepTypeTitle.setTextColor(getResources().getColor(
						R.color.gcbd1d8));
				qrTypeTitle.setTextColor(getResources()
						.getColor(R.color.gcbd1d8));
				undoTypeTitle.setTextColor(getResources().getColor(
						R.color.gffffff));

				allSelected.setVisibility(View.GONE);
				sweepSelected.setVisibility(View.GONE);
				qrSelected.setVisibility(View.GONE);
				undoSelected.setVisibility(View.VISIBLE);
				loadData();
				break;
			// Posted by the SEARCH_TRANS listener and the parser once a reply carries data.
			case (LIST_VISIBLE):
				listLayout.setVisibility(View.VISIBLE);
				break;
			// Used for empty or unparseable replies: the list is hidden and the count and amount
			// go back to zero.
			case (LIST_GONE):
				listLayout.setVisibility(View.GONE);
				recordCount.setText("0");
				recordAmount.setText(getResources().getString(
						R.string.amount_zero));
				break;
			}
		}
	};

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		this.visibleItemCount = visibleItemCount;
		Log.i(TAG, "visibleItemCount: " + visibleItemCount);
		// Index of the last visible row, including the footer. For example, a first row of 3 with
		// 5 rows visible gives 3 + 5 - 1 = 7.
		visibleLastIndex = firstVisibleItem + visibleItemCount - 1;
		Log.i(TAG, "visibleLastIndex: " + visibleLastIndex);
		// totalItemCount counts the footer, so with TOTALCOUNT 25 the footer is dropped once 25
		// rows plus the footer are in the list.
		if (totalItemCount == total + 1) {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		int itemsLastIndex = listAdapter.getCount() - 1;
		int lastIndex = itemsLastIndex + 1;
	}

	/**
	 * totalPage is left as is; the next reply sets it again. The footer is hidden until
	 * refreshList decides whether more pages exist.
	 */
	private void pageReset() {
		pageNo = 1;
		total = 0;
		moreView.setVisibility(View.GONE);
		listView.setSelection(0);
	}

	@Override
	protected void onDestroy() {
		// Unregisters only if initData registered the receiver.
		if (undoReceiver != null && undoReceiverRegistered) {
			unregisterReceiver(undoReceiver);
			undoReceiverRegistered = false;
		}
		super.onDestroy();
	}

	/**
	 * Each tap on the period bar flips the state, so a second tap closes the popup.
	 */
	private void changPopState(View v) {
		isOpenPop = !isOpenPop;
		if (isOpenPop) {
			popAwindow(v);
		} else {
			if (window != null) {
				window.dismiss();
			}
		}
	}

	private void popAwindow(View parent) {
		// The popup window and its list are built once and reused. 185 and 275 are the width and
		// height in pixels.
		if (window == null) {
			LayoutInflater lay = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = lay.inflate(R.layout.item_type_pop, null);
			itemListView = (ListView) v.findViewById(R.id.pop_list);
			itemListView.setDivider(null);
			itemListView.setItemsCanFocus(false);
			itemListView.setOnItemClickListener(PopListClickListener);
			window = new PopupWindow(v, 185, 275);
		}
		// The adapter is rebuilt on each open from the current FLAG, so the list leaves out the
		// period already selected.
		SimpleAdapter adapter = new SimpleAdapter(this, getPopData(FLAG),
				R.layout.item_type_pop_item, new String[] { KEY },
				new int[] { R.id.title });
		itemListView.setAdapter(adapter);
		// 如果不设置PopupWindow的背景，无论是点击外部区域还是Back键都无法dismiss弹框
		window.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.box_bg2));
		// 设置好参数之后再show
		window.setFocusable(true);
		window.setOutsideTouchable(true);
		// Outside taps, Back and item picks all go through this listener, which keeps isOpenPop
		// false whenever the popup is gone.
		window.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				isOpenPop = false;
			}
		});
		window.update();

		// Drops down below the period bar with a 1-pixel horizontal offset.
		window.showAsDropDown(parent, 1, 0);
	}

	/**
	 * A picked period replaces the bar label, becomes FLAG, reloads from page 1 and closes the
	 * popup. Tab and search number stay as they are.
	 */
	AdapterView.OnItemClickListener PopListClickListener = new AdapterView.OnItemClickListener() {
		@SuppressWarnings("unchecked")
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Map<String, String> map = (Map<String, String>) parent
					.getItemAtPosition(position);
			recordDate.setText(new StringBuilder(map.get(KEY) + ""));
			FLAG = map.get(ITEMID);
			Log.d(TAG, "FLAG: " + FLAG);
			pageReset();
			loadData();
			if (window != null) {
				window.dismiss();
			}
		}
	};

	/**
	 * Returns the three period rows other than flag's own. For example, flag "2" yields ITEMIDs 0,
	 * 1 and 3 in that order.
	 */
	public ArrayList<Map<String, String>> getPopData(String flag) {
		dateItems = new ArrayList<Map<String, String>>();
		Log.d(TAG, "flage " + flag);
		// A flag outside 0 to 3 returns an empty list, and a non-numeric flag throws
		// NumberFormatException.
		switch (Integer.parseInt(flag)) {
		case 0:
			Log.d(TAG, "0");
			Map<String, String> map00 = new HashMap<String, String>();
			map00.put(KEY, "本月");
			map00.put(ITEMID, "1");
			dateItems.add(map00);
			Map<String, String> map10 = new HashMap<String, String>();
			map10.put(KEY, "近一周");
			map10.put(ITEMID, "2");
			dateItems.add(map10);
			Map<String, String> map20 = new HashMap<String, String>();
			map20.put(KEY, "近一月");
			map20.put(ITEMID, "3");
			dateItems.add(map20);
			break;
		case 1:
			Log.d(TAG, "1");
			Map<String, String> map01 = new HashMap<String, String>();
			map01.put(KEY, "今天");
			map01.put(ITEMID, "0");
			dateItems.add(map01);
			Map<String, String> map11 = new HashMap<String, String>();
			map11.put(KEY, "近一周");
			map11.put(ITEMID, "2");
			dateItems.add(map11);
			Map<String, String> map21 = new HashMap<String, String>();
			map21.put(KEY, "近一月");
			map21.put(ITEMID, "3");
			dateItems.add(map21);
			break;
		case 2:
			Log.d(TAG, "remove 2");
			Map<String, String> map02 = new HashMap<String, String>();
			map02.put(KEY, "今天");
			map02.put(ITEMID, "0");
			dateItems.add(map02);
			Map<String, String> map12 = new HashMap<String, String>();
			map12.put(KEY, "本月");
			map12.put(ITEMID, "1");
			dateItems.add(map12);
			Map<String, String> map22 = new HashMap<String, String>();
			map22.put(KEY, "近一月");
			map22.put(ITEMID, "3");
			dateItems.add(map22);
			break;
		case 3:
			Log.d(TAG, "remove 3");
			Map<String, String> map03 = new HashMap<String, String>();
			map03.put(KEY, "今天");
			map03.put(ITEMID, "0");
			dateItems.add(map03);
			Map<String, String> map13 = new HashMap<String, String>();
			map13.put(KEY, "本月");
			map13.put(ITEMID, "1");
			dateItems.add(map13);
			Map<String, String> map23 = new HashMap<String, String>();
			map23.put(KEY, "近一周");
			map23.put(ITEMID, "2");
			dateItems.add(map23);
			break;
		}
		Log.d(TAG, "popData: " + dateItems.toString());
		return dateItems;
	}

	/**
	 * Binds WayBillInfo rows, and its click handlers start the sign lookup, the detail flow and
	 * the confirm request for the row's position.
	 */
	public class ListAdapter extends BaseAdapter {
		private List<WayBillInfo> list;
		private LayoutInflater inflater = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private Context context;

		public ListAdapter(List<WayBillInfo> list2, Context context) {
			this.context = context;
			// The list is kept by reference; refreshList passes allWaybillList, so the receiver
			// and the confirm update change what this adapter shows.
			this.list = list2;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		/**
		 * Appends to the shared list without notifying; the caller must call notifyDataSetChanged.
		 */
		public void addItem(WayBillInfo item) {
			list.add(item);
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are positions, so they shift when the undo receiver removes a row.
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Holder caching avoids repeated findViewById on recycled rows. Every field is reset
			// below, because a recycled row may still show the state of another record.
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.record_item, null);
				holder.mobileLayout = (RelativeLayout) convertView
						.findViewById(R.id.boss_operater_mobile_layout);
				holder.itemMobile = (TextView) convertView
						.findViewById(R.id.boss_operater_mobile);

				holder.transType = (TextView) convertView
						.findViewById(R.id.record_item_trans_type);
				holder.recordItemLayout = (FrameLayout) convertView
						.findViewById(R.id.record_item_layout);
				holder.transTypeTitle = (TextView) convertView
						.findViewById(R.id.record_item_trans_type_title);
				holder.waybill = (TextView) convertView
						.findViewById(R.id.boss_waybill_no);
				holder.timeTitle = (TextView) convertView
						.findViewById(R.id.boss_pay_time_title);
				holder.amount = (TextView) convertView
						.findViewById(R.id.boss_amount);
				holder.date = (TextView) convertView
						.findViewById(R.id.boss_pay_date);
				holder.time = (TextView) convertView
						.findViewById(R.id.boss_pay_time);
				holder.orderId = (TextView) convertView
						.findViewById(R.id.boss_order_id);
				holder.signState = (TextView) convertView
						.findViewById(R.id.record_item_sign_state);
				holder.sign = (ImageView) convertView
						.findViewById(R.id.records_item_sign);
				holder.signBtn = (Button) convertView
						.findViewById(R.id.record_item_sign_btn);
				holder.undoDate = (TextView) convertView
						.findViewById(R.id.boss_undo_date);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The confirm icon is looked up on every bind instead of being held in ViewHolder.
			final ImageView confirmImg = (ImageView) convertView
					.findViewById(R.id.confirm_img);
			// Unsigned rows show the sign button. Signed rows show the status text and load the
			// image from getSignDistory.
			if (!list.get(position).isSign) {
				holder.signBtn.setVisibility(View.VISIBLE);
				holder.sign.setVisibility(View.GONE);
				holder.signState.setText(getResources().getString(
						R.string.no_signature));
			} else {
				holder.signBtn.setVisibility(View.GONE);
				holder.signState.setText(getResources().getString(
						R.string.signed));
				holder.sign.setVisibility(View.VISIBLE);
				imageLoader.displayImage(list.get(position).getSignDistory(),
						holder.sign, options, animateFirstListener);
			}

			// 字体加粗
			holder.amount.getPaint().setFakeBoldText(true);
			holder.transTypeTitle.getPaint().setFakeBoldText(true);
			holder.transType.getPaint().setFakeBoldText(true);

			holder.orderId.setText(list.get(position).getOrderId());
			// consume_type "1" is an undone payment: undo label, undo-time title, a single undo
			// date field, grey text and a struck-through amount.
			if (list.get(position).getConsumeType().equals("1")) {
				holder.transType.setText(getResources().getString(
						R.string.pay_undo));
				holder.timeTitle.setText(getResources().getString(
						R.string.time_undo));
				holder.date.setVisibility(View.GONE);
				holder.time.setVisibility(View.GONE);
				holder.undoDate.setVisibility(View.VISIBLE);
				holder.undoDate.setText(list.get(position).getUndoDate());
				holder.transType.setTextColor(getResources().getColor(
						R.color.g858585));
				holder.amount.setTextColor(getResources()
						.getColor(R.color.g858585));
				holder.amount.getPaint().setFlags(
						Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
			} else if (list.get(position).getConsumeType().equals("0")) {
				// consume_type "0" is a payment. mode_type "0" shows the sweep label and any other
				// mode shows the QR label.
				holder.transType
						.setText("0".equals(list.get(position).getModeType()) ? getResources()
								.getString(R.string.trans_pay_sweep)
								: getResources()
										.getString(R.string.trans_pay_qr));
				holder.timeTitle.setText(getResources().getString(
						R.string.trans_pay_time));
				holder.date.setVisibility(View.VISIBLE);
				holder.time.setVisibility(View.VISIBLE);
				holder.undoDate.setVisibility(View.GONE);
				// getTransTime must be at least 14 characters: characters 0 to 8 become the date
				// and 8 to 14 the time. A shorter value makes substring throw.
				holder.date.setText(AppUtils.StringToDate(list.get(position)
						.getTransTime().substring(0, 8)));
				holder.time.setText(AppUtils.StringToTime(list.get(position)
						.getTransTime().substring(8, 14)));
				holder.amount.setTextColor(getResources().getColor(
						R.color.gff5b26));
				holder.transType.setTextColor(getResources().getColor(
						R.color.g66cc00));
				// Clearing the flags removes a strike-through left by a recycled undo row.
				holder.amount.getPaint().setFlags(0);
			}

			holder.waybill.setText(list.get(position).getRecordId());
			// getAmount is converted by AppUtils.parseToYuan before the currency sign is added.
			holder.amount.setText("￥"
					+ AppUtils.parseToYuan(list.get(position).getAmount()));
			// Listeners are set again on every bind so they capture this row's position and not
			// the one the view was first built for.
			holder.signBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					search(list.get(position).getOrderId(), AppData.CHANNEL_SIGN);
				}
			});
			
			// Only payment rows (consume_type "0") open details. The order id and position are
			// stored first because transHandler reads them after the device lookup returns.
			holder.recordItemLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (list.get(position).getConsumeType().equals("0")) {
						orderId = list.get(position).getOrderId();
						mPosition = position;
						getLastEquipmentInfo();
					}
				}
			});

			// The member phone and confirm icon appear only for mode_type "1" rows.
			if ("1".equals(list.get(position).getModeType())) {
				holder.mobileLayout.setVisibility(View.VISIBLE);
				holder.itemMobile.setText(list.get(position).getMobile());
				confirmImg.setVisibility(View.VISIBLE);
				if ("1".equals(list.get(position).getConfirmFlag())) {// 已核销为"1"
					confirmImg.setBackgroundResource(R.drawable.hexiao);
				} else {
					confirmImg.setBackgroundResource(R.drawable.weihexiao);
				}
				confirmImg.setOnClickListener(new View.OnClickListener() {
					// Confirming closes the current dialog and shows progress before ORDER_MODIFY
					// is sent for this row.
					BaseDialog.ButtonClickListener confirmListener = new BaseDialog.ButtonClickListener() {
						@Override
						public void onButtonClick(int button, View v) {
							if (button == BaseDialog.BUTTON_POSITIVE) {
								dismissDialog();
								showDialog();
								try {
									queryConfirmFlagReguest(
											list.get(position).getOrderId(),
											confirmImg, position, list);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								dismissDialog();
							}
						}
					};

					@Override
					public void onClick(View v) {
						// Already-confirmed rows ignore taps, so confirmation only goes from
						// unconfirmed to confirmed.
						if (!"1".equals(list.get(position).getConfirmFlag())) {
							DialogUtils
									.createDialog(TransRecordsActivity.this)
									.setMessage(R.string.is_confirm_flag_success)
									.setPositiveButton(R.string.app_confirm,
											confirmListener)
									.setNegativeButton(R.string.app_cancel,
											confirmListener)
									.setCancelable(false).show();
						}
					}
				});
			} else {
				// Hidden so a recycled QR row does not leave its phone and icon on another row.
				holder.mobileLayout.setVisibility(View.GONE);
				confirmImg.setVisibility(View.GONE);
			}

			return convertView;
		}

	}

	public class UndoReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "<<UndoReceiver>>");
			int detelePosition = intent.getIntExtra("POSITION", -1);
			Log.d(TAG, "detelePosition-->> " + detelePosition);
			if (detelePosition >= 0 && detelePosition < allWaybillList.size()) {
				allWaybillList.remove(detelePosition);
				listAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * View references cached per row through setTag and getTag.
	 */
	static class ViewHolder {
		TextView itemMobile;
		RelativeLayout mobileLayout;
		TextView signState;
		TextView transType;
		FrameLayout recordItemLayout;
		TextView transTypeTitle;
		TextView waybill;
		TextView timeTitle;
		TextView amount;
		TextView date;
		TextView time;
		TextView orderId;
		TextView undoDate;
		ImageView sign;
		Button signBtn;
	}

	/**
	 * The receiver registered in initData for "com.cylalix.qd.plugin_jlsb_undo". "POSITION" is the
	 * index sent to AllDetailsActivity.
	 */
	private BroadcastReceiver undoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "<<UndoReceiver>>");
			// The action is checked again, and the index is bounds-checked against allWaybillList,
			// so a missing POSITION (-1) or a stale index after a reload changes nothing.
			if ("com.cylalix.qd.plugin_jlsb_undo".equals(intent.getAction())) {
				int detelePosition = intent.getIntExtra("POSITION", -1);
				Log.d(TAG, "detelePosition-->> " + detelePosition);
				if (detelePosition >= 0
						&& detelePosition < allWaybillList.size()) {
					allWaybillList.remove(detelePosition);
					listAdapter.notifyDataSetChanged();
				}
			}
		}
	};

	/**
	 * All values, including the page numbers, are sent as strings. transType is TRANS_FLAG as
	 * text, so the all tab sends "-1".
	 */
	private void queryOrderReguest(String flag, int pageNo, int pageSize,
			String transType, String mobile, String state) throws JSONException {
		JSONObject data = new JSONObject();
		data.put("MER_ID", waybillInfo.getMerchantId());
		data.put("TRANS_TYPE", transType);
		data.put("ACOUNT_CODE", mobile);
		data.put("OPERATER_ID", waybillInfo.getOperaterId());
		data.put("CYCLEFLAG", flag);
		data.put("STATE", state);
		data.put("PAGENUM", String.valueOf(pageNo));
		data.put("PAGESIZE", String.valueOf(pageSize));
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					dismissDialog();
					// The list area is made visible at once; parseOrderSuccessResult hides it
					// again if the payload is empty or invalid.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						Message msg = handle.obtainMessage();
						msg.what = LIST_VISIBLE;
						handle.sendMessage(msg);
						parseOrderSuccessResult(result);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE")
									.equals("900002")) {
						// On a 900002 network error only a toast appears; the list keeps what it
						// had.
						showToast(getResources().getString(
								R.string.network_error));
					} else {
						// Any other failure goes through LIST_GONE, which hides the list and
						// zeroes the summary.
						Message msg = handle.obtainMessage();
						msg.what = LIST_GONE;
						handle.sendMessage(msg);
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("SEARCH_TRANS", data, this,
				((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
		// LOAD_NO_CACHE is used here and by the later requests, while the login check uses
		// LOAD_NORMAL.
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
	}

	/**
	 * Summary fields are filled first, then the page rows. Any parse failure, such as a missing
	 * TOTALPAGE, is caught and hides the list.
	 */
	private void parseOrderSuccessResult(JSONObject result) {
		String data = result.optString("ACTION_INFO");
		if (!TextUtils.isEmpty(data)) {
			Message msg = handle.obtainMessage();
			msg.what = LIST_VISIBLE;
			handle.sendMessage(msg);
			try {
				if (AppConfig.ENCR) {
					data = SafeUtil.DecodeDataToText(data);
				}
				Log.d(TAG, "data: " + data);
				JSONObject infoObject = new JSONObject(data);
				String transreCords = infoObject.optString("TRANSRECORDS");
				// Integer.parseInt on an empty or non-numeric value throws, which sends the whole
				// reply to the catch.
				totalPage = Integer.parseInt(infoObject.optString("TOTALPAGE"));
				total = Integer.parseInt(infoObject.optString("TOTALCOUNT"));// 总记录数
				effectiveTotal = infoObject.optString("SUCCESS_TOTAL"); // 有效笔数
				// The undo tab shows TOTALCOUNT and TAMOUNT with a minus sign. The other tabs show
				// SUCCESS_TOTAL and SUCCESS_TMOUNT.
				if (TRANS_FLAG != UNDO_PAY) {
					if (effectiveTotal != null) {
						recordCount.setText(effectiveTotal);
					}
					recordAmount.setText("￥ "
							+ AppUtils.parseToYuan(infoObject
									.optString("SUCCESS_TMOUNT")) + "元");
				} else if (TRANS_FLAG == UNDO_PAY) {
					recordCount.setText(new StringBuilder(total + ""));
					recordAmount.setText("￥ -"
							+ AppUtils.parseToYuan(infoObject
									.optString("TAMOUNT")) + "元");
				}

				// TRANSRECORDS must be a JSON array string, otherwise the constructor throws and
				// the list is hidden.
				JSONArray arrayObject = new JSONArray(transreCords);
				if (arrayObject != null) {
					// waybillList only ever holds this page; refreshList decides whether it
					// replaces or extends allWaybillList.
					waybillList.clear();
					for (int i = 0; i < arrayObject.length(); i++) {
						WayBillInfo waybillInfo = new WayBillInfo();
						JSONObject object = arrayObject.getJSONObject(i);
						waybillInfo.setAmount(object.optString("amount"));
						waybillInfo
								.setTransTime(object.optString("up_trans_time"));
						waybillInfo.setStatus(object.optString("status"));
						waybillInfo.setNetName(object.optString("net_name"));
						waybillInfo.setRecordId(object
								.optString("up_trans_serial"));
						waybillInfo.setAcountName(object
								.optString("acount_name"));
						waybillInfo.setModeType(object.optString("mode_type"));
						waybillInfo.setConsumeType(object
								.optString("consume_type"));
						waybillInfo.setTransDate(object.optString("pay_date"));
						waybillInfo.setConfirmFlag(object
								.optString("confirm_flag"));
						waybillInfo.setOrderId(object.optString("orderid"));
						waybillInfo.setMobile(object.optString("member_phone"));
						// A cancel date is stored only when present and not the literal "null".
						if (!TextUtils.isEmpty(object.optString("cancel_date"))
								&& !"null".equals(object
										.optString("cancel_date"))) {
							waybillInfo
									.setUndoDate(object.optString("cancel_date"));
						}
						// A row counts as signed when its image name contains ".png". Payments
						// check image_name and undone rows check cancel_img_name, and other
						// consume types keep the default sign state.
						if (waybillInfo.getConsumeType().equals("0")) {
							if (object.optString("image_name").indexOf(".png") < 0) {
								waybillInfo.setSign(false);
							} else {
								waybillInfo.setSign(true);
								waybillInfo.setSignDistory(object
										.optString("image_name"));
							}
						} else if (waybillInfo.getConsumeType().equals("1")) {
							if (object.optString("cancel_img_name").indexOf(
									".png") < 0) {
								waybillInfo.setSign(false);
							} else {
								waybillInfo.setSign(true);
								waybillInfo.setSignDistory(object
										.optString("cancel_img_name"));
							}
						}
						waybillList.add(waybillInfo);
					}
					Log.d(TAG, "waybillList: " + waybillList.toString());
					// The return skips the catch path; the list was already made visible above.
					refreshList();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				Message msg1 = handle.obtainMessage();
				msg1.what = LIST_GONE;
				handle.sendMessage(msg1);
			}
		} else {
			// An empty ACTION_INFO counts as no data and hides the list.
			Message msg = handle.obtainMessage();
			msg.what = LIST_GONE;
			handle.sendMessage(msg);
		}
	}

	/**
	 * The footer is always removed first and re-added only when pages remain. For example, pageNo
	 * 2 of totalPage 3 keeps it, and pageNo 3 of 3 drops it.
	 */
	private void refreshList() {
		listView.removeFooterView(moreView);
		if (pageNo < totalPage) {
			listView.addFooterView(moreView);
			// Restores the first visible row from the last scroll: 7 - 5 + 1 = 3 for the example
			// in onScroll.
			listView.setSelection(visibleLastIndex - visibleItemCount + 1);
			moreView.setVisibility(View.VISIBLE);
		}

		// Page 1 replaces the contents and sets a new adapter over the same allWaybillList. Later
		// pages append and notify the existing adapter.
		if (pageNo == 1) {
			allWaybillList.clear();
			allWaybillList.addAll(waybillList);
			listAdapter = new ListAdapter(allWaybillList, mContext);
			listView.setAdapter(listAdapter);
		} else {
			allWaybillList.addAll(waybillList);
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Toggles between the retry layout and the content, driven by netOk and netFailure.
	 */
	Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				refreshLayout.setVisibility(View.VISIBLE);
				contentLayout.setVisibility(View.GONE);
				break;
			case 1:
				refreshLayout.setVisibility(View.GONE);
				contentLayout.setVisibility(View.VISIBLE);
				break;
			}
		}
	};

	/**
	 * Shows progress; the VIEW_ORDER listener dismisses it.
	 */
	private void search(String orderId, int channel) {
		try {
			showDialog();
			querySearchReguest(orderId, channel);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void querySearchReguest(String orderId, final int channel)
			throws JSONException {
		// FLAG is always "0" for this lookup; the field of the same name holds the period code.
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", orderId);
		data.put("FLAG", "0");
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					dismissDialog();
					// Only a clean STATUS_OK reply reaches the parser; other replies end in a
					// network or search-failure toast.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						parseSearchResult(result, channel);
					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE")
									.equals("900002")) {
						showToast(getResources().getString(
								R.string.network_error));
					} else {
						showToast(getResources().getString(
								R.string.search_result_fail));
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("VIEW_ORDER", data, this,
				((AppConfig) getApplication()).getAppId(),
				AppConfig.ENCR);
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(),
				RequestManager.LOAD_NO_CACHE,
				listener, 0);
	}

	/**
	 * The order details are merged with merchant and operator fields from waybillInfo so that
	 * SignActivity gets one complete WayBillInfo.
	 */
	private void parseSearchResult(JSONObject result, int channel) {
		String data = result.optString("ACTION_INFO");
		if (data != null) {
			try {
				if (AppConfig.ENCR) {
					data = SafeUtil.DecodeDataToText(data);
				}
				JSONObject infoObject = new JSONObject(data);
				Log.d(TAG, "data: " + infoObject.toString());
				sWaybillInfo = new WayBillInfo();
				sWaybillInfo.setOrderId(infoObject
						.optString("orderid"));
				String submitTime = infoObject
						.optString("up_trans_time");
				// up_trans_time must be at least 14 characters. A shorter value throws, the catch
				// logs it and SignActivity is not opened.
				sWaybillInfo.setTransDate(AppUtils.StringToDate(submitTime
						.substring(0, 8)));
				sWaybillInfo.setTransTime(AppUtils.StringToTime(submitTime
						.substring(8, 14)));
				sWaybillInfo.setAmount(AppUtils.parseToYuan(infoObject
						.optString("trans_amount")));
				sWaybillInfo.setMainCardAcount(infoObject
						.optString("from_account"));
				sWaybillInfo.setRecordId(infoObject
						.optString("up_trans_serial"));
				sWaybillInfo.setMerchantCode(infoObject
						.optString("merchant_code"));
				// Merchant name, collection bank, merchant id and account name come from the login
				// profile, not from the order reply.
				sWaybillInfo.setMerchantName(waybillInfo.getMerchantName());
				sWaybillInfo.setPsamNo(infoObject.optString("sn"));
				sWaybillInfo.setMobile(infoObject
						.optString("member_phone"));
				sWaybillInfo.setCollectBank(waybillInfo.getCollectBank());
				sWaybillInfo.setCollectBankEnglish(waybillInfo
						.getCollectBankEnglish());
				sWaybillInfo.setMerchantId(waybillInfo.getMerchantId());

				if (!TextUtils.isEmpty(waybillInfo.getMerchantShortName())) {
					sWaybillInfo.setMerchantShortName(waybillInfo
							.getMerchantShortName());
				}
				// The literal "null" is skipped, so an unsigned order leaves getSignDistory empty.
				if (!("null").equals(infoObject
						.optString("image_name"))) {
					sWaybillInfo.setSignDistory(infoObject
							.optString("image_name"));
				}
				sWaybillInfo.setModeType(infoObject
						.optString("mode_type"));
				sWaybillInfo.setAcountName(waybillInfo.getAcountName());
				Log.d(TAG, "search info: " + sWaybillInfo);
				// Only CHANNEL_SIGN has a handler; any other channel builds the info and does
				// nothing with it.
				switch (channel) {
				case AppData.CHANNEL_SIGN:
					// An order that already has a signature image gets a repeat-sign toast and is
					// not reopened for signing.
					if (!TextUtils.isEmpty(sWaybillInfo.getSignDistory())) {// 已经签名
						showToast(getResources().getString(
								R.string.sign_repeat));
					} else {
						Intent intent = new Intent();
						intent.setClass(mContext, SignActivity.class);
						intent.putExtra("WAYBILL_INFO", sWaybillInfo);
						startActivity(intent);
					}
					break;
				default:
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Marks the order as confirmed with CONFIRM_FLAG "1". On success it updates the cached row and
	 * the icon, then reloads from page 1 with the search number cleared.
	 */
	private void queryConfirmFlagReguest(String orderId, final View v,
			final int position, final List<WayBillInfo> waybillList)
			throws JSONException {
		// The order id is taken from the row when the dialog's positive button is pressed.
		JSONObject data = new JSONObject();
		data.put("ORDER_ID", orderId);
		data.put("CONFIRM_FLAG", "1");
		OnRequestListener listener = new OnRequestListener() {
			@Override
			public void onStart() {
			}

			@Override
			public void onRequested(int code, JSONObject result, int actionId) {
				if (actionId == 0) {
					Log.d(TAG, "code: " + code);
					// The success path does not dismiss the progress dialog; the SEARCH_TRANS
					// listener of the reload below does.
					if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
						try {
							// Here waybillList is the parameter, the adapter's list passed from
							// getView, not the page list field.
							WayBillInfo waybill = waybillList.get(position);
							waybill.setConfirmFlag("1");
							waybillList.set(position, waybill);
							searchMobile = "";
							// Paging is reset to page 1 and the request is sent directly, so tab,
							// period and STATE are kept while the search number is dropped.
							pageReset();
							queryOrderReguest(FLAG, pageNo, pageSize,
									String.valueOf(TRANS_FLAG), searchMobile,
									consumeType);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The icon is switched at once and does not wait for the reload to redraw
						// the row.
						v.setBackgroundResource(R.drawable.hexiao);

					} else if (OnRequestListener.STATUS_ERR == code
							&& result.optString("ACTION_RETURN_CODE")
									.equals("900002")) {
						dismissDialog();
						showToast(getResources().getString(
								R.string.network_error));
					} else if (code == OnRequestListener.STATUS_OK
							&& result
									.optString("ACTION_RETURN_CODE")
									.equals("300003")) {
						// Return code 300003 under STATUS_OK shows the order-id-empty message.
						dismissDialog();
						showToast(getResources().getString(
								R.string.order_id_empty));
					} else {
						dismissDialog();
						showToast(getResources().getString(
								R.string.confirm_error));
					}
				}
			}

			@Override
			public void onStrRequested(int code, String result, int actionId) {
			}
		};
		JSONObject root = JsonUtil.buildJSON("ORDER_MODIFY", data, this,
				((AppConfig) getApplication()).getAppId(),
				AppConfig.ENCR);
		loadControler = RequestManager.getInstance(this).post(AppData.appURL,
				root.toString(),
				RequestManager.LOAD_NO_CACHE,
				listener, 0);
	}

	/**
	 * Cancels only the request most recently stored in loadControler.
	 */
	protected void stopNetLoader() {
		if (loadControler != null) {
			loadControler.cancel();
		}
	}
	
	/** 获取最新装备 **/
		private void getLastEquipmentInfo() {
			// Shows progress; the DEVICE_LAST_USE_QUERY listener dismisses it.
			showDialog();
			try {
				getLastEquipmentInfoReguest();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		private void getLastEquipmentInfoReguest() throws JSONException {
			JSONObject data = new JSONObject();
			// The lookup uses the operator phone from the login profile, not the member phone on
			// the row.
			data.put("ACOUNT_CODE", waybillInfo.getMobile());
			OnRequestListener listener = new OnRequestListener() {
				@Override
				public void onStart() {
				}

				@Override
				public void onRequested(int code, JSONObject result, int actionId) {
					if (actionId == 0) {
						dismissDialog();
						Log.e(TAG, "result:" + result.toString());
						// A successful reply opens the details through parseLastEquipment. Return
						// code 140016 under STATUS_OK sends the operator to
						// EquipmentSelectActivity with the profile and phone.
						if (code == OnRequestListener.STATUS_OK && !CommonUtils.isDataError(result)) {
							parseLastEquipment(result);
						} else if (OnRequestListener.STATUS_ERR == code
								&& result.optString("ACTION_RETURN_CODE")
										.equals("900002")) {
							showToast(getResources().getString(
									R.string.network_error));
						} else if (code == OnRequestListener.STATUS_OK
								&& result
										.optString("ACTION_RETURN_CODE")
										.equals("140016")) {
							showToast(getResources().getString(
									R.string.submit_equipemnt_set));
							Intent intent = new Intent(mContext,EquipmentSelectActivity.class);
							intent.putExtra("WAYBILL_INFO", waybillInfo);
							intent.putExtra("MOBILE", waybillInfo.getMobile());
							startActivity(intent);
						} else {
							// Any other result shows a busy message with the return code in
							// parentheses.
							showToast("系统繁忙，请稍后重试(" + result.optString("ACTION_RETURN_CODE") + ")");
						}
					}
				}

				@Override
				public void onStrRequested(int code, String result, int actionId) {
				}
			};
			Log.e(TAG, "data:" + data.toString());
			JSONObject root = JsonUtil.buildJSON("DEVICE_LAST_USE_QUERY", data, this,
					((AppConfig) getApplication()).getAppId(), AppConfig.ENCR);
			Log.e(TAG, "root:" + root.toString());
			loadControler = RequestManager.getInstance(this).post(AppData.appURL,
					root.toString(), RequestManager.LOAD_NO_CACHE, listener, 0);
		}

		private void parseLastEquipment(JSONObject result) {
			String deviceId = null, connectMode = null, blueMac = null;
			String data = result.optString("ACTION_INFO");
			if (data != null) {
				try {
					if (AppConfig.ENCR) {
						data = SafeUtil.DecodeDataToText(data);
					}
					JSONObject infoObject = new JSONObject(data);
					deviceId = infoObject.optString("DEVICE_TYPE_ID");
					connectMode = infoObject.optString("CONNECT_TYPE");
					// CONNECT_TYPE 1 also reads BLUETOOTH_MAC. If CONNECT_TYPE is empty, parseInt
					// throws; deviceId has already been read and blueMac stays null.
					if (1 == Integer.parseInt(connectMode))
						blueMac = infoObject.optString("BLUETOOTH_MAC");

				} catch (Exception e) {
					e.printStackTrace();
				}
				// This runs after the try, so even after a parse error an EquipmentInfo is built
				// from whatever values were read, with an empty string as the fourth argument.
				equipmentInfo = EquipmentUtils.getEuipmentInfo(mContext, deviceId, connectMode,"", blueMac);
				Log.d(TAG, "equipmentInfo: " + equipmentInfo);
				// An empty message is enough, because transHandler opens the details whatever the
				// message holds.
				Message msg = transHandler.obtainMessage();
				transHandler.sendMessage(msg);
			}
		}

		// 打开交易详情
		Handler transHandler = new Handler() {
			// Opens the detail screen for the tapped row, using the orderId and mPosition stored
			// by the row click and the equipmentInfo from parseLastEquipment.
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// NET_ID and IS_UNDO come from the login profile; POSITION is the row index that
				// an undo broadcast later removes from allWaybillList.
				Intent intent = new Intent(mContext, AllDetailsActivity.class);
				intent.putExtra("ORDER_ID", orderId);
				intent.putExtra("NET_ID", waybillInfo.getNetId());
				intent.putExtra("POSITION", mPosition);
				intent.putExtra("IS_UNDO", waybillInfo.isUndo());
				intent.putExtra("EQUIPMENT_INFO", equipmentInfo);
				startActivity(intent);
			}
		};
		
		/**
		 * The positive button opens the system settings screen and the other button only
		 * dismisses; neither one restarts the list load.
		 */
		BaseDialog.ButtonClickListener netWorkListener = new BaseDialog.ButtonClickListener() {
			public void onButtonClick(int button, View v) {
				if (button == BaseDialog.BUTTON_POSITIVE) {
					// Request code 0 is passed, but the result is not handled here.
					startActivityForResult(
							new Intent(Settings.ACTION_SETTINGS), 0);
				} else {
					dismissDialog();
				}
			}
		};
		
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

}
