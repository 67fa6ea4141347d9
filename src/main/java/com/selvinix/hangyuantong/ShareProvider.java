package com.selvinix.hangyuantong;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * 只读 provider：按文件名把 dir() 里的 .ics 交给别的 app（分享课表）。增删改都不做。
 */
public class ShareProvider extends ContentProvider {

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
    private File fileOf(Uri uri) {
        if (uri == null) return null;
        String name = uri.getLastPathSegment();
        if (name == null || !name.matches("[\\w.\\-\\u4e00-\\u9fa5]{1,80}") || !name.endsWith(".ics")
                || name.contains("..")) return null;
        Context ctx = getContext();
        return ctx == null ? null : new File(dir(ctx), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = fileOf(uri);
        if (f == null || !f.isFile()) return null;
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cur = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
        }
        cur.addRow(row);
        return cur;
    }

    @Override public String getType(Uri uri) { return MIME; }
    @Override public boolean onCreate() { return true; }
    @Override public int delete(Uri uri, String selection, String[] a) { return 0; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
