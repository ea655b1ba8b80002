/*
 * Builds the bottom navigation from four parallel arrays, one custom indicator view per tab, then
 * selects the first tab. Every tab is given the same launching intent data. Pressing back from any
 * tab exits the whole app instead of closing a single tab.
 */
package com.cylalix.qd.plugin_jlsb;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.cylalix.qd.plugin_jlsb.common.domain.WayBillInfo;
import com.cylalix.qd.plugin_jlsb.common.utils.AppUtils;
import com.cylalix.qd.plugin_jlsb.home.ToolsActivity;
import com.cylalix.qd.plugin_jlsb.home.TransRecordsActivity;
import com.cylalix.qd.plugin_jlsb.home.WaybillActivity;
import com.cylalix.qd.plugin_jlsb.home.qr.QrCodePayActivity;
import com.cylalix.qd.plugin_jlsb.home.user.MerChantManagementActivity;

/**
 * Bottom tab host; each tab runs its own activity and receives the same WAYBILL_INFO taken from
 * the launching intent, and its MOBILE (the records tab needs it).
 */
@SuppressWarnings("deprecation")
public class MyTabActivity extends TabActivity {
	private TabHost tabHost;
	/**
	 * The loop reads index i of titles, drawables, tabs and classNames, so each array needs at
	 * least TAB_LEN entries, kept in the same order.
	 */
	private static final int TAB_LEN = 5;//tab的个数
	private static final String[] titles = new String[] { "刷卡", "二维码", "流水", "商户", "工具" };
	private static final int[] drawables = new int[] {
			R.drawable.tab_swipecard_selector, R.drawable.tab_qr_code_selector,
			R.drawable.tab_flow_selector, R.drawable.tab_merchant_selector,
			R.drawable.tab_tool_selector };
	private static final String[] tabs = new String[] { "tab0", "tab1", "tab2", "tab3", "tabs4" };

	private static final Class[] classNames = new Class[] { WaybillActivity.class,
			QrCodePayActivity.class, TransRecordsActivity.class,
			MerChantManagementActivity.class, ToolsActivity.class };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);
		tabHost = getTabHost();
		
		for(int i = 0; i < TAB_LEN; i++){
			// The last argument is true only for i == 4, which hides the vertical divider on the
			// rightmost tab.
			setupTabItem(titles[i], drawables[i], tabs[i], classNames[i], (i == TAB_LEN - 1));
		}
		
		//底部内边距减少2像素
		tabHost.setPadding(tabHost.getPaddingLeft(), tabHost.getPaddingTop(), tabHost
				.getPaddingRight(), tabHost.getPaddingBottom() - 2);
		tabHost.setCurrentTab(0);
	}
	
	private void setupTabItem(String text, int drawable, String name, Class cls,
			boolean isLast) {
		Intent intent = new Intent(this, cls);
		// The launching intent must carry a WayBillInfo under WAYBILL_INFO; if it is absent, the
		// cast below yields null and getMobile throws while the tabs are being built.
		intent.putExtra("WAYBILL_INFO", getIntent().getSerializableExtra(
				"WAYBILL_INFO"));
		intent.putExtra("MOBILE", ((WayBillInfo) getIntent().getSerializableExtra(
				"WAYBILL_INFO")).getMobile());
		
		// setContent with an intent makes each tab host its own activity, started by the TabHost.
		TabHost.TabSpec tabSpec = tabHost.newTabSpec(name).setIndicator(getView(text, drawable, isLast))
				.setContent(intent);
		tabHost.addTab(tabSpec);
	}

	private View getView(String textname, int drawablesNum, boolean isLastIcon) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View tab = inflater.inflate(R.layout.app_tab_item, null);
		LinearLayout topLine = (LinearLayout) tab.findViewById(R.id.top_line);
		// Every indicator gets the same top-line selector, drawn above the icon and text.
		topLine.setBackgroundResource(R.drawable.tab_horizontal_line_selector);
		ImageView image_new = (ImageView) tab.findViewById(R.id.image_new);
		TextView tab_text = (TextView) tab.findViewById(R.id.tab_text);
		tab_text.setText(textname);
		ImageView tab_image = (ImageView) tab.findViewById(R.id.tab_image);
		tab_image.setBackgroundResource(drawablesNum);
		LinearLayout vertical_line = (LinearLayout) tab
				.findViewById(R.id.tab_vertical_line);
		
		//隐藏new图标
		image_new.setVisibility(View.GONE);
		
		vertical_line.setVisibility(isLastIcon ? View.GONE : View.VISIBLE);
		
		return tab;
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of back triggers the exit and returns true, so it is not passed on;
		// its key-up and all other keys go to the default dispatch.
		boolean flag = true;
		if (event.getAction() == KeyEvent.ACTION_DOWN
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			AppUtils.appExit(this);
		} else {
			flag = super.dispatchKeyEvent(event);
		}
		return flag;
	}
	
}
