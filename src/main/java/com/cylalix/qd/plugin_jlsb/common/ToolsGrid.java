/*
 * Keeps the context and the ViewPager passed in, along with fields for the grid pages and the
 * first-entry flag. The constructor only stores its two arguments and builds no grids.
 */
package com.cylalix.qd.plugin_jlsb.common;

import android.content.Context;
import android.support.v4.view.ViewPager;

import java.util.ArrayList;

/**
 * 处理工具栏按钮编辑界面的
 *
 */
public class ToolsGrid {
    private Context mContext;
    // 是否是第一次进入编辑界面
    private boolean isFirstAdd = true;
    private ViewPager viewPager;
    private CustomGridView mGridView;
    private CustomGridView mGridView00;
    private ArrayList<CustomGridView> gridViews = new ArrayList<CustomGridView>();

    private GridAdapter adapter;


    public ToolsGrid(Context context, ViewPager viewPager) {
        mContext = context;
        this.viewPager = viewPager;

    }

}
