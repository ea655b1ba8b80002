package com.cylalix.qd.plugin_jlsb.common;

/**
 * 工具栏编辑界面的表格适配器（ToolsGrid 仅持有该类型的字段）
 */
public class GridAdapter {

}
