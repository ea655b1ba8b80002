/*
 * Collects a handwritten signature for the waybill passed in the launching intent, saves it as a
 * PNG in the app cache directory, and posts it to the server. A nested PaintView records finger
 * strokes into an off-screen bitmap. When the confirm view is tapped, the activity reads that
 * bitmap and writes it to a file named from the merchant id. It then uploads that file together
 * with the merchant id. The hasSign flag, shared between the view's touch handler and the
 * activity, gates submission, and a success code moves on to IdentityInfoActivity with the same
 * waybill.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.cylalix.qd.plugin_jlsb.common.AppData;
import com.cylalix.qd.plugin_jlsb.AppConfig;
import com.cylalix.qd.plugin_jlsb.BaseActivity;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleSignActivity extends BaseActivity implements
		View.OnClickListener {

	private static final String TAG = "SimpleSignActivity";
	/**
	 * 手写签名图片文件名后缀
	 */
	public final static String DIGITAL_NAME_FLAG = "digital.png";

	private LinearLayout right_ok_layout = null;
	private LinearLayout left_back_layout = null;
	private Button clearSignBtn = null;
	private PaintView mView = null;
	private RelativeLayout sign_area;
	/**
	 * Read once in initSignArea before any PaintView is built, because PaintView.init sizes its
	 * starting bitmap from these values.
	 */
	private int height, width; // 屏幕高度和宽度
	private Context mContext;
	private WayBillInfo waybillInfo;
	
	/**
	 * Set by any touch on the PaintView and reset only by clearSign; the confirm view refuses to
	 * submit while it is false.
	 */
	private boolean hasSign = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.simplesign);
		
		Intent intent = getIntent();
		// The merchant id used for both the file name and the upload comes from this waybill, so
		// the launching intent has to carry it under this key.
		waybillInfo = (WayBillInfo) intent.getSerializableExtra("WAYBILL_INFO");
		
		initView();
	}

	private void initView() {
		
		clearSignBtn = (Button) findViewById(R.id.clearsign_btn);
		clearSignBtn.setOnClickListener(this);
		initTitleBar();
		initSignArea();
	}

	private void initSignArea() {

		// These are the full display size in pixels, not the sign area's size; PaintView grows its
		// bitmap to the real view size in onSizeChanged.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		height = dm.heightPixels;
		width = dm.widthPixels;

		mView = new PaintView(this);
		sign_area = (RelativeLayout) findViewById(R.id.sign_area);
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
		title_view.setText(getString(R.string.info_complete_str));
	}

	/**
	 * Rather than erasing strokes, this swaps in a brand-new PaintView, which drops the old
	 * bitmap, canvas and path together. The new view starts with a small bitmap that onSizeChanged
	 * enlarges once it is laid out.
	 */
	public void clearSign() {

		hasSign = false;
		sign_area.removeView(mView);
		mView = new PaintView(this);
		sign_area.addView(mView);
		mView.requestFocus();
	}

	public void deinit(Bitmap mBitmap) {
	}
	
	@Override
	public void onClick(View v) {
		if (v == clearSignBtn) {
			clearSign();

		} else if (v == left_back_layout) {
			finish();
		}
		else if (v == right_ok_layout) {

			// Only the touch flag is checked, not what the bitmap contains.
			if(!hasSign)
			{
				showToast(R.string.sign_plz);
			}else
			{
				// 提交签名
				Bitmap b = mView.getCachebBitmap();
				// The cached bitmap holds only strokes completed by a finger-up; anything still in
				// mPath is not part of it.
				saveFile(b);
			}
		}
	}

	private void saveFile(Bitmap bitmap) {

		if (!AppUtils.hasSDCard(mContext)) {
			showToast(R.string.no_sd_card);
		} else {
			// 保存手写签名图片
			String merchantId = waybillInfo.getMerchantId();
			// Built as cache directory, separator, merchant id, then the suffix. FileOutputStream
			// truncates an existing file of the same name, so each save replaces the last one.
			String fileName = AppUtils.getCacheDirectory(mContext).toString()
					+ File.separator + merchantId + DIGITAL_NAME_FLAG;
			FileOutputStream fos = null;
			File file = new File(fileName);
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}

			// PNG is lossless, so the quality value of 100 does not change the output.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Uploads from the path just written; uploadFile checks that the file exists before
			// anything is sent.
			uploadFile(fileName);
		}
	}

	private void uploadFile(String mFilePath) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		params.put("MERCHANT_ID", waybillInfo.getMerchantId());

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

		// onStart shows the progress dialog, and both onSuccess and onFailure dismiss it, so every
		// outcome closes it.
		AsyncHttpResponseHandler handler = new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				showDialog();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				dismissDialog();
				JSONObject jsonresult = null;
				try {
					// Decoded with the platform default charset. A body that is not valid JSON
					// leaves jsonresult null and falls through to the network-error toast.
					String jsonReturn = new String(responseBody);
					jsonresult = new JSONObject(jsonReturn);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (jsonresult != null) {
					String code = jsonresult.optString("ACTION_RETURN_CODE");
					Log.e(TAG, jsonresult.toString());
					// Only the exact code "000000" counts as success. Any other value, including a
					// missing key (optString gives an empty string), takes the failure branch.
					if ("000000".equals(code)) {
						// Drops the bitmap reference and replaces the view before leaving, so a
						// later signature starts blank.
						mView.removeBitmap();
						clearSign();

						showToast(R.string.sign_commit_success);
						
						// Records the step in shared static state, then hands the same waybill to
						// IdentityInfoActivity and closes this screen.
						AppConfig.infoCompleteStep = 91;
						Intent intent = new Intent(mContext, IdentityInfoActivity.class);
						intent.putExtra("WAYBILL_INFO", waybillInfo);
						startActivity(intent);
						finish();

					} else {
						String message = jsonresult
								.optString("ACTION_RETURN_TIPS");
						// optString returns the text "null" when the server sends a JSON null, so
						// that case is treated like an empty tip and only the generic failure text
						// is shown.
						if (TextUtils.isEmpty(message)
								|| message.contentEquals("null")) {
							showToast(getString(R.string.sign_commit_fail));
						} else {
							StringBuilder builder = new StringBuilder();
							// For example, a tip of "X" is shown as the failure text followed
							// directly by "X", with no separator.
							builder.append(
									getString(R.string.sign_commit_fail))
									.append(message);
							showToast(builder.toString());
						}
					}
				} else
					showToast(R.string.network_error);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				dismissDialog();
				showToast(getString(R.string.network_error));
			}
		};
		client.post(mContext, AppData.CERTIF_UP_SING_URL, params, handler);
	}

	/**
	 * Draws the stroke in progress from mPath on top of a cached bitmap. Each finished stroke is
	 * burned into that bitmap through cacheCanvas, and the bitmap is what gets saved.
	 */
	private class PaintView extends View {

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		private Bitmap cachebBitmap = null;
		private Canvas cacheCanvas = null;
		private Paint mPaint = null;
		private float cur_x, cur_y;
		private Path mPath;

		public PaintView(Context context) {
			super(context);
			init();
		}

		public void removeBitmap() {
			cachebBitmap = null;
		}

		private void init() {

			mPaint = new Paint();
			mPaint.setAntiAlias(true);
			mPaint.setStrokeWidth(7f);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(getResources().getColor(R.color.sign_color));

			mPath = new Path();
			// The starting size is 1% of the screen, so 1080×1920 gives 10×19; onSizeChanged
			// enlarges it to the laid-out view size.
			cachebBitmap = Bitmap.createBitmap((int) (0.01 * width),
					(int) (0.01 * height), Bitmap.Config.ARGB_8888);
			cacheCanvas = new Canvas(cachebBitmap);
			cacheCanvas.drawColor(Color.WHITE);
		}

		/**
		 * Paints the whole cached bitmap white, then restores the stroke colour so later strokes
		 * draw normally.
		 */
		public void clear() {
			if (cacheCanvas != null) {

				mPaint.setColor(Color.WHITE);
				cacheCanvas.drawPaint(mPaint);
				mPaint.setColor(getResources()
						.getColor(R.color.sign_color));
				cacheCanvas.drawColor(Color.WHITE);
				invalidate();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Cached strokes are drawn first and the unfinished path on top, so the current stroke
			// stays visible while the finger moves.
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			canvas.drawPath(mPath, mPaint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
			int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
			// The bitmap only grows. If it is already at least w×h nothing happens, so shrinking
			// the view never crops existing strokes.
			if (curW >= w && curH >= h) {
				return;
			}

			// For example, a 10×19 bitmap in a 1000×800 view becomes 1000×800. A later 900×1200
			// size then gives 1000×1200, keeping the larger edge on each side.
			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH,
					Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (cachebBitmap != null) {
				// Old content is copied at the top-left, so existing strokes keep their positions.
				newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			cachebBitmap = newBitmap;
			cacheCanvas = newCanvas;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			
			// Any touch event counts as signing, even a tap with no movement.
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
				// Uses the previous point as the control point and the new point as the end, which
				// smooths the line between touch samples.
				mPath.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				break;
			case MotionEvent.ACTION_UP:
				// Commits the finished stroke to the bitmap, then empties the path for the next
				// stroke.
				cacheCanvas.drawPath(mPath, mPaint);
				mPath.reset();
				break;
			}
			invalidate();
			// Returning true keeps MOVE and UP events for this gesture coming to this view.
			return true;
		}
	}
}
