/*
 * Keeps a newest-first list of notifications from a fixed set of package names, stored as one JSON
 * array string in private SharedPreferences, and reports whether this app holds
 * notification-listener access. isDing and srcOf classify a package, and add puts a new entry
 * first and rewrites the whole array. list, count, clear and state read or reset that same string.
 * The storage and settings methods catch all throwables and return a neutral value such as "[]", 0
 * or false instead of throwing.
 */
package com.selvinix.hangyuantong;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 钉钉 / 万校等 App 通知的本机记录，存于 SharedPreferences。
 * 包名判型统一在这里：isDing / srcOf。
 */
final class Ding {

    private static final String PREF = "hyt_ding";
    private static final String KEY = "list";
    /**
     * Cap on stored entries: add keeps the new entry plus at most MAX - 1 older ones, and list
     * returns at most MAX.
     */
    private static final int MAX = 60;

    /** 完全匹配的包名。 */
    static final String[] PKGS = {
        "com.alibaba.android.rimet",
        "com.alibaba.android.rimet.zzhy",
        "com.alibaba.work.android",
        "com.newcapec.mobile.ncp",
    };
    /** 按前缀匹配的包名家族。 */
    private static final String[] PREFIXES = {
        "com.alibaba.android.rimet.",
        "com.alibaba.work.android.",
        "com.newcapec.",
    };

    /** 是否钉钉系包：完全匹配或已知前缀。 */
    static boolean isDing(String pkg) {
        // A null package gives false, so srcOf can pass any value straight through.
        if (pkg == null) return false;
        for (String k : PKGS) if (k.equals(pkg)) return true;
        // Prefixes catch packages that are not listed exactly, e.g. "com.newcapec.foo" matches
        // here but not in PKGS.
        for (String p : PREFIXES) if (pkg.startsWith(p)) return true;
        return false;
    }

    /** 来源标记：ding 或 wanxiao；不是钉钉系包则返回 null。 */
    static String srcOf(String pkg) {
        if (!isDing(pkg)) return null;
        // Only packages that pass isDing reach this line, so the "com.newcapec." family is the
        // only one tagged "wanxiao", e.g. "com.newcapec.mobile.ncp" gives "wanxiao" and
        // "com.alibaba.work.android" gives "ding".
        return pkg.startsWith("com.newcapec.") ? "wanxiao" : "ding";
    }

    private Ding() {}

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized because each call reads the stored string, rebuilds it and writes it back, and
     * two overlapping calls would otherwise lose one entry.
     */
    static synchronized void add(Context c, String key, String src, String title,
            String text, long when) {
        try {
            // clip turns newlines into spaces, trims, and cuts the title to 60 chars and the body
            // to 160, with null becoming "".
            title = clip(title, 60); text = clip(text, 160);
            if (title.isEmpty() && text.isEmpty()) return; // 空通知不要
            JSONArray a = new JSONArray(prefs(c).getString(KEY, "[]"));
            // A fresh array with the new entry put first keeps the list newest-first.
            JSONArray out = new JSONArray();
            JSONObject e = new JSONObject();
            e.put("k", key == null ? "" : key); // 同 key 的旧条目会被这条替换
            e.put("s", src == null ? "ding" : src);
            e.put("t", title); e.put("x", text); e.put("w", when);
            out.put(e);
            int n = 0;
            // Stops after MAX - 1 old entries, so with 60 already stored the oldest one is dropped
            // and the total stays at 60.
            for (int i = 0; i < a.length() && n < MAX - 1; i++) {
                JSONObject o = a.optJSONObject(i); if (o == null) continue;
                // An empty key never matches, so keyless entries are all kept; a repeated key such
                // as "a" keeps only the newest entry for "a".
                if (!e.optString("k").isEmpty() && e.optString("k").equals(o.optString("k"))) continue;
                out.put(o); n++;
            }
            // Any exception above, such as unparsable stored JSON, drops this entry and leaves the
            // stored string as it was.
            prefs(c).edit().putString(KEY, out.toString()).apply();
        } catch (Throwable ignored) {}
    }

    /** 已记录的通知，JSON 数组，最新在前 */
    static String list(Context c) {
        try {
            JSONArray a = new JSONArray(prefs(c).getString(KEY, "[]"));
            JSONArray out = new JSONArray();
            // Elements that are not JSON objects are skipped, and unparsable stored data makes the
            // method return "[]".
            for (int i = 0; i < a.length() && i < MAX; i++) {
                JSONObject o = a.optJSONObject(i); if (o != null) out.put(o);
            }
            return out.toString();
        } catch (Throwable e) { return "[]"; }
    }

    static void clear(Context c) {
        try { prefs(c).edit().remove(KEY).apply(); } catch (Throwable ignored) {}
    }

    static int count(Context c) {
        // Counts raw array elements, including any that are not objects, and gives 0 if the string
        // fails to parse.
        try { return new JSONArray(prefs(c).getString(KEY, "[]")).length(); }
        catch (Throwable e) { return 0; }
    }

    /** 通知使用权是不是授予了本 App。 */
    static boolean granted(Context c) {
        try {
            // The secure setting is a colon-separated list of flattened component names of enabled
            // listeners.
            String flat = Settings.Secure.getString(c.getContentResolver(),
                    "enabled_notification_listeners");
            if (flat == null || flat.isEmpty()) return false;
            String me = c.getPackageName();
            for (String part : flat.split(":")) {
                ComponentName cn = ComponentName.unflattenFromString(part);
                // Matching only the package means any listener component of this app counts as
                // granted.
                if (cn != null && me.equals(cn.getPackageName())) return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    static String state(Context c) {
        try {
            // Produces {"granted":bool,"n":int}; the literal in the catch has the same shape for
            // the failure case.
            JSONObject o = new JSONObject();
            o.put("granted", granted(c));
            o.put("n", count(c));
            return o.toString();
        } catch (Throwable e) { return "{\"granted\":false,\"n\":0}"; }
    }

    /** 打开系统「通知使用权」页，让用户手动授予。 */
    static boolean openSettings(Context c) {
        try {
            Intent i = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            // NEW_TASK is needed because c may be a non-Activity context; a missing settings
            // screen makes startActivity throw, which gives false.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            c.startActivity(i);
            return true;
        } catch (Throwable e) { return false; }
    }

    private static String clip(String s, int n) {
        if (s == null) return "";
        s = s.replace('\n', ' ').trim();
        // Truncation counts UTF-16 chars, so a 61-char title keeps its first 60.
        return s.length() > n ? s.substring(0, n) : s;
    }
}
