/*
 * Serves .apk files from the app's files directory to other apps through content URIs, with
 * read-only access. uriFor builds a URI from a file name, and fileOf turns a URI back into a File
 * after checking the name. openFile and query both go through fileOf, so only names that pass that
 * check are opened or described. Insert, update and delete change nothing, and getType gives the
 * package-archive type for every URI.
 */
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

public class ApkProvider extends ContentProvider {

    public static final String AUTHORITY = "com.selvinix.hangyuantong.apk";
    private static final String MIME = "application/vnd.android.package-archive";

    /**
     * Uses external app storage when getExternalFilesDir returns non-null, otherwise internal
     * storage, so uriFor and fileOf must resolve against this same method.
     */
    public static File dir(Context ctx) {
        File d = ctx.getExternalFilesDir(null);
        return d != null ? d : ctx.getFilesDir();
    }

    /**
     * The name is appended unencoded; it is served later only if it also passes the name check in
     * fileOf.
     */
    public static Uri uriFor(String fileName) {
        return Uri.parse("content://" + AUTHORITY + "/" + fileName);
    }

    // Only plain .apk file names inside dir() are served; anything else is rejected.
    protected File fileOf(Uri uri) {
        if (uri == null) return null;
        String name = uri.getLastPathSegment();
        if (name == null) return null;
        // Allows 1 to 80 letters, digits, dots, underscores or hyphens, so no slash can reach the
        // path; "app-1.2.apk" passes, while "a..apk" and "app.zip" return null.
        if (!name.matches("[A-Za-z0-9._-]{1,80}") || !name.endsWith(".apk") || name.contains(".."))
            return null;
        Context ctx = getContext();
        // getContext() can be null before the provider is attached, in which case nothing is
        // served.
        return ctx == null ? null : new File(dir(ctx), name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = fileOf(uri);
        // The requested mode is ignored: every file is opened read-only.
        if (f == null || !f.isFile()) throw new FileNotFoundException(String.valueOf(uri));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File f = fileOf(uri);
        if (f == null || !f.isFile()) return null;
        // A null projection gets the two standard openable columns: display name and size.
        String[] cols = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cur = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            // Columns other than name and size are answered with null rather than rejected.
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = f.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = f.length();
            else row[i] = null;
        }
        cur.addRow(row);
        return cur;
    }

    @Override
    public String getType(Uri uri) { return MIME; }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public int delete(Uri uri, String selection, String[] a) { return 0; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int update(Uri uri, ContentValues values, String s, String[] a) { return 0; }
}
