/*
 * Creates the app's two notification channels and posts or cancels notifications that reopen
 * MainActivity, optionally on a given page. show creates any missing channel and checks permission
 * first, then builds the notification on the channel that channelOf picks from the kind. allowed,
 * channelOff and needAsk let callers tell whether a notification would be shown or whether
 * permission still has to be asked for.
 */
package com.selvinix.hangyuantong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * 通知通道，以及系统通知的发送与清除。
 */
final class Notify {

    /** 上课提醒通道：高重要性，震动 */
    static final String CH_CLASS = "class";
    /** 作业/考试提醒通道 */
    static final String CH_DUE = "due";

    /** 固定通知 id，clear() 按类型取消 */
    static final int ID_CLASS = 1000;
    /**
     * clear cancels only ID_CLASS and ID_DUE, so notifications posted by show under other ids stay
     * until tapped or clearAll runs.
     */
    static final int ID_DUE = 2000;

    private Notify() {}

    /** 幂等建通道（API 26 以下跳过）。 */
    static void ensureChannels(Context c) {
        // Channels only exist from API 26.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = mgr(c);
        if (nm == null) return;
        // An existing channel is left as it is, including any importance the user has changed.
        if (nm.getNotificationChannel(CH_CLASS) == null) {
            NotificationChannel ch = new NotificationChannel(CH_CLASS, "上课提醒",
                    NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("快上课了");
            ch.enableVibration(true);
            nm.createNotificationChannel(ch);
        }
        if (nm.getNotificationChannel(CH_DUE) == null) {
            NotificationChannel ch = new NotificationChannel(CH_DUE, "作业和考试",
                    NotificationManager.IMPORTANCE_DEFAULT);
            ch.setDescription("作业快截止、考试快开始");
            nm.createNotificationChannel(ch);
        }
    }

    /** channel id 白名单：未知一律落 'due'。 */
    static String channelOf(String kind) { return CH_CLASS.equals(kind) ? CH_CLASS : CH_DUE; }

    /** 能否发通知：API 33+ 需通知权限，且通知总开关开着。 */
    static boolean allowed(Context c) {
        // The POST_NOTIFICATIONS runtime permission only exists from API 33, so earlier versions
        // go straight to the master switch check.
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) return false;
        return notificationsEnabled(c);
    }

    static boolean notificationsEnabled(Context c) {
        NotificationManager nm = mgr(c); if (nm == null) return false;
        // Below API 24 there is no master switch query, so notifications count as enabled.
        if (Build.VERSION.SDK_INT >= 24) return nm.areNotificationsEnabled();
        return true;
    }

    static boolean channelOff(Context c, String kind) {
        if (Build.VERSION.SDK_INT < 26) return false;
        NotificationManager nm = mgr(c); if (nm == null) return false;
        NotificationChannel ch = nm.getNotificationChannel(channelOf(kind));
        // IMPORTANCE_NONE means the user switched the channel off; a channel that does not exist
        // gives false.
        return ch != null && ch.getImportance() == NotificationManager.IMPORTANCE_NONE;
    }

    static boolean needAsk(Context c) {
        // Only API 33 and later need the runtime request.
        if (Build.VERSION.SDK_INT < 33) return false;
        return c.checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED;
    }

    /** 发一条通知；不允许发通知时返回 false。
     *  @param page 点开后要拉的首屏（同 hyt_page extra），null 或空=不指定 */
    static boolean show(Context c, String kind, int id, String title, String body, String page) {
        // Creating the channels here lets show work even if MainActivity has not created them yet.
        ensureChannels(c);
        if (!allowed(c)) return false;
        NotificationManager nm = mgr(c); if (nm == null) return false;
        Intent i = new Intent(c, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, so the page extra arrives
        // through onNewIntent.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (page != null && !page.isEmpty()) i.putExtra(MainActivity.EXTRA_PAGE, page);
        // Using id as the request code gives each notification id its own PendingIntent, and
        // UPDATE_CURRENT replaces the extras when the same id is posted again.
        PendingIntent pi = PendingIntent.getActivity(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(c, channelOf(kind)) : new Notification.Builder(c);
        // Before API 26 the priority stands in for channel importance: high for class, default for
        // everything else.
        if (Build.VERSION.SDK_INT < 26) b.setPriority(CH_CLASS.equals(kind)
                ? Notification.PRIORITY_HIGH : Notification.PRIORITY_DEFAULT);
        b.setSmallIcon(R.drawable.ic_notify).setColor(0xFF2F6BEE)
         .setContentTitle(orEmpty(title)).setContentText(orEmpty(body))
         .setAutoCancel(true).setShowWhen(true).setContentIntent(pi);
        // A body longer than 18 chars also gets the expandable big-text style, e.g. a 20-char body
        // can be expanded.
        if (body != null && body.length() > 18) b.setStyle(new Notification.BigTextStyle().bigText(orEmpty(body)));
        // If notify throws, the method returns false.
        try { nm.notify(id, b.build()); return true; } catch (Throwable e) { return false; }
    }

    /** 按类型清掉通知 */
    static void clear(Context c, String kind) {
        NotificationManager nm = mgr(c); if (nm == null) return;
        // Any kind other than class cancels ID_DUE, which matches the fallback used by channelOf.
        nm.cancel(CH_CLASS.equals(kind) ? ID_CLASS : ID_DUE);
    }

    /** 清掉本 App 的全部通知 */
    static void clearAll(Context c) {
        NotificationManager nm = mgr(c); if (nm == null) return;
        // cancelAll only affects notifications posted by this app.
        nm.cancelAll();
    }

    private static NotificationManager mgr(Context c) {
        try { return (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE); }
        catch (Throwable e) { return null; }
    }

    private static String orEmpty(String s) { return s == null ? "" : s; }
}
