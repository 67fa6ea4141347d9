package com.selvinix.hangyuantong;

/** 窄条：一行串到底 */
public class WidgetStrip extends WidgetProvider {
}
