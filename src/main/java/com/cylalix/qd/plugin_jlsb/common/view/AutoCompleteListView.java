/*
 * Paged list view. Each request sends the caller's JSON with the current page number and page size
 * added. A successful reply goes to the subclass's parseList: its rows are appended, and its
 * totalPage decides whether another page can load. The next page is triggered by tapping the
 * footer or by scrolling to rest at the last row. page, totalPage and isLoading are the shared
 * state that keeps one request in flight at a time. initListView must run before restart(),
 * because load writes into the stored JSON.
 */
package com.cylalix.qd.plugin_jlsb.common.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.cylalix.qd.net.LoadControler;
import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;
import com.cylalix.qd.plugin_jlsb.common.utils.JsonUtil;
import com.cylalix.qd.plugin_jlsb.http.OnRequestListener;
import com.cylalix.qd.plugin_jlsb.http.RequestManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分页加载的列表：restart() 请求第一页，滑到底部或点击底部“更多”时请求下一页并追加到列表。
 * 子类负责解析每页的返回（parseList）和生成每一行（getItemView）。
 */
public abstract class AutoCompleteListView<T> extends ListView implements
		AbsListView.OnScrollListener {

	private static final String TAG = "AutoCompleteListView";

	/** 每页条数 */
	protected int pageSize = 10;
	/** 当前页，从1开始 */
	private int page = 1;
	/** 总页数 */
	private int totalPage = 0;

	private String url;
	/**
	 * The caller's object itself; every load overwrites the page keys in it.
	 */
	private JSONObject data;
	private Activity activity;
	private String action;
	private String appId;
	private boolean secret;
	private String pageNumKey = "PAGENUM";
	private String pageSizeKey = "PAGESIZE";

	private List<T> dataList = new ArrayList<T>();
	private ItemAdapter adapter;
	private LayoutInflater inflater;
	private View moreView;
	private boolean hasMoreView = false;
	/**
	 * True from sending a request until its reply arrives, which stops loadNextPage from firing a
	 * second request.
	 */
	private boolean isLoading = false;
	private LoadControler loadControler;
	private OnRefreshListener refreshListener;

	public AutoCompleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflater = LayoutInflater.from(context);
		// 底部“更多”在设置适配器之前加入，没有下一页时再移除
		moreView = inflater.inflate(R.layout.view_more, null);
		moreView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadNextPage();
			}
		});
		addFooterView(moreView, null, false);
		hasMoreView = true;
		adapter = new ItemAdapter();
		setAdapter(adapter);
		// The footer is attached before setAdapter, as older ListView versions require, then
		// detached at once. hasMoreView records whether it is attached, so add and remove never
		// run twice.
		removeMoreView();
		setOnScrollListener(this);
	}

	/**
	 * 设置请求参数
	 * 
	 * @param url 请求地址
	 * @param data 请求数据（分页参数另外加入）
	 * @param activity 生成报文头用
	 * @param action ACTION_NAME
	 * @param appId APP_ID
	 * @param secret 是否加密
	 */
	public void initListView(String url, JSONObject data, Activity activity,
			String action, String appId, boolean secret) {
		this.url = url;
		this.data = data;
		this.activity = activity;
		this.action = action;
		this.appId = appId;
		this.secret = secret;
	}

	/**
	 * 设置页码和每页条数的参数名
	 */
	public void setPageParams(String pageNumKey, String pageSizeKey) {
		this.pageNumKey = pageNumKey;
		this.pageSizeKey = pageSizeKey;
	}

	public void setOnRefreshListener(OnRefreshListener li) {
		this.refreshListener = li;
	}

	/**
	 * 清空列表，重新加载第一页
	 */
	public void restart() {
		// Cancels any request still in flight before resetting the paging state to page 1.
		if (loadControler != null) {
			loadControler.cancel();
		}
		isLoading = false;
		page = 1;
		totalPage = 0;
		dataList.clear();
		adapter.notifyDataSetChanged();
		removeMoreView();
		load();
	}

	/**
	 * 根据总条数和每页条数计算总页数
	 */
	protected int getPage(int total, int pageSize) {
		// Ceiling division: 25 items at 10 per page give 34/10 = 3 pages, and 0 items give 0.
		return (total + pageSize - 1) / pageSize;
	}

	/**
	 * 解析一页的返回
	 */
	protected abstract ParseItem parseList(JSONObject json);

	/**
	 * 生成一行
	 */
	protected abstract View getItemView(int position, T item,
			LayoutInflater inflater, View convertView, ViewGroup parent);

	private void loadNextPage() {
		// Before the first reply totalPage is 0, so nothing loads until restart has fetched page
		// 1.
		if (isLoading || page >= totalPage) {
			return;
		}
		// Advanced before sending so that load puts the new number in the request.
		page++;
		load();
	}

	private void load() {
		try {
			data.put(pageNumKey, String.valueOf(page));
			data.put(pageSizeKey, String.valueOf(pageSize));
			JSONObject root = JsonUtil.buildJSON(action, data, activity, appId,
					secret);
			// Set only after the body was built, so a JSONException leaves no request pending and
			// the flag clear.
			isLoading = true;
			loadControler = RequestManager.getInstance(getContext()).post(url,
					root.toString(), RequestManager.LOAD_NO_CACHE, requestListener, 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private OnRequestListener requestListener = new OnRequestListener() {

		@Override
		public void onStart() {
			if (refreshListener != null) {
				refreshListener.onStart();
			}
		}

		@Override
		public void onRequested(int status, JSONObject info, int requestId) {
			isLoading = false;
			// The && short-circuits, so info is read only when the status is OK. The reply's
			// totalPage replaces the stored one on every successful page.
			if (status == OnRequestListener.STATUS_OK
					&& "000000".equals(info.optString("ACTION_RETURN_CODE"))) {
				ParseItem item = parseList(info);
				totalPage = item.totalPage;
				if (item.list != null) {
					dataList.addAll(item.list);
				}
				adapter.notifyDataSetChanged();
			} else {
				Log.e(TAG, "load page " + page + " failed: " + info);
				// 本页未取到，下次仍请求这一页
				if (page > 1) {
					page--;
				}
				if (status != OnRequestListener.STATUS_OK) {
					Toast.makeText(getContext(), R.string.network_error,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), R.string.app_data_get_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
			// The footer shows only while pages remain: on page 2 of 3 it is added, and on page 3
			// of 3 it is removed.
			if (page < totalPage) {
				addMoreView();
			} else {
				removeMoreView();
			}
			if (refreshListener != null) {
				refreshListener.onRefreshed(status);
			}
		}

		@Override
		public void onStrRequested(int status, String info, int requestId) {
		}
	};

	private void addMoreView() {
		if (!hasMoreView) {
			addFooterView(moreView, null, false);
			hasMoreView = true;
		}
	}

	private void removeMoreView() {
		if (hasMoreView) {
			removeFooterView(moreView);
			hasMoreView = false;
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// 停止滚动时已到最后一行，加载下一页
		if (scrollState == OnScrollListener.SCROLL_STATE_IDLE
				&& getLastVisiblePosition() >= getCount() - 1) {
			loadNextPage();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * Counts only dataList; the footer comes from the wrapper that ListView puts around this
	 * adapter.
	 */
	private class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public T getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getItemView(position, getItem(position), inflater,
					convertView, parent);
		}
	}

	/**
	 * 一页的解析结果
	 */
	public class ParseItem {
		/** 总条数 */
		public int totalCount;
		/** 总页数 */
		public int totalPage;
		/** 本页的数据 */
		public List<T> list;
	}

	/**
	 * Notified at the start of each page request and after every reply, success or failure.
	 */
	public interface OnRefreshListener {
		/** 开始请求 */
		void onStart();

		/** 请求结束，state 为请求状态（OnRequestListener.STATUS_OK / STATUS_ERR） */
		void onRefreshed(int state);
	}
}
