/*
 * Lists bill records, one row per record showing its month as "YYYY/MM". onCreate splits the text
 * after the "type#" prefix into fixed-width records, which must be done before initData and
 * setListeners use details and length. Tapping a row opens ShuiDianDetailDetailActivity with type
 * + '#' + that record.
 */
package com.cylalix.qd.plugin_jlsb.home.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.R;
import com.cylalix.qd.plugin_jlsb.common.Log;

import java.util.ArrayList;
import java.util.List;

public class ShuiDianDetailListActivity extends Activity {
	private static String TAG =  ShuiDianDetailListActivity.class.getSimpleName();
	Context mContext;
	ListView recListView = null;
	View moreView;
	
	/** 界面组件 */
	private LinearLayout left_back_layout;
	ProgressDialog dialog = null;
	List<TradeRecord> records;
	MyTradeAdapter adapter = null;
	String detail = "";
	String type;
	String[] details;
	int length;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		mContext = this;
		setContentView(R.layout.shui_dian_detail_list);
		View layout = (View)findViewById(R.id.layout);
		layout.setBackgroundColor(0xFFFFFFFF);
		
		detail = getIntent().getStringExtra("detail");
		Log.e(TAG, "detail: "+detail);
		type = detail.substring(0, 2);
		Log.e(TAG, "type: "+type);
		String realDetail = detail.substring(3);
		Log.e(TAG, "realDetail: "+realDetail);
		
		// Records are 36 characters for type "03" and 77 otherwise. For example, 80 characters of
		// type "03" give length 2, and the trailing 8 characters are dropped.
		final int sub = type.equals("03")?36:77;
		Log.e(TAG, "realDetail.length(): "+realDetail.length());
		length = realDetail.length()/sub;
		Log.e(TAG, "length: "+length);
		details = new String[length]; 
		for(int i=0;i<length;i++){
			details[i] = realDetail.substring(i*sub, (i+1)*sub);
			Log.e(TAG, "details["+i+"]:"+details[i]);
		}
		
		initUI();
		initData();
		setListeners();
	}
	private void initUI(){
		setTitleBar();
		recListView = (ListView)findViewById(R.id.shui_dian_detail_list);
		Log.e(TAG, "recListView == null ? " + recListView);
	}
	
	/**标题栏布置*/
	private void setTitleBar(){
		TextView titleText = (TextView)findViewById(R.id.app_title_text);
		titleText.setText("明细记录");
		left_back_layout = (LinearLayout)findViewById(R.id.app_left_view);
		View right_ok_layout = findViewById(R.id.app_right_view);
		right_ok_layout.setVisibility(View.GONE);
		left_back_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void setListeners(){
		
		recListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(mContext,ShuiDianDetailDetailActivity.class);
				// position indexes details directly because initData builds exactly one record per
				// entry, in the same order.
				intent.putExtra("detail", type+'#'+details[position]);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * Only the six-digit month of each record goes into the TradeRecord; the full record stays in
	 * details for the tap handler.
	 */
	public void initData() {
		records = new ArrayList<TradeRecord>();
        for(int i=0;i<length;i++){
        	TradeRecord tr = new TradeRecord();
        	tr.setDate(details[i].substring(0, 6));
        	Log.e(TAG, "details["+i+"].substring(0, 6): "+details[i].substring(0, 6));
			records.add(tr);
        }
         
		adapter = new MyTradeAdapter(mContext, records);
		recListView.setAdapter(adapter);
	}
	
	
	/**
	 * Adapter over the records list. getItemId returns the position, and getView reuses
	 * convertView when it is given one.
	 */
	class MyTradeAdapter extends BaseAdapter{
		LayoutInflater factory = null;
		
		private Context context;
		private List<TradeRecord> recs;
		
		public MyTradeAdapter(Context _context, List<TradeRecord> _recs){
			this.context = _context;
			factory = LayoutInflater.from(context);
			this.recs = _recs;
		}
		
		public List<TradeRecord> getData(){
			return recs;
		}
		
		public void addItem(TradeRecord record){
			recs.add(record);
		}

		@Override
		public int getCount() {
			return recs.size();
		}

		@Override
		public TradeRecord getItem(int position) {
			return recs.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView==null){
				convertView = factory.inflate(R.layout.shui_dian_detail_list_item, null);
			}
			
			TextView title = (TextView)convertView.findViewById(R.id.right_title);
			String title_str = "";
			String date = getItem(position).date;
			// Splits the six-digit month. For example, "202301" is shown as "2023/01".
			title_str = date.substring(0,4)+"/"+date.substring(4);
			title.setText(title_str);
			
			return convertView;
		}
	}
}
