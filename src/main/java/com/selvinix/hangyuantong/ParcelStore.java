/*
 * Keeps a list of pickup-code entries as one JSON array string in private SharedPreferences, and
 * rewrites the whole array on every change. Each changing method loads a fresh copy through
 * list(), edits or rebuilds it, and writes it back through save(). add() and addPending() also
 * pass the result through trim(), which caps the list at 80 entries. setDone() and del() find
 * entries by id, add() spots repeats with keyOf(), and addPending() spots repeats by comparing
 * stored raw text. All public methods are static and synchronized on the class, so one
 * read-modify-write finishes before another starts.
 */
package com.selvinix.hangyuantong;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 取件码列表：SharedPreferences 里存一串 JSON 数组。
 * 所有读改写方法 synchronized 串行；list() 每次都重新解析出一份新的 JSONArray。
 */
final class ParcelStore {

    private static final String PREFS_NAME = "parcel_v1";
    private static final String ITEMS_KEY = "items";
    private static final int CAP = 80; // 条目上限；clearDone() 给手动清理用
    private static final long DEDUPE_MS = 2 * 60 * 60_000L; // 同快递2小时内重复短信去重

    private ParcelStore() {}

    /**
     * Every method goes through the application context, so they all share the one named
     * preferences file whatever Context the caller passes.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Each call parses a new array, so callers can edit it without touching stored data until
     * save(). A missing, empty or unparseable value gives an empty array rather than an error.
     */
    static synchronized JSONArray list(Context c) {
        String raw = sp(c).getString(ITEMS_KEY, "");
        if (raw == null || raw.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (Throwable t) {
            return new JSONArray();
        }
    }

    /** 把识别出的取件码记下来。同快递2小时内的重复短信只存留第一条（后面的丢弃）。
     *  返回 true=新记一条、false=被去重丢掉了或写入失败。 */
    static synchronized boolean add(Context c, ParcelParse.Hit hit, String pkg, String raw) {
        if (hit == null) return false;
        // One timestamp serves as the dedupe reference, the stored ts and the id prefix.
        long now = System.currentTimeMillis();
        JSONArray arr = list(c);
        String key = keyOf(hit);
        JSONArray out = new JSONArray();
        boolean dupe = false;
        // Existing entries are copied into out in order, and null slots are dropped, so the
        // rewritten array never carries them.
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // 同一个快递(取件码集合|驿站一样) 且在去重窗口内 → 算重复，用旧条目、丢新的
            if (key.equals(keyOf(o)) && now - o.optLong("ts", 0) < DEDUPE_MS) {
                dupe = true;
            }
            out.put(o);
        }
        // Returning before save() leaves storage untouched, so the old entry's ts is not refreshed
        // and the window still counts from the first message.
        if (dupe) return false;
        JSONObject o = new JSONObject();
        try {
            // Math.abs of the remainder keeps the suffix in 0..9972. For example, a key hash of
            // -20000 gives -20000 % 9973 = -54, so the suffix is 54 and the id is "<now>-54".
            o.put("id", Long.toString(now) + "-" + (Math.abs(key.hashCode() % 9973)));
            o.put("code", hit.code == null ? "" : hit.code); // 主取件码
            JSONArray codes = new JSONArray();
            if (hit.codes != null) for (String s : hit.codes) codes.put(s == null ? "" : s); // 全部取件码一并存
            o.put("codes", codes);
            o.put("cell", hit.cell == null ? "" : hit.cell);
            o.put("site", hit.site == null ? "" : hit.site);
            o.put("brand", hit.brand == null ? "快递" : hit.brand);
            o.put("pkg", pkg == null ? "" : pkg);
            o.put("ts", now);
            o.put("done", false);
            // Raw text is capped at 300 characters, the same cut addPending() applies before
            // comparing.
            o.put("raw", cut(raw, 300));
            out.put(o);
        } catch (Throwable ignored) {
            return false;
        }
        // The new entry sits at the tail with done=false, and trim() drops done entries or head
        // entries, so the new entry survives trimming.
        save(c, trim(out));
        return true;
    }

    /** 认出是快递却没解析出取件码 → 记一条"待录入"（没有取件码的条目）。
     *  已存在同原文且未完成的不重复记。 */
    static synchronized boolean addPending(Context c, String brand, String raw) {
        long now = System.currentTimeMillis();
        JSONArray arr = list(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // A pending entry counts as a duplicate only when it has no code, is not done, and has
            // the same raw text after the 300-character cut. A null raw never matches, so each
            // call with a null raw appends a new entry.
            if (o.optString("code", "").isEmpty() && raw != null && cut(raw, 300).equals(o.optString("raw", "")) && !o.optBoolean("done", false)) {
                // Returning inside the loop skips save(), so storage stays as it was.
                return false; // 去重：同一条待录入不反复记
            }
            out.put(o);
        }
        try {
            JSONObject o = new JSONObject();
            // Ids end in "-p" rather than a hash suffix, so pending ids differ in shape from the
            // ids add() makes.
            o.put("id", Long.toString(now) + "-p");
            o.put("code", "");
            o.put("cell", "");
            o.put("site", "");
            o.put("brand", brand == null ? "快递" : brand);
            o.put("pkg", "");
            o.put("ts", now);
            o.put("done", false);
            o.put("raw", cut(raw, 300));
            out.put(o);
        } catch (Throwable ignored) {
            return false;
        }
        save(c, trim(out));
        return true;
    }

    /**
     * Every entry whose id matches is updated, and doneTs is written only when marking done, so
     * unmarking keeps the old doneTs. A null id changes nothing, but the array is still saved.
     */
    static synchronized void setDone(Context c, String id, boolean done) {
        JSONArray arr = list(c);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null || id == null || !id.equals(o.optString("id"))) continue;
            try {
                o.put("done", done);
                if (done) o.put("doneTs", System.currentTimeMillis());
            } catch (Throwable ignored) {}
        }
        save(c, arr);
    }

    static synchronized void del(Context c, String id) {
        JSONArray arr = list(c);
        JSONArray out = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // A null id matches nothing, so del() then only rewrites the array without its null
            // slots.
            if (id != null && id.equals(o.optString("id"))) continue;
            out.put(o);
        }
        save(c, out);
    }

    /**
     * Returns how many done entries were removed. The array is rewritten even when the count is 0.
     */
    static synchronized int clearDone(Context c) {
        JSONArray arr = list(c);
        JSONArray out = new JSONArray();
        int n = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            if (o.optBoolean("done", false)) { n++; continue; }
            out.put(o);
        }
        save(c, out);
        return n;
    }

    /** 同一个快递：取件码集合 + 驿站 都一样才算。 */
    private static String keyOf(ParcelParse.Hit h) {
        // Codes are joined by commas, then a bar and the site. For example, codes [A1, B2] at site
        // S give "A1,B2|S".
        return join(h.codes) + "|" + (h.site == null ? "" : h.site);
    }

    /** 存下来的条目同样规则：用 codes 数组重组（只有单个 code 的条目也照样成 key）。 */
    private static String keyOf(JSONObject o) {
        String cs = joinCodes(o);
        String site = o.optString("site", "");
        // 待录入(没取件码)：用原文去重（keyOf 拼出来是裸 "|"，所有待录入会撞 key 误合并）
        if (cs.isEmpty() && site.isEmpty()) return "|raw:" + cut(o.optString("raw", ""), 60);
        return cs + "|" + site;
    }

    /**
     * The codes array is preferred. Without one, or with an empty one, the single code field is
     * used, so an entry holding only code "A1" keys the same as codes ["A1"].
     */
    private static String joinCodes(JSONObject o) {
        JSONArray a = o.optJSONArray("codes");
        if (a != null && a.length() > 0) {
            List<String> l = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) l.add(a.optString(i, ""));
            return join(l);
        }
        return o.optString("code", "");
    }

    /**
     * Null and empty items are skipped, so [A1, "", B2] gives "A1,B2". Order is kept, so the same
     * codes in another order make a different key.
     */
    private static String join(List<String> l) {
        if (l == null || l.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : l) {
            if (s == null || s.isEmpty()) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(s);
        }
        return sb.toString();
    }

    /** 超过上限：优先丢已完成的（从尾部往前找），不够再丢最老的。 */
    private static JSONArray trim(JSONArray a) {
        if (a.length() <= CAP) return a;
        JSONArray out = new JSONArray();
        // lose is how many entries must go. For example, 83 entries give lose = 3.
        int lose = a.length() - CAP;
        // 第一轮只丢 done=true
        for (int i = a.length() - 1; i >= 0 && lose > 0; i--) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optBoolean("done", false)) {
                // Removes from the passed array itself. Callers pass a fresh copy that they do not
                // use again.
                a.remove(i);
                lose--;
            }
        }
        // 第二轮不够就从头丢最老的
        while (a.length() > CAP) a.remove(0);
        // Copying into out drops any null slots left in the array.
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null) out.put(o);
        }
        return out;
    }

    private static void save(Context c, JSONArray a) {
        try {
            // apply() writes in the background and any exception is swallowed, so a true from
            // add() reflects only the in-memory result.
            sp(c).edit().putString(ITEMS_KEY, a.toString()).apply();
        } catch (Throwable ignored) {}
    }

    private static String cut(String s, int n) {
        if (s == null) return "";
        return s.length() > n ? s.substring(0, n) : s;
    }
}
