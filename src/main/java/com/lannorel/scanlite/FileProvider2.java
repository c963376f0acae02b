/*
 * Exposes files kept in two app cache subfolders, "cap" and "exp", as content URIs so other apps
 * can open or size them. Every entry point goes through resolve(), which accepts only a
 * two-segment path whose first segment names one of those folders. openFile hands out a descriptor
 * in the requested mode, query reports name and size, and getType guesses the MIME type from the
 * suffix. Insert, delete and update do nothing, so openFile is the only way to read or write
 * content.
 */
package com.lannorel.scanlite;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Serves files from the cache dir through content:// uris. paths are strict 2-segment
 * (cap|exp -> file name) and the name is reduced to its last component against traversal.
 */
public class FileProvider2 extends ContentProvider {

    /**
     * getPathSegments gives decoded segments, so an encoded "..%2Fx" arrives as "../x"; getName
     * keeps only "x" before it is joined to the folder.
     */
    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        if (s.size() != 2
                || !(s.get(0).equals("cap") || s.get(0).equals("exp")))
            throw new FileNotFoundException("bad uri");
        String name = new File(s.get(1)).getName();
        File dir = new File(getContext().getCacheDir(), s.get(0));
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, name);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseMode turns strings like "r", "w" or "rw" into open flags; opening a missing file
        // read-only throws FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] p, String sel, String[] a, String sort) {
        try {
            File f = resolve(uri);
            MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            // File.length() is 0 for a file that does not exist, so a valid URI to a missing file
            // still yields a row with size 0.
            c.addRow(new Object[]{f.getName(), f.length()});
            return c;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Matching is case-sensitive, and any other name, including one without a suffix, is
        // reported as JPEG; null comes back only when the URI has no path segments.
        String last = uri.getLastPathSegment();
        if (last == null) return null;
        if (last.endsWith(".pdf")) return "application/pdf";
        if (last.endsWith(".zip")) return "application/zip";
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri u, ContentValues v) {
        return null;
    }

    @Override
    public int delete(Uri u, String s, String[] a) {
        return 0;
    }

    @Override
    public int update(Uri u, ContentValues v, String s, String[] a) {
        return 0;
    }
}
