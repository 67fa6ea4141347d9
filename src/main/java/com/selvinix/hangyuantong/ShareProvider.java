package com.selvinix.hangyuantong;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * 只读 provider：按文件名把 dir() 里的 .ics 交给别的 app（分享课表）。读文件和查询沿用
 * ApkProvider，只换目录、文件名规则和类型；增删改都不做。
 */
public class ShareProvider extends ApkProvider {

    public static final String AUTHORITY = "com.selvinix.hangyuantong.share";
    private static final String MIME = "text/calendar";

    /** 分享文件所在目录；写文件的一方（NativeBridge.shareFile）也用它。 */
    public static File dir(Context ctx) {
        File d = new File(ctx.getCacheDir(), "share");
        if (!d.isDirectory()) d.mkdirs();
        return d;
    }

    public static Uri uriFor(String fileName) {
        return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(fileName));
    }

    // 与 shareFile 同一套文件名规则，没有 '/'，出不了 dir()
    @Override
    protected File fileOf(Uri uri) {
        if (uri == null) return null;
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[\\w.\\-\\u4e00-\\u9fa5]{1,80}") || !name.endsWith(".ics")
                || name.contains("..")) return null;
        Context ctx = getContext();
        return ctx == null ? null : new File(dir(ctx), name);
    }

    @Override public String getType(Uri uri) { return MIME; }
}
