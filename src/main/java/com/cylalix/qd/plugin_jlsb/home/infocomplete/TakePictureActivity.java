/*
 * Lets the user photograph the front of an ID card and a photo of the holder with the card, shows
 * scaled previews of both, and uploads the two files with the merchant id. takePicture picks the
 * target file and opens the system camera; onActivityResult starts CompressTask, which compresses
 * the file off the main thread and posts it to compressHandler. compressHandler updates the
 * preview and the hasFrontTaken/hasMugShotTaken flags, and those flags decide when the confirm
 * button appears. In reshot mode, initView also downloads the previously uploaded photos that are
 * still missing. A successful upload moves on to CheckResultActivity and closes this screen.
 */
package com.cylalix.qd.plugin_jlsb.home.infocomplete;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.cylalix.qd.plugin_jlsb.common.utils.CompressUtil;
import com.cylalix.qd.plugin_jlsb.common.utils.SafeUtil;

import java.io.File;
import java.io.FileNotFoundException;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class TakePictureActivity extends BaseActivity implements View.OnClickListener{
	
	/**
	 * Holds this activity itself. Used wherever a Context is needed inside anonymous handlers.
	 */
	private Context mContext;
	/**
	 * Values of the "flag" intent extra. A missing or empty extra is treated as FLAG_NORMAL.
	 */
	public static final String FLAG_NORMAL = "normal";
	public static final String FLAG_RESHOT = "reshot";

	private static final String TAG = "TakePictureActivity";
	
	//编辑界面返回按钮
	private LinearLayout left_back_layout = null;
	
	/**
	 * Read from the "WAYBILL_INFO" extra in onCreate. It supplies the merchant id for file names
	 * and the upload, plus the URLs of the last uploaded photos.
	 */
	private WayBillInfo waybillInfo ;
	
	private String imageFrontPath = "";//身份证正面照文件路径
	private String imageMugshotPath = "";//手持身份证照文件路径
	
	/**
	 * Together with hasMugShotTaken, controls whether the confirm button is shown. It is set only
	 * after a captured file decodes successfully in compressHandler.
	 */
	private boolean hasFrontTaken = false;//证件正面照是否已拍摄
	private boolean hasMugShotTaken = false;//持证人照片是否已拍摄
	
	/**
	 * Also used as the startActivityForResult request codes, so onActivityResult can tell which
	 * photo came back.
	 */
	private static final int PICTURE_FRONT = 0;//证件正面照
	private static final int PICTURE_MUGSHOT = 1;//持证人照片
	
	private ImageView id_card_front_img = null;//证件正面照
	private ImageView id_card_mugshot_img = null;//持证人照片
	
	private LinearLayout front_photo_lin = null;//拍摄证件正面照按钮
	private LinearLayout mug_shot_lin = null;//拍摄持证照按钮
	
	private ImageView front_shot_state_img = null;//证件正面照拍摄成功标志图标
	private ImageView mug_shot_state_img = null;//持证人照片拍摄成功标志图标
	
	private Button photo_confirm_btn = null;
	
	/**
	 * Normal or reshot mode, resolved once in initView.
	 */
	private String flag = "";//重拍标志
	
	private View reshot_front_line = null;
	private TextView reshot_front_text = null;
	private TextView front_shot_state_text = null;//正面照片拍摄成功标志
	
	private View reshot_mugshot_line = null;
	private TextView reshot_mugshot_text = null;
	
	private TextView mug_shot_state_text = null;//拍摄持证照成功标记
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		
		setContentView(R.layout.takepicture);
		// The saved flags and paths are restored before initView runs, so a recreated screen
		// redraws the tiles and the confirm button in their saved state.
		waybillInfo = (WayBillInfo)getIntent().getSerializableExtra("WAYBILL_INFO");
		if(savedInstanceState != null){
			fileName = savedInstanceState.getString("fileName");
			imageFrontPath = savedInstanceState.getString("imageFrontPath");
			imageMugshotPath = savedInstanceState.getString("imageMugshotPath");
			hasFrontTaken = savedInstanceState.getBoolean("hasFrontTaken");
			hasMugShotTaken = savedInstanceState.getBoolean("hasMugShotTaken");
		}
		
		initView();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera runs in another activity while this one may be destroyed. Saving fileName
		// lets onActivityResult still find the file the camera wrote.
		outState.putString("fileName", fileName);
		outState.putString("imageFrontPath", imageFrontPath);
		outState.putString("imageMugshotPath", imageMugshotPath);
		outState.putBoolean("hasFrontTaken", hasFrontTaken);
		outState.putBoolean("hasMugShotTaken", hasMugShotTaken);
	}
	
	private void initView(){
		initTitleBar();
		
		photo_confirm_btn = (Button) findViewById(R.id.photo_confirm_btn);
		
		reshot_front_line = findViewById(R.id.reshot_front_line);
		reshot_front_text = (TextView) findViewById(R.id.reshot_front_text);
		
		reshot_mugshot_line = findViewById(R.id.reshot_mugshot_line);
		reshot_mugshot_text = (TextView) findViewById(R.id.reshot_mugshot_text);
		
		id_card_front_img = (ImageView) findViewById(R.id.id_card_front_img);
		id_card_mugshot_img = (ImageView) findViewById(R.id.id_card_mugshot_img);
		
		front_shot_state_img = (ImageView) findViewById(R.id.front_shot_state_img);
		front_photo_lin = (LinearLayout) findViewById(R.id.front_photo_lin);
		
		mug_shot_state_img = (ImageView) findViewById(R.id.mug_shot_state_img);
		mug_shot_lin = (LinearLayout) findViewById(R.id.mug_shot_lin);
		
		front_shot_state_text = (TextView) findViewById(R.id.front_shot_state_text);
		mug_shot_state_text = (TextView) findViewById(R.id.mug_shot_state_text);
		
		flag = getIntent().getStringExtra("flag");
		// An empty or missing extra becomes normal mode; any other unknown value matches neither
		// branch below.
		flag = TextUtils.isEmpty(flag) ? FLAG_NORMAL : flag;
		
		// Normal mode hides both reshoot markers. Reshot mode explicitly shows only the
		// holder-photo markers and leaves the front markers at their layout default.
		if(flag.contentEquals(FLAG_NORMAL)){
			reshot_front_line.setVisibility(View.GONE);
			reshot_front_text.setVisibility(View.GONE);
			reshot_mugshot_line.setVisibility(View.GONE);
			reshot_mugshot_text.setVisibility(View.GONE);
		}else if(flag.contentEquals(FLAG_RESHOT)){
			reshot_mugshot_line.setVisibility(View.VISIBLE);
			reshot_mugshot_text.setVisibility(View.VISIBLE);
		}
		
		/**
		 * 如果持证人和证件照片已拍摄则显示确定按钮
		 */
		if(hasFrontTaken && hasMugShotTaken){
			photo_confirm_btn.setVisibility(View.VISIBLE);
			photo_confirm_btn.setClickable(true);
			photo_confirm_btn.setOnClickListener(this);
		}else{
			photo_confirm_btn.setVisibility(View.INVISIBLE);
			photo_confirm_btn.setClickable(false);
		}
		
		/**
		 * 重拍状态 进入此界面时加载上一次上传的图片
		 * 非重拍状态取默认显示状态
		 */
		if(hasFrontTaken){
			// A photo already taken keeps its tile non-clickable, and no listener is attached in
			// this branch.
			front_photo_lin.setClickable(false);
			front_shot_state_img.setImageResource(R.drawable.shot_complete_tip_icon);
			front_shot_state_text.setText(getString(R.string.must_complete));
			front_shot_state_text.setTextColor(getResources().getColor(R.color.g999999));
		}else{
			if(flag.contentEquals(FLAG_RESHOT)){
				front_shot_state_img.setImageResource(R.drawable.reshot_tip_icon);
				front_shot_state_text.setText(getString(R.string.not_pass));
				front_shot_state_text.setTextColor(getResources().getColor(R.color.g59b200));
				// A failure while starting the download is only printed, so the screen still opens
				// with the tile in its not-passed state.
				try {
					loadLastUpLoadFront();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				front_shot_state_img.setImageResource(R.drawable.un_shot_tip_icon);
				front_shot_state_text.setText(getString(R.string.must_complete));
				front_shot_state_text.setTextColor(getResources().getColor(R.color.g999999));
			}
			
			front_photo_lin.setOnClickListener(this);
			front_photo_lin.setClickable(true);
		}
		
		if(hasMugShotTaken){
			mug_shot_lin.setClickable(false);
			mug_shot_state_img.setImageResource(R.drawable.shot_complete_tip_icon);
			mug_shot_state_text.setText(getString(R.string.must_complete));
			mug_shot_state_text.setTextColor(getResources().getColor(R.color.g999999));
		}else{
			if(flag.contentEquals(FLAG_RESHOT)){
				mug_shot_state_img.setImageResource(R.drawable.reshot_tip_icon);
				mug_shot_state_text.setText(getString(R.string.not_pass));
				mug_shot_state_text.setTextColor(getResources().getColor(R.color.g59b200));
				
				try {
					loadLastUpLoadMugShot();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				mug_shot_state_text.setText(getString(R.string.must_complete));
				mug_shot_state_text.setTextColor(getResources().getColor(R.color.g999999));
				mug_shot_state_img.setImageResource(R.drawable.un_shot_tip_icon);
			}
			
			mug_shot_lin.setOnClickListener(this);
			mug_shot_lin.setClickable(true);
		}
	}
	
	
	/**
	 * 加载上一次上传的持证人照片
	 */
	private void loadLastUpLoadMugShot(){
		// Skips the download when the URL is empty or the literal text "null".
		String url = waybillInfo.getPicMugShot();
		if(!TextUtils.isEmpty(url) && !url.contentEquals("null")){
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

				@Override
				public void onStart() {
					super.onStart();
					// The progress dialog is opened when the request starts and dismissed on both
					// success and failure.
					showDialog();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] binaryData) {
					dismissDialog();
					// A null body, or a body that does not decode to an image, falls back to the
					// default image.
					if(binaryData != null){
						BitmapFactory.Options opts = new BitmapFactory.Options();  
						// A sample size of 1 decodes the image at full resolution before it is
						// scaled for display.
						opts.inSampleSize=1;  
						Bitmap bitmap = null;
						bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, opts);
						if(bitmap == null){
							id_card_mugshot_img.setImageResource(R.drawable.mugshot_default);
							return;
						}
						// The target size is read from the front-photo view. This is the same size
						// used for every preview drawn on this screen.
						int w = id_card_front_img.getWidth(); 
					    int h = id_card_front_img.getHeight(); 
						Bitmap newBitmap = tochange(bitmap, w, h);
						id_card_mugshot_img.setImageBitmap(newBitmap);
					}else{
						id_card_mugshot_img.setImageResource(R.drawable.mugshot_default);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
					dismissDialog();
					id_card_mugshot_img.setImageResource(R.drawable.mugshot_default);
				}
				
			};
			asyncHttpClient.get(url, responseHandler);
		}
	}
	
	/**
	 * 加载上一次上传的证件正面照
	 */
	private void loadLastUpLoadFront(){
		// Mirrors loadLastUpLoadMugShot, but for the front photo and its default image.
		String url = waybillInfo.getPicFront();
		if(!TextUtils.isEmpty(url) && !url.contentEquals("null")){
			AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
			AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

				@Override
				public void onStart() {
					super.onStart();
					showDialog();
				}
				
				@Override
				public void onSuccess(int statusCode, Header[] headers,
						byte[] binaryData) {
					dismissDialog();
					if(binaryData != null){
						BitmapFactory.Options opts = new BitmapFactory.Options();  
						opts.inSampleSize=1;  
						Bitmap bitmap = null;
						bitmap = BitmapFactory.decodeByteArray(binaryData, 0, binaryData.length, opts);
						if(bitmap == null){
							id_card_front_img.setImageResource(R.drawable.front_photo_default);
							return;
						}
						int w = id_card_front_img.getWidth(); 
					    int h = id_card_front_img.getHeight(); 
						Bitmap newBitmap = tochange(bitmap, w, h);
						id_card_front_img.setImageBitmap(newBitmap);
					}else{
						id_card_front_img.setImageResource(R.drawable.front_photo_default);
					}
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
					dismissDialog();
					id_card_front_img.setImageResource(R.drawable.front_photo_default);
				}
				
			};
			asyncHttpClient.get(url, responseHandler);
		}
	}
	
	private void initTitleBar(){
		left_back_layout = (LinearLayout)findViewById(R.id.app_left_view);
		left_back_layout.setOnClickListener(this);
		TextView activity_title = (TextView)findViewById(R.id.app_title_text);
		activity_title.setText(getString(R.string.photo_take_str));
		
		findViewById(R.id.app_right_view).setVisibility(View.INVISIBLE);
	}
	
	private String fileName;//图片路径
	
	
	/**
	 * 
	 * @param photoType 照片类型 正面照或者持证人照片
	 */
	public void takePicture(int photoType){
		// Without external storage, the function shows a toast and does not start the camera.
		if(!AppUtils.hasSDCard(mContext))
			showToast(R.string.no_sd_card);
		else{
			String userId = waybillInfo.getMerchantId();
			if(photoType == PICTURE_FRONT){
				// Each merchant has one fixed file per photo type, so retaking a photo overwrites
				// the previous file. For example, merchant id "M1" writes "<cache>/M1_front.jpg"
				// here and "<cache>/M1_back.jpg" for the holder photo.
				fileName = AppUtils.getCacheDirectory(mContext).toString() + File.separator + userId + "_front.jpg";
				imageFrontPath = fileName;
			}else{
				fileName = AppUtils.getCacheDirectory(mContext).toString() + File.separator + userId + "_back.jpg";
				imageMugshotPath = fileName;
			}
			// 相机拍照写入该文件，请求码为照片类型
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes the full image straight to this file instead of returning it in
			// the result intent. That is why onActivityResult relies on fileName rather than on
			// data.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(fileName)));
			startActivityForResult(intent, photoType);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results with other request codes are passed only to the superclass.
		if(requestCode == PICTURE_FRONT || requestCode == PICTURE_MUGSHOT){
			Log.e("fileName", "" + requestCode + "---" + fileName);
			
			if(resultCode == RESULT_OK){
				showDialog(getString(R.string.photo_compressing));
				CompressTask task = new CompressTask();
				// The request code is passed as text together with the path, and compressHandler
				// turns it back into an int. Because the path travels with the task, a later
				// change to fileName does not affect this task.
				task.execute("" + requestCode, fileName);
			}else{
				showToast(R.string.shot_fail_str);
			}
		}
	}
	
	/**
	 * 提交请求
	 */
	private void photosCommitRequest(){
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// The holder photo is sent under the PIC_BACK key.
		params.put("MERCHANT_ID", waybillInfo.getMerchantId());
		try {
			params.put("PIC_FRONT", new File(imageFrontPath));
			params.put("PIC_BACK", new File(imageMugshotPath));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		AsyncHttpResponseHandler responseHandler = new AsyncHttpResponseHandler(){

			@Override
			public void onStart() {
				super.onStart();
				showDialog();
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] binaryData) {
				dismissDialog();
				JSONObject jsonResult = null;
				try {
					jsonResult = new JSONObject(new String(binaryData));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if(jsonResult != null){
					String result = jsonResult.optString("ACTION_RETURN_CODE");
					// Only the return code "000000" counts as success. Any other code shows the
					// server's ACTION_RETURN_TIPS after the failure text.
					if("000000".equals(result)){
						showToast(R.string.commit_success_checking_str);
						parseCommitResult(jsonResult);
					}else{
						showToast(getString(R.string.commit_fail_str) + jsonResult.optString("ACTION_RETURN_TIPS"));
					}
				}else{
					showToast(R.string.network_error);
				}
				
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] body, Throwable error) {
				dismissDialog();
				showToast(R.string.network_error);
			}
			
		};
		
		asyncHttpClient.post(mContext, AppData.CERTIF_UP_SING_URL, params, responseHandler);
	}

	/**
	 * 解析上传结果
	 * @param jsonResult
	 */
	private void parseCommitResult(JSONObject jsonResult){
		// Sets the shared progress step before leaving this screen.
		AppConfig.infoCompleteStep = 94;
		Intent intent = new Intent(mContext, CheckResultActivity.class);
		
		// optString returns an empty string when ACTION_INFO is absent. Parsing that fails inside
		// the try block, and navigation still happens.
		String info = jsonResult.optString("ACTION_INFO");
		if(info != null){
			try{
				if(AppConfig.ENCR){
					// When AppConfig.ENCR is set, the payload is decoded before it is parsed as
					// JSON.
					info = SafeUtil.DecodeDataToText(info);
				}
				Log.d(TAG, "data: " + info.toString());
				JSONObject data = new JSONObject(info);
				String authTime = data.optString("AUTH_TIME");
				// AUTH_TIME is copied only when it is neither empty nor the literal "null".
				// Otherwise the waybill keeps its previous value.
				if(!TextUtils.isEmpty(authTime) && !authTime.contentEquals("null"))
					waybillInfo.setAuthTime(authTime);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// The updated waybill is handed to the result screen, and finish removes this screen from
		// the back stack.
		intent.putExtra("WAYBILL_INFO", waybillInfo);
		startActivity(intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v == left_back_layout)
			finish();
		else if(v == front_photo_lin )
			takePicture(PICTURE_FRONT);
		else if(v == mug_shot_lin )
			takePicture(PICTURE_MUGSHOT);
		else if(v == photo_confirm_btn){
			// Both flags are checked again before uploading, and the first missing photo is named
			// in the toast.
			if(!hasFrontTaken){
				showToast(R.string.shot_front_fisrt);
			}else if(!hasMugShotTaken){
				showToast(R.string.shot_mugshot_fisrt);
			}else{
				photosCommitRequest();
			}
		}
	}
	
	/**
	 * Created on the main thread, so handleMessage runs there and can touch views after
	 * CompressTask finishes in the background.
	 */
	Handler compressHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			
			// msg.obj is the String array from CompressTask: index 0 holds the request code, index
			// 1 the file path.
			if(msg.what == 0){
				String rqCode = ((String[])msg.obj)[0];
				int requestCode = Integer.parseInt(rqCode);
				String fileName = ((String[])msg.obj)[1];
				
				BitmapFactory.Options opts = new BitmapFactory.Options();  
				opts.inSampleSize=1;  
				Bitmap bitmap = null;
				bitmap = BitmapFactory.decodeFile(fileName, opts);
				// An unreadable file ends the flow with a failure toast and leaves both flags
				// unchanged.
				if(bitmap == null){
					dismissDialog();
					showToast(R.string.shot_fail_str);
					return;
				}
				
				int w = id_card_front_img.getWidth(); 
			    int h = id_card_front_img.getHeight(); 
			    
				Bitmap newBitmap = tochange(bitmap, w, h);
				
				if(requestCode == PICTURE_FRONT){
					hasFrontTaken = true;
					id_card_front_img.setImageBitmap(newBitmap);
					front_shot_state_img.setImageResource(R.drawable.shot_complete_tip_icon);
					front_shot_state_text.setText(R.string.shot_success);
				}else{
					hasMugShotTaken = true;
					id_card_mugshot_img.setImageBitmap(newBitmap);
					mug_shot_state_img.setImageResource(R.drawable.shot_complete_tip_icon);
					mug_shot_state_text.setText(R.string.shot_success);
				}
				
				// The button appears only once both photos have been decoded in this or an earlier
				// run. Until then it stays invisible and cannot be clicked.
				if(hasFrontTaken && hasMugShotTaken){
					photo_confirm_btn.setVisibility(View.VISIBLE);
					photo_confirm_btn.setClickable(true);
					photo_confirm_btn.setOnClickListener(TakePictureActivity.this);
				}else{
					photo_confirm_btn.setVisibility(View.INVISIBLE);
					photo_confirm_btn.setClickable(false);
				}
				
				dismissDialog();
			}
		};
	};
	
	/**
	 * Runs the compression off the main thread, then reuses its own argument array as the message
	 * payload for compressHandler.
	 */
	private class CompressTask extends AsyncTask<String, Void, Void>{
	
		@Override
		protected Void doInBackground(String... params) {
			// The file is compressed in place at its path, and compressHandler later decodes that
			// same path.
			CompressUtil.compressImage(params[1]);
			Message msgMessage = compressHandler.obtainMessage();
			msgMessage.what = 0;
			msgMessage.obj = params;
			msgMessage.sendToTarget();
			
			return null;
		}
	}

	/**
	 * Scales the width and the height separately, so the aspect ratio is not kept. For example, a
	 * 2000×1500 image scaled to 400×300 uses 0.2 on both axes, but scaled to 400×400 it uses 0.2
	 * and about 0.267, so it is stretched vertically.
	 */
	private Bitmap tochange(Bitmap bigimage, int newWidth, int newHeight) {
		int width = bigimage.getWidth(); 
		int height = bigimage.getHeight(); 
		// 创建操作图片是用的matrix对象 
		Matrix matrix = new Matrix(); 

		// 计算缩放事例 
		float scaleWidth = ((float) newWidth) / width; 
		float scaleHeight = ((float) newHeight) / height; 

		// 缩放图片动作 
		matrix.postScale(scaleWidth, scaleHeight); 

		// Filtering is enabled to smooth the downscaled result. The source bitmap is left as it
		// is.
		Bitmap bitmap = Bitmap.createBitmap(bigimage, 0, 0, width, height, matrix, true); 

		return bitmap; 
	} 

}
