package com.selvinix.hangyuantong;

/** 小尺寸：今天课数/下一节/截止提示 */
public class WidgetSmall extends WidgetProvider {
}
