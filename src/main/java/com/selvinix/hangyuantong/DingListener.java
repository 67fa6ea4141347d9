/*
 * Notification listener that records notifications from the packages Ding recognises. It picks a
 * title and a body from each notification's extras through ordered fallbacks and stores them with
 * Ding.add. Notifications from other packages go to ParcelCapture when it accepts the package.
 */
package com.selvinix.hangyuantong;

import android.app.Notification;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

/**
 * 捕获钉钉 / 万校的通知并记入 Ding。
 * 需用户在「设置 → 通知使用权」手动授予本 App。
 */
public class DingListener extends NotificationListenerService {

    private static final String EXTRA_CONV  = "android.conversationTitle";
    private static final String EXTRA_TITLE_BIG = "android.title.big";

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null) return;
        try {
            String pkg = sbn.getPackageName();
            String src = Ding.srcOf(pkg);
            // A null source means the package is not one Ding recognises.
            if (src == null) {
                // 非钉钉系：交给 ParcelCapture 判断是否要捕获
                if (ParcelCapture.isParcelSource(pkg)) ParcelCapture.capture(getApplicationContext(), sbn);
                return;
            }
            // 常驻通知不收
            if (sbn.isOngoing()) return;

            Notification n = sbn.getNotification();
            if (n == null) return;
            Bundle ex = n.extras;
            if (ex == null) return;

            // Title fallbacks in order: conversation title, big title, standard title; the first
            // non-empty one wins.
            String title = toText(ex.getCharSequence(EXTRA_CONV));   // 群会话名
            if (title.isEmpty()) title = toText(ex.getCharSequence(EXTRA_TITLE_BIG));
            if (title.isEmpty()) title = toText(ex.getCharSequence(Notification.EXTRA_TITLE));

            // Body fallbacks in order: big text, text, ticker text, sub text.
            String text = toText(ex.getCharSequence(Notification.EXTRA_BIG_TEXT)); // 通知正文
            if (text.isEmpty()) text = toText(ex.getCharSequence(Notification.EXTRA_TEXT));
            if (text.isEmpty()) text = toText(n.tickerText);
            if (text.isEmpty()) text = toText(ex.getCharSequence(Notification.EXTRA_SUB_TEXT));
            if (title.isEmpty() && text.isEmpty()) return; // 空通知不要
            // The notification key lets Ding.add replace an earlier entry when the same
            // notification is updated and posted again.
            Ding.add(getApplicationContext(), sbn.getKey(), src, title, text, sbn.getPostTime());
        } catch (Throwable ignored) {}
    }

    @Override
    public void onListenerDisconnected() {
        // The call to super is wrapped so that an exception from it does not escape the callback.
        try { super.onListenerDisconnected(); } catch (Throwable ignored) {}
    }

    private static String toText(CharSequence cs) {
        // Trimming makes whitespace-only values count as empty for the fallback checks.
        return cs == null ? "" : cs.toString().trim();
    }
}
