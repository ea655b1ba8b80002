/*
 * Shows the amount for a waybill passed in the intent, lets the cardholder draw a signature and
 * uploads it. The drawing lives in the inner SignView's bitmap; the confirm button writes that
 * bitmap to a PNG in the cache directory and posts it with the order id through AsyncHttpClient.
 * isUndo, fixed in onCreate, decides the title, the extra request fields and the target URL. It
 * also decides what follows a "000000" answer: an undo closes the registered detail screens and
 * opens the undo result, while a plain signature just shows a toast and finishes.
 */
package com.cylalix.qd.plugin_jlsb.home.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.home.undo.UndoResultActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 持卡人电子签名：签名后上传签名图片。
 * 撤销交易（sweepType 3）的签名上传到撤销地址，服务器完成撤销后进入撤销结果界面。
 */
public class SignActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = "SignActivity";
	/**
	 * 签名图片文件名后缀
	 */
	public final static String SIGN_NAME_FLAG = "sign.png";

	private LinearLayout left_back_layout = null;
	private LinearLayout right_ok_layout = null;
	private View clearSignBtn = null;
	private ViewGroup sign_area;
	private SignView mView = null;
	private Context mContext;
	private WayBillInfo waybillInfo;
	/** 是否是撤销交易的签名 */
	private boolean isUndo = false;

	/**
	 * Set by any touch on the pad and cleared only by clearSign; the confirm button refuses to
	 * upload while it is false.
	 */
	private boolean hasSign = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.sign);

		// Requires the WAYBILL_INFO extra. isUndo is derived here, before initView, because the
		// title bar reads it.
		waybillInfo = (WayBillInfo) getIntent().getSerializableExtra("WAYBILL_INFO");
		isUndo = waybillInfo.getSweepType() == AppData.TYPE_GET_UNDO;
		Log.d(TAG, "waybillInfo: " + waybillInfo);

		initView();
	}

	private void initView() {
		initTitleBar();

		TextView amount = (TextView) findViewById(R.id.amount);
		amount.setText(waybillInfo.getAmount() + "元");

		// 扫码交易显示付款人手机号
		View mobileLayout = findViewById(R.id.sign_mobile_layout);
		// The row is shown only when modeType is "1" and a mobile number is present; otherwise it
		// is removed from the layout with GONE.
		if ("1".equals(waybillInfo.getModeType())
				&& !TextUtils.isEmpty(waybillInfo.getMobile())) {
			mobileLayout.setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.sign_mobile)).setText(waybillInfo
					.getMobile());
		} else {
			mobileLayout.setVisibility(View.GONE);
		}

		clearSignBtn = findViewById(R.id.clearsign_btn);
		clearSignBtn.setOnClickListener(this);

		// The pad is built in code and added to the sign_area container, so the layout only
		// reserves the space for it.
		mView = new SignView(this);
		sign_area = (ViewGroup) findViewById(R.id.sign_area);
		sign_area.addView(mView);
		mView.requestFocus();
	}

	private void initTitleBar() {
		left_back_layout = (LinearLayout) findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);

		LinearLayout right_ok_main_layout = (LinearLayout) findViewById(R.id.app_right_view);
		right_ok_main_layout.setVisibility(View.VISIBLE);
		right_ok_layout = (LinearLayout) findViewById(R.id.app_title_right_ok);
		right_ok_layout.setOnClickListener(this);

		TextView title_view = (TextView) findViewById(R.id.app_title_text);
		if (isUndo) {
			title_view.setText(getString(R.string.undo));
		} else {
			title_view.setText(getString(R.string.holder_sign_str));
		}
	}

	/**
	 * Clears by replacing the whole view, which discards both the cached bitmap and any unfinished
	 * path instead of erasing pixels.
	 */
	public void clearSign() {
		hasSign = false;
		sign_area.removeView(mView);
		mView = new SignView(this);
		sign_area.addView(mView);
		mView.requestFocus();
	}

	@Override
	public void onClick(View v) {
		if (v == clearSignBtn) {
			clearSign();
		} else if (v == left_back_layout) {
			finish();
		} else if (v == right_ok_layout) {
			if (!hasSign) {
				showToast(R.string.sign_plz);
			} else {
				// 提交签名
				saveFile(mView.getCachebBitmap());
			}
		}
	}

	private void saveFile(Bitmap bitmap) {
		// 保存签名图片：<缓存目录>/<订单号>sign.png
		String fileName = mContext.getCacheDir().toString() + File.separator
				+ waybillInfo.getOrderId() + SIGN_NAME_FLAG;
		// For order id "123" the file is <cache>/123sign.png; a later signature for the same order
		// overwrites it.
		File file = new File(fileName);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Runs whether or not the write succeeded; uploadFile checks that the file exists and
		// shows a toast instead of posting when it does not.
		uploadFile(fileName);
	}

	private void uploadFile(String mFilePath) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("ORDER_ID", waybillInfo.getOrderId());
		// Undo requests also identify the branch, the original operator and the terminal; plain
		// signatures send only the order id and the image.
		if (isUndo) {
			// 撤销：网点、原交易操作员、终端号
			params.put("NET_ID", waybillInfo.getNetId());
			params.put("OPERATER_ID", waybillInfo.getOperaterId());
			params.put("PSAMNO", waybillInfo.getPsamNo());
		}

		try {
			File file = new File(mFilePath);
			if (!file.exists()) {
				showToast(R.string.file_not_exists);
				return;
			}
			params.put("SIGN_IMAGE", file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				// The progress dialog opens when the request starts, and every outcome below
				// dismisses it first.
				showDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				dismissDialog();
				JSONObject jsonresult = null;
				try {
					// A body that is not JSON leaves jsonresult null, which is reported as a
					// network error, the same as a transport failure.
					String jsonReturn = new String(responseBody);
					jsonresult = new JSONObject(jsonReturn);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonresult != null) {
					String code = jsonresult.optString("ACTION_RETURN_CODE");
					Log.e(TAG, jsonresult.toString());
					// Only the exact code "000000" counts as success; any other code, including a
					// missing one (optString gives ""), is a failure.
					if ("000000".equals(code)) {
						uploadSuccess();
					} else {
						int failId = isUndo ? R.string.refund_failure
								: R.string.sign_commit_fail;
						String message = jsonresult.optString("ACTION_RETURN_TIPS");
						// Server tips are appended to the failure text unless they are empty or
						// the literal string "null"; for example, tips "timeout" show the fail
						// text followed by "timeout".
						if (TextUtils.isEmpty(message)
								|| message.contentEquals("null")) {
							showToast(getString(failId));
						} else {
							showToast(getString(failId) + message);
						}
					}
				} else {
					showToast(R.string.network_error);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				dismissDialog();
				showToast(getString(R.string.network_error));
			}
		};
		String url = isUndo ? AppData.appUndoUrl : AppData.appSignUrl;
		client.post(mContext, url, params, handler);
	}

	private void uploadSuccess() {
		// The global flag and SIGN_BROADCAST are sent before any screen closes, so listeners hear
		// of the upload on the undo path too.
		AppData.uploadOk = true;
		// 交易详情收到后重新查询
		sendBroadcast(new Intent(AppData.SIGN_BROADCAST));
		if (isUndo) {
			// 撤销完成，关闭撤销前登记的详情界面
			List<Activity> activityList = AppConfig.activityList;
			// Finishes every activity registered in AppConfig.activityList; the list itself is not
			// cleared here.
			if (activityList != null && activityList.size() > 0) {
				for (int i = 0; i < activityList.size(); i++) {
					activityList.get(i).finish();
				}
			}
			Intent intent = new Intent(mContext, UndoResultActivity.class);
			intent.putExtra("POSITION", waybillInfo.getUndoPosition());
			startActivity(intent);
		} else {
			showToast(R.string.sign_commit_success);
		}
		finish();
	}

	/**
	 * 签名板：手指轨迹画在白底位图上，确认时保存该位图
	 */
	private class SignView extends View {

		/**
		 * Holds every finished stroke; the current stroke lives only in mPath until the finger
		 * lifts.
		 */
		private Bitmap cachebBitmap = null;
		private Canvas cacheCanvas = null;
		private Paint mPaint = null;
		private float cur_x, cur_y;
		private Path mPath;

		public SignView(Context context) {
			super(context);
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(7f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(getResources().getColor(R.color.sign_color));
			mPath = new Path();
			// 先建一个小的白底位图，界面大小确定后在 onSizeChanged 中放大
			DisplayMetrics dm = getResources().getDisplayMetrics();
			// The bitmap starts at 1% of the screen plus one pixel, e.g. 11 x 20 on a 1080 x 1920
			// display; the +1 keeps each side at least 1, which createBitmap requires.
			cachebBitmap = Bitmap.createBitmap((int) (0.01 * dm.widthPixels) + 1,
					(int) (0.01 * dm.heightPixels) + 1, Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cachebBitmap);
			cacheCanvas.drawColor(Color.WHITE);
		}

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = cachebBitmap.getWidth();
			int curH = cachebBitmap.getHeight();
			// The bitmap only ever grows: a smaller new size keeps the old bitmap, so earlier
			// strokes are never cropped.
			if (curW >= w && curH >= h) {
				return;
			}
			// Each side grows separately: an old 11 x 20 with a new 1000 x 600 view gives 1000 x
			// 600, while an old 1000 x 800 with a 900 x 900 view gives 1000 x 900.
			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
					Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas(newBitmap);
			newCanvas.drawColor(Color.WHITE);
			// Old strokes are copied to the top-left of the new white bitmap before the swap, so
			// nothing already drawn is lost.
			newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
			cachebBitmap = newBitmap;
			cacheCanvas = newCanvas;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			// The live stroke is drawn over the cached bitmap on every frame until ACTION_UP
			// commits it.
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			hasSign = true;
			float x = event.getX();
			float y = event.getY();
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cur_x = x;
				cur_y = y;
				mPath.moveTo(cur_x, cur_y);
				break;
			case MotionEvent.ACTION_MOVE:
				// Each quadratic segment uses the previous touch point as its control point, which
				// smooths the line between touch samples.
				mPath.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				break;
			case MotionEvent.ACTION_UP:
				// Commits the stroke into the bitmap that getCachebBitmap returns, then empties
				// the path so it is not drawn twice.
				cacheCanvas.drawPath(mPath, mPaint);
				mPath.reset();
				break;
			}
			invalidate();
			// Returning true keeps MOVE and UP events coming to this view after DOWN.
			return true;
		}
	}
}
