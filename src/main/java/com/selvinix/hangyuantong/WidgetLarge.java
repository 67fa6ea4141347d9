package com.selvinix.hangyuantong;

/**
 * 大号桌面组件：沿用 {@link WidgetProvider} 的全部逻辑。
 */
public class WidgetLarge extends WidgetProvider {}
