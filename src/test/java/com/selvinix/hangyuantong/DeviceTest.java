package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** Jobs 9, 10 and 11: the NFC bridge, widgets, reminders. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void nfcRefusesBadWritesAndEndsWithTheReason() {
        MainActivity a = Host.start();
        WaterNfc n = Host.bridge(a, "AndroidNfc");
        assertEquals("nofc", n.state());   // this host has no NFC adapter
        assertEquals("deny", n.write("https://evil/"));
        assertEquals("deny", n.write("hyt://water/" + "x".repeat(200)));
        assertEquals("nofc", n.write(" hyt://water/D7 "));
        assertEquals("nofc", n.listen(10));
        assertEquals("ok", n.stop("user"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("window.__hytNfcEnd&&window.__hytNfcEnd(\"user\")",
                shadowOf(Host.web(a)).getLastEvaluatedJavascript());
    }

    private static View draw(Class<? extends android.appwidget.AppWidgetProvider> provider) {
        Application app = RuntimeEnvironment.getApplication();
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider,
                provider == WidgetSmall.class ? R.layout.hyt_widget_small
                        : provider == WidgetStrip.class ? R.layout.hyt_widget_strip : R.layout.hyt_widget);
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void widgetsDrawTodaysDataFromThePageAndOpenTheSchedule() throws Exception {
        MainActivity a = Host.start();
        Reminder r = Host.bridge(a, "AndroidRemind");
        View full = draw(WidgetProvider.class), small = draw(WidgetSmall.class), strip = draw(WidgetStrip.class);
        assertEquals("打开航院通同步课表", text(full, R.id.hwEmpty));
        assertEquals("—", text(small, R.id.hwBig));
        assertEquals("打开航院通同步课表", text(strip, R.id.hwTitle));

        assertEquals("小组件数据格式不对", r.widget("{oops"));
        assertEquals("", r.widget("{\"d\":\"周二\",\"n\":2,\"tn\":5,\"td\":7,"
                + "\"it\":[{\"t\":\"08:00~09:45\",\"c\":\"数据结构与算法分析课程设计实验\",\"r\":\"1204\"},{\"t\":\"10:00\",\"c\":\"高数\",\"r\":\"2301\"}],"
                + "\"ds\":[{\"k\":\"exam\",\"c\":\"微机原理\",\"h\":\"还剩2天\"},{\"k\":\"x\",\"c\":\"\",\"h\":\"\"}]}"));
        assertEquals(2, r.widgetCount());
        full = draw(WidgetLarge.class);
        assertEquals("周二 · 2 节", text(full, R.id.hwTitle));
        assertEquals("数据结构与算法分析课程设", text(full, R.id.hwC1));   // clipped to 12
        assertEquals(View.VISIBLE, full.findViewById(R.id.hwRow2).getVisibility());
        assertEquals(View.GONE, full.findViewById(R.id.hwRow3).getVisibility());
        assertEquals("微机原理 还剩2天", text(full, R.id.hwDue));
        assertEquals(View.GONE, full.findViewById(R.id.hwDue2).getVisibility());   // the empty one was dropped
        assertEquals("已完成", text(full, R.id.hwTaskN));   // td was capped at tn
        small = draw(WidgetSmall.class);
        assertEquals("2 节", text(small, R.id.hwBig));
        assertEquals("08:00 数据结构与算法分析课程设\n微机原理 还剩2天", text(small, R.id.hwNext));
        assertEquals("周二 2 节 · 08:00 数据结构与算法分析课程设 · 微机原理 还剩2天", text(draw(WidgetStrip.class), R.id.hwTitle));

        full.findViewById(R.id.hwRoot).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("schedule", open.getStringExtra(MainActivity.EXTRA_PAGE));

        assertEquals("", r.widget("{\"d\":\"周三\",\"n\":0}"));
        assertEquals("今天没课", text(draw(WidgetProvider.class), R.id.hwEmpty));
        r.widgetWipe();
        assertEquals(0, r.widgetCount());
    }

    @Test
    public void remindersFireAsNotificationsEvenWhenTheAppIsClosed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Host.start();
        Reminder r = Host.bridge(a, "AndroidRemind");
        assertFalse(r.show("class", "t", "b", "schedule"));   // no permission yet
        assertTrue(new JSONObject(r.state()).getBoolean("needAsk"));
        r.ask();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        long soon = System.currentTimeMillis() + 600_000L;
        assertEquals("1", r.schedule("[{\"kind\":\"class\",\"at\":" + soon + ",\"title\":\"快上课了\",\"body\":\"数据结构 1204\",\"page\":\"schedule\"},"
                + "{\"kind\":\"due\",\"at\":1,\"title\":\"过时\"}]"));
        assertTrue(r.schedule("not json").startsWith("没能排上"));
        assertEquals("1", r.schedule("[{\"kind\":\"class\",\"at\":" + soon + ",\"title\":\"快上课了\",\"body\":\"数据结构 1204\",\"page\":\"schedule\"}]"));
        ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, am.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = am.getNextScheduledAlarm();
        assertEquals(soon, alarm.getTriggerAtMs());
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        new Reminder.Fire().onReceive(app, fired);   // the app need not be running

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Notify.ID_CLASS);
        assertNotNull(n);
        assertEquals("class", n.getChannelId());
        assertEquals("快上课了", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("schedule", shadowOf(n.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_PAGE));
        assertTrue(r.show("homework", "作业", "明天交", ""));
        assertEquals("due", shadowOf(nm).getNotification(Notify.ID_DUE).getChannelId());
        r.clear("class");
        assertNull(shadowOf(nm).getNotification(Notify.ID_CLASS));
        r.clearAll();
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
        assertEquals(0, am.getScheduledAlarms().size());
    }
}
