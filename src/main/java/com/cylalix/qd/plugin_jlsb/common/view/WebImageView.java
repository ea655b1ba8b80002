/*
 * ImageView that fetches an image by URL through the shared Universal Image Loader instance, which
 * downloads off the UI thread and sets the image here when done.
 */
package com.cylalix.qd.plugin_jlsb.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示网络图片（电子签名）的ImageView：图片在后台线程下载，完成后显示
 */
public class WebImageView extends ImageView {

	private DisplayImageOptions options;

	public WebImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Built once per view; keeps loaded images in both memory and disk caches.
		options = new DisplayImageOptions.Builder().cacheInMemory()
				.cacheOnDisc().build();
	}

	/**
	 * 异步加载并显示url对应的图片
	 */
	public void setURLAsync(String url) {
		ImageLoader.getInstance().displayImage(url, this, options);
	}
}
