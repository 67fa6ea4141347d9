/*
 * Opens a settings screen where the user can exempt this app from vendor battery or background
 * limits, and returns a short hint for that screen. open() matches the lower-cased manufacturer
 * and brand text against vendor names. It tries each vendor's known activities in turn through
 * go(), which starts an activity only when the package manager resolves it. If no vendor screen
 * opens, it falls back to the system battery-optimization request, the optimization list, the app
 * details page and then general settings. It returns an empty string once it reaches that last
 * step, whether or not it opens.
 */
package com.selvinix.hangyuantong;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.List;

/**
 * 厂商电池/后台白名单设置页跳转。
 * 按厂商依次尝试各设置页，跳成功就返回给用户的操作提示；
 * 都不行时走系统电池优化、应用详情、系统设置兜底，最后返回空串。
 */
final class PowerJump {
    private PowerJump() {}

    static String open(Context ctx) {
        // Both fields are joined so a match on either name counts, and lower-casing makes the
        // contains() checks case-insensitive.
        String m = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase();

        // ── 小米 / Redmi / POCO ──
        if (m.contains("xiaomi") || m.contains("redmi") || m.contains("poco")) {
            // goPkg adds this app's package name and label as extras, for screens that use them to
            // pick out the app.
            if (goPkg(ctx, "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity"))
                return "选「允许后台耗电」";
            if (goPkg(ctx, "com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsContainerManagementActivity"))
                return "找到航院通，选「允许后台耗电」";
            if (goPkg(ctx, "com.miui.powerkeeper", "com.miui.powerkeeper.ui.PowerUsageModelActivity"))
                return "找到航院通，选「允许后台耗电」";
            // The extra key name is passed in, so this screen also gets the package name under its
            // own key.
            if (goPkgExt(ctx, "com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity", "extra_package_name"))
                return "在列表里往下划，找到航院通打开开关";
        }

        // ── 华为 / 荣耀 ──
        if (m.contains("huawei") || m.contains("honor")) {
            // comp() builds an explicit component intent. If this firmware lacks the activity,
            // go() returns false and the next attempt runs.
            if (go(ctx, comp("com.huawei.systemmanager",
                    "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")))
                return "把航院通改成「手动管理」，三个开关都打开";
            if (go(ctx, comp("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity")))
                return "在「受保护的应用」里给航院通打勾";
        }

        // ── OPPO / 一加 / realme ──
        if (m.contains("oppo") || m.contains("oneplus") || m.contains("realme")) {
            if (go(ctx, comp("com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity")))
                return "打开「自启动」，找到航院通打开开关";
            if (go(ctx, comp("com.oplus.safecenter",
                    "com.oplus.safecenter.permission.startup.StartupAppListActivity")))
                return "打开「自启动」，找到航院通打开开关";
            if (go(ctx, comp("com.coloros.oppoguardelf",
                    "com.coloros.powermanager.fuelgaue.PowerUsageModelActivity")))
                return "允许航院通「后台运行」";
        }

        // ── vivo / iQOO ──
        if (m.contains("vivo") || m.contains("iqoo")) {
            if (go(ctx, comp("com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")))
                return "打开「自启动」，找到航院通打开开关";
            if (go(ctx, comp("com.iqoo.secure",
                    "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")))
                return "把航院通加进白名单";
        }

        // ── 三星 ──
        if (m.contains("samsung")) {
            if (go(ctx, comp("com.samsung.android.lool",
                    "com.samsung.android.sm.battery.ui.BatteryActivity")))
                return "把航院通从「休眠应用」里拿出来";
        }

        // ── 魅族 ──
        if (m.contains("meizu")) {
            if (go(ctx, comp("com.meizu.safe", "com.meizu.safe.security.SHOW_APPSEC")))
                return "允许航院通「后台运行」";
        }

        // ── 乐视 ──
        if (m.contains("letv") || m.contains("leeco")) {
            if (go(ctx, comp("com.letv.android.letvsafe",
                    "com.letv.android.letvsafe.AutobootManageActivity")))
                return "打开航院通的自启动开关";
        }

        // ── 华硕 ──
        if (m.contains("asus")) {
            if (go(ctx, comp("com.asus.mobilemanager",
                    "com.asus.mobilemanager.powersaver.PowerSaverSettings")))
                return "把航院通设为「允许后台活动」";
        }

        // ── 诺基亚 ──
        if (m.contains("nokia")) {
            if (go(ctx, comp("com.evenwell.powersaving.g3",
                    "com.evenwell.powersaving.g3.exception.PowerSaverExceptionActivity")))
                return "把航院通加进省电白名单";
        }

        // ── 通用兜底 ──
        // 系统「忽略电池优化」对话框
        try {
            // This goes through go() like the vendor pages, so it is skipped when no activity
            // resolves the request.
            if (go(ctx, new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS",
                    Uri.parse("package:" + ctx.getPackageName()))))
                return "点「允许」即可";
        } catch (Throwable ignored) {}
        // 电池优化完整列表，点航院通挑「不优化」
        try {
            // From here intents start without a resolve check. If no activity handles one,
            // startActivity throws, the catch swallows it, and the next fallback runs.
            Intent i = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK allows the start from a non-Activity context such as the application
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return "找到航院通，选「不优化」";
        } catch (Throwable ignored) {}
        // 本应用的详情页
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return "点「电池」→「不受限制」";
        } catch (Throwable ignored) {}
        // In the last resort the start result is ignored. The empty return tells the caller no
        // specific hint applies.
        try { ctx.startActivity(new Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable ignored) {}
        return "";
    }

    /**
     * Explicit component intent with no action, data or extras.
     */
    private static Intent comp(String pkg, String cls) {
        Intent i = new Intent();
        i.setComponent(new ComponentName(pkg, cls));
        return i;
    }

    /** 带上本应用包名和名称的 extra。 */
    private static Intent pkgIntent(Context ctx, String pkg, String cls) {
        Intent i = comp(pkg, cls);
        i.putExtra("package_name", ctx.getPackageName());
        i.putExtra("package_label", appName(ctx));
        return i;
    }

    private static boolean goPkg(Context ctx, String pkg, String cls) {
        return go(ctx, pkgIntent(ctx, pkg, cls));
    }

    /**
     * Same as goPkg, plus the package name once more under a caller-given key.
     */
    private static boolean goPkgExt(Context ctx, String pkg, String cls, String extra) {
        Intent i = pkgIntent(ctx, pkg, cls);
        i.putExtra(extra, ctx.getPackageName());
        return go(ctx, i);
    }

    /** 目标页不存在或启动失败时返回 false，不抛异常。 */
    private static boolean go(Context ctx, Intent i) {
        try {
            // The flag is added to the caller's intent before the query, so the started intent
            // carries it.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // With an explicit component, an empty result means the screen is not installed here,
            // so false is returned before startActivity is tried. Any exception also yields false.
            List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
            if (found == null || found.isEmpty()) return false;
            ctx.startActivity(i);
            return true;
        } catch (Throwable ignored) { return false; }
    }

    /**
     * The label comes from the package manager. Any lookup failure falls back to the fixed name.
     */
    private static String appName(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(ctx.getPackageName(), 0)));
        } catch (Throwable t) { return "航院通"; }
    }
}
