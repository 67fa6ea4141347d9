/*
 * Filters posted notifications, flattens their text fields into one string and hands it to
 * ParcelParse. A parsed hit is stored through ParcelStore.add, while text that only reads like a
 * pickup notice goes to ParcelStore.addPending. isParcelSource is a cheap package pre-check that
 * capture itself does not call. Every failure inside capture is logged and swallowed, so the
 * caller never sees an exception.
 */
package com.selvinix.hangyuantong;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * 取件通知捕获:从收到的通知里识别"取件码短信/推送"。
 * <p>
 * 只看这类来源:系统短信应用、微信、以及各快递 App。任何异常被吞掉。
 */
final class ParcelCapture {

    private static final String TAG = "ParcelCapture";
    private static final String SELF = "com.selvinix.hangyuantong";

    /** 值得解析的来源包名关键字(小写子串匹配)。 */
    private static final String[] SRC_HINTS = {
            "mms", "messaging", "sms",   // 系统短信
            "tencent.mm",                 // 微信
            "cainiao", "pinduoduo", "jingdong", "taobao", "aweme",
            "com.sf", "fengchao"          // 主流快递
    };

    private ParcelCapture() {}

    /** 来源是否可能含取件码(快速过滤)。 */
    static boolean isParcelSource(String pkg) {
        // Null and empty package names are rejected along with the app's own package.
        if (pkg == null || pkg.isEmpty() || SELF.equals(pkg)) return false; // 绝不吞自己
        // Hints are lowercase substrings, so the package name is lowercased before matching; for
        // example com.sf.activity matches the com.sf hint.
        String p = pkg.toLowerCase();
        for (String h : SRC_HINTS) if (p.contains(h)) return true;
        return false;
    }

    /**
     * 捕获入口。永不抛异常。
     */
    static void capture(Context ctx, StatusBarNotification sbn) {
        if (sbn == null) return;
        try {
            Notification n = sbn.getNotification();
            if (n == null) return;
            // 跳过进行中的常驻通知和分组摘要通知
            if ((n.flags & Notification.FLAG_ONGOING_EVENT) != 0) return;
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;

            String text = flatten(n);
            // Nothing to parse when every text field was missing or blank.
            if (text.isEmpty()) return;
            ParcelParse.Hit hit = ParcelParse.parse(text);
            if (hit != null) {
                // The info log is written only when add reports true.
                if (ParcelStore.add(ctx, hit, sbn.getPackageName(), text)) {
                    Log.i(TAG, "收到取件码 " + hit.brand + " " + hit.code);
                }
            } else if (ParcelParse.isParcelNotice(text)) {
                // 说取件但抠不出码:按待核对记下,避免漏件。
                ParcelStore.addPending(ctx, null, text);
            }
        } catch (Throwable t) {
            // Throwable is caught, so errors from the parser and the store are logged here rather
            // than reaching the caller.
            Log.w(TAG, "解析失败", t);
        }
    }

    /** 把通知各文本字段拼平(去重)。 */
    private static String flatten(Notification n) {
        // Fields are appended in a fixed order: title, sub text, text, big text, then each inbox
        // line.
        Bundle b = n.extras;
        if (b == null) return "";
        StringBuilder sb = new StringBuilder();
        append(sb, b.getCharSequence(Notification.EXTRA_TITLE));
        append(sb, b.getCharSequence(Notification.EXTRA_SUB_TEXT));
        append(sb, b.getCharSequence(Notification.EXTRA_TEXT));
        append(sb, b.getCharSequence(Notification.EXTRA_BIG_TEXT));
        CharSequence[] lines = b.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        if (lines != null) for (CharSequence l : lines) append(sb, l);
        return sb.toString().trim();
    }

    private static void append(StringBuilder sb, CharSequence c) {
        if (c == null) return;
        String s = c.toString().trim();
        // A piece already contained in the buffer is dropped. For example, text 'A B' followed by
        // big text 'A' keeps only 'A B', but text 'A' followed by big text 'A B' gives 'A A B'.
        if (s.isEmpty() || sb.indexOf(s) >= 0) return;
        if (sb.length() > 0) sb.append(' ');
        sb.append(s);
    }
}
