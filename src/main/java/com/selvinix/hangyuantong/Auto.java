/*
 * Keeps settings and run state for two background tasks, called cx and wt, in one private
 * preferences file, and runs them as JobScheduler jobs handled by AutoJob. apply() saves changed
 * switches and calls schedule(), which clears all four job ids and queues one-shot jobs with a
 * jittered delay; cx also gets a quick run about a minute later. The wt task is limited by per-day
 * counters kept by wtDue, wtTried, wtMarkRun and wtMarkDone, all keyed by a year*1000 +
 * day-of-year number. state() gathers everything as JSON, and tell() posts a low-priority
 * notification that opens MainActivity.
 */
package com.selvinix.hangyuantong;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

final class Auto {
    private Auto() {}

    static final String PREFS = "hyt_auto";
    static final String CH = "auto";

    /**
     * JOB_CX and JOB_WT are the regular persisted jobs; the _NOW ids are short-delay runs that are
     * not persisted.
     */
    static final int JOB_CX = 7101;
    static final int JOB_WT = 7102;
    static final int JOB_CX_NOW = 7103;
    static final int JOB_WT_NOW = 7104;

    /**
     * Base minutes for wt and the ± jitter, in milliseconds, that nextDelay applies around each
     * base interval.
     */
    static final int WT_BASE_MIN = 30;
    static final long CX_JITTER_MS = 20 * 60 * 1000L;
    static final long WT_JITTER_MS = 10 * 60 * 1000L;

    /**
     * WT_MAX_TRIES and WT_MAX_RUNS are per-day caps checked in wtDue; the retry and quiet bases
     * feed wtRetryDelay and wtQuietDelay.
     */
    static final int WT_RETRY_MIN = 20;
    static final int WT_QUIET_MIN = 120;
    static final int WT_MAX_TRIES = 12;
    static final int WT_MAX_RUNS = 16;

    static final int HIST_MAX = 60;
    static final int ID_NEW = 3002;

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static boolean cxOn(Context c) { return prefs(c).getBoolean("cxOn", false); }
    static int cxMin(Context c) {
        // Only 60 or 240 are kept; any other stored value, such as 90, reads as 120.
        int m = prefs(c).getInt("cxMin", 120);
        return (m == 60 || m == 240) ? m : 120;
    }
    static boolean wtOn(Context c) { return prefs(c).getBoolean("wtOn", false); }
    static long cxLast(Context c) { return prefs(c).getLong("cxLast", 0); }
    static String cxWord(Context c) { return prefs(c).getString("cxWord", ""); }
    static long wtLast(Context c) { return prefs(c).getLong("wtLast", 0); }
    static String wtWord(Context c) { return prefs(c).getString("wtWord", ""); }
    static long cxNext(Context c) { return prefs(c).getLong("cxNext", 0); }
    static long wtNext(Context c) { return prefs(c).getLong("wtNext", 0); }

    // Newest entry first, keeping at most HIST_MAX entries.
    static synchronized void histAdd(Context c, org.json.JSONObject entry) {
        if (entry == null) return;
        try {
            org.json.JSONArray old;
            // Corrupt stored history is replaced by an empty list instead of failing the add.
            try { old = new org.json.JSONArray(prefs(c).getString("hist", "[]")); }
            catch (Throwable t) { old = new org.json.JSONArray(); }
            org.json.JSONArray next = new org.json.JSONArray();
            next.put(entry);
            // With 60 old entries, the new one goes first and only the first 59 old ones are
            // copied, dropping the oldest.
            for (int i = 0; i < old.length() && next.length() < HIST_MAX; i++)
                next.put(old.opt(i));
            prefs(c).edit().putString("hist", next.toString()).apply();
        } catch (Throwable ignore) {}
    }

    static org.json.JSONArray hist(Context c) {
        try { return new org.json.JSONArray(prefs(c).getString("hist", "[]")); }
        catch (Throwable t) { return new org.json.JSONArray(); }
    }

    /**
     * wtLast, cxNext and wtNext are epoch seconds; if anything throws, only {"avail":true} is
     * returned.
     */
    static String state(Context c) {
        try {
            org.json.JSONObject o = new org.json.JSONObject();
            o.put("avail", true);
            o.put("cxOn", cxOn(c));
            o.put("cxMin", cxMin(c));
            o.put("wtOn", wtOn(c));
            o.put("wtDoneToday", wtDoneToday(c));
            o.put("cxLast", cxLast(c));
            o.put("cxTry", prefs(c).getLong("cxTry", 0));
            o.put("cxWord", cxWord(c));
            o.put("wtLast", wtLast(c));
            o.put("wtWord", wtWord(c));
            o.put("cxNext", cxNext(c));
            o.put("wtNext", wtNext(c));
            o.put("jobs", pending(c));
            o.put("notify", Notify.allowed(c));
            o.put("hist", hist(c));
            return o.toString();
        } catch (Throwable e) {
            return "{\"avail\":true}";
        }
    }

    static String pending(Context c) {
        try {
            // Below API 24 this returns an empty string, the same as when no job is pending.
            if (Build.VERSION.SDK_INT < 24) return "";
            JobScheduler js = jobScheduler(c);
            if (js == null) return "";
            java.util.List<JobInfo> all = js.getAllPendingJobs();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; all != null && i < all.size(); i++) {
                int id = all.get(i).getId();
                // Jobs with other ids are skipped, so a result looks like "7101,7104".
                if (id != JOB_CX && id != JOB_WT && id != JOB_CX_NOW && id != JOB_WT_NOW)
                    continue;
                if (sb.length() > 0) sb.append(',');
                sb.append(id);
            }
            return sb.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    static String apply(Context c, String json) {
        try {
            // A null input is treated as an empty object, which changes nothing and returns "".
            org.json.JSONObject in = new org.json.JSONObject(json == null ? "{}" : json);
            SharedPreferences.Editor e = prefs(c).edit();
            boolean reschedule = false;
            // Only values that differ from the stored ones are written, so resending the same
            // settings does not reset the timers.
            if (in.has("cxOn") && in.optBoolean("cxOn") != cxOn(c)) {
                e.putBoolean("cxOn", in.optBoolean("cxOn"));
                reschedule = true;
            }
            if (in.has("cxMin")) {
                int m = in.optInt("cxMin", 120);
                // The same 60/120/240 rule as cxMin, applied before comparing.
                int safe = (m == 60 || m == 240) ? m : 120;
                if (safe != cxMin(c)) {
                    e.putInt("cxMin", safe);
                    reschedule = true;
                }
            }
            if (in.has("wtOn") && in.optBoolean("wtOn") != wtOn(c)) {
                e.putBoolean("wtOn", in.optBoolean("wtOn"));
                reschedule = true;
            }
            e.apply();
            if (reschedule) schedule(c);
            // An empty string means success; on an exception, a message containing the exception
            // text is returned instead.
            return "";
        } catch (Throwable t) {
            return "\u6ca1\u80fd\u6392\u4e0a\uff08" + t.getMessage() + "\uff09";
        }
    }

    static String runNow(Context c, String kind) {
        try {
            JobScheduler js = jobScheduler(c);
            // Each early return is a non-empty message; the caller treats any non-empty result as
            // an error.
            if (js == null) return "\u8fd9\u53f0\u624b\u673a\u4e0d\u652f\u6301\u5b9a\u65f6\u4efb\u52a1";
            boolean wt = "wt".equals(kind);
            if (wt && !wtOn(c)) return "\u5148\u628a\u300c\u6bcf\u5929\u81ea\u5df1\u505a\u79ef\u5206\u4efb\u52a1\u300d\u6253\u5f00";
            if (!wt && !cxOn(c)) return "\u5148\u628a\u300c\u81ea\u5df1\u68c0\u67e5\u5b66\u4e60\u901a\u300d\u6253\u5f00";
            int jid = wt ? JOB_WT_NOW : JOB_CX_NOW;
            // Cancelling first makes a repeated request replace the pending quick run.
            cancel(c, jid);
            // A 30-second minimum delay and no setPersisted call, so this quick run does not
            // survive a reboot.
            JobInfo.Builder b = new JobInfo.Builder(jid, new ComponentName(c, AutoJob.class))
                    .setMinimumLatency(30 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            js.schedule(b.build());
            return "";
        } catch (Throwable t) {
            return "\u6ca1\u80fd\u6392\u4e0a\uff08" + t.getMessage() + "\uff09";
        }
    }

    static void schedule(Context c) {
        JobScheduler js = jobScheduler(c);
        if (js == null) return;
        // All four ids are cleared, so a settings change also drops pending quick runs before
        // rebuilding.
        cancel(c, JOB_CX);
        cancel(c, JOB_WT);
        cancel(c, JOB_CX_NOW);
        cancel(c, JOB_WT_NOW);
        if (cxOn(c)) {
            scheduleNextCx(c, cxDelay(c));
            // Besides the regular cx job, a quick cx run is queued with a one-minute minimum
            // delay.
            JobInfo.Builder b = new JobInfo.Builder(JOB_CX_NOW, new ComponentName(c, AutoJob.class))
                    .setMinimumLatency(60 * 1000L)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            js.schedule(b.build());
        }
        if (wtOn(c)) scheduleNextWt(c, wtDelay(c));
    }

    // Base interval plus random jitter in [-jitterMs, +jitterMs], never below 15 minutes.
    static long nextDelay(int baseMin, long jitterMs) {
        // A base below 15 is raised first; for base 120 and 20 min jitter, wait is 7,200,000 ms ±
        // up to 1,200,000, so 100 to 140 minutes.
        long wait = Math.max(15, baseMin) * 60L * 1000L;
        wait += (long) ((Math.random() * 2.0 - 1.0) * jitterMs);
        return Math.max(15L * 60L * 1000L, wait);
    }

    static long cxDelay(Context c) { return nextDelay(cxMin(c), CX_JITTER_MS); }
    static long wtDelay(Context c) { return nextDelay(WT_BASE_MIN, WT_JITTER_MS); }
    /**
     * The retry delay is 20 ± 8 minutes, which the 15-minute floor turns into 15 to 28 minutes;
     * the quiet delay is 100 to 140 minutes.
     */
    static long wtRetryDelay() { return nextDelay(WT_RETRY_MIN, 8 * 60 * 1000L); }
    static long wtQuietDelay() { return nextDelay(WT_QUIET_MIN, 20 * 60 * 1000L); }

    static void scheduleNextCx(Context c, long delayMs) {
        // Does nothing while cx is off, so callers can call it without checking first.
        if (!cxOn(c)) return;
        JobScheduler js = jobScheduler(c);
        if (js == null) return;
        cancel(c, JOB_CX);
        js.schedule(oneShot(c, JOB_CX, delayMs));
        // Stored in epoch seconds, with the 15 minute floor that oneShot() gives the job.
        prefs(c).edit().putLong("cxNext",
                System.currentTimeMillis() / 1000L + Math.max(15L * 60L * 1000L, delayMs) / 1000L).apply();
    }

    static void scheduleNextWt(Context c, long delayMs) {
        if (!wtOn(c)) return;
        JobScheduler js = jobScheduler(c);
        if (js == null) return;
        cancel(c, JOB_WT);
        js.schedule(oneShot(c, JOB_WT, delayMs));
        // Same epoch-second estimate as cxNext, including the 15-minute floor.
        prefs(c).edit().putLong("wtNext",
                System.currentTimeMillis() / 1000L + Math.max(15L * 60L * 1000L, delayMs) / 1000L).apply();
    }

    /**
     * Re-queues a task whose job has gone missing; a pending JOB_WT_NOW does not count for wt.
     * Below API 24, both flags stay false, so both enabled tasks are rescheduled on every call.
     */
    static void ensure(Context c) {
        try {
            JobScheduler js = jobScheduler(c);
            if (js == null) return;
            boolean hasCx = false;
            boolean hasWt = false;
            if (Build.VERSION.SDK_INT >= 24) {
                java.util.List<JobInfo> all = js.getAllPendingJobs();
                for (int i = 0; all != null && i < all.size(); i++) {
                    int id = all.get(i).getId();
                    if (id == JOB_CX || id == JOB_CX_NOW) hasCx = true;
                    if (id == JOB_WT) hasWt = true;
                }
            }
            // The 2-minute request becomes 15 minutes in oneShot.
            if (cxOn(c) && !hasCx) scheduleNextCx(c, 2 * 60 * 1000L);
            if (wtOn(c) && !hasWt) scheduleNextWt(c, 2 * 60 * 1000L);
        } catch (Throwable ignore) {}
    }

    /**
     * Day keys cannot collide, because day of year is at most 366.
     */
    static boolean wtDue(Context c) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Day key: year * 1000 + day of year.
        int day = now.get(java.util.Calendar.YEAR) * 1000 + now.get(java.util.Calendar.DAY_OF_YEAR);
        SharedPreferences p = prefs(c);
        // A new day resets tries, runs and cool-down; wtDoneDay needs no reset because it is
        // compared with today's key.
        if (p.getInt("wtDay", 0) != day)
            p.edit().putInt("wtDay", day).putInt("wtTries", 0).putInt("wtRuns", 0)
                    .putLong("wtCool", 0).apply();
        if (p.getInt("wtDoneDay", 0) == day) return false;
        if (p.getInt("wtTries", 0) >= WT_MAX_TRIES) return false;
        // wtCool is in epoch milliseconds, unlike wtLast, which is stored in seconds.
        if (System.currentTimeMillis() < p.getLong("wtCool", 0L)) return false;
        if (p.getInt("wtRuns", 0) >= WT_MAX_RUNS) return false;
        return true;
    }

    static boolean wtLateNow() {
        // True from 19:00 local time until midnight.
        return java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) >= 19;
    }

    static void wtMarkRun(Context c) {
        SharedPreferences p = prefs(c);
        p.edit().putInt("wtRuns", p.getInt("wtRuns", 0) + 1).apply();
    }

    static void wtMarkDone(Context c) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int day = now.get(java.util.Calendar.YEAR) * 1000 + now.get(java.util.Calendar.DAY_OF_YEAR);
        // Marks today done, so wtDue returns false until the day key changes.
        prefs(c).edit().putInt("wtDoneDay", day)
                .putLong("wtLast", System.currentTimeMillis() / 1000L).apply();
    }

    static boolean wtDoneToday(Context c) {
        java.util.Calendar now = java.util.Calendar.getInstance();
        int day = now.get(java.util.Calendar.YEAR) * 1000 + now.get(java.util.Calendar.DAY_OF_YEAR);
        return prefs(c).getInt("wtDoneDay", 0) == day;
    }

    // Counts a failed attempt and sets a growing cool-down (minutes) before the next one.
    static void wtTried(Context c) {
        SharedPreferences p = prefs(c);
        int tn = p.getInt("wtTries", 0) + 1;
        // idx is capped at 11 to stay inside the array; the third failure gives 30 minutes, and
        // the ninth and later give 180.
        int idx = Math.min(tn - 1, 11);
        long[] backoff = {15, 20, 30, 45, 60, 90, 120, 150, 180, 180, 180, 180};
        p.edit().putInt("wtTries", tn)
                .putLong("wtCool", System.currentTimeMillis() + backoff[idx] * 60L * 1000L)
                .apply();
    }

    /**
     * Failures are swallowed, so cancelling an unknown or missing job is harmless.
     */
    static void cancel(Context c, int jobId) {
        try {
            JobScheduler js = jobScheduler(c);
            if (js != null) js.cancel(jobId);
        } catch (Throwable ignore) {}
    }

    static void cancelAll(Context c) {
        cancel(c, JOB_CX);
        cancel(c, JOB_WT);
        cancel(c, JOB_CX_NOW);
        cancel(c, JOB_WT_NOW);
    }

    /**
     * Returns the next local hour:00; if that is past or less than a minute away, it moves 24
     * hours ahead.
     */
    static long nextDaily(int hour) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, hour);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        long at = cal.getTimeInMillis();
        if (at <= System.currentTimeMillis() + 60L * 1000L) at += 24L * 60L * 60L * 1000L;
        return at;
    }

    /**
     * Returns null if the service lookup throws; every caller checks for null.
     */
    private static JobScheduler jobScheduler(Context c) {
        try {
            return (JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Enforces the 15-minute minimum delay that scheduleNextCx and scheduleNextWt also assume, and
     * persists the job across reboots.
     */
    private static JobInfo oneShot(Context c, int jobId, long delayMs) {
        long at = Math.max(15L * 60L * 1000L, delayMs);
        return new JobInfo.Builder(jobId, new ComponentName(c, AutoJob.class))
                .setMinimumLatency(at)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build();
    }

    /**
     * Needed only on API 26 and later; the channel is created once with minimum importance and
     * later calls return early.
     */
    static void ensureChannel(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null || nm.getNotificationChannel(CH) != null) return;
            NotificationChannel ch =
                    new NotificationChannel(CH, "\u540e\u53f0\u81ea\u52a8\u68c0\u67e5",
                            NotificationManager.IMPORTANCE_MIN);
            ch.setDescription("\u5728\u540e\u53f0\u67e5\u5b66\u4e60\u901a\u3001\u8dd1\u79ef\u5206\u4efb\u52a1\u65f6\u7528");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        } catch (Throwable ignore) {}
    }

    static void tell(Context c, int id, String title, String text, String page) {
        // Nothing is posted unless Notify.allowed(c) is true.
        if (!Notify.allowed(c)) return;
        ensureChannel(c);
        try {
            Notification.Builder b = (Build.VERSION.SDK_INT >= 26)
                    ? new Notification.Builder(c, CH)
                    : new Notification.Builder(c).setPriority(Notification.PRIORITY_LOW);
            b.setContentTitle(ns(title)).setContentText(ns(text))
                    .setSmallIcon(R.drawable.ic_notify).setAutoCancel(true)
                    .setShowWhen(true).setContentIntent(open(c, page));
            // Text longer than 18 characters also gets an expandable big-text style.
            if (text != null && text.length() > 18)
                b.setStyle(new Notification.BigTextStyle().bigText(ns(text)));
            NotificationManager nm =
                    (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) nm.notify(id, b.build());
        } catch (Throwable ignore) {}
    }

    private static PendingIntent open(Context c, String page) {
        Intent i = new Intent(c, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (page != null && !page.isEmpty()) i.putExtra(MainActivity.EXTRA_PAGE, page);
        // Every notification uses request code 100 with FLAG_UPDATE_CURRENT, so the page extra
        // from the latest call replaces earlier ones.
        return PendingIntent.getActivity(c, 100, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Turns null into "" for notification text.
     */
    private static String ns(String s) { return s == null ? "" : s; }
}
