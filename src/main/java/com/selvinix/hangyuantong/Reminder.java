package com.selvinix.hangyuantong;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 提醒：上课（class）和作业/考试截止（due）。到点由 AlarmManager 拉起 Fire，经 Notify 发通知，
 * App 关着也照发。另把页面的今日课表交给桌面小组件（WidgetProvider.save）。
 */
public class Reminder {

    private static final String PREFS = "hyt_remind";
    private static final int MAX = 64;
    private final Activity act;

    public Reminder(Activity a) { this.act = a; }

    /**
     * 用新列表替换已排的提醒：[{"kind":"class"|"due","at":毫秒,"title":…,"body":…,"page":…}]。
     * 已过时的跳过。返回排上的条数（字符串），出错返回提示。
     */
    @JavascriptInterface
    public String schedule(String json) {
        try {
            JSONArray in = new JSONArray(json == null ? "[]" : json);
            cancelAll(act);
            long now = System.currentTimeMillis();
            int n = 0;
            for (int i = 0; i < in.length() && n < MAX; i++) {
                JSONObject o = in.optJSONObject(i);
                if (o == null || o.optLong("at") <= now) continue;
                set(act, n++, o);
            }
            prefs(act).edit().putInt("n", n).apply();
            return String.valueOf(n);
        } catch (Throwable t) {
            return "没能排上（" + t.getMessage() + "）";
        }
    }

    /** 马上发一条；不允许发通知时返回 false。 */
    @JavascriptInterface
    public boolean show(String kind, String title, String body, String page) {
        return Notify.show(act, kind, idOf(kind), title, body, page);
    }

    @JavascriptInterface public void clear(String kind) { Notify.clear(act, kind); }

    /** 清掉所有通知和已排的提醒。 */
    @JavascriptInterface public void clearAll() { cancelAll(act); Notify.clearAll(act); }

    /** 通知能不能发：{"allowed","needAsk","classOff","dueOff","exact"}。 */
    @JavascriptInterface
    public String state() {
        try {
            JSONObject o = new JSONObject();
            o.put("allowed", Notify.allowed(act));
            o.put("needAsk", Notify.needAsk(act));
            o.put("classOff", Notify.channelOff(act, Notify.CH_CLASS));
            o.put("dueOff", Notify.channelOff(act, Notify.CH_DUE));
            o.put("exact", exact(act));
            o.put("n", prefs(act).getInt("n", 0));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** 向用户要通知权限（API 33+）。 */
    @JavascriptInterface
    public void ask() {
        if (Notify.needAsk(act))
            act.runOnUiThread(() -> act.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 63));
    }

    /** 今日课表交给桌面小组件；返回 "" 成功，否则是提示。 */
    @JavascriptInterface public String widget(String json) { return WidgetProvider.save(act, json); }
    @JavascriptInterface public void widgetWipe() { WidgetProvider.wipe(act); }
    @JavascriptInterface public int widgetCount() { return WidgetProvider.count(act); }

    static int idOf(String kind) { return Notify.CH_CLASS.equals(kind) ? Notify.ID_CLASS : Notify.ID_DUE; }

    private static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    private static boolean exact(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        return am != null && (Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms());
    }

    private static PendingIntent pi(Context c, int slot, JSONObject o) {
        Intent i = new Intent(c, Fire.class);
        if (o != null) {
            i.putExtra("kind", Notify.channelOf(o.optString("kind")));
            i.putExtra("title", o.optString("title"));
            i.putExtra("body", o.optString("body"));
            i.putExtra("page", o.optString("page"));
        }
        return PendingIntent.getBroadcast(c, slot, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void set(Context c, int slot, JSONObject o) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long at = o.optLong("at");
        // 有精确闹钟权限就准点，没有就退到系统可挪动的闹钟
        if (exact(c)) am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c, slot, o));
        else am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi(c, slot, o));
    }

    private static void cancelAll(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        int n = prefs(c).getInt("n", 0);
        for (int i = 0; i < n; i++) am.cancel(pi(c, i, null));
        prefs(c).edit().putInt("n", 0).apply();
    }

    /** 到点：发通知。 */
    public static class Fire extends BroadcastReceiver {
        @Override public void onReceive(Context c, Intent i) {
            String kind = i.getStringExtra("kind");
            Notify.show(c, kind, idOf(kind), i.getStringExtra("title"), i.getStringExtra("body"),
                    i.getStringExtra("page"));
        }
    }
}
