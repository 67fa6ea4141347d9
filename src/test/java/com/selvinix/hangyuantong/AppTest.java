package com.selvinix.hangyuantong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 13, 14 and 16: storage, calendar and sharing, permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startSweepsOldFilesAndStorageInfoCountsThem() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        File oldApk = new File(ApkProvider.dir(app), "a.apk"), newApk = new File(ApkProvider.dir(app), "b.apk");
        File oldIcs = new File(ShareProvider.dir(app), "c.ics");
        Files.write(oldApk.toPath(), new byte[10]);
        Files.write(newApk.toPath(), new byte[100]);
        Files.write(oldIcs.toPath(), new byte[7]);
        oldApk.setLastModified(System.currentTimeMillis() - 4L * 24 * 3600_000);
        oldIcs.setLastModified(System.currentTimeMillis() - 2L * 24 * 3600_000);
        NativeBridge b = Host.bridge(Host.start(), "Android");
        assertFalse(oldApk.exists());
        assertFalse(oldIcs.exists());
        assertTrue(newApk.exists());
        JSONObject s = new JSONObject(b.storageInfo());
        assertEquals(100, s.getLong("apk"));
        assertEquals(0, s.getLong("share"));
        assertTrue(s.getLong("total") >= 100);
        b.clearWebCache();   // only the cache; the call must not throw off the UI thread
    }

    @Test
    public void calendarEntryAndIcsSharing() throws Exception {
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        assertEquals("fail: 没有开始时间", b.addCalendar("课", "", "", 0, 0, false));
        assertEquals("", b.addCalendar("数据结构", "第1-2节", "1204", 1000L, 0, true));
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, it.getAction());
        assertEquals(CalendarContract.Events.CONTENT_URI, it.getData());
        assertEquals(1000L + 2 * 3600_000L, it.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
        assertTrue(it.getBooleanExtra(CalendarContract.EXTRA_EVENT_ALL_DAY, false));

        assertEquals("fail: 文件名不合适", b.shareFile("../x", "BEGIN:VCALENDAR", "text/calendar"));
        assertEquals("fail: 没有内容", b.shareFile("课表", "", "text/calendar"));
        assertEquals("", b.shareFile("课表", "BEGIN:VCALENDAR", "text/calendar"));
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("text/calendar", send.getType());
        ShareProvider p = Robolectric.setupContentProvider(ShareProvider.class, ShareProvider.AUTHORITY);
        assertEquals("text/calendar", p.getType(u));
        try (InputStream in = new android.os.ParcelFileDescriptor.AutoCloseInputStream(p.openFile(u, "r"))) {
            assertEquals("BEGIN:VCALENDAR", new String(in.readAllBytes(), "UTF-8"));
        }
        try (android.database.Cursor c = p.query(u, null, null, null, null)) {
            c.moveToFirst();
            assertEquals("课表.ics", c.getString(0));
        }
        try {
            p.openFile(Uri.parse("content://" + ShareProvider.AUTHORITY + "/x.apk"), "r");
            throw new AssertionError("served a file that is not an .ics");
        } catch (java.io.FileNotFoundException expected) { }
    }

    @Test
    public void permissionStateAndSettingsPages() throws Exception {
        MainActivity a = Host.start();
        NativeBridge b = Host.bridge(a, "Android");
        JSONObject s = new JSONObject(b.permState());
        assertTrue(s.getBoolean("alarmKnown"));
        assertFalse(s.getBoolean("battery"));
        assertFalse(s.getBoolean("job"));
        assertEquals("", b.permOpen("alarm"));
        Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, it.getAction());
        assertEquals("package:" + a.getPackageName(), it.getDataString());
        assertEquals("", b.permOpen("notify"));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals("找到航院通，选「不优化」", b.permOpen("auto"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertEquals("没有这一项", b.permOpen("x"));
    }
}
