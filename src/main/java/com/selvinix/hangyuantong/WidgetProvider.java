/*
 * Renders a home-screen widget with today's class rows, up to two deadline hints and a checklist
 * progress bar, using three layouts that all read one cached JSON string. The app calls save,
 * which trims and clamps the incoming JSON and stores it in private shared preferences. save then
 * calls refresh, which pushes fresh RemoteViews to every placed instance of each class in ALL.
 * build picks the layout from the provider class and treats an unreadable cache as empty. It then
 * hands off to buildSmall or buildStrip, or lays out the full view itself, sizing the row count
 * from the instance height via fitRows.
 */
package com.selvinix.hangyuantong;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 桌面小插件：今天课表 + 作业/考试截止提示 + 今日清单完成比。三种布局，同一份数据。
 *
 *  - 本类内部一切外部调用都套 catch(Throwable)，插件任意方法抛什么都不能带崩桌面宿主；
 *  - 数据经 save 整形后存入共享偏好，各布局读同一份。
 *
 * 数据（上限在此兜一道）：
 *  {"d":"周二","n":2,"it":[{"t":"08:00","c":"数据结构","r":"1204教室"}…≤10],
 *   "tn":5,"td":2,                          ← 今日双清单完成比（tn=0 不显示）
 *   "du":{"c":"微机原理","h":"还剩2天"},     ← 兼容：单个作业截止
 *   "ds":[{"k":"work","c":"微机原理","h":"还剩2天"},{"k":"exam","c":"…","h":"…"}]  ← 精简列表≤2，优先用它
 *  }
 */
public class WidgetProvider extends AppWidgetProvider {

    /**
     * Preference file and key shared by save, wipe, count and build; every reader parses this one
     * string, so renaming either leaves the stored data unreachable.
     */
    static final String SP = "hyt_widget";
    static final String K_DATA = "data";
    // 数据兜底上限：只防意外畸形；行数由屏高自算。
    static final int MAX_KEEP = 10;
    /**
     * Must equal the six entries in each ID_ array: fitRows never returns more, and the
     * full-layout loop walks exactly this many rows.
     */
    static final int MAX_ROWS = 6;

    // 三种布局
    static final int KIND_FULL = 0;
    static final int KIND_SMALL = 1;
    static final int KIND_STRIP = 2;

    /**
     * refresh looks up placed instances per class here; any class other than WidgetSmall or
     * WidgetStrip maps to the full layout through kindOf.
     */
    private static final Class<?>[] ALL = {
            WidgetProvider.class, WidgetSmall.class, WidgetStrip.class, WidgetLarge.class};

    /**
     * Compares exact classes, so a further subclass of WidgetSmall would fall through to
     * KIND_FULL.
     */
    static int kindOf(Class<?> clazz) {
        if (clazz == WidgetSmall.class) return KIND_SMALL;
        if (clazz == WidgetStrip.class) return KIND_STRIP;
        return KIND_FULL;
    }

    // 强调色
    private static final int C_WORK = 0xFF2F6BEE;   // 作业：蓝
    private static final int C_EXAM = 0xFFC2410C;   // 考试：红
    /**
     * Used only by the second hint when it is not an exam; the first hint uses C_WORK instead.
     */
    private static final int C_SUB = 0xFF5A6B85;    // 第二条非考试提示：次级色

    /**
     * Parallel arrays indexed by row 0..5: each row's container, start time, course name and room
     * views.
     */
    private static final int[] ID_ROW = {R.id.hwRow1, R.id.hwRow2, R.id.hwRow3, R.id.hwRow4, R.id.hwRow5, R.id.hwRow6};
    private static final int[] ID_TIME = {R.id.hwT1, R.id.hwT2, R.id.hwT3, R.id.hwT4, R.id.hwT5, R.id.hwT6};
    private static final int[] ID_NAME = {R.id.hwC1, R.id.hwC2, R.id.hwC3, R.id.hwC4, R.id.hwC5, R.id.hwC6};
    private static final int[] ID_ROOM = {R.id.hwR1, R.id.hwR2, R.id.hwR3, R.id.hwR4, R.id.hwR5, R.id.hwR6};

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // getClass() is the concrete subclass, so a WidgetSmall instance builds the small layout
        // through this inherited method; the per-id try keeps one failing instance from stopping
        // the rest.
        for (int id : ids) {
            try {
                mgr.updateAppWidget(id, build(ctx, id, getClass()));
            } catch (Throwable ignored) { /* 宿主抽风也不能带崩 */ }
        }
    }

    // 拖大拖小只改尺寸档位、不发 UPDATE，靠这个刷新才能按新高度重算显示条数
    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr, int id, Bundle opts) {
        try { mgr.updateAppWidget(id, build(ctx, id, getClass())); } catch (Throwable ignored) { }
    }

    // 按本实例当前高度算课表显示行数（每行 18dp，双清单底栏 +25dp、第二条截止 +15dp）
    private static int fitRows(Context ctx, int id, boolean hasTasks, boolean hasDue2) {
        // Used when options are missing or report zero; with no checklist this gives (110-38)/18 =
        // 4 rows, and with a checklist (110-63)/18 = 2.
        int hDp = 110;                                       // 极端兜底≈2格，保守少分行
        try {
            Bundle opts = AppWidgetManager.getInstance(ctx).getAppWidgetOptions(id);
            if (opts != null) {
                // Takes the larger of the two reported heights, so the row count follows the
                // taller of them.
                int h = Math.max(
                        opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0),
                        opts.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0));
                if (h > 0) hDp = h;
            }
        } catch (Throwable ignored) { }
        int card = hDp - (hasTasks ? 63 : 38);               // 卡内可用高度
        // Worked example: hDp=180 with checklist and second hint gives card=117, then (117-15)/18
        // = 5 rows; the result is always clamped to 1..MAX_ROWS.
        return Math.max(1, Math.min(MAX_ROWS, (card - (hasDue2 ? 15 : 0)) / 18));
    }

    /** App→插件 的数据入口。返回空串=成功，否则返回给用户的提示。 */
    static String save(Context ctx, String raw) {
        // A null raw becomes "{}", which stores a valid but empty cache and makes every layout
        // show the sync prompt.
        JSONObject in;
        try {
            in = new JSONObject(raw == null ? "{}" : raw);
        } catch (Throwable t) {
            // Returns before writing, so the previous cache stays in place.
            return "小组件数据格式不对";
        }
        // 保留一份干净的精简条目（只留插件用得上的字段，体积再收一道）
        JSONArray arr = in.optJSONArray("it");
        JSONArray keep = new JSONArray();
        // Stops after MAX_KEEP kept rows; non-object entries are skipped and do not count toward
        // the limit.
        for (int i = 0; arr != null && i < arr.length() && keep.length() < MAX_KEEP; i++) {
            JSONObject it = arr.optJSONObject(i);
            if (it == null) continue;
            JSONObject o = new JSONObject();
            try {
                // Clip lengths are time 12, course 12, room 10 chars, with newlines flattened by
                // clip.
                o.put("t", clip(it.optString("t"), 12));
                o.put("c", clip(it.optString("c"), 12));
                o.put("r", clip(it.optString("r"), 10));
                keep.put(o);
            } catch (Throwable ignored) { /* 单条烂掉不影响其他条 */ }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("d", clip(in.optString("d"), 4));
            // Falls back to the kept row count, but a supplied n is stored unchanged, so the title
            // count may differ from the number of stored rows.
            out.put("n", in.optInt("n", keep.length()));
            out.put("it", keep);
            // 今日双清单提示：tn=0 是"不显示"的意思，不裁剪上限；td 封顶 tn，防畸形数据挂超 100%
            int tn = Math.max(0, in.optInt("tn", 0));
            int td = Math.max(0, in.optInt("td", 0));
            // Example: tn=5, td=7 stores td=5; tn=0, td=3 stores td=0 because the next lines zero
            // td whenever the checklist is hidden.
            if (tn > 0 && td > tn) td = tn;
            out.put("tn", tn);
            out.put("td", tn > 0 ? td : 0);
            // du：单个作业截止，ds 为空时兜底
            JSONObject du = in.optJSONObject("du");
            // du is stored only with a non-empty hint; course and hint are each clipped to 8
            // chars.
            if (du != null && du.optString("h").length() > 0) {
                JSONObject dd = new JSONObject();
                dd.put("c", clip(du.optString("c"), 8));
                dd.put("h", clip(du.optString("h"), 8));
                out.put("du", dd);
            }
            // ds：精简提示列表（≤2），单条烂掉跳过
            JSONArray ds = in.optJSONArray("ds");
            JSONArray keepDs = new JSONArray();
            // Keeps at most two entries; entries whose clipped hint is empty are dropped without
            // counting, and any k other than "exam" becomes "work".
            for (int i = 0; ds != null && i < ds.length() && keepDs.length() < 2; i++) {
                JSONObject it = ds.optJSONObject(i);
                if (it == null) continue;
                String h = clip(it.optString("h"), 8);
                if (h.length() == 0) continue;   // 无提示词=这条不显示，丢弃
                JSONObject o = new JSONObject();
                o.put("k", "exam".equals(it.optString("k")) ? "exam" : "work");
                o.put("c", clip(it.optString("c"), 8));
                o.put("h", h);
                keepDs.put(o);
            }
            out.put("ds", keepDs);
        } catch (Throwable t) {
            // Any failure while assembling the output returns the message and leaves the old cache
            // untouched.
            return "小组件数据存不下";
        }
        // apply writes asynchronously but updates the in-memory preferences at once, so the
        // refresh right after already reads the new data.
        prefs(ctx).edit().putString(K_DATA, out.toString()).apply();
        refresh(ctx);
        return "";
    }

    /** 清掉缓存并刷新 */
    static void wipe(Context ctx) {
        // With the key gone every build reads "{}", and all three layouts fall back to the sync
        // prompt.
        prefs(ctx).edit().remove(K_DATA).apply();
        refresh(ctx);
    }

    /** 当前缓存的今日课数（读不到/畸形=0） */
    static int count(Context ctx) {
        try {
            // Reports the stored n, not the length of the row array.
            return new JSONObject(prefs(ctx).getString(K_DATA, "{}")).optInt("n", 0);
        } catch (Throwable t) {
            return 0;
        }
    }

    /** 手动刷新所有已添加实例 */
    static void refresh(Context ctx) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
            for (Class<?> clazz : ALL) {   // 每种尺寸各自刷新
                // One try wraps the whole pass, so an exception on one instance skips every
                // instance after it until the next refresh or UPDATE.
                for (int id : mgr.getAppWidgetIds(new ComponentName(ctx, clazz))) {
                    mgr.updateAppWidget(id, build(ctx, id, clazz));
                }
            }
        } catch (Throwable ignored) { /* 没有实例/宿主瞬时不可用：下次 UPDATE 再刷 */ }
    }

    /** 一条截止提示的显示词（"微机原理 还剩2天"）；无提示词=空串。 */
    private static String dueWordOf(JSONObject d) {
        if (d == null) return "";
        String h = d.optString("h");
        if (h.length() == 0) return "";
        String c = d.optString("c");
        String kind = "exam".equals(d.optString("k")) ? "考试" : "作业";
        // An empty course falls back to the kind label: {"k":"exam","h":"还剩1天"} yields "考试 还剩1天";
        // a missing k counts as homework.
        return (c.length() > 0 ? c : kind) + " " + h;
    }

    /** 小/窄布局只呈现一条提示：有精简列表取首条，否则兜 du。 */
    private static String firstDueWord(JSONObject d) {
        JSONArray ds = d.optJSONArray("ds");
        // du is consulted only when ds is absent or empty, matching save's preference for ds.
        if (ds != null && ds.length() > 0) return dueWordOf(ds.optJSONObject(0));
        return dueWordOf(d.optJSONObject("du"));
    }

    private static RemoteViews build(Context ctx, int id, Class<?> clazz) {
        int kind = kindOf(clazz);
        int layout = kind == KIND_SMALL ? R.layout.hyt_widget_small
                : kind == KIND_STRIP ? R.layout.hyt_widget_strip : R.layout.hyt_widget;
        RemoteViews v = new RemoteViews(ctx.getPackageName(), layout);
        // The whole root opens the schedule page, the same in all three layouts.
        v.setOnClickPendingIntent(R.id.hwRoot, open(ctx));

        JSONObject d;
        try {
            d = new JSONObject(prefs(ctx).getString(K_DATA, "{}"));
        } catch (Throwable t) {          // 缓存是垃圾：当没数据，别崩
            d = null;
        }
        // A missing or corrupt cache becomes an empty object, so all later optX calls return
        // defaults.
        if (d == null) d = new JSONObject();

        // Small and strip layouts return here, so only the full layout consults instance height.
        if (kind == KIND_SMALL) return buildSmall(v, d);
        if (kind == KIND_STRIP) return buildStrip(v, d);

        String day = d.optString("d", "");
        boolean hasDay = day.length() > 0;
        int n = d.optInt("n", 0);
        int tn = Math.max(0, d.optInt("tn", 0));
        int td = Math.max(0, Math.min(d.optInt("td", 0), tn));
        // First pass assumes no second hint; it decides below whether there is room for one.
        int maxRows = fitRows(ctx, id, tn > 0, false);
        JSONArray ds = d.optJSONArray("ds");   // 优先用精简列表，按序显示
        // Wraps a legacy du as a single "work" entry, so the rest of the method handles both
        // sources through ds.
        if (ds == null || ds.length() == 0) {   // 没有 ds 时用 du 兜底
            JSONObject du = d.optJSONObject("du");
            if (du != null && du.optString("h").length() > 0) {
                ds = new JSONArray();
                JSONObject one = new JSONObject();
                try {
                    one.put("k", "work");
                    one.put("c", du.optString("c"));
                    one.put("h", du.optString("h"));
                    ds.put(one);
                } catch (Throwable ignored) { }
            }
        }
        JSONObject dd = (ds != null && ds.length() > 0) ? ds.optJSONObject(0) : null;  // 第一条提示
        JSONObject dEx = (ds != null && ds.length() > 1) ? ds.optJSONObject(1) : null; // 第二条提示
        String dueWord = dueWordOf(dd);
        boolean dueIsExam = dd != null && "exam".equals(dd.optString("k"));
        // Example: hDp=180 with checklist gives 117/18 = 6 rows on the first pass, so the hint
        // fits; the recount gives (117-15)/18 = 5.
        boolean hasDue2 = dEx != null && maxRows >= 4;   // 第二条提示只在能排 4 行以上时显示
        if (hasDue2) maxRows = fitRows(ctx, id, tn > 0, true);   // 第二条多吃 15dp，条数重算一次
        boolean hasDue = dueWord.length() > 0;

        // With no weekday, no checklist and no hint, only the title and prompt show, and all class
        // rows are hidden even if the cache has some.
        if (!hasDay && tn <= 0 && !hasDue) {
            v.setTextViewText(R.id.hwTitle, "今天");
            v.setTextViewText(R.id.hwEmpty, "打开航院通同步课表");
            v.setViewVisibility(R.id.hwEmpty, View.VISIBLE);
            v.setViewVisibility(R.id.hwGap, View.GONE);
            for (int i = 0; i < MAX_ROWS; i++) v.setViewVisibility(rowId(i), View.GONE);
            v.setViewVisibility(R.id.hwDiv, View.GONE);      // 只剩标题+这句引导
            v.setViewVisibility(R.id.hwTaskRow, View.GONE);
            v.setViewVisibility(R.id.hwDue, View.GONE);
            v.setViewVisibility(R.id.hwDue2, View.GONE);
            return v;
        }

        // 提示区：各占一行，缺失的收起
        if (hasDue) {
            v.setTextViewText(R.id.hwDue, dueWord);
            v.setTextColor(R.id.hwDue, dueIsExam ? C_EXAM : C_WORK);   // 考试与作业配色区分
            v.setViewVisibility(R.id.hwDue, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.hwDue, View.GONE);
        }
        if (hasDue2) {
            v.setTextViewText(R.id.hwDue2, dueWordOf(dEx));
            v.setTextColor(R.id.hwDue2, "exam".equals(dEx.optString("k")) ? C_EXAM : C_SUB);   // 这条按自身 k 配色
            v.setViewVisibility(R.id.hwDue2, View.VISIBLE);
        } else {
            v.setViewVisibility(R.id.hwDue2, View.GONE);
        }
        JSONArray it = d.optJSONArray("it");
        int total = it == null ? 0 : it.length();

        // 课排不下且有清单：收起清单行，把它占的高度让给课表，条数重算
        boolean reclaim = total > maxRows && tn > 0;
        if (reclaim) maxRows = fitRows(ctx, id, false, hasDue2);
        boolean more = total > maxRows;
        // 标题：周X · 3 节（有课）/ 周X · 没课 / 今天；超量再加 · 另 X 节
        String title = hasDay
                ? day + " · " + (n > 0 ? n + " 节" : "没课") : "今天";
        // Uses the row-array length, not n: 8 stored rows with 6 shown appends "另 2 节".
        if (more) title += " · 另 " + (total - maxRows) + " 节";
        v.setTextViewText(R.id.hwTitle, title);

        boolean any = false;
        for (int i = 0; i < MAX_ROWS; i++) {
            // Rows past maxRows and non-object entries are hidden; entries after index 5 are never
            // shown.
            JSONObject it2 = (i < maxRows && it != null) ? it.optJSONObject(i) : null;
            if (it2 == null) {
                v.setViewVisibility(rowId(i), View.GONE);
                continue;
            }
            any = true;
            v.setViewVisibility(rowId(i), View.VISIBLE);
            v.setTextViewText(timeId(i), it2.optString("t"));
            v.setTextViewText(nameId(i), it2.optString("c"));
            v.setTextViewText(roomId(i), it2.optString("r"));
        }

        // Only a known weekday with no rows shows "今天没课"; without a weekday an empty list shows
        // neither rows nor this text.
        boolean listEmpty = hasDay && !any;   // 有日期却无课条目=今天没课
        v.setViewVisibility(R.id.hwEmpty, listEmpty ? View.VISIBLE : View.GONE);
        if (listEmpty) v.setTextViewText(R.id.hwEmpty, "今天没课");
        v.setViewVisibility(R.id.hwGap, listEmpty ? View.GONE : View.VISIBLE);

        // 今日双清单：进度条+完成比
        boolean showTasks = tn > 0 && !reclaim;
        v.setViewVisibility(R.id.hwTaskRow, showTasks ? View.VISIBLE : View.GONE);
        if (showTasks) {
            // td was clamped to 0..tn at read time, so the percentage stays within 0..100: td=2,
            // tn=5 gives 40.
            v.setProgressBar(R.id.hwProg, 100, (int) Math.round(td * 100.0 / tn), false);
            // 全做完换"已完成"
            v.setTextViewText(R.id.hwTaskN, td >= tn ? "已完成" : td + "/" + tn);
        }
        // 隔线：清单行显示才留
        v.setViewVisibility(R.id.hwDiv, showTasks ? View.VISIBLE : View.GONE);
        return v;
    }

    private static RemoteViews buildSmall(RemoteViews v, JSONObject d) {
        String day = d.optString("d", "");
        int n = d.optInt("n", 0);
        JSONArray it = d.optJSONArray("it");
        // optJSONObject(0) on an empty array returns null, which leads to the no-next-class branch
        // below.
        JSONObject first = it == null ? null : it.optJSONObject(0);
        boolean hasDay = day.length() > 0;

        // 标题 = 星期（兜底"今天"）
        v.setTextViewText(R.id.hwTitle, hasDay ? day : "今天");
        String dueWord = firstDueWord(d);
        if (!hasDay && n <= 0 && dueWord.length() == 0) {
            v.setTextViewText(R.id.hwBig, "—");
            v.setTextViewText(R.id.hwNext, "打开航院通同步课表");
            return v;
        }
        // 大字行：节数（有课）/ 没课
        v.setTextViewText(R.id.hwBig, hasDay || n > 0 ? (n > 0 ? n + " 节" : "没课") : "—");

        // 次行：下一节 或 没课；有提示再换行接一条
        String sub;
        if (first == null) {
            sub = hasDay && n <= 0 ? "今天没课" : "";
        } else {
            // trim drops the leading space when the time is empty, leaving just the course name.
            sub = (startOf(first.optString("t")) + " " + first.optString("c")).trim();
        }
        // The single hint goes on its own line below the next class, or stands alone when there is
        // no class line.
        if (dueWord.length() > 0) sub = sub.length() > 0 ? sub + "\n" + dueWord : dueWord;
        v.setTextViewText(R.id.hwNext, sub);
        return v;
    }

    private static RemoteViews buildStrip(RemoteViews v, JSONObject d) {
        String day = d.optString("d", "");
        int n = d.optInt("n", 0);
        JSONArray it = d.optJSONArray("it");
        JSONObject first = it == null ? null : it.optJSONObject(0);
        boolean hasDay = day.length() > 0;
        // 一行串到底：今天 3 节 · 08:00 高数 · 微机原理 还剩2天
        StringBuilder sb = new StringBuilder();
        // Unlike the small layout, the prompt depends only on weekday and n, so a lone hint is not
        // shown here.
        if (!hasDay && n <= 0) {
            sb.append("打开航院通同步课表");
        } else {
            // Example result: "周二 2 节 · 08:00 数据结构 · 微机原理 还剩2天".
            sb.append(hasDay ? day : "今天").append(" ").append(n > 0 ? n + " 节" : "没课");
            if (first != null) {
                sb.append(" · ").append(startOf(first.optString("t")))
                        .append(" ").append(first.optString("c"));
            }
            String dueWord = firstDueWord(d);   // 窄条也只露一条提示
            if (dueWord.length() > 0) sb.append(" · ").append(dueWord);
        }
        v.setTextViewText(R.id.hwTitle, sb.toString());
        return v;
    }

    /** "08:00~09:45" 取起始钟点 "08:00"；无"~"原样（已裁 12）。 */
    private static String startOf(String t) {
        if (t == null) t = "";
        t = t.trim();
        int i = t.indexOf('~');
        // Requires i > 0, so a string starting with "~" is kept whole; "08:00~09:45" becomes
        // "08:00".
        if (i > 0) t = t.substring(0, i);
        return t.trim();
    }

    /** 点小组件→打开课表页 */
    private static PendingIntent open(Context ctx) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra(MainActivity.EXTRA_PAGE, "schedule");
        // The fixed request code with FLAG_UPDATE_CURRENT makes every build reuse one
        // PendingIntent and refresh its extras rather than piling up new ones.
        return PendingIntent.getActivity(ctx, 91,
                i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static int rowId(int i) {
        // Clamping maps any index past the end to the last row instead of throwing; the same holds
        // for the three helpers below.
        return ID_ROW[Math.min(i, ID_ROW.length - 1)];
    }

    private static int timeId(int i) {
        return ID_TIME[Math.min(i, ID_TIME.length - 1)];
    }

    private static int nameId(int i) {
        return ID_NAME[Math.min(i, ID_NAME.length - 1)];
    }

    private static int roomId(int i) {
        return ID_ROOM[Math.min(i, ID_ROOM.length - 1)];
    }

    private static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(SP, Context.MODE_PRIVATE);
    }

    private static String clip(String s, int n) {
        if (s == null) s = "";
        // Newlines become spaces before trimming and cutting to n UTF-16 units; clip("数据结构\n实验",
        // 4) gives "数据结构".
        s = s.replace('\n', ' ').trim();   // 去掉换行，保证单行显示
        return s.length() > n ? s.substring(0, n) : s;
    }
}
